package standin;

import java.util.Properties;

import dk.melnovex.security.passticket.IPTServer;
import dk.melnovex.security.passticket.PTServer;
import net.jalrevan.security.framework.TestConfig;

/**
 * Starts one stand-in per test JVM on a free port and joins the session agent to it as
 * PTServer does from portalprotect.* properties.
 */
public class StandInFixture {
	private static StandIn standIn;

	public static synchronized StandIn standIn() throws Exception {
		if (standIn == null)
			standIn = StandIn.start(0, StandIn.DEFAULT_DATA);
		return standIn;
	}

	public static synchronized IPTServer agent() throws Exception {
		if (PTServer.getInstanceNoCreate() == null) {
			Properties p = new Properties();
			p.setProperty("portalprotect.server.name", "PTAgent");
			p.setProperty("portalprotect.config.servers", "127.0.0.1:" + standIn().getPort());
			PTServer.setProperties(p);
		}
		return PTServer.getInstance();
	}

	/**
	 * Waits (bounded) until the controller has dropped the session. A removal is sent without a
	 * reply, and an agent that asks for the session before that caches it again.
	 */
	public static boolean removed(String sessionID) throws Exception {
		return TestConfig.await(() -> !standIn().sessions.sessions.containsKey(sessionID));
	}
}
