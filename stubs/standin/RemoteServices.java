/*
 * Stand-in for the remote services that the session controller offers through the agent's
 * getProxyFor (ExtendedProxyCommand): the e-ticket controller (ETicketClientTransport), the
 * directory lookups (ADCommands), the SAML token signer (SAMLGenerator) and the sessions for
 * permission checks by user (PermissionCheck). Each answers from the data file and the sessions.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.fennotro.security.cmds.client.ADCommands;
import com.fennotro.security.dataauth.client.PermissionCheck;
import com.fennotro.util.CnStripper;

import dk.melnovex.peer2peer.Peer;
import dk.melnovex.security.authentication.eticket.ContentProvider;
import dk.melnovex.security.authentication.eticket.ETicketClient;
import dk.melnovex.security.authentication.eticket.ETicketClientTransport;
import dk.melnovex.security.authentication.eticket.LogonProvider;
import dk.melnovex.security.authentication.eticket.LogonRequestInformation;
import dk.melnovex.security.authentication.eticket.LogonResponseInformation;
import dk.melnovex.security.authentication.eticket.RequestTicket;
import dk.melnovex.security.authentication.eticket.ResponseTicket;
import dk.melnovex.security.passticket.AuthTypes;
import dk.melnovex.security.passticket.PTException;
import dk.melnovex.security.passticket.User;
import dk.melnovex.security.passticket.cmds.client.ExtendedProxyCommand;
import dk.melnovex.security.passticket.cmds.client.FlushCacheEntryCommand;
import dk.melnovex.security.sessionctrl.TypeConverter;
import net.jalrevan.security.util.client.SAMLGenerator;

class RemoteServices implements ETicketClientTransport, ADCommands, SAMLGenerator, PermissionCheck {
	private final StandIn standIn;
	private final SessionController controller;
	/** The interfaces served, by name. */
	private final Map<String, Class> services = new ConcurrentHashMap<String, Class>();
	/** The session of each user that getSessionForUser logged on, by login id. */
	private final Map<String, String> checkSessions = new ConcurrentHashMap<String, String>();

	RemoteServices(StandIn standIn, SessionController controller) {
		this.standIn = standIn;
		this.controller = controller;
		for (Class service : getClass().getInterfaces())
			services.put(service.getName(), service);
	}

	/** Calls the named method of the named interface on this object; its exception goes back as is. */
	void register(Peer peer) {
		StandIn.on(peer, ExtendedProxyCommand.class, (p, cmd) -> {
			Class service = services.get(cmd.className);
			if (service == null) {
				cmd.exception = new PTException("No remote service " + cmd.className);
				return true;
			}
			Class[] types = cmd.argumentTypes == null ? new Class[0] : cmd.argumentTypes;
			TypeConverter.convertToPrimitive(types);
			try {
				cmd.reply = service.getMethod(cmd.methodName, types).invoke(this, cmd.arguments);
			} catch (InvocationTargetException e) {
				cmd.exception = e.getCause();
			}
			return true;
		});
	}

	/** The names under the prefix: "eticket.logonprovider." gives the x of "eticket.logonprovider.x.url". */
	private TreeSet<String> names(String prefix) {
		TreeSet<String> names = new TreeSet<String>();
		for (String key : standIn.data.stringPropertyNames())
			if (key.startsWith(prefix) && key.indexOf('.', prefix.length()) > 0)
				names.add(key.substring(prefix.length(), key.indexOf('.', prefix.length())));
		return names;
	}

	// ETicketClientTransport: the providers are "eticket.logonprovider.<name>.url|regnr|messages"
	// and "eticket.contentprovider.<name>.url|distribid"; tickets travel encrypted for the
	// provider's registration number.

	public List getContentProviderList() {
		List providers = new ArrayList();
		for (String name : names("eticket.contentprovider.")) {
			String prefix = "eticket.contentprovider." + name + ".";
			providers.add(new ContentProvider(name, standIn.get(prefix + "url"), standIn.get(prefix + "distribid"), new byte[0]));
		}
		return providers;
	}

	public List getLogonProviderList() {
		List providers = new ArrayList();
		for (String name : names("eticket.logonprovider.")) {
			String prefix = "eticket.logonprovider." + name + ".";
			providers.add(new LogonProvider(name, standIn.get(prefix + "url"), standIn.get(prefix + "regnr"),
					Boolean.parseBoolean(standIn.get(prefix + "messages"))));
		}
		return providers;
	}

	public String generateLogonRequestTicket(LogonProvider provider, LogonRequestInformation request) throws PTException {
		RequestTicket ticket = new RequestTicket(request.getRequestId(), request.getRequestAddress(), request.getRequestEmail(),
				request.getRequestUrl(), request.getUrl(), request.getErrorUrl(), standIn.get("eticket.distribid"),
				provider.getRegnr(), "standin", String.valueOf(System.currentTimeMillis()));
		return seal(ticket, provider.getRegnr());
	}

	public String generateLogonResponseTicket(RequestTicket request, LogonResponseInformation response) throws PTException {
		ResponseTicket ticket = new ResponseTicket(response.getUserID(), response.getFirstname(), response.getLastname(),
				response.getStreet(), response.getHouse(), response.getFloor(), response.getCity(), response.getZipCode(),
				response.getCoAddress(), response.getUrl(), response.getEmail(), request.getKeyLabel(),
				String.valueOf(System.currentTimeMillis()), request.getRegNumber(), sign(response.getUserID() + "|" + request.getRegNumber()));
		return seal(ticket, request.getRegNumber());
	}

	public RequestTicket validateLogonRequestTicket(String sessionid, String content, String contentprovider) throws PTException {
		RequestTicket ticket = (RequestTicket) open(content, standIn.get("eticket.logonprovider." + contentprovider + ".regnr"));
		keep(sessionid, ETicketClient.STATEVAR_REQUESTTICKET, ticket);
		return ticket;
	}

	public ResponseTicket validateLogonResponseTicket(String sessionid, String netbank, String responsetext) throws PTException {
		ResponseTicket ticket = (ResponseTicket) open(responsetext, standIn.get("eticket.logonprovider." + netbank + ".regnr"));
		keep(sessionid, ETicketClient.STATEVAR_RESPONSETICKET, ticket);
		return ticket;
	}

	private void keep(String sessionID, String key, Serializable value) throws PTException {
		User user = controller.session(sessionID);
		if (user == null)
			throw new PTException("Session " + sessionID + " does not exist");
		user.setStateObject(key, value);
		controller.modified(user);
		controller.flush(user, FlushCacheEntryCommand.REASON_STATECHANGED, null);
	}

	private String seal(Serializable ticket, String regnr) throws PTException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(ticket);
			out.close();
			return Base64.getEncoder().encodeToString(controller.cipher(Cipher.ENCRYPT_MODE, "eticket", regnr).doFinal(bytes.toByteArray()));
		} catch (Exception e) {
			throw new PTException("Cannot seal the ticket: " + e);
		}
	}

	private Object open(String sealed, String regnr) throws PTException {
		try {
			byte[] bytes = controller.cipher(Cipher.DECRYPT_MODE, "eticket", regnr).doFinal(Base64.getDecoder().decode(sealed));
			return new ObjectInputStream(new ByteArrayInputStream(bytes)).readObject();
		} catch (Exception e) {
			throw new PTException("Invalid ticket for provider with registration number " + regnr);
		}
	}

	// ADCommands: "user.<id>.gauser" and "user.<id>.personid" name the user in other directories;
	// the CN looked up is the user's name, "user.<id>.name".

	public String mapFromGAUserToCN(String aGAUserID) {
		return userWith("gauser", aGAUserID);
	}

	public String mapFromPersonIDToCN(String aPersonID) {
		return userWith("personid", aPersonID);
	}

	private String userWith(String field, String value) {
		for (String key : standIn.data.stringPropertyNames())
			if (key.startsWith("user.") && key.endsWith("." + field) && standIn.get(key).equals(value))
				return standIn.get(key.substring(0, key.length() - field.length()) + "name");
		return null;
	}

	// SAMLGenerator: an assertion for the user, signed with HMAC-SHA256 under controller.exchangeKey.

	public String createSignedToken(String user, String domain, String sessionId, String destination, String bindingName) throws Exception {
		String assertion = "<saml:Assertion xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\" IssueInstant=\"" + System.currentTimeMillis()
				+ "\"><saml:Issuer>" + domain + "</saml:Issuer><saml:Subject><saml:NameID>" + user + "</saml:NameID></saml:Subject>"
				+ "<saml:AttributeStatement><saml:Attribute Name=\"session\"><saml:AttributeValue>" + sessionId
				+ "</saml:AttributeValue></saml:Attribute></saml:AttributeStatement><saml:Conditions><saml:AudienceRestriction><saml:Audience>"
				+ destination + "</saml:Audience></saml:AudienceRestriction></saml:Conditions><saml:Advice>" + bindingName + "</saml:Advice>";
		return assertion + "<ds:SignatureValue xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\">" + sign(assertion) + "</ds:SignatureValue></saml:Assertion>";
	}

	private String sign(String text) throws PTException {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(standIn.get("controller.exchangeKey", "").getBytes("UTF-8"), "HmacSHA256"));
			return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new PTException("Cannot sign: " + e);
		}
	}

	// PermissionCheck: sessions of users, for checks made on their behalf; a user is named by his
	// login id, his CN or its principal form (CnStripper).

	/**
	 * The session logged on as the user for such checks, made on the first call, or null for a
	 * user the data file does not hold.
	 */
	public String getSessionForUser(String gaUserId) {
		String userid = userNamed(gaUserId);
		if (userid == null)
			return null;
		User user = controller.session(checkSessions.get(userid));
		if (user == null || !userid.equals(user.userid)) {
			user = controller.create(null);
			controller.logon(user, userid, AuthTypes.AUTHTYPE_UNKNOWN);
			checkSessions.put(userid, user.sessionID);
		}
		return user.sessionID;
	}

	/** The session where the principal is logged on, or null when it is logged on nowhere. */
	public String getSessionForLoggedOnPrincipal(String principalToken) {
		String userid = userNamed(principalToken);
		for (User user : controller.sessions.values())
			if (user.isLoggedOn && user.userid.equals(userid))
				return user.sessionID;
		return null;
	}

	/** The login id of the user with the login id, CN or principal form; null for none. */
	private String userNamed(String name) {
		for (String userid : controller.userids()) {
			String cn = standIn.get("user." + userid + ".name");
			if (userid.equals(name) || cn != null && (cn.equals(name) || CnStripper.strip(cn).equals(name)))
				return userid;
		}
		return null;
	}
}
