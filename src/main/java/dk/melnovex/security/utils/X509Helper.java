package dk.melnovex.security.utils;

import dk.melnovex.security.certificate.PID;
import dk.melnovex.security.certificate.PIDException;
import dk.melnovex.security.certificate.Subject;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Static helpers that read fields from an XML signature by matching literal tag text through
 * SimpleXMLParser, and read values from X509 certificates.
 */
public class X509Helper {

	public final static String IPADDRESS = "ipaddress";
	public final static String ACTION = "action";
	public final static String ACTION_SIGN = "sign";
	public final static String ACTION_LOGON = "logon";
	public final static String SIGNTEXT = "signtext";
	public final static String TIMESTAMP = "timestamp";
	public final static String CPR_CVR = "cpr-cvr";
	public final static String SOCIALSECURITYNUMBER = "socialsecuritynumber";
	public final static String PID = "pid";
	public final static String SUBJECTID = "subject-id";
	public final static String EMAIL = "email";

	/**
	 * Extracts the actual text that was signed from the properties
	 */
	public static String getSignText(Properties signatureProperties)
		throws UnsupportedEncodingException {
		// The signtext property holds Base64, and the decoded bytes are read as UTF-8. If the
		// property is missing, this throws NullPointerException.
		return new String(
			Base64.decode(signatureProperties.getProperty(SIGNTEXT).getBytes()),
			"UTF8");
	}

	/**
	 * Extracts available properties from the signed object - typically IP
	 * address and timestamp for a logon object.
	 */
	public static Properties getSignatureProperties(String signature)
		throws UnsupportedEncodingException {
		// Input that is Base64 as a whole is decoded first, so callers may pass either the XML or
		// its Base64 form.
		if (dk.melnovex.security.utils.Base64.isBase64(signature))
			signature = new String(dk.melnovex.security.utils.Base64.decode(signature.getBytes("UTF8")), "UTF8");
			
		// Tag forms are tried in this order: plain Object, ID="SignedInfo", ID="ToBeSigned", then
		// the namespaced ds:Object. The first hit wins. Matching is on the exact opening-tag text,
		// so a different attribute order or prefix is not found.
		String Object =
			SimpleXMLParser.getValueFromTag("<Object>", signature, "</Object>", false);
		if (Object == null)
			Object =
				SimpleXMLParser.getValueFromTag(
					"<Object ID=\"SignedInfo\">",
					signature,
					"</Object>",
					false);
		if (Object == null)
			Object =
				SimpleXMLParser.getValueFromTag(
					"<Object ID=\"ToBeSigned\">",
					signature,
					"</Object>",
					false);
		if (Object == null)
			Object =
				SimpleXMLParser.getValueFromTag(
					"<ds:Object xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:openoces=\"http://www.openoces.org/2003/10/signature#\" Id=\"ToBeSigned\">",
					signature,
					"</ds:Object>",
					false);
		return SimpleXMLParser.getNameValue(Object, true);
	}

	/**
	 * Returns the IssuerName as given in X509IssuerName tag
	 */
	public static String getX509IssuerName(String signature) {
		return SimpleXMLParser.getValueFromTag(
			"<X509IssuerName>",
			signature,
			"</X509IssuerName>",
			false);
	}

	/**
	 * Returns the X509 subject name as given in the X509SubjectName tag
	 */
	public static String getX509SubjectName(String signature) {
		return SimpleXMLParser.getValueFromTag(
			"<X509SubjectName>",
			signature,
			"</X509SubjectName>",
			false);
	}

	/**
	 * Returns the issuer serial number as given in the X509SerialNumber tag
	 */
	public static String getX509SerialNumber(String signature) {
		return SimpleXMLParser.getValueFromTag(
			"<X509SerialNumber>",
			signature,
			"</X509SerialNumber>",
			false);
	}

	/**
	 * Returns the base64 encoded certificate as given in the X509Certificate tag
	 */
	public static String getX509Certificate(String signature) {
		return SimpleXMLParser.getValueFromTag(
			"<X509Certificate>",
			signature,
			"</X509Certificate>",
			false);
	}

	/**
	 * Check if given string represents a valid social security number
	 * @param ssn social security number
	 * @return true if a social security number does not contain other characters than digits and '-'
	 */
	private static boolean isProbableSocialSecurityNumber(String ssn) {
		// An empty string counts as a probable number, because the loop never runs.
		char[] ca = ssn.toCharArray();
		for (int i = 0; i < ca.length; i++)
			if (!Character.isDigit(ca[i]) && ca[i] != '-')
				return false;
		return true;
	}

