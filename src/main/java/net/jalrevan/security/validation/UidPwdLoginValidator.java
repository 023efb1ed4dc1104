package net.jalrevan.security.validation;

import net.jalrevan.security.validation.pool.ValidatorFactory;

/**
 * Java bean to contains field validations for user login
 * performed by the framework
 *
 *
 */
public class UidPwdLoginValidator extends FieldValidator{

	public static void register() {
		ValidatorFactory.getInstance().registerMethod("dispatcherLogin", UidPwdLoginValidator.class);
	}
	
    public Object validateFields(String method, Object[] parmObjects) throws ValidatorException {
        
        // Only the first parameter is checked, as the user name. An empty array throws
        // ArrayIndexOutOfBoundsException.
        return validateUserName((String)parmObjects[0]);
      
    } //validateFields(String method, Object[] parmObjects)


    public boolean validateUserName(String userName) throws ValidatorException{
    	
    	// The blank check runs first, so validateXSS never receives null.
    	return super.checkForValidInput(userName, "USERNAME")
            && super.validateXSS(userName, "USERNAME");
    }


} //UidPwdLoginValidator
