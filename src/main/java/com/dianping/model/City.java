/*
 * Decodes a server archive into a City. DECODER creates an instance only for protocol code 3499
 * and returns null for any other code. decode then fills the instance from tagged members until
 * readMemberHash16 gives 0 or less.
 */
package com.dianping.model;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.Decoding;
import com.dianping.archive.DecodingFactory;
import com.dianping.archive.Unarchiver;

/**
 * A city as the server archives it (class "City").
 */
public class City implements Decoding {

	/**
	 * createArray lets the archive reader build City arrays of the right type.
	 */
	public static final DecodingFactory<City> DECODER = new DecodingFactory<City>() {

		@Override
		public City[] createArray(int size) {
			return new City[size];
		}

		@Override
		public City createInstance(int protocolCode) {
			return protocolCode == 3499 ? new City() : null;
		}
	};

	private int id;
	private String name;
	private String areaCode;
	private String firstChar;
	private boolean isTop;
	private boolean isTuan;

	public int id() {
		return id;
	}

	public String name() {
		return name;
	}

	public String areaCode() {
		return areaCode;
	}

	public String firstChar() {
		return firstChar;
	}

	public boolean isTop() {
		return isTop;
	}

	public boolean isTuan() {
		return isTuan;
	}

	@Override
	public void decode(Unarchiver decoder) throws ArchiveException {
		// An unknown member is skipped whole, so the loop stays aligned on the next hash. Members
		// missing from the archive keep their Java defaults: 0, null or false.
		for (int member; (member = decoder.readMemberHash16()) > 0;) {
			switch (member) {
			case 2331: // ID
				id = decoder.readInt();
				break;
			case 61071: // Name
				name = decoder.readString();
				break;
			case 59577: // AreaCode
				areaCode = decoder.readString();
				break;
			case 23902: // FirstChar
				firstChar = decoder.readString();
				break;
			case 18321: // IsTop
				isTop = decoder.readBoolean();
				break;
			case 50646: // IsTuan
				isTuan = decoder.readBoolean();
				break;
			default:
				decoder.skipAnyObject();
			}
		}
	}
}
