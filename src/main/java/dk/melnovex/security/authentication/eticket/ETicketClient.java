package dk.melnovex.security.authentication.eticket;

import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.PTServer;
import dk.melnovex.security.utils.UniqueId;
import dk.melnovex.statistics.Statistics;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Category;

/**
 * The ETicketClient class handles the communication between client sides and the controller.<br>
 * The ETicketClient is responsible for making requests to the controller to obtain information<br>
 * about the authentication and content providers that are available from the controller. <br>
 * It also passes on requests to generate tickets to the controller.
 */ 
public class ETicketClient {
    /** Statevar for storing a RequestTicket */
    public static final String STATEVAR_REQUESTTICKET = "eticket.requestticket";
    /** Statevar for storing a ResponseTicket */
    public static final String STATEVAR_RESPONSETICKET = "eticket.responseticket";
    /** Statevar for storing a ContentProvider */
    public static final String STATEVAR_CONTENTPROVIDER = "eticket.contentprovider";
    /** Statevar for storing a LogonProvider */
    public static final String STATEVAR_LOGONPROVIDER = "eticket.logonprovider";
    
    /** Singleton instance */
    static ETicketClient instance = null;

    /** Log4j category */
    static Category cat = Category.getInstance(ETicketClient.class);
    
    /** Statistics engine */
    Statistics statistics;
    
    /** Cached List of LogonProviders */
    List netbanks;
    /** Checkpoint of when we last fetched NetBank list */
    long netbankFetch = 0;
    
    /** Cached List of ContentProviders */
    List contents;
    /** Checkpoint of when we last fetched ContentProvider list */
    long contentFetch = 0;

    /**
     * Return singleton instance of ETicketClient
     * @return instance of ETicketClient
     */
    public synchronized static ETicketClient getInstance() {
        // The singleton is created lazily under the class lock. Statistics are taken from PTServer
        // once, on the first call.
        if (instance == null) {
            instance = new ETicketClient();
            instance.statistics = PTServer.getInstance().getStatistics();
        }
        return instance;
    }

    /**
     * Fetch list of logon providers from controller
     * @return A list of dk.melnovex.security.authentication.eticket.LogonProvider
     * @throws PTException If somethings goes wrong in the ETicketClient
     */
    public synchronized List getLogonProviders() throws PTException {
        // The list is cached and fetched again from the controller once it is older than
        // five minutes.
        long time = System.currentTimeMillis();
        if (netbanks == null || (System.currentTimeMillis() - netbankFetch) > 300000) {
            try {
                // A fresh transport proxy is obtained for every fetch.
                ETicketClientTransport trans = (ETicketClientTransport) PTServer.getExtendedInstance().getProxyFor(ETicketClientTransport.class );
                netbanks = trans.getLogonProviderList();
                netbankFetch = System.currentTimeMillis();
            } catch (Exception e) {
                cat.error("Error fetching list of logon provider !!", e);
                throw new PTException("Error fetching list of logon providers !!");
            }
            // Timing is recorded only when a fetch actually happened, and only if a statistics
            // engine is present.
            if(statistics != null) {
                statistics.getTimer("ETicketHandler::listLogonProviders").add(System.currentTimeMillis()-time);
            }
         }
         // Callers get a read-only view of the shared cached list.
         return Collections.unmodifiableList(netbanks);
    }

    /**
     * Fetch a list of content providers from the controller
     * @return A list of dk.melnovex.security.authentication.eticket.ContentProvider
     * @throws PTException If somethings goes wrong in the ETicketClient
     */
    public synchronized List getContentProviders() throws PTException {
        // Same caching as getLogonProviders: fetched again once older than five minutes.
        long time = System.currentTimeMillis();
        if (contents == null || (System.currentTimeMillis() - contentFetch) > 300000) {
            try {
                ETicketClientTransport trans = (ETicketClientTransport) PTServer.getExtendedInstance().getProxyFor(ETicketClientTransport.class );
                contents = trans.getContentProviderList();
                contentFetch = System.currentTimeMillis();
           } catch (Exception e) {
                cat.error("Error fetching list of content providers !!", e);
                throw new PTException("Error fetching list of content providers !!");
            }
            if(statistics != null) {
                statistics.getTimer("ETicketHandler::listContentProviders").add(System.currentTimeMillis()-time);
            }
        }
        
        // Read-only view; the cached list itself is shared by all callers.
        return Collections.unmodifiableList(contents);
    }
  
