/*
 * Same raw-byte body as its parent block request; only the kind, GM_DATA, and the type code, 11,
 * differ.
 */
package netbank.firm.model.gmmodel;

import netbank.firm.model.FileBlockRequest;
import netbank.firm.model.FileRequestType;

/**
 * The SM (GM) twin of FileBlockRequest.
 */
public class GmFileBlockRequest extends FileBlockRequest {

	public GmFileBlockRequest() {
	}

	public GmFileBlockRequest(byte[] data) {
		super(data);
	}

	@Override
	public FileRequestType getFileRequestType() {
		return FileRequestType.GM_DATA;
	}
}
