/*
 * Cell showing the review's Title in a full-width TextView that is created once in code with 15 dp
 * padding. Every update with a review present replaces the cell.
 */
package com.dianping.t.agent;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dianping.t.R;
import com.dianping.t.util.Utils;

public class AddReviewTitleAgent extends AddReviewBaseAgent {

    private static final String CELL_TITLE = "10Title";

    private TextView titleView;

    public AddReviewTitleAgent(Object host) {
        super(host);

    }
    
    @Override
    protected void onUpdateAgent(Bundle bundle) {
        super.onUpdateAgent(bundle);

        // Built once; later updates only refresh its text.
        if (titleView == null) {
            titleView = new TextView(activity);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleView.setLayoutParams(lp);
            int padding = Utils.dip2px(activity, 15);
            titleView.setPadding(padding, padding, padding, padding);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.text_size_info));
            titleView.setTextColor(res.getColor(R.color.text_color_black));
        }

        // When review() is null nothing changes. Otherwise the cell is removed and re-added, so
        // repeated updates never stack titles.
        if (review() != null) {
            removeAllCells();
            titleView.setText(review().getString("Title"));
            addCell(CELL_TITLE, titleView);
        }
    }
}
