package net.jalrevan.security.framework.configuration;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * <p>Builder for the various configuraiton parameters, implementing the autokey mechanism</p>
 * <p>The autokey mechanism will:</p>
 *<ul>
 * <li>check if a parameter already exists for the given key. If it exists, then returns the existing one</li>
 * <li>create a new parameter in case the key was not found</li>
 * <li>store the newly created parameter inside a map of parameters</li>
 * <li>try to read the property from the JVM. In that case there are two situations</li>
 * <ul>
 * <li>If no property is found, then do nothing. The parameter remains set to its default value</li>
 * <li>If a property is found, then try to convert it to the expected type. Possible situations:</li>
 * <ul>
 * <li>If conversion fails (not valid value, etc.) the default value is used and a message is logged</li>
 * <li>If conversion is successful, then set value as current value</li>
 * </ul>
 * </ul>
 * <li>provide the newly created or found parameter as a return value</li>
 * </ul>
 * <br/>
 */
public class ConfigurationParameterBuilder
{
  
  /**
   * All members are static; instances are never created.
   */
  private ConfigurationParameterBuilder(){
    // not be called from outside this class
  }

  /**
   * <p>Returns a BooleanConfigurationParameter linked to a key with a default value</p>
   * <p>If a property is found to exist for that key and it has a correct value, then this value is set up and starts being returned once this method returns. Otherwise, the default value is returned.</p>
   * @param key the unique key that will be mapped to this configuration parameter
   * @param defaultValue the default Boolean value if there isn't any value in the JVM properties
   * @return the BooleanConfigurationParameter on that key
   */
  public static BooleanConfigurationParameter getBooleanConfigurationParameter( String key, Boolean defaultValue ){
    // The write lock covers lookup, insert and initial load, so concurrent callers with the same
    // key get one instance loaded once. setValue takes the write lock again, so the registry lock
    // must be reentrant.
    try{
      getLock().writeLock().lock();

      // An existing parameter is returned as is; this call's default value is then ignored.
      ConfigurationParameter newParameter = getKnownParameters().get( key );
      
      if( newParameter == null ){
        newParameter = new BooleanConfigurationParameter( key, defaultValue );
        getKnownParameters().put( key, newParameter );

        // No property leaves the default in place; an invalid one also keeps it and logs a
        // warning.
        newParameter.setValue( getPropertyValue( key ) );   
      }
      // A key first registered with another parameter type makes this cast throw
      // ClassCastException.
      return (BooleanConfigurationParameter)newParameter;
    }finally{
      getLock().writeLock().unlock();
    }
  }
  
  /**
   * <p>Returns a BooleanConfigurationParameter not linked to any property. It can be attached to the property key only using the get( key ) or get( key, defaultValue ) method</p>
   * @return a BooleanConfigurationParameter
   */
  public static BooleanConfigurationParameter getBooleanConfigurationParameter( ){
    // Not registered and in multi key mode: each call returns a new instance, and get() on it
    // throws.
    return new BooleanConfigurationParameter();
  }
  
  /**
   * <p>Returns a IntegerConfigurationParameter linked to a key with a default value</p>
   * <p>If a property is found to exist for that key and it has a correct value, then this value is set up and starts being returned once this method returns. Otherwise, the default value is returned.</p>
   * @param key the unique key that will be mapped to this configuration parameter
   * @param defaultValue the default Integer value if there isn't any value in the JVM properties or if the one is set up is not in range
   * @return the IntegerConfigurationParameter on that key
   */
  public static IntegerConfigurationParameter getIntegerConfigurationParameter( String key, Integer defaultValue ){
    // Bounds span the whole int range.
    return getIntegerConfigurationParameter( key, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE );
  }
  
