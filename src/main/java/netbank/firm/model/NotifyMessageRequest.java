/*
 * Notice whose body holds one entry, its text; Request adds no fields of its own.
 */
package netbank.firm.model;

public class NotifyMessageRequest extends Request {
	private String notifyMessage;

	public NotifyMessageRequest() {
	}

	public NotifyMessageRequest(String notifyMessage) {
		this.notifyMessage = notifyMessage;
	}

	public String getNotifyMessage() {
		return notifyMessage;
	}
}
