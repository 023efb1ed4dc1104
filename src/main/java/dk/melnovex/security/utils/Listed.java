/*
 * Holds an ordered list of strings and walks it with a shared cursor. Entries come from an array,
 * a Vector, a Set or a separator-split string. getNext rotates through the entries, while
 * getCurrent, getRandom and the host/port helpers read the entry at the cursor. Most methods
 * synchronize on the instance so the list and the index change together, and toString, toArray,
 * toProperties and toSortedVector turn the list back into other forms.
 */
package dk.melnovex.security.utils;

import dk.melnovex.log.Logger;

import java.security.SecureRandom;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

public class Listed {
	/**
	 * Raw Vector of entries; the Vector constructor keeps the caller's object, so later changes by
	 * either side are shared.
	 */
	Vector list=new Vector();
	/**
	 * Cursor used by getCurrent and moved by getNext, remove and getRandom; it is reset to 0
	 * whenever it would reach list.size().
	 */
	int index=0;
public Listed(Object[] list) {
    this.list=new Vector();
	// Each element is stored as its toString(), so a null element throws NullPointerException.
	for(int i=0;list!=null&&i<list.length;i++)
		this.list.addElement(list[i].toString());
	index=0;
}
public Listed(String[] list) {
	this.list=new Vector();
	for(int i=0;list!=null&&i<list.length;i++)
		this.list.addElement(list[i]);
	index=0;
}
public synchronized void add(String str) {
	list.addElement(str);
}
public synchronized Listed remove(String str) {
	list.removeElement(str);
	if(index>=list.size())
		index=0;
	return this;
}
public Listed() {
	this("",",;");
}
public Listed(String list) {
	this(list,",;");
}
/**
 * Each token between any of the separator characters is trimmed; StringTokenizer skips runs of
 * separators, so "a;;b" yields two entries, not three.
 */
public Listed(String list, String seperators){
	this.list=new Vector();
	// A null string leaves an empty list rather than failing.
	if(list==null)
		return;
	StringTokenizer st=new StringTokenizer(list, seperators);
	while(st.hasMoreElements()) {
		String elem=(String)st.nextElement();
		this.list.addElement(elem.trim());
	}
}
public Listed(Vector list) {
	this.list=list;
}
public Listed(Set set){
	this(new Vector(set));
}
/**
 * Only String arguments can match, since the String constructors and add store Strings.
 */
public synchronized boolean contains(Object obj){
	if(obj instanceof String)
		return list.contains((String)obj);
	else
		return false;
}
/**
 * Equality compares the element sequences in order, via Vector.equals.
 */
public synchronized boolean equals(Object obj){
	if(obj instanceof Listed)
		return list.equals(((Listed)obj).toVector());
	else
		return false;
}
public synchronized String getCurrent(){
	if(list.isEmpty())// (Avoid exception: IndexOutOfBounds)
		return "";

	return (String)list.elementAt(index);
}
public synchronized String getHostCurrentServer(){
	// Entries of the form "host:port" are split at the first colon, so "db:5432" gives host "db".
	int index=getCurrent().indexOf(":");
	if(index==-1)
		return getCurrent(); //If no ":PORT" to strip off
	else
		return getCurrent().substring(0,index);
}
public synchronized String getNext(){
	// Returns the entry at the cursor and then advances it, wrapping to 0 after the last one; with
	// three entries, successive calls give indexes 0, 1, 2, 0. An empty list throws here.
	String selected=(String)list.elementAt(index);
	index++;
	if( index >= list.size() )
		index=0;
	return selected;
}
public synchronized int getPortCurrentServer(){
	int index=getCurrent().indexOf(":");
	int len=getCurrent().length();
	if(index==-1)
		return -1; //If no ":PORT" present
	// For "db:5432" this parses "5432"; a non-numeric tail such as "db:x" falls to the catch and
	// gives -1.
	String portString=getCurrent().substring(index+1,len);
	try{
		//Default to -1 if it cannot be determined
		return Integer.parseInt(portString);
	}catch (Throwable t){
		return -1;
	}
}
public synchronized String getRandom(){
	try{
		SecureRandom rand=SecureRandom.getInstance("SHA1PRNG");
		if(list.isEmpty())// (Avoid exception: / by zero)
			return "";
		// next integer - lsw 16 bits (positive) ,assuming an index below 2^16
		index=(rand.nextInt() & 0xFFFF)%list.size();
	}catch(Exception e){
		Logger.error(Listed.class.getName().toUpperCase(),
				"ERROR10001",
				"No such algorithm found: ",
				e.getMessage());
	}
	// If the algorithm lookup failed, the error is logged and the entry at the previous cursor is
	// returned instead.
	return (String)list.elementAt(index);
}
public Vector toVector() {
	return list;
}
synchronized public Vector toSortedVector() {
    // The TreeSet sorts by natural string order and drops duplicates.
    return new Vector(new TreeSet(list));
}
synchronized public Properties toProperties() {
    Properties p=new Properties();
    for(int i=0;i<list.size();i++) {
        String entry=(String)list.elementAt(i);
        int eq=entry.indexOf('=');
        // Text before the first '=' is the key and the rest is the value, so "a=b=c" gives key "a"
        // and value "b=c". An entry with no '=' maps to an empty value, and a later duplicate key
        // overwrites an earlier one.
        String key=eq<0?entry:entry.substring(0,eq);
        String value=eq<0?"":entry.substring(eq+1);
        p.setProperty(key,value);
    }
    return p;
}
public synchronized String[] toArray() {
	String[] sa=new String[list.size()];
	list.copyInto(sa);
	return sa;
}
public boolean isEmpty() {
	return this.list.isEmpty();
}
public String toString() {
	return toString(";");
}
public String toString(String seperator) {
	StringBuffer sb=new StringBuffer();
	// The first entry is written alone so the separator only goes between entries; an empty list
	// yields "".
	if(!list.isEmpty())
		sb.append(list.elementAt(0).toString());
	for(int i=1;i<list.size();i++){
		sb.append(seperator);
		sb.append(list.elementAt(i).toString());
	}
	return sb.toString();
}
}
