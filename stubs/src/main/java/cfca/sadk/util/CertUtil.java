/*
 * Stand-in for CFCA's signing library (cfca.sadk): reads the signer's certificate from a .pfx or
 * from the stand-in's .sm2 file, which holds it unencrypted.
 */
package cfca.sadk.util;

import java.io.FileReader;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;

import cfca.sadk.x509.certificate.X509Cert;

public class CertUtil {

	public static X509Cert getCertFromPFX(String path, String password) throws Exception {
		KeyStore store = KeyUtil.loadPFX(path, password);
		return new X509Cert((X509Certificate) store.getCertificate(KeyUtil.firstAlias(store)));
	}

	public static X509Cert getCertFromSM2(String path) throws Exception {
		try (PEMParser parser = new PEMParser(new FileReader(path))) {
			for (Object o = parser.readObject(); o != null; o = parser.readObject()) {
				if (o instanceof X509CertificateHolder) {
					return new X509Cert(new JcaX509CertificateConverter().setProvider(new BouncyCastleProvider())
							.getCertificate((X509CertificateHolder) o));
				}
			}
		}
		throw new Exception("no certificate in " + path);
	}
}
