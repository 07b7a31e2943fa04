/*
 * Stand-in for a GM-TLS JSSE provider, which no registry serves: it answers
 * SSLContext.getInstance("GMTLSV1.1") and hands every call on to Bouncy Castle's JSSE "TLS"
 * context. A deployment installs its own GM JSSE provider; the tests and the example install this
 * one with Security.addProvider.
 */
package standin;

import java.security.KeyManagementException;
import java.security.Provider;
import java.security.SecureRandom;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;

public class GmTlsProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public GmTlsProvider() {
		super("GMTLS-STANDIN", "1.0", "stand-in: GMTLSV1.1 on Bouncy Castle JSSE TLS");
		put("SSLContext.GMTLSV1.1", Context.class.getName());
	}

	public static class Context extends SSLContextSpi {
		private final SSLContext tls;

		public Context() throws Exception {
			// A GM-TLS provider's GMTLSV1.1 context negotiates the GM protocol with SM2 signing
			// and encryption certificates; this stub speaks only standard TLS versions and suites.
			tls = SSLContext.getInstance("TLS", new BouncyCastleJsseProvider());
		}

		@Override
		protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
			tls.init(km, tm, sr);
		}

		@Override
		protected SSLSocketFactory engineGetSocketFactory() {
			return tls.getSocketFactory();
		}

		@Override
		protected SSLServerSocketFactory engineGetServerSocketFactory() {
			return tls.getServerSocketFactory();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine() {
			return tls.createSSLEngine();
		}

		@Override
		protected SSLEngine engineCreateSSLEngine(String host, int port) {
			return tls.createSSLEngine(host, port);
		}

		@Override
		protected SSLSessionContext engineGetServerSessionContext() {
			return tls.getServerSessionContext();
		}

		@Override
		protected SSLSessionContext engineGetClientSessionContext() {
			return tls.getClientSessionContext();
		}
	}
}
