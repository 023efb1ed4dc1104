package dk.melnovex.security.utils;

/**
 * String helpers.
 */
public class StringUtils {
	/**
	 * The bytes up to the first NUL as a string.
	 */
	public static String toString(byte[] bytes) {
		int length = 0;
		while (length < bytes.length && bytes[length] != 0)
			length++;
		return new String(bytes, 0, length);
	}

	/**
	 * A parameter name such as "firstName" or "first_name" as "First Name".
	 */
	public static String toDisplayCase(String s) {
		if (s == null)
			return null;
		StringBuffer sb = new StringBuffer();
		boolean newWord = true;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '_' || c == '.' || c == ' ') {
				newWord = true;
				continue;
			}
			if (Character.isUpperCase(c) && i > 0 && Character.isLowerCase(s.charAt(i - 1)))
				newWord = true;
			if (newWord && sb.length() > 0)
				sb.append(' ');
			sb.append(newWord ? Character.toUpperCase(c) : c);
			newWord = false;
		}
		return sb.toString();
	}
}
