package com.fennotro.security.dataauth;

import dk.melnovex.log.Logger;
import dk.melnovex.security.authorization.client.AuthorizationDataProviderEntry;
import dk.melnovex.security.authorization.client.IDataContext;

import java.io.File;
import java.util.Properties;

/**
 * ADP provider that calls a Tuxedo service through the native library and decodes the reply into
 * the data context.
 */
public class TuxedoAdpProvider implements AdpProvider {
    
    private static final String LOGGER_NAME = "AGENTVALID";

    //Init method checks the environment, loads the shared library
    //and sets the native tracing.
    public void init (Properties config) throws Exception {
      // print environment settings
      checkEnv("TUXDIR");
      // Missing variables are only logged, and initialisation continues.
      checkEnv("WSNADDR");
      
      // Shared lib pattern - on Windows: <name>.dll, otherwise: <name>.so
      String libFile = config.getProperty("TuxedoAdpProvider.lib", "adp-tuxedo-native");
      
      // check for file extension
      if (libFile.indexOf( '.') == -1) {
	  // add file extension as necessary for current platform
	  if (File.pathSeparatorChar == ';') {
	      // Microsoft Windows
	      libFile += ".dll";
	  } else {
	      // any other O/S platform (UNIX, Mac, ...)
	      libFile += ".so";
	  };
      };
      
      // get full directory path + library name
      String sharedLib = (new File( libFile)).getCanonicalPath();
      // A name without '.' gets ".dll" when the path separator is ';', otherwise ".so". A relative
      // name resolves against the working directory.
      Logger.info( LOGGER_NAME, "AGENTVALID30100", "loading native library: " + sharedLib);

    // load the shared library
 	   try {
 		// System.load requires an absolute path, which is why the canonical path is used.
 		System.load(sharedLib);
 	    } catch( Throwable ex) {
	      Logger.error( LOGGER_NAME, "AGENTVALID10100", "Failed to load: " + libFile + ": " + ex, 
	              "Failed to load: " + libFile + ": " + ex, ex);
		throw new Exception ("Failed to load: " + libFile + ": " + ex);
	    }
 	    
 	   //We have now loaded the library shall we set the tracing?
 	   String trueFalse = config.getProperty("TuxedoAdpProvider.debug", "false");
 	   // Only "true", in any letter case, enables tracing.
 	   boolean traceOn = Boolean.valueOf(trueFalse).booleanValue();
 	   
 	   //Create an instance of our native TuxedoAdpNative
 	   TuxedoAdpNative syslib = new TuxedoAdpNative();
    	 		
 	   //And execute the tracer function   
 	   syslib.tpcallerTrace(traceOn);
	}
    
    //Method for checking environmental variables
    private void checkEnv(String name) {
      String value = System.getenv(name);
      if (value == null) {
        Logger.error( LOGGER_NAME, "AGENTVALID10101", name + " not set!", name + " not set!");
      } else {
    	  Logger.debug( LOGGER_NAME, "AGENTVALID40101", name + " = " + value);   } 	  
    }

    //callADP
    //First creates an instance of a TuxedoADP service call.
    //After the ADP call has been executed we must handle adpResponse 
    //since it may be a possible ERROR message
    
    public boolean callAdp(IDataContext context,
        AuthorizationDataProviderEntry provider, Object data) {
       String adpName = provider.getServiceName();
       Logger.debug( LOGGER_NAME, "AGENTVALID40102", "ADP name=" + adpName);
       // Data must be the raw request buffer. Anything else returns false without calling the
       // service.
       if (!(data instanceof byte[])) {
         Logger.error( LOGGER_NAME, "AGENTVALID10102", 
             "Failed to call ADP: " + adpName + ": provided data must be of type byte[]", 
             "Failed to call ADP: " + adpName + ": provided data must be of type byte[]");
           
         return false;
      }
      TuxedoAdpNative syslib = new TuxedoAdpNative();  
      byte [] inputBuffer = (byte[])data;
      Logger.debug( LOGGER_NAME, "AGENTVALID40103", "inputBuffer.length=" + inputBuffer.length);
      
      // The native call reports failure in the returned text, marked by an "ERROR" prefix, rather
      // than by throwing.
      String adpResponse = syslib.tpcallerTpcall( adpName, inputBuffer);
      
      if (adpResponse.startsWith("ERROR")) {
        Logger.error( LOGGER_NAME, "AGENTVALID10103",
            "Failed to call ADP: " + adpName + ": " + adpResponse, 
            "Failed to call ADP: " + adpName + ": " + adpResponse);
        return false;
      }
      Logger.debug( LOGGER_NAME, "AGENTVALID40104", "ADP result=" + adpResponse);
      // A reply that cannot be decoded also returns false, after logging.
      try {
    	  //Finally as we have recieved a positive response we'll handle this using the
    	  //DataAuthAdpHelper Class.
          DataAuthAdpHelper.decodeResponse( context, adpResponse);
      } catch( AdpException ex) {
        Logger.error( LOGGER_NAME, "AGENTVALID10104",
          "Failed to call ADP: " + adpName + ": " + ex, 
          "Failed to call ADP: " + adpName + ": " + ex, ex);
        return false;
      };
      return true;
    }
  }
