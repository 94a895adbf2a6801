/*
 * Holds an id and name pair with an integer type tag, where the id is always kept as text, even
 * when given as an int. Instances come from the constructors, from an Unarchiver stream through
 * DECODER and decode, or from a Parcel through CREATOR. writeToParcel and the Parcel constructor
 * share one field order. Equality and hashing use all three fields and treat null ids and names
 * safely.
 */
package com.dianping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.Decoding;
import com.dianping.archive.DecodingFactory;
import com.dianping.archive.Unarchiver;

public class Pair implements Parcelable, Decoding {

	public static final DecodingFactory<Pair> DECODER = new DecodingFactory<Pair>() {

		@Override
		public Pair[] createArray(int size) {
			return new Pair[size];
		}

		@Override
		public Pair createInstance(int protocolCode) {
			// Only this protocol code yields a blank Pair for decode to fill; other codes return
			// null.
			return protocolCode == 55007 ? new Pair() : null;
		}

	};

	public static final Parcelable.Creator<Pair> CREATOR = new Parcelable.Creator<Pair>() {

		@Override
		public Pair createFromParcel(Parcel in) {
			return new Pair(in);
		}

		@Override
		public Pair[] newArray(int size) {
			return new Pair[size];
		}

	};

	private String id;

	private String name;

	private int type;

	public Pair(String id, String name) {
		// The two-argument forms set type to 0.
		this(id, name, 0);
	}
	
	public Pair(String id, String name, int type) {
		this.id = id;
		this.name = name;
		this.type = type;
	}

	public Pair(int id, String name) {
		this(id, name, 0);
	}
	
	public Pair(int id, String name, int type) {
		// An int id is stored as its decimal text, so Pair(5, "a") equals Pair("5", "a").
		this(String.valueOf(id), name, type);
	}

	public int intId() {
		// Returns 0 when id is null or not an integer, for example "abc" gives 0. A result of 0
		// therefore cannot tell "0" apart from an id that failed to parse.
		int result = 0;
		try {
			result = Integer.parseInt(id);
		} catch (Exception e) {
		}
		return result;
	}

	public String id() {
		return id;
	}

	public String name() {
		return name;
	}

	public int type() {
		return type;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof Pair) {
			Pair o = (Pair) obj;
			// Two null ids or two null names count as equal. A null on only one side makes the
			// pairs unequal.
			return (o.id == null && this.id == null || o.id != null && o.id.equals(this.id))
				&& (o.name == null && this.name == null || o.name != null && o.name.equals(this.name))
				&& o.type == this.type;
		}
		return false; 
	}

	@Override
	public int hashCode() {
		int result = 0;
		result = (id == null) ? 0 : id.hashCode();
		result = result ^ ((name == null) ? 0 : name.hashCode());
		// type is shifted 16 bits so it mixes into the high half of the hash. For example, type 1
		// XORs in 65536. Equal pairs always hash alike because all three compared fields feed the
		// hash.
		result = result ^ (type << 16);
		return result;
	}

	@Override
	public String toString() {
		return this.name;
	}

	private Pair() {
	}

	@Override
	public void decode(Unarchiver decoder) throws ArchiveException {
		// Stops at a key of zero or below; unknown members are skipped so the next key can be
		// read. The id is read as a string here.
		while (true) {
			int member = decoder.readMemberHash16();
			if (member <= 0) {
				break;
			}

			switch (member) {
			case 61071:
				name = decoder.readString();
				break;
			case 2331:
				id = decoder.readString();
				break;
			case 882:
				type = decoder.readInt();
				break;
			default:
				decoder.skipAnyObject();
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order here must match the Parcel constructor: id, name, type.
		out.writeString(id);
		out.writeString(name);
		out.writeInt(type);
	}

	private Pair(Parcel src) {
		id = src.readString();
		name = src.readString();
		type = src.readInt();
	}

}
