package net.jalrevan.security.validation;

import dk.melnovex.security.utils.StringUtils;

import java.util.StringTokenizer;

import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.StringConfigurationParameter;
import net.jalrevan.security.property.PropertyBag;
import net.jalrevan.security.property.PropertyBagImpl;
import net.jalrevan.security.util.MessageTemplate;

/**
 * Java bean to hold generic utility functions for field validations
 *
 */

public class FieldValidator{

    protected static PropertyBag propBag;
    /**
     * The configured file is tried on the file system first and then on the class path, falling
     * back to /usiValidation.properties when no value is configured.
     */
    private static final StringConfigurationParameter validationPropertyFile = ConfigurationParameterBuilder
            .getStringConfigurationParameter("usi.validation.property.file", "/usiValidation.properties");


    /**
     * The first instance loads the shared bag and later ones reuse it. If loading fails, the bag
     * stays empty and is not retried, so every later lookup returns null.
     */
    public FieldValidator(){
        synchronized (FieldValidator.class) {
            if(propBag == null){
                PropertyBag bag = new PropertyBagImpl(validationPropertyFile.get());
                bag.load();
                propBag = bag;
            }
        }
    }

    public Object validateFields(String methodName, Object[] parmObjects) throws ValidatorException {
        return Boolean.TRUE;
    }

    protected boolean validateXSS(String fieldValue) throws ValidatorException {
        return validateXSS(fieldValue, null);
    }
  
    /**
     * 
     * @param fieldValue
     * @param fieldName can be NULL
     * @return
     * @throws ValidatorException
     */
    public boolean validateXSS(String fieldValue, String fieldName) throws ValidatorException {
        // matches() is anchored to the whole string, so the value is rejected only if all of it
        // matches REGEX_XSS_CHARACTERS, or if it contains a listed word. fieldValue must be
        // non-null. The message names the field only when a name is given.
        if ( fieldValue.matches( (String)propBag.get("REGEX_XSS_CHARACTERS") ) || isFoundXSSWord(fieldValue) ) {
            if (isNullOrEmpty(fieldName)) {
                throw new ValidatorException(1002,
                        (String)propBag.get("ERRMSG_REGEX_XSSCHARS_NOTALLOWED") );
            } else {
                throw new ValidatorException(1002,
                        MessageTemplate.build( (String)propBag.get("ERRMSG_REGEX_XSSCHARS_NOTALLOW_PARAM"),
                                            getFieldDisplayName(fieldName) ) );
            }
        }

        return true;
    }


    /** Checks the user name against the configured REGEX_USER_NAME pattern. */
    protected boolean validateUserName(String userName) throws ValidatorException{
        // All these pattern checks use String.matches, so a configured pattern must describe the
        // entire value. A null value, or a pattern key absent from the bag, throws
        // NullPointerException.
        if ( !userName.matches((String)propBag.get("REGEX_USER_NAME")) )
            throw new ValidatorException(1002,
                    (String)propBag.get("ERRMSG_REGEX_USER_NAME"));
        return true;
    } //validateUserName


    /** Checks the first name against the configured REGEX_FIRST_NAME pattern. */
    protected boolean validateFirstName(String firstName) throws ValidatorException{
        if ( !firstName.matches((String)propBag.get("REGEX_FIRST_NAME")) )
            throw new ValidatorException(1002,
                    (String)propBag.get("ERRMSG_REGEX_FIRST_NAME"));
        return true;
    } //validateFirstName

    /** Checks the last name against the configured REGEX_LAST_NAME pattern. */
    protected boolean validateLastName(String lastName) throws ValidatorException{
        if ( !lastName.matches((String)propBag.get("REGEX_LAST_NAME")) )
            throw new ValidatorException(1002,
                    (String)propBag.get("ERRMSG_REGEX_LAST_NAME"));
        return true;
    } //validateLastName

    protected boolean validateEmail(String emailAddress) throws ValidatorException {
        if ( !emailAddress.matches((String)propBag.get("REGEX_EMAIL")) )
            throw new ValidatorException(1002,
                    (String)propBag.get("ERRMSG_REGEX_EMAIL"));
        return true;
    } //validateEmail

