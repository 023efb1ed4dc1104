/*
 * Finds a config server by sending a fixed UDP request to a given broadcast address on
 * Constants.BROADCAST_SERVER_PORT and reading the first reply. The reply must start with the token
 * "connect to", followed by an address and a port split on ':' or '/'; these are joined as
 * "address:port". A timeout or unexpected keyword surfaces as an IOException, and the socket is
 * closed in every case.
 */
package dk.melnovex.managed.service.client;

import dk.melnovex.log.Logger;
import dk.melnovex.security.utils.Constants;
import dk.melnovex.security.utils.StringUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

public class BroadcastClient
{
	/**
	 * This is in milliseconds. Once setSoTimeout applies it, receive throws
	 * SocketTimeoutException, an IOException, if no reply arrives within 5 seconds.
	 */
	private static int datagramTimeout = 5000;
	private static String loggerName = "CFGCLIENT";

	public static String findConfigServer(final String owner, final String broadcastAddress) throws IOException, UnknownHostException
	{
		// A reply longer than 100 bytes is cut to fit this buffer by DatagramSocket.receive.
		final int bufferlen = 100;
		String configServerString = null;
		byte[] buffer = new byte[bufferlen];


		if (broadcastAddress == null)
		{
			throw new UnknownHostException("broadcast address ==null");
		}

		DatagramSocket s = null;
		DatagramSocket s1 = null;

		try
		{

			// We will send the datagram from host:ephemeral port
			s = new DatagramSocket();
			// The timeout must be set before receive, or the call could block indefinitely.
			s.setSoTimeout(datagramTimeout);

			// String to send to devices.
			final String out = "gimme the configservers";
			if (Logger.isDebugEnabled(loggerName))
			{
				Logger.debug(loggerName, "CFGCLIENT40025", owner + " " + out);
			}

			final DatagramPacket dp = new DatagramPacket(out.getBytes(), out.getBytes().length, InetAddress.getByName(broadcastAddress), Constants.BROADCAST_SERVER_PORT);
			if (Logger.isDebugEnabled(loggerName))
			{
				Logger.debug(loggerName, "CFGCLIENT40026", "broadcasting request for config servers to " + dp.getAddress() + ":" + dp.getPort());
			}
			s.send(dp); // Fire to everything on local LAN in broadcast

			// Receiving
			DatagramPacket incoming = new DatagramPacket(buffer, bufferlen);
			// Only one datagram is read, so if several servers answer, the first to arrive wins.
			s.receive(incoming);
			final String recv = StringUtils.toString(incoming.getData());

			// parse response
			StringTokenizer st = new StringTokenizer(recv, ":/");
			if (!(st.nextToken()).equals("connect to"))
			{
				throw new IOException("received non expecting keyword, ignoring...");
			}
			String address = st.nextToken();
			String port = st.nextToken();

			configServerString = address + ":" + port;
			if (Logger.isDebugEnabled(loggerName))
			{
				Logger.debug(loggerName, "CFGCLIENT40027", owner + " - config server:" + configServerString);
			}

		}
		finally
		{
			if (s != null)
			{
				s.close();
			}
			if (s1 != null)
			{
				s1.close();
			}
		}

		return configServerString;

	}

}
