/*
 * Checked exception for identity-number failures that may carry a numeric status code and text;
 * the status constants are distinct bits (1, 2, 4, 8, 16). Only the three-argument constructor
 * sets hasDetailedInfo, and toString appends the code and text only in that case, so the other
 * constructors leave the code at 0 and the text null.
 */
package dk.melnovex.security.certificate;

public class PIDException extends Exception {

	private static final long serialVersionUID = 876693039403238547L;

	public static final short PID_CPR_NO_MATCH = 1;

	public static final short UNKNOWN_PID = 2;

	public static final short PID_NOT_IN_CERTIFICATE = 4;

	public static final short LOOKUP_ACCESS_DENIED = 8;

	public static final short CPR_PID_LOOKUP_REVOKED = 16;

	private short statusCode;

	private String statusText;

	private boolean hasDetailedInfo = false;

	public PIDException() {
		super();
	}

	public PIDException(String message) {
		super(message);
	}

	public PIDException(String message, short statusCode, String statusText) {

		super(message);
		this.statusCode = statusCode;
		this.statusText = statusText;
		this.hasDetailedInfo = true;

	}

	public short getStatusCode() {
		return statusCode;
	}

	public String getStatusText() {
		return statusText;
	}

	public String toString() {
		if (this.hasDetailedInfo) {
			return super.toString() + " PID status code:" + statusCode + " PID status text:" + statusText;
		}else{
			return super.toString();
		}
		
		
	}

}