  /**
   * <p>Returns a IntegerConfigurationParameter linked to a key with a default value</p>
   * <p>If a property is found to exist for that key and it has a correct value, then this value is set up and starts being returned once this method returns. Otherwise, the default value is returned.</p>
   * @param key the unique key that will be mapped to this configuration parameter
   * @param defaultValue the default Integer value if there isn't any value in the JVM properties or if the one is set up is not in range
   * @param min the lower bound of the value
   * @param max the upper bound of the value
   * @return the IntegerConfigurationParameter on that key
   */
  public static IntegerConfigurationParameter getIntegerConfigurationParameter( String key, Integer defaultValue, int min, int max ){
    try{
      getLock().writeLock().lock();

      ConfigurationParameter newParameter = getKnownParameters().get( key );
      
      if( newParameter == null ){
        // min and max apply only when the key is new; a key already registered keeps its earlier
        // bounds.
        newParameter = new IntegerConfigurationParameter( key, defaultValue, min, max );
        getKnownParameters().put( key, newParameter );

        newParameter.setValue( getPropertyValue( key ) );   
      }
      return (IntegerConfigurationParameter)newParameter;
    }finally{
      getLock().writeLock().unlock();
    }
  }
  
  /**
   * <p>Returns a IntegerConfigurationParameter not linked to any property. It can be attached to the property key only using the get( key ) or get( key, defaultValue ) method</p>
   * @return a IntegerConfigurationParameter
   */
  public static IntegerConfigurationParameter getIntegerConfigurationParameter( ){
    // Unbounded variant of the keyless parameter.
    return getIntegerConfigurationParameter( Integer.MIN_VALUE, Integer.MAX_VALUE );
  }
  
  public static IntegerConfigurationParameter getIntegerConfigurationParameter( int min, int max ){
    return new IntegerConfigurationParameter( min, max );
  }


  /**
   * <p>Returns a StringConfigurationParameter linked to a key with a default value</p>
   * <p>If a property is found to exist for that key and it has a correct value, then this value is set up and starts being returned once this method returns. Otherwise, the default value is returned.</p>
   * @param key the unique key that will be mapped to this configuration parameter
   * @param defaultValue the default String value if there isn't any value in the JVM properties
   * @return the StringConfigurationParameter on that key
   */
  public static StringConfigurationParameter getStringConfigurationParameter( String key, String defaultValue ){
    try{
      getLock().writeLock().lock();

      ConfigurationParameter newParameter = getKnownParameters().get( key );
      
      if( newParameter == null ){
        newParameter = new StringConfigurationParameter( key, defaultValue );
        getKnownParameters().put( key, newParameter );

        newParameter.setValue( getPropertyValue( key ) );
      }
      return (StringConfigurationParameter)newParameter;
    }finally{
      getLock().writeLock().unlock();
    }
  }

  /**
   * <p>Returns a StringConfigurationParameter not linked to any property. It can be attached to the property key only using the get( key ) or get( key, defaultValue ) method</p>
   * @return a StringConfigurationParameter
   */
  public static StringConfigurationParameter getStringConfigurationParameter(){
    return new StringConfigurationParameter();  
  }

  /**
   * <p>Returns a list of StringConfigurationParameter with a defaultValue. Those parameters are linked to the corresponding property values</p>
   * <p>If a property is found to exist for that key and it has a correct value, then this value is set up and starts being returned once this method returns. Otherwise, the default value is returned.</p>
   * @return the list of the String
   */
  public static ListConfigurationParameter<StringConfigurationParameter,String> getListOfStringConfigurationParameters( String key, List<String> defaultValue ){

    try{
      getLock().writeLock().lock();
      
      ConfigurationParameter newParameter = getKnownParameters().get( key );

      if( newParameter == null ){
        // The element parser is a keyless StringConfigurationParameter, used in multi key mode.
        newParameter = new ListConfigurationParameter<StringConfigurationParameter,String>( key, defaultValue, new StringConfigurationParameter() );
        getKnownParameters().put( key, newParameter );
        
        newParameter.setValue( getPropertyValue( key ) );
      }
      return (ListConfigurationParameter<StringConfigurationParameter,String>)newParameter;
    }finally{
      getLock().writeLock().unlock();
    }
  }

