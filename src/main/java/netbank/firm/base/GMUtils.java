/*
 * Gives SM3 hashes of a file or a byte array and SM2 public-key encryption on the sm2p256v1 curve.
 * The file hash reuses MD5Util's streaming loop with an SM3 digest. The encrypting method builds
 * the key point from hex coordinates on each call.
 */
package netbank.firm.base;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.gm.GMNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.engines.SM2Engine;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.jcajce.provider.digest.SM3;

/**
 * SM3 digests and SM2 encryption (C1C3C2) under the bank's public key.
 */
public class GMUtils {
	public static final X9ECParameters SM2_CURVE = GMNamedCurves.getByName("sm2p256v1");
	public static final ECDomainParameters SM2_DOMAIN = new ECDomainParameters(SM2_CURVE.getCurve(),
			SM2_CURVE.getG(), SM2_CURVE.getN(), SM2_CURVE.getH());

	/**
	 * Returns 64 lowercase hex characters: the 32-byte SM3 digest of the file's bytes.
	 */
	public static String sm3DigestGen(File file) throws Exception {
		return MD5Util.hexDigest(file, new SM3.Digest());
	}

	public static byte[] sm3(byte[] data) {
		SM3Digest digest = new SM3Digest();
		digest.update(data, 0, data.length);
		byte[] out = new byte[digest.getDigestSize()];
		digest.doFinal(out, 0);
		return out;
	}

	/**
	 * @param x the public key's X coordinate in hex
	 * @param y the public key's Y coordinate in hex
	 */
	public static byte[] sm2Encrypt(byte[] data, String x, String y) throws Exception {
		ECPublicKeyParameters key = new ECPublicKeyParameters(SM2_CURVE.getCurve().createPoint(
				new BigInteger(x, 16), new BigInteger(y, 16)), SM2_DOMAIN);
		SM2Engine engine = new SM2Engine(SM2Engine.Mode.C1C3C2);
		// A fresh SecureRandom on each call makes the ciphertext differ even for the same input.
		// The output is C1, then the 32-byte hash C3, then C2 as long as the data, so 16 bytes
		// encrypt to 113.
		engine.init(true, new ParametersWithRandom(key, new SecureRandom()));
		return engine.processBlock(data, 0, data.length);
	}
}
