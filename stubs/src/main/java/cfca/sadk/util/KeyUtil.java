/*
 * Stand-in for CFCA's signing library (cfca.sadk): reads private keys from a .pfx (PKCS#12) and
 * from the stand-in's .sm2 file (PEM: an encrypted PKCS#8 SM2 key and its certificate).
 */
package cfca.sadk.util;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Enumeration;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8DecryptorProviderBuilder;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;

public class KeyUtil {

	public static PrivateKey getPrivateKeyFromPFX(String path, String password) throws Exception {
		KeyStore store = loadPFX(path, password);
		return (PrivateKey) store.getKey(firstAlias(store), password.toCharArray());
	}

	public static PrivateKey getPrivateKeyFromSM2(String path, String password) throws Exception {
		try (PEMParser parser = new PEMParser(new FileReader(path))) {
			for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
				if (o instanceof PKCS8EncryptedPrivateKeyInfo) {
					return new JcaPEMKeyConverter().setProvider(new BouncyCastleProvider())
							.getPrivateKey(((PKCS8EncryptedPrivateKeyInfo) o).decryptPrivateKeyInfo(
									new JceOpenSSLPKCS8DecryptorProviderBuilder().setProvider(new BouncyCastleProvider())
											.build(password.toCharArray())));
				}
			}
		}
		throw new Exception("no private key in " + path);
	}

	static KeyStore loadPFX(String path, String password) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(path)) {
			store.load(in, password.toCharArray());
		}
		return store;
	}

	static String firstAlias(KeyStore store) throws Exception {
		Enumeration<String> aliases = store.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			if (store.isKeyEntry(alias)) {
				return alias;
			}
		}
		throw new Exception("no key entry");
	}
}
