package com.dianping.t.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dianping.t.DebugTuanApplication;
import com.dianping.t.ui.fragment.RookieGuidanceFliperFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;

/** The app start: the splash, then dptuan://home after 3 s, and the city list on the first run. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class AppStartTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), 0);
	}

	/** The splash, started as Android starts the app: by its launcher intent. */
	private SplashScreenActivity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());
		ActivityController<SplashScreenActivity> c = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup();
		return c.get();
	}

	private static void wait(int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void splashOpensHomeAfterThreeSecondsAndTheCityListOnTheFirstRun() throws Exception {
		prefs().edit().putInt("versionCode", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
		SplashScreenActivity splash = launch();
		wait(2900);
		assertNull(shadowOf(app).getNextStartedActivity());
		wait(200);
		Intent home = shadowOf(app).getNextStartedActivity();
		assertEquals("dptuan://home", home.getDataString());
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertEquals("com.dianping.t.ui.activity.MainActivity", app.getPackageManager().resolveActivity(home, 0).activityInfo.name);
		Intent cities = shadowOf(app).getNextStartedActivity();
		assertEquals("dptuan://citylist", cities.getDataString());
		assertEquals("com.dianping.t.ui.activity.CityListActivity", app.getPackageManager().resolveActivity(cities, 0).activityInfo.name);
		assertTrue(splash.isFinishing());
		assertTrue(prefs().getBoolean("is_city_selected", false));
	}

	@Test
	public void afterAVersionChangeTheGuideShowsFirst() {
		prefs().edit().putInt("versionCode", 0).putBoolean("is_city_selected", true).commit();
		SplashScreenActivity splash = launch();
		wait(3500);
		assertTrue(splash.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof RookieGuidanceFliperFragment);
		assertNull(shadowOf(app).getNextStartedActivity());
		splash.onBackPressed();
		wait(3100);
		assertEquals("dptuan://home", shadowOf(app).getNextStartedActivity().getDataString());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(prefs().getInt("versionCode", 0) == 0);
	}
}