	/**
	 * Returns the social security number as specified in the signed data, if any.
	 */
	public static String getCPR_CVR(Properties signatureProperties) {
		// Try cpr-cvr
		String s = signatureProperties.getProperty(CPR_CVR);
		// The plain form is tried first, so a value that is already digits and dashes is returned
		// without decoding.
		if (s != null && isProbableSocialSecurityNumber(s))
			return s;
		if (s != null && dk.melnovex.security.utils.Base64.isBase64(s)) {
			s = new String(dk.melnovex.security.utils.Base64.decode(s.getBytes()));
			if (isProbableSocialSecurityNumber(s))
				return s;
		}

		// Try the socialsecurityumber
		s = signatureProperties.getProperty(SOCIALSECURITYNUMBER);
		if (s != null && isProbableSocialSecurityNumber(s))
			return s;
		if (s != null && dk.melnovex.security.utils.Base64.isBase64(s)) {
			s = new String(dk.melnovex.security.utils.Base64.decode(s.getBytes()));
		}
		return s;
	}

	/**
	 * Gets the x509 subject associated to the x509 certificate.
	 */
	public static Subject getSubject(X509Certificate cert) {
		return new Subject(cert);
	}

	/**
	 * extracts the timestamp from the properties
	 */
	public static String getTimestamp(Properties signatureProperties) {
		return signatureProperties.getProperty(TIMESTAMP);
	}

	/**
	 * return true if the action property denotes a logon request - false otherwise.
	 */
	public static boolean isLogonRequest(Properties signatureProperties) {
		// ACTION must be present, because a null value throws NullPointerException on equals.
		String s = signatureProperties.getProperty(ACTION);
		if (s.equals(ACTION_LOGON))
			return true;
		// A Base64-encoded action is decoded and then compared again.
		if (dk.melnovex.security.utils.Base64.isBase64(s))
			s = new String(dk.melnovex.security.utils.Base64.decode(s.getBytes()));
		return s.equals(ACTION_LOGON);

	}

	/**
	 * Returns the email address from the SubjectAlternativeName extension - or if
	 * not present tries to retrieve it from the certificate subject DN
	 */
	public static String getEmail(X509Certificate cert) {
		// If email is present we expect it to be present in the SubjectAlternativeName.

		// Take the first SubjectAlternativeName

		// The first rfc822Name entry is returned. Without one, the address comes from the
		// subject DN.
		try {
			Collection<List<?>> names = cert.getSubjectAlternativeNames();
			if (names != null)
				for (List<?> name : names)
					if (((Integer) name.get(0)).intValue() == 1)
						return (String) name.get(1);
		} catch (CertificateParsingException e) {
			// Use the subject DN below.
		}

		// Fall-back extraction...
		return new Subject(cert).getEmailAddress();
	}

	/**
	 * return true if the action property denotes a sign request - false otherwise.
	 */
	public static boolean isSignRequest(Properties signatureProperties) {
		String s = signatureProperties.getProperty(ACTION);
		if (s.equals(ACTION_SIGN))
			return true;
		if (dk.melnovex.security.utils.Base64.isBase64(s))
			s = new String(dk.melnovex.security.utils.Base64.decode(s.getBytes()));
		return s.equals(ACTION_SIGN);
	}

	/**
	 * return the Personal-ID (pseudonym) from the certificate.
	 */
	public static PID getPID(X509Certificate cert) throws PIDException {
		return new PID(cert);
	}

	/**
	 * Retuns the IP Address from the properties
	 */
	public static String getIPAddress(Properties signatureProperties) {
		return signatureProperties.getProperty(IPADDRESS);
	}

	/**
	 * Returns the SignedInfo part of the signature object
	 */
	public static byte[] getSignedInfo(String signature) {
		try {

			String SignedInfo =
				SimpleXMLParser.getValueFromTag(
					"<SignedInfo>",
					signature,
					"</SignedInfo>",
					true);
			if (SignedInfo == null)
				SignedInfo =
					SimpleXMLParser.getValueFromTag(
						"<ds:SignedInfo xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:openoces=\"http://www.openoces.org/2003/10/signature#\">",
						signature,
						"</ds:SignedInfo>",
						true);
			// If neither SignedInfo form is found, the null value throws NullPointerException
			// here.
			return SignedInfo.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			// On an encoding failure, the exception message bytes are returned in place of the
			// content.
			return e.getMessage().getBytes();
		}
	}

	/**
	 * Return the actual signature value (as a base64 encoded string) as
	 * a binary representation of the bytes.
	 */
	public static byte[] getSignatureValue(String signature) {
		try {
			String sv =
				SimpleXMLParser.getValueFromTag(
					"<SignatureValue>",
					signature,
					"</SignatureValue>",
					false);
			if (sv == null)
				sv =
					SimpleXMLParser.getValueFromTag(
						"<ds:SignatureValue>",
						signature,
						"</ds:SignatureValue>",
						false);
			// Only '\n' is stripped before decoding, so Base64 wrapped across lines decodes. Any
			// '\r' is kept.
			return Base64.decode(removeNewlines(sv.getBytes("UTF8")));
		} catch (UnsupportedEncodingException e) {
			return e.getMessage().getBytes();
		}
	}

	private static byte[] getCertificateBytes(String signature) {
		try {
			String c =
				SimpleXMLParser.getValueFromTag(
					"<X509Certificate>",
					signature,
					"</X509Certificate>",
					false);
			if (c == null)
				c =
					SimpleXMLParser.getValueFromTag(
						"<ds:X509Certificate>",
						signature,
						"</ds:X509Certificate>",
						false);
			return Base64.decode(removeNewlines(c.getBytes("UTF8")));
		} catch (UnsupportedEncodingException e) {
			return e.getMessage().getBytes();
		}
	}

