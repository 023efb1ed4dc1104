/*
 * Holds the program's validation constants, grouped into nested interfaces that act as namespaces:
 * one numeric error code, key strings for patterns and error messages, display labels for form
 * fields, a method name and a filtering key. Callers reach them through both levels, such as
 * ValidationConstant.REGEX.EMAIL. Apart from the code, every value is a plain identifier, and the
 * groups differ by prefix (REGEX_, ERRMSG_) or by style (spaced labels, camel case), so keys from
 * different groups do not collide.
 */
package net.jalrevan.security.validation;

/**
 * Fields declared in an interface are implicitly public, static and final, so the modifiers
 * written on each constant add nothing. Any class that implements this interface can also use the
 * nested names without qualifying them.
 */
public interface ValidationConstant {

	/**
	 * This is the only int constant in the file. Every other constant is a String.
	 */
	public interface ERROR_CODE {
		public static final int MISSING_REQUEST_PARAMETER = 1002;
	}
	
	/**
	 * Each value is the constant's own name with REGEX_ in front. These strings are identifiers,
	 * not regular expressions, so they stay unique within this group.
	 */
	public interface REGEX {
		public static final String XSS_CHARACTERS="REGEX_XSS_CHARACTERS";
		public static final String NOT_ALL_NUMBER = "REGEX_NOT_ALL_NUMBER";
		public static final String USER_NAME = "REGEX_USER_NAME";
		public static final String FIRST_NAME = "REGEX_FIRST_NAME";
		public static final String LAST_NAME = "REGEX_LAST_NAME";
		public static final String EMAIL = "REGEX_EMAIL";
		public static final String COMPANY = "REGEX_COMPANY";
		public static final String CITY = "REGEX_CITY";
		public static final String STATE = "REGEX_STATE";
		public static final String ZIP_CODE = "REGEX_ZIP_CODE";
	    public static final String ZIP_CODE_DIGIT = "REGEX_ZIP_CODE_DIGIT";
		public static final String PHONE = "REGEX_PHONE";
		public static final String ML_OFFICE = "REGEX_ML_OFFICE";
		public static final String DEPARTMENT = "REGEX_DEPARTMENT";
		public static final String OTP_PIN = "REGEX_OTP_PIN";
	}
	
	/**
	 * Message keys are the constant name with ERRMSG_ in front. Several pair with a REGEX key by
	 * adding ERRMSG_ to its value: REGEX.EMAIL is "REGEX_EMAIL" and ERROR_MESSAGE.REGEX_EMAIL is
	 * "ERRMSG_REGEX_EMAIL".
	 */
	public interface ERROR_MESSAGE {
		public static final String UNKNOWN_ERROR = "ERRMSG_UNKNOWN_ERROR";
		public static final String MISSING_REQ_NOPARAM = "ERRMSG_MISSING_REQ_NOPARAM";
		public static final String MISSING_REQ_ONE_PARAM = "ERRMSG_MISSING_REQ_ONE_PARAM";
		public static final String INVALID_USERTYPE = "ERRMSG_INVALID_USERTYPE";
		public static final String INVALID_USERSTATUSFILTER = "ERRMSG_INVALID_USERSTATUSFILTER";
		public static final String INVALID_PARAMETER_VALUE = "ERRMSG_INVALID_PARAMETER_VALUE";
		public static final String INVALID_PASSWORD_VALUE = "ERRMSG_INVALID_PASSWORD_VALUE";
		/**
		 * The constant and its value share this spelling, so renaming either one means changing
		 * every place that uses the key.
		 */
		public static final String DISSALOWED_CHARS_DETECTED = "ERRMSG_DISSALOWED_CHARS_DETECTED";
		public static final String INVALID_ADDNL_SECURITY_TYPE = "ERRMSG_INVALID_ADDNL_SECURITY_TYPE";
		public static final String NOMATCH_NEWCONFIRM_PASSWORD = "ERRMSG_NOMATCH_NEWCONFIRM_PASSWORD";
		public static final String NOMATCH_CONFIRM_PASSWORD = "ERRMSG_NOMATCH_CONFIRM_PASSWORD";
		public static final String MISSING_VALID_PARM_DEFAULT = "ERRMSG_MISSING_VALID_PARM_DEFAULT";
		public static final String VALID_PARAM_REQST_DEFAULT = "ERRMSG_VALID_PARAM_REQST_DEFAULT";
		public static final String VALID_PARAM_REQST_ACT = "ERRMSG_VALID_PARAM_REQST_ACT";
		public static final String MISSING_REQ_ANYOF_PARAMS = "ERRMSG_MISSING_REQ_ANYOF_PARAMS";
		public static final String MISSING_REQ_TWO_PARAM = "ERRMSG_MISSING_REQ_TWO_PARAM";
		public static final String MISSING_REQ_THREE_PARAM="ERRMSG_MISSING_REQ_THREE_PARAM";
		public static final String INVALID_EMAIL_AND_PROFILE = "ERRMSG_INVALID_EMAIL_AND_PROFILE";
		public static final String INVALID_SECURITY_ENROL_TYPE = "ERRMSG_INVALID_SECURITY_ENROL_TYPE";
		public static final String NOMATCH_CONFIRM_PIN_NBR = "ERRMSG_NOMATCH_CONFIRM_PIN_NBR";
		public static final String INVALID_REQUESTTYPE = "ERRMSG_INVALID_REQUESTTYPE";
		public static final String PIN_NOT_AVAILABLE="ERRMSG_PIN_NOT_AVAILABLE";
		public static final String SELECT_PROFILE_NAME="ERRMSG_SELECT_PROFILE_NAME";
		public static final String MISSING_CUSTOMER_CODE="ERRMSG_MISSING_CUSTOMER_CODE";
		//----- REGEX Error Messages -----
		public static final String REGEX_ALL_NUMBER = "ERRMSG_REGEX_ALL_NUMBER";
		public static final String REGEX_XSSCHARS_NOTALLOWED = "ERRMSG_REGEX_XSSCHARS_NOTALLOWED";
		public static final String REGEX_XSSCHARS_NOTALLOW_PARAM = "ERRMSG_REGEX_XSSCHARS_NOTALLOW_PARAM";
		public static final String REGEX_USER_NAME = "ERRMSG_REGEX_USER_NAME";
		public static final String REGEX_FIRST_NAME = "ERRMSG_REGEX_FIRST_NAME";
		public static final String REGEX_LAST_NAME = "ERRMSG_REGEX_LAST_NAME";
		public static final String REGEX_EMAIL = "ERRMSG_REGEX_EMAIL";
		public static final String REGEX_COMPANY = "ERRMSG_REGEX_COMPANY";
		public static final String REGEX_CITY = "ERRMSG_REGEX_CITY";
		public static final String REGEX_STATE_ALLNMBR = "ERRMSG_REGEX_STATE_ALLNMBR";
		public static final String REGEX_STATE = "ERRMSG_REGEX_STATE";
		public static final String REGEX_ZIP_CODE = "ERRMSG_REGEX_ZIP_CODE";
		public static final String REGEX_PHONE = "ERRMSG_REGEX_PHONE";
		public static final String REGEX_ML_OFFICE = "ERRMSG_REGEX_ML_OFFICE";
		public static final String REGEX_DEPARTMENT_ALLNMBR = "ERRMSG_REGEX_DEPARTMENT_ALLNMBR";
		public static final String REGEX_DEPARTMENT = "ERRMSG_REGEX_DEPARTMENT";
		public static final String REGEX_OTP_PIN = "ERRMSG_REGEX_OTP_PIN";
	}

