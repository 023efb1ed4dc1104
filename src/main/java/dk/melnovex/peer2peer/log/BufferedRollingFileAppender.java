package dk.melnovex.peer2peer.log;

import java.io.File;
import java.util.ArrayList;

import net.jalrevan.security.framework.concurrent.ThreadGroup;

import org.apache.log4j.Category;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Buffers events in a list of its own and writes them in batches from a background
 * thread every 5 seconds, or at once when more than 5000 are waiting.
 */
public class BufferedRollingFileAppender extends RollingFileAppender {
	private int MAX_LOGENTRIES=5000;
	
	class LogFlusher implements Runnable {
		boolean shouldStop = false;
		
		public void pleaseStop() {
			Category.getInstance(getClass()).debug("LogFlusher stopping");
			shouldStop = true;
		}
		
		public void run() {
			Category.getInstance(getClass()).debug("LogFlusher started");
			while(true) {
				try {
					// The stop flag is checked only after the 5-second sleep, so pleaseStop takes
					// effect up to 5 seconds later and skips that last flush; cleanUp flushes
					// before stopping.
					try {Thread.sleep(5000);} catch(InterruptedException ie) {;}
					if(shouldStop)
						return;
					flushBuffer();
				}
				catch(ThreadDeath td) {
					return;
				}
				catch(Throwable e) {
					System.err.println("Exception flushing log...");
					e.printStackTrace();
					try {Thread.sleep(1000);} catch(InterruptedException ie) {;}
				}
			}
		}
	}
	
	private ArrayList logEntries = new ArrayList();

	private LogFlusher logFlusher;
	
	public BufferedRollingFileAppender () {
	    setBufferedIO(true); 
	    logFlusher = new LogFlusher();
	    Thread logFlusherThread = new Thread(ThreadGroup.getInstance(), logFlusher);  
	    logFlusherThread.setName("File Log flusher");
	    logFlusherThread.setDaemon(true);
	    logFlusherThread.start();
	}
	
	public void activateOptions() {
		// Set again before super.activateOptions opens the writer, so a configured BufferedIO of
		// false does not take effect.
		setBufferedIO(true); 
		super.activateOptions();
	}

	public void append(LoggingEvent event) {
		// Capture the thread name and NDC now, before the event is buffered
		event.getThreadName();
		event.getNDC();

		synchronized(BufferedRollingFileAppender.class) {
			logEntries.add(event);
			
			// This flush runs on the logging thread while holding the class lock; getEventsToSend
			// takes the same lock again, which Java monitors allow.
			if(logEntries.size() > MAX_LOGENTRIES) {
				flushBuffer();
			}
		}
		
	}

	public void cleanUp() {
		flushBuffer();
		synchronized(BufferedRollingFileAppender.class) {
			try {if(logFlusher!=null) logFlusher.pleaseStop();} catch(Throwable t) {;}
			logFlusher = null;
		}
	}

	public void close() {
		cleanUp();
		super.close();
	}
	
	private void flushBuffer() {
		synchronized(BufferedRollingFileAppender.class) {
		// Until a writer exists, events stay in the buffer.
		if(qw == null)
			return;
		
		LoggingEvent[] events = getEventsToSend();
		long t1 = System.currentTimeMillis();
		for(int i=0;i<events.length;i++) {
			subAppend(events[i]);
		}
		long t2 = System.currentTimeMillis();
		if(events.length>0 && qw!=null)
			qw.flush();
		long t3 = System.currentTimeMillis();

		// t3-t2 times only the flush of the writer; t3-t1 covers writing all events plus the
		// flush.
		if(t3-t2 > 5000) {
			LogLog.error("It took more than 5 seconds ("+(t3-t2)+" msecs) to flush the logfile: "+getFile());
		}
		
		if(t3-t1 > 5000) {
			LogLog.error("It took more than 5 seconds ("+(t3-t1)+" msecs) to write " + events.length + " log entires to logfile: "+getFile());
		}
		}
	}
	
	/**
	 * Checks for that directory from the filepath exist, creates it if it does not exist.
	 */
	public void setFile(String file) {
		// "System.out" and "System.err" are console targets, so no directory is created for them.
		if (!file.equals("System.out") && !file.equals("System.err")) {
			File f = new File(file);
			
			// Build directory and ensure it exist
			String directory = f.getParent();
			if(directory != null) {
			    File dir = new File(directory);
			    if(!dir.exists()) {
					dir.mkdirs(); // mkdirs instead of mkdir to enable the creation of unexisting parent directories
			    }
			}
		}
		super.setFile(file);
	}
	
	
	public LoggingEvent[] getEventsToSend() {
		LoggingEvent[] events;
		// Copy the entries and clear the list so each event is written only once
		synchronized(BufferedRollingFileAppender.class) {
			events = new LoggingEvent[logEntries.size()];
			logEntries.toArray(events);
			logEntries.clear();
		}
		
		return events;
	}
	
	
}
