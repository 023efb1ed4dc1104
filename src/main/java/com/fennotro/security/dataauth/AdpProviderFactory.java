/*
 * Builds the AdpProvider that callers use to reach an ADP. A provider stored through
 * setAdpProvider overrides every request. Otherwise a null or "servlet" type gives a new
 * DataAuthAdpHelper, and any other value is treated as a class name, instantiated by reflection
 * and initialised with the given config.
 */
package com.fennotro.security.dataauth;

import dk.melnovex.log.Logger;
import dk.melnovex.security.passticket.PTException;

import java.util.Properties;

/**
 * Factory for ADP providers.
 * 
 *
 *
 */
public class AdpProviderFactory
{
    private static final String LOGGER_NAME = "AGENTVALID";
    
    /**
     * Factory Method for provider
     * 
     */
    public static AdpProvider getAdpProvider( String adpProviderClassName, Properties currentConfig) throws PTException {
    	
    	AdpProvider adpProvider = null;
    	
    	Logger.debug( LOGGER_NAME, "DEBG1", "ADP Provider type=" + adpProviderClassName );
    	
    	// The fixed provider is checked after the debug line, so the requested type is still
    	// logged even though it is then ignored.
    	if ( fixedAdpProvider != null )
    		return fixedAdpProvider;
    	
    	if (adpProviderClassName == null || adpProviderClassName.equals("servlet") ) {
    		// This built-in provider is returned without init being called.
    		adpProvider = new DataAuthAdpHelper();
    	} else {

    		// Generic ADP-provider class
    		String className = "" + adpProviderClassName;
    		try {
    			Class clazz = Class.forName( className );     					
    			// This needs an accessible no-argument constructor; a class that is not an
    			// AdpProvider fails at the cast and lands in the catch below.
    			adpProvider = (AdpProvider) clazz.newInstance();
    			adpProvider.init( currentConfig);
    		} catch( Exception ex ) {
    			Logger.error( LOGGER_NAME, "AGENTVALID10020", "failed to realize AdpProvider: '" + className + "'", "" + ex );
    			// Loading, instantiation, cast and init failures all become this one PTException,
    			// with the cause's text appended.
    			throw new PTException( "failed to realize AdpProvider: '" + className + "'" + ex );
    		}
    	} 
        return adpProvider;
    }
    
	/**
	 * Being volatile, a value set on one thread is seen by getAdpProvider on others; setting null
	 * restores normal selection.
	 */
	private static volatile AdpProvider fixedAdpProvider = null;
    /**
     * Sets a fixed provider instance, returned by getAdpProvider while set.
     */
    public static void setAdpProvider( AdpProvider adpProvider) {
    	fixedAdpProvider = adpProvider;
    }

}
