package net.jalrevan.security.validation;

/**
 * Thrown when a field does not validate; carries an error code.
 */
public class ValidatorException extends Exception {
    private int errorCode;

    public ValidatorException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public ValidatorException(String message) {
        super(message);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
