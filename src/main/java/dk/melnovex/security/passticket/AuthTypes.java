package dk.melnovex.security.passticket;

/**
 * Defines constants for the different types of users being authenticated
 */
public interface AuthTypes {

	/**
	 * User Authentication Type
	 */

	public static final int AUTHTYPE_UNKNOWN = 0; // (Unknown) Unknown authentication type
	/**
	 * Values are plain ints, so once a number is handed out it stands for that type wherever it is
	 * stored or compared. Add new types at the next free number rather than renumbering.
	 */
	public static final int AUTHTYPE_DUMMY = 1; // (Other) Dummy authentication type
	public static final int AUTHTYPE_PROPERTYFILE = 2; // (Other) Property file type
	public static final int AUTHTYPE_TOPUIDPW = 3; // (Tuxedo) Tuxedo USERID/PASSWORD authentication type
	public static final int AUTHTYPE_TOPCBT = 4; // (Tuxedo) Tuxedo CBT authentication type
	public static final int AUTHTYPE_CBTLOCAL = 5; // (CBTServer) Local CBT authentication type
	public static final int AUTHTYPE_LDAPUIDPW = 6; // (LDAP) Ldap Uid/password authentication type.
	public static final int AUTHTYPE_CBTLIGHT = 7; // (CBTServer) CBT authentication type.
	public static final int AUTHTYPE_POLICYDIRECTOR = 8; // (Local) Tivoli Policy Director authentication Type.
	public static final int AUTHTYPE_USERADMINISTRATION = 9; // (Local) Administrative authentication type.
	public static final int AUTHTYPE_JAAS = 10; // (Other) Java Authentication and Authorization Scheme type.
	public static final int AUTHTYPE_TOKEN = 11; // (ENT) ENT authentication type.
	public static final int AUTHTYPE_XMLUIDPW = 12; // (XML) XML query Authentication type.
	public static final int AUTHTYPE_NKUIDPW = 13; // (Other) Novell NT Safe userid/password authentication type
	/**
	 * Distinct from AUTHTYPE_TOP_TOKEN (24) despite the near-identical name.
	 */
	public static final int AUTHTYPE_TOPTOKEN = 14; // (Tuxedo) Tuxedo Token Authentication type.
	/**
	 * Numbers 15 to 17 are reserved; they stay taken even while unused.
	 */
	public static final int AUTHTYPE_X509_CA = 15; // (Local) For future feature.
	public static final int AUTHTYPE_E_TICKET = 16; // (Local) For future feature.
	public static final int AUTHTYPE_DDB_TOKEN = 17; // (Local) For future feature.
	public static final int AUTHTYPE_SSLCLIENTCERT = 18; // (Local) A SSL Client Certificate issued through the web
																												// server
	public static final int AUTHTYPE_SALTEDPASSWORD = 19; // Salted Challenge response encrypted 3DES
	public static final int AUTHTYPE_ONETIMEPASSWORD = 20; // One-time Challenge Response
	public static final int AUTHTYPE_SPEKE = 21; // SPEKE
	public static final int AUTHTYPE_SECUREREMOTEPASSWORD = 22; // Secure Remote Password 1024 or 2048 bit
	public static final int AUTHTYPE_NKPARTNERIDPW = 23; // (Other) Partner user id/password authentication type.
	public static final int AUTHTYPE_TOP_TOKEN = 24; // (Tuxedo) TOP Token Authentication type.
	public static final int AUTHTYPE_MAERSK_UIDPW = 25;
	public static final int AUTHTYPE_SPNEGO = 26; // (Other) SPNEGO authentication type.
	public static final int AUTHTYPE_BECETICKET = 27; // (BECE) Ticket Authentication type for Business Control Edge.
	public static final int AUTHTYPE_PBSETICKET = 28; // (PBSE) Ticket Authentication type for Process Based
																										// Security Edge.
	public static final int AUTHTYPE_MAERSK_TUXEDOAUTH = 29;
	public static final int AUTHTYPE_SAML = 30; // Security Assertion Markup Language authentication type.
	public static final int AUTHTYPE_SESSIONWEBSERVICE = 31; // is handled by the SessionControlService
	public static final int AUTHTYPE_MAERSK_IMPERSONATE_USER = 32;
	public static final int AUTHTYPE_TDCX509 = 33; // Client Certificate deployed in the Keystore on
																									// the Desktop
	public static final int AUTHTYPE_TDCX509SSLCLIENT = 34; // Client Certificate deployed in the Keystore
																													// on the Desktop (SSL Mode)

	public static final int AUTHTYPE_NTLM = 35; // (Other) NTLM authentication.
	public static final int AUTHTYPE_CROSSDOMAIN =36; //CROSSDOMIAN authentication
	public static final int AUTHTYPE_FAVQA=37; // (Other) Fav Qa authentication type
	public static final int AUTHTYPE_PINSAFE=38; // (Pin Safe) Authentication type.

        /**
         * Highest authentication type; authentication numbers run 0 to 39 without gaps.
         */
        public static final int AUTHTYPE_LOGIN_WITH_ADDITIONAL_SECURITY = 39;


	/**
	 * User Authorization Type
	 */
	public static final int AUTHORIZATIONTYPE_UNKNOWN = 0; // There is no authorization required for this user.
	/**
	 * Authorization types are a separate number space that reuses values from the authentication
	 * list, so an int alone does not say which list it belongs to.
	 */
	public static final int AUTHORIZATIONTYPE_LDAP = 1; // Use LDAP authorization for this user.
	public static final int AUTHORIZATIONTYPE_FILE = 2; // Use local authordates.xml configuration storage
	public static final int AUTHORIZATIONTYPE_POLICYDIRECTOR = 3; // Use Tivoli Policy Director for this user.
	public static final int AUTHORIZATIONTYPE_XML = 4; // Use XML to get user authorisation
	public static final int AUTHORIZATIONTYPE_NK = 5; // Use Novell NT safe userid/password authentication type
	/**
	 * Numbers 6 to 8 are not assigned here. 9 equals AUTHTYPE_USERADMINISTRATION, but the two are
	 * compared in different contexts.
	 */
	public static final int AUTHORIZATIONTYPE_USERADMINISTRATION = 9; // Use Administrative authorization type.
	public static final int AUTHORIZATIONTYPE_DATABASE = 10; // NRS has to get authorisation information from an
																														// external database. Roles are contained in the PT Token.
	public static final int AUTHORIZATIONTYPE_CICSRACF = 11; // CICS/RACF goes through NK
	/**
	 * Highest authorization type.
	 */
	public static final int AUTHORIZATIONTYPE_MAERSK = 12;
}
