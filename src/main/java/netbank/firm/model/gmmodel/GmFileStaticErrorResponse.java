/*
 * Error reply to an SM file announcement: the parent's error text, with kind GM_STATIC and type
 * code 16. The no-argument constructor leaves the text null.
 */
package netbank.firm.model.gmmodel;

import netbank.firm.model.FileStaticErrorResponse;
import netbank.firm.model.FileResponseType;

/**
 * The SM (GM) twin of FileStaticErrorResponse.
 */
public class GmFileStaticErrorResponse extends FileStaticErrorResponse {

	public GmFileStaticErrorResponse() {
	}

	public GmFileStaticErrorResponse(String errMsg) {
		super(errMsg);
	}

	@Override
	public FileResponseType getFileResponseType() {
		return FileResponseType.GM_STATIC;
	}
}
