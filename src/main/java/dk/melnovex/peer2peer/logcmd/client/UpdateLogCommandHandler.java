/*
 * Answers an UpdateLogCommand by filling it with the events a RemoteLogAppender has pending to
 * send, and reports success; the appender must arrive as the user object.
 */
package dk.melnovex.peer2peer.logcmd.client;

import dk.melnovex.peer2peer.AbstractCommandHandler;
import dk.melnovex.peer2peer.ICommsCommand;
import dk.melnovex.peer2peer.log.RemoteLogAppender;

public class UpdateLogCommandHandler extends AbstractCommandHandler
{

    /*
     * (non-Javadoc)
     * 
     * @see dk.melnovex.peer2peer.ICommandHandler#execute(dk.melnovex.peer2peer.ICommsCommand,
     *      java.lang.Object)
     */
    public boolean execute(ICommsCommand cmd, Object userObject)
    {
        // A user object of any other type throws ClassCastException here.
        RemoteLogAppender appender = (RemoteLogAppender) userObject;
        ((UpdateLogCommand) cmd).setEvents(appender.getEventsToSend());
        return true;
    }

}
