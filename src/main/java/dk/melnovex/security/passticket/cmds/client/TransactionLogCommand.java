/*
 * Sends a text entry for a transaction log, tagged with a session ID, a context and a boolean
 * named signed. The layout is fixed: a version int, three strings and the boolean, with no
 * presence flags.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class TransactionLogCommand extends AbstractCommand {
    public String sessionID;
    public String context;
    public String text;
    public boolean signed;

    public TransactionLogCommand() {
    }

    /**
     * checkSigned is stored as signed.
     */
    public TransactionLogCommand(String id, String ctx, String txt, boolean checkSigned) {
        sessionID  = id;
        context    = ctx;
        text       = txt;
        signed     = checkSigned;
    }


    public void gotReply(Object userObject) {
    }


    protected void readContents(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        // The version is read and discarded.
        stream.readInt(); // skip version
        sessionID  = stream.readUTF();
        context    = stream.readUTF();
        text       = stream.readUTF();
        signed     = stream.readBoolean();
    }


    protected void writeContents(ObjectOutputStream stream) throws IOException {
        stream.writeInt(1); // version
        // All three strings must be non-null and each must encode to at most 65535 bytes, the
        // limits of writeUTF.
        stream.writeUTF(sessionID);
        stream.writeUTF(context);
        stream.writeUTF(text);
        stream.writeBoolean(signed);
    }

}
