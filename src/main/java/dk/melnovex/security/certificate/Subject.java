/*
 * Splits an X.500 distinguished name into a Properties table keyed by upper-cased attribute names,
 * mapping SN and OID.2.5.4.5 to SERIALNUMBER. The certificate constructor parses the subject DN
 * through the string constructor, then keeps the certificate and may add an EMAILADDRESS entry
 * taken from the SubjectAltName extension. Getters read that table, getProperty passes the
 * requested name through toName first, and getOrderedSubjectDN rebuilds a DN in a fixed attribute
 * order.
 */
package dk.melnovex.security.certificate;

import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Representation of a (X509) certificate subject.
 * 
 */
public class Subject {

    private Properties table = new Properties();

    private String subject;

    /**
     * Set only by the certificate constructor; the other constructors leave getCertificate
     * returning null.
     */
    private X509Certificate cert;

    public Subject(X509Certificate cert) {
        this(cert.getSubjectDN());

        this.cert = cert;

        // Now retrieve the subjects e-mail address from the SubjectAltName extension
        byte[] ba = cert.getExtensionValue("2.5.29.17");
        // The first six bytes of the extension value are skipped and the rest is decoded with the
        // platform default charset; the length check keeps that offset inside the array, and the
        // text is kept only when it has an '@' after its first character.
        if (ba != null && ba.length > 6) {

            String email = new String(ba, 6, ba.length - 6);

            if (email.indexOf('@') > 0) {
                table.put("EMAILADDRESS", email);
            }
        }
    }

    public Subject(Principal name) {
        this(name.getName());
    }

    public Subject(String subject) {
        this.subject = subject;

        // Each ',' or '+' separated part is split at '='; e.g. "CN=Test User+SN=123,O=Org" stores
        // CN, SERIALNUMBER and O, a part without a value is skipped, and a repeated name keeps its
        // last value.
        StringTokenizer st = new StringTokenizer(subject, ",+");
        while (st.hasMoreElements()) {
            StringTokenizer st1 = new StringTokenizer(st.nextElement().toString(), "=");

            String name = toName(st1.nextElement().toString().trim());

            if (st1.hasMoreElements()) {
                String value = st1.nextElement().toString().trim();

                if (name.equalsIgnoreCase("SN")) {
                    name = "SERIALNUMBER";
                }
                table.put(name, value);
            }
        }
    }

    public String getSubjectDN() {
        return subject;
    }

    /**
     * Only an uppercase "OID" prefix is tested before the case-insensitive match, so "oid.2.5.4.5"
     * is upper-cased as is rather than mapped.
     */
    private String toName(String name) {
        if (name.startsWith("OID") && name.equalsIgnoreCase("OID.2.5.4.5")) {
            return "SERIALNUMBER";
        } else {
            return name.toUpperCase();
        }
    }

    public String getProperty(String name) {
        return table.getProperty(toName(name));
    }

    /**
     * Returns the id of the certificate subject. <br/> The id is created as 'cn@ou'. Both cn and ou contained in the specified certificate subject.
     */
    public static String getCertificateUserid(X509Certificate cert) {

        // The CN comes from the subject DN but the OU from the issuer DN; e.g. subject CN "Test
        // User" and issuer OU "Unit" give "Test User@Unit", and a missing attribute is appended as
        // "null".
        StringBuffer sb = new StringBuffer();
        Subject s = new Subject(cert.getSubjectDN());
        Subject i = new Subject(cert.getIssuerDN());

        sb.append(s.getProperty("CN"));
        sb.append("@");
        sb.append(i.getProperty("OU"));

        return sb.toString();
    }

    public String getCn() {
        return table.getProperty("CN");
    }

    public String getEmailAddress() {
        return table.getProperty("EMAILADDRESS");
    }

    public String getSerialNumber() {
        return table.getProperty("SERIALNUMBER");
    }

    public String getOu() {
        return table.getProperty("OU");
    }

    public String getO() {
        return table.getProperty("O");
    }

    public String getL() {
        return table.getProperty("L");
    }

    public String getS() {
        return table.getProperty("S");
    }

    public String getST() {
        return table.getProperty("ST");
    }

    public String getC() {
        return table.getProperty("C");
    }

    /**
     * Attributes present are written in the order CN, EMAILADDRESS, SERIALNUMBER, OU, O, L, S, ST,
     * C, each followed by a comma except C; so {CN=A, O=B} gives "CN=A,O=B,".
     */
    public String getOrderedSubjectDN() {
        StringBuffer sb = new StringBuffer();

        if (table.getProperty("CN") != null) {
            sb.append("CN=" + table.getProperty("CN"));
            sb.append(',');
        }

        if (table.getProperty("EMAILADDRESS") != null) {
            sb.append("EMAILADDRESS=" + table.getProperty("EMAILADDRESS"));
            sb.append(',');
        }

        if (table.getProperty("SERIALNUMBER") != null) {
            sb.append("SERIALNUMBER=" + table.getProperty("SERIALNUMBER"));
            sb.append(',');
        }
        if (table.getProperty("OU") != null) {
            sb.append("OU=" + table.getProperty("OU"));
            sb.append(',');
        }

        if (table.getProperty("O") != null) {
            sb.append("O=" + table.getProperty("O"));
            sb.append(',');
        }

        if (table.getProperty("L") != null) {
            sb.append("L=" + table.getProperty("L"));
            sb.append(',');
        }

        if (table.getProperty("S") != null) {
            sb.append("S=" + table.getProperty("S"));
            sb.append(',');
        }

        if (table.getProperty("ST") != null) {
            sb.append("ST=" + table.getProperty("ST"));
            sb.append(',');
        }

        if (table.getProperty("C") != null) {
            sb.append("C=" + table.getProperty("C"));
        }
        return sb.toString();
    }

    public String toString() {
        return table.toString();
    }

    public X509Certificate getCertificate() {
        return cert;
    }

}
