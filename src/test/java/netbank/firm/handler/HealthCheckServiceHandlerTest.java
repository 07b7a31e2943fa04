/*
 * Tests both heartbeat paths against BANK, against a port with no listener, and against a peer
 * that accepts but never answers.
 */
package netbank.firm.handler;

import static netbank.firm.Fixture.BANK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.net.Socket;

import netbank.firm.exception.DcfirmException;
import netbank.firm.util.CibProfile;

import org.junit.Test;

public class HealthCheckServiceHandlerTest {

	/**
	 * Binds an ephemeral port and closes it, which leaves a port that nothing listens on.
	 */
	private static int closedPort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void heartbeatThroughTheRelay() throws Exception {
		assertTrue(new HealthCheckServiceHandler(BANK.profile(false)).putCheckMessage());

		CibProfile down = BANK.profile(false);
		down.setProxyPort(closedPort());
		try {
			new HealthCheckServiceHandler(down).putCheckMessage();
			fail("a relay that is down answered");
		} catch (DcfirmException e) {
			// Through the relay, a refused connection is thrown as a C004 DcfirmException that
			// carries the socket error.
			assertEquals("C004", e.getErrCode());
			assertTrue(e.getMessage(), e.getMessage().contains("Connection refused"));
		}
	}

	@Test
	public void heartbeatStraightToTheBank() throws Exception {
		assertTrue(new HealthCheckServiceHandler(BANK.profile(false)).putCheckMessage_noMBFE());

		CibProfile down = BANK.profile(false);
		down.setBankPort(closedPort());
		// Straight to the bank, the same failure comes back as false instead of an exception.
		assertFalse(new HealthCheckServiceHandler(down).putCheckMessage_noMBFE());
	}

	@Test
	public void aRelayThatNeverAnswersFailsWithinTheTimeout() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			// Holds the accepted socket open for five seconds without writing, so only the
			// one-second timeout can end the check.
			Thread accept = new Thread(() -> {
				try (Socket s = silent.accept()) {
					Thread.sleep(5000);
				} catch (Exception ignored) {
					// closed by the test
				}
			});
			accept.start();
			CibProfile profile = BANK.profile(false);
			profile.setProxyPort(silent.getLocalPort());
			profile.setTimeOut(1);
			long start = System.currentTimeMillis();
			assertFalse(new HealthCheckServiceHandler(profile).putCheckMessage());
			// Three seconds leaves room for the one-second wait plus connect and teardown.
			assertTrue(System.currentTimeMillis() - start < 3000);
			accept.interrupt();
		}
	}
}
