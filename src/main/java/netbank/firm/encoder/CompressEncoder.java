/*
 * Replaces an outgoing frame's body with its gzip form and sets the compressed bit, keeping the
 * other flags.
 */
package netbank.firm.encoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import netbank.firm.model.Message;

/**
 * gzips the body.
 */
public class CompressEncoder extends MessageToMessageEncoder<Message> {

	@Override
	protected void encode(ChannelHandlerContext ctx, Message msg, List<Object> out) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The stream must close before toByteArray, because closing writes the final block and the
		// trailer.
		try (GZIPOutputStream gzip = new GZIPOutputStream(bos)) {
			gzip.write(msg.getBody());
		}
		msg.setBody(bos.toByteArray());
		msg.setFlags(msg.getFlags() | Message.FLAG_COMPRESSED);
		out.add(msg);
	}
}
