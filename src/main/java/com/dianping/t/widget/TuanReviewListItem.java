/*
 * Fills a review row with the user name, the post date, the shop name, an optional memo and the
 * review text. The content is either limited to three lines or shown in full, depending on the
 * isExpand argument. The expand arrow's image follows that argument, but the arrow becomes visible
 * only when the laid-out text runs past three lines, which is checked in a posted runnable. The
 * child views are found in onFinishInflate, so showItem must run after inflation.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TuanReviewListItem extends LinearLayout {
    private TextView nameTextView;
    private TextView dateTextView;
    private TextView contentTextView;
    private TextView shopTextView;
    private TextView statusView;
    private ImageView arrowImageView;

    /**
     * Formats the date as a four-digit year, a two-digit month and a two-digit day, in the
     * device's default time zone.
     */
    private final DateFormat VALID_DATE = new SimpleDateFormat("yyyy-MM-dd");
    private int isExpand;

    /**
     * The collapsed line limit, and also the line count above which the arrow is shown.
     */
    private static final int MAX_LINES = 3;

    public TuanReviewListItem(Context context) {
        super(context);
    }

    public TuanReviewListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nameTextView = (TextView) findViewById(R.id.name);
        dateTextView = (TextView) findViewById(R.id.date);
        contentTextView = (TextView) findViewById(R.id.content);
        shopTextView = (TextView) findViewById(R.id.shop);
        statusView = (TextView) findViewById(R.id.status);
        arrowImageView = (ImageView) findViewById(R.id.arrow);
    }

    /**
     * An isExpand greater than 0 means expanded, and 0 or less means collapsed to MAX_LINES.
     */
    public void showItem(DPObject tuanReview, int isExpand) {
        this.isExpand = isExpand;
        
        nameTextView.setText(tuanReview.getString("UserName"));
        
        dateTextView.setText(VALID_DATE.format(tuanReview
                .getTime("PostDate")));
        
        shopTextView.setText(tuanReview.getString("ShopName"));
        
        // A null or empty memo hides the status view. Otherwise it is shown, which also clears an
        // earlier hide on a reused row.
        if(TextUtils.isEmpty(tuanReview.getString("Memo"))){
            statusView.setVisibility(View.GONE);
        }else{
            statusView.setText(tuanReview.getString("Memo"));
            statusView.setVisibility(View.VISIBLE);
        }

        // The arrow image is chosen to match the state but stays hidden until the posted
        // line-count check runs.
        if (isExpand > 0) {
            arrowImageView.setImageResource(R.drawable.navibar_arrow_up);
        } else {
            arrowImageView.setImageResource(R.drawable.navibar_arrow_down);
        }
        arrowImageView.setVisibility(View.GONE);

        contentTextView.setText(tuanReview.getString("Content"));
        // Integer.MAX_VALUE removes the line limit for an expanded review.
        contentTextView.setMaxLines(isExpand > 0 ? Integer.MAX_VALUE
                : MAX_LINES);
        // line count is only known after layout
        contentTextView.post(new Runnable() {

                    @Override
                    public void run() {
                        // More than three laid-out lines means the text has more than the
                        // collapsed view shows, so the arrow is shown; otherwise it stays hidden.
                        if (contentTextView.getLineCount() > MAX_LINES) {
                            arrowImageView.setVisibility(View.VISIBLE);
                        } else {
                            arrowImageView.setVisibility(View.GONE);
                        }
                    }
                });
    }
}
