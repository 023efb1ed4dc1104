/*
 * Checks the peer connection layer against the shared StandIn server and extra servers on free
 * ports. It covers a PeerClient over one live and one dead address and their circuit breakers, an
 * agent whose breaker takes its settings from configuration, a LoadBalancer spreading and
 * re-routing pings, the HTML of the status pages, and a send on an interrupted thread. Breaker
 * settings are pushed into ConfigurationRegistry under a name and cleared afterwards by pushing
 * empty properties under the same name. Servers and clients a test starts are closed in its
 * finally block.
 */
package dk.melnovex.managed.service.connection;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;

import dk.melnovex.managed.service.client.ManagedServiceTest;
import dk.melnovex.managed.service.gui.ListNameValuePairs;
import dk.melnovex.managed.service.gui.ListValues;
import dk.melnovex.peer2peer.LoadBalancer;
import dk.melnovex.peer2peer.Peer;
import dk.melnovex.peer2peer.PingCommand;
import dk.melnovex.security.passticket.PTAgentImpl;
import dk.melnovex.statistics.Statistics;
import net.jalrevan.security.framework.circuitbreaker.CircuitBreakerState;
import net.jalrevan.security.framework.configuration.ConfigurationRegistry;
import standin.StandIn;
import standin.StandInFixture;

public class PeerClientTest {
	@Test
	public void answersOverTheLiveServerWhileTheBreakerOfTheDeadOneIsOpen() throws Exception {
		StandInFixture.agent();
		Properties breaker = new Properties();
		// A threshold of 1 opens a breaker on its first failed call, and the 2 second cooldown
		// lets it retry soon after the dead port comes alive.
		breaker.setProperty("circuitbreaker.failover.threshold", "1");
		breaker.setProperty("circuitbreaker.failover.cooldown", "2 SECONDS");
		ConfigurationRegistry.getInstance().configUpdated("PeerClientTest", breaker);
		int deadPort = freePort();
		// The last argument, failover, is the same name the breaker keys above carry.
		PeerClient client = new PeerClient("test", "tcp//127.0.0.1:" + StandInFixture.standIn().getPort() + ",tcp//127.0.0.1:" + deadPort,
				new Statistics("PeerClientTest"), null, new Properties(), "failover");
		StandIn revived = null;
		try {
			// Connections follow the order of the address list, so index 1 is the one to the dead
			// port.
			PeerConnection dead = (PeerConnection) client.connections.elementAt(1);
			assertTrue(ManagedServiceTest.within(15, () -> client.isConnected() && dead.circuitBreaker.getState() == CircuitBreakerState.OPEN));
			// Every ping must still come back while the other breaker is open, so the sends go
			// over the live connection.
			for (int i = 0; i < 4; i++)
				assertTrue(client.sendAndWait(new PingCommand()) instanceof PingCommand);
			String status = client.getStatusText();
			assertTrue(status, status.contains("DOWN") && status.contains("UP"));
			// Starting a server on the dead port lets that connection come up and its breaker
			// close again.
			revived = StandIn.start(deadPort, StandIn.DEFAULT_DATA);
			assertTrue(ManagedServiceTest.within(20, () -> !dead.isDown() && dead.circuitBreaker.getState() == CircuitBreakerState.CLOSED));
		} finally {
			client.close();
			ConfigurationRegistry.getInstance().configUpdated("PeerClientTest", new Properties());
			if (revived != null)
				revived.close();
		}
	}

	@Test
	public void agentBreakerTakesTheSettingOfTheAgentsFirstConfiguration() throws Exception {
		StandInFixture.agent();
		// A second agent on the shared server; its first peer's first connection is the one whose
		// breaker is tested.
		PTAgentImpl agent = new PTAgentImpl("BreakerAgent", "127.0.0.1:" + StandInFixture.standIn().getPort(), null);
		agent.init();
		try {
			PeerConnection connection = (PeerConnection) agent.getPeer((short) 1).connections.elementAt(0);
			assertTrue(ManagedServiceTest.within(10, () -> !connection.isDown()));
			// A single registered failure must be enough to open this breaker.
			connection.circuitBreaker.registerFailedCall(null);
			assertEquals(CircuitBreakerState.OPEN, connection.circuitBreaker.getState());
		} finally {
			agent.doShutdown();
			ConfigurationRegistry.getInstance().configUpdated("BreakerAgent", new Properties());
		}
	}

