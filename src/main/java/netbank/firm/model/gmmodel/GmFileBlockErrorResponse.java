/*
 * Keeps the fixed block error text of its parent and reports GM_DATA instead of DATA.
 */
package netbank.firm.model.gmmodel;

import netbank.firm.model.FileBlockErrorResponse;
import netbank.firm.model.FileResponseType;

/**
 * The SM (GM) twin of FileBlockErrorResponse.
 */
public class GmFileBlockErrorResponse extends FileBlockErrorResponse {
	@Override
	public FileResponseType getFileResponseType() {
		return FileResponseType.GM_DATA;
	}
}
