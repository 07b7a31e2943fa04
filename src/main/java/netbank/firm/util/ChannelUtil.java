/*
 * Builds client-side Netty SslHandlers for connections to the bank. In SM mode it uses the
 * BouncyCastle JSSE provider and trusts a root certificate read from the profile's SSL certificate
 * file; otherwise it uses the JDK's default TLS setup. getSslHandler chooses the mode, creates a
 * handler bound to the bank host and port, and sets a 60-second handshake timeout. It also stores
 * the handshake future on the channel under the attribute name "SSL_FUTURE_KEY" so other code can
 * wait for the handshake.
 */
package netbank.firm.util;

import io.netty.channel.Channel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;

import java.io.ByteArrayInputStream;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import netbank.firm.dispatch.SslTypeEnum;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChannelUtil {

	private static Logger log = LoggerFactory.getLogger(ChannelUtil.class);

	/**
	 * SM ssl支持<br>
	 * 初始化 SSLContext<br>
	 * @param sslCerFilePath  ssl证书文件路径
	 * @throws Exception
	 */
	public static SslContext smSslContextMaker(String sslCerFilePath) throws Exception {
       // A new SslContext is built on every call; nothing is cached.
       return getBuilder(sslCerFilePath).build();
	}

	private synchronized static SslContextBuilder getBuilder(String sslCerFilePath) throws Exception{

		CertificateFactory certificateFactory;
		// Asking for the "BC" provider by name throws if it is not registered, which is why
		// getSslHandler calls CertUtil.addProviders first.
		certificateFactory = CertificateFactory.getInstance("X.509", "BC");
		String certContent = CertUtil.getCertData(sslCerFilePath);
		X509Certificate[] x509Certificates = new X509Certificate[2];

		// The file body is decoded from Base64 into DER bytes before parsing.
		x509Certificates[0] = (X509Certificate) certificateFactory.generateCertificate(new ByteArrayInputStream(Base64.decode(certContent)));
		log.info("GM root cert has been created.");
		SslContextBuilder sslContextBuilder = SslContextBuilder.forClient();
		// Uses Netty's JDK engine type but takes the SSLContext from the BCJSSE provider.
		sslContextBuilder.sslProvider(SslProvider.JDK).sslContextProvider(Security.getProvider("BCJSSE"));
		// Only trust anchors are configured; no client key is given to the builder.
		sslContextBuilder.trustManager(x509Certificates);
		return sslContextBuilder;
	}

	/**
	 * 获取Java证书<br>
	 * @param sslCerFilePath  ssl证书
	 * @return
	 * @throws Exception
	 */
	public static synchronized Certificate getCertificate(String sslCerFilePath)throws Exception {

		// Registers the providers itself, so getCertificate works without a prior addProviders
		// call.
		if (Security.getProvider("BC") == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		if (Security.getProvider("BCJSSE") == null) {
			Security.addProvider(new BouncyCastleJsseProvider("BC"));
		}
		String certContent = CertUtil.getCertData(sslCerFilePath);
		CertificateFactory certificateFactory;
		certificateFactory = CertificateFactory.getInstance("X.509", "BC");
		return certificateFactory.generateCertificate(new ByteArrayInputStream(Base64.decode(certContent)));
	}

	/**
	 * 构建SslHandler
	 * @param ch
	 * @param sslTypeEnum
	 * @param profile
	 * @return
	 * @throws Exception
	 */
	public static SslHandler getSslHandler(Channel ch, SslTypeEnum sslTypeEnum, CibProfile profile) throws Exception{
		// Uses the profile's bank host and port as the peer.
		return getSslHandler(ch,sslTypeEnum,profile,profile.getBankHost(),profile.getBankPort());
	}
	/**
	 * 构建SslHandler
	 * @param ch
	 * @param sslTypeEnum
	 * @param profile
	 * @param bankHost
	 * @param bankPort
	 * @return
	 * @throws Exception
	 */
	public static SslHandler getSslHandler(Channel ch, SslTypeEnum sslTypeEnum, CibProfile profile,String bankHost, int bankPort) throws Exception {
        SslContext sslCtx;
        // A null type fails this equals check and takes the default-TLS branch.
        if(SslTypeEnum.SM.equals(sslTypeEnum)){
            log.info("GM ssl is chosen.");
            CertUtil.addProviders();
            sslCtx = ChannelUtil.smSslContextMaker(profile.getSslCertFilePath());
        }else{
            log.info("Inter ssl is chosen.");
            // With no trust manager set, the builder falls back to the JVM's default trust store.
            sslCtx = SslContextBuilder.forClient()
                    .sslProvider(SslProvider.JDK).build();
        }
        // The host and port are passed to the SSLEngine as the peer address.
        SslHandler sslHandler = sslCtx.newHandler(ch.alloc(), bankHost, bankPort);
        // If the handshake has not finished after 60 seconds, it fails and the handshake future
        // completes with an error.
        sslHandler.setHandshakeTimeout(60,TimeUnit.SECONDS);
        // 在执行SSL/TLS握手过程时存储回调信息的AttributeKey对象，可以用于从通道的属性中获取相应的Future对象。
        AttributeKey<Future<Channel>> sslFutureKey = AttributeKey.valueOf("SSL_FUTURE_KEY");
        // 返回与指定Channel关联的属性对象Attribute
        Attribute<Future<Channel>> sslFutureValue = ch.attr(sslFutureKey);
        // AttributeKey.valueOf returns the same key for the same name, so any code that asks for
        // "SSL_FUTURE_KEY" reads this future.
        sslFutureValue.set(sslHandler.handshakeFuture());

        return sslHandler;
    }

}
