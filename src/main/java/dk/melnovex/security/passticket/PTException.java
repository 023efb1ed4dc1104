/*
 * A checked exception that can carry, besides the usual message and cause, an optional numeric
 * error code with its own error text. Only the two constructors that take a code set
 * isErrorCodePresent. The other constructors leave the code at -1 and the text null, and toString
 * adds the code and text only when the flag is set.
 */
package dk.melnovex.security.passticket;

public class PTException extends java.lang.Exception implements java.io.Serializable {

	static final private long serialVersionUID = -1029278587621469871L;
	/**
	 * -1 is what getErrorCode reports when no code was given.
	 */
	private short errorCode = -1;
	private String errorText;
	private boolean isErrorCodePresent;

	public PTException() {
		super();
	}

	public PTException(Throwable cause) {
		super(cause);
	}

	public PTException(String text) {
		super (text);
	}
	
	public PTException(String text, Throwable cause) {
		super (text, cause);
	}
	
	public PTException(String text, short errorCode, String errorText) {
		this (text);
		this.errorCode = errorCode;
		this.errorText = errorText;
		this.isErrorCodePresent = true;
	}
	
	public PTException(String text, short errorCode, String errorText, Throwable cause) {
		this (text, cause);
		this.errorCode = errorCode;
		this.errorText = errorText;
		this.isErrorCodePresent = true;
	}
	
	/**
	 * Gets the errorCode
	 * @return Returns a short
	 */
	public short getErrorCode() {
		return errorCode;
	}

	/**
	 * Gets the errorText
	 * @return Returns a String
	 */
	public String getErrorText() {
		return errorText;
	}

	/**
	 * Gets the isErrorCodePresent
	 * @return Returns a boolean
	 */
	public boolean isErrorCodePresent() {
		return isErrorCodePresent;
	}

    public String toString()
    {
    	// Example: new PTException("x", (short) 5, "bad") prints as the class name and ": x",
    	// followed by " - error text: bad - error code: 5".
    	if (this.isErrorCodePresent())
    		return super.toString() + " - error text: " + this.getErrorText() +
    		" - error code: " + this.getErrorCode();
    	else
    		return super.toString();
    }
    
}
