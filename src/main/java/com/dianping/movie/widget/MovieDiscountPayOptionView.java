/*
 * Shows one discount payment choice as a label, a hint line and a radio button, all inflated from
 * one layout in the constructor. setMovieDiscountPayOption fills the label and hint from string
 * fields of a DPObject and shows or hides each one, while setChecked drives only the radio button,
 * so the content and the selection are set apart.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.widget.ColorBorderTextView;

public class MovieDiscountPayOptionView extends LinearLayout {

    /**
     * Holds the option most recently passed to setMovieDiscountPayOption; a null argument leaves
     * it unchanged.
     */
    private DPObject dpMovieDiscountPayOption;

    private ColorBorderTextView vMovieDiscountPayOptionLabel; // 折扣支付提示标签
    private TextView tvMovieDiscountPayOptionHint; // 折扣支付描述
    private RadioButton rbMovieDiscountPayOption; // 折扣支付单选按钮

    public MovieDiscountPayOptionView(Context context) {
        this(context, null);
    }

    public MovieDiscountPayOptionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates with this view as the parent, so the child views exist before setup looks them
        // up by id.
        inflate(context, R.layout.movie_discount_pay_option_view, this);

        setup();
    }

    private void setup() {
        vMovieDiscountPayOptionLabel = (ColorBorderTextView) findViewById(R.id.moviediscountpayoption_label);
        tvMovieDiscountPayOptionHint = (TextView) findViewById(R.id.moviediscountpayoption_hint);
        rbMovieDiscountPayOption = (RadioButton) findViewById(R.id.moviediscountpayoption_radiobtn);
    }

    public void setMovieDiscountPayOption(DPObject movieDiscountPayOption) {
        // A null option returns at once and leaves the views showing whatever they held before.
        if (movieDiscountPayOption == null)
            return;

        dpMovieDiscountPayOption = movieDiscountPayOption;
        String lable = dpMovieDiscountPayOption.getString("DiscountLabel");
        if (!TextUtils.isEmpty(lable)) {
            // Text and border get the same color, so the label reads as an outlined tag; the size
            // is given in raw pixels taken from a dimension resource, so it is not scaled a second
            // time.
            vMovieDiscountPayOptionLabel.setTextColor(getResources().getColor(R.color.light_red));
            vMovieDiscountPayOptionLabel.setBorderColor(getResources().getColor(R.color.light_red));
            vMovieDiscountPayOptionLabel.setText(lable);
            vMovieDiscountPayOptionLabel.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimensionPixelSize(R.dimen.text_size_12));
            vMovieDiscountPayOptionLabel.setPadding(3, 3, 3, 3);

            vMovieDiscountPayOptionLabel.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the label's space, so the row does not shift when
            // an option has no label.
            vMovieDiscountPayOptionLabel.setVisibility(View.INVISIBLE);
        }

        String hint = dpMovieDiscountPayOption.getString("DiscountPayHint");
        if (!TextUtils.isEmpty(hint)) {
            tvMovieDiscountPayOptionHint.setText(hint);

            tvMovieDiscountPayOptionHint.setVisibility(View.VISIBLE);
        } else {
            // The hint is likewise hidden but keeps its space when the string is null or empty.
            tvMovieDiscountPayOptionHint.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Changes only the radio button; the label and hint stay as they are.
     */
    public void setChecked(boolean checked) {
        rbMovieDiscountPayOption.setChecked(checked);
    }
}
