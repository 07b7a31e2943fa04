/*
 * Accepting reply to a file announcement, of kind STATIC, with optional text. The no-argument
 * constructor serves body decoding.
 */
package netbank.firm.model;

public class FileStaticResponse extends FileResponse<FileStaticResponse> {
	private String message;

	public FileStaticResponse() {
	}

	public FileStaticResponse(String message) {
		this.message = message;
	}

	@Override
	public FileResponseType getFileResponseType() {
		return FileResponseType.STATIC;
	}

	public String getMessage() {
		return message;
	}
}
