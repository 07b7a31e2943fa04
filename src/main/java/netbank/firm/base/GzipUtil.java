/*
 * Compresses or expands whole files with gzip through one shared copy loop. Each method opens its
 * two streams with try-with-resources, so closing them writes the gzip trailer and frees both
 * files.
 */
package netbank.firm.base;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * gzip of whole files: gzip writes path + ".gz", gunzip writes the path without its ".gz".
 */
public class GzipUtil {

	public static void gzip(String path) throws Exception {
		try (InputStream in = new FileInputStream(path);
				OutputStream out = new GZIPOutputStream(new FileOutputStream(path + ".gz"))) {
			copy(in, out);
		}
	}

	public static void gunzip(String path) throws Exception {
		String target = path.endsWith(".gz") ? path.substring(0, path.length() - 3) : path;
		try (InputStream in = new GZIPInputStream(new FileInputStream(path));
				OutputStream out = new FileOutputStream(target)) {
			copy(in, out);
		}
	}

	public static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		int n;
		// read returns -1 at the end of the stream. The loop neither flushes nor closes, which
		// leaves that to the caller.
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
	}
}
