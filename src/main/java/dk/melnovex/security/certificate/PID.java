/*
 * Parses and builds the identity number held in a certificate subject's SERIALNUMBER attribute,
 * either as a person form "PID:country-ca-type-specific" or as an organisation form
 * "CVR:number-RID:rid" with an optional UID part. The certificate and Subject constructors pass
 * that attribute to init, which fills either the four PID fields or cvr, rid and uid. The
 * part-based constructors set the fields directly. isPID and isCVR report which group is filled,
 * and toString checks the CVR group first.
 */
package dk.melnovex.security.certificate;

import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;

public class PID {
	String majorIndustryCountry = "9208"; // ISO 3166 for dk
	String ca = "0001"; 		// local CA
	String type = "2";		// partly id
	String specific;			// a unique specific no. for the particular CA

	String cvr;
	String rid;
	String uid;

	public static final String CA_LOCAL = "0001";	
	public static final String CA_KMD = "2001";
	public static final String CA_TDC = "2002";

	// assurance level
	public static final String TYPE_FULL = "1"; // full
	public static final String TYPE_PARTLY = "2"; // partly id by cpr/cvr
	public static final String TYPE_NONE = "3"; // no id

	public PID(X509Certificate cert) throws PIDException {
		Subject s = new Subject(cert.getSubjectDN());
		String pid = s.getProperty("SERIALNUMBER");
		if (pid != null) {
			init(pid);
		}
	}

	public PID(Subject s) throws PIDException {

		String pid = s.getProperty("SERIALNUMBER");
		if (pid != null) {
			init(pid);
		} else {
			// With no SERIALNUMBER the CA id is cleared, so getCAId returns null instead of the
			// default "0001".
			this.ca = null;
		}
	}

	public PID(String pid) throws PIDException {
		init(pid);
	}

	/**
	 * The country code keeps its default "9208"; only ca, type and a time-based specific are set.
	 */
	public PID(String ca, String type) {
		this.ca = ca;
		this.type = type;
		genUniqueSpecific();
	}

	public String getCAId() {
		return this.ca;
	}

	public boolean isPID() {
		return this.specific != null;
	}

	public boolean isCVR() {
		return this.cvr != null;
	}

	public void init(String pid) throws PIDException {
		// The CVR branch runs only when the text has "CVR:" and no "PID:"; e.g.
		// "CVR:12345678-RID:777" gives cvr "12345678" (cut at the first '-') and rid "777" (cut at
		// the first ',' or the end).
		if ((pid.indexOf("PID:") == -1) && (pid.indexOf("CVR:") != -1)) {
			int index = pid.toUpperCase().indexOf("CVR:");
			if (index != -1) {
				String temp = pid.substring(index + 4);
				int cvrEnd = temp.indexOf('-');
				if (cvrEnd == -1) {
					cvrEnd = temp.length();
				}
				this.cvr = temp.substring(0, cvrEnd);
				index = pid.toUpperCase().indexOf("RID:");
				if (index != -1) {
					temp = pid.substring(pid.toUpperCase().indexOf("RID:") + 4);
					int end = temp.indexOf(',');
					if (end == -1) {
						end = temp.length();
					}
					this.rid = temp.substring(0, end);
				}
				index = pid.toUpperCase().indexOf("UID:");
				if (index != -1) {
					temp = pid.substring(pid.toUpperCase().indexOf("UID:") + 4);
					int end = temp.indexOf(',');
					if (end == -1) {
						end = temp.length();
					}
					this.uid = temp.substring(0, end);
				}

			} else {
				throw new PIDException("PID/RID format not supported");
			}
		} else {
			// Everything after "PID:" is split on '-' and ','; "PID:9208-2002-2-4711" yields
			// country 9208, ca 2002, type 2 and specific 4711, while text without "PID:" is split
			// whole.
			String temp = pid.substring(pid.indexOf("PID:") + 4);
			if (pid.indexOf("PID:") == -1) {
				temp = pid;
			}

			StringTokenizer st = new StringTokenizer(temp, "-,");

			if (st.countTokens() == 1) { // only one part: default to the
				// KMD CA with partly id

				this.ca = "2001";
				this.type = "2";
				this.specific = st.nextElement().toString();
			} else {
				this.majorIndustryCountry = st.nextElement().toString();
				this.ca = st.nextElement().toString();
				this.type = st.nextElement().toString();
				this.specific = st.nextElement().toString();

			}
		}
	}

	public String getPIDNumber() {
		return "PID:" + majorIndustryCountry + "-" + ca + "-" + type + "-"
		+ specific;
	}

	public String getCVRNumber() {
		return "CVR:" + cvr + "-RID:" + rid;
	}

	/**
	 * Requires specific to be a decimal digit string, such as the millisecond count from
	 * genUniqueSpecific.
	 */
	public BigInteger getSerial() {
		return new BigInteger(specific);
	}


	public String getSpecific() {
		return specific;
	}



	public String toString() {
		if (isCVR()) {
			return getCVRNumber();
		} else if (isPID()) {
			return getPIDNumber();
		} else {
			return "unsupported PID/RID type";
		}
	}


	public PID(String majorIndustryCountry, String ca, String type,
			String specific) {
		this.ca = ca;
		this.majorIndustryCountry = majorIndustryCountry;
		this.type = type;
		this.specific = specific;
	}

	public PID(String majorIndustryCountry, String ca, String type) {
		this.ca = ca;
		this.majorIndustryCountry = majorIndustryCountry;
		this.type = type;
		genUniqueSpecific();
	}

	public String genUniqueSpecific() {

		String s = String.valueOf(System.currentTimeMillis());
		specific = s;
		return specific;
	}
}
