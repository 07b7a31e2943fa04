/*
 * Tests the three post paths against BANK, which records what it last received: postData forwards
 * content to the relay untouched, while postData_noMBFE and postDataNoMBFEByNetty sign it and
 * encrypt the password.
 */
package netbank.firm.handler;

import static netbank.firm.Fixture.BANK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import netbank.firm.util.CibProfile;

import org.apache.http.client.HttpResponseException;
import org.junit.Test;

public class MessageServiceHandlerTest {
	/**
	 * Holds a USERPASS element, so password encryption and masking show, and a TRNUID that the
	 * replies echo back.
	 */
	private static final String CONTENT = "<FOX><SIGNONMSGSRQV1><SONRQ><USERID>u1</USERID><USERPASS>p@ss-1</USERPASS></SONRQ>"
			+ "</SIGNONMSGSRQV1><TRNUID>T-77</TRNUID></FOX>";

	@Test
	public void isConnectable() {
		assertTrue(new MessageServiceHandler(BANK.profile(false)).isConnectable());
		CibProfile closed = BANK.profile(false);
		closed.setServiceUrl("https://127.0.0.1:1/dcfirm");
		assertFalse(new MessageServiceHandler(closed).isConnectable());
	}

	@Test
	public void postDataGoesToTheRelayAsItIs() throws Exception {
		CibProfile profile = BANK.profile(false);
		profile.setServiceUrl(BANK.relayUrl());
		String reply = new MessageServiceHandler(profile).postData(CONTENT);
		assertTrue(reply, reply.contains("<TRNUID>T-77</TRNUID>") && reply.contains("收到"));
		assertEquals(CONTENT, BANK.lastContent);
		// The relay path adds no signature, so the bank records its unsigned marker.
		assertEquals("unsigned", BANK.lastSignature);

		// Any other path on the relay answers 404, which reaches the caller as an
		// HttpResponseException.
		profile.setServiceUrl(BANK.relayUrl().replace("/dcfirm", "/other"));
		try {
			new MessageServiceHandler(profile).postData(CONTENT);
			fail("404 accepted");
		} catch (HttpResponseException e) {
			assertEquals(404, e.getStatusCode());
		}
	}

	@Test
	public void postDataNoMBFESignsAndEncrypts() throws Exception {
		String reply = new MessageServiceHandler(BANK.profile(false)).postData_noMBFE(CONTENT);
		assertTrue(reply, reply.contains("<MESSAGE>verified</MESSAGE>") && reply.contains("<TRNUID>T-77</TRNUID>"));
		// profile(false) signs with RSA. The bank decrypts the password back to p@ss-1, while the
		// content it saw carries the {SM2}-prefixed ciphertext.
		assertEquals("SHA256withRSA", BANK.lastSignatureAlgorithm);
		assertEquals("p@ss-1", BANK.lastPassword);
		assertTrue(BANK.lastContent, BANK.lastContent.contains("<USERPASS>{SM2}"));
		assertEquals("ClientLess_v2.1.1", BANK.lastHeaders.get("Soft-version").get(0));
		assertEquals("SOFT_CERT", BANK.lastHeaders.get("Entrust-client").get(0));
	}

	@Test
	public void postDataNoMBFEByNettyReturnsTheGbkReply() throws Exception {
		// profile(true) switches the signature to SM3withSM2, and the Chinese text in the reply
		// must come back intact.
		String reply = new MessageServiceHandler(BANK.profile(true)).postDataNoMBFEByNetty(CONTENT);
		assertTrue(reply, reply.contains("<MESSAGE>verified</MESSAGE>") && reply.contains("收到"));
		assertEquals("SM3withSM2", BANK.lastSignatureAlgorithm);
		assertEquals("p@ss-1", BANK.lastPassword);
		assertEquals("CFCA-V3", BANK.lastHeaders.get("Dclient-version").get(0));
	}

	@Test
	public void emptyContentIsRefusedByEveryPost() {
		MessageServiceHandler handler = new MessageServiceHandler(BANK.profile(false));
		// Null and the empty string each get the same message from all three posts.
		for (String content : new String[] { null, "" }) {
			for (int post = 0; post < 3; post++) {
				try {
					if (post == 0) {
						handler.postData(content);
					} else if (post == 1) {
						handler.postData_noMBFE(content);
					} else {
						handler.postDataNoMBFEByNetty(content);
					}
					fail("accepted empty content");
				} catch (Exception e) {
					assertEquals("Request content can not empty or null.", e.getMessage());
				}
			}
		}
	}

	@Test
	public void anotherCertFileExtensionIsRefused() {
		CibProfile profile = BANK.profile(false);
		// The path's .pfx ending becomes .p12, which must be refused with a message starting Error
		// cert file.
		profile.setCertFilePath(profile.getCertFilePath().replace(".pfx", ".p12"));
		try {
			new MessageServiceHandler(profile).postData_noMBFE("<FOX/>");
			fail("signed with a .p12");
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Error cert file"));
		}
	}

	@Test
	public void thePasswordIsMaskedInTheLogAndContentWithoutOneGoesOutUnchanged() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// The test relies on the logger writing to System.err, so capturing that stream shows what
		// was logged; finally puts the stream back.
		System.setErr(new PrintStream(log, true, "UTF-8"));
		try {
			new MessageServiceHandler(BANK.profile(false)).postDataNoMBFEByNetty(CONTENT);
		} finally {
			System.setErr(err);
		}
		String logged = log.toString("UTF-8");
		// The password shows as six asterisks, and its plain text appears nowhere in the log.
		assertTrue(logged, logged.contains("<USERPASS>******</USERPASS>"));
		assertFalse(logged, logged.contains("p@ss-1"));

		String plain = "<FOX><TRNUID>T-78</TRNUID></FOX>";
		new MessageServiceHandler(BANK.profile(false)).postDataNoMBFEByNetty(plain);
		// Content with no USERPASS element reaches the bank byte for byte.
		assertEquals(plain, BANK.lastContent);
	}

	@Test
	public void aFailedSmHandshakeFallsBackToJdkTls() throws Exception {
		CibProfile profile = BANK.profile(false);
		// Using the customer certificate as the SSL certificate makes the SM handshake fail. The
		// call must still succeed over JDK TLS, which trusts the bank through the trust store that
		// Fixture sets.
		profile.setSslCertFilePath(BANK.customerCert().getPath());
		String reply = new MessageServiceHandler(profile).postDataNoMBFEByNetty(CONTENT);
		assertTrue(reply, reply.contains("<MESSAGE>verified</MESSAGE>"));
	}
}
