package dk.melnovex.security.utils;

import java.io.UnsupportedEncodingException;

public class CBTLiteHelper
{
	/**
	 * Get the Signature text from the given CBT-Lite signature message
	 *
	 * @param msg the CBT-Lite signature message to parse.
	 * @return The decoded Signature-text contained in the message
	 */
	 public static String getSignText(String msg)
	 {
		String signText = SimpleXMLParser.getValueFromTag("<SignText>", msg, "</SignText>", false);
		String decodedText = null;

		try
		{
			// The sign text is Base64 of UTF-8 bytes. UTF-8 is supported on every Java platform,
			// so the catch never runs.
			decodedText = new String(Base64.decode(signText.getBytes()), "UTF-8");
		}
		catch (UnsupportedEncodingException never_happens_in_java)
		{
		}

		return decodedText;
	}
}