    protected boolean validatePhoneNumber(String phoneNumber) throws ValidatorException {
        if (! phoneNumber.matches((String)propBag.get("REGEX_PHONE")) ) {
            throw new ValidatorException(1002,
                    (String)propBag.get("ERRMSG_REGEX_PHONE"));
        }
        return true;
    }

    protected boolean validateCity(String city) throws ValidatorException {
        if ( !city.matches((String)propBag.get("REGEX_CITY")) )
            throw new ValidatorException(1002,
                (String)propBag.get("ERRMSG_REGEX_CITY"));
        return true;
    } //validateCity

    protected boolean validateState(String state) throws ValidatorException {
        // The REGEX_NOT_ALL_NUMBER test runs before the format test, so on a match the user sees
        // the ALLNMBR message instead of the general one.
        if (state.matches((String)propBag.get("REGEX_NOT_ALL_NUMBER"))) {
            throw new ValidatorException(1002,
                (String)propBag.get("ERRMSG_REGEX_STATE_ALLNMBR"));
        }
        if ( !state.matches((String)propBag.get("REGEX_STATE")) ) {
            throw new ValidatorException(1002,
                (String)propBag.get("ERRMSG_REGEX_STATE"));
        }
        return true;
    } //validateState

    protected boolean validateCompany(String company) throws ValidatorException {
        if ( !company.matches((String)propBag.get("REGEX_COMPANY")) )
            throw new ValidatorException(1002,
                (String)propBag.get("ERRMSG_REGEX_COMPANY"));
        return true;
    } //validateCompany


    /**
     * A value matching REGEX_ZIP_CODE has its spaces and hyphens removed. If the rest matches
     * REGEX_ZIP_CODE_DIGIT it must also be above zero, so '00000' fails and '12-345' passes. Other
     * matching formats pass as they are. A digit string too long for a long throws
     * NumberFormatException.
     */
    protected boolean validateZipCode(String zipCode) throws ValidatorException{
        boolean isValid = false;

        //Checks the common Zipcode format
        if ( zipCode.matches((String)propBag.get("REGEX_ZIP_CODE")) ){
            zipCode = zipCode.replace(" ", "");
            zipCode = zipCode.replace("-", "");

            if( zipCode.trim().matches((String)propBag.get("REGEX_ZIP_CODE_DIGIT")) )
                isValid = Long.valueOf(zipCode.trim()) > 0;
            else
                isValid = true;
            }
        else
            isValid = false;

        if( !isValid )
            throw new ValidatorException(1002,
                    (String)propBag.get("ERRMSG_REGEX_ZIP_CODE"));
        return isValid;
    } //validateZipCode


    protected boolean validateMLOfficeId(String mlOfficeId) throws ValidatorException {
        if ( !mlOfficeId.matches((String)propBag.get("REGEX_ML_OFFICE")) )
            throw new ValidatorException(1002,
                (String)propBag.get("ERRMSG_REGEX_ML_OFFICE"));
        return true;
    }

    protected boolean validateDepartment(String department) throws ValidatorException {
        if (department.matches((String)propBag.get("REGEX_NOT_ALL_NUMBER"))) {
            throw new ValidatorException(1002,
                (String)propBag.get("ERRMSG_REGEX_DEPARTMENT_ALLNMBR"));
        }
        if ( !department.matches((String)propBag.get("REGEX_DEPARTMENT")) ) {
            throw new ValidatorException(1002,
                (String)propBag.get("ERRMSG_REGEX_DEPARTMENT"));
        }
        return true;
    }


