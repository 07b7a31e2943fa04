/*
 * Stand-in for CFCA's signing library (cfca.sadk), which no registry serves: only the calls
 * netbank.firm.util.CFCASignature makes, done with Bouncy Castle.
 */
package cfca.sadk.lib.crypto;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Stand-in: the crypto library entry point; "JSOFT_LIB" is the software library on Bouncy Castle.
 */
public class JCrypto {
	public static final String JSOFT_LIB = "JSOFT_LIB";
	private static final JCrypto INSTANCE = new JCrypto();

	public static JCrypto getInstance() {
		return INSTANCE;
	}

	public boolean initialize(String deviceType, Object arg) throws Exception {
		if (!JSOFT_LIB.equals(deviceType)) {
			throw new Exception("unsupported device: " + deviceType);
		}
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		return true;
	}

	public Session openSession(String deviceType) throws Exception {
		if (!JSOFT_LIB.equals(deviceType)) {
			throw new Exception("unsupported device: " + deviceType);
		}
		return new Session(BouncyCastleProvider.PROVIDER_NAME);
	}
}
