package com.dianping.util.actionbarcompat;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

/**
 * The action bar of an {@link ActionBarActivity}: the activity's {@link
 * ActionBarActivity#customTitleView()} placed above its content, in place of the window title. The
 * bar shows the title in its android:id/title and the refresh state in its android:id/progress.
 */
public class ActionBarHelper {
	private final Activity activity;
	private View bar;

	private ActionBarHelper(Activity activity) {
		this.activity = activity;
	}

	public static ActionBarHelper createInstance(Activity activity, boolean enabled) {
		return new ActionBarHelper(activity);
	}

	public void onCreate(Bundle savedInstanceState) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	public void onPostCreate(Bundle savedInstanceState) {
		bar = ((ActionBarActivity) activity).customTitleView();
		if (bar != null) {
			View content = activity.findViewById(android.R.id.content);
			ViewGroup parent = (ViewGroup) content.getParent();
			parent.addView(bar, parent.indexOfChild(content), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			setTitle(activity.getTitle());
		}
	}

	public MenuInflater getMenuInflater(MenuInflater inflater) {
		return inflater;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return false;
	}

	public void onTitleChanged(CharSequence title, int color) {
		setTitle(title);
	}

	/** Shows the title in the bar; false when there is no bar to show it. */
	public boolean setTitle(CharSequence title) {
		TextView t = bar == null ? null : (TextView) bar.findViewById(android.R.id.title);
		if (t == null)
			return false;
		t.setText(title);
		return true;
	}

	public void invalidateOptionsMenu() {
		activity.getWindow().invalidatePanelMenu(Window.FEATURE_OPTIONS_PANEL);
	}

	public void setRefreshActionItemState(boolean refreshing) {
		View progress = bar == null ? null : bar.findViewById(android.R.id.progress);
		if (progress != null)
			progress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
	}

	public void hideActionBar() {
		if (bar != null)
			bar.setVisibility(View.GONE);
	}

	public void showActionBar() {
		if (bar != null)
			bar.setVisibility(View.VISIBLE);
	}
}
