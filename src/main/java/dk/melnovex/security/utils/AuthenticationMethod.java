/*
 * Gives each authentication method an int code and maps codes back to constants.
 */
package dk.melnovex.security.utils;

/**
 * Enum containing all current possible authentication methods.
 */
public enum AuthenticationMethod
{
    UNKNOWN(0x00),
    CLIENT_CERT(0x12),
    UIDPWD(0x19),
    TUXEDO(0x1D),
    IMPERSONATION(0x20),
    SPNEGO(0x1A),
    ;

    private final int authType;

    private AuthenticationMethod(int authType)
    {
        this.authType = authType;
    }

    public int authType()
    {
        return authType;
    }

    /**
     * Unlisted codes, including 0, give UNKNOWN. A new constant also needs a case here before it
     * can be found.
     */
    public static AuthenticationMethod fromAuthType(int authType)
    {
        switch(authType)
        {
        case 0x12: return CLIENT_CERT;
        case 0x19: return UIDPWD;
        case 0x1A: return SPNEGO;
        case 0x1D: return TUXEDO;
        case 0x20: return IMPERSONATION;
        default: return UNKNOWN;
        }
    }
}
