/*
 * Cell showing one line of text taken from the first entry of the review's Extra array, with its
 * Name passed through Utils.jsonParseText. The TextView is built in code once, with 15 dp padding,
 * a 15 dp top margin and a 10 dp bottom margin.
 */
package com.dianping.t.agent;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.util.Utils;

public class AddReviewTagAgent extends AddReviewBaseAgent {

    private static final String CELL_TAG = "40Tag";

    private TextView tagView;

    public AddReviewTagAgent(Object host) {
        super(host);
    }

    @Override
    protected void onUpdateAgent(Bundle bundle) {
        super.onUpdateAgent(bundle);

        if (tagView == null) {
            tagView = new TextView(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, Utils.dip2px(activity, 15), 0, Utils.dip2px(activity, 10));
            tagView.setLayoutParams(lp);
            int padding = Utils.dip2px(activity, 15);
            tagView.setPadding(padding, padding, padding, padding);
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, res.getDimensionPixelSize(R.dimen.text_size_hint));
            tagView.setTextColor(res.getColor(R.color.text_color_black));
        }

        if (review() != null) {
            DPObject[] tags = review().getArray("Extra");
            // With no Extra entries the cell is neither cleared nor added, so whatever was shown
            // before stays.
            if (tags != null && tags.length > 0) {
                tagView.setText(Utils.jsonParseText(tags[0].getString("Name")));
                // Clearing before adding keeps a single tag cell across repeated updates.
                removeAllCells();
                addCell(CELL_TAG, tagView);
            }
        }
    }
}
