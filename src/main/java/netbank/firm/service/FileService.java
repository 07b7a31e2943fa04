/*
 * Uploads and downloads files over Netty, giving each call its own single-thread event loop group
 * that is shut down when the call ends. A call checks its arguments and then runs init, which
 * fills the shared CibProfile once per instance from system properties. It then connects, either
 * through the proxy with a Bootstrap or through FileServerDispatcher after loading the bank key
 * and signing the request. It adds the request and/or response file handlers to the pipeline and
 * writes a GmUploadRequest or GmDownloadRequest. It then waits on the DcfirmChannelPromise handed
 * to the handlers and on channel close, and reads its result from the channel attribute "FileID"
 * or "recvFile".
 */
package netbank.firm.service;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.AttributeKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.concurrent.TimeUnit;

import netbank.firm.base.SystemProperty;
import netbank.firm.dispatch.FileServerDispatcher;
import netbank.firm.exception.DcfirmException;
import netbank.firm.exception.ExceptionCode;
import netbank.firm.file.FileFilter;
import netbank.firm.handler.DcfirmChannelPromise;
import netbank.firm.handler.DefaultFileChannelInitializer;
import netbank.firm.handler.DefaultRequestFileHandler;
import netbank.firm.handler.DefaultResponseFileHandler;
import netbank.firm.model.gmmodel.GmDownloadRequest;
import netbank.firm.model.gmmodel.GmUploadRequest;
import netbank.firm.util.CFCASignature;
import netbank.firm.util.CibProfile;
import netbank.firm.util.ContentUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One profile and one init flag are kept per instance, so the transfers of an instance share the
 * settings that init resolves; only init is synchronized.
 */
public class FileService {

	private static final Logger LOG = LoggerFactory.getLogger(FileService.class);
	/**
	 * Set only after the profile is filled and its block-size and start-block checks pass, so an
	 * init that throws is attempted again on the next call.
	 */
	private boolean initFlag;

	/**
	 * Either passed to the constructor or created by init; init only fills fields that are empty
	 * or not positive, so values the caller set are kept.
	 */
	private CibProfile profile;

	//默认最大上传文件限制为200M
	private static final long FILE_MAX_SIZE = 200 * 1024 * 1024;

	/**************************************************************************
	 ** 
	 ** 方法名：	init
	 ** 功能描述：	初始化SDK，首次操作时调用
	 **
	 ** 参数：	无
	 **     
	 ** 返回值：	无						
	 ** 
	 **************************************************************************/
	private synchronized void init() throws DcfirmException{
		// The whole fill-and-check body is skipped once the flag is true, so later property
		// changes are not picked up by this instance.
		if(!initFlag){
			try {
				if (profile == null) {
					profile = new CibProfile();
				}
				
				// Each property is read only for a field that is still blank (or not positive for
				// the numeric fields), e.g. a caller-set bank host is left untouched.
				if (StringUtils.isEmpty(profile.getBankHost())) {
					profile.setBankHost(SystemProperty.getInstance().getProperty(
							"bank.host", true));
				}
				if (profile.getBankPort() <= 0) {
					// Integer.parseInt throws on a non-numeric value; the catch below turns that
					// into a C004 DcfirmException.
					profile.setBankPort(Integer.parseInt(SystemProperty.getInstance().getProperty(
							"bank.port", true)));
				}
				if (StringUtils.isEmpty(profile.getProxyHost())) {
					profile.setProxyHost(SystemProperty.getInstance().getProperty(
							"proxy.host", true));
				}
				if (profile.getProxyPort() <= 0) {
					profile.setProxyPort(Integer.parseInt(SystemProperty.getInstance().getProperty(
							"proxy.port", true)));
				}
				if(profile.getBlockSize()<=0) {
					// The literals "4096" and "1" below are passed as default texts to the
					// property lookup for block size and start block.
					profile.setBlockSize(Integer
							.parseInt(SystemProperty.getInstance().getProperty("file.transfer.blockSize", "4096")));
				}
				if(profile.getStartBlockId()<=0) {
					profile.setStartBlockId(Integer.parseInt(
							SystemProperty.getInstance().getProperty("file.transfer.startBlockId", "1")));
				}
				if(StringUtils.isEmpty(profile.getNcid())) {
					profile.setNcid(SystemProperty.getInstance().getProperty("ncid", true));
				}
				
				if(profile.getConnectionTimeOut()<=0) {
					// Stored in seconds; the connect option multiplies it by 1000, so the default
					// 60 becomes a CONNECT_TIMEOUT_MILLIS of 60000.
					profile.setConnectionTimeOut(Integer.parseInt(
							SystemProperty.getInstance().getProperty("netty.connection.outtime.seconds", "60")));
				}
				
				
			}catch(Exception e) {
				// Any exception from the fill step is rethrown as C004 carrying only its message.
				throw new DcfirmException(ExceptionCode.C004.getCode(),e.getMessage());
			}
			
			//块大小必须在1024~8192字节之间
			if(profile.getBlockSize() < 1024 || profile.getBlockSize() > 8192) {
				throw new DcfirmException(ExceptionCode.C004.getCode(),"block size between 1024 and 8192");
			}
			//起始块必须不小于1
			if(profile.getStartBlockId()<1) {
				throw new DcfirmException(ExceptionCode.C004.getCode(),"startNum must be lager than 1");	
			}
			
			initFlag = true;
		}
		
	}

