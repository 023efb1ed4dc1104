/*
 * A serializable wrapper around a Hashtable environment. getSessionId reads the string stored
 * under PortalProtectSessionID.
 */
package dk.melnovex.scl.ejb;

import java.io.Serializable;
import java.util.Hashtable;

@SuppressWarnings({"rawtypes", "unchecked"})
public class PortalProtectSecurityContext implements Serializable {
	private static final long serialVersionUID = 435943599883298434L;

	private Hashtable env;

	public static final String SESSION_ID = "PortalProtectSessionID";

	public PortalProtectSecurityContext() {
	}

	public PortalProtectSecurityContext(Hashtable env) {
		this.env = env;
	}

	// Requires the env constructor, because with the no-argument constructor env stays null and
	// this call throws.
	public String getSessionId() {
		return (String) env.get(SESSION_ID);
	}

}
