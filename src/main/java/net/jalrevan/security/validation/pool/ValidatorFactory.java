/*
 * Maps method-name strings to validator classes and, by reflection, builds a new FieldValidator
 * for each call to createValidator. One shared factory holds the map, so a name must be passed to
 * registerMethod before createValidator can build a validator for it.
 */
package net.jalrevan.security.validation.pool;

import java.util.HashMap;

import net.jalrevan.security.validation.FieldValidator;
import net.jalrevan.security.validation.ValidatorException;

public class ValidatorFactory {

	private HashMap<String, Class<?>> METHOD_TO_VALIDATOR = new HashMap<String, Class<?>>();

	private static ValidatorFactory factory = null;
	
	private ValidatorFactory () {
	}
	
	public static ValidatorFactory getInstance() {
		if (factory == null) {
			factory = new ValidatorFactory();
		}
		return factory;
	}
	
	public void registerMethod( String methodName, Class<?> validatorClass ) {
		// Registering a name again replaces the class stored for it earlier.
		METHOD_TO_VALIDATOR.put( methodName, validatorClass );
	}
	
	public FieldValidator createValidator( String methodName ) throws ValidatorException {
		FieldValidator validator = null;
		try {
			Class<?> validatorClass = METHOD_TO_VALIDATOR.get( methodName );
			if ( validatorClass == null ) {
				throw new ValidatorException( "No validator registered for method: " + methodName );
			}
			// The class needs an accessible no-argument constructor. A class that is not a
			// FieldValidator fails this cast with a ClassCastException, which is not caught here.
			validator = (FieldValidator)validatorClass.newInstance();
		} catch ( SecurityException se ) {
			throw new ValidatorException( se.getMessage() );
		} catch ( InstantiationException ine ) {
			throw new ValidatorException( ine.getMessage() );
		} catch ( IllegalAccessException ile ) {
			throw new ValidatorException( ile.getMessage() );
		}
		return validator;
	} 
}
