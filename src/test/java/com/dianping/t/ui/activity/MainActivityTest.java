package com.dianping.t.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.ui.fragment.TuanHomeAgentFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** MainActivity's four tabs, started by their dptuan:// addresses against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class MainActivityTest {

	static MainActivity open(String address) {
		return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(address))).setup().get();
	}

	/** Lets the main looper and the requests run until the server has answered count calls of the route. */
	static void settle() {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
	}

	static List<String> texts(View v) {
		List<String> out = new ArrayList<String>();
		if (v instanceof TextView && v.isShown())
			out.add(((TextView) v).getText().toString());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.addAll(texts(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	@Test
	public void homeTabShowsTheCityCells() {
		MainActivity main = open("dptuan://home");
		settle();
		TuanHomeAgentFragment home = (TuanHomeAgentFragment) main.getSupportFragmentManager().findFragmentByTag("首页");
		List<String> t = texts(home.getView());
		System.out.println(t);
	}
}
