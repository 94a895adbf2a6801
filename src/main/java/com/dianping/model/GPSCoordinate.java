/*
 * An immutable coordinate that can travel in a Parcel or be built from an Android Location, with
 * validity, age and distance checks. writeToParcel and CREATOR must keep the same field order: two
 * doubles, two ints, then the source string.
 */
package com.dianping.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A coordinate from one source (gps, network, cell, wifi), with its accuracy in metres and its age
 * in milliseconds when it was taken.
 */
public class GPSCoordinate implements Parcelable {

	public static final Parcelable.Creator<GPSCoordinate> CREATOR = new Parcelable.Creator<GPSCoordinate>() {

		@Override
		public GPSCoordinate createFromParcel(Parcel in) {
			// Java evaluates arguments left to right, so these reads follow the order
			// writeToParcel wrote them in.
			return new GPSCoordinate(in.readDouble(), in.readDouble(), in.readInt(), in.readInt(), in.readString());
		}

		@Override
		public GPSCoordinate[] newArray(int size) {
			return new GPSCoordinate[size];
		}
	};

	/**
	 * NULL is 0,0, which isValid rejects.
	 */
	public static final GPSCoordinate NULL = new GPSCoordinate(0, 0, 0, 0, null);

	private final double latitude, longitude;
	private final int accuracy, timeOffset;
	private final String source;

	public GPSCoordinate(double latitude, double longitude) {
		this(latitude, longitude, 0, 0, null);
	}

	public GPSCoordinate(double latitude, double longitude, int accuracy, int timeOffset, String source) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.accuracy = accuracy;
		this.timeOffset = timeOffset;
		this.source = source;
	}

	public GPSCoordinate(android.location.Location l) {
		// Accuracy is truncated to whole metres. Age is capped at Integer.MAX_VALUE before the
		// cast, so a very old fix cannot overflow; a fix taken 5000 ms ago gives timeOffset 5000.
		this(l.getLatitude(), l.getLongitude(), (int) l.getAccuracy(),
				(int) Math.min(Integer.MAX_VALUE, System.currentTimeMillis() - l.getTime()), l.getProvider());
	}

	public String latitudeString() {
		return Location.FMT.format(latitude);
	}

	public String longitudeString() {
		return Location.FMT.format(longitude);
	}

	public int accuracy() {
		return accuracy;
	}

	public int timeOffset() {
		return timeOffset;
	}

	public String source() {
		return source;
	}

	/** Not 0,0 and inside the lat/lng ranges. */
	public boolean isValid() {
		// 0,0 counts as no position. For example, latitude 91 fails the range test.
		return (latitude != 0 || longitude != 0) && Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180;
	}

	public boolean isFresh(int maxAgeMillis) {
		// Age is fixed when the object is built, so a kept coordinate never gets older here.
		return timeOffset <= maxAgeMillis;
	}

	/** Metres along the earth's surface. */
	public double distanceTo(GPSCoordinate o) {
		// distanceBetween writes the distance into the first element, so one element is enough.
		float[] result = new float[1];
		android.location.Location.distanceBetween(latitude, longitude, o.latitude, o.longitude, result);
		return result[0];
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeDouble(latitude);
		out.writeDouble(longitude);
		out.writeInt(accuracy);
		out.writeInt(timeOffset);
		out.writeString(source);
	}

	@Override
	public String toString() {
		return latitudeString() + "," + longitudeString() + "@" + accuracy + " " + source;
	}
}
