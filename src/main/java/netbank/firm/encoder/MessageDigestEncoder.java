/*
 * Appends the 32-byte SM3 digest of an outgoing frame's body to that body and sets the digest bit.
 */
package netbank.firm.encoder;

import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageEncoder;

import java.util.List;

import netbank.firm.base.GMUtils;
import netbank.firm.model.Message;

import org.bouncycastle.util.Arrays;

/**
 * Appends the SM3 digest of the body.
 */
public class MessageDigestEncoder extends MessageToMessageEncoder<Message> {

	@Override
	protected void encode(ChannelHandlerContext ctx, Message msg, List<Object> out) throws Exception {
		// The digest is taken over the old body before concatenation, so 100 bytes become 132.
		msg.setBody(Arrays.concatenate(msg.getBody(), GMUtils.sm3(msg.getBody())));
		msg.setFlags(msg.getFlags() | Message.FLAG_DIGEST);
		out.add(msg);
	}
}
