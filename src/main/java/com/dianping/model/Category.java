/*
 * Holds one category entry that can be built directly, filled from an Unarchiver stream, or passed
 * between Android components as a Parcel. DECODER supplies a blank instance for decode to fill
 * member by member from hashed keys. writeToParcel and the Parcel constructor must use the same
 * field order. Equality and hashing depend only on id.
 */
package com.dianping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.Decoding;
import com.dianping.archive.DecodingFactory;
import com.dianping.archive.Unarchiver;

public class Category implements Parcelable, Decoding {

	public static final DecodingFactory<Category> DECODER = new DecodingFactory<Category>() {

		@Override
		public Category[] createArray(int size) {
			return new Category[size];
		}

		@Override
		public Category createInstance(int protocolCode) {
			// Only this one protocol code gets a blank Category to decode into; any other code
			// gets null.
			return protocolCode == 10179 ? new Category() : null;
		}

	};

	public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {

		@Override
		public Category createFromParcel(Parcel in) {
			return new Category(in);
		}

		@Override
		public Category[] newArray(int size) {
			return new Category[size];
		}

	};

	private int distance;

	private int id;

	private String name;

	private int parentId;

	private String favicon;

	private String searchPara;

	private int count;

	public Category(int id, String name, int parentId, String favicon, int distance, String searchPara, int count) {
		this.id = id;
		this.name = name;
		this.parentId = parentId;
		this.favicon = favicon;
		this.distance = distance;
		this.searchPara = searchPara;
		this.count = count;
	}

	public int id() {
		return id;
	}

	public String name() {
		return name;
	}

	public int parentId() {
		return parentId;
	}

	public String favicon() {
		return favicon;
	}

	public int distance() {
		// A zero or negative stored distance falls back to 500. For example, a decoded record with
		// no distance member keeps 0 and reports 500.
		return distance > 0 ? distance : 500;
	}

	public String searchPara() {
		return searchPara;
	}

	public int count() {
		return count;
	}

	@Override
	public boolean equals(Object obj) {
		// Categories with the same id are equal even if their names differ, which matches hashCode
		// returning id.
		return obj == this || obj instanceof Category && ((Category) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return this.id + " : " + this.name;
	}

	private Category() {
	}

	@Override
	public void decode(Unarchiver decoder) throws ArchiveException {
		// Reads member keys until one is zero or negative, which ends the object. Unknown keys are
		// passed to skipAnyObject so the reader stays aligned on the next key. Members that are
		// absent keep their default values.
		while (true) {
			int member = decoder.readMemberHash16();
			if (member <= 0) {
				break;
			}

			switch (member) {
			case 47744:
				parentId = decoder.readInt();
				break;
			case 61071:
				name = decoder.readString();
				break;
			case 2331:
				id = decoder.readInt();
				break;
			case 60687:
				favicon = decoder.readString();
				break;
			case 58654:
				distance = decoder.readInt();
				break;
			case 18879:
				searchPara = decoder.readString();
				break;
			case 25355:
				count = decoder.readInt();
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
		// The order here must match the Parcel constructor exactly: id, name, parentId, favicon,
		// distance, searchPara, count. Swapping two writes would hand values to the wrong fields
		// on read.
		out.writeInt(id);
		out.writeString(name);
		out.writeInt(parentId);
		out.writeString(favicon);
		// The raw distance is written, so a stored 0 round-trips as 0 and distance() still reports
		// 500.
		out.writeInt(distance);
		out.writeString(searchPara);
		out.writeInt(count);
	}

	private Category(Parcel src) {
		id = src.readInt();
		name = src.readString();
		parentId = src.readInt();
		favicon = src.readString();
		distance = src.readInt();
		searchPara = src.readString();
		count = src.readInt();
	}

}
