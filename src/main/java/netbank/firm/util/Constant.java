/*
 * Holds the configuration keys read from the SDK properties file, along with fixed names,
 * prefixes, version strings, and upload and download size caps. Each cap is 50 * 1024 * 1024 =
 * 52,428,800 bytes; the product is computed as an int, fits, and is then widened to long. The
 * private constructor keeps the class from being instantiated.
 */
package netbank.firm.util;

public class Constant {
	/**
	 * 配置文件名
	 */
	public static final String PROPERTIES_FILE = "dcfirmsdk.properties";
	
	/**
	 * MessageListenService.init reads this key and LISTEN_PORT; the port value must parse as an
	 * int.
	 */
	public static final String LISTEN_HOST  = "listen.host";
	public static final String LISTEN_PORT  = "listen.port";
	
	public static final String PROXY_HOST  = "proxy.host";
	public static final String PROXY_PORT  = "proxy.port";
	
	public static final String BANK_HOST  = "bank.host";
	public static final String BANK_PORT  = "bank.port";
	
	public static final String NOTIFY_MESSAGE_HANDLER  = "notify.message.handler";
	
	public static final String NOTIFY_FILE_HANDLER  = "notify.file.handler";
	
	/**
	 * Read by the listener thread with default values of "1" for the boss group and "0" for the
	 * worker group.
	 */
	public static final String NETTY_BOSS_GROUP_SIZE  = "netty.boss.group.size";
	public static final String NETTY_WORK_GROUP_SIZE  = "netty.work.group.size";
	public static final String NETTY_READER_IDLETIME_SECONDS  = "netty.reader.idletime.seconds";
	public static final String NETTY_WRITER_IDLETIME_SECONDS  = "netty.writer.idletime.seconds";
	public static final String NETTY_ALL_IDLETIME_SECONDS  = "netty.all.idletime.seconds";
	public static final String NETTY_CONNECTION_OUTTIME_SECONDS = "netty.connection.outtime.seconds";
	
	/**
	 * The directory read here is handed to the listen channel initializer each time startListen
	 * runs.
	 */
	public static final String FILE_RECEIVE_PATH  = "file.receive.path";
	public static final String FILE_TRANSFER_BLOCKSIZE  = "file.transfer.blockSize";
	public static final String FILE_TRANSFER_STARTBLOCKID  = "file.transfer.startBlockId";
	
	public static final String URL = "url";
	public static final String NCID = "ncid";

	public static final String GM_CERT_NAME = "sm2ca.cer";
	public static final String SM2_PREFIX = "{SM2}";
	
	public static final String DES_PREFIX = "{DES}";
	
	public static final String PWD_START_TABLE = "<USERPASS>";
	public static final String PWD_END_TABLE = "</USERPASS>";

    public static final String CLIENT_VERSION = "ClientLess_v2.1.1";

    public static final String CLIENT_VERSION_SHORT = "CL_v2.1.1";
	
	/**
	 * 上送文件的最大大小
	 */
	public static final long UPLOAD_FILE_MAX_SIZE = 50 * 1024 * 1024;
	
	/**
	 * 请求下载文件的最大大小
	 */
	public static final long DOWNLOAD_FILE_MAX_SIZE = 50 * 1024 * 1024;
	
	/**
	 * Private, so callers can use only the static members.
	 */
	private Constant() {
        
    }

}
