/*
 * Checks CityConfig: it starts on city 1, tells each listener about a real switch once with the
 * old and new city, and saves the current city so that a new CityConfig on the same application
 * reads it back.
 */
package com.dianping.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dianping.archive.DPObject;
import com.dianping.model.City;
import com.dianping.t.DebugTuanApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class CityConfigTest {

	/**
	 * IsTuan is set true so the saved city can be checked for it after the reload.
	 */
	public static City city(int id, String name) throws Exception {
		return new DPObject("City").edit().putInt("ID", id).putString("Name", name).putBoolean("IsTuan", true).generate()
				.decodeToObject(City.DECODER);
	}

	@Test
	public void switchTellsListenersOnceAndIsSaved() throws Exception {
		CityConfig config = new CityConfig(RuntimeEnvironment.getApplication());
		assertEquals(1, config.currentCity().id());
		final List<String> heard = new ArrayList<String>();
		CityConfig.SwitchListener l = new CityConfig.SwitchListener() {
			@Override
			public void onCitySwitched(City from, City to) {
				heard.add(from.name() + ">" + to.name());
			}
		};
		config.addListener(l);
		config.switchCity(city(2, "北京"));
		config.switchCity(city(2, "北京"));
		config.removeListener(l);
		config.switchCity(city(4, "广州"));
		// Only the first switch is heard: switching to city 2 again is no change, and the switch
		// to 4 comes after the listener is removed.
		assertEquals("[上海>北京]", heard.toString());
		City saved = new CityConfig(RuntimeEnvironment.getApplication()).currentCity();
		assertEquals(4, saved.id());
		assertEquals("广州", saved.name());
		assertTrue(saved.isTuan());
	}
}
