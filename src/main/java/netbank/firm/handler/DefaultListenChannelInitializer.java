/*
 * Builds the pipeline for channels accepted by a listening server: the same decoders and encoders
 * as the client-side initializer, then NotifyTypeHandler, the idle-state detector and
 * TimeoutHandler. The idle limits come from SystemProperty, with a 60-second default each. The
 * receive path given to the constructor is kept in a field.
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

public class DefaultListenChannelInitializer extends
		ChannelInitializer<SocketChannel> {
	private String recvPath;

	public DefaultListenChannelInitializer(String recvPath) {
		this.recvPath = recvPath;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline p = ch.pipeline();

		p.addLast("decoders", new DecoderDispatcher());
		p.addLast("messDecoder", new MessageDecoder());
		p.addLast("messEncoder", new MessageEncoder());

		// addAfter looks up the named handler, so "messEncoder" and then "digest" must already be
		// present. The resulting order is the same one addLast would give.
		p.addAfter("messEncoder", "digest", new MessageDigestEncoder());
		p.addAfter("digest", "toMessage", new Object2Message());

		int readerIdleTimeSeconds = Integer.parseInt(SystemProperty
				.getInstance().getProperty("netty.reader.idletime.seconds",
						"60"));
		int writerIdleTimeSeconds = Integer.parseInt(SystemProperty
				.getInstance().getProperty("netty.writer.idletime.seconds",
						"60"));
		int allIdleTimeSeconds = Integer.parseInt(SystemProperty.getInstance()
				.getProperty("netty.all.idletime.seconds", "60"));
		p.addLast("notifyType", new NotifyTypeHandler());
		// It is named "idleState" because NotifyTypeHandler inserts its replacement handlers
		// before this name.
		p.addLast("idleState", new IdleStateHandler(readerIdleTimeSeconds,
				writerIdleTimeSeconds, allIdleTimeSeconds));
		p.addLast(new TimeoutHandler());
	}

}
