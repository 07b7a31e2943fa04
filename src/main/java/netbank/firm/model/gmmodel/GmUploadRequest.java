/*
 * Upload request of kind GM_UPLOAD with three text fields in its body. The business code and file
 * name come only from the constructor, and the signature only from its setter.
 */
package netbank.firm.model.gmmodel;

import netbank.firm.model.FileRequest;
import netbank.firm.model.FileRequestType;

/**
 * Asks to upload a file; the reply is a GmUploadResponse with the file's id.
 */
public class GmUploadRequest extends FileRequest<GmUploadRequest> {
	private String bizCode;
	private String fileName;
	private String signature;

	/**
	 * Used by MessageDecoder, which fills the fields from the body afterwards.
	 */
	public GmUploadRequest() {
	}

	public GmUploadRequest(String bizCode, String fileName) {
		this.bizCode = bizCode;
		this.fileName = fileName;
	}

	@Override
	public FileRequestType getFileRequestType() {
		return FileRequestType.GM_UPLOAD;
	}

	public String getBizCode() {
		return bizCode;
	}

	public String getFileName() {
		return fileName;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
