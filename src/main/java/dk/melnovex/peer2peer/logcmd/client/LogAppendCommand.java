package dk.melnovex.peer2peer.logcmd.client;

import dk.melnovex.log.Logger;
import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Log command. Ask a {@link dk.melnovex.peer2peer.Peer} to add some logs to its log file.
 * 
 */
public class LogAppendCommand extends AbstractCommand
{

    private static final String loggerName = "LOGAGENT";

    private LoggingEvent[] events;

    public LogAppendCommand()
    {
        super();
    }

    public LogAppendCommand(LoggingEvent[] events)
    {
        super();
        this.events = events;
    }

    /**
     * Gets the events.
     * 
     * @return Returns the logging events
     */
    public LoggingEvent[] getEvents()
    {
        return events;
    }

    protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.readInt(); // Version
        try
        {
            // Read log messages
            events = (LoggingEvent[]) in.readObject();
        }
        catch (Exception e)
        {
            // Log cannot be restored, log the problem - but keep running
            if (Logger.isInfoEnabled(loggerName))
            {
                Logger.info(
                    loggerName,
                    "LOGAGENT30001",
                    "Problem reading log record" + " from " + currentPeer.getRemoteName()
                            + ", logs may have been lost", e);
            }
            events = new LoggingEvent[0]; // Empty log set
        }
    }

    protected void writeContents(ObjectOutputStream out) throws IOException
    {
        out.writeInt(1); // Version
        out.writeObject(events);
    }

}
