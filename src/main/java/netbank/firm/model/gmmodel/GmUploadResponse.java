/*
 * Upload acceptance that carries the file id like its parent, but with kind GM_UPLOAD and type
 * code 18.
 */
package netbank.firm.model.gmmodel;

import netbank.firm.model.UploadResponse;
import netbank.firm.model.FileResponseType;

/**
 * The SM (GM) twin of UploadResponse.
 */
public class GmUploadResponse extends UploadResponse {

	public GmUploadResponse() {
	}

	public GmUploadResponse(String fileId) {
		super(fileId);
	}

	@Override
	public FileResponseType getFileResponseType() {
		return FileResponseType.GM_UPLOAD;
	}
}
