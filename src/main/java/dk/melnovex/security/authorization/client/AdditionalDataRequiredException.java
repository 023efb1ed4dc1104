package dk.melnovex.security.authorization.client;

import dk.melnovex.security.passticket.PTException;

/**
 * An exception that can be thrown by an AuthorizationData plugin
 * to indicate that additional data is needed.
 *
 * @see IDataAuthorization
 * @see SimpleDataContextImpl
 * @see IDataContext
 */
public class AdditionalDataRequiredException extends PTException {

    public AdditionalDataRequiredException() {
        super();
    }

    public AdditionalDataRequiredException(String s) {
        super(s);
    }

    public AdditionalDataRequiredException(String text, short errorCode, String errorText) {
        super(text, errorCode, errorText);
    }

}
