/*
 * Base for list screens: onCreate sets the content layout, then binds the ListView and the
 * FrameLayout shown in its place while the list is empty. Subclasses fill that frame with a
 * message view, a loading view or a failure view with an optional retry button; the last two are
 * cached weakly and inflated again once collected. The current empty message survives recreation
 * through the saved-state Bundle.
 */
package com.dianping.t.ui.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.t.R;

import java.lang.ref.WeakReference;

/**
 * List 相关的Activity 父类<br>
 * 提供了 setEmptyView / getFailedView 等等功能<br>
 * and so on.
 */
public class BaseListActivity extends BaseNovaActivity {
	protected FrameLayout emptyView;
	protected TextView emptyTV;
	protected ListView listView;

	private WeakReference<View> loadingView ;
	private WeakReference<View> errorView ;

	/**
	 * Message shown while the list is empty; once a server message is stored, local messages no
	 * longer replace it.
	 */
	protected String defEmptyMsg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(savedInstanceState!=null){
			defEmptyMsg = savedInstanceState.getString("defEmptyMsg");			
		}
		// setEmptyView looks up R.id.list and R.id.empty, so the layout set by setupView must
		// contain both.
		setupView();
		setEmptyView();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("defEmptyMsg",defEmptyMsg);
		super.onSaveInstanceState(outState);
	}

	protected void setEmptyView() {
		listView = (ListView) findViewById(R.id.list);
		emptyView = (FrameLayout) findViewById(R.id.empty);
		listView.setEmptyView(emptyView);
	}

	protected void setupView() {
		setContentView(R.layout.list_frame);
	}

	protected void setEmptyMsg(String emptyMsg,boolean bServerMsg) {
		if (emptyTV == null) {
			emptyTV = (TextView) getLayoutInflater().inflate(
					R.layout.simple_list_item_18, emptyView, false);
			emptyTV.setMovementMethod(LinkMovementMethod.getInstance());
		}
		Drawable d = getResources().getDrawable(R.drawable.speaker);
		// setCompoundDrawables draws only within the bounds already set, so they are sized to the
		// drawable's own width and height.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		emptyTV.setCompoundDrawablePadding(8);
		emptyTV.setCompoundDrawables(d, null, null, null);
		// Example: ("A", false) stores A; ("B", false) keeps A; ("C", true) replaces it with C; an
		// empty server message falls to the keep-if-set rule.
		if(bServerMsg && !TextUtils.isEmpty(emptyMsg)){
			defEmptyMsg = emptyMsg;
		}else{
			if(TextUtils.isEmpty(defEmptyMsg)){
				defEmptyMsg = emptyMsg;
			}
		}
		// With no message at all the previous text stays; the text is parsed as HTML.
		if (!TextUtils.isEmpty(defEmptyMsg)) {
			emptyTV.setText(Html.fromHtml(defEmptyMsg));
		}
		// Re-adds only when the message view is not already the frame's first child.
		if (emptyView.getChildAt(0) != emptyTV) {
			emptyView.removeAllViews();
			emptyView.addView(emptyTV);
		}
	}

	protected View getLoadingView() {
		View view = (loadingView == null ? null : loadingView.get());
		if (view == null) {
			// emptyView supplies layout params only; the caller attaches the returned view.
			view = getLayoutInflater().inflate(R.layout.loading_item,
					emptyView, false);
			loadingView = new WeakReference<View>(view);
		}
		return view;
	}

	protected View getFailedView(String msg, View.OnClickListener retry) {
		View v = (errorView == null ? null : errorView.get());
		if (v == null) {
			v = getLayoutInflater().inflate(R.layout.error_item, emptyView,
					false);
			errorView = new WeakReference<View>(v);
		}
		((TextView) v.findViewById(android.R.id.text1)).setText(msg);

		View rv = v.findViewById(R.id.btn_retry);
		// A null retry listener hides the button.
		rv.setVisibility(retry == null ? View.GONE : View.VISIBLE);
		rv.setOnClickListener(retry);
		rv.requestFocus();
		return v;
	}

	protected View createEmptyItem() {
		View view = new View(this);
		// Full-width spacer, 24 pixels tall.
		view.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.FILL_PARENT, 24));
		return view;
	}

	protected View createCategoryItem(String text) {
		View v = getLayoutInflater().inflate(R.layout.category_item, listView,
				false);

		((TextView) v.findViewById(android.R.id.text1)).setText(text);

		return v;
	}
}
