/*
 * Shows one item awaiting review with a title, a parsed subtitle and a review button.
 * onFinishInflate must run before setOnButtonClickListener or showItem, because both use the views
 * it caches.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.util.Utils;

public class TuanToReviewItem extends LinearLayout {
    TextView titleView;
    TextView contentView;
    Button button;

    public TuanToReviewItem(Context context) {
        super(context);
    }

    public TuanToReviewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        titleView = (TextView) findViewById(R.id.title);
        contentView = (TextView) findViewById(R.id.description);
        button = (Button) findViewById(R.id.review_btn);
        
        super.onFinishInflate();
    }

    /**
     * Each call replaces the button's previous listener.
     */
    public void setOnButtonClickListener(View.OnClickListener r) {
        button.setOnClickListener(r);
    }

    public void showItem(DPObject reviewInfo) {
        titleView.setText(reviewInfo.getString("Title"));
        // When the parsed subtitle is empty, the text is cleared, so a reused row does not keep
        // whatever contentView showed before.
        SpannableStringBuilder builder = Utils.jsonParseText(reviewInfo.getString("SubTitle"));
        if (!TextUtils.isEmpty(builder)) {
            contentView.setText(builder);
        } else {
            contentView.setText("");
        }
    }
}
