package net.jalrevan.security.util;

import java.util.Vector;

/**
 * This class provides support for a simple templating mechanism for messages.
 * A temlate is a string
 * of characters with substitutable parts marked by &<i>DIGIT</i>. E.g.,&1&2 is
 * resolved by replacing a substring<i>," value"</i> for
 * &<i>"DIGIT"</i>.<br>
 * <p>
 * The class has one method for each number of parts to be substituted. This way
 * methods are simple, but still flexible. We do, however, need to pass in a
 * String array.
 * <p>
 * &<i>"DIGIT"</i> expressions refer to the nth element in the list of the
 * array. Occurrences in the template, but not in the
 * array are simply removed by the replacing expression
 *
 */
public class MessageTemplate {
	/**
	 * Returns template <code>msgtemplate</code> with substitutions
	 * 
	 * @param msgTemplate
	 *            the template to be fixed
	 * @return <code>templated</code> with <code>msgv1</code>
	 *         substituted in
	 * 
	 */
	public static final String build(String msgTemplate, String msgv1) {
		return MessageTemplate.build(msgTemplate, new String[] { msgv1 });
	}

	public static final String build(String msgTemplate, String msgv1, String msgv2) {
		return MessageTemplate.build(msgTemplate, new String[] { msgv1, msgv2 });
	}

	public static final String build(String msgTemplate, String msgv1, String msgv2, String msgv3) {
		return MessageTemplate.build(msgTemplate, new String[] { msgv1, msgv2,
				msgv3 });
	}
	
	/**
	 * Returns template <code>template</code> with substitutions from
	 * <code>msgv</code>
	 * 
	 * @param template
	 *            the template expression to use -- it may contain
	 *            &<i>"DIGIT"</i> expressions
	 * @param msgv
	 *            the array containing sequential message fields, starting with
	 *            index 0 for &1
	 * @return <code>templated</code> with substitutions from <code>msgpv</code>
	 *         substituted in.<br>
	 * 
	 */
	public static String build(String template, String[] msgv) {
		// inner class to hold a symbol and its starting position
		class Symbol {
			private int parmID;

			private int parmStart;

			private int parmEnd;

			Symbol(int parmID, int parmStart, int parmEnd) {
				this.parmID = parmID;
				this.parmStart = parmStart;
				this.parmEnd = parmEnd;
			}
		}

		// build a list of symbol positions
		Vector<Symbol> symbols = new Vector<Symbol>(4);

		int index;
		int start;
		int end;
		// A lone '&' stays as text. Digits are read greedily, so '&12' is parameter 12, not
		// parameter 1 followed by '2'.
		for (index = 0; index < template.length(); index++) {
			if (template.charAt(index) == '&') {
				start = index;
				for (end = start + 1; end < template.length()
						&& Character.isDigit(template.charAt(end)); end++)
					;
				if (end - start > 1) {
					// A digit run too long for an int makes parseInt throw NumberFormatException.
					Symbol s = new Symbol(Integer.parseInt(template.substring(start + 1, end)), start, end);
					symbols.addElement(s);
				}
			}
		}

		// * substitute in all strings in template
		StringBuffer msg = new StringBuffer(template);
		// Replaces from the last symbol backwards so the start and end positions of earlier
		// symbols stay valid while lengths change.
		for (int i = symbols.size() - 1; i >= 0; i--) {
			Symbol s = symbols.get(i);
			// Parameter numbers are 1-based. A null value puts the '&n' marker back unchanged, and
			// a number beyond the array deletes the marker. '&0' gives index -1 and throws
			// ArrayIndexOutOfBoundsException.
			if (s.parmID - 1 < msgv.length) {
				if (msgv[s.parmID - 1] == null) {
					StringBuffer sb = new StringBuffer();
					String _s = sb.append("&").append(s.parmID).toString();
					msg.replace(s.parmStart, s.parmEnd, _s);
				} else {
					msg.replace(s.parmStart, s.parmEnd, msgv[s.parmID - 1]);
				}
			} else {
				msg.delete(s.parmStart, s.parmEnd);
			}
		}

		// Trims the result and collapses space runs, so a deleted marker leaves no double gap. For
		// example, 'User &1 &2 failed' with only 'bob' gives 'User bob failed'.
		return MessageTemplate.condense(msg.toString().trim());
	}

	/*
	 * 
	 * Condenses a string so that duplicates blanks are removed from the string.
	 * 
	 * @param str
	 *            the input string
	 * @return the condensed string <code>String</code>
	 */
	private static String condense(String str) {
		return MessageTemplate.condense(str, false);
	}

	/*
	 * 
	 * Condenses a string so that duplicates blanks are removed from the string.
	 * If there is a run of white space chars in the string only the first of
	 * them is retained unless noGap is set, in which case all are removed
	 * 
	 * @param noGap if true remove all white space chars if not keep the first
	 *        of them
	 * @return the condensed string <code>String</code>
	 */
	private static String condense(String str, boolean noGap) {
		// isSpaceChar matches Unicode space separators only, so tabs and newlines are kept. In a
		// run of spaces the first is kept, unless noGap is set, in which case all are dropped.
		if (str.length() == 0)
			return str;

		String trimmed = str.trim();

		if (str.length() == 0)
			return str;

		StringBuffer sb = new StringBuffer();

		int blankSeqCount = 0;

		for (int i = 0; i < trimmed.length(); i++) {
			if (Character.isSpaceChar(trimmed.charAt(i))) {
				blankSeqCount++;
				if (noGap) {
					continue;
				}
				if (blankSeqCount > 1) {
					continue;
				}
				sb.append(trimmed.charAt(i));
			} else {
				sb.append(trimmed.charAt(i));
				blankSeqCount = 0;
			}
		}

		return sb.toString();
	}
}
