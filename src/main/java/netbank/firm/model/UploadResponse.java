package netbank.firm.model;

/**
 * Accepts an upload and gives the file its id.
 */
public class UploadResponse extends FileResponse<UploadResponse> {
	/**
	 * The only own field; it is still sent for GmUploadResponse, because fields() walks up the
	 * hierarchy.
	 */
	private String fileId;

	public UploadResponse() {
	}

	public UploadResponse(String fileId) {
		this.fileId = fileId;
	}

	@Override
	public FileResponseType getFileResponseType() {
		return FileResponseType.UPLOAD;
	}

	public String getFileId() {
		return fileId;
	}
}
