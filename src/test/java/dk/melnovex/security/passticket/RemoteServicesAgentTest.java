/*
 * Reaches the session controller's remote services through proxies from
 * PTServer.getExtendedInstance().getProxyFor and checks what they return against the agent. The
 * services covered are e-ticket request and response tickets, directory id mapping, signed SAML
 * tokens, and sessions made for a user by the permission check service. proxy calls
 * StandInFixture.agent() first and drops the result, and only then asks the extended instance for
 * the proxy.
 */
package dk.melnovex.security.passticket;

import static org.junit.Assert.*;

import org.junit.Test;

import com.fennotro.security.cmds.client.ADCommands;
import com.fennotro.security.dataauth.client.PermissionCheck;

import dk.melnovex.security.authentication.eticket.ETicketClient;
import dk.melnovex.security.authentication.eticket.ETicketClientTransport;
import dk.melnovex.security.authentication.eticket.LogonProvider;
import dk.melnovex.security.authentication.eticket.LogonRequestInformation;
import dk.melnovex.security.authentication.eticket.LogonResponseInformation;
import dk.melnovex.security.authentication.eticket.RequestTicket;
import net.jalrevan.security.util.client.SAMLGenerator;
import standin.StandInFixture;

/** The session controller's remote services through the agent's getProxyFor. */
public class RemoteServicesAgentTest {
	private static Object proxy(Class service) throws Exception {
		StandInFixture.agent();
		return PTServer.getExtendedInstance().getProxyFor(service);
	}

	@Test
	public void eTicketsGoFromProviderToSession() throws Exception {
		IPTServer agent = StandInFixture.agent();
		ETicketClient client = ETicketClient.getInstance();
		// The first logon provider must have registration number 3001, and the test relies on the
		// list's order.
		LogonProvider netbank = (LogonProvider) client.getLogonProviders().get(0);
		assertEquals("3001", netbank.getRegnr());
		assertEquals(1, client.getContentProviders().size());
		String request = client.generateLogonRequestTicket(netbank, new LogonRequestInformation("/back", "/error", true, false, false, false));
		ETicketClientTransport transport = (ETicketClientTransport) proxy(ETicketClientTransport.class);
		String sid = agent.newSession("127.0.0.1");
		// Validating the request ticket for a session stores it, so getSessionRequestTicket can
		// read the registration number back by session id.
		RequestTicket ticket = transport.validateLogonRequestTicket(sid, request, "netbank");
		assertEquals("3001", client.getSessionRequestTicket(sid).getRegNumber());
		// The response carries only the user id and names; the other fields are null.
		String response = client.generateLogonResponseTicket(ticket, new LogonResponseInformation("bob", "Bob", "Berg", null, null, null, null, null, null, null, null));
		assertEquals("bob", transport.validateLogonResponseTicket(sid, "netbank", response).getUserID());
		try {
			// The response ticket with its first four characters removed, passed as a request
			// ticket, must be refused with PTException.
			transport.validateLogonRequestTicket(sid, response.substring(4), "netbank");
			fail();
		} catch (PTException expected) {
		}
	}

	@Test
	public void directoryMapsOtherIdsToTheUser() throws Exception {
		ADCommands ad = (ADCommands) proxy(ADCommands.class);
		assertEquals("Alice Andersen", ad.mapFromGAUserToCN("GA0001"));
		assertEquals("Alice Andersen", ad.mapFromPersonIDToCN("P-4711"));
		// An unknown id maps to null rather than throwing.
		assertNull(ad.mapFromGAUserToCN("GA9999"));
	}

	@Test
	public void samlTokenIsSignedForTheUser() throws Exception {
		SAMLGenerator saml = (SAMLGenerator) proxy(SAMLGenerator.class);
		String token = saml.createSignedToken("alice", "example.com", "sid", "https://sp.example.com", "POST");
		// The token must name the user in NameID and carry a signature value.
		assertTrue(token.contains("<saml:NameID>alice</saml:NameID>"));
		assertTrue(token.contains("<ds:SignatureValue"));
	}

	@Test
	public void permissionCheckSessionsBelongToTheUser() throws Exception {
		IPTServer agent = StandInFixture.agent();
		PermissionCheck check = (PermissionCheck) proxy(PermissionCheck.class);
		// The session returned for a user carries that user's permissions. Both lookups give null
		// for an unknown user.
		String sid = check.getSessionForUser("bob");
		assertTrue(agent.checkPermission(sid, "orders.read"));
		assertNull(check.getSessionForUser("nobody"));
		assertEquals("bob", agent.getUser(check.getSessionForLoggedOnPrincipal("bob")));
		assertNull(check.getSessionForLoggedOnPrincipal("nobody"));
	}
}
