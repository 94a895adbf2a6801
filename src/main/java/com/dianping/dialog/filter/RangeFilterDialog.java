/*
 * Shows a filter dialog whose choices are radio buttons, one per DPObject range, and reports the
 * picked range's object to the listener. setRanges clears and rebuilds the buttons through
 * addRange. Each button is keyed by the hash of its "ID" string, so setSelectedRange can check it
 * by that same hash. The change listener is attached in show, so checks made before the first show
 * notify no one.
 */
package com.dianping.dialog.filter;

import android.app.Activity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

public class RangeFilterDialog extends FilterDialog {
    DPObject[] pairs;
    RadioGroup group;

    final RadioGroup.OnCheckedChangeListener handler = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (listener != null) {
                // The tag is the DPObject that addRange stored on the checked button.
                listener.onFilter(RangeFilterDialog.this, group.findViewById(checkedId).getTag());
            }
        }
    };

    public RangeFilterDialog(Activity activity) {
        super(activity);
        group = (RadioGroup) getLayoutInflater().inflate(R.layout.range_filter, getFilterViewParent(), false);
        setFilterView(group);
    }

    @Override
    public void show(View fromButton) {
        super.show(fromButton);
        group.setOnCheckedChangeListener(handler);
    }

    public void removeAllRanges() {
        group.removeAllViews();
        pairs = null;
    }

    public void addRange(DPObject pair) {
        if (pair != null) {
            // A dash-line divider goes before every button except the first.
            if (group.getChildCount() > 0) {
                getLayoutInflater().inflate(R.layout.range_filter_dashline, group, true);
            }
            RadioButton btn = (RadioButton) getLayoutInflater().inflate(R.layout.range_filter_btn, group, false);
            btn.setText(pair.getString("Name"));
            btn.setTextColor(getContext().getResources().getColor(R.color.deep_gray));
            btn.setId(pair.getString("ID").hashCode());
            btn.setTag(pair);
            group.addView(btn);
        }
    }

    /**
     * The array itself must be non-null for the loop, but null entries are skipped by addRange.
     */
    public void setRanges(DPObject[] pairs) {
        removeAllRanges();
        this.pairs = pairs;
        for (DPObject pair : pairs) {
            addRange(pair);
        }
    }

    public void setSelectedRange(DPObject pair) {
        if (pair != null) {
            group.check(pair.getString("ID").hashCode());
        }
    }

}
