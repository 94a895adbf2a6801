/*
 * Drives the app's cold start under Robolectric with a paused main looper. launch() builds the
 * splash from the package's launcher intent and records the uptime in start. runUntil then
 * advances the looper to a time measured from that start, and started() drains the activities the
 * application was asked to open. Each test seeds the app's default preferences before launching,
 * because the stored versionCode decides whether the guide shows first, and reads them back
 * afterwards.
 */
package com.dianping.t.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;

import com.dianping.t.DebugTuanApplication;
import com.dianping.t.ui.fragment.RookieGuidanceFliperFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.LinkedList;
import java.util.List;

/** The app start: the splash, then dptuan://home after 3 s, and the city list on the first run. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class AppStartTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Uptime at which the current wait began; every runUntil offset is relative to it, so it must
	 * be set before runUntil is called.
	 */
	private long start;

	private SharedPreferences prefs() {
		return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
	}

	/** The splash, started as Android starts the app: by its launcher intent. */
	private SplashScreenActivity launch() {
		// Taken before setup() so that anything the splash posts during setup is timed from the
		// same point.
		start = SystemClock.uptimeMillis();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Fails here if the manifest's launcher entry is not the splash.
		assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());
		return Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
	}

	/** Lets the app run until ms after start (the clock of the main looper). */
	private void runUntil(long ms) {
		// Idles only for the rest of the time: with start at 1000 and uptime now 3900,
		// runUntil(3100) idles 200 ms. If the clock is already past that time, Math.max keeps the
		// duration at zero rather than negative.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, start + ms - SystemClock.uptimeMillis())));
	}

	/** The addresses of the screens started so far, in start order. */
	private List<String> started() {
		LinkedList<String> urls = new LinkedList<String>();
		// Each call removes the most recently started intent, so addFirst restores start order,
		// and a later call sees only newer starts.
		for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
			urls.addFirst(i.getDataString());
		return urls;
	}

	@Test
	public void splashOpensHomeAfterThreeSecondsAndTheCityListOnTheFirstRun() throws Exception {
		// Stores the installed versionCode so the splash sees no version change and does not show
		// the guide.
		prefs().edit().putInt("versionCode", app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode).commit();
		SplashScreenActivity splash = launch();
		// Nothing has started at 2900 ms but something has by 3100 ms, which brackets the 3 s
		// delay.
		runUntil(2900);
		assertEquals(0, started().size());
		runUntil(3100);
		// peek leaves the intent queued, so started() below still lists it; the newest start is
		// the city list.
		Intent cities = shadowOf(app).peekNextStartedActivity();
		assertEquals("com.dianping.t.ui.activity.CityListActivity", app.getPackageManager().resolveActivity(cities, 0).activityInfo.name);
		assertEquals("[dptuan://home, dptuan://citylist]", started().toString());
		assertTrue(splash.isFinishing());
		assertTrue(prefs().getBoolean("is_city_selected", false));
	}

	@Test
	public void afterAVersionChangeTheGuideShowsFirst() {
		// versionCode 0 differs from the installed one, and a city is already chosen, so the guide
		// is the only detour.
		prefs().edit().putInt("versionCode", 0).putBoolean("is_city_selected", true).commit();
		SplashScreenActivity splash = launch();
		runUntil(3500);
		assertTrue(splash.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof RookieGuidanceFliperFragment);
		assertEquals(0, started().size());
		splash.onBackPressed();
		// Back on the guide resets start, so the home start is timed from the back press.
		start = SystemClock.uptimeMillis();
		runUntil(3100);
		assertEquals("[dptuan://home]", started().toString());
		// Passing the guide stores a non-zero version code.
		assertFalse(prefs().getInt("versionCode", 0) == 0);
	}
}
