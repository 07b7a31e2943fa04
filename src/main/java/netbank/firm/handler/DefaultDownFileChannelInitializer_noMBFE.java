/*
 * Builds the pipeline for message-based file channels: a TLS handler from the profile, decoders
 * and encoders for the framed messages, idle detection, and a TimeoutHandler. The reader, writer
 * and all-idle times come from system properties and default to 60 seconds each.
 */
package netbank.firm.handler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import netbank.firm.base.SystemProperty;
import netbank.firm.decoder.MessageDecoder;
import netbank.firm.dispatch.SslTypeEnum;
import netbank.firm.dispatcher.DecoderDispatcher;
import netbank.firm.encoder.MessageDigestEncoder;
import netbank.firm.encoder.MessageEncoder;
import netbank.firm.encoder.Object2Message;
import netbank.firm.util.ChannelUtil;
import netbank.firm.util.CibProfile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultDownFileChannelInitializer_noMBFE extends ChannelInitializer<SocketChannel> {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultDownFileChannelInitializer_noMBFE.class);

    private CibProfile cibProfile;

    private SslTypeEnum sslTypeEnum;

    public DefaultDownFileChannelInitializer_noMBFE(final CibProfile cibProfile, final SslTypeEnum sslTypeEnum) {
        this.cibProfile = cibProfile;
        this.sslTypeEnum = sslTypeEnum;
    }

    @Override
    protected void initChannel(SocketChannel socketChannel) throws Exception {
        // A non-numeric property value makes Integer.parseInt throw, so initChannel fails for that
        // channel.
        int readerIdleTimeSeconds = Integer.parseInt(SystemProperty.getInstance().getProperty("netty.reader.idletime.seconds", "60"));
        int writerIdleTimeSeconds = Integer.parseInt(SystemProperty.getInstance().getProperty("netty.writer.idletime.seconds", "60"));
        int allIdleTimeSeconds = Integer.parseInt(SystemProperty.getInstance().getProperty("netty.all.idletime.seconds", "60"));

        ChannelPipeline p = socketChannel.pipeline();

        p.addLast("ssl",ChannelUtil.getSslHandler(socketChannel,sslTypeEnum,cibProfile));//ssl处理器

        // Inbound data passes the SSL handler, then DecoderDispatcher, then MessageDecoder, in the
        // order they are added.
        p.addLast("decoders", new DecoderDispatcher());
        p.addLast("messDecoder", new MessageDecoder());
        p.addLast("messEncoder", new MessageEncoder());
        p.addLast("digest", new MessageDigestEncoder());
        // Outbound writes run from tail to head, so a written object goes through Object2Message,
        // MessageDigestEncoder and MessageEncoder before the SSL handler.
        p.addLast("toMessage", new Object2Message());
        // In IdleStateHandler a value of 0 turns that idle check off.
        p.addLast(new IdleStateHandler(readerIdleTimeSeconds, writerIdleTimeSeconds, allIdleTimeSeconds));
        p.addLast(new TimeoutHandler());
    }
}
