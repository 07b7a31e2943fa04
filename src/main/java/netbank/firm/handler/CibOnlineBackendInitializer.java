/*
 * Builds a client pipeline for HTTP exchanges with the profile's service URL: a TLS handler for
 * that URL's host and port, a response decoder, an aggregator that joins each response into one
 * full message, a request encoder, and idle detection that uses the profile timeout for both reads
 * and writes.
 */
package netbank.firm.handler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestEncoder;
import io.netty.handler.codec.http.HttpResponseDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.net.URI;

import netbank.firm.dispatch.SslTypeEnum;
import netbank.firm.util.ChannelUtil;
import netbank.firm.util.CibProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CibOnlineBackendInitializer extends ChannelInitializer<SocketChannel> {
    private static Logger log = LoggerFactory.getLogger(CibOnlineBackendInitializer.class);

    private CibProfile cibProfile;

    private SslTypeEnum sslTypeEnum;

    public CibOnlineBackendInitializer(CibProfile cibProfile, SslTypeEnum sslTypeEnum) {
        this.cibProfile = cibProfile;
        this.sslTypeEnum = sslTypeEnum;
    }

    @Override
    protected void initChannel(SocketChannel ch) throws Exception {
        ChannelPipeline pipeline = ch.pipeline();
        // The URL is parsed for every new channel; java.net.URI returns -1 as the port when the
        // URL names none.
        URI uri = new URI(cibProfile.getServiceUrl());
        // ssl engine
        pipeline.addLast("ssl", ChannelUtil.getSslHandler(ch, sslTypeEnum, cibProfile, uri.getHost(), uri.getPort()));

        pipeline.addLast(new HttpResponseDecoder());

        //对HTTP消息的各部分进行合并
        pipeline.addLast(new HttpObjectAggregator(Integer.MAX_VALUE));

        // http请求编码
        pipeline.addLast(new HttpRequestEncoder());

        // 网络连接读写超时机制
        pipeline.addLast("writeAndReadIdle",new IdleStateHandler(cibProfile.getTimeOut(),cibProfile.getTimeOut(),0));
        // Placed after the IdleStateHandler so that it receives the idle events that handler
        // fires.
        pipeline.addLast("dealIdle",new TransmitterIdleHandler());
    }
}
