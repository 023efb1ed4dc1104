package dk.melnovex.security.authentication.eticket;

import dk.melnovex.security.passticket.PTException;

import java.util.List;

/**
 * Transport to controller for ETicketClient
 */
public interface ETicketClientTransport {

    /**
     * Fetch a list of content providers from the controller
     * @return A list of dk.melnovex.security.authentication.eticket.ContentProvider
     * @throws PTException When a error occurs during retrieval
     */
    List getContentProviderList() throws PTException;

    /**
     * Fetch list of logon providers from controller
     * @return A list of dk.melnovex.security.authentication.eticket.LogonProvider
     * @throws PTException When a error occurs during retrieval
     */
    List getLogonProviderList() throws PTException;

    /**
     * Generate a logon request ticket
     * @param request Information about what to generate the request from
     * @param provider Provider for which to generate the request
     * @return A encrypted representation of RequestTicket as String
     * @throws PTException When a error occurs during generation
     */
    String generateLogonRequestTicket(LogonProvider provider, LogonRequestInformation request) throws PTException;


    /**
     * Generate a logon response ticket
     * @param request RequestTicket to convert to a response
     * @param response Reply to the requestticket
     * @return A encrypted representation of ResponseTicket as String
     * @throws PTException When a error occurs during generation
     */
    String generateLogonResponseTicket(RequestTicket request, LogonResponseInformation response) throws PTException;

    /**
     * Attempt to validate a request ticket according to parameters specified
     * @param sessionid SessionId for current session
     * @return a RequestTicket if successfully validated
     * @throws PTException When a error occurs during validation
     */
    RequestTicket validateLogonRequestTicket(String sessionid, String content, String contentprovider) throws PTException;

    
    /**
     * Attempt to validate a response ticket according to parameters specified
     * @param sessionid SessionId for current session
     * @param responsetext LogonResponseInformation as a encrypted ticket as String
     * @param netbank NetBank which have generated the response 
     * @return a ResponseTicket if successfully validated
     * @throws PTException When a error occurs during validation
     */
    ResponseTicket validateLogonResponseTicket(String sessionid, String netbank, String responsetext) throws PTException;

}
