/*
 * Wraps a message object into an outgoing frame: the type code from its class, no flags, its ncid
 * and its encoded body.
 */
package netbank.firm.encoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

import netbank.firm.model.AbstractMessage;
import netbank.firm.model.Message;

/**
 * A message object to its Message frame.
 */
public class Object2Message extends MessageToMessageEncoder<AbstractMessage> {

	@Override
	protected void encode(ChannelHandlerContext ctx, AbstractMessage msg, List<Object> out) throws Exception {
		// Throws IllegalArgumentException for a class missing from Message's type list.
		out.add(new Message(Message.typeOf(msg.getClass()), 0, msg.getNcid(), msg.encodeBody()));
	}
}
