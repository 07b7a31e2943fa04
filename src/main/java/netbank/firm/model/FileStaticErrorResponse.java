/*
 * Error reply to a file announcement, of kind STATIC. The no-argument constructor leaves the text
 * null for body decoding to fill.
 */
package netbank.firm.model;

public class FileStaticErrorResponse extends FileErrorResponse<FileStaticErrorResponse> {

	public FileStaticErrorResponse() {
		super(null);
	}

	public FileStaticErrorResponse(String errMsg) {
		super(errMsg);
	}

	@Override
	public FileResponseType getFileResponseType() {
		return FileResponseType.STATIC;
	}
}
