/*
 * Row with an HTML title and a body that shows either HTML message text or a view supplied by the
 * caller, one at a time. The layout is inflated into this view by the constructor, so the setters
 * work whether the row is built in code or from XML.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.t.R;

public class TitleListItem extends LinearLayout {

    private TextView titleView;
    private TextView messageView;
    private FrameLayout contentView;

    public TitleListItem(Context context) {
        this(context, null);
    }

    public TitleListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.list_item_with_title, this, true);
        titleView = (TextView) findViewById(R.id.title);
        messageView = (TextView) findViewById(R.id.message);
        contentView = (FrameLayout) findViewById(R.id.content_view);
    }

    public void setTitle(String title) {
        // Parsed as HTML, so markup in the title renders as styling.
        titleView.setText(Html.fromHtml(title));
    }

    /**
     * Hides the custom content area, but its child views are kept.
     */
    public void setMessage(String text) {
        messageView.setVisibility(View.VISIBLE);
        contentView.setVisibility(View.GONE);
        messageView.setText(Html.fromHtml(text));
    }

    /**
     * Earlier content is cleared so only v shows; v must not already have a parent, or addView
     * throws.
     */
    public void setContentView(View v) {
        messageView.setVisibility(View.GONE);
        contentView.setVisibility(View.VISIBLE);
        contentView.removeAllViews();
        contentView.addView(v);
    }

}
