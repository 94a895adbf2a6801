/*
 * Shows nearby deals: it adds a range filter and a location bar to the three-filter deal list, and
 * builds the search request from the current range, region, category, sort, coordinates, extra
 * filter and network type. The autoexpand flag sent with the request is true only until the first
 * response arrives or the user picks from the range filter. Whenever the fragment becomes visible,
 * adjustCity either starts or requests location, or, if the located city differs from the selected
 * one, offers a dialog to switch. If there is no location when the fragment is attached, the range
 * falls back to the all-range setting.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.City;
import com.dianping.model.Location;
import com.dianping.t.R;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.ui.activity.MainActivity;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.DealRangeGroup;
import com.dianping.widget.LocalBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class DealListFragmentWithRangeFilter extends DealListFragmentWithThreeFilter {

    private boolean isAutoExpand = true;

    private LocalBar localBar;

    /**
     * Limits the GPS settings prompt to one showing. After that, adjustCity refreshes location
     * directly instead.
     */
    private boolean requestGps = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A distance range needs a position, so without one the all-range entry is used. The toast
        // appears only when the fragment is hosted by MainActivity.
        if (locationService().location() == null) {
            setCurrentRange(DealRangeGroup.rangeTypeToPair(DealRangeGroup.RANGEALL));
            if (activity instanceof MainActivity) {
                Toast.makeText(getActivity(), "无法获取定位信息", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideLeftBackButton();
        localBar = (LocalBar) view.findViewById(R.id.localbar);
        // The bar shows the location service state and is updated again in onLocationChanged.
        localBar.setvalue(locationService());
        localBar.setOnStartRelocateListener(new LocalBar.OnStartRelocateListener() {

            @Override
            public void onStartRelocate() {
                statisticsEvent("tuan", "tuan_nearby_locationrefresh", "", 0);
            }
        });

        localBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        setTitle("附近团购");
    }

    @Override
    public void onLocationChanged(int status, Location location) {
        super.onLocationChanged(status, location);
        if (localBar != null) {
            localBar.setvalue(locationService());
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            adjustCity();
        }
    }

    @Override
    protected void addFilterItems() {
        // Items are added in the order range, category, rank.
        filterBar.addItem("range", DEFAULT_RANGE.getString("Name"));
        filterBar.addItem("category", ALL_CATEGORY.getString("Name"));
        filterBar.addItem("rank", DEFAULT_FILTER.getString("Name"));
    }

    @Override
    public void OnRangeFilterItemClick(DPObject range, DPObject category, DPObject rank) {
        super.OnRangeFilterItemClick(range, category, rank);
        // Once the user has chosen from this filter, later requests send autoexpand=0.
        isAutoExpand = false;
    }

    @Override
    public void loadDealList(int start) {
        // Any search still in flight is aborted so that only the newest request's response is
        // handled.
        if (searchRequest != null) {
            mapiService().abort(searchRequest, this, true);
            searchRequest = null;
        }
        // A start of 0 marks a first page, which gets a new requestid below. Later pages reuse
        // callId, so all pages of one search share the same ID.
        if (start == 0) {
            isFirstPage = true;
        }
        StringBuilder url = new StringBuilder("http://app.deals.example/");
        url.append("searchdealgn.bin?");
        url.append("cityid=").append(city().id());
        url.append("&distance=").append(getCurrentRange().getString("ID"));
        url.append("&regionid=").append(getCurrentRegion().getInt("ID"));
        url.append("&regionenname=").append(getCurrentRegion().getString("EnName"));
        url.append("&parentregionid=").append(getCurrentRegion().getInt("ParentID"));
        url.append("&parentregionenname=").append(getCurrentRegion().getString("ParentEnName"));
        url.append("&categoryid=").append(getCurrentCategory().getInt("ID"));
        url.append("&categoryenname=").append(getCurrentCategory().getString("EnName"));
        url.append("&parentcategoryid=").append(getCurrentCategory().getInt("ParentID"));
        url.append("&parentcategoryenname=").append(getCurrentCategory().getString("ParentEnName"));
        url.append("&filter=").append(getCurrentSort().getString("ID"));
        url.append("&autoexpand=").append(isAutoExpand ? 1 : 0);

        // Latitude, longitude and accuracy are each left out while their value is zero.
        if (latitude != 0d) {
            url.append("&lat=" + FMT.format(latitude));
        }
        if (longitude != 0d) {
            url.append("&lng=" + FMT.format(longitude));
        }
        if (accuracy != 0) {
            url.append("&accuracy=" + accuracy);
        }

        url.append("&start=" + start);
        if ("16".equals(getCurrentSort().getString("ID"))) {
            setEmpty("此条件下没有今日发布的团购哦，换个范围或分类看看吧。");
        } else {
            setEmpty("此条件下没有团购哦，换个范围或分类看看吧。");
        }
        String moreFilterStr = getExtraFilterStr();
        if (!TextUtils.isEmpty(moreFilterStr)) {
            // The extra filter is URL-encoded as UTF-8. If that throws, the parameter is left out,
            // because the append comes only after encoding succeeds.
            try {
                url.append("&screening=").append(URLEncoder.encode(moreFilterStr, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // The header view parameters are appended as given, without further encoding.
        String extraParamString = getHeaderViewParam();
        if (!TextUtils.isEmpty(extraParamString)) {
            url.append("&").append(extraParamString);
        }

        if (Utils.isWifi(TuanApplication.instance())) {
            url.append("&network=wifi");
        } else {
            url.append("&network=mobile");
        }

        // callId is generated only for the first page, so later pages keep the previous value.
        if (isFirstPage) {
            callId = UUID.randomUUID().toString();
        }
        url.append("&requestid=").append(callId);

        searchRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.DISABLED);
        mapiService().exec(searchRequest, this);
        filterBar.setEnabled(false);
    }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        super.onRequestFinish(request, response);
        // After the first response, autoexpand is off for all later pages and reloads.
        isAutoExpand = false;
    }

    private void adjustCity() {
        // With no location yet, and the service status not positive, it refreshes if all location
        // services are on or if the GPS prompt was already shown. Otherwise it shows the prompt
        // once.
        if (!locationService().hasLocation()) {
            if (locationService().status() <= 0) {
                if (Utils.isAllLocationServiceOpen(getActivity()) || !requestGps) {
                    locationService().refresh();
                } else {
                    requestGpsSwitchOn();
                    requestGps = false;
                }
            }
        } else {
            // With a location, the located city's ID is compared with the selected city.
            boolean isSameCity = locationService().city().getInt("ID") == city().id();
            if (!isSameCity) {
                Location location = null;
                // If decoding fails, location stays null and no dialog appears.
                try {
                    location = locationService().location().decodeToObject(Location.DECODER);
                } catch (ArchiveException e) {
                }
                City locationCity = location == null ? null : location.city();
                if (locationCity != null) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                    // The dialog names the selected city and the located one. Its positive button
                    // switches to the located city and confirms with a toast, and its negative
                    // button does nothing.
                    dialogBuilder.setMessage("您当前选择的城市是" + city().name() + "，如需使用附近功能，请切换城市至" + locationCity.name() + "。");
                    dialogBuilder.setPositiveButton("切换", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cityConfig().switchCity(locationCity);
                            Toast.makeText(getActivity(), "已切换城市到" + locationCity.name(), Toast.LENGTH_SHORT).show();
                        }
                    });
                    dialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    dialogBuilder.show();
                }
            }
        }
    }

    @Override
    protected void onRequestGpsSetting() {
        super.onRequestGpsSetting();
        // On returning from the GPS setting request, location is refreshed if the service status
        // is still not positive.
        if (locationService().status() <= 0) {
            locationService().refresh();
        }
    }
}
