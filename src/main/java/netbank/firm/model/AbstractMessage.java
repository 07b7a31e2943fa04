package netbank.firm.model;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of every message. The ncid travels in the frame header; the body is the message's own
 * fields, each written as its name and its text (UTF-8, a length of -1 for null), so a message
 * class only declares its fields.
 */
public abstract class AbstractMessage {
	private String ncid;

	public String getNcid() {
		return ncid;
	}

	public void setNcid(String ncid) {
		this.ncid = ncid;
	}

	/**
	 * Entries follow fields() order. Each entry is writeUTF of the name (2-byte length plus
	 * bytes), a 4-byte length, then the text. For example, field "id" = "ab" encodes as 00 02 'i'
	 * 'd' 00 00 00 02 'a' 'b'.
	 */
	public byte[] encodeBody() throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);
		for (Field f : fields().values()) {
			Object value = f.get(this);
			out.writeUTF(f.getName());
			// Any value is sent through toString, but decodeBody restores only String, Integer/int
			// and Boolean/boolean.
			byte[] text = value == null ? null : value.toString().getBytes(StandardCharsets.UTF_8);
			out.writeInt(text == null ? -1 : text.length);
			out.write(text == null ? new byte[0] : text);
		}
		return bos.toByteArray();
	}

	public void decodeBody(byte[] body) throws Exception {
		Map<String, Field> fields = fields();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
		// On a byte-array stream, available() is the remaining count, so this reads to the end. A
		// truncated entry throws EOFException.
		while (in.available() > 0) {
			String name = in.readUTF();
			int length = in.readInt();
			String text = null;
			if (length >= 0) {
				byte[] bytes = new byte[length];
				in.readFully(bytes);
				text = new String(bytes, StandardCharsets.UTF_8);
			}
			Field f = fields.get(name);
			// One unknown name fails the whole decode.
			if (f == null) {
				throw new NoSuchFieldException(getClass().getSimpleName() + "." + name);
			}
			Class<?> type = f.getType();
			// Null sent for an int or boolean field makes Field.set throw
			// IllegalArgumentException.
			if (text == null || type == String.class) {
				f.set(this, text);
			} else if (type == Integer.class || type == int.class) {
				// Non-numeric text throws NumberFormatException.
				f.set(this, Integer.valueOf(text));
			} else if (type == Boolean.class || type == boolean.class) {
				// Any text other than "true" (case-insensitive) becomes false.
				f.set(this, Boolean.valueOf(text));
			} else {
				throw new IllegalArgumentException("不支持的字段类型：" + name);
			}
		}
	}

	/**
	 * The message's own fields by name, the subclass's first; ncid is not among them.
	 */
	private Map<String, Field> fields() {
		Map<String, Field> fields = new LinkedHashMap<>();
		// Stops before AbstractMessage, so its ncid is never sent. A superclass field sharing a
		// subclass field's name replaces that field but keeps the subclass's position.
		for (Class<?> c = getClass(); c != AbstractMessage.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers())) {
					// Needed to read and set private fields.
					f.setAccessible(true);
					fields.put(f.getName(), f);
				}
			}
		}
		return fields;
	}
}
