/*
 * Converts between strings and Boolean or String values. A null Boolean prints as an empty string,
 * and parseString trims its input and removes newlines.
 */
package net.jalrevan.security.xml;

public class TypeConverter {

	public static String printBoolean( Boolean b ) {
		String rval = "";
		if ( b != null ) {
			rval = b.toString();
		}
		return rval;
	}
	
	public static Boolean parseBoolean( String s ) {
		return Boolean.valueOf( s ); 
	}

	public static String printString( String s ) {
		return s;
	}
	
	public static String parseString( String s ) {
		if(s!=null){
			return s.trim().replaceAll("\n","");
		}
		return s;
	}
}
