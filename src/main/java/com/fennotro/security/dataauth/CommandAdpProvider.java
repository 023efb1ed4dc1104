/*
 * Uses an external program as the ADP. init stores the command path in a static field, so it is
 * shared by every instance. callAdp accepts only String input and runs the command with the ADP
 * service name and that input as arguments. The last line the command writes to stdout is decoded
 * into the data context by DataAuthAdpHelper.decodeResponse. It returns false when the input is
 * not a String, when the result starts with "ERROR", or when decoding fails.
 */
package com.fennotro.security.dataauth;

import dk.melnovex.security.authorization.client.AuthorizationDataProviderEntry;
import dk.melnovex.security.authorization.client.IDataContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Lookup Command from Properties
 * 
 *
 *  
 */
public class CommandAdpProvider implements AdpProvider
{

	/**
	 * Apache Commons Logging
	 */
	private Log log = LogFactory.getLog(AdpProvider.class);

	/**
	 * Because this is static, the latest init from any instance sets the command for all; this
	 * default holds only until the first init.
	 */
	static String cmd = "bin/adpProviderCmd";

	/**
	 * Do all initialisation.
	 */
	public void init(Properties config) throws Exception
	{

		// A config without this property replaces the command with "<no command>", so exec then
		// fails and callAdp returns false.
		cmd = config.getProperty("CommandAdpProvider.command", "<no command>");
		log.debug("cmd=" + cmd );
	}


	/* (non-Javadoc)
	 * @see com.fennotro.security.dataauth.AdpProvider#callAdp(dk.melnovex.security.authorization.client.IDataContext, dk.melnovex.security.authorization.client.AuthorizationDataProviderEntry, java.lang.Object)
	 */
	public boolean callAdp(IDataContext context, AuthorizationDataProviderEntry provider, Object data) {

		String adpName = provider.getServiceName();
		log.debug( "ADP name=" + adpName);

		// A null input also fails this check.
		if ( !( data instanceof String ) ) {
			log.error( "Failed to call ADP: " + adpName + ": provided data must be of type String");
			return false;
		}

		String inputBuffer = (String)data;
		log.debug( "inputBuffer.length=" + inputBuffer.length());

		String adpResponse = callAdp( adpName, inputBuffer );
		// The "ERROR" prefix is the private helper's failure signal, so a command whose last
		// stdout line itself starts with ERROR is treated as failed.
		if ( adpResponse.startsWith( "ERROR")) {
			log.error( "Failed to call ADP: " + adpName + ": " + adpResponse);
			return false;
		}
		log.debug( "ADP result=" + adpResponse );

		try
		{
			DataAuthAdpHelper.decodeResponse(context, adpResponse);
		}
		catch (AdpException ex)
		{
			log.error( "Failed to call ADP: " + adpName + ": " + ex);
			return false;
		}

		return true;
	}

	
	/*
	 Runs the configured command with the ADP name and input buffer as arguments.
	 The last line written to stdout is returned; failures yield a result starting with "ERROR".
	 */
	private String callAdp( String adpName, String inputBuffer) {

		log.debug( "+callAdp adpName=" + adpName );

		// This value is kept if the command writes nothing to stdout, so empty output counts as
		// failure.
		String result = "ERROR: no output from command: " + cmd;

		Runtime rt;
		Process process = null;
		BufferedReader input  = null;
		BufferedReader error = null;
		try
		{
			rt = Runtime.getRuntime();
			// Passing an argument array means no shell is involved, and the input buffer reaches
			// the command as a single argument even if it contains spaces.
			String[] args = {cmd, adpName, inputBuffer };
			process = rt.exec( args );

			input  = new BufferedReader( new InputStreamReader( process.getInputStream() ));
			error = new BufferedReader( new InputStreamReader( process.getErrorStream() ));

			// Drain stderr on its own thread so the command never blocks on a full pipe.
			final BufferedReader errorReader = error;
			// Each stderr line is logged at error level; read errors just end the thread.
			Thread errorDrainer = new Thread() {
				public void run() {
					try {
						String errLine;
						while ( (errLine = errorReader.readLine()) != null )
							log.error("stderr: " + errLine);
					}
					catch( Throwable e ) {}
				}
			};
			errorDrainer.start();

			// Consume output
			String line = null;
			// Each line overwrites the result, so output "a" then "b" yields "b".
			while ( (line = input.readLine()) != null )
			{
				log.debug("stdout: " + line);
				if ( line != null )
					result = line;
			}
			// Waits until stderr is fully drained before the streams are closed below.
			errorDrainer.join();
		}
		catch( Throwable ex )
		{
			// Any Throwable, including an IOException from exec, becomes an ERROR result instead
			// of propagating.
			result = "ERROR: " + ex;
		}
		finally { 
			// Failures while closing are swallowed and do not change the result.
			try {
				input.close();
				error.close();
			}
			catch( Throwable e1 ) {}
		}


		log.debug( "-callAdp => " + result);
		return result;
	}



}
