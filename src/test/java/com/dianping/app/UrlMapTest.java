/*
 * Checks the URL map: rules from the server config, each a regular expression and its replacement,
 * rewrite the addresses a screen starts only when the whole address matches, and a new UrlMap on
 * the same application later applies the last rules.
 */
package com.dianping.app;

import static com.dianping.t.Until.config;
import static com.dianping.t.Until.until;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.dianping.t.DebugTuanApplication;
import com.dianping.t.ui.activity.AboutActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

/** The URL map: the config's rules rewrite the addresses screens start, and are kept for the next run. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class UrlMapTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Starts the address from the screen and returns the address of the intent actually started,
	 * after any rewrite.
	 */
	private String open(DPActivity screen, String url) {
		screen.startActivity(url);
		return shadowOf(app).getNextStartedActivity().getDataString();
	}

	@Test
	public void theConfigsRulesRewriteFullyMatchingAddresses() throws Exception {
		DPActivity screen = Robolectric.buildActivity(AboutActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://aboutus"))).setup().get();
		assertEquals("dptuan://about?from=push", open(screen, "dptuan://about?from=push"));
		config("urlMap", new JSONObject().put("dptuan://about\\?from=(\\w+)", "dptuan://aboutus?utm=$1"));
		assertEquals("dptuan://aboutus?utm=push", open(screen, "dptuan://about?from=push"));
		assertEquals(AboutActivity.class.getName(), app.getPackageManager().resolveActivity(
				new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://aboutus?utm=push")), 0).activityInfo.name);
		// The extra &x=1 makes the match partial, so the address is started unchanged.
		assertEquals("dptuan://about?from=push&x=1", open(screen, "dptuan://about?from=push&x=1"));
		config("urlMap", new JSONObject().put("dptuan://about\\?from=(\\w+)", "dptuan://aboutus?from=$1"));
		assertEquals("dptuan://aboutus?from=push", open(screen, "dptuan://about?from=push"));
		// The second rule replaced the first; a new UrlMap reads the kept rules, so the test polls
		// until it rewrites a mail address by the second rule.
		until("the saved rules", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://about?from=mail"));
				return new UrlMap(app).mapIntent(i) && "dptuan://aboutus?from=mail".equals(i.getDataString());
			}
		});
	}
}
