package dk.melnovex.security.utils;

import java.io.Serializable;

/**
 * Decodes a session ID minted by a session controller. The ID is 34 characters of upper case hex
 * digits, except the channel type:
 * <pre>
 *  0- 3  cluster id of the controller that minted it (4 hex digits, a short)
 *  4- 7  environment id (4 hex digits)
 *  8- 9  channel type, one of the IPTServer.CHANNEL_* codes ("00".."04")
 * 10-17  IPv4 address of the client, one byte per 2 hex digits (7F000001 is 127.0.0.1)
 * 18-33  random part (16 hex digits)
 * </pre>
 */
public class UniqueId implements Serializable {
	public static final int LENGTH = 34;

	private final String sessionID;

	public UniqueId(String sessionID) {
		if (!isProperSessionID(sessionID))
			throw new IllegalArgumentException("Session ID [" + sessionID + "] is not a valid PP session ID");
		this.sessionID = sessionID;
	}

	public static boolean isProperSessionID(String sessionID) {
		if (sessionID == null || sessionID.length() != LENGTH)
			return false;
		for (int i = 0; i < LENGTH; i++) {
			char c = sessionID.charAt(i);
			boolean channel = i == 8 || i == 9;
			if (!(c >= '0' && c <= '9') && (channel || !(c >= 'A' && c <= 'F')))
				return false;
		}
		return true;
	}

	public short getClusterID() {
		return (short) Integer.parseInt(sessionID.substring(0, 4), 16);
	}

	public int getEnvironmentID() {
		return Integer.parseInt(sessionID.substring(4, 8), 16);
	}

	public String getChannelType() {
		return sessionID.substring(8, 10);
	}

	public String getIP() {
		StringBuffer sb = new StringBuffer();
		for (int i = 10; i < 18; i += 2) {
			if (i > 10)
				sb.append('.');
			sb.append(Integer.parseInt(sessionID.substring(i, i + 2), 16));
		}
		return sb.toString();
	}

	public String getSessionID() {
		return sessionID;
	}

	public String toString() {
		return sessionID;
	}

	public boolean equals(Object o) {
		return o instanceof UniqueId && ((UniqueId) o).sessionID.equals(sessionID);
	}

	public int hashCode() {
		return sessionID.hashCode();
	}
}
