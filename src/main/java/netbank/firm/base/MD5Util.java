/*
 * Hashes a file with MD5, or with any MessageDigest given to the package-private helper. It reads
 * the file in 8 KB chunks and returns lowercase hex.
 */
package netbank.firm.base;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.bouncycastle.util.encoders.Hex;

/**
 * MD5 digest of a file as lowercase hex.
 */
public class MD5Util {

	public static String md5Digest(File file) throws Exception {
		return hexDigest(file, MessageDigest.getInstance("MD5"));
	}

	/**
	 * Shared with GMUtils, which passes an SM3 digest.
	 */
	static String hexDigest(File file, MessageDigest digest) throws Exception {
		try (InputStream in = new FileInputStream(file)) {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
		}
		return Hex.toHexString(digest.digest());
	}
}
