/*
 * Formats millisecond times or Date objects with a single pattern: day name, day-month-two-digit
 * year, time and time zone. Each thread uses its own SimpleDateFormat.
 */
package dk.melnovex.security.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RFC822Date {      
	
	/**
	 * SimpleDateFormat is not thread-safe, so each thread gets its own instance, created on first
	 * use.
	 */
	private static ThreadLocal rfc822DateFormat1 = new ThreadLocal() {
		protected Object initialValue() {
			return new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss z", new Locale("en", "UK"));
		}
	};
	
	public static String now() {
        return at(System.currentTimeMillis());
    }

	
	
    public static String at(long timeMillisec) {
        // The format never sets a zone, so output uses the JVM's default time zone.
        return ((SimpleDateFormat)rfc822DateFormat1.get()).format(new Date(timeMillisec));
    }
    
    
    public static String at(Date date){
    	return ((SimpleDateFormat)rfc822DateFormat1.get()).format(date);
    }
    
    public static void main(String[] args) throws Exception {
    	String now=now();
    	System.out.println(now);
    }
    
    
}