    protected boolean validatePinOTP(String secretPinOTP, long addSecurityEnrolType) throws ValidatorException {
        // Only enrolment type 2 is accepted, and any other type fails before the PIN is looked at.
        // A null PIN fails here instead of throwing. The PIN needs at least 4 characters after
        // trimming, but the pattern is checked against the untrimmed value.
        if ( addSecurityEnrolType != 2L ) {
            throw new ValidatorException(1002, (String)propBag.get("ERRMSG_INVALID_ADDNL_SECURITY_TYPE") );
        } else if ( secretPinOTP==null  || 
                secretPinOTP.trim().length() < 4  || 
                !secretPinOTP.matches((String)propBag.get("REGEX_OTP_PIN")) ) {
            throw new ValidatorException(1002, 
                    (String)propBag.get("ERRMSG_REGEX_OTP_PIN") );
        }
        return true;
    }


    protected boolean validateRequestType(String requestType) throws ValidatorException {
        if( isNullOrEmpty(requestType) )
            throw new ValidatorException(1002,
                    (String)propBag.get("ERRMSG_INVALID_REQUESTTYPE"));
        return true;
    }


    protected boolean validateProfileName(String profileName) throws ValidatorException {
    	if (isNullOrEmpty(profileName)) {
            throw new ValidatorException(1002,
                    (String)propBag.get("ERRMSG_SELECT_PROFILE_NAME"));
        }
        return true;
    }


    protected boolean validateCustomerCode(String customerCode) throws ValidatorException {
        if( isNullOrEmpty(customerCode) )
            throw new ValidatorException(1002,
                    (String)propBag.get("ERRMSG_MISSING_CUSTOMER_CODE"));
        return true;
    }


    protected boolean validatePin(String pin) throws ValidatorException {
        if(isNullOrEmpty(pin))
            throw new ValidatorException(1002,
                    (String)propBag.get("ERRMSG_PIN_NOT_AVAILABLE"));
        return true;
    }


    protected boolean validatePassword(String password) throws ValidatorException{
        // A password only has to be non-blank. The field name is used only in the error message.
        return validatePassword(password, "PASSWORD");
    }


    protected boolean validatePassword(String password, String fieldName) throws ValidatorException{
        return checkForValidInput(password, fieldName);
    }

    protected boolean matchNewConfirmPasswords(String newPassword, String newConfPassword) throws ValidatorException {
        // The comparison is exact and case-sensitive, and newPassword must be non-null.
        if(! newPassword.equals(newConfPassword))
            throw new ValidatorException(1002,
                    (String)propBag.get("ERRMSG_NOMATCH_NEWCONFIRM_PASSWORD"));
        return true;
    }

    protected boolean matchConfirmPasswords(String password, String newPassword) throws ValidatorException {
        if(! password.equals(newPassword))
            throw new ValidatorException(1002, 
                    (String)propBag.get("ERRMSG_NOMATCH_CONFIRM_PASSWORD"));
        return true;
    }

    protected boolean validateConfirmPasswords(String newPassword, String newConfirmPassword) throws ValidatorException {
        // Each check throws on failure, so the && chain stops at the first error and true means
        // all passed. A mismatch reports ERRMSG_NOMATCH_CONFIRM_PASSWORD, while
        // validateChangePassword reports ERRMSG_NOMATCH_NEWCONFIRM_PASSWORD.
        return validatePassword(newPassword, "NEW PASSWORD")
                && validatePassword(newConfirmPassword, "CONFIRM NEW PASSWORD")
                && matchConfirmPasswords(newPassword, newConfirmPassword);
    }


    protected boolean validateChangePassword(String oldPassword, String newPassword,
            String newConfirmPassword) throws ValidatorException{

        return validatePassword(oldPassword, "OLD PASSWORD")
        && validatePassword(newPassword, "NEW PASSWORD")
        && validatePassword(newConfirmPassword, "CONFIRM NEW PASSWORD")
        && matchNewConfirmPasswords(newPassword, newConfirmPassword );
    }


