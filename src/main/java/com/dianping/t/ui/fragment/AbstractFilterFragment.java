/*
 * Holds the shared state of a filter bar: the three option lists, the current category, range and
 * sort, and two listeners. Subclasses decide how the lists are set and shown. The constants give a
 * starting choice before any list arrives. Sort ID "2" is special: it reports distance sorting and
 * is refused while no location is known.
 */
package com.dianping.t.ui.fragment;

import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.t.widget.DealRangeGroup;
import com.dianping.t.widget.FilterBar;

/**
 * A filter bar over a deal list: category, range and sort ("filter") choices, reported together
 * to the OnFilterItemClickListener.
 */
public abstract class AbstractFilterFragment extends BaseFragment {

    public static final DPObject DEFAULT_RANGE = DealRangeGroup.rangeTypeToPair(DealRangeGroup.RANGE2K);
    /**
     * ID 0 with ParentID 0 marks the unfiltered category; ALL_REGION below does the same for
     * regions.
     */
    public static final DPObject ALL_CATEGORY = new DPObject("Category").edit().putInt("ID", 0).putString("Name", "全部分类").putInt("ParentID", 0).generate();
    public static final DPObject ALL_REGION = new DPObject("Region").edit().putInt("ID", 0).putString("Name", "全部商区").putInt("ParentID", 0).generate();
    /** Sort "1" is the default order, "2" by distance. */
    public static final DPObject DEFAULT_FILTER = new DPObject("Pair").edit().putString("ID", "1").putString("Name", "默认排序").putInt("Type", 2).generate();

    public interface OnFilterItemClickListener {
        /**
         * Called with all three current choices at once, not only the one that changed.
         */
        void onFilterItemClick(DPObject category, DPObject range, DPObject filter);
    }

    public interface OnFilterBarClickListener {
        void onFilterBarClick(Object tag);
    }

    protected FilterBar filterBar;
    protected DPObject[] categoryNavs;
    protected DPObject[] rangeNavs;
    protected DPObject[] filterNavs;
    protected DPObject currentCategory;
    protected DPObject currentRange;
    protected DPObject currentFilter;
    protected OnFilterItemClickListener onFilterItemClickListener;
    protected OnFilterBarClickListener onFilterBarClickListener;

    public void setOnFilterItemClickListener(OnFilterItemClickListener listener) {
        onFilterItemClickListener = listener;
    }

    /** Null values keep the current choice. */
    public abstract void updateNavs(DPObject category, DPObject range, DPObject filter);

    public abstract void setNavs(DPObject[] categoryNavs, DPObject[] rangeNavs, DPObject[] filterNavs);

    public boolean isSortByDistance() {
        // A null current sort means not by distance. IDs are compared as strings, so only exactly
        // "2" matches.
        return currentFilter != null && "2".equals(currentFilter.getString("ID"));
    }

    /** Sorting by distance needs a location. */
    protected boolean checkFilterable(DPObject filter) {
        // A null filter passes. The toast is shown here, so callers only need to stop when false
        // is returned.
        if (filter != null && "2".equals(filter.getString("ID")) && location() == null) {
            Toast.makeText(getActivity(), "正在定位，此功能暂不可用", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
