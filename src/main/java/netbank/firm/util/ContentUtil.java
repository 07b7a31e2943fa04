package netbank.firm.util;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpVersion;

import java.net.URI;
import java.nio.charset.StandardCharsets;

import netbank.firm.base.GMUtils;
import netbank.firm.config.Config;
import netbank.firm.config.SystemTypeEnum;
import netbank.firm.server.dto.QueryDcConfigResponseBean;
import netbank.firm.server.service.ConfigService;

import org.apache.commons.lang.StringUtils;
import org.bouncycastle.util.encoders.Hex;

/**
 * Builds what goes to the bank: the encrypted password, the signed Netty request, the system type.
 */
public class ContentUtil {

	public static Integer getSystemTypeCode() {
		// Uses the JVM's bitness (e.g. "64"), not the operating system's.
		return SystemTypeEnum.getEnumByBitName(System.getProperty("sun.arch.data.model")).getCode();
	}

	/**
	 * The text between USERPASS tags becomes {SM2} and the hex SM2 ciphertext of it under the bank's
	 * key; content without that element comes back unchanged.
	 */
	public static String encryptPassword(String content, CibProfile profile) throws Exception {
		// Only the first start tag and the first end tag are used. A missing tag, or an end before
		// the start, leaves the content unchanged.
		int start = content.indexOf(Constant.PWD_START_TABLE);
		int end = content.indexOf(Constant.PWD_END_TABLE);
		if (start < 0 || end < start) {
			return content;
		}
		// The key is fetched only when a password is present, so content without one triggers no
		// config query.
		loadBankKey(profile);
		// Both tags stay; only the text between them is replaced. n UTF-8 bytes become SM2_PREFIX
		// plus 2*(n+97) hex characters, so an 8-byte password gives 210.
		start += Constant.PWD_START_TABLE.length();
		Config config = Config.getInstance();
		byte[] cipher = GMUtils.sm2Encrypt(content.substring(start, end).getBytes(StandardCharsets.UTF_8),
				config.getSm2PublicKeyX(), config.getSm2PublicKeyY());
		return content.substring(0, start) + Constant.SM2_PREFIX + Hex.toHexString(cipher) + content.substring(end);
	}

	/**
	 * Loads the bank's SM2 key through the config query when Config holds none, and starts the task
	 * that keeps it fresh.
	 */
	public static synchronized void loadBankKey(CibProfile profile) throws Exception {
		Config config = Config.getInstance();
		if (StringUtils.isNotEmpty(config.getSm2PublicKeyX()) && StringUtils.isNotEmpty(config.getSm2PublicKeyY())) {
			return;
		}
		QueryDcConfigResponseBean.ResponseBody body = ConfigService.queryConfig(profile);
		config.setSm2PublicKeyX(body.getSm2PublicKeyX());
		config.setSm2PublicKeyY(body.getSm2PublicKeyY());
		Config.startTask(profile);
	}

	/**
	 * A POST to the URI's path whose body is the signed content, with the headers of
	 * MessageServiceHandler.postData_noMBFE.
	 */
	public static DefaultFullHttpRequest buildRequestBean(String content, URI uri, CibProfile profile) throws Exception {
		CFCASignature signature = new CFCASignature();
		signature.setProfile(profile);
		byte[] body = signature.signature(content).getBytes(StandardCharsets.UTF_8);
		// An empty path becomes "/"; the raw query is appended still encoded.
		String path = StringUtils.isEmpty(uri.getRawPath()) ? "/" : uri.getRawPath();
		DefaultFullHttpRequest request = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.POST,
				uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery(), Unpooled.wrappedBuffer(body));
		// CR, LF and tab become spaces, so no property value can split the User_Agent header.
		String pattern = "\\r\\n|\\r|\\n|\\t";
		StringBuilder userAgent = new StringBuilder();
		for (String key : new String[] { "java.vm.info", "java.version", "os.name", "os.version", "os.arch",
				"user.country", "user.language" }) {
			// A missing property adds an empty segment, so there are always seven segments joined
			// by "; ".
			userAgent.append(userAgent.length() == 0 ? "" : "; ").append(System.getProperty(key, "").replaceAll(pattern, " "));
		}
		HttpHeaders headers = request.headers();
		// Port -1 means the URI names none, so Host is the bare host.
		headers.set("Host", uri.getPort() == -1 ? uri.getHost() : uri.getHost() + ":" + uri.getPort());
		headers.set("DClient-Version", "CFCA-V3");
		headers.set("Soft-Version", Constant.CLIENT_VERSION);
		headers.set("Content-Type", "text/xml; charset=GB18030");
		// Asks the server to close the connection after this reply.
		headers.set("Connection", "Close");
		headers.set("Intensoft-Sign", "PKCS12");
		headers.set("ONE_STEP", "YES");
		headers.set("Entrust-Client", "SOFT_CERT");
		headers.set("User_Agent", userAgent.toString());
		headers.set("Mac_Addr", MacUtil.getLocalMac());
		headers.set("CPU_Info", CpuUtil.getCpuId());
		// The byte count of the UTF-8 body, not the character count. Each Chinese character counts
		// 3.
		headers.set("Content-Length", body.length);
		return request;
	}
}
