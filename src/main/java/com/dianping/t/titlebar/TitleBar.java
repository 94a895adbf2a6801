package com.dianping.t.titlebar;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.t.R;

import java.util.TreeMap;

/**
 * The screen's title bar (layout title_bar_default): back button, title, subtitle and a row of
 * right-hand items kept in the order of their keys. A standard bar is put above the activity's
 * content; TITLE_TYPE_NONE gives a bar that is never shown, for screens that draw their own.
 */
public class TitleBar {
    public static final int TITLE_TYPE_STANDARD = 1;
    public static final int TITLE_TYPE_NONE = 2;

    private final View view;
    private final ViewGroup rightContainer;
    private final TreeMap<String, View> rightItems = new TreeMap<String, View>();

    private TitleBar(Activity activity, int type) {
        view = LayoutInflater.from(activity).inflate(R.layout.title_bar_default, null);
        rightContainer = (ViewGroup) view.findViewById(R.id.title_bar_right_view_container);
        if (type != TITLE_TYPE_NONE) {
            // This bar takes the place of the window's own title or action bar.
            activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // The content frame is wrapped in a vertical box with the bar on top, so later
            // setContentView calls and fragments in android.R.id.content are unaffected.
            View content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            ViewGroup parent = (ViewGroup) content.getParent();
            int index = parent.indexOfChild(content);
            ViewGroup.LayoutParams lp = content.getLayoutParams();
            parent.removeViewAt(index);
            LinearLayout box = new LinearLayout(activity);
            box.setOrientation(LinearLayout.VERTICAL);
            box.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            box.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
            parent.addView(box, index, lp);
        }
    }

    public static TitleBar build(Activity activity, int type) {
        return new TitleBar(activity, type);
    }

    public View findViewById(int id) {
        return view.findViewById(id);
    }

    public void setLeftView(View.OnClickListener listener) {
        view.findViewById(R.id.left_title_button).setOnClickListener(listener);
    }

    public void setTitle(CharSequence title) {
        ((TextView) view.findViewById(android.R.id.title)).setText(title);
    }

    public void setSubTitle(CharSequence subTitle) {
        TextView tv = (TextView) view.findViewById(R.id.subtitle);
        tv.setText(subTitle);
        tv.setVisibility(TextUtils.isEmpty(subTitle) ? View.GONE : View.VISIBLE);
    }

    public void hide() {
        view.setVisibility(View.GONE);
    }

    public void show() {
        view.setVisibility(View.VISIBLE);
    }

    /** An item added under an existing key replaces the old one. */
    public void addRightViewItem(View item, String key, View.OnClickListener listener) {
        if (listener != null)
            item.setOnClickListener(listener);
        rightItems.put(key, item);
        layoutRightItems();
    }

    public void addRightViewItem(String key, int drawableRes, View.OnClickListener listener) {
        ImageButton button = new ImageButton(view.getContext());
        button.setImageResource(drawableRes);
        button.setBackgroundColor(0);
        addRightViewItem(button, key, listener);
    }

    public void removeRightViewItem(String key) {
        if (rightItems.remove(key) != null)
            layoutRightItems();
    }

    public void removeAllRightViewItem() {
        rightItems.clear();
        layoutRightItems();
    }

    private void layoutRightItems() {
        rightContainer.removeAllViews();
        for (View item : rightItems.values())
            rightContainer.addView(item);
    }
}
