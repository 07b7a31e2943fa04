package netbank.firm.file;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the names that start with the given prefix.
 */
public class FileFilter implements FilenameFilter {
	private String prefix;

	public FileFilter(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public boolean accept(File dir, String name) {
		// Case-sensitive prefix match; a null prefix throws NullPointerException on each call.
		return name.startsWith(prefix);
	}
}
