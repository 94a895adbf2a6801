/*
 * Checks the location service against a faked device and the test server. device fakes a GSM phone
 * with one cell, turns wifi off and enables the network provider. start adds a listener that
 * records each status, starts the service and then feeds a network fix with locate. One test waits
 * for the address. The other pushes a config that points to a downloadable locator, and still
 * expects a location after the service reports it could not load that locator.
 */
package com.dianping.locationservice;

import static com.dianping.t.Until.config;
import static com.dianping.t.Until.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.dianping.app.DPApplication;
import com.dianping.t.DebugTuanApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

/** Location: the app's "location" service locates from Android's position and the cells, with the city and address from the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class LocationServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The test reads this list while listener callbacks from other threads may append to it.
	 */
	private final List<Integer> heard = new CopyOnWriteArrayList<Integer>();

	@Before
	public void device() {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		shadowOf(tm).setNetworkOperator("46000");
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(4101, 12345);
		shadowOf(tm).setCellLocation(cell);
		((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	private LocationService start() {
		final LocationService location = DPApplication.instance().locationService();
		location.addListener(new LocationListener() {
			@Override
			public void onLocationChanged(LocationService sender) {
				heard.add(sender.status());
			}
		});
		// Status is 1 right after start, before any fix arrives.
		assertTrue(location.start());
		assertEquals(1, location.status());
		// The fix is fed after start, so the service is already listening for it.
		locate(app);
		return location;
	}

	/** Android reports a network position in Shanghai's Lujiazui. */
	public static void locate(Context app) {
		Location network = new Location(LocationManager.NETWORK_PROVIDER);
		network.setLatitude(31.2395);
		network.setLongitude(121.4990);
		network.setAccuracy(50);
		network.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(network);
	}

	@Test
	public void locatesWithTheCityAndTheAddress() throws Exception {
		final LocationService location = start();
		until("the address", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return location.address() != null;
			}
		});
		assertEquals(2, location.status());
		assertEquals("上海", location.city().getString("Name"));
		assertEquals("上海市浦东新区陆家嘴", location.address());
		assertEquals("network", location.realCoordinate().source());
		assertEquals("31.23950", location.offsetCoordinate().latitudeString());
		// A single fix makes exactly one request each to the "json" and "locate.bin" routes.
		assertEquals(1, DebugTuanApplication.server().calls("json"));
		assertEquals(1, DebugTuanApplication.server().calls("locate.bin"));
		// Status 1 was heard at some point, and the last status heard is 2.
		assertTrue(heard.contains(1) && heard.get(heard.size() - 1) == 2);
	}

	@Test
	public void aLocationDexThatCannotLoadFallsBackToTheBuiltInLocator() throws Exception {
		DPApplication.instance().locationService();
		// The config names a version, a download address and a class for a locator loaded from a
		// dex. The file then appears under the app's "dex" directory as loc5/v5.apk.
		config("locDex5Version", 5, "locDex5Url", "http://m.api.citylife.example/loc5-5.apk", "locDex5ClassName", "com.dianping.locationservice.Loc5");
		final File dex = new File(new File(app.getDir("dex", Context.MODE_PRIVATE), "loc5"), "v5.apk");
		until("the dex file", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dex.exists();
			}
		});
		final LocationService location = start();
		final List<String> reports = DebugTuanApplication.server().state("reports", new CopyOnWriteArrayList<String>());
		until("the location and the report", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return location.status() == 2 && reports.size() == 1;
			}
		});
		// The single report names an invalid signature, and the city still resolves, so locating
		// continued without the downloaded locator.
		assertTrue(reports.get(0), reports.get(0).contains("invalid signature"));
		assertEquals("上海", location.city().getString("Name"));
	}
}
