/*
 * Stand-in for the bank's HTTPS and file servers and for the customer's front-end relay (MBFE),
 * which can't be had here. It listens on 127.0.0.1 only, works in the folder it is given, and
 * serves:
 * - HTTPS (the bank) and plain HTTP (the relay) at /dcfirm: a signed body (Base64 CMS) is verified
 *   with the certificate it carries and unwrapped, a {SM2} password inside is decrypted; the config
 *   query gets the stand-in's SM2 public key, any other request a FOX reply whose STATUS tells
 *   whether the signature verified and which echoes its TRNUID. Replies are GBK.
 * - the file protocol, plain (the relay) and TLS (the bank): upload, download, heartbeat.
 * It also pushes notices and files to the customer's listener.
 */
package standin;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.MessageToMessageDecoder;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.util.AttributeKey;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import netbank.firm.base.GMUtils;
import netbank.firm.base.GzipUtil;
import netbank.firm.base.MD5Util;
import netbank.firm.decoder.MessageDecoder;
import netbank.firm.dispatcher.DecoderDispatcher;
import netbank.firm.encoder.MessageEncoder;
import netbank.firm.encoder.Object2Message;
import netbank.firm.handler.AbstractRequestFileHandler4SDK;
import netbank.firm.handler.AbstractResponseFileHandler4SDK;
import netbank.firm.model.AbstractMessage;
import netbank.firm.model.FileStaticRequest;
import netbank.firm.model.HeartbeatRequest;
import netbank.firm.model.HeartbeatResponse;
import netbank.firm.model.Message;
import netbank.firm.model.NotifyMessageRequest;
import netbank.firm.model.NotifyMessageResponse;
import netbank.firm.model.gmmodel.GmDownloadRequest;
import netbank.firm.model.gmmodel.GmFileStaticErrorResponse;
import netbank.firm.model.gmmodel.GmFileStaticRequest;
import netbank.firm.model.gmmodel.GmUploadRequest;
import netbank.firm.model.gmmodel.GmUploadResponse;
import netbank.firm.util.CibProfile;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.DefaultCMSSignatureAlgorithmNameGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class BankStandIn implements Closeable {
	public static final String PATH = "/dcfirm";
	public static final String NCID = "0000000001";
	public static final String TRUST_PASSWORD = Credentials.TRUST_PASSWORD;
	private static final Charset GBK = Charset.forName("GBK");
	private static final AttributeKey<String> SEND_FILE_PATH = AttributeKey.valueOf("sendFilePath");

	public final File dir;
	final Credentials credentials;
	private final HttpServer http;
	private final HttpsServer https;
	private final NioEventLoopGroup group = new NioEventLoopGroup(2);
	private final Channel fileServer;
	private final Channel fileServerTls;
	private final AtomicInteger ids = new AtomicInteger();

	/** The files kept by id, as uploaded. */
	public final Map<String, File> files = new ConcurrentHashMap<>();
	/** What the last HTTP(S) request carried, once unwrapped, and how its signature ended. */
	public volatile String lastContent;
	public volatile String lastSignature;
	public volatile String lastSignatureAlgorithm;
	public volatile String lastPassword;
	public volatile Map<String, List<String>> lastHeaders;
	/** What the last file request's signature covered: the file name or the file id. */
	public volatile String lastSignedFileRequest;
	public final AtomicInteger configQueries = new AtomicInteger();
	/** STATUS CODE of the config reply; null leaves the DCCONFIGQUERYTRNRS element out. */
	public volatile String configStatus = "0";
	/** When set, files this stand-in sends announce a digest that doesn't match. */
	public volatile boolean badDigest;

	public BankStandIn(File dir) throws Exception {
		this.dir = dir;
		credentials = new Credentials(dir);
		new File(dir, "files").mkdirs();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("bank", credentials.tlsKey.getPrivate(), Credentials.PASSWORD.toCharArray(),
				new X509Certificate[] { credentials.tlsCert });
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, Credentials.PASSWORD.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		for (HttpServer server : new HttpServer[] { http, https }) {
			server.createContext(PATH, this::handle);
			server.start();
		}
		fileServer = serve(null);
		fileServerTls = serve(SslContextBuilder.forServer(credentials.tlsKey.getPrivate(), credentials.tlsCert).build());
	}

	public String serviceUrl() {
		return "https://127.0.0.1:" + https.getAddress().getPort() + PATH;
	}

	public String relayUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
	}

	public int relayPort() {
		return ((InetSocketAddress) fileServer.localAddress()).getPort();
	}

	public int bankPort() {
		return ((InetSocketAddress) fileServerTls.localAddress()).getPort();
	}

	public File sslCertFile() {
		return credentials.sslCertFile;
	}

	/**
	 * The file kept under an id; an upload's last acknowledgement may reach the client before the
	 * file is kept, so this waits a little.
	 */
	public File kept(String id) throws InterruptedException {
		for (int i = 0; i < 50 && !files.containsKey(id); i++) {
			Thread.sleep(100);
		}
		return files.get(id);
	}

	public File customerCert() {
		return credentials.customerCert;
	}

	public File trustStore() {
		return credentials.trustStore;
	}

	public String sm2PublicKeyX() {
		return credentials.sm2X;
	}

	public String sm2PublicKeyY() {
		return credentials.sm2Y;
	}

	/**
	 * A profile for the bank at its HTTPS URL, signing with the .pfx file (sm2 for the .sm2 one).
	 */
	public CibProfile profile(boolean sm2) {
		CibProfile profile = new CibProfile(serviceUrl(), (sm2 ? credentials.sm2File : credentials.pfx).getPath(),
				Credentials.PASSWORD);
		profile.setSslCertFilePath(credentials.sslCertFile.getPath());
		profile.setBankHost("127.0.0.1");
		profile.setBankPort(bankPort());
		profile.setProxyHost("127.0.0.1");
		profile.setProxyPort(relayPort());
		profile.setNcid(NCID);
		return profile;
	}

	private void handle(HttpExchange exchange) throws java.io.IOException {
		byte[] reply;
		try (InputStream in = exchange.getRequestBody()) {
			String text = new String(readAll(in), StandardCharsets.UTF_8);
			lastHeaders = exchange.getRequestHeaders();
			String content = text;
			String signature = "unsigned";
			try {
				content = verify(text);
				signature = content == null ? "invalid" : "verified";
			} catch (Exception notSigned) {
				lastSignatureAlgorithm = null;
			}
			lastSignature = signature;
			lastContent = content;
			lastPassword = null;
			Matcher password = Pattern.compile("<USERPASS>\\{SM2\\}([0-9a-fA-F]+)</USERPASS>").matcher(content == null ? "" : content);
			if (password.find()) {
				lastPassword = new String(sm2Decrypt(Hex.decode(password.group(1))), StandardCharsets.UTF_8);
			}
			reply = reply(content == null ? "" : content, signature).getBytes(GBK);
		} catch (Exception e) {
			reply = e.toString().getBytes(GBK);
			exchange.sendResponseHeaders(500, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=GBK");
		exchange.sendResponseHeaders(200, reply.length);
		exchange.getResponseBody().write(reply);
		exchange.close();
	}

	private String reply(String content, String signature) {
		String trnuid = element(content, "TRNUID");
		String signOn = "<SIGNONMSGSRSV1><SONRS>" + status("verified".equals(signature) || "unsigned".equals(signature) ? "0" : "1",
				signature) + "</SONRS></SIGNONMSGSRSV1>";
		if (content.contains("<DCCONFIGQUERYTRNRQ>")) {
			configQueries.incrementAndGet();
			String body = configStatus == null ? "" : "<DCCONFIGQUERYTRNRS><TRNUID>" + trnuid + "</TRNUID>"
					+ status(configStatus, "0".equals(configStatus) ? "OK" : "配置查询失败")
					+ "<RSBODY><SM2_PUBLIC_KEY_X>" + credentials.sm2X + "</SM2_PUBLIC_KEY_X><SM2_PUBLIC_KEY_Y>" + credentials.sm2Y
					+ "</SM2_PUBLIC_KEY_Y></RSBODY></DCCONFIGQUERYTRNRS>";
			return "<FOX>" + signOn + "<SECURITIES_MSGSRSV1>" + body + "</SECURITIES_MSGSRSV1></FOX>";
		}
		return "<FOX>" + signOn + "<TRNUID>" + trnuid + "</TRNUID><MESSAGE>收到</MESSAGE></FOX>";
	}

	private static String status(String code, String message) {
		return "<STATUS><CODE>" + code + "</CODE><SEVERITY>" + ("0".equals(code) ? "INFO" : "ERROR") + "</SEVERITY><MESSAGE>"
				+ message + "</MESSAGE></STATUS>";
	}

	private static String element(String content, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">").matcher(content);
		return m.find() ? m.group(1) : "";
	}

	/**
	 * The signed content of a Base64 CMS SignedData, or null when its signature fails; an exception
	 * when the text is no such thing.
	 */
	String verify(String base64) throws Exception {
		CMSSignedData signed = new CMSSignedData(Base64.decode(base64.trim()));
		boolean ok = !signed.getSignerInfos().getSigners().isEmpty();
		for (SignerInformation signer : signed.getSignerInfos().getSigners()) {
			@SuppressWarnings("unchecked")
			X509CertificateHolder cert = (X509CertificateHolder) signed.getCertificates().getMatches(signer.getSID()).iterator().next();
			lastSignatureAlgorithm = new DefaultCMSSignatureAlgorithmNameGenerator().getSignatureName(
					signer.getDigestAlgorithmID(), signer.toASN1Structure().getDigestEncryptionAlgorithm());
			ok &= signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider("BC").build(cert));
		}
		return ok ? new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8) : null;
	}

	byte[] sm2Decrypt(byte[] cipher) throws Exception {
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		engine.init(false, credentials.sm2Private);
		return engine.processBlock(cipher, 0, cipher.length);
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		GzipUtil.copy(in, out);
		return out.toByteArray();
	}

	/** The codec of the file protocol, with the step that undoes what the client's encoders did. */
	private void codec(ChannelPipeline p) {
		p.addLast(new DecoderDispatcher(), new Unflag(), new MessageDecoder(), new MessageEncoder(), new Object2Message());
	}

	private Channel serve(final SslContext ssl) throws InterruptedException {
		return new ServerBootstrap().group(group).channel(NioServerSocketChannel.class)
				.childHandler(new ChannelInitializer<SocketChannel>() {
					@Override
					protected void initChannel(SocketChannel ch) {
						if (ssl != null) {
							ch.pipeline().addLast(ssl.newHandler(ch.alloc()));
						}
						codec(ch.pipeline());
						ch.pipeline().addLast(new FileServerHandler());
					}
				}).bind("127.0.0.1", 0).sync().channel();
	}

	/** Undoes the flags: inflates, SM2-decrypts, checks and strips the SM3 digest. */
	private class Unflag extends MessageToMessageDecoder<Message> {
		@Override
		protected void decode(ChannelHandlerContext ctx, Message msg, List<Object> out) throws Exception {
			byte[] body = msg.getBody();
			if ((msg.getFlags() & Message.FLAG_COMPRESSED) != 0) {
				body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
			}
			if ((msg.getFlags() & Message.FLAG_ENCRYPTED) != 0) {
				body = sm2Decrypt(body);
			}
			if ((msg.getFlags() & Message.FLAG_DIGEST) != 0) {
				byte[] data = Arrays.copyOf(body, body.length - 32);
				if (!Arrays.equals(GMUtils.sm3(data), Arrays.copyOfRange(body, body.length - 32, body.length))) {
					ctx.close();
					return;
				}
				body = data;
			}
			msg.setBody(body);
			msg.setFlags(0);
			out.add(msg);
		}
	}

	private class FileServerHandler extends ChannelInboundHandlerAdapter {
		@Override
		public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
			if (msg instanceof GmUploadRequest) {
				GmUploadRequest request = (GmUploadRequest) msg;
				checkSignature(request.getSignature());
				String id = "F" + System.currentTimeMillis() + ids.incrementAndGet();
				Receiver receiver = new Receiver(id);
				receiver.setPath(new File(dir, "files").getPath());
				ctx.pipeline().addLast(receiver);
				reply(ctx, new GmUploadResponse(id), request);
			} else if (msg instanceof GmDownloadRequest) {
				GmDownloadRequest request = (GmDownloadRequest) msg;
				checkSignature(request.getSignature());
				File kept = files.get(String.valueOf(request.getFileId()));
				if (kept == null) {
					reply(ctx, new GmFileStaticErrorResponse("文件不存在:" + request.getFileId()), request);
					return;
				}
				GzipUtil.gzip(kept.getPath());
				File gz = new File(kept.getPath() + ".gz");
				ctx.channel().attr(SEND_FILE_PATH).set(gz.getPath());
				Sender sender = new Sender();
				sender.setBlockSize(request.getBlockSize());
				sender.setStartBlockId(request.getStartNum());
				ctx.pipeline().addLast(sender);
				GmFileStaticRequest announce = announce(new GmFileStaticRequest(), gz, request.getFileName() + ".gz",
						request.getBlockSize(), true, GMUtils.sm3DigestGen(gz));
				announce.setFileId(request.getFileId());
				announce.setStartBlockId(request.getStartNum());
				reply(ctx, announce, request);
			} else if (msg instanceof HeartbeatRequest) {
				reply(ctx, new HeartbeatResponse(), (AbstractMessage) msg);
			} else {
				ctx.fireChannelRead(msg);
			}
		}

		private void checkSignature(String signature) throws Exception {
			if (signature != null) {
				lastSignedFileRequest = verify(signature);
			}
		}

		private void reply(ChannelHandlerContext ctx, AbstractMessage reply, AbstractMessage request) {
			reply.setNcid(request.getNcid());
			ctx.writeAndFlush(reply);
		}
	}

	private <T extends FileStaticRequest> T announce(T request, File file, String name, int blockSize, boolean compress, String md) {
		request.setNcid(NCID);
		request.setFileName(name);
		request.setFileLength((int) file.length());
		request.setBlockSize(blockSize);
		request.setStartBlockId(1);
		request.setFileFlag("D");
		request.setFileMd(badDigest ? "0" + md.substring(1) : md);
		request.setCompress(compress);
		return request;
	}

	/** Receives an uploaded file and keeps it under its id. */
	private class Receiver extends AbstractRequestFileHandler4SDK {
		private final String id;

		Receiver(String id) {
			this.id = id;
		}

		@Override
		protected void successHandler(String filePath) {
			files.put(id, new File(filePath));
		}

		@Override
		protected void failureHandler(String message) {
			LOG.warn("stand-in: upload " + id + " failed: " + message);
		}
	}

	/** Sends a file's blocks; done ends with "ok" or the failure's message. */
	private static class Sender extends AbstractResponseFileHandler4SDK {
		final CompletableFuture<String> done = new CompletableFuture<>();

		@Override
		protected void successHandler(String msg) {
			done.complete("ok");
		}

		@Override
		protected void failureHandler(String msg) {
			done.complete(msg);
		}

		@Override
		protected void timeOutHandler(String msg) {
			done.complete(msg);
		}
	}

	private Channel connect(String host, int port, final ChannelHandler last) throws InterruptedException {
		return new Bootstrap().group(group).channel(NioSocketChannel.class).handler(new ChannelInitializer<SocketChannel>() {
			@Override
			protected void initChannel(SocketChannel ch) {
				codec(ch.pipeline());
				ch.pipeline().addLast(last);
			}
		}).connect(host, port).sync().channel();
	}

	/**
	 * Pushes a notice to the customer's listener; returns the text of its reply.
	 */
	public String pushNotice(String host, int port, String text) throws Exception {
		final CompletableFuture<String> reply = new CompletableFuture<>();
		Channel ch = connect(host, port, new SimpleChannelInboundHandler<NotifyMessageResponse>() {
			@Override
			protected void channelRead0(ChannelHandlerContext ctx, NotifyMessageResponse msg) {
				reply.complete(msg.getMessage());
			}
		});
		NotifyMessageRequest request = new NotifyMessageRequest(text);
		request.setNcid(NCID);
		ch.writeAndFlush(request);
		try {
			return reply.get(10, TimeUnit.SECONDS);
		} finally {
			ch.close();
		}
	}

	/**
	 * Pushes a file to the customer's listener in 1024-byte blocks, with the plain messages (MD5) or
	 * the Gm ones (SM3), gzipped first when compress is set; returns "ok" or how it failed.
	 */
	public String pushFile(String host, int port, File file, String name, boolean gm, boolean compress) throws Exception {
		File send = file;
		if (compress) {
			GzipUtil.gzip(file.getPath());
			send = new File(file.getPath() + ".gz");
			name = name + ".gz";
		}
		Sender sender = new Sender();
		sender.setSendFile(send);
		sender.setBlockSize(1024);
		sender.setStartBlockId(1);
		Channel ch = connect(host, port, sender);
		// the sending side closes the channel before it reports how the transfer ended
		ch.closeFuture().addListener(f -> ch.eventLoop().execute(() -> sender.done.complete("closed")));
		ch.writeAndFlush(gm ? announce(new GmFileStaticRequest(), send, name, 1024, compress, GMUtils.sm3DigestGen(send))
				: announce(new FileStaticRequest(), send, name, 1024, compress, MD5Util.md5Digest(send)));
		return sender.done.get(30, TimeUnit.SECONDS);
	}

	@Override
	public void close() {
		http.stop(0);
		https.stop(0);
		fileServer.close();
		fileServerTls.close();
		group.shutdownGracefully(0, 1, TimeUnit.SECONDS).syncUninterruptibly();
	}

	/**
	 * Starts the stand-in on a folder (the first argument, or a new temporary one) and prints the
	 * settings a caller needs.
	 */
	public static void main(String[] args) throws Exception {
		File dir = args.length > 0 ? new File(args[0]) : Files.createTempDirectory("bank-standin").toFile();
		BankStandIn bank = new BankStandIn(dir);
		System.out.println("folder                " + dir.getAbsolutePath());
		System.out.println("serviceUrl (bank)     " + bank.serviceUrl());
		System.out.println("serviceUrl (relay)    " + bank.relayUrl());
		System.out.println("bank.host/bank.port   127.0.0.1 " + bank.bankPort());
		System.out.println("proxy.host/proxy.port 127.0.0.1 " + bank.relayPort());
		System.out.println("sslCertFilePath       " + bank.sslCertFile());
		System.out.println("javax.net.ssl.trustStore " + bank.trustStore() + " (password " + Credentials.TRUST_PASSWORD + ")");
		System.out.println("certFilePath          " + bank.credentials.pfx + " or " + bank.credentials.sm2File);
		System.out.println("certPassword          " + Credentials.PASSWORD);
		System.out.println("ncid                  " + NCID);
		System.out.println("bank SM2 key X/Y      " + bank.sm2PublicKeyX() + " / " + bank.sm2PublicKeyY());
		Thread.currentThread().join();
	}
}
