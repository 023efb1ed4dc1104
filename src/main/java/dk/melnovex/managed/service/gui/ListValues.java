/*
 * Builds an HTML table from rows of strings, each row kept as a String array in a Vector. Rows are
 * appended with addElement, and the oldest row is dropped once rollingMax is passed. toHtml
 * renders the head spanning the widest row seen, then optional subheadings, then at most
 * showMaxValues rows starting from the oldest.
 */
package dk.melnovex.managed.service.gui;

import java.util.Collection;
import java.util.Vector;

/**
 *    Provides a table view port
*/
public class ListValues extends ViewPort{
	public String[] subhead;
	private Vector list;
	/**
	 * Column span for the head row: the largest of 1, the subhead length and the length of any
	 * array row passed to addElement.
	 */
	private int maxWidth=1;

	private String align="left";
	private String width=null,bgcolor="#f0f0f0";
	/**
	 * use to limit the maximum shown values if the list grows over time.
	 * set to 0 if you just want header information and nothing else....
	 */
	public int showMaxValues=Integer.MAX_VALUE;
	/**
	 * Upper bound on stored rows; each add beyond it evicts the oldest row.
	 */
	private int rollingMax=Integer.MAX_VALUE;

	public int getCount(){
		return list.size();
	}
	
	public ListValues(String head) {		
		super(head);
		list=new Vector();	
	}
	public ListValues(String head,String[] subhead) {		
		super(head);
		this.subhead=subhead;
		if(maxWidth<subhead.length)
			maxWidth=subhead.length;
		list=new Vector();
	}
	public ListValues(String head,Collection values){
		this(head);
		
		// This local shadows the field; it is a copy of the collection, and each element is stored
		// as its toString in a one-column row.
		Vector list=new Vector(values);
		for(int i=0;i<list.size();i++){
			addElement(list.elementAt(i).toString());
		}
	}
	
	public ListValues addElement(String elem){
		// A single string is wrapped as a one-element row and leaves maxWidth unchanged.
		list.addElement(new String[]{elem});
		// With rollingMax 3, adding a fourth row removes index 0, so three rows remain.
		if(list.size()>rollingMax)
			list.removeElementAt(0);
		return this;
	}
	public ListValues addElement(String[] elem){
		list.addElement(elem);
		if(maxWidth<elem.length)
			maxWidth=elem.length;
		if(list.size()>rollingMax)
			list.removeElementAt(0);
		return this;
	}
	public String toString() {
		return toHtml();
	}
	public void setAlign(String align) {
		this.align=align;
	}
	public void setWidth(String width) {
		this.width=width;
	}
	public void setBgcolor(String bgcolor) {
		this.bgcolor=bgcolor;
	}
	public String toHtml(){
		StringBuffer sb=new StringBuffer();
		String salign=align==null ? "" : "align=\""+align+"\"";
		sb.append("<table border=1"+(width!=null ? " width=\""+width+"\"" : "")+" border=0 cellpadding=3 cellspacing=2 "+(bgcolor!=null ? "bgcolor=\""+bgcolor+"\"" : "")+" class=\"body\">");
		sb.append("<tr bgcolor=\"#c0c6cd\"  class=\"body\">");
		sb.append("<th "+salign+" colspan=\""+maxWidth+"\" id=\""+head+"\"  class=\"body\">");
		sb.append(head);
		sb.append("</th>");
		sb.append("</tr>");
		if(subhead!=null){
			sb.append("<tr bgcolor=\"#c0c6cd\"  class=\"body\">");
			for(int i=0;i<subhead.length;i++){
				sb.append("<th "+salign+" id=\""+subhead[i]+"\"  class=\"body\">");
				sb.append(subhead[i]);
				sb.append("</th>");
			}
			sb.append("</tr>");
		}
		// A showMaxValues of 0 gives zero rows, leaving only the head and the subheadings.
		int max = showMaxValues<list.size() ? showMaxValues:list.size();
		for(int i=0;i<max;i++){
			sb.append("<tr "+salign+" class=\"body\">");
			// Every stored row is a String array with one cell per element, so rows may have
			// different cell counts.
			if(list.elementAt(i) instanceof String[]){
				String[] value = (String[])list.elementAt(i);				
				for(int j=0;j<value.length;j++){
					sb.append("<td class=\"body\">");
					sb.append(value[j]);
					sb.append("</td>");
				}
			}
			sb.append("</tr>");
		}
		sb.append("</table>");
		return sb.toString();
	}
	public ListValues setShowMaxValues(int max) {
		showMaxValues=max;
		return this;
	}
	public ListValues setRollingMax(int max) {
		rollingMax=max;
		// Trims the stored rows at once when the new bound is below the current count.
		while(list.size()>rollingMax && list.size()>0)
			list.removeElementAt(0);
		return this;
	}
	public static void main(String[] args) {
		System.out.println(new ListValues("Test",new String[]{"1","2"}).addElement(new String[]{"haba","nulli"}).toHtml());
		System.out.println(new ListValues("Test",new String[]{"1","2"}).addElement("haba").toHtml());
		System.out.println(new ListValues("Test").addElement(new String[]{"haba","nulli"}).toHtml());
	}
}
