/*
 * Drives a filter bar with category, region and sort items, opening a two-level list dialog for
 * the first two and a plain list for sort. Callers may request a selection by ID through
 * setSelectedNavs before the option arrays arrive. setNavs then resolves those IDs against the
 * arrays once and forgets them. Switching city resets all three selections to their defaults.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dianping.app.CityConfig;
import com.dianping.archive.DPObject;
import com.dianping.dialog.filter.ListFilterDialog;
import com.dianping.model.City;
import com.dianping.t.dialog.filter.TuanTwinListFilterDialog;

public class TuanFilterFragment extends ThreeFilterFragment implements CityConfig.SwitchListener {

    /**
     * Pending IDs waiting for setNavs; any negative value means nothing is pending.
     */
    private int regionId = -1; // -1 means not set
    private int categoryId = -1;// same as above

    /**
     * Pending sort ID; null or empty means nothing is pending.
     */
    private String filterId;

    @Override
    protected void addFilterItems() {
        filterBar.addItem("category", "全部分类");
        filterBar.addItem("region", "全部商区");
        filterBar.addItem("rank", "默认排序");
    }

    @Override
    protected boolean displayIcon() {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cityConfig().addListener(this);
    }

    @Override
    public void onDestroy() {
        cityConfig().removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onCitySwitched(City from, City to) {
        resetSelectedNavs();
    }

    @Override
    public void onClickItem(Object tag, View view) {
        if ("region".equals(tag)) {
            // Tapping before the options have loaded does nothing, and the bar click listener
            // below is not notified either.
            if (regionNavs == null) {
                return;
            }
            TuanTwinListFilterDialog dlg = new TuanTwinListFilterDialog(getActivity());
            dlg.setTag(tag);
            dlg.setOnFilterListener(filterListener);
            dlg.setHeaderItem(ALL_REGION);
            dlg.setItems(regionNavs);
            // The dialog preselects the current choice, or the "all" header when none is set.
            dlg.setSelectedItem(currentRegion == null ? ALL_REGION : currentRegion);
            dlg.setDisplayIcon(false);
            dlg.show(view);
        } else if ("category".equals(tag)) {
            if (categoryNavs == null) {
                return;
            }
            TuanTwinListFilterDialog dlg = new TuanTwinListFilterDialog(getActivity());
            dlg.setTag(tag);
            dlg.setOnFilterListener(filterListener);
            dlg.setHeaderItem(ALL_CATEGORY);
            dlg.setItems(categoryNavs);
            dlg.setSelectedItem(currentCategory == null ? ALL_CATEGORY : currentCategory);
            dlg.setDisplayIcon(displayIcon());
            dlg.setDisplayIcon(false);
            dlg.show(view);
        } else if ("rank".equals(tag)) {
            ListFilterDialog dlg = new ListFilterDialog(getActivity());
            dlg.setTag(tag);
            dlg.setItems(filterNavs);
            dlg.setSelectedItem(currentFilter == null ? DEFAULT_FILTER : currentFilter);
            dlg.setOnFilterListener(filterListener);
            dlg.show(view);
        }

        if (onFilterBarClickListener != null) {
            onFilterBarClickListener.onFilterBarClick(tag);
        }
    }

    /**
     * Resets all three selections to their defaults and pushes them to the bar through updateNavs.
     */
    public void resetSelectedNavs() {
        currentCategory = ALL_CATEGORY;
        currentRegion = ALL_REGION;
        currentFilter = DEFAULT_FILTER;
        updateNavs(currentCategory, currentRegion, currentFilter);
    }

    public boolean isSortByDistance() {
        // A null filter counts as ID "1", so this reports false; only ID "2" reports true.
        return "2".equals(currentFilter == null ? "1" : currentFilter.getString("ID"));
    }

    public void setSelectedNavs(int categoryId, int regionId, String filterId) {
        // Negative IDs and an empty filterId keep any earlier pending value rather than clearing
        // it.
        if (categoryId >= 0) {
            this.categoryId = categoryId;
        }
        if (regionId >= 0) {
            this.regionId = regionId;
        }
        if (!TextUtils.isEmpty(filterId)) {
            this.filterId = filterId;
        }
    }

    @Override
    protected boolean checkFilterable(DPObject filter) {
        // The sort with ID "2", the one isSortByDistance reports, needs a location fix, so it is
        // refused with a toast while location() is null.
        if (filter != null && "2".equals(filter.getString("ID")) && location() == null) {
            Toast.makeText(getActivity(), "正在定位，此功能暂不可用", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    @Override
    public void setNavs(DPObject[] categoryNavs, DPObject[] regionNavs, DPObject[] filterNavs) {
        // Null arrays become empty ones so the loops below and the base class never see null.
        if (categoryNavs == null) {
            categoryNavs = new DPObject[0];
        }
        if (regionNavs == null) {
            regionNavs = new DPObject[0];
        }
        if (filterNavs == null) {
            filterNavs = new DPObject[0];
        }
        // Pending categoryId 5 with categories whose IDs are 3 and 5 selects the ID 5 object,
        // while a pending 7 falls back to ALL_CATEGORY. Either way the pending ID is cleared, so
        // later setNavs calls keep the current choice.
        if (categoryId >= 0) {
            for (DPObject c : categoryNavs) {
                if (categoryId == c.getInt("ID")) {
                    currentCategory = c;
                    categoryId = -1;
                    break;
                }
            }
            if (categoryId >= 0) {
                currentCategory = ALL_CATEGORY;
            }
            categoryId = -1;
        }
        if (regionId >= 0) {
            for (DPObject r : regionNavs) {
                if (regionId == r.getInt("ID")) {
                    currentRegion = r;
                    regionId = -1;
                    break;
                }
            }
            if (regionId >= 0) {
                currentRegion = ALL_REGION;
            }
            regionId = -1;
        }
        // Sort IDs are strings compared with equals; an unmatched ID falls back to DEFAULT_FILTER.
        if (!TextUtils.isEmpty(filterId)) {
            for (DPObject f : filterNavs) {
                if (f.getString("ID").equals(filterId)) {
                    currentFilter = f;
                    filterId = null;
                    break;
                }
            }
            if (!TextUtils.isEmpty(filterId)) {
                currentFilter = DEFAULT_FILTER;
            }
            filterId = null;
        }
        super.setNavs(categoryNavs, regionNavs, filterNavs);
    }

    public void setEnable(boolean enable) {
        filterBar.setEnabled(enable);
    }
}
