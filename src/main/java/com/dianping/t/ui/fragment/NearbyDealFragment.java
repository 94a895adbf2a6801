/*
 * Shows a nearby screen with a fixed grid of six categories, a shortcut button and a two-column
 * list of features loaded from the server. A category tap opens the nearby deal list only when a
 * location is known and the located city matches the selected city. Otherwise the fragment stores
 * the tapped view, starts locating or fetches the located city's config, and replays the tap from
 * onLocationChanged or onRequestFinish. The feature list is fetched when the activity is created,
 * when the fragment is unhidden and when the city switches, with at most one request per five
 * minutes. The isStop flag blocks navigation while the fragment is paused, stopped or hidden, and
 * again right after each navigation.
 */
package com.dianping.t.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.CityConfig;
import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.locationservice.LocationService;
import com.dianping.model.City;
import com.dianping.model.Location;
import com.dianping.t.R;
import com.dianping.t.adapter.GridLinearyLayoutAdapter;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.util.Base64Utils;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.CategoryIconView;
import com.dianping.t.widget.GridLinearLayout;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

public class NearbyDealFragment extends BaseFragment implements CategoryIconView.OnClickListener, MApiRequestHandler,
        CityConfig.SwitchListener, GridLinearLayout.OnItemClickListener {
    private static final String TAG = NearbyDealFragment.class.getSimpleName();

    /**
     * Minimum gap between feature list requests, in milliseconds: 300000 ms is five minutes.
     */
    private static final long REQUEST_DIFF = 300000;

    /**
     * Categories shown in the three-column grid, which makes two rows. The reservation button
     * takes index 5 (ID 0, all channels), so reordering this array changes what that button opens.
     */
    public final DPObject[] CATEGORIES = {
    new DPObject("Category").edit().putInt("ID", 10).putString("Name", "美食").putInt("ParentID", 0)
            .putString("FavIcon", "food").putInt("Distance", 500).putInt("Count", 0).generate(),
            new DPObject("Category").edit().putInt("ID", 2002).putString("Name", "电影").putInt("ParentID", 0)
                    .putString("FavIcon", "movie").putInt("Distance", 500).putInt("Count", 0).generate(),
            new DPObject("Category").edit().putInt("ID", 1002).putString("Name", "面包甜点").putInt("ParentID", 10)
                    .putString("FavIcon", "dessert").putInt("Distance", 500).putInt("Count", 0).generate(),
            new DPObject("Category").edit().putInt("ID", 1001).putString("Name", "火锅").putInt("ParentID", 10)
                    .putString("FavIcon", "chafingdish").putInt("Distance", 500).putInt("Count", 0).generate(),
            new DPObject("Category").edit().putInt("ID", 2001).putString("Name", "KTV").putInt("ParentID", 30)
                    .putString("FavIcon", "ktv").putInt("Distance", 500).putInt("Count", 0).generate(),
            new DPObject("Category").edit().putInt("ID", 0).putString("Name", "全部频道").putInt("ParentID", 0)
                    .putString("FavIcon", "all").putInt("Distance", 500).putInt("Count", 0).generate() };
    /**
     * True while paused, stopped or hidden, and set right after navigating. onClick and
     * gotoCategory ignore input while it is true, so a double tap or a replayed tap can't start a
     * second activity.
     */
    private boolean isStop;
    private GridLinearLayout gridView;
    /**
     * Config of the located city, matched by its CityID. Cleared before each fetch so a stale
     * config for another city is never used.
     */
    private DPObject dpCityConfig;
    /**
     * Send time of the last feature request; zero lets the next request through the throttle.
     */
    private long lastRequestTime;
    /**
     * The feature request in flight, or null. Responses are matched by identity, so replacing or
     * nulling this field makes a late response be ignored.
     */
    private MApiRequest featureRequest;
    private MApiRequest cityConfigRequest;
    /**
     * Post-decremented on each failed fix: with 3, refresh runs for the values 3, 2 and 1, giving
     * three retries. After that, failures no longer trigger a refresh.
     */
    private int locationRepeatCount = 3; // location beyond try count
    private GridLinearLayout guideGridView;
    /**
     * Tapped view waiting on a location fix or city config; a non-null value means a tap should be
     * replayed.
     */
    private View lastOpenFailedCategoryIconView;
    private Button reservationBtn;
    private GridLinearyLayoutAdapter gridAdapter;
    private GridLinearyLayoutAdapter guideAdapter;
    private ArrayList<DPObject> featureList = new ArrayList<DPObject>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered here and removed in onDestroy, so city switches reach this fragment for its
        // whole lifetime.
        cityConfig().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.nearby_deal_layout, container, false);
        gridView = (GridLinearLayout)fragmentView.findViewById(R.id.nearby_grid);
        reservationBtn = (Button)fragmentView.findViewById(R.id.nearby_reservation);
        // The button reuses the same tag keys as grid icons, so onClick reads it as a category
        // (all channels) plus an extra filter string.
        reservationBtn.setTag(R.id.nearby_grid, CATEGORIES[5]);
        reservationBtn.setTag(R.id.nearby_reservation, "noappt:1");
        reservationBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Routed through the shared onClick so the button goes through the same location
                // and city checks as grid icons.
                NearbyDealFragment.this.onClick(reservationBtn);
                statisticsEvent("nearby", "nearby_category", "免预约", 0);
            }
        });

        ((TextView)fragmentView.findViewById(android.R.id.title)).setText("附近");
        guideGridView = (GridLinearLayout)fragmentView.findViewById(R.id.guide_grid);
        guideGridView.setOnItemClickListener(this);
        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Adapters are set here rather than in onCreateView, and loadFeatureList needs isAdded to
        // be true before it sends anything.
        gridAdapter = new GridAdapter();
        gridView.setAdapter(gridAdapter);
        guideAdapter = new GuideAdapter();
        guideGridView.setAdapter(guideAdapter);
        loadFeatureList();
    }

    @Override
    public void onResume() {
        super.onResume();
        isStop = false;
        Log.i(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
        isStop = true;
        // Dropping the pending tap keeps a location fix or config response that arrives later from
        // opening a category after the user has left.
        lastOpenFailedCategoryIconView = null;
        Log.i(TAG, "onPause");
    }

    @Override
    public void onStop() {
        super.onStop();
        isStop = true;
        Log.i(TAG, "onStop");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cityConfig().removeListener(this);
        Log.i(TAG, "onDestroy");
    }

    @Override
    public boolean locationCare() {
        return true;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        Log.i(TAG, "onHiddenChanged=" + hidden);
        super.onHiddenChanged(hidden);
        // Hiding acts like a stop. Unhiding clears the flag and tries a refresh, which the
        // five-minute throttle may skip.
        isStop = hidden;
        lastOpenFailedCategoryIconView = null;
        if (!hidden) {
            loadFeatureList();
        }
    }

    @Override
    public void onClick(View view) {
        // Only views tagged with a Category object count, and only while the fragment is active.
        if (view != null && isDPObjectof(view.getTag(R.id.nearby_grid), "Category") && !isStop) {
            DPObject category = (DPObject)view.getTag(R.id.nearby_grid);
            String extraFilter = (String)view.getTag(R.id.nearby_reservation);
            // With no location yet, the tap is stored and replayed once a fix arrives. When
            // location services are off, the user is asked to turn them on. When status is at most
            // zero, a refresh is started. Otherwise only the progress dialog is shown while the
            // current attempt runs.
            if (!locationService().hasLocation()) {
                if (locationService().status() <= 0) {
                    if (!Utils.isAllLocationServiceOpen(getActivity())) {
                        requestGpsSwitchOn();
                    } else {
                        locationService().refresh();
                        showBeautifulProgressDialog("正在定位...");
                    }
                } else {
                    showBeautifulProgressDialog("正在定位...");
                }
                lastOpenFailedCategoryIconView = view;
            } else if (locationService().city().getInt("ID") == city().id()) {
                gotoCategory(category, extraFilter);
            } else if (dpCityConfig != null && dpCityConfig.getInt("CityID") == locationService().city().getInt("ID")) {
                if (!dpCityConfig.getBoolean("IsNearByEnabled")) {
                    showAlertDialog("您当前选择的城市是" + city().name() + "，与定位城市不一致，无法使用附近功能。");
                    return;
                }
                Location location = null;
                try {
                    // If decoding fails, location stays null and no dialog is shown.
                    location = locationService().location().decodeToObject(Location.DECODER);
                } catch (ArchiveException e) {

                }
                final City city = location != null ? location.city() : null;
                if (city != null) {
                    // should switch
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("您当前选择的城市是" + city().name() + "，如需使用附近功能，请切换城市至" + city.name() + "。");
                    builder.setPositiveButton("切换", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cityConfig().switchCity(city);
                            Toast.makeText(getActivity(), "已切换城市到" + city.name(), Toast.LENGTH_SHORT).show();
                            // Switches the city first so the deal list opens under the located
                            // city. The switch also fires onCitySwitched, which reloads the
                            // feature list.
                            gotoCategory(category, extraFilter);
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                    builder.show();
                }
            } else {
                // need the city config of the located city
                dpCityConfig = null;
                lastOpenFailedCategoryIconView = view;
                loadCityInfo(locationService().city().getInt("ID"));
            }
        }
    }

    /**
     * Opens the nearby deal list through an internal URI, passing the category object and the
     * extra filter. For grid icons the filter is null because they never get that tag. Setting
     * isStop afterwards blocks further taps until onResume or unhide.
     */
    private void gotoCategory(DPObject category, String extraFilterStr) {
        if (!isStop) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://nearbydeallist"));
            intent.putExtra("category", category);
            intent.putExtra("extrafilter", extraFilterStr);
            startActivity(intent);
            statisticsEvent("nearby", "nearby_category", category.getString("Name"), 0);
            isStop = true;
        }
    }

    @Override
    public void onLocationChanged(LocationService sender) {
        // A status of -1 triggers a refresh while retries remain. The pending tap is replayed only
        // once a location is actually present.
        if (sender.status() == -1) {
            if (locationRepeatCount-- > 0) {
                locationService().refresh();
            }
        }
        if (lastOpenFailedCategoryIconView != null && sender.hasLocation()) {
            dismissBeautifulProgressDialog();
            onClick(lastOpenFailedCategoryIconView);
        }
    }

    @Override
    protected void onProgressDialogCancel() {
        super.onProgressDialogCancel();
        // Cancelling the locating dialog abandons the pending tap, so a later fix won't open
        // anything.
        lastOpenFailedCategoryIconView = null;
    }

    @Override
    protected void onRequestGpsSetting() {
        super.onRequestGpsSetting();
        // Starts locating after the GPS settings step when no attempt is running. The pending tap
        // stored by onClick is then replayed by onLocationChanged.
        if (locationService().status() <= 0) {
            locationService().refresh();
            showBeautifulProgressDialog("正在定位...");
        }
    }

    private void loadCityInfo(int cityId) {
        // Only one config request at a time. A tap while one is pending just reuses the stored
        // view. Caching is disabled so the config is always fresh.
        if (cityConfigRequest == null) {
            cityConfigRequest = BasicMApiRequest.mapiGet("http://app.t.dianping.com/cityconfiggn.bin?cityid=" + cityId,
                    CacheType.DISABLED);
            mapiService().exec(cityConfigRequest, this);
            showBeautifulProgressDialog("正在定位...");
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {

    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {

    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // A result that is not a DPObject is handled as a failure, which clears the pending
        // request and shows any server message.
        if (isDPObjectof(resp.result())) {
            if (cityConfigRequest == req) {
                dismissBeautifulProgressDialog();
                cityConfigRequest = null;
                dpCityConfig = (DPObject)resp.result();
                // Replays the tap that asked for this config; onClick now finds a config matching
                // the located city.
                onClick(lastOpenFailedCategoryIconView);
            } else if (featureRequest == req) {
                featureRequest = null;
                DPObject dpObject = (DPObject)resp.result();
                featureList.clear();
                // A missing List leaves the feature list empty rather than keeping old entries.
                if (dpObject.getArray("List") != null) {
                    featureList.addAll(Arrays.asList(dpObject.getArray("List")));
                }
                guideAdapter.notifyDataSetChanged();
            }
        } else {
            onRequestFailed(req, resp);
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (cityConfigRequest == req) {
            cityConfigRequest = null;
            dismissBeautifulProgressDialog();
        }
        if (featureRequest == req) {
            featureRequest = null;
        }
        // Checks getActivity because the response can arrive after the fragment is detached.
        if (getActivity() != null && resp != null && resp.message() != null) {
            Toast.makeText(getActivity(), resp.message().content(), Toast.LENGTH_SHORT).show();
        }
    }

    private void loadFeatureList() {
        if (isAdded()) {
            // The throttle counts from send time, not success. For example, a request sent at t=0
            // blocks every call until t=300000 ms, even if it failed, unless a city switch resets
            // lastRequestTime.
            if (System.currentTimeMillis() - lastRequestTime < REQUEST_DIFF) {
                Log.i("featurelist", "request too frequent");
            } else if (featureRequest == null) {
                StringBuilder builder = new StringBuilder("https://app.t.dianping.com/featuregn.bin?");
                builder.append("cityid=").append(city().id());
                // Token and coordinates are optional query parameters, added only when a login or
                // a location is available.
                if (isLogined()) {
                    builder.append("&token=").append(accountService().token());
                }
                if (location() != null) {
                    builder.append("&lat=").append(location().latitude());
                    builder.append("&lng=").append(location().longitude());
                }
                featureRequest = BasicMApiRequest.mapiGet(builder.toString(), CacheType.DISABLED);
                mapiService().exec(featureRequest, this);
                lastRequestTime = System.currentTimeMillis();
            }
        }
    }

    @Override
    public void onCitySwitched(City from, City to) {
        // Nulling the old request makes its response be ignored, and zeroing the timestamp lets
        // the reload pass the throttle at once.
        if (from.id() != to.id()) {
            featureRequest = null;
            lastRequestTime = 0;
            loadFeatureList();
        }
    }

    @Override
    public void onItemClick(GridLinearLayout parent, View view, int position) {
        DPObject dpObject = (DPObject)guideAdapter.getItem(position);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://guidelist"));
        intent.putExtra("title", dpObject.getString("Title"));
        // The feature ID is sent as a string, both as an intent extra and in the statistics event.
        intent.putExtra("featureid", "" + dpObject.getInt("FeatureID"));
        startActivity(intent);
        statisticsEvent("nearby", "nearby_guide", "" + dpObject.getInt("FeatureID"), 0);
    }

    /**
     * Feeds the server-loaded feature list into a two-column grid with 10 spacing. Item IDs are
     * just positions.
     */
    class GuideAdapter extends GridLinearyLayoutAdapter {

        @Override
        public int getCount() {
            return featureList.size();
        }

        @Override
        public DPObject getItem(int position) {
            return featureList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            DPObject dpObject = getItem(position);
            if (isDPObjectof(dpObject, "Feature")) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(TuanApplication.instance()).inflate(R.layout.guide_item, parent, false);
                }
                // Decodes the Base64 image on each getView call, even when the view is reused.
                Drawable icon = new BitmapDrawable(getResources(), Base64Utils.getBitmapFromBase64Str(dpObject.getString("Image")));
                ((ImageView)convertView.findViewById(R.id.icon)).setBackgroundDrawable(icon);
                ((TextView)convertView.findViewById(R.id.title)).setText(dpObject.getString("Title"));
                ((TextView)convertView.findViewById(R.id.subtitle)).setText(dpObject.getString("SubTitle"));
                view = convertView;
            }
            return view;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public int getVerticalSpacing() {
            return 10;
        }

        @Override
        public int getHorizontalSpacing() {
            return 10;
        }

    }

    /**
     * Caches the icon and name views of a grid cell so a reused cell skips findViewById.
     */
    static final class ViewHolder {

        CategoryIconView categoryView;
        TextView nameView;
    }

    class GridAdapter extends GridLinearyLayoutAdapter {

        @Override
        public int getCount() {
            return CATEGORIES.length;
        }

        @Override
        public DPObject getItem(int position) {
            return CATEGORIES[position];
        }

        @Override
        public long getItemId(int position) {
            // Uses the category ID, so the all-channels entry has ID 0.
            return CATEGORIES[position].getInt("ID");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DPObject category = getItem(position);
            View view = convertView;
            ViewHolder viewHolder = null;
            if (view == null) {
                viewHolder = new ViewHolder();
                view = getActivity().getLayoutInflater().inflate(R.layout.category_grid_item, parent, false);
                viewHolder.categoryView = (CategoryIconView)view.findViewById(android.R.id.icon);
                viewHolder.nameView = (TextView)view.findViewById(android.R.id.text1);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)view.getTag();
            }

            // Each icon carries its category under the nearby_grid key and this fragment as its
            // listener. This is how onClick finds out which category was tapped.
            viewHolder.categoryView.setTag(R.id.nearby_grid, category);
            viewHolder.categoryView.setOnClickListener(NearbyDealFragment.this);
            viewHolder.categoryView.setImage(category.getString("FavIcon"));
            viewHolder.nameView.setText(category.getString("Name"));
            return view;
        }

        @Override
        public int getColumnCount() {
            return 3;
        }

    }
}
