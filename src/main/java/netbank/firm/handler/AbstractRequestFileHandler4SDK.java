/*
 * Receives one file over a Netty channel in two phases: a STATIC or GM_STATIC request names the
 * file and its length, opens it under the storage directory and is acknowledged, then each DATA or
 * GM_DATA message writes one block and is acknowledged until the expected block count is used up.
 * The transfer state lives in instance fields set by the first phase and consumed by the second,
 * so the requests must arrive in that order on the same handler instance. At the end the digest of
 * the file on disk is compared with the sender's, gzip content is optionally unpacked, and the
 * outcome goes to successHandler or failureHandler and to the optional promise.
 */
package netbank.firm.handler;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.AttributeKey;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import netbank.firm.base.GMUtils;
import netbank.firm.base.GzipUtil;
import netbank.firm.base.MD5Util;
import netbank.firm.model.FileBlockErrorResponse;
import netbank.firm.model.FileBlockResponse;
import netbank.firm.model.FileRequest;
import netbank.firm.model.FileStaticErrorResponse;
import netbank.firm.model.FileStaticRequest;
import netbank.firm.model.FileStaticResponse;
import netbank.firm.model.gmmodel.GmFileBlockErrorResponse;
import netbank.firm.model.gmmodel.GmFileBlockResponse;
import netbank.firm.model.gmmodel.GmFileStaticErrorResponse;
import netbank.firm.model.gmmodel.GmFileStaticRequest;
import netbank.firm.model.gmmodel.GmFileStaticResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通用单向文件接收处理器SDK
 */
public abstract class AbstractRequestFileHandler4SDK extends SimpleChannelInboundHandler<FileRequest<?>> {

	protected final Logger LOG = LoggerFactory.getLogger(this.getClass());
	/**
	 * Replaced by each STATIC or GM_STATIC request; its absolute path is also stored in the
	 * channel attribute named recvFile.
	 */
	protected File recvFile; // 接收文件
	protected RandomAccessFile fos;// 用于接收文件的文件输出流
	/**
	 * Decremented once per data block, and reaching 0 triggers the digest check; as an int field
	 * it starts at 0, so a data message with no prior static request takes the finish branch.
	 */
	protected int blockNums;// 用于保存剩余接收的BLOCK数量
	protected int lastBlockSize;
	/**
	 * 1-based number of the next expected block; data handling only logs it.
	 */
	protected int blockId;

	/**
	 * Must be set through setPath before a static request, since a null value is concatenated as
	 * the literal text null.
	 */
	protected String path;// 文件存储目录
	/**
	 * Taken from the static request; when true, the completed file is gunzipped and the received
	 * file is deleted.
	 */
	protected Boolean compress = true;
	protected String fileMd; // 用于保存文件发送方发过来的摘要，在接收完毕后将自己单独计算的摘要与其进行比较，相同即表示文件传输成功

	/**
	 * Optional and supplied through setPromise; every completion path checks it for null first.
	 */
	private ChannelPromise promise;

	/**
	 * 接收数据完成后的通用处理流程 留给用户自己实现
	 * 
	 * @param filePath
	 *            接收完成的文件路径
	 */
	protected abstract void successHandler(final String filePath);