	/**
	 * These values are upper-case labels, and multi-word ones use spaces rather than underscores
	 * (FIRST_NAME is "FIRST NAME"). A few differ from their constant name: USER_NAME is "USERNAME"
	 * and ML_OFFICE_ID is "OFFICE ID".
	 */
	public interface FIELD {
		public static final String USER_NAME = "USERNAME";
		public static final String USER_ID = "USERID";
		public static final String FIRST_NAME = "FIRST NAME";
		public static final String LAST_NAME = "LAST NAME";
		public static final String EMAIL = "EMAIL";
		public static final String COMPANY = "COMPANY";
		public static final String STREET = "STREET";
		public static final String STREET_NUMBER = "STREET NUMBER";
		public static final String CITY = "CITY";
		public static final String STATE = "STATE";
		public static final String COUNTRY = "COUNTRY";
		public static final String ZIP_CODE = "ZIP CODE";
		public static final String PHONE = "PHONE";
		public static final String ML_OFFICE_ID = "OFFICE ID";
		public static final String DEPARTMENT = "DEPARTMENT";
		public static final String PIN = "PIN";
		public static final String COMMENTS = "COMMENTS";
		public static final String ADDRESS_INFO = "ADDRESS INFO";
		public static final String PASSWORD = "PASSWORD";
		public static final String OLD_PASSWORD = "OLD PASSWORD";
		public static final String NEW_PASSWORD = "NEW PASSWORD";
		public static final String REPEAT_NEW_PASSWORD = "REPEAT NEW PASSWORD";
		public static final String CONFIRM_NEW_PASSWORD = "CONFIRM NEW PASSWORD";
		public static final String USER_TYPE = "USER TYPE";
		public static final String USER_CATEGORY = "USER CATEGORY";
		public static final String SESSION_ID = "SESSION ID";
		public static final String PROFILE = "PROFILE";
		public static final String USER_CN ="USER CN";
		public static final String REQUEST_TYPE = "REQUEST TYPE";
		public static final String CUSTOMER_CODE = "CUSTOMER CODE";
	}

	/**
	 * The value is in camel case, unlike the other groups. If it is used as a method-name key in
	 * ValidatorFactory, the lookup is exact and case-sensitive.
	 */
	public interface METHODS {
		public static final String DISPATCHER_LOGIN = "dispatcherLogin";
	}
 
	/**
	 * This key has no prefix, unlike the REGEX and ERROR_MESSAGE values.
	 */
	public interface FILTERATION {
		public static final String XSS_WORDS = "XSS_WORDS";
	}
}
