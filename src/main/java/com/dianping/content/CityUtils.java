package com.dianping.content;

import android.content.Context;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.archive.Unarchiver;
import com.dianping.model.City;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The city list as citygn.bin last answered it, kept in the app's file "cities.bin".
 */
public class CityUtils {
	private static final String FILE = "cities.bin";
	private static City[] cities;

	/** Stores the raw citygn.bin answer (an archived City array). */
	public static synchronized void setCities(byte[] raw) {
		try {
			FileOutputStream out = DPApplication.instance().openFileOutput(FILE, Context.MODE_PRIVATE);
			try {
				out.write(raw);
			} finally {
				out.close();
			}
		} catch (IOException e) {
		}
		cities = null;
	}

	/** Every stored city, or an empty array before the list was loaded. */
	public static synchronized City[] getCities() {
		if (cities == null) {
			ArrayList<City> list = new ArrayList<City>();
			try {
				FileInputStream in = DPApplication.instance().openFileInput(FILE);
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try {
					byte[] buf = new byte[8192];
					for (int n; (n = in.read(buf)) > 0;)
						bytes.write(buf, 0, n);
				} finally {
					in.close();
				}
				for (DPObject o : (DPObject[]) new Unarchiver(bytes.toByteArray()).readValue())
					list.add(o.decodeToObject(City.DECODER));
			} catch (Exception e) {
				// no list stored yet, or not a city list
			}
			cities = list.toArray(new City[list.size()]);
		}
		return cities;
	}

	public static City getCityById(int id) {
		for (City c : getCities()) {
			if (c.id() == id)
				return c;
		}
		return null;
	}
}
