package dk.melnovex.security.authentication.eticket;

import dk.melnovex.security.passticket.PTException;

import java.io.Serializable;

/**
 * An exception used by the eticket system, carrying an error type.
 */
public class ETicketException extends PTException implements Serializable {
    /** Return type for unspecified eticketexception */
    public static final int TYPE_GENERAL = 1;
    /** Return type for when a technical error occurs */
    public static final int TYPE_TECHNICAL = 2;
    /** Return type for user related problems */
    public static final int TYPE_USER = 3;
    /** Return type for errors due to incorrect user-input */
    public static final int TYPE_USERDATA = 4;
    /** Return type for errors during validation of the ticket */
    public static final int TYPE_VALIDATE = 5;
    /** Return type for configuration errors */
    public static final int TYPE_CONFIGURATION = 6;
    
    /** The errortype of the Exception */
    int errortype = TYPE_GENERAL;
    
    /**
     * Create an exception with error code, error text and error type.
     * @param message Textual error description
     * @param errortype Type of error that occured
     */
    public ETicketException(String message, short errorcode, String faildata, int errortype) {
        // The error code and fail data go to PTException. The error type is stored as given and
        // not checked against the TYPE_ constants. The TYPE_GENERAL default is always overwritten
        // here.
        super(message, errorcode, faildata);
        this.errortype = errortype;
    }
    
    /**
     * Return the Errortype
     * @return the errortype
     */
    public int getErrorType() {
        return errortype;
    }
    
}
