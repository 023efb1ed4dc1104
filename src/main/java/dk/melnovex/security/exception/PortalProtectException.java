/*
 * Root checked exception that keeps its own nested cause and error code in private fields instead
 * of the standard Throwable cause. getMessage and all three printStackTrace overloads add the
 * nested cause's details only when one was supplied.
 */
package dk.melnovex.security.exception;

/**
 * This is the Exceptionbase for all Security errors in the PortalProtect Product.
 * An optional nested cause and error code are included in the message and stack traces.
 */
public class PortalProtectException extends Exception {
	public PortalProtectException() {
		// do nothing
	}

	public PortalProtectException(String msg) {
		super(msg);
	}

	public PortalProtectException(String msg, int errCode) {
		super(msg);
		this.errCode = errCode;
	}

	public PortalProtectException(String msg, int errCode, Throwable aCausing) {
		super(msg);
		t = aCausing;
		this.errCode = errCode;
	}

	public PortalProtectException(String msg, Throwable aCausing) {
		super(msg);
		t = aCausing;
	}

	public PortalProtectException(Throwable aCausing) {
		t = aCausing;
	}

	public Throwable getCausing() {
		return t;
	}

	/**
	 * With a cause, the code appears only if it was set: message "x" with code 7 gives "x,
	 * code:7" followed by the nested cause. Without a cause, the code never appears.
	 */
	public String getMessage() {
		return (t == null
		 ? super.getMessage()
		 : (super.getMessage()
		  + (errCode != java.lang.Integer.MAX_VALUE ? ",  code:" + errCode : "")
		  + "\n\t-> nested exception is: \n\t"
		  + t.toString()
		  + "\n"));
	}

	public void printStackTrace() {
		if (t == null) {
			super.printStackTrace();
		} else {
			synchronized (this) {
				printStackTrace(System.err);
			}
		}
	}

	public void printStackTrace(java.io.PrintStream ps) {
		if (t == null) {
			super.printStackTrace(ps);
		} else {
			synchronized (ps) {
				super.printStackTrace(ps);
				ps.println("nested exception:");
				t.printStackTrace(ps);
			}
		}
	}

	public void printStackTrace(java.io.PrintWriter pw) {
		if (t == null) {
			super.printStackTrace(pw);
		} else {
			synchronized (pw) {
				super.printStackTrace(pw);
				pw.println("nested exception:");
				t.printStackTrace(pw);
			}
		}
	}

	private Throwable t = null;
	/**
	 * Integer.MAX_VALUE marks an unset code, so that exact value is never displayed.
	 */
	private int errCode = java.lang.Integer.MAX_VALUE;
}
