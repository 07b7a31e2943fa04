/*
 * Mutable settings object for talking to the bank. It holds the service URL, signing certificate
 * path and password, SSL certificate path, bank and proxy endpoints, an ncid, file-transfer block
 * settings, and timeout and idle values. timeOut starts at 120 and heartbeat at 300; every other
 * int starts at 0 and every string at null until set. The setters store values without checking
 * them.
 */
package netbank.firm.util;

public class CibProfile {
	private String serviceUrl;
	/**
	 * CFCASignature picks its algorithm from this path's extension, "pfx" or "sm2", and throws for
	 * any other.
	 */
	private String certFilePath;
	/**
	 * Used to read the private key for both PFX and SM2 files, and also the certificate from a PFX
	 * file.
	 */
	private String certPassword;
	/**
	 * Read by ChannelUtil in SM mode as the trusted root. The file's body lines must form Base64
	 * text.
	 */
	private String sslCertFilePath;
	private int timeOut = 120;
	private int heartbeat = 300;
	
	/**
	 * bankHost and bankPort are the peer used by the three-argument getSslHandler.
	 */
	private String bankHost;
	private String proxyHost;
	private String ncid;
	private int bankPort;
	private int proxyPort;
	
	private int blockSize;
	private int startBlockId;

	private int connectionTimeOut;
	private int readerIdleTimeSeconds;
	private int writerIdleTimeSeconds;
	private int allIdleTimeSeconds;
	
	public CibProfile() {
		
	}
	
	/**
	 * Sets only the URL and signing credentials; every other field keeps its default until a
	 * setter is called.
	 */
	public CibProfile(String serviceUrl,String certFilePath,String certPassword) {
		this.serviceUrl = serviceUrl;
		this.certFilePath = certFilePath;
		this.certPassword = certPassword;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getCertFilePath() {
		return certFilePath;
	}

	public void setCertFilePath(String certFilePath) {
		this.certFilePath = certFilePath;
	}

	public String getCertPassword() {
		return certPassword;
	}

	public void setCertPassword(String certPassword) {
		this.certPassword = certPassword;
	}

	public int getTimeOut() {
		return timeOut;
	}

	public void setTimeOut(int timeOut) {
		this.timeOut = timeOut;
	}

	public int getHeartbeat() {
		return heartbeat;
	}

	public void setHeartbeat(int heartbeat) {
		this.heartbeat = heartbeat;
	}

	public String getSslCertFilePath() {
		return sslCertFilePath;
	}

	public void setSslCertFilePath(String sslCertFilePath) {
		this.sslCertFilePath = sslCertFilePath;
	}

	public String getBankHost() {
		return bankHost;
	}

	public void setBankHost(String bankHost) {
		this.bankHost = bankHost;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getNcid() {
		return ncid;
	}

	public void setNcid(String ncid) {
		this.ncid = ncid;
	}

	public int getBankPort() {
		return bankPort;
	}

	public void setBankPort(int bankPort) {
		this.bankPort = bankPort;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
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

	public int getConnectionTimeOut() {
		return connectionTimeOut;
	}

	public void setConnectionTimeOut(int connectionTimeOut) {
		this.connectionTimeOut = connectionTimeOut;
	}

	public int getReaderIdleTimeSeconds() {
		return readerIdleTimeSeconds;
	}

	public void setReaderIdleTimeSeconds(int readerIdleTimeSeconds) {
		this.readerIdleTimeSeconds = readerIdleTimeSeconds;
	}

	public int getWriterIdleTimeSeconds() {
		return writerIdleTimeSeconds;
	}

	public void setWriterIdleTimeSeconds(int writerIdleTimeSeconds) {
		this.writerIdleTimeSeconds = writerIdleTimeSeconds;
	}

	public int getAllIdleTimeSeconds() {
		return allIdleTimeSeconds;
	}

	public void setAllIdleTimeSeconds(int allIdleTimeSeconds) {
		this.allIdleTimeSeconds = allIdleTimeSeconds;
	}
}
