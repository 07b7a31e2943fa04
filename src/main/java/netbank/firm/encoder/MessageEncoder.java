/*
 * Writes a frame to bytes in the layout DecoderDispatcher reads back.
 */
package netbank.firm.encoder;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

import java.nio.charset.StandardCharsets;

import netbank.firm.model.Message;

/**
 * Writes a Message frame as DecoderDispatcher reads it.
 */
public class MessageEncoder extends MessageToByteEncoder<Message> {

	@Override
	protected void encode(ChannelHandlerContext ctx, Message msg, ByteBuf out) throws Exception {
		// A null ncid goes out with length 0, which the decoder reads back as null.
		byte[] ncid = msg.getNcid() == null ? new byte[0] : msg.getNcid().getBytes(StandardCharsets.UTF_8);
		// The length counts everything after itself: ncid "AB" and a 10-byte body give 2+1+2+2+10
		// = 17.
		out.writeInt(2 + 1 + 2 + ncid.length + msg.getBody().length);
		out.writeShort(msg.getType());
		out.writeByte(msg.getFlags());
		out.writeShort(ncid.length);
		out.writeBytes(ncid);
		out.writeBytes(msg.getBody());
	}
}
