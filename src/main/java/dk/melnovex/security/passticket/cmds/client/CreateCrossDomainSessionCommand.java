package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.security.passticket.PTException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CreateCrossDomainSessionCommand extends AbstractCommand {
  public String sessionID;
  public String fromDomain;
  public String toDomain;
  public String crosssDomainSession;
  public PTException exception;

  public CreateCrossDomainSessionCommand() {
  }

  public CreateCrossDomainSessionCommand(String session, String fromDomain, String toDomain) {
    this.sessionID = session;
    this.fromDomain = fromDomain;
    this.toDomain = toDomain;
  }

  public void gotReply(Object userObject) {
  }

  /**
   * A field whose flag is false is left untouched rather than reset to null. An instance that is
   * read into again therefore keeps its earlier values for absent fields.
   */
  protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    if(in.readBoolean()) sessionID=in.readUTF();
    if(in.readBoolean()) fromDomain = in.readUTF();
    if(in.readBoolean()) toDomain = in.readUTF();
    if(in.readBoolean()) crosssDomainSession = in.readUTF();
    if(in.readBoolean()) {
      exception = (PTException)in.readObject();
    }
  }

  protected void writeContents(ObjectOutputStream out) throws IOException {
    final int version = 1;
    out.writeInt(version);
    out.writeBoolean(sessionID!=null);
    if(sessionID!=null) out.writeUTF(sessionID);
    out.writeBoolean(fromDomain != null);
    if(fromDomain != null) out.writeUTF(fromDomain);
    out.writeBoolean(toDomain != null);
    if(toDomain != null) out.writeUTF(toDomain);
    out.writeBoolean(crosssDomainSession != null);
    if(crosssDomainSession != null) out.writeUTF(crosssDomainSession);
    out.writeBoolean(exception != null);
    if(exception != null) out.writeObject(exception);
  }
}
