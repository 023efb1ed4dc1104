/*
 * Configuration parameter holding a Boolean; an invalid string raises ValidationException, which
 * setValue logs while keeping the current value.
 */
package net.jalrevan.security.framework.configuration;

/**
 *<p>Configuration paraemter that handles a boolean value.</p>
 */
public class BooleanConfigurationParameter extends ConfigurationParameter<Boolean>{

  BooleanConfigurationParameter( /*for builder only*/ ){
    super();
  }
  
  BooleanConfigurationParameter( /*for builder only*/ String key, Boolean defaultValue ){
    super( key, defaultValue );
  }
  
  
  @Override
  protected Boolean convertValue( String value ) throws ValidationException{
    // The match is case-sensitive, so "TRUE" or " true" is rejected, whereas Boolean.valueOf alone
    // would turn any other string into false.
    if( "true".equals( value ) || "false".equals( value ) ){
      return Boolean.valueOf( value );
    }else{
      throw new ValidationException( "value must be 'true' or 'false'" );
    }
  }

  @Override
  protected String consoleType(){
    return "Boolean";
  }
  
}
