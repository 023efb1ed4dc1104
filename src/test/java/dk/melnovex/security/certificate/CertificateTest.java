/*
 * Makes one RSA certificate with the JDK keytool before any test runs. It then checks how
 * X509Helper, Subject and PID read identity fields from that certificate and from subject strings,
 * and how X509Helper pulls properties, digest, signature and certificate chain out of a signed XML
 * document. The certificate and its Base64 DER form sit in static fields set once by
 * makeCertificate, so every test depends on that setup. Each keytool run goes through run, which
 * fails the setup on any non-zero exit code.
 */
package dk.melnovex.security.certificate;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import dk.melnovex.security.utils.Base64;
import dk.melnovex.security.utils.CBTLiteHelper;
import dk.melnovex.security.utils.X509Helper;

public class CertificateTest {
	private static X509Certificate cert;
	/**
	 * This holds Base64 of the DER encoding and is placed inside the X509Certificate element of
	 * the signed document.
	 */
	private static String certBase64;

	/** Makes a self-signed certificate with the JDK's keytool. */
	@BeforeClass
	public static void makeCertificate() throws Exception {
		// A fresh temporary directory keeps the keystore and PEM file apart from other runs.
		File dir = Files.createTempDirectory("cert").toFile();
		String keytool = System.getProperty("java.home") + "/bin/keytool";
		String store = new File(dir, "ks.p12").getPath();
		String pem = new File(dir, "alice.pem").getPath();
		// The subject carries a SERIALNUMBER holding a PID value, and the email lives only in the
		// subject alternative name; the PID and email assertions below rely on both.
		run(keytool, "-genkeypair", "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "alice", "-keyalg", "RSA",
				"-dname", "CN=Alice Andersen, SERIALNUMBER=PID:9208-2002-2-123456789012, OU=Staff, O=Example, C=DK",
				"-ext", "san=email:alice@example.com", "-validity", "2");
		// -rfc writes PEM text, which CertificateFactory parses as well as raw DER.
		run(keytool, "-exportcert", "-rfc", "-keystore", store, "-storepass", "changeit", "-alias", "alice", "-file", pem);
		try (FileInputStream in = new FileInputStream(pem)) {
			cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
		certBase64 = new String(Base64.encode(cert.getEncoded()), "UTF-8");
	}

	private static void run(String... command) throws Exception {
		// All keytool output goes to /dev/null, so a failure shows only as the exit code, and the
		// path requires a Unix-like system.
		assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start().waitFor());
	}

	@Test
	public void pidAndSubjectFromTheCertificate() throws Exception {
		PID pid = X509Helper.getPID(cert);
		assertEquals("PID:9208-2002-2-123456789012", pid.toString());
		assertEquals(PID.CA_TDC, pid.getCAId());
		assertEquals("123456789012", pid.getSerial().toString());
		Subject subject = X509Helper.getSubject(cert);
		assertEquals(PID.CA_TDC, new PID(subject).getCAId());
		assertEquals("Alice Andersen", subject.getCn());
		assertEquals("alice@example.com", subject.getEmailAddress());
		// EMAILADDRESS appears in the ordered DN although the dname had none, so it comes from the
		// alternative name. It sits after CN, and the parts are joined by commas without spaces.
		assertEquals("CN=Alice Andersen,EMAILADDRESS=alice@example.com,SERIALNUMBER=PID:9208-2002-2-123456789012,OU=Staff,O=Example,C=DK",
				subject.getOrderedSubjectDN());
		// The user id joins the CN and the OU with @.
		assertEquals("Alice Andersen@Staff", Subject.getCertificateUserid(cert));
		assertEquals("Alice Andersen", X509Helper.getCertificateID(cert));
		assertEquals("alice@example.com", X509Helper.getEmail(cert));
	}

