package com.dianping.t;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dianping.app.DPApplication;
import com.dianping.configservice.ConfigChangeListener;
import com.dianping.configservice.ConfigService;

import org.json.JSONObject;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Waiting for the app's background work in tests, and config changes on the server stand-in. */
public class Until {
	/** Runs the main looper, 50 ms of its clock per 20 ms of real time, until the condition holds; fails after 20 s. */
	public static void until(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.call())
				return;
		}
		fail("timed out waiting for " + what);
	}

	/** Changes the stand-in's config by these keys and values, and waits for the app's config refresh. */
	public static void config(Object... keyValues) throws Exception {
		JSONObject changed = DebugTuanApplication.server().state("config", new JSONObject());
		for (int i = 0; i < keyValues.length; i += 2)
			changed.put((String) keyValues[i], keyValues[i + 1]);
		final boolean[] done = new boolean[1];
		ConfigChangeListener l = new ConfigChangeListener() {
			@Override
			public void onConfigChange(String key, Object from, Object to) {
				done[0] = true;
			}
		};
		ConfigService config = DPApplication.instance().configService();
		config.addListener(ConfigService.ANY, l);
		config.refresh();
		until("the config", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return done[0];
			}
		});
		config.removeListener(ConfigService.ANY, l);
	}
}
