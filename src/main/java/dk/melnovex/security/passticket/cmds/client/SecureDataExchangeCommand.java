/*
 * Carries data between a source and a target through a URL, with an encrypt flag. The result
 * string, a PTException and a DataExchangeCookie travel in the same object. The five inputs are
 * written without flags, and each of the three outputs follows its own presence flag.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.DataExchangeCookie;
import dk.melnovex.security.passticket.PTException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SecureDataExchangeCommand extends AbstractCommand {

    public String                url;
    public String                data;
    public String                source;
    public String                target;
    public String                result;
    public PTException           exception;
    public DataExchangeCookie    cookie;

    public boolean               encrypt;


    public SecureDataExchangeCommand() {
    }

    /**
     * Uses true for encrypt.
     */
    public SecureDataExchangeCommand(String id, String u, String src, String trg) {
        this(true, id, u, src, trg);
    }

    /**
     * The second argument is stored in the data field.
     */
    public SecureDataExchangeCommand(
            boolean enc, String id, String u, String src, String trg) {
        data     = id;
        source   = src;
        target   = trg;
        encrypt  = enc;
        url      = u;
    }


    /**
     * Empty, so receiving a reply triggers nothing in this class.
     */
    public void gotReply(Object handback) {
    }


    protected void readContents(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        stream.readInt(); // skip version
        encrypt = stream.readBoolean();
        // data, source, target and url have no flag and must be non-null when written, because
        // writeUTF cannot write null.
        data    = stream.readUTF();
        source  = stream.readUTF();
        target  = stream.readUTF();
        url     = stream.readUTF();
        // A false flag leaves the field untouched, so an absent output keeps whatever the object
        // held before.
        if (stream.readBoolean())
            result  = stream.readUTF();
        if (stream.readBoolean())
            exception  = (PTException) stream.readObject();
        if (stream.readBoolean())
            cookie  = (DataExchangeCookie) stream.readObject();
    }


    protected void writeContents(ObjectOutputStream stream) throws IOException {
        stream.writeInt(1); // version
        stream.writeBoolean(encrypt);
        stream.writeUTF(data);
        stream.writeUTF(source);
        stream.writeUTF(target);
        stream.writeUTF(url);

        // Outputs go in the order result, exception, cookie, matching the reads.
        stream.writeBoolean(result!=null);
        if (result!=null)
            stream.writeUTF(result);
        stream.writeBoolean(exception!=null);
        if (exception!=null)
            stream.writeObject(exception);
        stream.writeBoolean(cookie!=null);
        if (cookie!=null)
            stream.writeObject(cookie);
    }

}
