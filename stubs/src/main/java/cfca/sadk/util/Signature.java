/*
 * Stand-in for CFCA's signing library (cfca.sadk): an attached PKCS#7 (CMS SignedData) signature
 * made with Bouncy Castle, returned as Base64 text.
 */
package cfca.sadk.util;

import java.security.PrivateKey;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.encoders.Base64;

import cfca.sadk.lib.crypto.Session;
import cfca.sadk.x509.certificate.X509Cert;

public class Signature {

	/**
	 * @param alg sha256WithRSAEncryption or sm3WithSM2Encryption
	 */
	public byte[] p7SignMessageAttach(String alg, byte[] data, PrivateKey key, X509Cert cert, Session session)
			throws Exception {
		if (session == null) {
			throw new Exception("session is null");
		}
		String jcaAlg;
		if ("sha256WithRSAEncryption".equals(alg)) {
			jcaAlg = "SHA256withRSA";
		} else if ("sm3WithSM2Encryption".equals(alg)) {
			jcaAlg = "SM3withSM2";
		} else {
			throw new Exception("unsupported algorithm: " + alg);
		}
		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
				new JcaDigestCalculatorProviderBuilder().setProvider(session.getProvider()).build())
				.build(new JcaContentSignerBuilder(jcaAlg).setProvider(session.getProvider()).build(key),
						cert.getCertificate()));
		generator.addCertificates(new JcaCertStore(java.util.Collections.singletonList(cert.getCertificate())));
		return Base64.encode(generator.generate(new CMSProcessableByteArray(data), true).getEncoded());
	}
}
