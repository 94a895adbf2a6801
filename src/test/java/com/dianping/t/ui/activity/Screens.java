package com.dianping.t.ui.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.server.UserRoutes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Opening screens as the app does, against the server stand-in (DebugTuanApplication), and reading them. */
public class Screens {
	/** Starts the screen the intent resolves to through the manifest, and lets the stand-in answer. */
	public static <T extends Activity> T open(Intent intent) throws Exception {
		ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		@SuppressWarnings("unchecked")
		Class<T> c = (Class<T>) Class.forName(ri.activityInfo.name);
		T a = Robolectric.buildActivity(c, intent).setup().get();
		settle();
		return a;
	}

	public static <T extends Activity> T open(String address) throws Exception {
		return open(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
	}

	/** Opens the screen that the app started last. */
	public static <T extends Activity> T follow() throws Exception {
		return open(started());
	}

	public static Intent started() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** The screen that this one started for a result (open a copy: starting it sets its component). */
	public static Intent requested(Activity from) {
		started();
		return shadowOf(from).getNextStartedActivityForResult().intent;
	}

	/** Hands the started screen's result back to the screen that started it, as Android does. */
	public static void answer(Activity from, Intent request, Activity to) {
		shadowOf(from).receiveResult(request, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
		settle();
	}

	/** Runs the main looper for a second and a half while the stand-in answers. */
	public static void settle() {
		for (int i = 0; i < 15; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
			}
		}
	}

	/** Signs in as the stand-in's user of that token. */
	public static void login(String token) throws Exception {
		DPApplication.instance().accountService().update(UserRoutes.profile(UserRoutes.user(DebugTuanApplication.server(), token)));
	}

	public static void tap(View v) {
		v.performClick();
		settle();
	}

	/** Scrolls v onto the screen as a finger would, and fails when it isn't then wholly seen. */
	public static void reach(View v) {
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		settle();
		Rect seen = new Rect();
		if (v.getHeight() == 0 || !v.getGlobalVisibleRect(seen) || seen.height() != v.getHeight())
			throw new AssertionError(v + " can't be reached: " + seen.height() + " of " + v.getHeight() + " px seen");
	}

	/** The latest dialog's button (DialogInterface.BUTTON_POSITIVE …), tapped. */
	public static void press(int button) {
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		settle();
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The list views in the view tree, outermost first (none looked for inside a list). */
	public static List<ListView> lists(View v) {
		List<ListView> out = new ArrayList<ListView>();
		if (v instanceof ListView)
			out.add((ListView) v);
		for (int i = 0; !(v instanceof ListView) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			out.addAll(lists(((ViewGroup) v).getChildAt(i)));
		return out;
	}

	/** The shown text view with exactly that text, or null. */
	public static View withText(View v, String text) {
		if (v instanceof TextView && v.isShown() && text.equals(((TextView) v).getText().toString()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The shown texts under v, one per line. */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.isShown() && v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	public static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	public static String dialogTexts() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
	}
}
