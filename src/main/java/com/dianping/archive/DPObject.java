/*
 * Unarchiver builds these objects from archive bytes and Archiver writes them back. Members are
 * keyed by a 16-bit name hash, so two names with the same hash16 address one member. The typed
 * getters filter or convert the raw stored value, and Editor produces changed copies rather than
 * altering the original. Parceling carries the archived bytes and parses them again on arrival.
 */
package com.dianping.archive;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;
import java.util.LinkedHashMap;

/**
 * An archived object: the hash16 of its class name and its members by the hash16 of their names.
 * Getters answer null, 0 or false for a missing member.
 */
public class DPObject implements Parcelable {

	/**
	 * Parses the bytes that writeToParcel wrote; bytes that are not an archived object throw
	 * IllegalArgumentException.
	 */
	public static final Parcelable.Creator<DPObject> CREATOR = new Parcelable.Creator<DPObject>() {

		@Override
		public DPObject createFromParcel(Parcel in) {
			byte[] b = in.createByteArray();
			return new DPObject(b, 0, b.length);
		}

		@Override
		public DPObject[] newArray(int size) {
			return new DPObject[size];
		}
	};

	/**
	 * Always within 0..65535 when set from hash16 or read as an unsigned short; 0 for an object
	 * made with no name.
	 */
	int classHash;

	/**
	 * Insertion order is kept, so Archiver writes members in the order they were read or first
	 * put; putting an existing key again keeps its place.
	 */
	final LinkedHashMap<Integer, Object> fields = new LinkedHashMap<Integer, Object>();

	public DPObject() {
	}

	public DPObject(String className) {
		classHash = Archiver.hash16(className);
	}

