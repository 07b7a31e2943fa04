/*
 * Accepting reply to an SM file announcement: the same optional text as its parent, with kind
 * GM_STATIC and type code 14.
 */
package netbank.firm.model.gmmodel;

import netbank.firm.model.FileStaticResponse;
import netbank.firm.model.FileResponseType;

/**
 * The SM (GM) twin of FileStaticResponse.
 */
public class GmFileStaticResponse extends FileStaticResponse {

	public GmFileStaticResponse() {
	}

	public GmFileStaticResponse(String message) {
		super(message);
	}

	@Override
	public FileResponseType getFileResponseType() {
		return FileResponseType.GM_STATIC;
	}
}
