/*
 * Stand-in for CFCA's signing library (cfca.sadk): a certificate wrapper.
 */
package cfca.sadk.x509.certificate;

import java.security.cert.X509Certificate;

public class X509Cert {
	private final X509Certificate certificate;

	public X509Cert(X509Certificate certificate) {
		this.certificate = certificate;
	}

	public X509Certificate getCertificate() {
		return certificate;
	}
}
