/*
 * Renders a two-column HTML table of name/value pairs held in a Properties object, with a separate
 * key list deciding the row order. The Map constructors copy the entries and fix that order,
 * either sorted or in the map's own key order, while setProperty appends each new key as it
 * arrives. toHtml walks the order, capped at showMaxValues rows, and toString returns the same
 * HTML.
 */
package dk.melnovex.managed.service.gui;

import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.Vector;

/**
 *    Ordered  name-value HTML table support.
 *    Can either order by field name by sorting the keys or by using a vector (that is returns all fields separate in one call).
*/
public class ListNameValuePairs extends ViewPort{
	/**
	 * Row order for toHtml; it stays null only until a Map constructor or setProperty fills it.
	 */
	private Vector order=null;
	private Properties props;
	/**
	 * Cap on rendered rows; the rows kept are the first ones in the order, and the rest are
	 * dropped.
	 */
	public int showMaxValues=Integer.MAX_VALUE;
	private boolean showSub=true;
	
	public ListNameValuePairs(String head) {		
		super(head);
		props=new Properties();
	}
	
	public ListNameValuePairs(String head,Map props,boolean sort) {
		this(head);
		this.props.putAll(props);
		// A TreeSet orders the keys naturally, so keys "b" and "a" become rows "a" then "b".
		if(sort)
			order=new Vector(new TreeSet(props.keySet()));
		else
			order=new Vector(props.keySet());
	}
	public ListNameValuePairs(String head,Map props) {
		this(head);
		this.props.putAll(props);
		order=new Vector(props.keySet());
	}
	public ListNameValuePairs setShowMaxValues(int max){
		showMaxValues=max;
		return this;
	}
	public void setShowSub(boolean showSub) {
		this.showSub=showSub;
	}
	/**
	 * Properties cannot hold a null value, so null is stored as "n/a". Each new key is appended
	 * to the order.
	 */
	public synchronized Object setProperty(String key,String value){
		if(value==null)
			value="n/a";
		if(order==null)
			order=new Vector();
		// A key that is set again keeps its first position, and put replaces the value and returns
		// the old one.
		if(!order.contains(key))
			order.addElement(key);
		return props.put(key,value);
	}
	public String toHtml(){
		StringBuffer sb=new StringBuffer(2048);
		sb.append("<table border=1 cellpadding=3 cellspacing=2 bgcolor=\"#f0f0f0\"  class=\"body\">");
		sb.append("<tr bgcolor=\"#c0c6cd\"  class=\"body\">");
		sb.append("<th align=\"left\" colspan=\"2\" id=\""+head+"\" class=\"body\">");
		sb.append(head);
		sb.append("</th>");
		sb.append("</tr>");
		if(showSub){
			sb.append("<tr bgcolor=\"#c0c6cd\" class=\"body\">");
			sb.append("<th align=\"left\" class=\"body\">");
			sb.append("Name");
			sb.append("</th>");
			sb.append("<th align=\"left\" class=\"body\">");
			sb.append("Value");
			sb.append("</th>");
			sb.append("</tr>");
		}
		// Takes the smaller of the cap and the entry count, so a cap of 2 with 5 entries renders 2
		// rows.
		int max = showMaxValues<props.size() ? showMaxValues:props.size();
		Vector keys=new Vector(new TreeSet(props.keySet()));
		for(int i=0;i<max;i++){			
			String key=(String) keys.elementAt(i);
			// When an order exists it overrides the sorted key for row i, so the sorted keys are
			// used only when no order was ever set.
			if(order!=null)
				key=(String) order.elementAt(i);
			String value=props.getProperty(key);
			sb.append("<tr  class=\"body\">");
			sb.append("<td  class=\"body\">");
			sb.append(key);
			sb.append("</td>");
			sb.append("<td  class=\"body\">");
			sb.append(value);
			sb.append("</td>");
			sb.append("</tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}
	public static void main(String[] args) {
		System.out.println(new ListNameValuePairs("System Properties",System.getProperties()).toHtml());
	}
	public String toString() {
		return toHtml();
	}
}