	public FileService(){}
	/**
	 * The given profile object is used as it is and completed in place by init on the first
	 * transfer.
	 */
	public FileService(CibProfile profile){
		this.profile = profile;
	}
	
	/**************************************************************************
	 ** 
	 ** 方法名：	uploadFile
	 ** 功能描述：	上传文件()
	 **
	 ** 参数：		bizCode 业务编码</BR>
	 **			sendFile 待发送文件
	 **     
	 ** 返回值：	文件ID							   
	 ** 
	 **************************************************************************/
	public String uploadFile(final String bizCode,final File sendFile) throws DcfirmException {
		// The argument checks run before init, so a bad call fails without reading properties or
		// opening a connection.
		if(bizCode == null || "".equals(bizCode)){
			throw new DcfirmException(ExceptionCode.B100.getCode(), "bizCode can not be empty or null");
		}
		if(sendFile == null || !sendFile.exists() || sendFile.isDirectory()){
			throw new DcfirmException(ExceptionCode.C005);
		}
		
		// Runs before any connection. A 210 MB file (220200960 bytes) exceeds the 209715200-byte
		// limit and throws C004.
		checkFileLength(sendFile);

		init();
		// One event-loop thread per call; the finally block shuts it down on every outcome, so no
		// group outlives the call.
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		String fileId = "";
		try {
			Bootstrap bootstrap = new Bootstrap();
			
			// Connects to the proxy host and port rather than the bank host; the channel
			// initializer is installed before the file handler is appended below.
			bootstrap.group(group).channel(NioSocketChannel.class).handler(new DefaultFileChannelInitializer()).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, profile.getConnectionTimeOut()*1000);
			
			// sync blocks until the connection is established or the connect timeout fails it; a
			// failure throws and is rethrown below as C002.
			ChannelFuture ch = bootstrap.connect(profile.getProxyHost(),profile.getProxyPort()).sync();
			// This promise is given to the response handler and is what the method waits on before
			// reading the file id.
			DcfirmChannelPromise promise = new DcfirmChannelPromise(ch.channel());
			promise.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					if (future.isSuccess() == false) {
						throw new DcfirmException(ExceptionCode.B214, future.cause());
					}
				}
			});
			
			// The handler must be in the pipeline before the request is written. It gets sendFile,
			// the block size and the start block id from the profile.
			appendResponseFileHandler(ch, sendFile,promise);
			
			// The connect future is already complete after sync, so Netty notifies this listener
			// right away, and that listener writes the request.
			ch.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future)
						throws Exception {
					if (future.isSuccess() == true) {
						String fileName = sendFile.getName();
						// Keeps only the text after the last backslash. A name such as
						// "dir\\report.txt" on a '/' platform becomes "report.txt"; with no
						// backslash, lastIndexOf gives -1 and the whole name is kept.
						String fileDestName = fileName.substring(fileName.lastIndexOf('\\') + 1);
						GmUploadRequest auth = new GmUploadRequest(bizCode, fileDestName);
						
						// FIRE_EXCEPTION_ON_FAILURE passes a failed write into the pipeline as an
						// exception event instead of dropping it.
						future.channel().writeAndFlush(auth).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
					} else {
						LOG.error("error: ",future.cause());
						throw new DcfirmException(ExceptionCode.C001.getCode(), future.cause().toString());
					}
				}
			});
			
			// Blocks until the promise completes; a failed promise makes sync throw, which the
			// catch turns into C002.
			promise.sync();
			
			AttributeKey<String>ak = AttributeKey.valueOf("FileID");
			// Reads the value the pipeline handlers stored under "FileID"; if none was stored, get
			// returns null and that null is what the method returns.
			fileId = ch.channel().attr(ak).get();
			LOG.info("upload fileMac:"+fileId);

			// The method also waits for the channel to close after the id is read, so it returns
			// only when the connection is over.
			ch.channel().closeFuture().sync();
		} catch (Exception e) {
			LOG.error("上传文件失败：", e);
			throw new DcfirmException(ExceptionCode.C002.getCode(), e.getMessage());
		} finally {
			group.shutdownGracefully();
		}
		return fileId;
	}


	
	/**************************************************************************
	 ** 
	 ** 方法名：	uploadFile_noMBFE
	 ** 功能描述：	非MBFE上传文件
	 **
	 ** 参数：		bizCode 业务编码</BR>
	 **			filePath 待发送文件路径
	 **     
	 ** 返回值：	文件ID							   
	 ** 
	 **************************************************************************/
	public String uploadFile_noMBFE(final String bizCode,final String filePath) throws DcfirmException {
		if(bizCode == null || "".equals(bizCode)){
			throw new DcfirmException(ExceptionCode.B100.getCode(), "bizCode can not be empty or null");
		}
		if(filePath == null || "".equals(filePath)){
			throw new DcfirmException(ExceptionCode.B100.getCode(), "filePath can not be empty or null");
		}
		// Takes a path string rather than a File; a missing path or a directory throws C005 before
		// any size check.
		File sendFile = new File(filePath);
		if(!sendFile.exists() ||sendFile.isDirectory()){
			throw new DcfirmException(ExceptionCode.C005);
		}
		
		checkFileLength(sendFile);

		init();
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		String fileId = "";
		try {
			// The bank key is loaded into the profile before the dispatcher connects and before
			// the request is signed.
			ContentUtil.loadBankKey(profile);
			Channel channel = FileServerDispatcher.connectRemoteServer(group,profile);
			DcfirmChannelPromise promise = new DcfirmChannelPromise(channel);
			promise.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					if (future.isSuccess() == false) {
						throw new DcfirmException(ExceptionCode.B214, future.cause());
					}
				}
			});
			
			// No connect listener is used here: the dispatcher returns a channel, and the request
			// is written inline once the handler is added.
			appendResponseFileHandler(channel, sendFile,promise);
			
			String fileName = sendFile.getName();
			String fileDestName = fileName.substring(fileName.lastIndexOf('\\') + 1);
			GmUploadRequest auth = new GmUploadRequest(bizCode, fileDestName);
			CFCASignature signatureUtil=new CFCASignature();
			signatureUtil.setProfile(profile);
			// The signature covers only the destination file name, e.g. "report.txt", not bizCode
			// or the file contents.
			String signData = signatureUtil.signature(fileDestName);
			auth.setNcid(profile.getNcid());
			auth.setSignature(signData);
						
			// Unlike uploadFile, the request also carries ncid and the signature.
			channel.writeAndFlush(auth).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
					
			promise.sync();
			
			AttributeKey<String>ak = AttributeKey.valueOf("FileID");
			fileId = channel.attr(ak).get();
			LOG.info("upload filemac:"+fileId);

			channel.closeFuture().sync();
		} catch (Exception e) {
			LOG.error("上传文件失败：", e);
			throw new DcfirmException(ExceptionCode.C002.getCode(), e.getMessage());
		} finally {
			group.shutdownGracefully();
		}
		return fileId;
	}


	/**************************************************************************
	 ** 
	 ** 方法名：	downloadFileWithSync
	 ** 功能描述：	同步下载文件
	 **
	 ** 参数：	fileName 文件名</BR>
	 **			fileId 文件ID
	 **     
	 ** 返回值：	本地文件路径（去掉.gz后缀）							   
	 ** 
	 **************************************************************************/
	public String downloadFileWithSync(final String fileName,final String fileId) throws DcfirmException {
		// The checks apply only to this method; downloadFile and downloadFile_noMBFE pass their
		// arguments through without checking them.
		if(fileId == null || "".equals(fileId)){
			throw new DcfirmException(ExceptionCode.B100.getCode(), "fileId can not be empty or null");
		}
		if(fileName == null || "".equals(fileName)){
			throw new DcfirmException(ExceptionCode.B100.getCode(), "fileName can not be empty or null");
		}
		
		String filePath = "";
		init();

		NioEventLoopGroup group = new NioEventLoopGroup(1);
		try {
		
			Bootstrap bootstrap = new Bootstrap();
			bootstrap.group(group).channel(NioSocketChannel.class).handler(new DefaultFileChannelInitializer()).option(ChannelOption.CONNECT_TIMEOUT_MILLIS, profile.getConnectionTimeOut()*1000);
			ChannelFuture ch = bootstrap.connect(profile.getProxyHost(),profile.getProxyPort()).sync();
			
			DcfirmChannelPromise promise = new DcfirmChannelPromise(ch.channel());
			promise.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future)
						throws Exception {
					if (future.isSuccess() == false) {
						throw new DcfirmException(ExceptionCode.B214,
								future.cause());
					}

				}
			});
			// The request handler is given the file.receive.path directory and the promise. The
			// response handler is added with a null file, so none of the upload settings are set
			// on it.
			appendRequestFileHandler(ch, promise);
			appendResponseFileHandler(ch, null,promise);
			
			ch.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future) throws Exception {
					if (future.isSuccess() == true) {
						
						GmDownloadRequest downLoadRequest = new GmDownloadRequest();
						downLoadRequest.setFileId(fileId);
						downLoadRequest.setFileName(fileName);
						// Start block and block size come from the validated profile, e.g. start 1
						// and 4096 bytes with the defaults.
						downLoadRequest.setStartNum(profile.getStartBlockId());
						downLoadRequest.setBlockSize(profile.getBlockSize());
						
						future.channel().writeAndFlush(downLoadRequest).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
					
					} else {
						LOG.error("error: ",future.cause());
						throw new DcfirmException(ExceptionCode.B001.getCode(), future.cause().toString());
					}
				}
			}); 
			
			// Waits on the promise with no time limit, unlike the timed wait in downloadFile.
			promise.sync();

			// Close is awaited before "recvFile" is read, so the attribute is read after the
			// connection has ended.
			ch.channel().closeFuture().sync();
			
			AttributeKey<String>ak = AttributeKey.valueOf("recvFile");
			filePath = ch.channel().attr(ak).get();
			
			// Drops a trailing ".gz", e.g. "/recv/a.txt.gz" becomes "/recv/a.txt". If "recvFile"
			// was never set, filePath is null, this call throws, and the catch reports C002.
			if(filePath.endsWith(".gz")){
				filePath = filePath.substring(0, filePath.length() - 3);
			}
		} catch (Exception e) {
			LOG.error("下载文件失败：",e);
			throw new DcfirmException(ExceptionCode.C002.getCode(), e.getMessage());
		} finally {
			group.shutdownGracefully();
		}
		return filePath;
	}

	/**************************************************************************
	 ** 
	 ** 方法名：	downloadFile
	 ** 功能描述：	下载文件
	 **
	 ** 参数：	fileName 文件名</BR>
	 **			fileId 文件ID
	 **     
	 ** 返回值：	本地文件路径							   
	 ** 
	 **************************************************************************/
	public String downloadFile(final String fileName,final String fileId) throws DcfirmException {
		// A timeout of 0 skips waiting on the promise before the channel closes; a failure the
		// handlers report is still raised.
		return downloadFile(fileName, fileId,0);
	}

	/**************************************************************************
	 ** 
	 ** 方法名：	downloadFile_noMBFE
	 ** 功能描述：	非MBFE下载文件
	 **
	 ** 参数：	fileName 文件名</BR>
	 **			fileId 文件ID
	 **     
	 ** 返回值：	本地文件路径							   
	 ** 
	 **************************************************************************/
	public String downloadFile_noMBFE(final String fileName,final String fileId) throws DcfirmException {
		// Same as the three-argument form with no timed wait, so the first wait is on channel
		// close.
		return downloadFile_noMBFE(fileName,fileId,0);
	}
	
	/**************************************************************************
	 ** 
	 ** 方法名：	downloadFile_noMBFE
	 ** 功能描述：	非MBFE下载文件
	 **
	 ** 参数：	fileName 文件名</BR>
	 **			fileId 文件ID</BR>
	 **			promiseTimeOut 等待超时秒数，0表示不等待
	 **     
	 ** 返回值：	本地文件路径							   
	 ** 
	 **************************************************************************/
	private String downloadFile_noMBFE(final String fileName,final String fileId,final long promiseTimeOut) throws DcfirmException {
		String filePath = "";
		
		init();
		
		
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		try {
			// The bank key is loaded and the dispatcher connects before the handlers are added, as
			// in uploadFile_noMBFE.
			ContentUtil.loadBankKey(profile);
			Channel channel = FileServerDispatcher.connectRemoteServer(group,profile);
			DcfirmChannelPromise promise = new DcfirmChannelPromise(channel);
			promise.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future)
						throws Exception {
					if (future.isSuccess() == false) {
						throw new DcfirmException(ExceptionCode.B214,
								future.cause());
					}

				}
			});
			appendRequestFileHandler(channel, promise);
			appendResponseFileHandler(channel, null,promise);
			
			CFCASignature signatureUtil=new CFCASignature();
			signatureUtil.setProfile(profile);
			// The download signs the fileId, whereas the upload signs the destination file name.
			String signData = signatureUtil.signature(fileId);
			
			GmDownloadRequest downLoadRequest = new GmDownloadRequest();
			downLoadRequest.setNcid(profile.getNcid());
			downLoadRequest.setSignature(signData);
			downLoadRequest.setFileId(fileId);
			downLoadRequest.setFileName(fileName);
			downLoadRequest.setStartNum(profile.getStartBlockId());
			downLoadRequest.setBlockSize(profile.getBlockSize());
				
			// Written inline right after the handlers are added; the dispatcher's channel needs no
			// connect listener.
			channel.writeAndFlush(downLoadRequest).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
			if(promiseTimeOut != 0){
				// A positive timeout bounds only this wait. await returns false on expiry without
				// throwing, so the method still goes on to wait for close.
				promise.await(promiseTimeOut, TimeUnit.SECONDS);
			}
			
			
			// Closure of the channel is the only guaranteed wait when promiseTimeOut is 0; the
			// handlers complete the promise as the channel closes, and sync raises their failure.
			channel.closeFuture().sync();
			promise.sync();
			
			AttributeKey<String>ak = AttributeKey.valueOf("recvFile");
			// Returned as it is: unlike downloadFileWithSync, no ".gz" suffix is removed, and null
			// is returned if the attribute was never set.
			filePath = channel.attr(ak).get();
		} catch (Exception e) {
			LOG.error("下载文件失败：",e);
			throw new DcfirmException(ExceptionCode.C002.getCode(), e.getMessage());
		} finally {
			group.shutdownGracefully();
		}
		return filePath;
	}
	
	/**************************************************************************
	 ** 
	 ** 方法名：	downloadFile
	 ** 功能描述：	下载文件
	 **
	 ** 参数：	fileName 文件名</BR>
	 **			fileId 文件ID</BR>
	 **			promiseTimeOut 等待超时秒数，0表示不等待
	 **     
	 ** 返回值：	本地文件路径							   
	 ** 
	 **************************************************************************/
	private String downloadFile(final String fileName,final String fileId,final long promiseTimeOut) throws DcfirmException {
		String filePath = "";
		
		init();
		
		
		NioEventLoopGroup group = new NioEventLoopGroup(1);
		try {
			Bootstrap bootstrap = new Bootstrap();
			bootstrap.group(group).channel(NioSocketChannel.class)
					.handler(new DefaultFileChannelInitializer())
					.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, profile.getConnectionTimeOut()*1000);
			// Same proxy connection as downloadFileWithSync; the two differ only in the optional
			// timed wait and in waiting for close before the promise.
			ChannelFuture ch = bootstrap.connect(profile.getProxyHost(),profile.getProxyPort()).sync();
			
			DcfirmChannelPromise promise = new DcfirmChannelPromise(ch.channel());
			promise.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future)
						throws Exception {
					if (future.isSuccess() == false) {
						throw new DcfirmException(ExceptionCode.B214,
								future.cause());
					}

				}
			});
			appendRequestFileHandler(ch, promise);
			appendResponseFileHandler(ch, null, promise);
			
			// The connect future is already complete, so this listener fires right away and writes
			// the download request.
			ch.addListener(new ChannelFutureListener() {
				@Override
				public void operationComplete(ChannelFuture future)
						throws Exception {
					if (future.isSuccess() == true) {
						
						GmDownloadRequest downLoadRequest = new GmDownloadRequest();
						downLoadRequest.setFileId(fileId);
						downLoadRequest.setFileName(fileName);
						downLoadRequest.setStartNum(profile.getStartBlockId());
						downLoadRequest.setBlockSize(profile.getBlockSize());
				
						future.channel().writeAndFlush(downLoadRequest).addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
						
					} else {
						LOG.error("error: ",future.cause());
						throw new DcfirmException(ExceptionCode.B001.getCode(), future.cause().toString());
					}
				}
			});
			if(promiseTimeOut != 0){
				promise.await(promiseTimeOut, TimeUnit.SECONDS);
			}

			
			
			ch.channel().closeFuture().sync();
			// After close, sync throws the failure recorded on the promise; if the promise is
			// still incomplete, it blocks until it completes.
			promise.sync();
			
			AttributeKey<String>ak = AttributeKey.valueOf("recvFile");
			// Returned without removing ".gz", unlike downloadFileWithSync.
			filePath = ch.channel().attr(ak).get();
		} catch (Exception e) {
			LOG.error("下载文件失败：",e);
			throw new DcfirmException(ExceptionCode.C002.getCode(), e.getMessage());
		} finally {
			group.shutdownGracefully();
		}
		return filePath;
	}

	/**
	 * Unwraps the channel so the proxy flows and the dispatcher flows share one body.
	 */
	private void appendResponseFileHandler(ChannelFuture ch, File sendFile,final ChannelPromise promise)
			throws Exception {
		appendResponseFileHandler(ch.channel(), sendFile,promise);
	}
	private void appendResponseFileHandler(Channel channel, File sendFile,final ChannelPromise promise)
			throws Exception {
		ChannelPipeline p = channel.pipeline();
		DefaultResponseFileHandler responseFileHandler = new DefaultResponseFileHandler();
		// sendFile selects the mode. Null (downloads) sets only the promise; a file (uploads) also
		// copies the block size and start block id into the handler.
		if (sendFile != null) {
			// Existence is checked again at handler setup. A file removed since the first check
			// makes this throw FileNotFoundException, which the caller reports as C002.
			if (!sendFile.exists()) {
				throw new FileNotFoundException();
			}
			responseFileHandler.setSendFile(sendFile);
			responseFileHandler.setBlockSize(profile.getBlockSize());
			responseFileHandler.setStartBlockId(profile.getStartBlockId());
		}
		responseFileHandler.setPromise(promise); 
		
		// Registered under the name "sendFile"; Netty rejects a second handler with the same name
		// on one pipeline.
		p.addLast("sendFile", responseFileHandler);
	}

	private void appendRequestFileHandler(ChannelFuture channelFuture,final ChannelPromise promise)
			throws Exception {
		appendRequestFileHandler(channelFuture.channel(),promise);
	}
	private void appendRequestFileHandler(Channel channel,final ChannelPromise promise)
			throws Exception {
		ChannelPipeline p = channel.pipeline();
		// The receive directory is read from system properties on each call, not from the profile.
		String receivePath = SystemProperty.getInstance().getProperty("file.receive.path", true);
		DefaultRequestFileHandler requestFileHandler = new DefaultRequestFileHandler();
		requestFileHandler.setPath(receivePath);
		requestFileHandler.setPromise(promise);
		// In the download flows this is appended before the response handler, so it sits ahead of
		// it in the pipeline.
		p.addLast("re", requestFileHandler);
	}

	private int getStartBlockId(File dir, String fullName) {
		int maxNumeric = 1;
		try {
			String dirName = null;
			String filterName = fullName + ".";
			FileFilter filter = new FileFilter(filterName);
			String[] names = dir.list(filter);
			if (names != null && names.length > 0) {
				if (LOG.isDebugEnabled()) {
					for (int index = 0; index < names.length; index++) {
						LOG.debug("fileName:" + names[index]);
					}
				}
				dirName = names[0];
			}
			String numText = dirName.substring(filterName.length()+1);
			maxNumeric = Integer.parseInt(numText);
		} catch (Exception e) {
			LOG.error("计算文件【" + fullName + "]传输起始位置异常，默认从头开始。");
			maxNumeric = 1;
		}

		return maxNumeric;
	}
	
	private void checkFileLength(File file) throws DcfirmException{
		// The length is read from the filesystem at call time; exactly 209715200 bytes is still
		// allowed, and only a strictly larger file throws C004.
		long fileLength = file.length();
		if(fileLength > FILE_MAX_SIZE){
			throw new DcfirmException(ExceptionCode.C004.getCode(), "文件大小超过最大值[" + FILE_MAX_SIZE + "]");
		}
	}
}
