/*
 * Checks that a config refresh fetches from the test server and tells listeners only about keys
 * whose value changed. listener writes each call into heard as "name:from>to", or as "name:*" for
 * the wildcard key. refresh waits for the first new record, then checks that exactly one fetch was
 * made. Switching the city between two refreshes changes the fetched config.
 */
package com.dianping.configservice.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dianping.app.CityConfigTest;
import com.dianping.app.DPApplication;
import com.dianping.configservice.ConfigChangeListener;
import com.dianping.configservice.ConfigService;
import com.dianping.t.DebugTuanApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class DefaultConfigServiceTest {
	private final List<String> heard = new ArrayList<String>();

	private ConfigChangeListener listener(final String name) {
		return new ConfigChangeListener() {
			@Override
			public void onConfigChange(String key, Object from, Object to) {
				heard.add(name + ":" + (key.equals("*") ? "*" : from + ">" + to));
			}
		};
	}

	private void refresh(ConfigService config) throws InterruptedException {
		int before = DebugTuanApplication.server().calls("configgn.bin");
		config.refresh();
		int size = heard.size();
		// Runs up to 500 rounds of idling plus a 10 ms sleep, and stops at the first new record.
		for (int i = 0; i < 500 && heard.size() == size; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Each refresh must make exactly one request to the config route.
		assertEquals(before + 1, DebugTuanApplication.server().calls("configgn.bin"));
	}

	@Test
	public void refreshTellsTheListenersOfChangedKeys() throws Exception {
		ConfigService config = DPApplication.instance().configService();
		config.addListener("*", listener("any"));
		refresh(config);
		assertEquals(1, config.getRootInt("cityid", 0));
		assertEquals(-1, config.getRootInt("pushFlag", 0));
		config.addListener("disableNearby", listener("nearby"));
		config.addListener("pushFlag", listener("push"));
		heard.clear();
		DPApplication.instance().cityConfig().switchCity(CityConfigTest.city(17, "西安"));
		refresh(config);
		// For city 17 only disableNearby changed, so the pushFlag listener stays silent, and the
		// wildcard listener is told after the keyed one.
		assertEquals("[nearby:false>true, any:*]", heard.toString());
		assertEquals(17, config.getRootInt("cityid", 0));
		assertTrue(config.dump().has("splashes"));
	}
}
