/*
 * Carries a request string and returns either a result string or a PTException.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.PTException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class DataExchangeCommand extends AbstractCommand {
  public String request;
  public String result;
  public PTException exception;

  public DataExchangeCommand() {
  }

  public DataExchangeCommand(String request) {
    this.request = request;
  }

  public void gotReply(Object userObject) {
  }

  protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    request = in.readUTF();
    // result and exception are assigned only when their flag is set, so a reused instance keeps
    // its old values otherwise.
    if(in.readBoolean()) result = in.readUTF();
    if(in.readBoolean()) exception = (PTException)in.readObject();
  }

  protected void writeContents(ObjectOutputStream out) throws IOException {
    final int version = 1;
    out.writeInt(version);
    // request is written without a flag, so it must be non-null.
    out.writeUTF(request);
    out.writeBoolean(result != null);
    if(result != null) out.writeUTF(result);
    out.writeBoolean(exception != null);
    if(exception != null) out.writeObject(exception);
  }
}
