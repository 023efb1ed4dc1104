/*
 * Sends an authorization data provider request over HTTP and copies the reply into a data context.
 * encodeRequest wraps the request values, service name, service arguments and metadata in an
 * ADPDataObject, Java-serializes it and Base64-encodes it. callServlet resolves the servlet URL,
 * posts the encoded request as one form field and returns the body on HTTP 200. decodeResponse
 * parses that body as semicolon-separated key=value pairs, checks the VERSION and STATUS pairs,
 * and writes the remaining pairs into the context. Errors on this path are raised as AdpException,
 * and the host/port configuration parameter is a static shared by every instance.
 */
package com.fennotro.security.dataauth;

import dk.melnovex.log.Logger;
import dk.melnovex.security.authorization.client.AuthorizationDataProviderEntry;
import dk.melnovex.security.authorization.client.IDataContext;
import dk.melnovex.security.passticket.PTServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.jalrevan.security.framework.adp.ADPDataObject;
import net.jalrevan.security.framework.configuration.ConfigurationParameterBuilder;
import net.jalrevan.security.framework.configuration.StringConfigurationParameter;
import net.jalrevan.security.framework.configuration.ValidationException;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class DataAuthAdpHelper implements AdpProvider {

    /**
     * Logger category for every error logged in this class; each message code logged here also
     * starts with it.
     */
    private static final String LOGGER_NAME = "AGENTVALID";

    /*
     * Calls the ADP servlet and stores the returned values in the data
     * context. Failures are swallowed; the call always reports true.
     */
    @Override
	public boolean callAdp(IDataContext dataContext,
			AuthorizationDataProviderEntry policyEntry, Object data){

        try {
            // Encoding runs first, so a serialization failure ends the call before any HTTP client
            // is created.
            byte[] encodedRequest = this.encodeRequest(policyEntry, data);

            // A new client is needed on each call because callServlet shuts down this client's
            // connection manager in its finally block, after which the client can't be reused.
            HttpClient httpClient = new DefaultHttpClient();

            String response = this.callServlet(httpClient, policyEntry, encodedRequest);

            // The context is only written when the reply carries STATUS 0; an error reply or a
            // malformed reply leaves it untouched.
            decodeResponse(dataContext, response);
        } catch (AdpException adpX) {
        }
        return true;
    }



    /**
     * Encodes the AdpRequest
     */
    byte[] encodeRequest(AuthorizationDataProviderEntry adpProviderReference, Object data)
    throws AdpException{
    	byte[] encoded = null;
    	Object requestObject = null;
    	// Metadata defaults to an empty map, so the serialized object always carries a metadata
    	// value when data is not a RequestDataHolder.
    	Map metaDataContent = new HashMap();
    	
    	// A RequestDataHolder is split into its values and its metadata; any other object,
    	// including null (instanceof is false for null), is sent whole as the request data.
    	if (data instanceof RequestDataHolder){
    		RequestDataHolder rdh = (RequestDataHolder) data;
    		requestObject = rdh.getValues();
    		metaDataContent = rdh.getMetaData();
    	} else {
    		requestObject = data;
    	}

        try {

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            ADPDataObject adpDataObject = new ADPDataObject();
            adpDataObject.setRequestData(requestObject);
            adpDataObject.setServiceName(adpProviderReference.getServiceName());
            adpDataObject.setServiceArguments(adpProviderReference.getServiceArgumentsMap());
            adpDataObject.setMetaData(metaDataContent);
            // Serialization needs the ADPDataObject and everything it holds to be Serializable; if
            // not, NotSerializableException, an IOException, is caught below.
            oos.writeObject(adpDataObject);

            Base64 encoderDecoder = new Base64();
            // Base64 output is plain ASCII, which lets callServlet turn it into a String for the
            // form field.
            encoded = encoderDecoder.encode(baos.toByteArray());
            

        } catch (IOException ioX) {
             Logger.error(LOGGER_NAME, "AGENTVALID10002", "Got an IOException while encoding servlet request:" + ioX.getMessage(), "Got an IOException while encoding servlet request:" + ioX.getMessage() );
            throw new AdpException("Got an IOException while encoding servlet request", ioX);
        }
        
        return encoded;

    }

    /**
     * A single static parameter serves all applications; values are looked up by
     * "applicationName.displayName" keys.
     */
    private static StringConfigurationParameter adpHostPortConfigurationParam = ConfigurationParameterBuilder.getStringConfigurationParameter();

    private String getAdpHostAndPortFromConfigServer(String applicationName, String displayName)
    throws AdpException{

    	// For example, application "billing" and display name "Orders" give the key
    	// "billing.Orders".
    	String configConfigurationParam = applicationName + "." + displayName;

    	try {
    		// A ValidationException becomes an AdpException, which callServlet lets propagate to
    		// callAdp.
    		return adpHostPortConfigurationParam.get(configConfigurationParam);
    	} catch (ValidationException e){
    		throw new AdpException("ADPServlet adpHostPortConfigurationParam has not been properly initialised for :" + applicationName + ",displayName:" + displayName, e);
    	}
    }

    private String getServletURL(AuthorizationDataProviderEntry adpProviderReference)
    throws AdpException{

        // The URL comes from the "servlet-url" service argument; returning null here lets
        // callServlet log its specific missing-URL error.
        String adpServletURL = (String) adpProviderReference.getServiceArgumentsMap().get("servlet-url");

        if (adpServletURL == null){
            return null;
        }

        if (adpServletURL.toUpperCase().startsWith("HTTP://") || adpServletURL.toUpperCase().startsWith("HTTPS://")){
            return adpServletURL;
        } else if (adpServletURL.startsWith("/")){

            String hostAndPortFromConfig = getAdpHostAndPortFromConfigServer(adpProviderReference.getApplicationName(), adpProviderReference.getDisplayName());


            if ((hostAndPortFromConfig != null) && (!hostAndPortFromConfig.equals(""))){
                return "http://" + hostAndPortFromConfig + adpServletURL;
            } else if ((PTServer.getServerHostAndPort() != null) && (!PTServer.getServerHostAndPort().equals("")))
            {
            	return "http://" + PTServer.getServerHostAndPort() + adpServletURL;
            }

        }

    	// Reached when the URL is neither absolute nor starts with "/", or when both host sources
    	// are null or empty.
    	throw new AdpException("ADPServlet url has not been properly initialised");

    }

    String callServlet(HttpClient httpClient, AuthorizationDataProviderEntry adpProviderReference, byte[] encodedRequest)
    throws AdpException{

        String servletUrl = getServletURL(adpProviderReference);
        if (null == servletUrl){
        	Logger.error(LOGGER_NAME, "AGENTVALID10003", "Configuration error missing adp servlet url", "Configuration error missing adp servlet url");
            throw new AdpException("Configuration error missing adp servlet url");
        }

        HttpPost httpPost = new HttpPost(servletUrl);
        
        HttpParams httpParams = new BasicHttpParams();
        // Turns off the Expect: 100-continue handshake, so the body goes out with the headers
        // instead of waiting for an interim reply.
        httpParams.setBooleanParameter("http.protocol.expect-continue", false);
        httpPost.setParams(httpParams);
        

        try {
            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            // The whole request travels in one form field named "AdpInformation"; the form entity
            // percent-encodes Base64's '+', '/' and '=' characters.
            nvps.add(new BasicNameValuePair("AdpInformation", new String(encodedRequest)));
            httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));


            HttpResponse httpResponse = httpClient.execute(httpPost);
            
            int statusCode=httpResponse.getStatusLine().getStatusCode();
            // Only exactly 200 is accepted; any other code, including other 2xx codes, becomes an
            // AdpException.
            if (statusCode != 200)
            {
            	Logger.error(LOGGER_NAME, "AGENTVALID10004", "Servlet did not return HTTP code 200, but " + statusCode, "Servlet did not return HTTP code 200, but " + statusCode);
                throw new AdpException("Servlet did not return HTTP code 200, but " + statusCode);
            }

            // The body is read while the return value is evaluated, before the finally block shuts
            // the connection manager down.
            return EntityUtils.toString(httpResponse.getEntity());
            

        } catch (UnsupportedEncodingException usEX) {
        	Logger.error(LOGGER_NAME, "AGENTVALID10006", "HTTPClient threw UnsupportedEncodingException,message" + usEX.getMessage(), "HTTPClient threw UnsupportedEncodingException,message" + usEX.getMessage());
            throw new AdpException("HTTPClient threw IOException,message", usEX);
		} catch (IOException ioX) {
			Logger.error(LOGGER_NAME, "AGENTVALID10006", "HTTPClient threw IOException,message" + ioX.getMessage(), "HTTPClient threw IOException,message" + ioX.getMessage());
			throw new AdpException("HTTPClient threw IOException,message", ioX);
		} finally {
			// Runs on success and on every failure, releasing the client's connections.
			ClientConnectionManager conMan= httpClient.getConnectionManager();
			if (conMan != null){
				conMan.shutdown();
			}
		}
    }

    /**
     * Return a List of String Arrays of Strings each containing a single key-value pair
     *
     * @param stringData - The encoded data string.
     *
     * @return List<String[]> - a list of key-value pairs encoded in Strings of two elements
     *
     * @throws AdpException - when a pair is malformed or the encoded stringData contains fewer than two key value pairs
     */
    private static List extractResponseInformation(String stringData) throws AdpException {

        // For example "VERSION=1;STATUS=0;ou=OU1" yields three pairs; an empty string splits into
        // one empty segment with no '=' and is rejected as malformed.
        List dataElements = new ArrayList();
        // split drops trailing empty strings, so a final ";" is tolerated, but an empty segment in
        // the middle, as in "a=1;;b=2", is reported as malformed.
        String[] tmpStringData = stringData.split(";");

        for (int i = 0; i < tmpStringData.length; i++ ){
            String dataPair = tmpStringData[i];
            // Limit 2 splits only at the first '=', so "a=b=c" gives key "a" and value "b=c", and
            // "key=" gives an empty value.
            String[] keyValuePair = dataPair.split("=", 2);
            if (keyValuePair.length == 2){
                // Escaped semicolons are restored only after splitting, so an escaped one never
                // splits a pair.
                dataElements.add(unescapeChars(keyValuePair));
            } else {
            	Logger.error(LOGGER_NAME, "AGENTVALID10011", "Malformed key-value pair: " + dataPair, "Malformed key-value pair: " + dataPair);
                throw new AdpException("Malformed key-value pair: " + dataPair);
            }
        }

        // The first two pairs are needed as the VERSION and STATUS pairs checked in
        // decodeResponse.
        if (dataElements.size() < 2){
        	Logger.error(LOGGER_NAME, "AGENTVALID10012", "Not enough key-value pairs: " + stringData, "Not enough key-value pairs: " + stringData);
            throw new AdpException("Not enough key-value pairs: " + stringData);
        }

        return dataElements;


    }

    public static void decodeResponse(IDataContext dataContext, String originalData) throws AdpException {

        /*
         * Throws exceptions where appropriate and lets them propagate up.
         */

        List standardPairs = extractResponseInformation(originalData);

        // The first pair must be exactly key "VERSION" with value "1"; comparison is
        // case-sensitive.
        if (!DataAuthAdpHelper.validateResponsePair((String[])standardPairs.get(0), "VERSION", "1")){
        	Logger.error(LOGGER_NAME, "AGENTVALID10007", "Response Version is not 1", "Response Version is not 1");
            throw new AdpException("Response Version is not 1");
        }

        // STATUS 1 marks an ADP error; exactly three pairs are required, and the third pair's
        // value is reported as the message while its key is ignored.
        if(DataAuthAdpHelper.validateResponsePair((String[])standardPairs.get(1), "STATUS", "1")){
            if(standardPairs.size() != 3){
            	Logger.error(LOGGER_NAME, "AGENTVALID10008", "ADP signalled an error but did not provide error message", "ADP signalled an error but did not provide error message");
                throw new AdpException("ADP signalled an error but did not provide error message");
            }

            String[] errorMessage = DataAuthAdpHelper.unescapeChars((String[])standardPairs.get(2));
            Logger.error(LOGGER_NAME, "AGENTVALID10009", "ADP signalled an error with message: " + errorMessage[1], "ADP signalled an error with message: " + errorMessage[1]);
            throw new AdpException("ADP signalled an error with message: " + errorMessage[1]);
        }

        // STATUS 0 is success: every pair after the first two is written to the context, so
        // "VERSION=1;STATUS=0;ou=OU1" sets "ou" to "OU1", and a reply with only two pairs writes
        // nothing.
        if (DataAuthAdpHelper.validateResponsePair((String[])standardPairs.get(1), "STATUS", "0")){

            for(int i=2; i<standardPairs.size(); i++){
                String[] keyValuePair = (String[])standardPairs.get(i);
                dataContext.setValue(keyValuePair[0], keyValuePair[1]);
            }

            return;
        }
        // Any other STATUS value, such as "2", ends here.
        Logger.error(LOGGER_NAME, "AGENTVALID10010", "ADP returned unknown status code", "ADP returned unknown status code");
        throw new AdpException("ADP returned unknown status code");


    }

     /**
      * Pairs from extractResponseInformation always have two elements, so both indexes exist; key
      * and value must match exactly, case included.
      */
     private static boolean validateResponsePair(String[] keyValuePair, String requiredKey, String requiredValue)
    {
        String key = keyValuePair[0];
        String value = keyValuePair[1];
        return key.equals(requiredKey) && value.equals(requiredValue);
    }

    /**
     * Only the "&3B" escape is decoded, in both key and value: "a&3Bb" becomes "a;b".
     */
    private static String[] unescapeChars(String[] keyValuePair)
    {
        String[] resultPair = new String[2];
        resultPair[0] = keyValuePair[0].replaceAll("&3B",";");
        resultPair[1] = keyValuePair[1].replaceAll("&3B",";");
        return resultPair;
    }

    /**
     * The properties are ignored; the servlet URL and host settings are looked up on each call
     * instead.
     */
    @Override
    public void init(Properties properties) throws Exception
    { }

}
