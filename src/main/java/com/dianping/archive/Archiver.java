package com.dianping.archive;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Map;

/**
 * Writes the archive format. Every value starts with a one-byte tag: N null, I int, L long,
 * D double, B boolean (one byte), S string (int length + UTF-8 bytes), A array (int count + values),
 * O object (unsigned short class hash16, then (unsigned short member hash16, value) pairs ended by 0).
 */
public class Archiver {

	static final int NULL = 'N', INT = 'I', LONG = 'L', DOUBLE = 'D', BOOLEAN = 'B', STRING = 'S', ARRAY = 'A', OBJECT = 'O';

	public static int hash16(String name) {
		int h = name.hashCode();
		return (h & 0xFFFF) ^ (h >>> 16);
	}

	public static byte[] toBytes(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			write(new DataOutputStream(bytes), value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return bytes.toByteArray();
	}

	static void write(DataOutputStream out, Object v) throws IOException {
		if (v == null) {
			out.writeByte(NULL);
		} else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
			out.writeByte(INT);
			out.writeInt(((Number) v).intValue());
		} else if (v instanceof Long) {
			out.writeByte(LONG);
			out.writeLong((Long) v);
		} else if (v instanceof Number) {
			out.writeByte(DOUBLE);
			out.writeDouble(((Number) v).doubleValue());
		} else if (v instanceof Boolean) {
			out.writeByte(BOOLEAN);
			out.writeBoolean((Boolean) v);
		} else if (v instanceof String) {
			byte[] b = ((String) v).getBytes("UTF-8");
			out.writeByte(STRING);
			out.writeInt(b.length);
			out.write(b);
		} else if (v.getClass().isArray()) {
			int n = Array.getLength(v);
			out.writeByte(ARRAY);
			out.writeInt(n);
			for (int i = 0; i < n; i++) {
				write(out, Array.get(v, i));
			}
		} else if (v instanceof DPObject) {
			DPObject o = (DPObject) v;
			out.writeByte(OBJECT);
			out.writeShort(o.classHash);
			for (Map.Entry<Integer, Object> e : o.fields.entrySet()) {
				out.writeShort(e.getKey());
				write(out, e.getValue());
			}
			out.writeShort(0);
		} else {
			throw new IllegalArgumentException("not archivable: " + v.getClass());
		}
	}
}
