/*
 * Base of file replies; each subclass names its kind through getFileResponseType.
 */
package netbank.firm.model;

public abstract class FileResponse<T> extends AbstractMessage {

	public abstract FileResponseType getFileResponseType();
}