	/**
	 * Receives either the exception message or a fixed text, and may be called after the channel
	 * has been closed.
	 */
	protected abstract void failureHandler(final String message);

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, FileRequest<?> msg) throws Exception {
		LOG.info("通道id：" + ctx.channel().id() + ",请求类型：" + msg.getFileRequestType());
		switch (msg.getFileRequestType()) {
		case STATIC: {
			FileStaticRequest fsre = (FileStaticRequest) msg;
			String fileId = fsre.getFileId();
			String fileName = fsre.getFileName();
			int startBlockId = fsre.getStartBlockId();

			// fileId为空时文件名不加前缀
			if (StringUtils.isBlank(fileId)) {
				recvFile = new File(path + "/" + fileName);
			} else {
				recvFile = new File(path + "/" + fileId + "_" + fileName);
			}
			// The key is looked up by name, so any code that calls
			// AttributeKey.valueOf("recvFile") sees this same attribute.
			AttributeKey<String> ak = AttributeKey.valueOf("recvFile");
			ctx.channel().attr(ak).set(recvFile.getAbsolutePath());
			try {
				// Rejects names that resolve outside path, for example ../x, before the file is
				// opened or created.
				if (!isInsideStorageDir(recvFile)) {
					throw new Exception("文件名不合法");
				}
				if (startBlockId > 1) {
					// 当从中间某个文件块开始传的时候 检查一下文件是否存在
					if (!recvFile.exists()) {
						throw new Exception("断点续传的文件不存在");
					}

					// 当从中间某个文件块开始传的时候 检查一下文件大小 如果小于前边的那部分文件的大小则文件块错了
					int filelen = (int) recvFile.length();

					// Example: with blockSize 4096 and startBlockId 3, at least 8192 bytes must
					// already be on disk.
					if (filelen < fsre.getBlockSize() * (fsre.getStartBlockId() - 1)) {
						throw new Exception("文件块位置不对");
					}
				}

				// Mode rw creates a missing file and does not truncate an existing one, so earlier
				// blocks survive a resume.
				fos = new RandomAccessFile(recvFile, "rw");
				// 没有异常就直接定位到需要接收文件的那一块儿
				fos.seek(fsre.getBlockSize() * (fsre.getStartBlockId() - 1));

				// 没有异常就开始数数接收多少文件块儿
				blockId = fsre.getStartBlockId();
				// Example: fileLength 10000 and blockSize 4096 give 10000/4096+1 = 3 blocks, the
				// last of 1808 bytes; fileLength 8192 gives 3, dropped to 2 with a full last
				// block; fileLength 0 keeps 1 block of 0 bytes.
				blockNums = fsre.getFileLength().intValue() / fsre.getBlockSize() + 1;
				lastBlockSize = fsre.getFileLength().intValue() % fsre.getBlockSize();
				if (lastBlockSize == 0 && blockNums != 1) {
					blockNums--;
					lastBlockSize = fsre.getBlockSize();
				}
				// 续传时已收到的块不再计数
				blockNums -= blockId - 1;
				compress = fsre.getCompress();
				fileMd = fsre.getFileMd();
				// 当准备工作全部就绪，向文件发送方发送回执
				FileStaticResponse fsr = new FileStaticResponse("ok");
				writeAndFlush(ctx, fsr);

			} catch (Exception e) {
				LOG.error("请求下载文件异常:", e);
				// The exception message is sent back in the error reply, and then the channel is
				// closed and both failure callbacks run.
				FileStaticErrorResponse fsr = new FileStaticErrorResponse(e.getMessage());
				writeAndFlush(ctx, fsr);
				ctx.close();
				if (promise != null) {
					promise.setFailure(e);
				}
				failureHandler(e.getMessage());
			}
			break;
		}
		case DATA:
			try {
				if (blockNums > 0) {
					LOG.debug("收到文件块:[" + blockId + "]");
					// Each block is written at the file pointer, which starts where the static
					// phase's seek left it.
					fos.write(msg.tobytes());
					blockNums--;
					blockId++;
					// 当接收到需要的块数为0的时候，标示文件也该接收完毕
					if (blockNums == 0) {
						// 接收完成，校验md5
						String md5 = MD5Util.md5Digest(recvFile);
						// The digest covers the whole file on disk, including blocks written in an
						// earlier resumed session.
						if (!fileMd.equals(md5)) {
							FileBlockErrorResponse frr = new FileBlockErrorResponse();
							writeAndFlush(ctx, frr);
							String errMessage = "文件摘要校验不符";
							LOG.error(errMessage);
							fos.close();
							ctx.close();
							if (promise != null) {
								promise.setFailure(new Exception(errMessage));
							}
							failureHandler(errMessage);
							// This break leaves the switch, so the success steps below are
							// skipped.
							break;
						}

						FileBlockResponse frr = new FileBlockResponse();
						writeAndFlush(ctx, frr);
						LOG.info("通过文件摘要校验");
						if (promise != null) {
							// The promise succeeds as soon as the digest matches, before
							// decompression and successHandler run.
							promise.setSuccess();
						}

						String targetFile = recvFile.getAbsolutePath();
						// 接收完成后，解压文件
						if (compress) {
							// The reported target is the received path minus a trailing .gz, so
							// a.txt.gz becomes a.txt; any other name is left unchanged.
							GzipUtil.gunzip(recvFile.getAbsolutePath());
							targetFile = recvFile.getAbsolutePath();
							if (targetFile.endsWith(".gz"))
								targetFile = targetFile.substring(0, targetFile.length() - 3);
							if (recvFile.exists())
								recvFile.delete();
						}
						// recvFile has already been deleted when compress is true; successHandler
						// gets targetFile.
						successHandler(targetFile);

						// 关闭文件输出流
						if (fos != null)
							fos.close();
						ctx.close();
					} else {
						FileBlockResponse frr = new FileBlockResponse();
						// Each block before the last gets a plain FileBlockResponse.
						writeAndFlush(ctx, frr);
					}
				} else {
					// 关闭文件输出流
					if (fos != null)
						fos.close();
					// Reached when a data message arrives with no blocks left to receive; the
					// transfer is treated as complete without a digest check.
					ctx.close();
					if (promise != null) {
						promise.setSuccess();
					}
					successHandler(recvFile.getAbsolutePath());
				}
			} catch (Exception e) {
				// Any exception while writing, digesting, unpacking or in successHandler ends the
				// transfer: error reply, file and channel closed, and both failure callbacks run.
				FileBlockErrorResponse frr = new FileBlockErrorResponse();
				writeAndFlush(ctx, frr);
				if (fos != null)
					fos.close();
				ctx.close();
				if (promise != null) {
					promise.setFailure(e);
				}
				failureHandler(e.getMessage());
			}
			break;
		// Same steps as STATIC, but replies use the Gm response types.
		case GM_STATIC: {
			GmFileStaticRequest fsre = (GmFileStaticRequest) msg;
			String fileId = fsre.getFileId();
			String fileName = fsre.getFileName();
			int startBlockId = fsre.getStartBlockId();

			// fileId为空时文件名不加前缀
			if (StringUtils.isBlank(fileId)) {
				recvFile = new File(path + "/" + fileName);
			} else {
				recvFile = new File(path + "/" + fileId + "_" + fileName);
			}
			AttributeKey<String> ak = AttributeKey.valueOf("recvFile");
			ctx.channel().attr(ak).set(recvFile.getAbsolutePath());
			try {
				if (!isInsideStorageDir(recvFile)) {
					throw new Exception("文件名不合法");
				}
				if (startBlockId > 1) {
					// 当从中间某个文件块开始传的时候 检查一下文件是否存在
					if (!recvFile.exists()) {
						throw new Exception("断点续传的文件不存在");
					}

					// 当从中间某个文件块开始传的时候 检查一下文件大小 如果小于前边的那部分文件的大小则文件块错了
					int filelen = (int) recvFile.length();

					if (filelen < fsre.getBlockSize() * (fsre.getStartBlockId() - 1)) {
						throw new Exception("文件块位置不对");
					}
				}

				fos = new RandomAccessFile(recvFile, "rw");
				// 没有异常就直接定位到需要接收文件的那一块儿
				fos.seek(fsre.getBlockSize() * (fsre.getStartBlockId() - 1));

				// 没有异常就开始数数接收多少文件块儿
				blockId = fsre.getStartBlockId();
				blockNums = fsre.getFileLength().intValue() / fsre.getBlockSize() + 1;
				lastBlockSize = fsre.getFileLength().intValue() % fsre.getBlockSize();
				if (lastBlockSize == 0 && blockNums != 1) {
					blockNums--;
					lastBlockSize = fsre.getBlockSize();
				}
				// 续传时已收到的块不再计数
				blockNums -= blockId - 1;
				compress = fsre.getCompress();
				fileMd = fsre.getFileMd();
				// 当准备工作全部就绪，向文件发送方发送回执
				GmFileStaticResponse fsr = new GmFileStaticResponse("ok");
				writeAndFlush(ctx, fsr);

			} catch (Exception e) {
				LOG.error("请求下载文件异常:", e);
				GmFileStaticErrorResponse fsr = new GmFileStaticErrorResponse(e.getMessage());
				writeAndFlush(ctx, fsr);
				ctx.close();
				if (promise != null) {
					promise.setFailure(e);
				}
				failureHandler(e.getMessage());
			}
			break;
		}
		// Same steps as DATA, except that the final check uses GMUtils.sm3DigestGen and replies
		// use the Gm types.
		case GM_DATA:
			try {
				if (blockNums > 0) {
					LOG.debug("收到文件块:[" + blockId + "]");
					fos.write(msg.tobytes());
					blockNums--;
					blockId++;
					// 当接收到需要的块数为0的时候，标示文件也该接收完毕
					if (blockNums == 0) {
						// 接收完成，校验sm3摘要
						String sm3 = GMUtils.sm3DigestGen(recvFile);
						if (!fileMd.equals(sm3)) {
							GmFileBlockErrorResponse frr = new GmFileBlockErrorResponse();
							writeAndFlush(ctx, frr);
							String errMessage = "文件摘要校验不符";
							LOG.error(errMessage);
							fos.close();
							ctx.close();
							if (promise != null) {
								promise.setFailure(new Exception(errMessage));
							}
							failureHandler(errMessage);
							break;
						}

						GmFileBlockResponse frr = new GmFileBlockResponse();
						writeAndFlush(ctx, frr);
						LOG.info("通过文件摘要校验");
						if (promise != null) {
							promise.setSuccess();
						}

						String targetFile = recvFile.getAbsolutePath();
						// 接收完成后，解压文件
						if (compress) {
							GzipUtil.gunzip(recvFile.getAbsolutePath());
							targetFile = recvFile.getAbsolutePath();
							if (targetFile.endsWith(".gz"))
								targetFile = targetFile.substring(0, targetFile.length() - 3);
							if (recvFile.exists())
								recvFile.delete();
						}
						successHandler(targetFile);

						// 关闭文件输出流
						if (fos != null)
							fos.close();
						ctx.close();
					} else {
						GmFileBlockResponse frr = new GmFileBlockResponse();
						writeAndFlush(ctx, frr);
					}
				} else {
					// 关闭文件输出流
					if (fos != null)
						fos.close();
					ctx.close();
					if (promise != null) {
						promise.setSuccess();
					}
					successHandler(recvFile.getAbsolutePath());
				}
			} catch (Exception e) {
				GmFileBlockErrorResponse frr = new GmFileBlockErrorResponse();
				writeAndFlush(ctx, frr);
				if (fos != null)
					fos.close();
				ctx.close();
				if (promise != null) {
					promise.setFailure(e);
				}
				failureHandler(e.getMessage());
			}
			break;
		// Any other request type is ignored and gets no reply.
		default:
			break;
		}

	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// 当出现异常就关闭连接
		if (fos != null)
			fos.close();
		ctx.close();
		LOG.error("[通道id：" + ctx.channel().id() + "]，" + cause.getMessage(), cause);
		if (promise != null) {
			promise.setFailure(cause);
		}
		failureHandler(cause.getMessage());
	}

	/**
	 * 对方在文件接收完毕前关闭连接时，关闭文件输出流并使promise失败；接收完毕后promise已完成，不受影响
	 */
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		if (fos != null)
			fos.close();
		if (promise != null) {
			promise.tryFailure(new Exception("连接已关闭"));
		}
		// Passes the event on so that later handlers still see the channel become inactive.
		super.channelInactive(ctx);
	}

	private void writeAndFlush(ChannelHandlerContext ctx, Object obj) {
		ChannelFuture f = ctx.writeAndFlush(obj);
		// FIRE_EXCEPTION_ON_FAILURE turns a failed write into an exceptionCaught event, so send
		// errors take the same failure path as read errors.
		f.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
	}

	private boolean isInsideStorageDir(File file) throws IOException {
		// Appending the separator stops a sibling such as /data2 from matching the base /data;
		// canonical paths resolve .. segments and symbolic links.
		String base = new File(path + "/").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * @param path
	 *            the path to set
	 */
	public void setPath(String path) {
		// Only static requests received after this call use the new directory.
		this.path = path;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	public void setPromise(ChannelPromise promise) {
		// Null is allowed; the promise is completed only if it is set before the transfer ends.
		this.promise = promise;
	}
}
