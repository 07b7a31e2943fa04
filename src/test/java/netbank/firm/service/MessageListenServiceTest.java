/*
 * Runs one MessageListenService on a free loopback port for the whole class, set up only through
 * system properties, with the two nested handler classes named as its notice and file handlers.
 * Both handlers write prefixed strings into the shared RECEIVED queue. Each test clears the queue,
 * makes BANK push to the listener, then checks BANK's reply and polls the queue with a timeout,
 * because handlers run on the listener's threads. Each new MessageListenService takes its settings
 * from these properties, so tests that change one restore it in a finally block.
 */
package netbank.firm.service;

import static netbank.firm.Fixture.BANK;
import static netbank.firm.Fixture.RECV;
import static netbank.firm.Fixture.file;
import static netbank.firm.Fixture.read;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import netbank.firm.exception.DcfirmException;
import netbank.firm.handler.AbstractNotifyMessageHandler4SDK;
import netbank.firm.handler.AbstractRequestFileHandler4SDK;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MessageListenServiceTest {
	/**
	 * The listener builds the handlers from their class names, so they reach the test only through
	 * this static, thread-safe queue.
	 */
	static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();
	static int port;
	static MessageListenService listener;

	/** A customer's notice handler, named in the settings. */
	public static class Notices extends AbstractNotifyMessageHandler4SDK {
		@Override
		public void successHandler(String bodyXml) {
			RECEIVED.add("notice:" + bodyXml);
		}
	}

	/** A customer's file handler, named in the settings. */
	public static class Files extends AbstractRequestFileHandler4SDK {
		@Override
		protected void successHandler(String filePath) {
			RECEIVED.add("file:" + filePath);
		}

		@Override
		protected void failureHandler(String message) {
			RECEIVED.add("failed:" + message);
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		port = freePort();
		System.setProperty("listen.host", "127.0.0.1");
		System.setProperty("listen.port", String.valueOf(port));
		System.setProperty("notify.message.handler", Notices.class.getName());
		System.setProperty("notify.file.handler", Files.class.getName());
		listener = new MessageListenService();
		// Failing to bind gives false rather than an exception (see startAndStop), so the result
		// must be asserted.
		assertTrue(listener.startListen());
	}

	@AfterClass
	public static void stop() {
		listener.stopListen();
		for (String key : new String[] { "listen.host", "listen.port", "notify.message.handler", "notify.file.handler" }) {
			System.clearProperty(key);
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a free port. The socket closes on return, so the listener
		// can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Whether the port can be bound again within ten seconds. */
	private static boolean released(int port) throws Exception {
		// Fifty tries 200 ms apart make the ten seconds. A successful probe socket is closed at
		// once.
		for (int i = 0; i < 50; i++) {
			try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
				return true;
			} catch (BindException e) {
				Thread.sleep(200);
			}
		}
		return false;
	}

	@Test
	public void startAndStop() throws Exception {
		assertTrue(listener.isStarted());
		// A second service reads the same properties, so it aims at the port the class listener
		// holds and must report false.
		assertFalse("bound a taken port", new MessageListenService().startListen());

		int otherPort = freePort();
		System.setProperty("listen.port", String.valueOf(otherPort));
		try {
			MessageListenService other = new MessageListenService();
			assertTrue(other.startListen());
			assertTrue(other.isStarted());
			// A second startListen on a running service returns false and leaves it running.
			assertFalse("bound its own port again", other.startListen());
			assertTrue(other.isStarted());
			assertTrue(other.stopListen());
			assertFalse(other.isStarted());
			// Checks that the system really freed the port, not just that isStarted turned false.
			assertTrue("still listening after stopListen", released(otherPort));
		} finally {
			System.setProperty("listen.port", String.valueOf(port));
		}
	}

	@Test
	public void aNoticeReachesTheConfiguredHandler() throws Exception {
		RECEIVED.clear();
		// The non-ASCII body checks that the text reaches the handler unchanged.
		assertEquals("how are you", BANK.pushNotice("127.0.0.1", port, "<NOTICE>付款 42</NOTICE>"));
		assertEquals("notice:<NOTICE>付款 42</NOTICE>", RECEIVED.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void filesLandInTheReceiveFolder() throws Exception {
		RECEIVED.clear();
		File plain = file("pushed-plain.bin", 5000);
		// Sent gzipped and announced as plain.bin.gz, yet the handler is given plain.bin with the
		// original bytes, so the listener inflates the file and drops the suffix.
		assertEquals("ok", BANK.pushFile("127.0.0.1", port, plain, "plain.bin", false, true));
		String path = new File(RECV, "plain.bin").getAbsolutePath();
		assertEquals("file:" + path, RECEIVED.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(read(plain.getPath()), read(path));

		File gm = file("pushed-gm.bin", 3500);
		// The Gm (SM3) messages without compression. 3500 bytes in pushFile's 1024-byte blocks
		// leave a last block of 428 bytes.
		assertEquals("ok", BANK.pushFile("127.0.0.1", port, gm, "gm.bin", true, false));
		path = new File(RECV, "gm.bin").getAbsolutePath();
		assertEquals("file:" + path, RECEIVED.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(read(gm.getPath()), read(path));
	}

	@Test(timeout = 30000)
	public void refusals() throws Exception {
		RECEIVED.clear();
		File file = file("pushed-refused.bin", 2000);
		// The refusal text goes back to the sender and also to failureHandler, and nothing is
		// written beside RECV.
		assertEquals("文件名不合法", BANK.pushFile("127.0.0.1", port, file, "../outside.bin", true, false));
		assertEquals("failed:文件名不合法", RECEIVED.poll(5, TimeUnit.SECONDS));
		assertFalse(new File(RECV.getParentFile(), "outside.bin").exists());

		// BANK is shared, so the wrong-digest switch is turned off again in finally. The sender
		// sees a block failure, while the handler gets the digest mismatch.
		BANK.badDigest = true;
		try {
			assertEquals("文件块接收失败", BANK.pushFile("127.0.0.1", port, file, "digest.bin", false, false));
			assertEquals("failed:文件摘要校验不符", RECEIVED.poll(5, TimeUnit.SECONDS));
		} finally {
			BANK.badDigest = false;
		}

		// An empty port throws DcfirmException with code C004, unlike a bind failure, which only
		// returns false.
		System.setProperty("listen.port", "");
		try {
			new MessageListenService().startListen();
			fail("started without listen.port");
		} catch (DcfirmException e) {
			assertEquals("C004", e.getErrCode());
		} finally {
			System.setProperty("listen.port", String.valueOf(port));
		}

		System.setProperty("listen.port", String.valueOf(freePort()));
		// A fresh free port ensures that only the non-numeric group size can make this start fail.
		System.setProperty("netty.boss.group.size", "one");
		try {
			assertFalse("started with a non-numeric group size", new MessageListenService().startListen());
		} finally {
			System.clearProperty("netty.boss.group.size");
			System.setProperty("listen.port", String.valueOf(port));
		}
	}
}
