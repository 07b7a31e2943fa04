/*
 * Part of the stand-in bank (see BankStandIn): makes its keys and certificates with Bouncy Castle
 * and writes the files a customer's profile points at.
 */
package standin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.openssl.jcajce.JceOpenSSLPKCS8EncryptorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import netbank.firm.base.GMUtils;

class Credentials {
	static final String PASSWORD = "standin123";
	static final String TRUST_PASSWORD = "changeit";

	final KeyPair tlsKey;
	final X509Certificate tlsCert;
	final ECPrivateKeyParameters sm2Private;
	final String sm2X;
	final String sm2Y;
	final File sslCertFile;
	final File trustStore;
	final File pfx;
	/** The customer's own certificate, PEM: a certificate that is not the bank's. */
	final File customerCert;
	final File sm2File;

	Credentials(File dir) throws Exception {
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		dir.mkdirs();
		tlsKey = generate("RSA", null);
		tlsCert = certificate(tlsKey, "SHA256withRSA", "localhost", true);
		sslCertFile = new File(dir, "bank-ssl.cer");
		pem(sslCertFile, tlsCert);
		trustStore = new File(dir, "truststore.p12");
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("bank", tlsCert);
		store(trust, trustStore, TRUST_PASSWORD);

		ECKeyPairGenerator generator = new ECKeyPairGenerator();
		generator.init(new ECKeyGenerationParameters(GMUtils.SM2_DOMAIN, new java.security.SecureRandom()));
		AsymmetricCipherKeyPair sm2 = generator.generateKeyPair();
		sm2Private = (ECPrivateKeyParameters) sm2.getPrivate();
		ECPublicKeyParameters sm2Public = (ECPublicKeyParameters) sm2.getPublic();
		sm2X = sm2Public.getQ().getAffineXCoord().toBigInteger().toString(16);
		sm2Y = sm2Public.getQ().getAffineYCoord().toBigInteger().toString(16);

		KeyPair rsa = generate("RSA", null);
		X509Certificate rsaCert = certificate(rsa, "SHA256withRSA", "customer", false);
		customerCert = new File(dir, "customer.cer");
		pem(customerCert, rsaCert);
		pfx = new File(dir, "customer.pfx");
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setKeyEntry("customer", rsa.getPrivate(), PASSWORD.toCharArray(), new X509Certificate[] { rsaCert });
		store(p12, pfx, PASSWORD);

		KeyPair sm2Customer = generate("EC", "sm2p256v1");
		sm2File = new File(dir, "customer.sm2");
		pem(sm2File, new JcaPKCS8Generator(sm2Customer.getPrivate(),
				new JceOpenSSLPKCS8EncryptorBuilder(JcaPKCS8Generator.AES_256_CBC).setProvider("BC")
						.setPassword(PASSWORD.toCharArray()).build()),
				certificate(sm2Customer, "SM3withSM2", "customer", false));
	}

	private static KeyPair generate(String alg, String curve) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance(alg, "BC");
		if (curve == null) {
			generator.initialize(2048);
		} else {
			generator.initialize(new ECGenParameterSpec(curve));
		}
		return generator.generateKeyPair();
	}

	private static X509Certificate certificate(KeyPair key, String sigAlg, String cn, boolean san) throws Exception {
		X500Name name = new X500Name("CN=" + cn);
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000),
				new Date(now + 24L * 3600 * 1000 * 365), name, key.getPublic());
		if (san) {
			builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
					new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }));
		}
		return new JcaX509CertificateConverter().setProvider("BC")
				.getCertificate(builder.build(new JcaContentSignerBuilder(sigAlg).setProvider("BC").build(key.getPrivate())));
	}

	private static void pem(File file, Object... objects) throws Exception {
		try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(file))) {
			for (Object o : objects) {
				writer.writeObject(o);
			}
		}
	}

	private static void store(KeyStore store, File file, String password) throws Exception {
		try (OutputStream out = new FileOutputStream(file)) {
			store.store(out, password.toCharArray());
		}
	}
}
