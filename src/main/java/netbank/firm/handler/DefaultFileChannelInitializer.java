/*
 * Builds the pipeline of each new socket channel: the decoder dispatcher and message decoder for
 * inbound data, then the message, digest and object encoders, then an idle-state detector followed
 * by TimeoutHandler.
 */
package netbank.firm.handler;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.timeout.IdleStateHandler;

import netbank.firm.base.SystemProperty;
import netbank.firm.decoder.MessageDecoder;
import netbank.firm.dispatcher.DecoderDispatcher;
import netbank.firm.encoder.MessageDigestEncoder;
import netbank.firm.encoder.MessageEncoder;
import netbank.firm.encoder.Object2Message;

public class DefaultFileChannelInitializer extends
		ChannelInitializer<SocketChannel> {

	@Override
	protected void initChannel(SocketChannel socketChannel) throws Exception {
		// Each idle limit is read from SystemProperty and defaults to 60 seconds. A value that is
		// not an integer makes parseInt throw, and the channel then fails to initialize.
		int readerIdleTimeSeconds = Integer.parseInt(SystemProperty
				.getInstance().getProperty("netty.reader.idletime.seconds",
						"60"));
		int writerIdleTimeSeconds = Integer.parseInt(SystemProperty
				.getInstance().getProperty("netty.writer.idletime.seconds",
						"60"));
		int allIdleTimeSeconds = Integer.parseInt(SystemProperty.getInstance()
				.getProperty("netty.all.idletime.seconds", "60"));

		ChannelPipeline p = socketChannel.pipeline();

		p.addLast("decoders", new DecoderDispatcher());
		p.addLast("messDecoder", new MessageDecoder());
		p.addLast("messEncoder", new MessageEncoder());
		p.addLast("digest", new MessageDigestEncoder());
		p.addLast("toMessage", new Object2Message());

		// It is added after the codecs so that its idle events travel on to TimeoutHandler, the
		// next handler.
		p.addLast(new IdleStateHandler(readerIdleTimeSeconds,
				writerIdleTimeSeconds, allIdleTimeSeconds));
		p.addLast(new TimeoutHandler());
	}
}