	/** Reads an object that {@link #toByteArray()} wrote; throws IllegalArgumentException on bad data. */
	public DPObject(byte[] buf, int off, int len) {
		Object v;
		try {
			// Arrays nested in members stay Object[] here; the array getters convert them on each
			// call.
			v = new Unarchiver(buf, off, len).readRaw();
		} catch (ArchiveException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		// The top value must be an object; a buffer holding only a string or null is refused.
		if (!(v instanceof DPObject)) {
			throw new IllegalArgumentException("not an archived object");
		}
		classHash = ((DPObject) v).classHash;
		fields.putAll(((DPObject) v).fields);
	}

	public boolean isClass(String className) {
		return classHash == Archiver.hash16(className);
	}

	public boolean contains(String name) {
		return fields.containsKey(Archiver.hash16(name));
	}

	private Object get(String name) {
		return fields.get(Archiver.hash16(name));
	}

	public String getString(String name) {
		Object v = get(name);
		return v instanceof String ? (String) v : null;
	}

	/**
	 * Any Number is narrowed: a stored Long or Double 3.9 reads as 3.
	 */
	public int getInt(String name) {
		Object v = get(name);
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public long getLong(String name) {
		Object v = get(name);
		return v instanceof Number ? ((Number) v).longValue() : 0;
	}

	/** A time in milliseconds. */
	public long getTime(String name) {
		return getLong(name);
	}

	public double getDouble(String name) {
		Object v = get(name);
		return v instanceof Number ? ((Number) v).doubleValue() : 0;
	}

	public boolean getBoolean(String name) {
		// Only a stored Boolean true answers true.
		return Boolean.TRUE.equals(get(name));
	}

	public DPObject getObject(String name) {
		Object v = get(name);
		return v instanceof DPObject ? (DPObject) v : null;
	}

	public DPObject[] getArray(String name) {
		return getArray(Archiver.hash16(name));
	}

	public DPObject[] getArray(int hash) {
		// Returns a new array on each call. A missing or non-array member answers null.
		return (DPObject[]) copy(fields.get(hash), DPObject.class);
	}

	public String[] getStringArray(String name) {
		return (String[]) copy(get(name), String.class);
	}

	public int[] getIntArray(String name) {
		Object v = get(name);
		// A stored int[] is returned itself, not copied.
		if (v instanceof int[] || v == null) {
			return (int[]) v;
		}
		// Non-Integer and null items become 0: an array of 1, "x", 3 reads as {1, 0, 3}.
		Object[] a = (Object[]) copy(v, Integer.class);
		int[] r = new int[a.length];
		for (int i = 0; i < r.length; i++) {
			r[i] = a[i] == null ? 0 : (Integer) a[i];
		}
		return r;
	}

	/** Copies an array value into an array of the given type; items of another type become null. */
	private static Object copy(Object v, Class<?> type) {
		if (v == null || !v.getClass().isArray()) {
			return null;
		}
		int n = Array.getLength(v);
		Object r = Array.newInstance(type, n);
		for (int i = 0; i < n; i++) {
			Object item = Array.get(v, i);
			Array.set(r, i, type.isInstance(item) ? item : null);
		}
		return r;
	}

	/** String[] or int[] when every item is a String or an Integer, else DPObject[]. */
	static Object typedArray(Object[] a) {
		// An empty array becomes DPObject[0]. A null item or one of a different class sets the
		// type to DPObject, so 1 and "a" together give a DPObject[] of two nulls. Longs also end
		// as DPObject, with every item null.
		Class<?> type = a.length == 0 ? DPObject.class : a[0] == null ? null : a[0].getClass();
		for (Object item : a) {
			if (item == null || item.getClass() != type) {
				type = DPObject.class;
			}
		}
		if (type == Integer.class) {
			int[] r = new int[a.length];
			for (int i = 0; i < r.length; i++) {
				r[i] = (Integer) a[i];
			}
			return r;
		}
		return copy(a, type == String.class ? String.class : DPObject.class);
	}

	/** Decodes this object's members into the factory's instance; fails when its class is not the factory's. */
	public <T> T decodeToObject(DecodingFactory<T> factory) throws ArchiveException {
		// The factory sees only the class hash; returning null means it does not decode that
		// class.
		T t = factory.createInstance(classHash);
		if (t == null) {
			throw new ArchiveException("class " + classHash + " is not decoded by " + factory);
		}
		// The first three bytes are one tag byte and two class-hash bytes, so decode starts at the
		// first member hash16.
		byte[] b = toByteArray();
		((Decoding) t).decode(new Unarchiver(b, 3, b.length - 3)); // after the tag and the class hash
		return t;
	}

	public byte[] toByteArray() {
		return Archiver.toBytes(this);
	}

	public Editor edit() {
		return new Editor(this);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeByteArray(toByteArray());
	}

	public static class Editor {

		/**
		 * Editor and each generate() result hold separate member maps, though the member values
		 * themselves are shared.
		 */
		private final DPObject obj = new DPObject();

		Editor(DPObject from) {
			obj.classHash = from.classHash;
			obj.fields.putAll(from.fields);
		}

		private Editor put(String name, Object value) {
			// A null value is still stored, so contains answers true and Archiver writes it as N.
			obj.fields.put(Archiver.hash16(name), value);
			return this;
		}

		public Editor putString(String name, String value) {
			return put(name, value);
		}

		public Editor putInt(String name, int value) {
			return put(name, value);
		}

		public Editor putLong(String name, long value) {
			return put(name, value);
		}

		public Editor putDouble(String name, double value) {
			return put(name, value);
		}

		public Editor putBoolean(String name, boolean value) {
			return put(name, value);
		}

		public Editor putTime(String name, long value) {
			return put(name, value);
		}

		public Editor putObject(String name, DPObject value) {
			return put(name, value);
		}

		public Editor putArray(String name, DPObject[] value) {
			return put(name, value);
		}

		public Editor putStringArray(String name, String[] value) {
			return put(name, value);
		}

		public Editor putIntArray(String name, int[] value) {
			return put(name, value);
		}

		public Editor remove(String name) {
			obj.fields.remove(Archiver.hash16(name));
			return this;
		}

		public DPObject generate() {
			DPObject r = new DPObject();
			r.classHash = obj.classHash;
			r.fields.putAll(obj.fields);
			return r;
		}
	}
}
