/*
 * Matches greedily. It remembers the last '*' and the text position where that star began, and on
 * a mismatch retries with the star taking one more character. Null on either side gives false.
 */
package dk.melnovex.security.utils;

/**
 * Wildcard matching: '*' matches any run of characters (also none), '?' any one character.
 */
public class StringMatcher {
	public static boolean match(String pattern, String text) {
		if (pattern == null || text == null)
			return false;
		int p = 0, t = 0, star = -1, mark = 0;
		while (t < text.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
				p++;
				t++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				star = p++;
				mark = t;
			} else if (star != -1) {
				p = star + 1;
				t = ++mark;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*')
			p++;
		return p == pattern.length();
	}
}
