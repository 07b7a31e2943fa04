package netbank.firm.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * This machine's CPU id, for the request headers.
 */
public class CpuUtil {

	/**
	 * The processor id the OS reports (wmic on Windows, dmidecode elsewhere); empty when it tells
	 * none.
	 */
	public static String getCpuId() {
		// With os.name unset the default "" applies, and the machine counts as not Windows.
		boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
		String[] command = windows ? new String[] { "wmic", "cpu", "get", "ProcessorId" }
				: new String[] { "dmidecode", "-t", "processor" };
		try {
			// Merging stderr into stdout means a single reader drains both, so an error message is
			// read as a line like any other.
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (!windows && line.startsWith("ID:")) {
						// dmidecode prints the id as spaced byte pairs; spaces are dropped, e.g.
						// "ID: A1 B2" gives "A1B2".
						return line.substring(3).replace(" ", "");
					}
					// wmic prints a "ProcessorId" header and blank lines before the value; the
					// first other line is the id.
					if (windows && !line.isEmpty() && !line.startsWith("ProcessorId")) {
						return line;
					}
				}
			}
		} catch (Exception e) {
			// the OS has no such command
		}
		return "";
	}
}
