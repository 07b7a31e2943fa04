/*
 * Turns a parsed frame into the message object its type code names. It fills the fields from the
 * body and the ncid from the header.
 */
package netbank.firm.decoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.util.List;

import netbank.firm.model.AbstractMessage;
import netbank.firm.model.Message;

/**
 * A frame to its message class. The client receives frames without flags only.
 */
public class MessageDecoder extends MessageToMessageDecoder<Message> {

	@Override
	protected void decode(ChannelHandlerContext ctx, Message msg, List<Object> out) throws Exception {
		// Any set flag bit rejects the frame, since no step here undoes digest, encryption or
		// compression.
		if (msg.getFlags() != 0) {
			throw new CorruptedFrameException("不支持的报文标志：" + msg.getFlags());
		}
		AbstractMessage message = Message.classOf(msg.getType()).getDeclaredConstructor().newInstance();
		message.decodeBody(msg.getBody());
		message.setNcid(msg.getNcid());
		out.add(message);
	}
}
