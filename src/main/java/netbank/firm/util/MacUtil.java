package netbank.firm.util;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * This machine's MAC address, for the request headers.
 */
public class MacUtil {

	/**
	 * The first non-loopback interface's address as XX-XX-XX-XX-XX-XX; empty when there is none.
	 */
	public static String getLocalMac() {
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = ni.getHardwareAddress();
				// Loopback and interfaces with no hardware address, such as virtual ones, are
				// skipped.
				if (ni.isLoopback() || mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					// %02X of a negative byte prints its unsigned value: (byte) -1 gives "FF".
					sb.append(sb.length() == 0 ? "" : "-").append(String.format("%02X", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			// no interface can be read: no address
		}
		return "";
	}
}
