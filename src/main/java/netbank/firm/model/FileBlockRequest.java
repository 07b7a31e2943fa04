package netbank.firm.model;

/**
 * One block of a file; its body is the block's bytes.
 */
public class FileBlockRequest extends FileRequest<FileBlockRequest> {
	private byte[] data;

	public FileBlockRequest() {
	}

	public FileBlockRequest(byte[] data) {
		this.data = data;
	}

	@Override
	public FileRequestType getFileRequestType() {
		return FileRequestType.DATA;
	}

	@Override
	public byte[] tobytes() {
		return data;
	}

	/**
	 * Raw bytes with no field framing; decodeBody keeps the whole body as the block.
	 */
	@Override
	public byte[] encodeBody() {
		return data;
	}

	@Override
	public void decodeBody(byte[] body) {
		this.data = body;
	}
}