    /**
     * Return the current request ticket associated with this session
     * @return A RequestTicket associated with this session
     * @param sessionid Current sessionid
     * @throws PTException When a error occurs during retrieval
     */
    public RequestTicket getSessionRequestTicket(String sessionid) throws PTException {
        // A null session id is rejected before any state lookup.
        if (sessionid == null) {
            throw new PTException("Empty sessionid used");
        }
        
        // State is keyed by the session id extracted through UniqueId plus the state variable
        // name. Whatever is stored under that name must be a RequestTicket, or this cast fails.
        return (RequestTicket) PTServer.getExtendedInstance().getStateObject(new UniqueId(sessionid).getSessionID(), STATEVAR_REQUESTTICKET);
    }

    /**
     * Return the current response ticket associated with this session
     * @param sessionid Current sessionid
     * @return A ResponseTicket associated with this session
     * @throws PTException When a error occurs during retrieval
     */
    public ResponseTicket getSessionResponseTicket(String sessionid) throws PTException {
        if (sessionid == null) {
            throw new PTException("Empty sessionid used");
        }
        
        // The object stored under STATEVAR_RESPONSETICKET must be a ResponseTicket.
        return (ResponseTicket) PTServer.getExtendedInstance().getStateObject(new UniqueId(sessionid).getSessionID(), STATEVAR_RESPONSETICKET);
    }
    
    /**
     * Return the current content provider associated with this session
     * @return A ContentProvider associated with this session
     * @param sessionid Current sessionid
     * @throws PTException When a error occurs during retrieval
     */
    public ContentProvider getSessionContentProvider(String sessionid) throws PTException {
        if (sessionid == null) {
            throw new PTException("Empty sessionid used");
        }
        
        // The object stored under STATEVAR_CONTENTPROVIDER must be a ContentProvider.
        return (ContentProvider) PTServer.getExtendedInstance().getStateObject(new UniqueId(sessionid).getSessionID(), STATEVAR_CONTENTPROVIDER);
    }
     
    /**
     * Return the logon provider associated with this session
     * @return A LogonProvider associated with this session
     * @param sessionid Current sessionid
     * @throws PTException When a error occurs during retrieval
     */
    public LogonProvider getSessionLogonProvider(String sessionid) throws PTException {
        if (sessionid == null) {
            throw new PTException("Empty sessionid used");
        }
        
        // The object stored under STATEVAR_LOGONPROVIDER must be a LogonProvider.
        return (LogonProvider) PTServer.getExtendedInstance().getStateObject(new UniqueId(sessionid).getSessionID(), STATEVAR_LOGONPROVIDER);
    }
        
    /**
     * Generate a logon request ticket
     * @param request Information about what to generate the request from
     * @param provider Provider for which to generate the request
     * @return A encrypted representation of RequestTicket as String
     * @throws PTException When a error occurs during generation
     */
    public String generateLogonRequestTicket(LogonProvider provider, LogonRequestInformation request) throws PTException {   
        long time = System.currentTimeMillis();
        try {
            ETicketClientTransport trans = (ETicketClientTransport) PTServer.getExtendedInstance().getProxyFor(ETicketClientTransport.class );
            // A PTException from the transport propagates unchanged.
            return trans.generateLogonRequestTicket(provider, request);
        } finally {
            // Timing is taken in finally, so failed generations are measured too.
            if(statistics != null) {
                statistics.getTimer("ETicketClient::generateLogonRequestTicket").add(System.currentTimeMillis()-time);
            }
        }
    }
    
    /**
     * Generate a logon response ticket
     * @param request RequestTicket to convert to a response
     * @param response Reply to the requestticket
     * @return A encrypted representation of ResponseTicket as String
     * @throws PTException When a error occurs during generation
     */        
    public String generateLogonResponseTicket(RequestTicket request, LogonResponseInformation response) throws PTException {   
        long time = System.currentTimeMillis();
        try {
            ETicketClientTransport trans = (ETicketClientTransport) PTServer.getExtendedInstance().getProxyFor(ETicketClientTransport.class );
            return trans.generateLogonResponseTicket(request, response);
        } finally {
            // Timing is taken in finally, so failed generations are measured too.
            if(statistics != null) {
                statistics.getTimer("ETicketClient::generateLogonResponseTicket").add(System.currentTimeMillis()-time);
            }
        }
    }

}