	@Test
	public void cvrNumbersAndUnsupportedForms() throws Exception {
		// A CVR serial with RID is recognised as CVR and prints back unchanged. A subject with no
		// SERIALNUMBER is neither PID nor CVR and prints a fixed text.
		PID cvr = new PID(new Subject("CN=Example A/S, SERIALNUMBER=CVR:12345678-RID:98765"));
		assertTrue(cvr.isCVR());
		assertEquals("CVR:12345678-RID:98765", cvr.toString());
		PID none = new PID(new Subject("CN=Bob Berg, O=Example"));
		assertFalse(none.isPID() || none.isCVR());
		assertEquals("unsupported PID/RID type", none.toString());
	}

	private static String b64(String s) throws Exception {
		return new String(Base64.encode(s.getBytes("UTF-8")), "UTF-8");
	}

	@Test
	public void signedDocumentIsRead() throws Exception {
		// getSignedInfo must return exactly this element, tags included.
		String signedInfo = "<SignedInfo><Reference URI=\"#ToBeSigned\"><DigestValue>ZGlnZXN0</DigestValue></Reference></SignedInfo>";
		// The SignatureValue text has a line break inside it, and the test expects the decoded
		// bytes to read signature, so the decoder must skip the break. The timestamp value is not
		// Base64 and is expected back as is.
		String doc = "<?xml version=\"1.0\"?><Signature>" + signedInfo + "<SignatureValue>c2lnbmF0\ndXJl</SignatureValue>"
				+ "<KeyInfo><X509Data><X509IssuerName>CN=Alice Andersen</X509IssuerName><X509SerialNumber>17</X509SerialNumber>"
				+ "<X509Certificate>" + certBase64 + "</X509Certificate></X509Data></KeyInfo><Object ID=\"ToBeSigned\"><SignatureProperties>"
				+ "<SignatureProperty><Name>action</Name><Value>" + b64("logon") + "</Value></SignatureProperty>"
				+ "<SignatureProperty><Name>signtext</Name><Value>" + b64("Pay 100 kr. to Bob") + "</Value></SignatureProperty>"
				+ "<SignatureProperty><Name>cpr-cvr</Name><Value>" + b64("010170-1234") + "</Value></SignatureProperty>"
				+ "<SignatureProperty><Name>timestamp</Name><Value VisibleToSigner=\"no\">2026-12-17 10:00</Value></SignatureProperty>"
				+ "</SignatureProperties></Object></Signature>";
		Properties props = X509Helper.getSignatureProperties(doc);
		assertTrue(X509Helper.isLogonRequest(props));
		assertFalse(X509Helper.isSignRequest(props));
		assertEquals("Pay 100 kr. to Bob", X509Helper.getSignText(props));
		assertEquals("010170-1234", X509Helper.getCPR_CVR(props));
		assertEquals("2026-12-17 10:00", X509Helper.getTimestamp(props));
		// Base64 of the whole document gives equal properties, so getSignatureProperties takes raw
		// XML as well as its Base64 form.
		assertEquals(props, X509Helper.getSignatureProperties(b64(doc)));
		assertEquals(signedInfo, new String(X509Helper.getSignedInfo(doc), "UTF-8"));
		assertEquals("signature", new String(X509Helper.getSignatureValue(doc), "UTF-8"));
		// The digest value comes back as its Base64 text, unlike the signature value, which comes
		// back decoded.
		assertEquals("ZGlnZXN0", new String(X509Helper.getDigestValue(doc), "UTF-8"));
		assertEquals("CN=Alice Andersen", X509Helper.getX509IssuerName(doc));
		assertEquals("17", X509Helper.getX509SerialNumber(doc));
		X509Certificate[] chain = X509Helper.getCertificateChain(doc);
		assertEquals(1, chain.length);
		assertEquals(cert, chain[0]);
		// CBTLiteHelper.getSignText decodes the Base64 content of the SignText element.
		assertEquals("Pay 100 kr. to Bob", CBTLiteHelper.getSignText("<Message><SignText>" + b64("Pay 100 kr. to Bob") + "</SignText></Message>"));
	}
}
