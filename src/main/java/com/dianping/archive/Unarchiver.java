package com.dianping.archive;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** Reads the format that {@link Archiver} writes. */
public class Unarchiver {

	private final DataInputStream in;

	public Unarchiver(byte[] data) {
		this(data, 0, data.length);
	}

	public Unarchiver(byte[] data, int off, int len) {
		in = new DataInputStream(new ByteArrayInputStream(data, off, len));
	}

	/** The next member's hash16 inside an object; 0 ends the object. */
	public int readMemberHash16() throws ArchiveException {
		try {
			return in.readUnsignedShort();
		} catch (IOException e) {
			throw new ArchiveException("truncated archive");
		}
	}

	public int readInt() throws ArchiveException {
		Object v = readValue();
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public double readDouble() throws ArchiveException {
		Object v = readValue();
		return v instanceof Number ? ((Number) v).doubleValue() : 0;
	}

	public boolean readBoolean() throws ArchiveException {
		return Boolean.TRUE.equals(readValue());
	}

	public String readString() throws ArchiveException {
		Object v = readValue();
		return v instanceof String ? (String) v : null;
	}

	public void skipAnyObject() throws ArchiveException {
		readValue();
	}

	/** Reads an array of objects, each built by the factory from its class hash and decoded. */
	public <T> T[] readArray(DecodingFactory<T> factory) throws ArchiveException {
		int tag = readTag();
		if (tag == Archiver.NULL) {
			return null;
		}
		if (tag != Archiver.ARRAY) {
			throw new ArchiveException("array expected, tag " + tag);
		}
		T[] result = factory.createArray(readLength());
		for (int i = 0; i < result.length; i++) {
			result[i] = readObject(factory);
		}
		return result;
	}

	/** Reads one object (or null) through the factory; an object of another class reads as null. */
	public <T> T readObject(DecodingFactory<T> factory) throws ArchiveException {
		int tag = readTag();
		if (tag == Archiver.NULL) {
			return null;
		}
		if (tag != Archiver.OBJECT) {
			throw new ArchiveException("object expected, tag " + tag);
		}
		T t = factory.createInstance(readMemberHash16());
		if (t == null) {
			readMembers(new DPObject());
			return null;
		}
		((Decoding) t).decode(this);
		return t;
	}

	/**
	 * Reads any one value: DPObject, DPObject[], String[], int[], String, Integer, Long, Double,
	 * Boolean or null. An array becomes String[] or int[] when all its items are strings or ints,
	 * else DPObject[].
	 */
	public Object readValue() throws ArchiveException {
		Object v = readRaw();
		return v instanceof Object[] ? DPObject.typedArray((Object[]) v) : v;
	}

	/** Like readValue, but arrays stay Object[]. */
	Object readRaw() throws ArchiveException {
		try {
			int tag = readTag();
			switch (tag) {
			case Archiver.NULL:
				return null;
			case Archiver.INT:
				return in.readInt();
			case Archiver.LONG:
				return in.readLong();
			case Archiver.DOUBLE:
				return in.readDouble();
			case Archiver.BOOLEAN:
				return in.readBoolean();
			case Archiver.STRING:
				byte[] b = new byte[readLength()];
				in.readFully(b);
				return new String(b, "UTF-8");
			case Archiver.ARRAY:
				Object[] a = new Object[readLength()];
				for (int i = 0; i < a.length; i++) {
					a[i] = readRaw();
				}
				return a;
			case Archiver.OBJECT:
				DPObject o = new DPObject();
				o.classHash = in.readUnsignedShort();
				return readMembers(o);
			default:
				throw new ArchiveException("unknown tag " + tag);
			}
		} catch (IOException e) {
			throw new ArchiveException("truncated archive");
		}
	}

	private DPObject readMembers(DPObject o) throws ArchiveException {
		for (int member; (member = readMemberHash16()) != 0;) {
			o.fields.put(member, readRaw());
		}
		return o;
	}

	private int readTag() throws ArchiveException {
		try {
			return in.readUnsignedByte();
		} catch (IOException e) {
			throw new ArchiveException("truncated archive");
		}
	}

	private int readLength() throws ArchiveException {
		try {
			int n = in.readInt();
			if (n < 0 || n > in.available()) {
				throw new ArchiveException("bad length " + n);
			}
			return n;
		} catch (IOException e) {
			throw new ArchiveException("truncated archive");
		}
	}
}
