/*
 * Describes a remote method call by class name, method name, parameter types and arguments, and
 * carries back either a reply object or a Throwable. className and methodName are written bare and
 * must be non-null; the other four fields travel behind presence flags.
 */
package dk.melnovex.security.passticket.cmds.client;

import dk.melnovex.peer2peer.AbstractCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ExtendedProxyCommand extends AbstractCommand {
  public String className;
  public String methodName;
  public Class[] argumentTypes;
  public Object[] arguments;
  public Throwable exception;
  public Object reply;

  public ExtendedProxyCommand() {
    super();
  }

  public ExtendedProxyCommand(String className, String methodName, Class[] argumentTypes, Object[] arguments) {
    this();
    this.className = className;
    this.methodName = methodName;
    this.argumentTypes = argumentTypes;
    this.arguments = arguments;
  }

  public void gotReply(Object userObject) {

  }

  protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();
    className = in.readUTF();
    methodName = in.readUTF();
    // argumentTypes and arguments keep their previous values when their flag is false. exception
    // and reply below are reset to null instead.
    if(in.readBoolean()) {
        argumentTypes = (Class[])in.readObject();
    }
    if(in.readBoolean()) {
        arguments = (Object[])in.readObject();
    }
    if(in.readBoolean()) {
        exception = (Throwable)in.readObject();
    } else exception = null;
    if(in.readBoolean()) {
      reply = in.readObject();
    } else reply = null;
  }

  /**
   * Every object written here must be serializable, or writeObject throws
   * NotSerializableException. This includes each element of arguments and the reply.
   */
  protected void writeContents(ObjectOutputStream out) throws IOException {
    final int version = 1;
    out.writeInt(version);
    out.writeUTF(className);
    out.writeUTF(methodName);
    out.writeBoolean(argumentTypes != null);
    if(argumentTypes != null) out.writeObject(argumentTypes);
    out.writeBoolean(arguments != null);
    if(arguments != null) out.writeObject(arguments);
    out.writeBoolean(exception != null);
    if(exception != null) out.writeObject(exception);
    out.writeBoolean(reply != null);
    if(reply != null) out.writeObject(reply);
  }
}
