/*
 * Holds a region entry with id, name, parent id, count and coordinates, which can be built
 * directly, decoded from an Unarchiver stream, or parceled. The public constructor leaves lat and
 * lng at 0.0, so only decoded or unparceled instances carry coordinates. Equality and hashing use
 * id alone, so two regions with the same id match even if their other fields differ.
 */
package com.dianping.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.Decoding;
import com.dianping.archive.DecodingFactory;
import com.dianping.archive.Unarchiver;

public class Region implements Parcelable, Decoding {

	public static final DecodingFactory<Region> DECODER = new DecodingFactory<Region>() {

		@Override
		public Region[] createArray(int size) {
			return new Region[size];
		}

		@Override
		public Region createInstance(int protocolCode) {
			// Only this protocol code gets a blank Region to decode into; others yield null.
			return protocolCode == 33465 ? new Region() : null;
		}

	};

	public static final Parcelable.Creator<Region> CREATOR = new Parcelable.Creator<Region>() {

		@Override
		public Region createFromParcel(Parcel in) {
			return new Region(in);
		}

		@Override
		public Region[] newArray(int size) {
			return new Region[size];
		}

	};

	private int id;

	private String name;

	private int parentId;

	private int count;
	
	private double lat;
    
    private double lng;

	/**
	 * lat and lng are not set here and stay 0.0.
	 */
	public Region(int id, String name, int parentId, int count) {
		this.id = id;
		this.name = name;
		this.parentId = parentId;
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

	public int count() {
		return count;
	}
	
	
    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
	
	  

	@Override
	public boolean equals(Object obj) {
		// Only id is compared, which is consistent with hashCode returning id.
		return obj == this || obj instanceof Region && ((Region) obj).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return this.id + " : " + this.name;
	}

	private Region() {
	}

	@Override
	public void decode(Unarchiver decoder) throws ArchiveException {
		// Reads keyed members until a key of zero or below. Coordinates arrive as doubles, and
		// unrecognised members are skipped so the stream stays aligned.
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
			case 25355:
				count = decoder.readInt();
				break;
			case 10622:
		          lat = decoder.readDouble();
		          break;
		    case 11012:
		           lng = decoder.readDouble();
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
		// The order here must match the Parcel constructor: id, name, parentId, count, lat, lng.
		out.writeInt(id);
		out.writeString(name);
		out.writeInt(parentId);
		out.writeInt(count);
		out.writeDouble(lat);
		out.writeDouble(lng);
	}

	private Region(Parcel src) {
		id = src.readInt();
		name = src.readString();
		parentId = src.readInt();
		count = src.readInt();
		lat = src.readDouble();
		lng = src.readDouble();
	}

}