	/**
	 * The first pass counts the bytes to keep so the result is sized exactly, and the second pass
	 * copies them. For example, "AB\nCD\n" gives the 4 bytes "ABCD".
	 */
	private static byte[] removeNewlines(byte[] bytes) {
		int count = 0;
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			if (b != '\n') {
				count++;
			}
		}
		byte[] result = new byte[count];
		count = 0;
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			if (b != '\n') {
				result[count++] = bytes[i];
			}
		}
		return result;
	}

	/**
	 * Returns X509 Certificate Chain as a X509Certificate array
	 * @throws CertificateException
	 */
	@SuppressWarnings("unchecked")
	public static X509Certificate[] getCertificateChain(String signature)
		throws CertificateException {
		if (dk.melnovex.security.utils.Base64.isBase64(signature))
			signature = new String(dk.melnovex.security.utils.Base64.decode(signature.getBytes()));
			
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Vector list = new Vector();
		for (int i = 0; i < signature.length(); ) {
			// A ds:-prefixed element is searched for only when no plain element remains after i.
			int j0 = signature.indexOf("<X509Certificate>", i);
			if (j0 == -1)
				j0 = signature.indexOf("<ds:X509Certificate>", i);
			if (j0 == -1)
				break;
			int j1 = signature.indexOf("</X509Certificate>", j0);
			if (j1 == -1)
				j1 = signature.indexOf("</ds:X509Certificate>", j0);
			if (j1 == -1)
				break;
			i = j1;
			// The end index is just past the closing tag's '>'. getCertificateBytes then cuts out
			// just the inner text.
			String s =
				signature.substring(
					j0,
					signature.indexOf('>', j1) + 1);
			X509Certificate cert =
				(X509Certificate) cf.generateCertificate(
					new ByteArrayInputStream(getCertificateBytes(s)));
			list.addElement(cert);
			// Moving one past the closing tag's start makes the next search begin after this
			// element.
			i++;
		}
		// Certificates keep document order. The array is empty when no element is found.
		X509Certificate[] chain = new X509Certificate[list.size()];
		list.copyInto(chain);
		return chain;
	}

	/**
	 * Returns the Object as a string
	 */

	public static String getObject(String signature) {
		String Object =
			SimpleXMLParser.getValueFromTag("<Object>", signature, "</Object>", true);
		if (Object == null)
			Object =
				SimpleXMLParser.getValueFromTag(
					"<Object ID=\"SignedInfo\">",
					signature,
					"</Object>",
					true);
		if (Object == null)
			Object =
				SimpleXMLParser.getValueFromTag(
					"<Object ID=\"ToBeSigned\">",
					signature,
					"</Object>",
					true);
		if (Object == null)
			Object =
				SimpleXMLParser.getValueFromTag(
					"<ds:Object xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:openoces=\"http://www.openoces.org/2003/10/signature#\" Id=\"ToBeSigned\">",
					signature,
					"</ds:Object>",
					true);
		return Object;

	}

	/**
	 * Return the digest value (as a base64 encoded string) as
	 * its UTF-8 bytes.
	 */

	public static byte[] getDigestValue(String signature) {
		try {
			String digest =
				SimpleXMLParser.getValueFromTag(
					"<DigestValue>",
					signature,
					"</DigestValue>",
					false);
			if (digest == null)
				digest =
					SimpleXMLParser.getValueFromTag(
						"<ds:DigestValue>",
						signature,
						"</ds:DigestValue>",
						false);
			// Unlike getSignatureValue, this returns the digest's Base64 text bytes without
			// decoding them.
			return digest.getBytes("UTF8");
		} catch (UnsupportedEncodingException e) {
			return e.getMessage().getBytes();
		}
	}

	/**
	 * Returns an ID for the certificate, which is the CN of the subject.
	 */
	public static String getCertificateID(X509Certificate cert) {
		Properties subjectProperties = getSubjectProperties(cert);
		// Returns null when the subject DN has no CN.
		return subjectProperties.getProperty("CN");
	}

	/**
	 * Get subject properties
	 */
	public static Properties getSubjectProperties(X509Certificate cert) {
		Properties subjectProperties = new Properties();
		// The DN is split on ',', '+' and '/', then each part on '='. Parts without a value are
		// dropped, a repeated name keeps its last value, and "CN=x=y" yields "x". For example,
		// "CN=x, O=y" gives CN=x and O=y.
		StringTokenizer st =
			new StringTokenizer(cert.getSubjectDN().getName(), ",+/");

		while (st.hasMoreElements()) {
			StringTokenizer st1 =
				new StringTokenizer(st.nextElement().toString(), "=");
			String name = st1.nextElement().toString().trim();
			if (st1.hasMoreElements()) {
				String value = st1.nextElement().toString().trim();
				subjectProperties.put(name, value);
			}
		}
		return subjectProperties;
	}

}