  /**
   * @see #getListOfStringConfigurationParameters
   */
  public static ListConfigurationParameter<StringConfigurationParameter,String> getListOfStringConfigurationParameters(){
    // Keyless list; values are read per call through get(key...).
    return new ListConfigurationParameter<StringConfigurationParameter,String>( new StringConfigurationParameter() );
  }
  
  /**
   * <p>Returns a TimeUnitConfigurationParameter linked to a key with a default value</p>
   * @param key the unique key that will be mapped to this configuration parameter
   * @param destinationTimeUnit the unit which the property will be translated to
   * @param defaultValue the default value if there isn't any valid value in the JVM properties
   * @return the TimeUnitConfigurationParameter on that key
   */
  public static TimeUnitConfigurationParameter getTimeUnitConfigurationParameter( String key, TimeUnit destinationTimeUnit, Duration defaultValue ){
    try{
      getLock().writeLock().lock();
      
      ConfigurationParameter newParameter = getKnownParameters().get( key );

      if( newParameter == null ){
        // destinationTimeUnit only takes effect when the key is new.
        newParameter = new TimeUnitConfigurationParameter( key, destinationTimeUnit, defaultValue );
        getKnownParameters().put( key, newParameter );
        
        newParameter.setValue( getPropertyValue( key ) );
      }
      
      return (TimeUnitConfigurationParameter)newParameter;
    }finally{
      getLock().writeLock().unlock();
    }
  }
	
	/**
   * <p>Returns a UriConfigurationParameter linked to a key with a default value</p>
   * <p>If a property is found to exist for that key and it has a correct value, then this value is set up and starts being returned once this method returns. Otherwise, the default value is returned.</p>
	 * @return the UriConfigurationParameter on that key
	 */
	public static UriConfigurationParameter getUriConfigurationParameter( String key, URI defaultValue ){
		// Same create-or-return pattern as the other keyed getters, under the registry write lock.
		try{
		  getLock().writeLock().lock();
		  
		  ConfigurationParameter newParameter = getKnownParameters().get( key );
		
			if( newParameter == null ){
			  newParameter = new UriConfigurationParameter( key, defaultValue );
			  getKnownParameters().put( key, newParameter );
			
			  newParameter.setValue( getPropertyValue( key ) );  
			}
			return (UriConfigurationParameter)newParameter;
		}finally{
      getLock().writeLock().unlock();
		}
	}
	
  /**
   * <p>Returns a TimeUnitConfigurationParameter not linked to any property. It can be attached to the property key only using the get( key ) or get( key, defaultValue )
   * @param destinationUnit the unit which the property will be translated to
   */
  public static TimeUnitConfigurationParameter getTimeUnitConfigurationParameter( TimeUnit destinationUnit ){
    return new TimeUnitConfigurationParameter( destinationUnit );
  }
  
  /**
   * <p>Returns a EnumConfigurationParameter linked to a key with a default value. This parameter can only handle enumerations</p>
   * <p>If a property is found to exist for that key and it has a correct value, then this value is set up and starts being returned once this method returns. Otherwise, the default value is returned.</p>
   * @param key a key, must be unique for the whole Caf
   * @param defaultValue a default value to use if the JVM property has an invalid content
   * @return the EnumConfigurationParameter
   */
  @SuppressWarnings("unchecked")
  public static<E extends Enum<E>> EnumConfigurationParameter<E> getEnumConfigurationParameter( String key, E defaultValue ){
    try{
      getLock().writeLock().lock();
      
      ConfigurationParameter newParameter = getKnownParameters().get( key );

      if( newParameter == null ){
        // defaultValue must not be null: its class supplies the enum type, and a null throws
        // NullPointerException here.
        newParameter = new EnumConfigurationParameter<E>( key, defaultValue, defaultValue.getDeclaringClass() );
        getKnownParameters().put( key, newParameter );
        
        newParameter.setValue( getPropertyValue( key ) );
      }
      // The unchecked cast cannot check E at run time; a key registered as
      // EnumConfigurationParameter for another enum type passes here.
      return (EnumConfigurationParameter<E>)newParameter;
    }finally{
      getLock().writeLock().unlock();
    }
  }
  
