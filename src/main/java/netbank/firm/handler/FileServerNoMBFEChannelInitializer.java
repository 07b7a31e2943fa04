/*
 * Builds the pipeline of an SSL file-service channel. An SslHandler from ChannelUtil comes first,
 * then the decoder dispatcher and message decoder, then the message, compression, encryption,
 * digest and object encoders. Idle detection and TimeoutHandler come at the end. The SSL type and
 * profile are fixed for each initializer and applied to every channel it initializes.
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
import netbank.firm.encoder.CompressEncoder;
import netbank.firm.encoder.EncryptEncoder;
import netbank.firm.encoder.MessageDigestEncoder;
import netbank.firm.encoder.MessageEncoder;
import netbank.firm.encoder.Object2Message;
import netbank.firm.util.ChannelUtil;
import netbank.firm.util.CibProfile;

/**
 * 文件服务通道初始化(SSL)
 *
 */
public final class FileServerNoMBFEChannelInitializer extends ChannelInitializer<SocketChannel> {
	private CibProfile cibProfile;
	private SslTypeEnum sslTypeEnum;
	
	public FileServerNoMBFEChannelInitializer(CibProfile cibProfile,SslTypeEnum sslTypeEnum){
		this.cibProfile = cibProfile;
		this.sslTypeEnum = sslTypeEnum;
	}
	
	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		int readerIdleTimeSeconds = Integer.parseInt(SystemProperty.getInstance().getProperty("netty.reader.idletime.seconds",
				"60"));
		int writerIdleTimeSeconds = Integer.parseInt(SystemProperty.getInstance().getProperty("netty.writer.idletime.seconds",
				"60"));
		int allIdleTimeSeconds = Integer.parseInt(SystemProperty.getInstance().getProperty("netty.all.idletime.seconds",
				"60"));
		
		ChannelPipeline p = ch.pipeline();
		// It is first in the pipeline so that every byte is decrypted before the decoders read it,
		// and encrypted after the encoders have run.
		p.addLast("ssl",ChannelUtil.getSslHandler(ch, sslTypeEnum,cibProfile));
		p.addLast("decoders",new DecoderDispatcher());
		p.addLast("messDecoder",new MessageDecoder());
		p.addLast("messEncoder",new MessageEncoder());

		// Writes move from the tail toward the head, so an outgoing object meets these handlers in
		// the reverse of the order they are added.
		p.addLast("compress",new CompressEncoder());//压缩
		p.addLast("encrypt",new EncryptEncoder());//加密
		p.addLast("digest",new MessageDigestEncoder());//摘要
		p.addLast("toMessage", new Object2Message());
		
		p.addLast(new IdleStateHandler(readerIdleTimeSeconds,
				writerIdleTimeSeconds, allIdleTimeSeconds));
		p.addLast(new TimeoutHandler());
	}
}
