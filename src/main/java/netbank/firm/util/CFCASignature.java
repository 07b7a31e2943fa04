/*
 * Produces an attached PKCS#7 signature over the UTF-8 bytes of a string, using the private key
 * and certificate read from the profile's certificate file. The file extension selects the scheme:
 * "pfx" signs with SHA-256 with RSA, and "sm2" signs with SM3 with SM2. A static block initializes
 * the CFCA JCrypto software library once per class load and opens the shared session that every
 * signature call uses; if that fails, the error is only logged. setProfile must be called before
 * signature.
 */
package netbank.firm.util;

import cfca.sadk.lib.crypto.JCrypto;
import cfca.sadk.lib.crypto.Session;
import cfca.sadk.util.KeyUtil;
import cfca.sadk.util.Signature;
import cfca.sadk.x509.certificate.X509Cert;

import java.security.PrivateKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CFCASignature {
    private static Logger log = LoggerFactory.getLogger(CFCASignature.class);

    private CibProfile profile;
    // CFCA 支持
    private static Session session = null;
    private static final String DOT = ".";
    private static final String PFX_EXT_NAME = "pfx";
    private static final String SM2_EXT_NAME = "sm2";

    static {

        try {
            JCrypto jcrypto = JCrypto.getInstance();
            jcrypto.initialize("JSOFT_LIB", null);
            session = jcrypto.openSession("JSOFT_LIB");
        } catch (Exception e) {
            log.error("初始化CFCA签名加密库失败",e);
        }
    }

    public String signature(String sourceData) throws Exception{
        if (sourceData == null){
            throw new Exception("Signature source data is is null");
        }
        // A path with no dot gives an empty extension and ends in the "Error cert file" exception
        // below.
        String certFileType = extName(profile.getCertFilePath());
        try {
            // The match ignores case, so "client.PFX" is also treated as a PFX file.
            if (PFX_EXT_NAME.equalsIgnoreCase(certFileType)){
                // The key and certificate are read from the same file with the same password on
                // every call; nothing is cached between signatures.
                PrivateKey privateKey = KeyUtil.getPrivateKeyFromPFX(profile.getCertFilePath(),
                        profile.getCertPassword());
                X509Cert cert = cfca.sadk.util.CertUtil.getCertFromPFX(profile.getCertFilePath(),
                        profile.getCertPassword());
                Signature sigUtil = new Signature();
                byte[] signature = sigUtil.p7SignMessageAttach("sha256WithRSAEncryption", sourceData.getBytes("UTF8"),
                        privateKey, cert, session);
                return new String(signature, "UTF-8");
            }else if (certFileType.equalsIgnoreCase(SM2_EXT_NAME)){
                PrivateKey privateKey = KeyUtil.getPrivateKeyFromSM2(profile.getCertFilePath(),
                        profile.getCertPassword());
                // The SM2 certificate is read from the file without the password, which is needed
                // only for the private key.
                X509Cert cert = cfca.sadk.util.CertUtil.getCertFromSM2(profile.getCertFilePath());
                Signature sigUtil = new Signature();
                byte[] signature = sigUtil.p7SignMessageAttach("sm3WithSM2Encryption", sourceData.getBytes("UTF8"),
                        privateKey, cert, session);
                return new String(signature, "UTF-8");
            }else {
                throw new Exception("Error cert file :" + profile.getCertFilePath());
            }
        } catch (Exception e) {
            log.error("signature error",e);
            throw e;
        }
    }

    public CibProfile getProfile() {
        return profile;
    }

    public void setProfile(CibProfile profile) {
        this.profile = profile;
    }

    /**
     * Returns the text after the last dot. For example, "keys/client.v2.pfx" gives "pfx", "client"
     * gives "", and null gives null.
     */
    private static String extName(String fileName) {
        if (fileName == null) {
            return null;
        } else {
            int index = fileName.lastIndexOf(".");
            return index == -1 ? "" : fileName.substring(index + 1);
        }
    }
}
