package net.jalrevan.security.framework.configuration;

import java.util.concurrent.locks.ReadWriteLock;

import net.jalrevan.security.framework.logging.Logger;
import net.jalrevan.security.framework.logging.LoggerNames;

/**
 * <p>Handles a configuration parameter either because in single key mode or in multi key mode.</p>
 * <p>A parameter is usually retrieved either from the {@link ConfigurationParameterBuilder} or created in the implicit constructor of the class using it. The user
 * of the {@link ConfigurationParameterBuilder} has knowledge about the mode being used so he makes a choice when building it by choosing the appropriate get* method. In an opposite way, the parameter
 * retrieved from the implicit constructor is in a specific mode. That is a single key mode. Calling a get(...) implies that an His Core property is linked to it. In any case, the parameter changes its behavior
 * according to the mode in which it is.</p>
 */
public abstract class ConfigurationParameter<T>{
  
  private static Logger logger = new Logger( LoggerNames.ConfigurationHandler );
  
  /**
   * Fixed at construction: the keyed constructor gives single key mode, the no-argument one multi
   * key mode; get() and get(key...) each throw UnsupportedOperationException in the other mode.
   */
  final boolean singleKeyMode;
  
  /* the key of this paraemeter, only used in single key mode */
  final String key;
  
  /* default value for this parameter */
  final T defaultValue;
  
  /* current value for the parameter */
  protected T currentValue;
  
  /**
   * implicit no parameter constructor used as base when calling the acutal configuration parameter constructors
   */
  ConfigurationParameter( /*for builder only*/ ){
    // Multi key instances hold no key, default or current value; each get(key...) call reads the
    // property afresh.
    this.singleKeyMode = false;
    this.key = null;
    this.defaultValue = null;
    this.currentValue = null;
  }
  
  /**
   * implicit constructor to be used by all Caf users having a key and providing a default value. This constructor creates an overloaded ConfigurationParameter instance that is in single key mode
   * @param key the key of this parameter
   * @param defaultValue the default value for this parameter
   */
  ConfigurationParameter( /*for builder only*/ String key, T defaultValue ){
    this.singleKeyMode = true;
    this.key = key;
    this.defaultValue = defaultValue;
    // Until setValue runs, get() returns the default value.
    this.currentValue = defaultValue;
  }
  
//**************************************************************************************************************************************************************************
// Handling of parameter
//**************************************************************************************************************************************************************************

  /**
   * <b>Only</b> suited for {@link ConfigurationParameter}s built either with  autoKey or using a constructor directly.
   * <p>Knowing that the property is linked to a JVM property, that value return the value depending what the value of the property is</p>
   * <ul>
   * <li>If the property is present in the JVM but is null, then the <code>null</code> value is returned. This property is ignored with no warning message logged.</li>
   * <li>If the property is properly set up in the JVM, then it is converted and validated and the result is returned</li>
   * <li>If the current conversion / validation / lower and upper limits checks, etc. fails, the default value is returned and a warning message is logged.</li>
   *</ul>
   * @return the value of the property
   */
  public T get(){
    if( !singleKeyMode ){
      throw new UnsupportedOperationException( "Not in single key mode" );
    }
    
    T result;
    // The lock comes from the registry and is shared by all parameters, so reads wait while any
    // builder call or setValue holds the write lock.
    getLock().readLock().lock();
    try{
      result = innerGet();
    }finally{
      getLock().readLock().unlock();
    }
    logger.debug( "Configuration parameter has been read", getKey(), result );
    return result;
  }

  /**
   * <b>Only</b> suited to parameters built as {@link ListConfigurationParameter}, {@link MapConfigurationParameter}, <code>XXX.getMapWithIntegerConfigurationParameter()</code> or <code>XXX.getListOfStringConfigurationParameters()</code>.
   * <p>Reads the value of the parameter depending of what the parameter reads from the JVM:</p>
   * <ul>
   * <li>if no property found having this key, then it returns <code>null</code></li>
   * <li>if a property is found, return the result of the conversion</li>
   * </ul>
   * @param key the key of the JVM property
   * @return the result of the conversion, with nulls kept as nulls (no default values filled in)
   *  @throws ValidationException if the property is found but an error occurs during conversion or validation
   */
  public T get( String key )throws ValidationException{
    return get( key, null );
  }
  
