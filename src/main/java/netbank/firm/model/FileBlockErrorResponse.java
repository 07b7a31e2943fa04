/*
 * Error reply to a file block, of kind DATA, starting with a fixed error text.
 */
package netbank.firm.model;

public class FileBlockErrorResponse extends FileErrorResponse<FileBlockErrorResponse> {

	public FileBlockErrorResponse() {
		super("文件块接收失败");
	}

	@Override
	public FileResponseType getFileResponseType() {
		return FileResponseType.DATA;
	}
}