  /**
   * <p>Returns a EnumConfigurationParameter <b>NOT linked to a key</b>. This parameter can only handle enumerations</p>
   * <p>This variant is suited to parameters handled with {@link EnumConfigurationParameter#get( String )} or {@link EnumConfigurationParameter#get( String, E )}</p>
   * @param enumClass an enumerator
   * @return the EnumConfigurationParameter
   */
  public static<E extends Enum<E>> EnumConfigurationParameter<E> getEnumConfigurationParameter( Class<E> enumClass ){
    return new EnumConfigurationParameter<E>( enumClass );
  }
  
  /**
   * Returns a MapConfigurationParameter able to handle string pairs
   * @param defaultValue
   */
  public static MapConfigurationParameter<StringConfigurationParameter,String> getMapWithStringConfigurationParameter( String key, Map<String, String> defaultValue ){
    try{
      getLock().writeLock().lock();
      
      ConfigurationParameter newParameter = getKnownParameters().get( key );

      if( newParameter == null ){
        newParameter = new MapConfigurationParameter<StringConfigurationParameter,String>( key, defaultValue, new StringConfigurationParameter() );
        getKnownParameters().put( key, newParameter );
        
        newParameter.setValue( getPropertyValue( key ) );
      }
      return (MapConfigurationParameter<StringConfigurationParameter,String>)newParameter;
    }finally{
      getLock().writeLock().unlock();
    }
  }
  
  /**
   * Returns a MapConfigurationParameter able to handle string to integer pairs
   * @param defaultValue
   */
  public static MapConfigurationParameter<IntegerConfigurationParameter,Integer> getMapWithIntegerConfigurationParameter( String key, Map<String, Integer> defaultValue ){
    try{
      getLock().writeLock().lock();
      
      ConfigurationParameter newParameter = getKnownParameters().get( key );

      if( newParameter == null ){
        // Integer map values are parsed by an unbounded, keyless IntegerConfigurationParameter.
        newParameter = new MapConfigurationParameter<IntegerConfigurationParameter,Integer>( key, defaultValue, getIntegerConfigurationParameter() );
        getKnownParameters().put( key, newParameter );
        
        newParameter.setValue( getPropertyValue( key ) );
      }
      return (MapConfigurationParameter<IntegerConfigurationParameter,Integer>)newParameter;
    }finally{
      getLock().writeLock().unlock();
    }
  }
  
  /**
   * Returns a MapConfigurationParameter able to handle string pairs
   */
  public static MapConfigurationParameter<StringConfigurationParameter,String> getMapWithStringConfigurationParameter(){
    return new MapConfigurationParameter<StringConfigurationParameter,String>( new StringConfigurationParameter() );
  }
  
  /**
   * Returns a MapConfigurationParameter able to handle string to integer pairs
   */
  public static MapConfigurationParameter<IntegerConfigurationParameter,Integer> getMapWithIntegerConfigurationParameter(){
    return new MapConfigurationParameter<IntegerConfigurationParameter,Integer>( getIntegerConfigurationParameter() );
  }

//**************************************************************************************************************************************************************************
// Registry members access
//**************************************************************************************************************************************************************************

  private static ReadWriteLock getLock(){
    // The lock, parameter map and property lookup all come from the single registry instance,
    // shared by every parameter.
    return ConfigurationRegistry.getInstance().getLock();
  }
  
  private static Map<String,ConfigurationParameter> getKnownParameters(){
    return ConfigurationRegistry.getInstance().getKnownParameters();
  }
  
  private static String getPropertyValue( String key ){
    return ConfigurationRegistry.getInstance().getPropertyValue( key );
  }
 
}
