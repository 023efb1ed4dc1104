/*
 * Records an OutOfMemoryError in public static fields (a count, the time and a flag), prints it
 * and requests a garbage collection. When exitOnOutOfMemory is set, it then ends the JVM with exit
 * code 49.
 */
package dk.melnovex.security.utils;

import java.util.Date;

public class OutOfMemoryErrorHandler {
	public static boolean exitOnOutOfMemory=false;
	public static Date date=null;
	public static int count=0;
	public static boolean outOfMemoryEncountered=false;
	public static void handlOutOfMemoryError(OutOfMemoryError exception){
		// Any throwable raised while reporting is swallowed, so the exit check below still runs.
		try{
			System.err.println("OutOfMemoryError detected !!!!! (in thread:"+Thread.currentThread().getName()+")");
			System.gc();
			count++;
			outOfMemoryEncountered=true;
			date=new Date(System.currentTimeMillis());
			exception.printStackTrace();
		}catch(Throwable t){
		}
		
		if(exitOnOutOfMemory){
			try{
				System.err.println("Exiting JVM since it is out of memory - exitcode will be 49");
			}catch(Throwable t){
				
			}
			System.exit(49);
		}
	}
}
