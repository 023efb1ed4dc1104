package dk.melnovex.portalprotect.admin;

/**
 * Baseline exception tipped upon error or warning resulting from actions performed by {@link AdminClient} methods
 * 
 * 
 */
public class AdminException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Error codes from {@link #getErrorCode()}
	 */
	public static final int ERROR_GENERAL = 0;
	
	/**
	 * In case server was required for update but couldn't be found, this exception is tipped
	 */
	public static final int ERROR_CONFIG_SERVER_DID_NOT_EXIST = 1;
	
	/**
	 * In case server already exists and tool required it not to exist
	 *
	 */
	public static final int ERROR_CONFIG_SERVER_ALREADY_EXIST = 2;
	
	/**
	 * In case group was required for update but couldn't be found, this exception is tipped 
	 */
	public static final int ERROR_CONFIG_GROUP_DID_NOT_EXIST = 3;
	
	/**
	 * If group exists and tool required it not to exist, this exception is tipped
	 */
	public static final int ERROR_CONFIG_GROUP_ALREADY_EXIST = 4;
	
	/**
	 * If property doesn't exist and tool required it to exist, this error applies
	 */
	public static final int ERROR_CONFIG_PROPERTY_DID_NOT_EXIST = 5;
	
	/**
	 * If property exists and tool required it not to exist, this error applies
	 */
	public static final int ERROR_CONFIG_PROPERTY_ALREADY_EXIST = 6;
	
	/**
	 * Error to be returned upon access violation
	 */
	public static final int ERROR_ACCESS_DENIED = 7;
	
	/**
	 * ERROR code to be processed
	 */
	private int errorCode;
	/**
	 * In case of nested exception upon client side will be set to the nested exception
	 */
	private Throwable nestedException;
	
	public AdminException()
	{	
		super();
	}

	/**
	 * Creates AdminException with specified message
	 * 
	 * @param message
	 */
	public AdminException(String message)
	{
		super(message);
	}

	/**
	 * Creates AdminException with predefined message and status code
	 * 
	 * @param message Default human readable message
	 * @param errorCode to be processed
	 */
	public AdminException(String message, int errorCode)
	{
		super(message);
		this.errorCode = errorCode;
	}
	
	/**
	 * Creates admin exception with specified message, status code and nested exception
	 * 
	 * @param message
	 * @param errorCode
	 * @param nestedException
	 */
	public AdminException(String message, int errorCode, Throwable nestedException)
	{
		super(message);
		this.errorCode = errorCode;
		this.nestedException = nestedException;
	}
	
	/**
	 * 
	 * @return status, see <code>ERROR_*</code> static fields
	 */
	public int getErrorCode()
	{
		return errorCode;
	}
	/**
	 * If exception is nested then this will be set to the original cause
	 * 
	 * @return the nested exception, or null
	 */
	public Throwable getNestedException()
	{
		return nestedException;
	}
}
