/*
 * Drives the app's screens the way a device would, keeping them as a stack of Robolectric activity
 * controllers. Each turn of the loop advances the main looper's clock, gives background threads a
 * little real time, and starts any activities the app asked for. It then drops finished screens
 * from the top and compares the top screen's texts with the previous turn's. `start` pushes and
 * `top` reads the same `screens` list, so the last element is always the visible screen.
 */
package com.dianping.t;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs the app under Robolectric against the server stand-in (see {@link DebugTuanApplication}):
 * {@code mvn -q test-compile exec:java [-Dexec.args="dptuan://citylist"]}. It starts the launcher
 * activity, or the screen of the address (or activity class name) given, lets the app run (the clock goes on, and screens
 * that the app starts are started) until the screen settles (no change, and nothing due within 5 s), then prints the texts of the top
 * screen and writes its picture to target/launcher.png (or the file -Dlauncher.png names).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	/**
	 * JUnitCore cannot pass arguments to a test, so the address goes through a system property
	 * that `run` reads.
	 */
	public static void main(String[] args) {
		if (args.length > 0)
			System.setProperty("launcher.address", args[0]);
		Result r = new JUnitCore().run(Launcher.class);
		for (Failure f : r.getFailures())
			System.err.println(f.getTrace());
		// The exit status is 0 only when the run had no failures.
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	private final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	@Test
	public void run() throws Exception {
		String address = System.getProperty("launcher.address");
		// Three cases: no address uses the package's launch intent; an address with "://" becomes
		// a VIEW intent on that URI; anything else is taken as an activity class name.
		Intent intent = address == null
				? RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())
				: address.contains("://") ? new Intent(Intent.ACTION_VIEW, Uri.parse(address))
				: new Intent().setClassName(RuntimeEnvironment.getApplication(), address);
		start(intent);
		String last = null;
		// Stops after 10 settled turns in a row, or after 600 turns at most, which is 60 s of
		// looper time at 100 ms a turn.
		for (int i = 0, still = 0; i < 600 && still < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// Real time lets the app's background threads move on, since the looper's clock
			// advances without waiting.
			Thread.sleep(20);
			LinkedList<Intent> started = new LinkedList<Intent>();
			// Robolectric returns the most recently started intent first. Adding each to the front
			// restores the order the app started them in, so the last one started ends on top.
			for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				started.addFirst(next);
			for (Intent next : started)
				start(next);
			// Only finished screens at the top are removed. A finished screen below a live one
			// stays until it reaches the top.
			while (!screens.isEmpty() && top().isFinishing()) {
				System.out.println("finished: " + top().getClass().getName());
				screens.remove(screens.size() - 1).pause().stop().destroy();
			}
			String texts = screens.isEmpty() ? "" : texts();
			long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
			// Robolectric reports 0 when nothing is scheduled. Otherwise the screen counts as
			// quiet only if the next task is over 5 s away: at uptime 10000 a task at 16000 is
			// 6000 ms away, which is quiet.
			boolean quiet = next == 0 || next - SystemClock.uptimeMillis() > 5000;
			// Any change in text, or a task due soon, resets the count of settled turns to zero.
			still = texts.equals(last) && quiet ? still + 1 : 0;
			last = texts;
		}
		if (screens.isEmpty()) {
			System.out.println("no screen is left");
			return;
		}
		System.out.println("screen: " + top().getClass().getName() + " " + top().getIntent().getData());
		System.out.print(last);
		View decor = top().getWindow().getDecorView();
		// A view that was never laid out has zero size, and a bitmap needs at least 1×1 pixels.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File(System.getProperty("launcher.png", "target/launcher.png"));
		png.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("picture: " + png.getAbsolutePath());
	}

	private Activity top() {
		return screens.get(screens.size() - 1).get();
	}

	/** Starts the activity the intent resolves to, as Android would, on top of the others. */
	private void start(Intent intent) {
		// resolveActivity gives null when no activity in the package matches the intent.
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		if (ri == null) {
			System.out.println("no screen for " + intent);
			return;
		}
		System.out.println("start: " + ri.activityInfo.name + " " + (intent.getData() == null ? "" : intent.getData()));
		try {
			Class<? extends Activity> c = Class.forName(ri.activityInfo.name).asSubclass(Activity.class);
			// The old top is only paused, not stopped, before the new screen is set up on top of
			// it.
			if (!screens.isEmpty())
				screens.get(screens.size() - 1).pause();
			screens.add(Robolectric.buildActivity(c, intent).setup());
		} catch (Throwable e) {
			System.out.println("cannot start " + ri.activityInfo.name + ": " + e);
		}
	}

	/** The shown texts of the top screen, and of its dialog. */
	private String texts() {
		StringBuilder sb = new StringBuilder();
		collect(top().getWindow().getDecorView(), sb);
		// Only the most recently created dialog is checked, and only while it is still showing.
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("[dialog]\n");
			collect(d.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb) {
		// A view that is not visible is skipped along with all of its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), sb);
		}
	}
}
