package dk.melnovex.security.utils;

/**
 * Hex dump of a byte array, 16 bytes a line: offset, hex bytes and the printable characters.
 */
public class HexDump {
	public static String xdump(byte[] bytes) {
		StringBuffer sb = new StringBuffer();
		for (int line = 0; line < bytes.length; line += 16) {
			sb.append(String.format("%08X  ", line));
			StringBuffer text = new StringBuffer();
			for (int i = line; i < line + 16; i++) {
				if (i < bytes.length) {
					sb.append(String.format("%02X ", bytes[i] & 0xFF));
					text.append(bytes[i] >= 32 && bytes[i] < 127 ? (char) bytes[i] : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(text).append("\r\n");
		}
		return sb.toString();
	}
}
