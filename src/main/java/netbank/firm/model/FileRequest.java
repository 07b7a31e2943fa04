package netbank.firm.model;

/**
 * Base of file requests; each subclass names its kind through getFileRequestType.
 */
public abstract class FileRequest<T> extends AbstractMessage {

	public abstract FileRequestType getFileRequestType();

	/**
	 * A block's data; other requests carry none.
	 */
	public byte[] tobytes() {
		return null;
	}
}
