package com.dianping.content;

import android.content.Context;

import com.dianping.model.City;

import java.util.ArrayList;

/**
 * Looks up the stored cities (see {@link CityUtils}).
 */
public class CityStore {

	public CityStore(Context context) {
	}

	/** Cities whose name contains the keyword, or whose first letter it is; null when none. */
	public City[] searchCity(String keyword) {
		ArrayList<City> found = new ArrayList<City>();
		for (City c : CityUtils.getCities()) {
			if ((c.name() != null && c.name().contains(keyword)) || keyword.equalsIgnoreCase(c.firstChar()))
				found.add(c);
		}
		return found.isEmpty() ? null : found.toArray(new City[found.size()]);
	}

	public City getCityById(int id) {
		return CityUtils.getCityById(id);
	}
}
