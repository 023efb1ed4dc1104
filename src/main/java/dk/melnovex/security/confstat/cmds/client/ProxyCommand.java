package dk.melnovex.security.confstat.cmds.client;

import dk.melnovex.managed.service.client.RouteNode;
import dk.melnovex.peer2peer.AbstractCommand;
import dk.melnovex.peer2peer.ICommsCommand;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 
 * Proxycommand used to redirect a command to a given destination.
 * 
 */
public class ProxyCommand extends AbstractCommand {

	private RouteNode destination;

	private ICommsCommand cmd;

	private boolean sendAndWait = false;

	/**
	 * @return Command to redirect
	 */
	public ICommsCommand getCommand() {
		return cmd;
	}

	/**
	 * @return Destination
	 */
	public RouteNode getDestination() {
		return destination;
	}

	/**
	 * @return true if send and wait, else false
	 */
	public boolean isSendAndWait() {
		return sendAndWait;
	}

	protected void readContents(ObjectInputStream in) throws IOException, ClassNotFoundException {

		in.readInt(); // version

		this.destination = (RouteNode) in.readObject();
		this.sendAndWait = in.readBoolean();

		boolean open = in.readBoolean();
		if (open) {
			String name = in.readUTF();

			try {
				Class clazz = Class.forName(name, false, ProxyCommand.class.getClassLoader());
				if (!ICommsCommand.class.isAssignableFrom(clazz)) {
					throw new IOException("Not a command class: " + name);
				}
				this.cmd = (ICommsCommand) clazz.newInstance();
				this.cmd.read(in);
			} catch (ClassNotFoundException e) {
				this.cmd = null;
				throw e;
			} catch (Throwable t) {
				this.cmd = null;
				if (t instanceof IOException) {
					throw (IOException) t;
				}
				IOException e = new IOException("Unable to read command " + name);
				e.initCause(t);
				throw e;
			}
		} else {
			this.cmd = null;
		}
	}

	/**
	 * @param cmd
	 *            set the command to redirect
	 */
	public void setCommand(ICommsCommand cmd) {
		this.cmd = cmd;

	}

	/**
	 * @param dest
	 *            set the destination
	 */
	public void setDestination(RouteNode dest) {
		this.destination = dest;
	}

	/**
	 * @param b
	 *            true if the Proxy should send and wait for an answer
	 */
	public void setSendAndWait(boolean b) {
		this.sendAndWait = b;
	}

	protected void writeContents(ObjectOutputStream out) throws IOException {
		int version = 1;

		out.writeInt(version);
		out.writeObject(this.destination);
		out.writeBoolean(this.sendAndWait);
		
		out.writeBoolean(this.cmd != null);
		if (this.cmd != null) {
			out.writeUTF(this.cmd.getClass().getName());
			this.cmd.write(out);
		}
	}
}