  /**
   * <b>Only</b> suited to parameters built as {@link ListConfigurationParameter}, {@link MapConfigurationParameter}, <code>XXX.getMapWithIntegerConfigurationParameter()</code> or <code>XXX.getListOfStringConfigurationParameters()</code>
   * <p>Reads the value of the parameter depending of what the parameter reads from the JVM:</p>
   * <ul>
   * <li>if no property found having this key, then it returns the defaultValue</li>
   * <li>if a property is found, return the result of the conversion</li>
   * </ul>
   * @param key the key of the JVM property
   * @param defaultValue the default value of the contract of that method
   * @return the result of the conversion, or the defaultValue if no property is found
   * @throws ValidationException if the property is found but an error occurs during conversion or validation
   */
  public T get( String key, T defaultValue ) throws ValidationException{
    if( singleKeyMode ){
      throw new UnsupportedOperationException( "Not in multi key mode" );
    }
    
    T result;
    getLock().readLock().lock();
    try{
      // Looked up on every call with no caching, under the read lock.
      String propertyValue = ConfigurationRegistry.getInstance().getPropertyValue( key );
      if( propertyValue == null ){
        // innerGetDefault returns the caller's default unchanged unless overridden, so get(key)
        // gives null for a missing property.
        result = innerGetDefault( defaultValue );
      }else{
        result = innerGet( propertyValue );
      }
    }finally{
      getLock().readLock().unlock();
    }
    
    logger.debug( "Configuration parameter has been read", key, result );
    return result;
  }
  
  /**
   * default behavior: return the current value.
   * To be overriden is the key is optional
   */
  protected T innerGet(){
    return currentValue;
  }

  /**
   * default behavior: return the default value.
   * To be overriden is the key is optional
   */
  protected T innerGetDefault( T customDefaultValue ){
    return customDefaultValue;
  }
  
  /**
   * default behavior: parse the value
   * To be overriden if the key is optional
   * @param propertyValue
   */
  protected T innerGet( String propertyValue ) throws ValidationException{
    // Conversion failures propagate to the caller as ValidationException; nothing is stored.
    return this.convertValue( propertyValue );
  }
  
  /**
   * <b>Only</b> suited for parameters handled with auto-key mechanism. This should normally not be caleld by the caller.
   * <p>Set up the value of this parameter based on a string that was read from the JVM. Upon failure, the default value is used</p>
   * @param propertyValue the value that was read from the JVM property
   * @return true if the value has changed and false otherwise. This value may be used to trigger notification listeners.
   */
  boolean setValue( String propertyValue ){
    getLock().writeLock().lock();
    boolean changed = false;
    try{
      T newValue = null;
      // A missing property resets the parameter to its default value.
      if( propertyValue == null ){
        newValue = defaultValue;
      }else{
        newValue = this.convertValue(  propertyValue );
      }
      // Null-safe comparison: null to value and value to null count as changes, null to null does
      // not; equal values never report a change.
      if( ((currentValue==null) && (newValue!=null)) || ((currentValue!=null) && !currentValue.equals( newValue )) ){
        logger.info( LogMessageId.ValueChanged, "The property value has changed", getKey(), currentValue, newValue );
        changed = true;
      }
      // Assigned even when equal, so an equal but distinct instance replaces the stored one.
      currentValue = newValue;
    }catch( ValidationException e ){
      logger.warn( LogMessageId.ValueNotValid, "Attemp to set new value failed", getKey(), propertyValue, e.getMessage() );
    }finally{
      getLock().writeLock().unlock();
    }
    
    return changed;
  }
  
//**************************************************************************************************************************************************************************
// Those members are used by the map and list configuration parameters
//**************************************************************************************************************************************************************************
  
  public boolean isSingleKeyMode(){
    return singleKeyMode;
  }
  
  public String getKey(){
    return key;
  }
  
//**************************************************************************************************************************************************************************
// Methods to be implemented by the various possible values, to be used by the subclasses
//**************************************************************************************************************************************************************************
  
  /**
   * Converts the passed value into the propert type. To be implemented by subclasses.
   * @param value the value to be converted. This is the string value read from the JVM property file.
   * @throws ValidationException if an error occurs (type mismatch, value not in the range, etc.)
   * @return the converted value
   */
  protected abstract T convertValue( String value ) throws ValidationException;

  protected abstract String consoleType();
  
  /**
   * Every parameter uses the registry's single lock rather than one of its own.
   */
  protected ReadWriteLock getLock(){
    return ConfigurationRegistry.getInstance().getLock();
  }
  
}
