/*
 * Sends a file to the server block by block over a Netty channel, advancing one step for each
 * server response. An UPLOAD or GM_UPLOAD reply stores the returned file id on the channel, can
 * gzip the file, and sends a static-info request with length, block size, start block, name and
 * digest (MD5, or SM3 for the GM types). A STATIC reply opens the file and sends the first block,
 * and each DATA reply sends the next block until sendNums reaches totalBlockNums; the channel is
 * then closed and success is signalled. Error replies, exceptions and channel close each close the
 * file and complete the optional promise, and subclasses get the outcome through successHandler,
 * failureHandler or timeOutHandler. blockSize must be set to a positive value before an UPLOAD or
 * STATIC reply arrives, because both divide by it.
 */
package netbank.firm.handler;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.util.AttributeKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

import netbank.firm.base.GMUtils;
import netbank.firm.base.GzipUtil;
import netbank.firm.base.MD5Util;
import netbank.firm.exception.DcfirmException;
import netbank.firm.exception.ExceptionCode;
import netbank.firm.model.FileBlockRequest;
import netbank.firm.model.FileErrorResponse;
import netbank.firm.model.FileRequest;
import netbank.firm.model.FileResponse;
import netbank.firm.model.FileResponseType;
import netbank.firm.model.FileStaticErrorResponse;
import netbank.firm.model.FileStaticRequest;
import netbank.firm.model.UploadResponse;
import netbank.firm.model.gmmodel.GmFileBlockRequest;
import netbank.firm.model.gmmodel.GmFileStaticErrorResponse;
import netbank.firm.model.gmmodel.GmFileStaticRequest;
import netbank.firm.model.gmmodel.GmUploadResponse;
import netbank.firm.util.Constant;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractResponseFileHandler4SDK extends SimpleChannelInboundHandler<FileResponse<?>> {
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    /**
     * The file whose bytes are sent; once compression runs it points at the .gz archive, and in
     * STATIC a null value is filled from the channel attribute sendFilePath.
     */
    protected File sendFile;
    protected String fileName;
    protected RandomAccessFile fis;
    /**
     * Number of blocks this session sends; when resuming it is reduced by startBlockId - 1, so it
     * counts only the blocks still to go.
     */
    protected int totalBlockNums;
    protected int blockSize;
    protected int lastBlockSize;//最后一块文件大小
    /**
     * Blocks written so far, compared with totalBlockNums on every DATA reply; this class only
     * ever increments it.
     */
    protected int sendNums;
    /**
     * One-based block to start from; values above 1 make STATIC skip the earlier blocks.
     */
    protected int startBlockId;
    protected String ncid;
    /**
     * Defaults to true; in STATIC a non-blank isCompress channel attribute overrides it.
     */
    private Boolean compress = Boolean.TRUE;
    /**
     * Optional; succeeds after the final DATA reply and fails on an error reply, an exception or
     * an early channel close.
     */
    private ChannelPromise promise;

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, FileResponse<?> msg) throws Exception {
        // The latest customer number is kept so that sendFileBlock can stamp it on every block
        // request.
        ncid = msg.getNcid();
        if (FileResponseType.DATA == msg.getFileResponseType() || FileResponseType.GM_DATA == msg.getFileResponseType()) {
            LOG.info("管道id：" + ctx.channel().id() + "响应类型：" + msg.getFileResponseType());
        } else {
            LOG.info("管道id：" + ctx.channel().id() + "客户号：" + ncid + "响应类型：" + msg.getFileResponseType());
        }

        switch (msg.getFileResponseType()) {
        case UPLOAD:
            // errorCloseChannel has already closed the file and channel and failed the promise
            // when it returns true, so each case goes on only on false.
            if(!errorCloseChannel(ctx,msg)){
                UploadResponse ur = (UploadResponse) msg;
                AttributeKey<String> ak = AttributeKey.valueOf("FileID");
                // The server-assigned file id is kept on the channel under the key FileID.
                ctx.channel().attr(ak).set(ur.getFileId());
                // 发送 静态文件请求
                if (!sendFile.exists()) {
                    throw new FileNotFoundException();
                }
                // 检测文件合法性
                checkFileLength(sendFile, Constant.UPLOAD_FILE_MAX_SIZE);
                // 压缩文件
                if(compress){
                    // An existing .gz next to the source file is reused without compressing again.
                    File compressedFile = new File(sendFile.getAbsolutePath() + ".gz");
                    // 已存在同名压缩文件时不再压缩
                    if (!compressedFile.exists()) {
                        GzipUtil.gzip(sendFile.getAbsolutePath());
                    }
                    // From here the length, digest and block counts all describe the compressed
                    // bytes that will actually be sent.
                    sendFile = new File(sendFile.getAbsolutePath() + ".gz");
                }
                String md5 = MD5Util.md5Digest(sendFile); // 文件摘要
                FileStaticRequest fsr = new FileStaticRequest();
                fsr.setNcid(msg.getNcid());
                fsr.setFileLength((int) sendFile.length());
                fsr.setBlockSize(blockSize);
                fsr.setStartBlockId(startBlockId);
                // An explicit fileName gets a .gz suffix when compressing; otherwise the on-disk
                // name is used, which already ends in .gz in that case.
                if (!StringUtils.isEmpty(fileName)) {
                    //compress为true表示是压缩文件
                    if(compress){
                        fsr.setFileName(fileName + ".gz");
                    }else{
                        fsr.setFileName(fileName);
                    }
                } else {
                    fsr.setFileName(sendFile.getName());
                }
                fsr.setFileFlag("U");
                fsr.setFileId(ur.getFileId());
                fsr.setFileMd(md5);
                fsr.setCompress(compress);
                // 计算总块数
                totalBlockNums = fsr.getFileLength() / fsr.getBlockSize() + 1;
                // 最后一块大小
                lastBlockSize = fsr.getFileLength() % fsr.getBlockSize();
                blockSize = fsr.getBlockSize();
                // Example: length 2500, block 1000 gives 3 blocks with a last block of 500; length
                // 2000 first gives 3 and remainder 0, corrected to 2 blocks with a last block of
                // 1000; length 0 stays at 1 block of 0 bytes.
                if (lastBlockSize == 0 && totalBlockNums != 1) {
                    totalBlockNums--;
                    lastBlockSize = fsr.getBlockSize();
                }

                // The server's STATIC reply to this request starts the block transfer.
                writeAndFlush(ctx,fsr);
            }
            break;

        case DOWNLOAD:
            errorCloseChannel(ctx, msg);
            break;

        case STATIC:
            if(!errorCloseChannel(ctx, msg)){
                // If the UPLOAD step ran on this instance, sendFile already names the archive, so
                // the counts below match those in the static request.
                if (sendFile == null) {
                    AttributeKey<String> ak = AttributeKey.valueOf("sendFilePath");
                    String filePath = ctx.channel().attr(ak).get();
                    sendFile = new File(filePath.trim());
                }

                AttributeKey<String> compressKey = AttributeKey.valueOf("isCompress");
                String isCompress = ctx.channel().attr(compressKey).get();
                // An absent or blank attribute keeps the current compress value; "Y" sets it true
                // and any other value sets it false.
                if (!StringUtils.isBlank(isCompress)) {
                    if ("Y".equals(isCompress)) {
                        compress = true;
                    } else {
                        compress = false;
                    }
                }

                if (!sendFile.exists()) {
                    LOG.error("文件不存在:" + sendFile.getAbsolutePath());
                    FileStaticErrorResponse fsres = new FileStaticErrorResponse("文件不存在:" + sendFile.getName());
                    writeAndFlush(ctx,fsres);
                    ctx.close();
                }
                // The file stays open across DATA replies and is closed on completion, on an error
                // reply, in exceptionCaught or in channelInactive.
                fis = new RandomAccessFile(sendFile, "r");
                // 计算总块数
                totalBlockNums = (int) sendFile.length() / blockSize + 1;
                // 最后一块大小
                lastBlockSize = (int) sendFile.length() % blockSize;

                // 整除时最后一块为完整的blockSize
                if (lastBlockSize == 0 && totalBlockNums != 1){
                    totalBlockNums--;
                    lastBlockSize = blockSize;
                }
                // 续传时只发送起始块及其后的块
                if (startBlockId > 1) {
                    // Example: 5 blocks of 1000 and startBlockId 3 leave 3 blocks to send, and the
                    // seek to 2000 makes blocks 3, 4 and 5 the ones read; lastBlockSize still
                    // describes block 5.
                    totalBlockNums -= startBlockId - 1;
                    fis.seek((startBlockId - 1) * blockSize);
                }

                // The buffer is cut to lastBlockSize only when this block is the last one, which
                // for a one-block file is already the first.
                byte[] blockData = new byte[(sendNums + 1 == totalBlockNums) ? lastBlockSize : blockSize];
                fis.read(blockData);
                FileBlockRequest fbr = new FileBlockRequest(blockData);
                sendFileBlock(ctx, fbr);
                sendNums++;
            }
            break;
        case DATA:
            if(!errorCloseChannel(ctx, msg)){
                // Each DATA reply answers the previous block, so equal counts mean every block has
                // been acknowledged.
                if (sendNums == totalBlockNums) {
                    LOG.debug("收到文件全部接收指令，结束本次通讯");
                    if (fis != null) {
                        fis.close();
                    }
                    // The file and channel are closed before the promise succeeds; the later
                    // channelInactive then finds the promise already complete.
                    ctx.close();
                    if (promise != null) {
                        promise.setSuccess();
                    }

                    successHandler("文件发送成功");
                } else {
                    // 最后一块只发送剩余长度
                    byte[] blockData = new byte[(sendNums + 1 == totalBlockNums) ? lastBlockSize : blockSize];
                    // Reads continue from wherever the previous read left the file pointer, so
                    // blocks go out in file order.
                    fis.read(blockData);
                    FileBlockRequest fbr = new FileBlockRequest(blockData);
                    sendFileBlock(ctx, fbr);
                    sendNums++;
                }
            }
            break;
        // Same steps as UPLOAD, but with an SM3 digest from GMUtils and a GmFileStaticRequest.
        case GM_UPLOAD:
            if(!errorCloseChannel(ctx,msg)){
                GmUploadResponse ur = (GmUploadResponse) msg;
                AttributeKey<String> ak = AttributeKey.valueOf("FileID");
                ctx.channel().attr(ak).set(ur.getFileId());
                // 发送 静态文件请求
                if (!sendFile.exists()) {
                    throw new FileNotFoundException();
                }
                // 检测文件合法性
                checkFileLength(sendFile, Constant.UPLOAD_FILE_MAX_SIZE);
                // 压缩文件
                if(compress){
                    File compressedFile = new File(sendFile.getAbsolutePath() + ".gz");
                    // 已存在同名压缩文件时不再压缩
                    if (!compressedFile.exists()) {
                        GzipUtil.gzip(sendFile.getAbsolutePath());
                    }
                    sendFile = new File(sendFile.getAbsolutePath() + ".gz");
                }
                String sm3 = GMUtils.sm3DigestGen(sendFile); // 文件摘要
                GmFileStaticRequest fsr = new GmFileStaticRequest();
                fsr.setNcid(msg.getNcid());
                fsr.setFileLength((int) sendFile.length());
                fsr.setBlockSize(blockSize);
                fsr.setStartBlockId(startBlockId);
                if (!StringUtils.isEmpty(fileName)) {
                    //compress为true表示是压缩文件
                    if(compress){
                        fsr.setFileName(fileName + ".gz");
                    }else{
                        fsr.setFileName(fileName);
                    }
                } else {
                    fsr.setFileName(sendFile.getName());
                }
                fsr.setFileFlag("U");
                fsr.setFileId(ur.getFileId());
                fsr.setFileMd(sm3);
                fsr.setCompress(compress);
                // 计算总块数
                totalBlockNums = fsr.getFileLength() / fsr.getBlockSize() + 1;
                // 最后一块大小
                lastBlockSize = fsr.getFileLength() % fsr.getBlockSize();
                blockSize = fsr.getBlockSize();
                if (lastBlockSize == 0 && totalBlockNums != 1) {
                    totalBlockNums--;
                    lastBlockSize = fsr.getBlockSize();
                }

                writeAndFlush(ctx,fsr);
            }
            break;

        case GM_DOWNLOAD:
            errorCloseChannel(ctx, msg);
            break;

        // Same steps as STATIC, but with GM request and error types.
        case GM_STATIC:
            if(!errorCloseChannel(ctx, msg)){
                if (sendFile == null) {
                    AttributeKey<String> ak = AttributeKey.valueOf("sendFilePath");
                    String filePath = ctx.channel().attr(ak).get();
                    sendFile = new File(filePath.trim());
                }

                AttributeKey<String> compressKey = AttributeKey.valueOf("isCompress");
                String isCompress = ctx.channel().attr(compressKey).get();
                if (!StringUtils.isBlank(isCompress)) {
                    if ("Y".equals(isCompress)) {
                        compress = true;
                    } else {
                        compress = false;
                    }
                }

                if (!sendFile.exists()) {
                    LOG.error("文件不存在:" + sendFile.getAbsolutePath());
                    GmFileStaticErrorResponse fsres = new GmFileStaticErrorResponse("文件不存在:" + sendFile.getName());
                    writeAndFlush(ctx,fsres);
                    ctx.close();
                }
                fis = new RandomAccessFile(sendFile, "r");
                // 计算总块数
                totalBlockNums = (int) sendFile.length() / blockSize + 1;
                // 最后一块大小
                lastBlockSize = (int) sendFile.length() % blockSize;

                // 整除时最后一块为完整的blockSize
                if (lastBlockSize == 0 && totalBlockNums != 1){
                    totalBlockNums--;
                    lastBlockSize = blockSize;
                }
                // 续传时只发送起始块及其后的块
                if (startBlockId > 1) {
                    totalBlockNums -= startBlockId - 1;
                    fis.seek((startBlockId - 1) * blockSize);
                }

                byte[] blockData = new byte[(sendNums + 1 == totalBlockNums) ? lastBlockSize : blockSize];
                fis.read(blockData);
                GmFileBlockRequest fbr = new GmFileBlockRequest(blockData);
                sendFileBlock(ctx, fbr);
                sendNums++;
            }
            break;
        // Same steps as DATA, sending GmFileBlockRequest blocks.
        case GM_DATA:
            if(!errorCloseChannel(ctx, msg)){
                if (sendNums == totalBlockNums) {
                    LOG.debug("收到文件全部接收指令，结束本次通讯");
                    if (fis != null) {
                        fis.close();
                    }
                    ctx.close();
                    if (promise != null) {
                        promise.setSuccess();
                    }

                    successHandler("文件发送成功");
                } else {
                    // 最后一块只发送剩余长度
                    byte[] blockData = new byte[(sendNums + 1 == totalBlockNums) ? lastBlockSize : blockSize];
                    fis.read(blockData);
                    GmFileBlockRequest fbr = new GmFileBlockRequest(blockData);
                    sendFileBlock(ctx, fbr);
                    sendNums++;
                }
            }
            break;
        // Any other response type is ignored.
        default:
            break;
        }
    }

    /**
     * Stamps the block with the ncid of the latest response; a failed write reaches
     * exceptionCaught through the listener that writeAndFlush adds.
     */
    private void sendFileBlock(ChannelHandlerContext ctx, FileRequest fbr) {
        LOG.debug("发送文件块:" + sendNums);
        fbr.setNcid(ncid);
        writeAndFlush(ctx,fbr);
    }

    /**
     * Called on the uncompressed file, so the limit applies to the original size; the thrown
     * Exception leaves channelRead0 and ends up in exceptionCaught.
     */
    private void checkFileLength(File file, long maxSize) throws Exception {
        long fileLength = file.length();
        if (fileLength > maxSize) {
            throw new Exception("文件大小超过最大值[" + maxSize + "]");
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        // A DcfirmException carrying code S001 goes to timeOutHandler and every other cause to
        // failureHandler, each given the cause message.
        if (fis != null) {
            fis.close();
        }
        LOG.error(cause.getMessage(),cause);
        if (promise != null) {
            promise.setFailure(cause);
        }
        if((cause instanceof DcfirmException) && ExceptionCode.S001.getCode().equals(((DcfirmException) cause).getErrCode())){
            timeOutHandler(cause.getMessage());
        }else{
            failureHandler(cause.getMessage());
        }

        // Passes the cause on to the next handler in the pipeline.
        super.exceptionCaught(ctx, cause);
    }

    /**
     * A peer that closes the channel before the transfer ends fails the promise, so its waiters
     * return; after a finished transfer the promise is already complete and stays as it is.
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Also releases the file when the peer closes in the middle of a transfer.
        if (fis != null) {
            fis.close();
        }
        if (promise != null) {
            promise.tryFailure(new Exception("连接已关闭"));
        }
        super.channelInactive(ctx);
    }

    /**
     * 发生错误时，关闭file上传/下载/静态信息管道
     */
    private boolean errorCloseChannel(ChannelHandlerContext ctx, FileResponse<?> msg) throws Exception {
        // Order on an error reply: log, close the file, close the channel, fail the promise, then
        // call failureHandler with the server's message.
        if (msg instanceof FileErrorResponse) {
            FileErrorResponse<?> err = (FileErrorResponse<?>) msg;
            LOG.error(err.getErrMsg());
            if (fis != null) {
                fis.close();
            }
            ctx.close();
            if (promise != null) {
                promise.setFailure(new Exception(err.getErrMsg()));
            }

            failureHandler(err.getErrMsg());

            return true;
        }
        return false;
    }

    /**
     * With FIRE_EXCEPTION_ON_FAILURE, a failed write runs exceptionCaught, which fails the promise
     * and calls failureHandler or timeOutHandler.
     */
    private void writeAndFlush(ChannelHandlerContext ctx, Object obj) {
        ChannelFuture f = ctx.writeAndFlush(obj);
        // 写失败时触发异常处理
        f.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
    }

    /**
     * Called once, after the last block is acknowledged and the promise has succeeded.
     */
    protected abstract void successHandler(String msg);

    /**
     * Receives the message of an error reply or of an exception other than the S001 timeout.
     */
    protected abstract void failureHandler(String msg);

    /**
     * Receives only the message of a DcfirmException with code S001.
     */
    protected abstract void timeOutHandler(String msg);

    public void setSendFile(File sendFile) {
        this.sendFile = sendFile;
    }

    /**
     * Must be positive before an UPLOAD or STATIC reply, since both divide the file length by it.
     */
    public void setBlockSize(int blockSize) {
        this.blockSize = blockSize;
    }

    /**
     * Zero or 1 sends from the start of the file.
     */
    public void setStartBlockId(int startBlockId) {
        this.startBlockId = startBlockId;
    }

    public void setPromise(ChannelPromise promise) {
        this.promise = promise;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Overrides the name reported to the server in the static request.
     */
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }


}
