/*
 * Reply to a notice; its body holds one entry, the optional reply text.
 */
package netbank.firm.model;

public class NotifyMessageResponse extends AbstractMessage {
	private String message;

	public NotifyMessageResponse() {
	}

	public NotifyMessageResponse(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
