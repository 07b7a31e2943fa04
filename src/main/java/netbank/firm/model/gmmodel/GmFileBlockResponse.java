/*
 * Field-less block acknowledgement that differs from its parent only in its kind, GM_DATA, and its
 * type code.
 */
package netbank.firm.model.gmmodel;

import netbank.firm.model.FileBlockResponse;
import netbank.firm.model.FileResponseType;

/**
 * The SM (GM) twin of FileBlockResponse.
 */
public class GmFileBlockResponse extends FileBlockResponse {
	@Override
	public FileResponseType getFileResponseType() {
		return FileResponseType.GM_DATA;
	}
}
