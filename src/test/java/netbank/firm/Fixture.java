package netbank.firm;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;
import java.util.Random;

import standin.BankStandIn;
import standin.GmTlsProvider;

/**
 * One stand-in bank for the whole test run (the SDK keeps the bank's SM2 key once loaded), the
 * receive folder, the GM-TLS provider stand-in, and the trust store of the JDK TLS channel.
 */
public final class Fixture {
	public static final File DIR;
	public static final File RECV;
	public static final BankStandIn BANK;

	static {
		try {
			DIR = Files.createTempDirectory("dcfirm-test").toFile();
			RECV = new File(DIR, "recv");
			RECV.mkdirs();
			// Both the receive folder and the trust store properties are set before the bank
			// starts or anything connects. The JDK reads the trust store when its default SSL
			// context is first built.
			System.setProperty("file.receive.path", RECV.getPath());
			System.setProperty("javax.net.ssl.trustStore", new File(DIR, "bank/truststore.p12").getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", BankStandIn.TRUST_PASSWORD);
			// The trust store path above points into the bank's folder, which this constructor
			// fills.
			BANK = new BankStandIn(new File(DIR, "bank"));
		} catch (Exception e) {
			// A failure here makes Fixture unusable: every later test that touches it fails with
			// NoClassDefFoundError.
			throw new ExceptionInInitializerError(e);
		}
		Security.addProvider(new GmTlsProvider());
	}

	private Fixture() {
	}

	/** A file of random (incompressible) bytes. */
	public static File file(String name, int length) throws Exception {
		byte[] data = new byte[length];
		// The length is the seed, so two calls with the same length write the same bytes under any
		// name.
		new Random(length).nextBytes(data);
		File file = new File(DIR, name);
		Files.write(file.toPath(), data);
		return file;
	}

	public static byte[] read(String path) throws Exception {
		return Files.readAllBytes(new File(path).toPath());
	}
}
