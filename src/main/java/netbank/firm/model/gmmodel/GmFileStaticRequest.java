/*
 * Carries the same announcement fields as its parent but reports GM_STATIC and has type code 10.
 */
package netbank.firm.model.gmmodel;

import netbank.firm.model.FileStaticRequest;
import netbank.firm.model.FileRequestType;

/**
 * The SM (GM) twin of FileStaticRequest.
 */
public class GmFileStaticRequest extends FileStaticRequest {
	@Override
	public FileRequestType getFileRequestType() {
		return FileRequestType.GM_STATIC;
	}
}
