/*
 * Stand-in for CFCA's signing library (cfca.sadk): a session names the JCA provider that signs.
 */
package cfca.sadk.lib.crypto;

public class Session {
	private final String provider;

	public Session(String provider) {
		this.provider = provider;
	}

	public String getProvider() {
		return provider;
	}
}
