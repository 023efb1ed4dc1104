/*
 * Identifies a node by name, host and port, given directly, parsed from "name" or
 * "name@host:port", or read from a connected Peer. While a peer is attached, each getter first
 * copies the peer's current value into the stored field, so toString, equals and hashCode follow
 * the live connection. The externalized form is a version number, name, host, port and thread
 * name; the peer is transient and never written. destroy detaches the peer, after which the stored
 * values stay fixed.
 */
package dk.melnovex.managed.service.client;

import dk.melnovex.log.Logger;
import dk.melnovex.peer2peer.Peer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.StringTokenizer;

import net.jalrevan.security.common.util.HashUtil;

public class RouteNode implements Externalizable
{

	private final static String loggerName = "AGENT";
	private static final long serialVersionUID = 4164335345241510666L;

	private transient Peer peer = null;
	/**
	 * The version is written first and compared on read; data with any other version is skipped.
	 */
	private final int version = 1;
	private String name = null;
	private String host = null;
	private int port = 0;
	private String threadName = null;

	// no-arg constructor required by Externalizable
	public RouteNode()
	{
	}

	/*
	 * accepts the formats
	 * 1- name
	 * 2- name@hostip:port
	 */
	public RouteNode(final String server)
	{
		try
		{

			if (server.indexOf("@") != -1)
			{
				// each part
				StringTokenizer st = new StringTokenizer(server, "@:");
				name = (String) st.nextElement();
				host = (String) st.nextElement();
				port = Integer.parseInt((String) st.nextElement());
				threadName = Thread.currentThread().getName();
			}
			else
			{
				name = server;
				threadName = Thread.currentThread().getName();
			} // end if

		}
		catch (Throwable t)
		{

			// Any parse failure lands here, such as a missing port or a non-numeric one, and so
			// does a null argument because Throwable is caught. The error is logged, and the
			// object keeps whatever fields were set before the failure.
			Logger.error(loggerName, "AGENT10004", "Unknown error, contact support", "cannot parse " + server + " into format <name@host:port>", t);

		} // end of try-catch

	}

	public RouteNode(final String name, final String host, final int port)
	{
		this.name = name;
		this.host = host;
		this.port = port;
		threadName = Thread.currentThread().getName();
	}

	public RouteNode(Peer aPeer)
	{
		peer = aPeer;
		// 300 polls of 100 ms give the 30-second limit. The loop also ends early once a name
		// arrives or the peer disconnects.
		int i = 0;
		// wait up to 30 seconds for the remote name while connected
		while (peer.isConnected() && peer.getRemoteName() == null && i < 300)
		{
			// An interrupt restores the flag and ends the wait.
			try
			{
				i++;
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				break;
			}
		}
		// If no name arrived in time, the name stays null until getName later finds one on the
		// peer.
		if (peer.getRemoteName() != null)
		{
			name = aPeer.getRemoteName();
		}
		host = aPeer.getRemoteAddress().getHostAddress();
		port = aPeer.getRemotePort();
		threadName = Thread.currentThread().getName();
	}

	public String getThreadName()
	{
		return threadName;
	}

	public String getName()
	{
		if (peer != null && peer.getRemoteName() != null)
		{
			if (!peer.getRemoteName().equals(name))
			{
				name = peer.getRemoteName();
			} // end if
		}
		return name;
	}

	public int getPort()
	{

		if (peer != null && !(peer.getRemotePort() == port))
		{
			port = peer.getRemotePort();
		}
		return port;
	}

	// if possible live value else current
	public String getHost()
	{
		String remoteHost = null;
		if (peer != null)
		{
			remoteHost = peer.getRemoteAddress().getHostAddress();
		} // end of if ()

		if (peer != null && remoteHost != null && !remoteHost.equals(host))
		{
			host = remoteHost;
		} // end of if

		return host;
	}

	public String getRouteNodeName()
	{
		if (getHost() != null)
		{
			// With a null host, only the name is returned, so a bare "name" node prints without
			// "@host:port".
			return new StringBuffer().append(getName()).append("@").append(getHost()).append(":").append(Integer.toString(getPort())).toString();
		}
		else
		{
			return getName();
		}
	}

	public boolean equals(Object o)
	{
		if (o instanceof RouteNode)
		{
			RouteNode rn = (RouteNode) o;

			// Name, host and port are compared through the getters, so a node with a peer is
			// compared on its live values.
			return (rn.port == getPort() && rn.getName().equals(getName()) && rn.getHost().equals(getHost()));
		}
		else
		{
			return false;
		} // end of else
	}

	public int hashCode()
	{
		// Equal nodes render the same toString, so they hash the same through HashUtil.
		return HashUtil.getSecuredHashKey(toString());
	}

	public String toString()
	{
		return getRouteNodeName();
	}

	/**
	 * Version 1 of serialize/externalize.
	 * Writes version, name, host, port and thread name.
	 */
	public void writeExternal(ObjectOutput oo) throws IOException
	{
		oo.writeInt(version);
		oo.writeUTF(getName());
		// writeUTF rejects null, so name, host and thread name must all be set before the node is
		// serialized.
		oo.writeUTF(getHost());
		oo.writeInt(getPort());
		oo.writeUTF(threadName);
	} // end of writeExternal()

	public void readExternal(ObjectInput oi) throws IOException, ClassNotFoundException
	{
		int c = oi.readInt();
		// On a version mismatch nothing more is read, and the fields keep their defaults.
		if (c == version)
		{
			name = oi.readUTF();
			host = oi.readUTF();
			port = oi.readInt();
			threadName = oi.readUTF();
		}
	} // end of readExternal()

	public void destroy()
	{
		// Once the peer is cleared, the getters stop refreshing and return the last stored values.
		peer = null;
	}

} // end of class RouteNode
