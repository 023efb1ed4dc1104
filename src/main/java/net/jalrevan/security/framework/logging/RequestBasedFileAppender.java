/*
 * A log4j appender that writes each event of exactly one configured level to a file named after
 * the current thread's request id. It opens, writes and closes that file for every event. The file
 * name is FileNamePattern with the request UUID filled in, so the lines of one request collect in
 * one file.
 */
package net.jalrevan.security.framework.logging;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.helpers.QuietWriter;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

public class RequestBasedFileAppender extends WriterAppender
{
	private String fileNamePattern;
	private Level level;

	public void setFileNamePattern(String fileNamePattern)
	{
		this.fileNamePattern = fileNamePattern;
	}
	public String getFileNamePattern()
	{
		return this.fileNamePattern;
	}

	public void setLevel (String levelString)
	{
		this.level = Level.toLevel(levelString);
	}
	public String getLevel ()
	{
		return this.level.toString();
	}


    /**
     * Replaces the WriterAppender check, which also demands a writer; this appender opens its
     * writer per event, so only closed state and layout are checked.
     */
    protected
    boolean checkEntryConditions() {
      if(this.closed) {
        LogLog.warn("Not allowed to write to a closed appender.");
        return false;
      }

      if(this.layout == null) {
        errorHandler.error("No layout set for the appender named ["+
                           name+"].");
        return false;
      }
      return true;
    }

    /**
     * Example: pattern /var/log/audit-%s.log and a request UUID give /var/log/audit-<uuid>.log.
     * Events above or below the configured level are dropped.
     */
    protected
    void subAppend(LoggingEvent event) {
    	// append event only if the proper log level is used for this appender
    	if (!event.getLevel().equals(this.level)) return;

    	// get the current Request Id from RequestId
        UUID uuid = RequestId.getCurrentRequestId();

        // build file name from pattern and uuid
        String fileName = String.format(this.fileNamePattern, uuid.toString());

		FileOutputStream ostream = null;
		try {
		// Opened in append mode so successive events of one request add to the same file.
		ostream = new FileOutputStream(fileName, true);
		} catch(FileNotFoundException e) {
		  errorHandler.error("new FileOutputStream("+fileName+") call failed.",
				     e, ErrorCode.FILE_OPEN_FAILURE);
		  return;
		}

    	Writer fw = super.createWriter(ostream);
		QuietWriter quietWriter = new QuietWriter(fw, this.errorHandler);
    	quietWriter.write(this.layout.format(event));

		try {
		quietWriter.flush();
		quietWriter.close();
		} catch (IOException e) {
		  errorHandler.error("Flush or close on FileOutputStream("+fileName+") failed.",
				     e, ErrorCode.CLOSE_FAILURE);
		}

    }

    /**
     * Missing options only produce warnings; nothing else is validated.
     */
    public void activateOptions() {
        if(this.fileNamePattern == null)
          LogLog.warn("FileNamePattern option not set for appender ["+name+"].");
        if(this.level == null)
          LogLog.warn("Level option not set for appender ["+name+"].");
      }



}
