/*
 * Holds a URL lookup by plugin type, URL name and identifier, with urlEntries and a PTException as
 * result fields in the same object. On the wire it is a version int, the plugin type, four
 * presence flags, then the present values in flag order, and readContents must follow
 * writeContents step for step.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.PTException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class GetUrlCommand extends AbstractCommand {

    public int authorizationPluginType;
    public String urlName;
    public String identifier;
    /**
     * Raw Vector with no fixed element type; it is restored with an unchecked cast.
     */
    public Vector urlEntries;
    public PTException exception;


    public GetUrlCommand() {
    }
   
    public GetUrlCommand(int at, String name, String idx) {
    	authorizationPluginType = at;
        urlName = name;
        identifier = idx;
    }

    public GetUrlCommand(String name, String idx) {
        urlName = name;
        identifier = idx;
        authorizationPluginType = 0;
    }


    /**
     * Empty, so receiving a reply triggers nothing in this class.
     */
    public void gotReply(Object userObject) {
    }


    protected void readContents(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        boolean un, id, fi, exc;

        // The version is read and dropped.
        stream.readInt();
        authorizationPluginType = stream.readInt();
        un = stream.readBoolean();
        id = stream.readBoolean();
        fi = stream.readBoolean();
        exc = stream.readBoolean();
        // A false flag sets the field to null, so absent values clear earlier ones.
        urlName = un ? stream.readUTF() : null;
        identifier = id ? stream.readUTF() : null;
        urlEntries = fi ? (Vector)stream.readObject() : null;
        exception = exc ? (PTException) stream.readObject() : null;
    }


    protected void writeContents(ObjectOutputStream stream) throws IOException {
        boolean un, id, fi, exc;

        stream.writeInt(1); // version
        stream.writeInt(authorizationPluginType);
        // Each flag is written right after its test, and all four come before any value, so the
        // reader can take them in a row.
        un  = urlName  != null;   stream.writeBoolean(un);
        id  = identifier   != null;   stream.writeBoolean(id);
        fi  = urlEntries != null;   stream.writeBoolean(fi);
        exc = exception    != null;   stream.writeBoolean(exc);

        if (un)  stream.writeUTF(urlName);
        if (id)  stream.writeUTF(identifier);
        if (fi)  stream.writeObject(urlEntries);
        if (exc) stream.writeObject(exception);
    }

}
