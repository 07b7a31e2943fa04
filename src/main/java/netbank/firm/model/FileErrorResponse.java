/*
 * Base of file error replies; it holds the error text passed in by the subclass constructor.
 */
package netbank.firm.model;

public abstract class FileErrorResponse<T> extends FileResponse<T> {
	private String errMsg;

	protected FileErrorResponse(String errMsg) {
		this.errMsg = errMsg;
	}

	public String getErrMsg() {
		return errMsg;
	}
}
