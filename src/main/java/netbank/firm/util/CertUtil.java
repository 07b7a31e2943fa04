/*
 * Reads a text certificate file into one string made of its body lines, and registers the
 * BouncyCastle JCE and JSSE providers at most once per JVM.
 */
package netbank.firm.util;

import io.netty.handler.ssl.SslContextBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jsse.provider.BouncyCastleJsseProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertUtil {
    private static Logger log = LoggerFactory.getLogger(CertUtil.class);
    private static SslContextBuilder sslContextBuilder;

    /**
     * 获取证书内容的Base64编码<br>
     *
     * @param filePath 证书文件路径
     * @return 证书文件全部内容（除头尾部分）
     * @throws Exception
     */
    public static String getCertData(String filePath) throws Exception{
        File certFile = new File(filePath);
        // A missing file returns an empty string instead of throwing.
        if (!certFile.exists()) {
            return "";
        }
        String certContent = "";
        BufferedReader certIn = null;
        String line;
        try {
            certIn = new BufferedReader(new FileReader(certFile));
            while ((line = certIn.readLine()) != null) {
                // Drops any line containing "BEGIN" or "END" and joins the rest without newlines.
                // A file with a header line, two body lines and a footer line yields just the two
                // body lines concatenated.
                if ((line.contains("BEGIN")) || (line.contains("END"))){
                    continue;
                }
                certContent = certContent + line;
            }
        } catch (IOException e) {
            // Read errors are only logged, so the content read up to that point is returned.
            log.error("Exception occurred when read cert file.");
        }finally {
        	if (certIn !=null) {
        		certIn.close();
        	}
        }
        return certContent;
    }

    /**
     * 判断并安全增加Provider<br>
     * @throws Exception
     */
    public static void addProviders() throws Exception{
        try {
            // Providers are looked up by name so repeated calls add nothing new. BC is added first
            // because the JSSE provider is built on the "BC" provider.
            if (Security.getProvider("BC") == null) {
                Security.addProvider(new BouncyCastleProvider());
            }
            if (Security.getProvider("BCJSSE") == null) {
                Security.addProvider(new BouncyCastleJsseProvider("BC"));
            }
        } catch (Exception e) {
            log.error("Providers added with error.");
            throw new Exception("Providers added with error.");
        }
    }
}
