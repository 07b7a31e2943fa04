/*
 * Sends request messages to the service URL held in a CibProfile and returns the response body. It
 * uses one of three routes: a plain HttpClient POST, a signed POST over a GMTLSV1.1 context built
 * with the BCJSSE provider, or a Netty channel whose response handler completes a promise the
 * caller waits on. isConnectable only opens and closes a connection to the same URL. Every method
 * reads the profile, so it must first be set through the constructor or setProfile. Each logged
 * request has the contents of its USERPASS tags masked.
 */
package netbank.firm.handler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.util.AttributeKey;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import netbank.firm.dispatch.CibDispatcher;
import netbank.firm.service.MessageService;
import netbank.firm.util.CFCASignature;
import netbank.firm.util.ChannelUtil;
import netbank.firm.util.CibProfile;
import netbank.firm.util.Constant;
import netbank.firm.util.ContentUtil;
import netbank.firm.util.CpuUtil;
import netbank.firm.util.MacUtil;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报文传送服务处理(HTTP协议) .
 */
public class MessageServiceHandler implements MessageService {

	private static Logger log = LoggerFactory.getLogger(MessageServiceHandler.class);
	
	/**
	 * This is null after the no-argument constructor, and every call below then fails until
	 * setProfile supplies one.
	 */
	private CibProfile profile;
	public MessageServiceHandler() {}
	
	public MessageServiceHandler(CibProfile profile) {
		this.profile = profile;
	}
	
	public void setProfile(CibProfile profile) {
		this.profile = profile;
	}
	
	@Override
	public CibProfile getProfile() {
		return profile;
	}

