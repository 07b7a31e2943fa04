/*
 * Acknowledges a file block; it has no fields and reports the kind DATA.
 */
package netbank.firm.model;

public class FileBlockResponse extends FileResponse<FileBlockResponse> {

	@Override
	public FileResponseType getFileResponseType() {
		return FileResponseType.DATA;
	}
}
