package com.dianping.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.dianping.archive.DPObject;
import com.dianping.model.City;

import java.util.ArrayList;

/**
 * The city the app shows deals for. The choice is saved, and switching tells the listeners.
 */
public class CityConfig {

	public interface SwitchListener {
		void onCitySwitched(City from, City to);
	}

	/** Until the user picks one: Shanghai, ID 1. */
	static final DPObject DEFAULT_CITY = new DPObject("City").edit().putInt("ID", 1).putString("Name", "上海")
			.putString("AreaCode", "021").putString("FirstChar", "S").putBoolean("IsTop", true).putBoolean("IsTuan", true)
			.generate();

	private final SharedPreferences prefs;
	private final ArrayList<SwitchListener> listeners = new ArrayList<SwitchListener>();
	private City current;

	public CityConfig(Context context) {
		prefs = context.getSharedPreferences(context.getPackageName() + ".city", Context.MODE_PRIVATE);
		String saved = prefs.getString("city", null);
		try {
			byte[] b = Base64.decode(saved, Base64.DEFAULT);
			current = new DPObject(b, 0, b.length).decodeToObject(City.DECODER);
		} catch (Exception e) {
			current = decode(DEFAULT_CITY);
		}
	}

	public City currentCity() {
		return current;
	}

	/** Makes the city current and saves it; the listeners hear it when the city id changes. */
	public void switchCity(City city) {
		if (city == null)
			return;
		City from = current;
		save(city);
		if (from.id() != city.id()) {
			for (SwitchListener l : new ArrayList<SwitchListener>(listeners))
				l.onCitySwitched(from, city);
		}
	}

	/** Stores newer details of the current city, telling no one. */
	public void updateCurrentCity(City city) {
		if (city != null && city.id() == current.id())
			save(city);
	}

	public void addListener(SwitchListener l) {
		if (!listeners.contains(l))
			listeners.add(l);
	}

	public void removeListener(SwitchListener l) {
		listeners.remove(l);
	}

	private void save(City city) {
		current = city;
		DPObject o = new DPObject("City").edit().putInt("ID", city.id()).putString("Name", city.name())
				.putString("AreaCode", city.areaCode()).putString("FirstChar", city.firstChar())
				.putBoolean("IsTop", city.isTop()).putBoolean("IsTuan", city.isTuan()).generate();
		prefs.edit().putString("city", Base64.encodeToString(o.toByteArray(), Base64.NO_WRAP)).commit();
	}

	private static City decode(DPObject o) {
		try {
			return o.decodeToObject(City.DECODER);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
