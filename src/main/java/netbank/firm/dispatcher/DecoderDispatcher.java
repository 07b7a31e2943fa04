/*
 * Splits the inbound byte stream into frames by their 4-byte length prefix. It parses each frame's
 * header into a Message with type, flags, ncid and a copied body.
 */
package netbank.firm.dispatcher;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.charset.StandardCharsets;

import netbank.firm.model.Message;

/**
 * Cuts the byte stream into Message frames: 4-byte length of what follows, 2-byte type code,
 * flags byte, 2-byte ncid length, ncid, body.
 */
public class DecoderDispatcher extends LengthFieldBasedFrameDecoder {
	public static final int MAX_FRAME_LENGTH = 16 * 1024 * 1024;

	public DecoderDispatcher() {
		// The length field sits at offset 0, is 4 bytes long, needs no adjustment and is stripped.
		// A prefix of 17 yields a 17-byte frame: 2 type, 1 flags, 2 ncid length, 2 ncid, 10 body.
		super(MAX_FRAME_LENGTH, 0, 4, 0, 4);
	}

	@Override
	protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
		ByteBuf frame = (ByteBuf) super.decode(ctx, in);
		if (frame == null) {
			return null;
		}
		try {
			if (frame.readableBytes() < 5) {
				throw new CorruptedFrameException("报文帧过短：" + frame.readableBytes());
			}
			short type = frame.readShort();
			int flags = frame.readUnsignedByte();
			int ncidLength = frame.readUnsignedShort();
			if (ncidLength > frame.readableBytes()) {
				throw new CorruptedFrameException("报文帧客户号长度错误：" + ncidLength);
			}
			String ncid = ncidLength == 0 ? null : frame.readCharSequence(ncidLength, StandardCharsets.UTF_8).toString();
			byte[] body = new byte[frame.readableBytes()];
			frame.readBytes(body);
			return new Message(type, flags, ncid, body);
		} finally {
			// The frame from super.decode is this method's to release. The body was copied out
			// first, so nothing still points into it.
			frame.release();
		}
	}
}
