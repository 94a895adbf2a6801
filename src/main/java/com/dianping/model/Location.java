package com.dianping.model;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.Decoding;
import com.dianping.archive.DecodingFactory;
import com.dianping.archive.Unarchiver;

import java.text.DecimalFormat;

/**
 * A located position as the server archives it (class "Location"): the real and the offset (map)
 * coordinate, its accuracy in metres and its city.
 */
public class Location implements Decoding {

	/** Five decimals, as the servers take coordinates. */
	public static final DecimalFormat FMT = new DecimalFormat("#.00000");

	public static final DecodingFactory<Location> DECODER = new DecodingFactory<Location>() {

		@Override
		public Location[] createArray(int size) {
			return new Location[size];
		}

		@Override
		public Location createInstance(int protocolCode) {
			return protocolCode == 30463 ? new Location() : null;
		}
	};

	private double latitude, longitude, offsetLatitude, offsetLongitude;
	private int accuracy;
	private City city;

	public double latitude() {
		return latitude;
	}

	public double longitude() {
		return longitude;
	}

	public double offsetLatitude() {
		return offsetLatitude;
	}

	public double offsetLongitude() {
		return offsetLongitude;
	}

	public int accuracy() {
		return accuracy;
	}

	public City city() {
		return city;
	}

	@Override
	public void decode(Unarchiver decoder) throws ArchiveException {
		for (int member; (member = decoder.readMemberHash16()) > 0;) {
			switch (member) {
			case 10622: // Lat
				latitude = decoder.readDouble();
				break;
			case 11012: // Lng
				longitude = decoder.readDouble();
				break;
			case 13688: // OffsetLat
				offsetLatitude = decoder.readDouble();
				break;
			case 15334: // OffsetLng
				offsetLongitude = decoder.readDouble();
				break;
			case 39378: // Accuracy
				accuracy = decoder.readInt();
				break;
			case 3499: // City
				city = decoder.readObject(City.DECODER);
				break;
			default:
				decoder.skipAnyObject();
			}
		}
	}
}
