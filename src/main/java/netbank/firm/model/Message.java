/*
 * Holds one frame between the byte codecs and the message objects, and maps message classes to and
 * from the 2-byte type codes. Outbound encoders rewrite the body and flags on the same instance in
 * turn, while the type and ncid stay fixed once built. The class list is the single source of the
 * codes, so reordering or inserting into it changes every later code.
 */
package netbank.firm.model;

import java.util.Arrays;
import java.util.List;

import netbank.firm.model.gmmodel.GmDownloadRequest;
import netbank.firm.model.gmmodel.GmFileBlockErrorResponse;
import netbank.firm.model.gmmodel.GmFileBlockRequest;
import netbank.firm.model.gmmodel.GmFileBlockResponse;
import netbank.firm.model.gmmodel.GmFileStaticErrorResponse;
import netbank.firm.model.gmmodel.GmFileStaticRequest;
import netbank.firm.model.gmmodel.GmFileStaticResponse;
import netbank.firm.model.gmmodel.GmUploadRequest;
import netbank.firm.model.gmmodel.GmUploadResponse;

/**
 * One frame: 4-byte length, 2-byte type code, flags byte, ncid (2-byte length and UTF-8), body.
 */
public class Message {
	/**
	 * Flag bits combine by OR: digest plus encryption gives 3, and all three give 7.
	 */
	public static final int FLAG_DIGEST = 1;
	public static final int FLAG_ENCRYPTED = 2;
	public static final int FLAG_COMPRESSED = 4;

	/**
	 * The type code of a message class is its place in this list, counted from 1.
	 */
	private static final List<Class<? extends AbstractMessage>> TYPES = Arrays.asList(
			NotifyMessageRequest.class, NotifyMessageResponse.class,
			FileStaticRequest.class, FileBlockRequest.class,
			FileStaticResponse.class, FileBlockResponse.class,
			FileStaticErrorResponse.class, FileBlockErrorResponse.class, UploadResponse.class,
			GmFileStaticRequest.class, GmFileBlockRequest.class, GmUploadRequest.class, GmDownloadRequest.class,
			GmFileStaticResponse.class, GmFileBlockResponse.class,
			GmFileStaticErrorResponse.class, GmFileBlockErrorResponse.class, GmUploadResponse.class,
			HeartbeatRequest.class, HeartbeatResponse.class);

	private short type;
	private int flags;
	private String ncid;
	private byte[] body;

	public Message(short type, int flags, String ncid, byte[] body) {
		this.type = type;
		this.flags = flags;
		this.ncid = ncid;
		this.body = body;
	}

	/**
	 * Matches the exact class by equals, so a subclass absent from the list is rejected.
	 * GmFileBlockRequest sits at index 10 and gets code 11.
	 */
	public static short typeOf(Class<?> clazz) {
		int index = TYPES.indexOf(clazz);
		if (index < 0) {
			throw new IllegalArgumentException("未知的报文类型：" + clazz.getName());
		}
		return (short) (index + 1);
	}

	public static Class<? extends AbstractMessage> classOf(short type) {
		// Codes run from 1 to the list size, which is 20 here; 0, negative or larger codes are
		// refused.
		if (type < 1 || type > TYPES.size()) {
			throw new IllegalArgumentException("未知的报文类型码：" + type);
		}
		return TYPES.get(type - 1);
	}

	public short getType() {
		return type;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public String getNcid() {
		return ncid;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}
}
