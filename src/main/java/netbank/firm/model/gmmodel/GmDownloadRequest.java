/*
 * Download request of kind GM_DOWNLOAD whose five fields form the body. startNum and blockSize
 * travel as decimal text and are parsed back with Integer.valueOf.
 */
package netbank.firm.model.gmmodel;

import netbank.firm.model.FileRequest;
import netbank.firm.model.FileRequestType;

/**
 * Asks for a kept file by its id; the file comes back as a GmFileStaticRequest and its blocks.
 */
public class GmDownloadRequest extends FileRequest<GmDownloadRequest> {
	private String fileId;
	private String fileName;
	/**
	 * Being primitive, these two are never null when sent and default to 0 when unset.
	 */
	private int startNum;
	private int blockSize;
	/**
	 * Set separately from the other fields; a null stays null across encoding, written as length
	 * -1.
	 */
	private String signature;

	@Override
	public FileRequestType getFileRequestType() {
		return FileRequestType.GM_DOWNLOAD;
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

	public int getStartNum() {
		return startNum;
	}

	public void setStartNum(int startNum) {
		this.startNum = startNum;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}
}