	@Override
	public boolean isConnectable() {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(profile.getServiceUrl());
			conn = (HttpURLConnection) url.openConnection();
			// Timeouts are in milliseconds: 10 seconds to connect and 15 seconds to read.
			conn.setConnectTimeout(10*1000);
			conn.setReadTimeout(15*1000);
			// This applies only to an HTTPS URL with a certificate path configured, in which case
			// the server must verify against that single certificate. Otherwise the JVM's default
			// trust applies.
			if( conn instanceof HttpsURLConnection && StringUtils.isNotEmpty(profile.getSslCertFilePath())){
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// A KeyStore must be loaded before entries can be set, and loading null creates an
				// empty store.
				trustStore.load(null, null);
				trustStore.setCertificateEntry("ca1", ChannelUtil.getCertificate(profile.getSslCertFilePath()));
				TrustManagerFactory trustMgrFact = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustMgrFact.init(trustStore);
		        SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustMgrFact.getTrustManagers(), null);
		        HttpsURLConnection httpsConn = (HttpsURLConnection)conn;
				httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
	        }
			// Success means only that the connection, including any TLS handshake, was opened. No
			// request is sent and no status is checked.
			conn.connect();
			return true;
		} catch (Exception e) {
			log.error("联通["+profile.getServiceUrl()+"]检查错误", e);
		} finally {
	        if(conn!=null){
	        	conn.disconnect();
	        }
		}
		return false;
	}
	@Override
	public String postData_noMBFE(String content) throws Exception {
		if( StringUtils.isEmpty(content) ){
			throw new Exception("Request content can not empty or null.");
		}
		// The masked copy is taken before the password is encrypted, so the logs hold neither
		// form. For example, <USERPASS>abc</USERPASS> is logged as <USERPASS>******</USERPASS>.
		String logContent = content.replaceAll("<USERPASS>\\S*</USERPASS>", "<USERPASS>******</USERPASS>");
		//对报文明文密码进行加密
		content = ContentUtil.encryptPassword(content, profile);
		
		// The trust store holds only the configured certificate, so the server's chain must verify
		// against it.
		KeyStore trustStore = KeyStore.getInstance("JKS");  
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca1", ChannelUtil.getCertificate(profile.getSslCertFilePath()));
        
        // The BCJSSE provider must be registered; otherwise getInstance throws
        // NoSuchProviderException. This happens outside the try block, so the request is not
        // logged.
        TrustManagerFactory trustMgrFact = TrustManagerFactory.getInstance("PKIX", "BCJSSE");  
        trustMgrFact.init(trustStore);
        // GMTLSV1.1 must be a protocol the installed providers offer, or getInstance throws
        // NoSuchAlgorithmException.
        SSLContext ctx = SSLContext.getInstance("GMTLSV1.1");
        ctx.init(null, trustMgrFact.getTrustManagers(), null);
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(ctx);  
        // A new client is built for every call and closed in the finally block, so its connections
        // do not outlive the call.
        CloseableHttpClient httpclient = HttpClients.custom().setSSLSocketFactory(sslsf).setMaxConnTotal(10).build();
        
        String responseBody;
		try {
			// The profile timeout is in seconds and covers both connecting and socket reads; for
			// example, 30 becomes 30000 ms.
			RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(profile.getTimeOut()*1000).setConnectTimeout(profile.getTimeOut()*1000).build();
			HttpPost httpPost = new HttpPost(profile.getServiceUrl());
			httpPost.setConfig(requestConfig);
			
			CFCASignature signature = new CFCASignature();
			signature.setProfile(profile);
			// The signed form of the content, not the content itself, becomes the request body.
			String signedData = signature.signature(content);
			if(log.isDebugEnabled()){
				log.debug("签名源数据[" + logContent + "],\r\n签名数据["+ signedData +"]");
			}
			
			//User_Agent 各项替换换行符和制表符
			String pattern = "\\r\\n|\\r|\\n|\\t";  
			
			String macAddress = MacUtil.getLocalMac(); 
			String cpuId = CpuUtil.getCpuId();
			// Standard JVM properties; user.country is absent where the locale names no country,
			// so it falls back to an empty value.
			String javaVmInfo = System.getProperty("java.vm.info").replaceAll(pattern, " ");
			String javaVersion = System.getProperty("java.version").replaceAll(pattern, " ");
			String osName = System.getProperty("os.name").replaceAll(pattern, " ");
			String osVersion = System.getProperty("os.version").replaceAll(pattern, " ");
			String osArch = System.getProperty("os.arch").replaceAll(pattern, " ");
			String userCountry = System.getProperty("user.country", "").replaceAll(pattern, " ");
			String userLanguage = System.getProperty("user.language").replaceAll(pattern, " ");
			
			httpPost.setHeader("DClient-Version", "CFCA-V3");
			httpPost.setHeader("Soft-Version", Constant.CLIENT_VERSION);
			httpPost.setHeader("Content-Type", "text/xml; charset=GB18030");
			httpPost.setHeader("Connection", "Close");
			httpPost.setHeader("Intensoft-Sign", "PKCS12");
			httpPost.setHeader("ONE_STEP", "YES");
			httpPost.setHeader("Entrust-Client", "SOFT_CERT");
			httpPost.setHeader("User_Agent", javaVmInfo+"; "+ javaVersion+"; " + osName+"; "+osVersion+"; "+osArch+"; "+userCountry+"; "+userLanguage);
			httpPost.setHeader("Mac_Addr", macAddress);
			httpPost.setHeader("CPU_Info", cpuId);
			
			StringEntity stringEntity = new StringEntity(signedData, Consts.UTF_8);
			stringEntity.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(stringEntity);
			CloseableHttpResponse response = httpclient.execute(httpPost);

			StatusLine statusLine = response.getStatusLine();
		    // Every status of 300 or more, redirects included, fails the call. For example, a 302
		    // becomes an HttpResponseException carrying 302 and its reason phrase.
		    if (statusLine.getStatusCode() >= 300) {
		        throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
		    }
		    
			HttpEntity entity = response.getEntity(); 
			responseBody = EntityUtils.toString(entity);
			log.info("客户端请求报文[\r\n" + logContent + "\r\n], 银行端响应报文[\r\n" + responseBody + "\r\n]");
			EntityUtils.consume(entity);
		} catch (Exception e) {
			// The same exception is rethrown after logging, so callers see its original type.
			log.error("客户端请求报文\r\n" + logContent + "\r\n,发生错误.\r\nerror:" + e.getMessage());
			throw e;
		} finally {
			httpclient.close();
		}
		return responseBody;
	}

	@Override
	public String postDataNoMBFEByNetty(String content) throws Exception {
		if( StringUtils.isEmpty(content) ){
			throw new Exception("Request content can not empty or null.");
		}
		String logContent = content.replaceAll("<USERPASS>\\S*</USERPASS>", "<USERPASS>******</USERPASS>");
		log.info("客户端请求报文\r\n{}", logContent);
		//对报文明文密码进行加密
		content = ContentUtil.encryptPassword(content, profile);
		
		String response = "";
		
		// A one-thread event loop is created for each call and shut down in the finally block, so
		// its thread does not outlive the call.
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		try{
			Channel channel = CibDispatcher.connectRemoteServer(group,
					profile);

			DefaultFullHttpRequest fullHttpRequest = ContentUtil.buildRequestBean(
					content, new URI(profile.getServiceUrl()), profile);

			// sync() below blocks until this promise completes, and the response handler added
			// next is the only other holder of it.
			DcfirmChannelPromise promise = new DcfirmChannelPromise(channel);
			// It is added before the request is written so that no reply can arrive ahead of its
			// handler.
			channel.pipeline().addLast(
					"responseHandler",
					new CibOnlineServerBackendHandler(profile, promise));
			// A failed write is fired into the pipeline as an exception instead of being dropped.
			channel.writeAndFlush(fullHttpRequest).addListener(
					ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);

			promise.sync();

			if (!promise.isSuccess()) {
				throw new Exception(promise.cause());
			}

			// AttributeKey.valueOf returns the same key for the same name, so this reads the value
			// stored on the channel under RESPONSE_CONTENT_KEY. It is null if nothing was stored.
			AttributeKey<String> ak = AttributeKey
					.valueOf("RESPONSE_CONTENT_KEY");
			response = channel.attr(ak).get();
			log.info("客户端请求报文[\r\n" + logContent + "\r\n], 银行端响应报文[\r\n"+ response + "\r\n]");
		} catch (Exception e) {
			log.error("客户端请求报文\r\n" + logContent + "\r\n,发生错误.\r\nerror:" + e.getMessage());			
			throw e;
		}finally {
			// Shutdown is requested but not awaited, so the method returns without waiting for the
			// loop to stop.
			group.shutdownGracefully();
		}
		return response;
	}
	
	/**
	 * This is the plain route: the content goes out unsigned, with its password left as is, no
	 * extra headers and the JVM's default TLS trust.
	 */
	@Override
	public String postData(String content) throws Exception {
		if( StringUtils.isEmpty(content) ){
			throw new Exception("Request content can not empty or null.");
		}
		String logContent = content.replaceAll("<USERPASS>\\S*</USERPASS>", "<USERPASS>******</USERPASS>");
		CloseableHttpClient httpclient = HttpClients.custom().setMaxConnTotal(10).build();
        String responseBody;
		try {
			RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(profile.getTimeOut()*1000).setConnectTimeout(profile.getTimeOut()*1000).build();
			HttpPost httpPost = new HttpPost(profile.getServiceUrl());
			httpPost.setConfig(requestConfig);
			StringEntity stringEntity = new StringEntity(content, Consts.UTF_8);
			stringEntity.setContentType("application/x-www-form-urlencoded");
			httpPost.setEntity(stringEntity);
			CloseableHttpResponse response = httpclient.execute(httpPost);

			StatusLine statusLine = response.getStatusLine();
		    if (statusLine.getStatusCode() >= 300) {
		        throw new HttpResponseException(statusLine.getStatusCode(), statusLine.getReasonPhrase());
		    }
		    
			HttpEntity entity = response.getEntity(); 
			responseBody = EntityUtils.toString(entity);
			log.info("客户端请求报文[\r\n" + logContent + "\r\n], 银行端响应报文[\r\n" + responseBody + "\r\n]");
			EntityUtils.consume(entity);
		} catch (Exception e) {
			log.error("客户端请求报文\r\n" + logContent + "\r\n,发生错误.\r\nerror:" + e.getMessage());
			throw e;
		} finally {
			httpclient.close();
		}
		return responseBody;
	}
}
