package com.fennotro.security.dataauth;

import dk.melnovex.security.authorization.client.AuthorizationDataProviderEntry;
import dk.melnovex.security.authorization.client.IDataContext;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ADP provider stub.
 * Returns fixed result per ADP, read from a properties file.
 * 
 *
 *
 */
public class AdpProviderStub implements AdpProvider {

	/**
	 * Apache Commons Logging
	 */
	private Log log = LogFactory.getLog(AdpProvider.class);

	/**
	 * Used when no classpath resource is found.
	 */
	private String resultFile = "config/AdpStubResults.txt";

	/**
	 * The classpath resource, read through its URL so a class folder and a jar both work.
	 */
	private URL resultUrl;

	/**
	 * Do all initialisation.
	 */
	public void init(Properties config) throws Exception {
		// Prefers /AdpStubResults.txt on the classpath; otherwise the relative path is resolved
		// against the working directory.
		resultUrl = getClass().getResource("/AdpStubResults.txt");
	}

	/**
	 * Do all cleanup.
	 */
	public void done() {
	}
	/* (non-Javadoc)
	 * @see com.fennotro.security.dataauth.AdpProvider#callAdp(dk.melnovex.security.authorization.client.IDataContext, dk.melnovex.security.authorization.client.AuthorizationDataProviderEntry, java.lang.Object)
	 */
	public boolean callAdp(IDataContext context, AuthorizationDataProviderEntry provider, Object data) {

		String adpName = "<unknown>";
		InputStream fis = null;
		try
		{
			log.debug( "ADP Stub, result from " + (resultUrl != null ? resultUrl : resultFile));

			// The file is read again on every call, so edits apply without a restart.
			fis = resultUrl != null ? resultUrl.openStream() : new FileInputStream( resultFile);
			Properties adpResults = new Properties();
			adpResults.load( fis);

			// If the file fails to load, the name is never read and the error log shows
			// "<unknown>".
			adpName = provider.getServiceName();
			log.debug( "ADP Stub, ADP name=" + adpName);

			// The service name is the property key; an unlisted ADP passes an empty response to
			// the decoder.
			String adpResponse = adpResults.getProperty( adpName, "");
			log.debug( "ADP Stub, result=" + adpResponse);

			DataAuthAdpHelper.decodeResponse( context, adpResponse );
		}
		catch( Exception ex) 
		{
			log.error( "Failed to call ADP: " + adpName + ": " + ex );
			return false;
		}
		finally { 
			if ( fis != null ) 
				try {fis.close(); } catch ( Throwable ex ) {};
		}
		return true;
	}

}