	@Test
	public void loadBalancerSpreadsCommandsOverTheServers() throws Exception {
		StandIn second = StandIn.start(0, StandIn.DEFAULT_DATA);
		try {
			LoadBalancer balancer = new LoadBalancer(new Statistics("LoadBalancerTest"));
			// Two servers: the shared one and the one just started on a fresh port.
			balancer.connectToServers("127.0.0.1:" + StandInFixture.standIn().getPort() + ",127.0.0.1:" + second.getPort());
			assertTrue(ManagedServiceTest.within(10, () -> balancer.getPeers().size() == 2));
			// Two consecutive sends must leave different text in their buffers, showing they did
			// not go to the same server.
			StringBuffer first = new StringBuffer(), next = new StringBuffer();
			assertTrue(balancer.sendAndWait(new PingCommand(), first) instanceof PingCommand);
			assertTrue(balancer.sendAndWait(new PingCommand(), next) instanceof PingCommand);
			assertNotEquals(first.toString(), next.toString());
		} finally {
			second.close();
		}
	}

	@Test
	public void statusPagesPrintTheirHtml() throws Exception {
		// System.out is swapped for a buffer so the HTML the three main methods print can be
		// inspected, and put back in finally.
		PrintStream console = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true));
		try {
			ListValues.main(new String[0]);
			ListNameValuePairs.main(new String[0]);
			History.main(new String[0]);
		} finally {
			System.setOut(console);
		}
		String html = out.toString();
		assertTrue(html.contains("<td class=\"body\">haba</td><td class=\"body\">nulli</td>"));
		assertTrue(html.contains("java.version"));
		assertTrue(html.contains("<td class=\"body\">hahdsdd </td>"));
	}

	@Test
	public void loadBalancerForgetsTheNameOfAServerWhosePeerIsGone() throws Exception {
		StandIn second = StandIn.start(0, StandIn.DEFAULT_DATA);
		try {
			LoadBalancer balancer = new LoadBalancer(new Statistics("LoadBalancerGoneTest"));
			// Peers are built by hand over sockets to each server, each run on its own daemon
			// thread so it cannot keep the JVM alive, and added to the balancer.
			Peer[] peers = new Peer[2];
			int[] ports = { StandInFixture.standIn().getPort(), second.getPort() };
			for (int i = 0; i < 2; i++) {
				peers[i] = new Peer("Client", new java.net.Socket("127.0.0.1", ports[i]), balancer, new Statistics("LoadBalancerGoneTest"));
				Thread t = new Thread(peers[i]);
				t.setDaemon(true);
				t.start();
				balancer.addPeer(peers[i]);
			}
			// Closing the second peer makes the balancer drop it; a send whose buffer names that
			// server's address must still get a ping back.
			peers[1].close();
			assertTrue(ManagedServiceTest.within(5, () -> balancer.getPeers().size() == 1));
			assertTrue(balancer.sendAndWait(new PingCommand(), new StringBuffer("127.0.0.1:" + second.getPort())) instanceof PingCommand);
		} finally {
			second.close();
		}
	}

	@Test
	public void anInterruptedSendStopsRetryingAndKeepsTheInterrupt() throws Exception {
		// Nothing listens on the free port, so the send has no server that can answer it.
		PeerClient client = new PeerClient("test", "tcp//127.0.0.1:" + freePort(), new Statistics("InterruptTest"), null, new Properties(), "interrupt");
		try {
			// The interrupt flag is set before sending; the send must end with
			// InterruptedIOException instead of retrying, and leave the flag set, which
			// Thread.interrupted then checks and clears.
			Thread.currentThread().interrupt();
			try {
				client.sendAndWait(new PingCommand());
				fail();
			} catch (java.io.InterruptedIOException expected) {
			}
			assertTrue(Thread.interrupted());
		} finally {
			// Clears the flag even when an assertion failed, so later work on this thread is not
			// interrupted.
			Thread.interrupted();
			client.close();
		}
	}

	/**
	 * Binds port 0 to learn a port the system considers free, then closes the socket so nothing
	 * listens there.
	 */
	private static int freePort() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}
}
