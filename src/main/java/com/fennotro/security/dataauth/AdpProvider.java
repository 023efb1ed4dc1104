package com.fennotro.security.dataauth;

import dk.melnovex.security.authorization.client.AuthorizationDataProviderEntry;
import dk.melnovex.security.authorization.client.IDataContext;

import java.util.Properties;

/**
 * An ADP provider must implement this interface
 * 
 *
 */
public interface AdpProvider {

	/**
	 * Do all initialisation.
	 */
	public void init(Properties currentConfig) throws Exception;

	/**
	 * Calls the ADP and fills the data context with its response.
	 */
	public boolean callAdp(IDataContext context, AuthorizationDataProviderEntry data, Object inputData);
}
