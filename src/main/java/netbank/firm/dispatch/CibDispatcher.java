/*
 * Opens a client channel to the host named by the profile's service URL and blocks until the SSL
 * handshake completes. The handshake future is read from a channel attribute filled in by the
 * pipeline initializer. The public entry tries SslTypeEnum.SM first. If that handshake fails, the
 * private overload calls itself with INT. A failure under INT throws DcfirmException C001 without
 * another retry, so there are at most two connections.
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

import java.net.InetSocketAddress;
import java.net.URI;

import netbank.firm.exception.DcfirmException;
import netbank.firm.exception.ExceptionCode;
import netbank.firm.handler.CibOnlineBackendInitializer;
import netbank.firm.util.CibProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CibDispatcher {
    private static Logger log = LoggerFactory.getLogger(CibDispatcher.class);
    /**
     * 等待ssl连接
     */
    public static final String SSL_FUTURE_KEY = "SSL_FUTURE_KEY";
    /**
     * 远端返回的数据
     */
    public static final String RESPONSE_CONTENT_KEY = "RESPONSE_CONTENT_KEY";

    /**
     * 连接远端服务器，优先建立国密ssl通道
     */
    public static Channel connectRemoteServer(final NioEventLoopGroup group, final CibProfile profile) throws Exception {
        return connectRemoteServer(group, profile, SslTypeEnum.SM);
    }

    /**
     * 连接远端服务器，国密ssl通道失败时降级成国际通道
     */
    private static Channel connectRemoteServer(final NioEventLoopGroup group, final CibProfile profile, SslTypeEnum sslTypeEnum) throws Exception {
        // The initializer is given the SSL type, so each attempt builds its pipeline for that
        // handshake.
        Bootstrap bootstrap = new Bootstrap().group(group).channel(NioSocketChannel.class)
                .handler(new CibOnlineBackendInitializer(profile, sslTypeEnum))
                .option(ChannelOption.AUTO_READ, true);
        URI uri = new URI(profile.getServiceUrl());
        int port = uri.getPort();
        if (port == -1 && "https".equals(uri.getScheme())) {
            port = 443;
        }
        // sync blocks until the TCP connect finishes and rethrows its failure cause to the caller.
        ChannelFuture connectFuture = bootstrap.connect(new InetSocketAddress(uri.getHost(), port)).sync();
        if (!connectFuture.isSuccess()) {
            log.error("连接远端服务器失败：", connectFuture.cause());
            throw new DcfirmException(ExceptionCode.C001);
        }
        Channel outboundChannel = connectFuture.channel();
        log.info("连接[{}]成功", profile.getServiceUrl());
        log.info("建立ssl [{}] 通道中……", sslTypeEnum);
        /**
         * ssl异步操作等待
         */
        AttributeKey<Future<Channel>> sslFutureKey = AttributeKey.valueOf(SSL_FUTURE_KEY);
        Attribute<Future<Channel>> sslFutureValue = outboundChannel.attr(sslFutureKey);
        Future<Channel> sslFuture = sslFutureValue == null ? null : sslFutureValue.get();
        if (null == sslFuture) {
            throw new DcfirmException(ExceptionCode.S004);
        }
        try {
            // sync throws if the handshake fails; under SM that leads to a fresh connection with
            // INT.
            sslFuture.sync();
        } catch (Exception e) {
            log.error("ssl [{}] 通道建立失败，失败原因：", sslTypeEnum, e);
            if (SslTypeEnum.SM.equals(sslTypeEnum)) {
                log.debug("ssl通道建立失败，降级成国际通道");
                return connectRemoteServer(group, profile, SslTypeEnum.INT);
            } else {
                throw new DcfirmException(ExceptionCode.C001, e);
            }
        }
        // Same fallback for a handshake future that finished unsuccessfully; this path closes the
        // channel before retrying.
        if (!sslFuture.isSuccess()) {
            outboundChannel.close();
            log.warn("ssl [{}] 通道建立失败，失败原因：", sslTypeEnum, sslFuture.cause());
            if (SslTypeEnum.SM.equals(sslTypeEnum)) {
                log.debug("ssl通道建立失败，降级成国际通道");
                return connectRemoteServer(group, profile, SslTypeEnum.INT);
            } else {
                throw new DcfirmException(ExceptionCode.C001, sslFuture.cause());
            }
        }
        log.info("建立ssl [{}] 通道 成功", sslTypeEnum);
        // Only a channel whose handshake succeeded reaches the caller.
        return outboundChannel;
    }
}
