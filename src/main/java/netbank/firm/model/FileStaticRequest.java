/*
 * Announcement of a file before its blocks, of kind STATIC. AbstractMessage writes each field
 * below into the body as its name and its plain or decimal text.
 */
package netbank.firm.model;

/**
 * Announces a file before its blocks: its name, length, block size, first block, digest and
 * whether it is gzipped.
 */
public class FileStaticRequest extends FileRequest<FileStaticRequest> {
	private String fileId;
	private String fileName;
	/**
	 * Boxed, so a null length travels as -1 and decodes back to null; values are limited to the
	 * int range.
	 */
	private Integer fileLength;
	private int blockSize;
	private int startBlockId;
	private String fileFlag;
	private String fileMd;
	/**
	 * Decoded with Boolean.valueOf, so any text other than true, in any case, reads as false.
	 */
	private Boolean compress;

	@Override
	public FileRequestType getFileRequestType() {
		return FileRequestType.STATIC;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public Integer getFileLength() {
		return fileLength;
	}

	public void setFileLength(Integer fileLength) {
		this.fileLength = fileLength;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public int getStartBlockId() {
		return startBlockId;
	}

	public void setStartBlockId(int startBlockId) {
		this.startBlockId = startBlockId;
	}

	public String getFileFlag() {
		return fileFlag;
	}

	public void setFileFlag(String fileFlag) {
		this.fileFlag = fileFlag;
	}

	public String getFileMd() {
		return fileMd;
	}

	public void setFileMd(String fileMd) {
		this.fileMd = fileMd;
	}

	public Boolean getCompress() {
		return compress;
	}

	public void setCompress(Boolean compress) {
		this.compress = compress;
	}
}
