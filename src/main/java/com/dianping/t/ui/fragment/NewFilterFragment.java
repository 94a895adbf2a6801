/*
 * Keeps a category, region and filter selection for the filter bar. Callers can queue IDs with
 * setSelectedNavs, and the next setNavs call resolves each queued ID against the new arrays, falls
 * back to the all/default entry when nothing matches, clears the queue and then passes the arrays
 * to the parent. A city switch, heard through a listener added in onCreate and removed in
 * onDestroy, resets all three selections.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.dianping.app.CityConfig;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.model.City;

public class NewFilterFragment extends ThreeFilterFragment implements CityConfig.SwitchListener {

    /**
     * Pending IDs queued by setSelectedNavs. A value of -1, or null for filterId, means nothing is
     * pending, and setNavs sets them back to that after one use.
     */
    private int regionId = -1;
    private int categoryId = -1;
    private String filterId;

    public boolean isSortByDistance() {
        // A missing current filter counts as ID "1", so this returns true before any filter is
        // chosen.
        String id = currentFilter == null ? "1" : currentFilter.getString("ID");

        return "1".equals(id);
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
    public void onCitySwitched(City fromCity, City toCity) {
        resetSelectedNavs();
    }

    public void resetSelectedNavs() {
        currentCategory = ALL_CATEGORY;
        currentRegion = ALL_REGION;
        currentFilter = DEFAULT_FILTER;
        updateNavs(currentCategory, currentRegion, currentFilter);
    }

    /**
     * Negative IDs and null or empty filter IDs leave the earlier pending value as it was, so a
     * caller can change just one part.
     */
    public void setSelectedNavs(int catgoryId, int regionId, String filterId) {
        if (catgoryId >= 0) {
            this.categoryId = catgoryId;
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
        boolean ret = true;

        // Only filter ID "2" needs a location fix. A null filter or any other ID passes.
        if (filter != null && "2".equals(filter.getString("ID"))) {
            if (DPApplication.instance().locationService().location() == null) {
                Toast.makeText(getActivity(), "正在定位，此功能暂不可用", Toast.LENGTH_SHORT).show();
                ret = false;
            }
        }

        return ret;
    }

    @Override
    public void setNavs(DPObject[] cates, DPObject[] areas, DPObject[] filters) {
        // Null arrays become empty, so the lookups below and the parent always get non-null
        // arrays.
        if (cates == null) {
            cates = new DPObject[0];
        }
        if (areas == null) {
            areas = new DPObject[0];
        }
        if (filters == null) {
            filters = new DPObject[0];
        }

        // Example: pending 10 with categories whose IDs are 5 and 10 selects the second one; with
        // only 5 the selection falls back to ALL_CATEGORY. Either way the pending ID is cleared,
        // so later setNavs calls keep the current choice.
        if (categoryId >= 0) {
            for (DPObject category : cates) {
                if (categoryId == category.getInt("ID")) {
                    currentCategory = category;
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
            for (DPObject area : areas) {
                if (regionId == area.getInt("ID")) {
                    currentRegion = area;
                    regionId = -1;
                    break;
                }
            }
            if (regionId >= 0) {
                currentRegion = ALL_REGION;
            }
            regionId = -1;
        }

        if (!TextUtils.isEmpty(filterId)) {
            for (DPObject filter : filters) {
                if (filter.getString("ID").equals(filterId)) {
                    currentFilter = filter;
                    filterId = null;
                    break;
                }
            }
            if (!TextUtils.isEmpty(filterId)) {
                currentFilter = DEFAULT_FILTER;
            }
            filterId = null;
        }

        super.setNavs(cates, areas, filters);
    }

    public void setEnable(boolean enable) {
        this.filterBar.setEnabled(enable);
    }
}
