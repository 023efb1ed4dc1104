package dk.melnovex.peer2peer.logcmd.client;

import dk.melnovex.log.Logger;
import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.peer2peer.Peer;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Command for requesting pending log events from a remote log appender
 * 
 */
public class UpdateLogCommand extends AbstractCommand
{

    private static final String loggerName = "LOGAGENT";

    private LoggingEvent[] events;

    /**
     * Gets the events to send to the server
     * 
     * @return The events
     */
    public LoggingEvent[] getEvents()
    {
        return this.events;
    }

    /**
     * Sets the events to send to the server
     * 
     * @param events
     */
    public void setEvents(LoggingEvent[] events)
    {
        this.events = events;
    }

    /*
     * (non-Javadoc)
     * 
     * @see dk.melnovex.peer2peer.AbstractCommand#readContents(java.io.ObjectInputStream)
     */
    protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.readInt(); // Version
        try
        {
            // Read log events
            events = (LoggingEvent[]) in.readObject();
        }
        catch (Exception e)
        {
            // Log cannot be restored, log the problem - but keep running
            if (Logger.isInfoEnabled(loggerName))
            {
                Logger.info(
                    loggerName,
                    "LOGAGENT30002",
                    "Problem reading log record" + " from " + currentPeer.getRemoteName()
                            + ", logs may have been lost", e);
            }
            events = new LoggingEvent[0]; // Empty log set
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see dk.melnovex.peer2peer.AbstractCommand#writeContents(java.io.ObjectOutputStream)
     */
    protected void writeContents(ObjectOutputStream out) throws IOException
    {
        out.writeInt(1); // Version
        out.writeObject(events);
    }

    /*
     * (non-Javadoc)
     * 
     * @see dk.melnovex.peer2peer.AbstractCommand#getTimeout(dk.melnovex.peer2peer.Peer)
     */
    public long getTimeout(Peer peer)
    {
        return 10000L;
    }
}
