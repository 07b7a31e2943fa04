/*
 * Opens an SSL channel to the bank's file server host and port from the profile, with a connect
 * timeout. The pipeline comes from FileServerNoMBFEChannelInitializer. As with the online backend,
 * the public entry tries SslTypeEnum.SM first and reconnects once with INT when that handshake
 * fails. Any failure under INT becomes DcfirmException C001. The caller receives a channel only
 * after its handshake succeeded.
 */
package netbank.firm.dispatch;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.util.Attribute;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.Future;

import netbank.firm.exception.DcfirmException;
import netbank.firm.exception.ExceptionCode;
import netbank.firm.handler.FileServerNoMBFEChannelInitializer;
import netbank.firm.util.CibProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileServerDispatcher {
    private static Logger log = LoggerFactory.getLogger(FileServerDispatcher.class);
    /**
     * 等待ssl连接
     */
    public static final String SSL_FUTURE_KEY = "SSL_FUTURE_KEY";
    /**
     * 建立连接
     */
    public static Channel connectRemoteServer(final NioEventLoopGroup group, final CibProfile cibProfile) throws Exception {
        return connectRemoteServer(group,cibProfile, SslTypeEnum.SM);
    }

    private static Channel connectRemoteServer(final NioEventLoopGroup group, final CibProfile cibProfile, SslTypeEnum sslTypeEnum) throws Exception {
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new FileServerNoMBFEChannelInitializer(cibProfile,sslTypeEnum))
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, cibProfile.getConnectionTimeOut()
                        * 1000);
        // sync rethrows a refused or timed-out connect as an exception rather than returning a
        // failed future.
        ChannelFuture connectFuture = bootstrap.connect
                (cibProfile.getBankHost(), cibProfile.getBankPort()).sync();
        if (!connectFuture.isSuccess()) {
            log.error("连接文件服务器失败：", connectFuture.cause());
            throw new DcfirmException(ExceptionCode.C001);
        }
        Channel outboundChannel = connectFuture.channel();
        log.info("连接" + cibProfile.getBankHost() + ":" + cibProfile.getBankPort() + "成功");
        log.info("建立ssl [{}] 通道中……",sslTypeEnum);
        /**
         * ssl异步操作等待
         */
        AttributeKey<Future<Channel>> sslFutureKey = AttributeKey.valueOf(SSL_FUTURE_KEY);
        Attribute<Future<Channel>> sslFutureValue = outboundChannel.attr(sslFutureKey);
        Future<Channel> sslFuture = sslFutureValue == null ? null : sslFutureValue.get();
        if(null == sslFuture){
            throw new DcfirmException(ExceptionCode.S004);
        }
        try {
            sslFuture.sync();
        }catch (Exception e){
            // Closing the SM channel before retrying keeps it from staying open while the INT
            // connection is attempted.
            outboundChannel.close();
            log.warn("ssl [{}] 通道建立失败，失败原因：",sslTypeEnum,e);
            if(SslTypeEnum.SM.equals(sslTypeEnum)){
                log.debug("ssl通道建立失败，降级成国际通道");
                return connectRemoteServer(group,cibProfile,SslTypeEnum.INT);
            }else {
                throw new DcfirmException(ExceptionCode.C001,e);
            }
        }
        // Covers a handshake future that completed without success but without throwing; the
        // fallback is the same as above.
        if(!sslFuture.isSuccess()){
            outboundChannel.close();
            log.warn("ssl [{}] 通道建立失败，失败原因：",sslTypeEnum,sslFuture.cause());
            if(SslTypeEnum.SM.equals(sslTypeEnum)){
                log.debug("ssl通道建立失败，降级成国际通道");
                return connectRemoteServer(group,cibProfile,SslTypeEnum.INT);
            }else {
                throw new DcfirmException(ExceptionCode.C001,sslFuture.cause());
            }
        }
        log.info("建立ssl [{}] 通道成功",sslTypeEnum);
        return outboundChannel;
    }

}