    /**
     * Checks that the <code>inputValue</code> is not null or empty string, and throws a
     * <code>ValidatorException</code> error with error message, if it is null or empty string.
     *
     * @param inputValue the application data
     * @param inputName the name of the input <code>inputValue</code>, just used in error message.
     *
     * @return true if the <code>inputValue != null</code> and valid data, throws <code>ValidatorException</code>
     * with error message otherwise.
     *
     */
    protected boolean checkInputForNotNull(Object inputValue, String inputName) throws ValidatorException{

        // This differs from checkForValidInput only in the message key used.
        if(isNullOrEmpty(inputValue))
            throw new ValidatorException(1002,
                    MessageTemplate.build((String)propBag.get("ERRMSG_MISSING_REQ_ONE_PARAM"), getFieldDisplayName(inputName)));
        return true;
    } //checkInputForNotNull


    /**
     * Checks that the <code>inputValue</code> is not null or empty string, to design the input
     * data for a valid <code>inputValue</code> and throws a <code>ValidatorException</code> error
     * with error message, if it is null or empty string.
     *
     * @param inputValue the application data
     * @param inputName the name of the input <code>inputValue</code>, just used in error message.
     *
     * @return true if the <code>inputValue != null</code> and valid data, throws <code>ValidatorException</code>
     * with error message otherwise.
     *
     */
    protected boolean checkForValidInput(Object inputValue, String inputName) throws ValidatorException{

        if(isNullOrEmpty(inputValue))
            throw new ValidatorException(1002,
                    MessageTemplate.build((String)propBag.get("ERRMSG_VALID_PARAM_REQST_DEFAULT"), getFieldDisplayName(inputName)));
        return true;
    } //checkForValidInput


    /**
     * Generates a "human readable" form of the <code>param</code> name.
     *
     * @param param parameter name
     *
     * @return <code>param</code> in display case
     *
     */
    protected String getFieldDisplayName(String param){
        return StringUtils.toDisplayCase(param);
    } //getFieldDisplayName

    /**
     * Checks the input string against a pre-defined list of words to block
     * 
     * @param inputFieldValue
     * @return true if one of the words is found in the input
     */
    private boolean isFoundXSSWord(String inputFieldValue)
            throws ValidatorException {
        boolean isFound = false;
        String xssWords = (String) propBag.get("XSS_WORDS");

        // A missing XSS_WORDS entry turns the word check off. Words are split on '|' and compared
        // in lower case as substrings, so 'script' also hits 'javascript'. StringTokenizer skips
        // empty tokens from '||'.
        if (!isNullOrEmpty(xssWords)) {
            String tempVal = inputFieldValue.toLowerCase();

            xssWords = xssWords.toLowerCase();
            StringTokenizer st = new StringTokenizer(xssWords, "|");
            while (st.hasMoreElements()) {
                if (tempVal.contains(st.nextToken())) {
                    return true;
                }
            }
        }
        return isFound;
    }

    /**
     * Checks whether the input is null, an empty array or a blank string.
     * @param input
     * @return true if the input is null or has no content
     * @throws ValidatorException
     */
    protected boolean isNullOrEmpty(Object input) throws ValidatorException {

        boolean isNullEmpty = false;

        if (input == null)
            return true;

        // Only Object[] counts as an array here. Primitive arrays, collections and any other
        // objects are never treated as empty.
        if (input instanceof Object[]) {
            Object[] objArr = (Object[]) input;

            if (objArr == null || objArr.length == 0)
                isNullEmpty = true;
        }

        if (input instanceof String) {
            String string = (String) input;

            // trim() also strips control characters up to the space, so a string of only tabs or
            // newlines counts as empty.
            if (string.isEmpty() || string.trim().length() == 0)
                isNullEmpty = true;
        }
        
        return isNullEmpty;
    } //isNullOrEmpty

    /**
     * Checks whether the input is a non-null, empty string.
     * 
     * @param input
     * @return true only if the input is an empty string
     * @throws ValidatorException
     */
    protected boolean isNotNullAndEmpty(Object input)
            throws ValidatorException {
        // Unlike isNullOrEmpty, this returns false for null and for whitespace-only strings. Only
        // "" gives true.
        boolean isEmpty = false;

        if (input instanceof String) {
            String string = (String) input;
            if (string.isEmpty()) {
                isEmpty = true;
            }
        }

        return isEmpty;
    } // isNotNullAndEmpty
}
