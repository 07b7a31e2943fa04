/*
 * Round-trips messages through an EmbeddedChannel that holds the real encoders and decoders. It
 * covers every registered type with each field filled, an empty request, and malformed frames that
 * the decoders must refuse.
 */
package netbank.firm.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.DecoderException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import netbank.firm.decoder.MessageDecoder;
import netbank.firm.dispatcher.DecoderDispatcher;
import netbank.firm.encoder.MessageEncoder;
import netbank.firm.encoder.Object2Message;

import org.junit.Test;

public class CodecTest {

	private EmbeddedChannel channel() {
		// Netty runs outbound handlers from the tail, so outbound messages pass through
		// Object2Message and then MessageEncoder. Inbound bytes are framed by DecoderDispatcher
		// before MessageDecoder builds the message.
		return new EmbeddedChannel(new DecoderDispatcher(), new MessageDecoder(), new MessageEncoder(), new Object2Message());
	}

	@Test
	public void everyMessageClassCrossesTheWireWithItsFields() throws Exception {
		// Type codes are walked from 1 until classOf throws, which must happen at 21, so codes 1
		// to 20 each map to a class.
		for (short type = 1; ; type++) {
			Class<? extends AbstractMessage> clazz;
			try {
				clazz = Message.classOf(type);
			} catch (IllegalArgumentException end) {
				assertEquals(21, type);
				return;
			}
			AbstractMessage sent = clazz.getDeclaredConstructor().newInstance();
			sent.setNcid("客户" + type);
			int n = 0;
			for (Field f : fields(clazz)) {
				Class<?> t = f.getType();
				// Each field gets a value of its own type built from its index n, so two swapped
				// fields would show. The strings also carry non-ASCII text and a newline.
				f.set(sent, t == String.class ? "值=" + f.getName() + "\n" + n : t == byte[].class ? new byte[] { 0, 1, (byte) n }
						: t == Boolean.class ? Boolean.TRUE : t == Integer.class ? Integer.valueOf(n + 100000) : (Object) (n + 7));
				n++;
			}
			EmbeddedChannel ch = channel();
			ch.writeOutbound(sent);
			ByteBuf wire = ch.readOutbound();
			// fed in two pieces: the dispatcher must wait for the whole frame
			ch.writeInbound(wire.readRetainedSlice(3));
			ch.writeInbound(wire);
			AbstractMessage got = ch.readInbound();
			assertSame(clazz, got.getClass());
			assertEquals(sent.getNcid(), got.getNcid());
			for (Field f : fields(clazz)) {
				if (f.getType() == byte[].class) {
					assertArrayEquals((byte[]) f.get(sent), (byte[]) f.get(got));
				} else {
					assertEquals(clazz.getSimpleName() + "." + f.getName(), f.get(sent), f.get(got));
				}
			}
		}
	}

	@Test
	public void nullFieldsAndMissingNcidStayNull() throws Exception {
		EmbeddedChannel ch = channel();
		ch.writeOutbound(new FileStaticRequest());
		// A request with every field unset must decode with a null ncid and null fields, not empty
		// strings.
		ch.writeInbound((Object) ch.readOutbound());
		FileStaticRequest got = ch.readInbound();
		assertNull(got.getNcid());
		assertNull(got.getFileName());
		assertNull(got.getCompress());
	}

	/**
	 * A frame is a 4-byte length counting what follows, a 2-byte type, a 1-byte flag, a 2-byte
	 * ncid length, the ncid and the body. In the ncid case, the ncid claims 40 bytes while the
	 * length allows only 5.
	 */
	@Test
	public void badFramesAreRefused() {
		// an unknown type code
		assertRefused(frame(99, 0, new byte[0]));
		// a flagged frame: the client only receives plain ones
		assertRefused(frame(1, 1, new byte[0]));
		// an ncid longer than the frame
		assertRefused(Unpooled.buffer().writeInt(5).writeShort(1).writeByte(0).writeShort(40));
		// a length beyond the largest frame
		assertRefused(Unpooled.buffer().writeInt(DecoderDispatcher.MAX_FRAME_LENGTH + 1).writeLong(0));
		// a body that is not the message's fields
		assertRefused(frame(1, 0, new byte[] { 0, 3, 'x', 'y', 'z', 0, 0, 0, 0 }));
	}

	private static ByteBuf frame(int type, int flags, byte[] body) {
		// Writes an ncid length of 0, so the length is 5 plus the body: a 9-byte body gives 14.
		return Unpooled.buffer().writeInt(5 + body.length).writeShort(type).writeByte(flags).writeShort(0).writeBytes(body);
	}

	private void assertRefused(ByteBuf frame) {
		try {
			// A fresh channel is built each time, so one refused frame leaves no state behind for
			// the next.
			channel().writeInbound(frame);
			fail("accepted a bad frame");
		} catch (DecoderException expected) {
			// refused
		}
	}

	private static java.util.List<Field> fields(Class<?> clazz) {
		java.util.List<Field> fields = new java.util.ArrayList<>();
		// Walks up to AbstractMessage without including it, because the test checks ncid
		// separately; static fields are left out.
		for (Class<?> c = clazz; c != AbstractMessage.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					fields.add(f);
				}
			}
		}
		return fields;
	}
}
