/*
 * Shows the shops that a deal applies to as a paged list, driven by the deal id and
 * comma-separated shop ids in the launching URI. onCreate restores or reads that state, then
 * loadShopList issues one GET at a time, and onRequestFinish appends the returned page to dpShops
 * before the inner Adapter redraws. While more pages remain, the adapter adds a footer row. That
 * row shows loading and triggers the next request as it is drawn, or, once errorMsg is set, shows
 * an error row whose click resets and reloads. The field request doubles as the in-flight guard,
 * so each callback must clear it.
 */
package com.dianping.t.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.Location;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.util.CollectionUtils;
import com.dianping.t.widget.ShopListItem;
import com.dianping.util.Log;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class ShopIdListActivity extends BaseActivity implements AdapterView.OnItemClickListener, RequestHandler<MApiRequest, MApiResponse>{

    private static final String TAG = ShopIdListActivity.class.getSimpleName();
    
    /**
     * Loaded shops in display order; its size is also the start offset sent with the next page
     * request.
     */
    private ArrayList<DPObject> dpShops = new ArrayList<DPObject>();
    private String shopTitle;
    private Adapter adapter;
    private ListView listView;
    
    private String ids;
    /**
     * Becomes true once the server reports the last page; while false, the adapter shows one extra
     * footer row.
     */
    private boolean isEnd;
    private int nextStartIndex;
    /**
     * -1 means the total is not yet known; reset puts it back to -1, and otherwise it is only
     * saved and restored.
     */
    private int recordCount = -1;

    private String dealid = null;
    
    private double latitude;
    private double longitude;
    /**
     * The offset coordinates are handed to each ShopListItem for display, while the raw latitude
     * and longitude go into the request URL.
     */
    private double offsetLatitude;
    private double offsetLongitude;
    
    /**
     * When non-null, the footer row shows the error view with a retry click instead of the loading
     * view.
     */
    protected String errorMsg;
    /**
     * Non-null only while a request is in flight; loadShopList refuses to start another until a
     * callback clears it.
     */
    private MApiRequest request;
    
    /**
     * Set by either request callback and kept across recreation, so a restored activity reuses its
     * saved list instead of refetching the first page.
     */
    private boolean isRetrived;

    /**
     * Always writes five decimals, e.g. 31.2304167 becomes "31.23042" in the query string.
     */
    private final static DecimalFormat FMT = new DecimalFormat("#.00000");//检查定位经纬度小数点只有5位
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Restores every field from the bundle, so the list, paging state and coordinates survive
        // recreation without a network call.
        if (savedInstanceState != null) {
            dpShops = savedInstanceState.getParcelableArrayList("shops");
            isEnd = savedInstanceState.getBoolean("isEnd");
            isRetrived = savedInstanceState.getBoolean("isRetrived");
            nextStartIndex = savedInstanceState.getInt("nextStartIndex");
            recordCount = savedInstanceState.getInt("recordCount");
            errorMsg = savedInstanceState.getString("errorMsg");
            ids = savedInstanceState.getString("ids");
            dealid = savedInstanceState.getString("dealid");
            latitude = savedInstanceState.getDouble("latitude");
            longitude = savedInstanceState.getDouble("longitude");
            offsetLatitude = savedInstanceState.getDouble("offsetLatitude");
            offsetLongitude = savedInstanceState.getDouble("offsetLongitude");
            shopTitle = savedInstanceState.getString("shoptitle");
        } else {
            // A missing parameter leaves the field null, and the check below then finishes the
            // activity without building any UI.
            ids = getIntent().getData().getQueryParameter("ids");
            dealid = getIntent().getData().getQueryParameter("dealid");
            shopTitle = getIntent().getStringExtra("shoptitle");
            // Location is read once at creation; if it is null, the coordinates stay 0 and
            // loadShopList leaves lat and lng out of the URL.
            Location location = location();
            if(location != null){
            	latitude = location.latitude();
            	longitude = location.longitude();
            	offsetLatitude = location().offsetLatitude();
                offsetLongitude = location().offsetLongitude();
            }
        }
        
        if (ids != null && dealid != null) {
            setContentView(R.layout.shop_list_layout);
            // With no title the header is hidden; otherwise the count shown is the number of
            // comma-separated ids, e.g. "12,34,56" gives 3.
            if (TextUtils.isEmpty(shopTitle)) {
                findViewById(R.id.shop_info).setVisibility(View.GONE);
            } else {
                ((TextView) findViewById(R.id.shopTitle)).setText(shopTitle);
                ((TextView) findViewById(R.id.shopNum)).setText(CollectionUtils.str2Array(ids, ",").length + "家适用商户");
            }
            adapter = new Adapter();
            listView = (ListView) findViewById(R.id.shopList);
            listView.setDivider(getResources().getDrawable(R.drawable.gray_horizontal_line));
            listView.setOnItemClickListener(this);
            listView.setAdapter(adapter);
            // Only a fresh launch or a state saved before any response reaches this; start is
            // dpShops.size(), which is 0 on first launch.
            if (!isRetrived) {
                loadShopList(ids, dealid, dpShops.size());
            }
        } else {
            finish();
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("shops", dpShops);
        outState.putBoolean("isEnd", isEnd);
        outState.putBoolean("isRetrived", isRetrived);
        outState.putInt("nextStartIndex", nextStartIndex);
        outState.putInt("recordCount", recordCount);
        outState.putString("errorMsg", errorMsg);
        outState.putString("ids", ids);
        outState.putString("dealid", dealid);
        outState.putDouble("latitude", latitude);
        outState.putDouble("longitude", longitude);
        outState.putDouble("offsetLatitude", offsetLatitude);
        outState.putDouble("offsetLongitude", offsetLongitude);
        outState.putString("shoptitle", shopTitle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (request != null) {
            // Aborts the one outstanding request so it is not left running against this destroyed
            // activity.
            mapiService().abort(request, null, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // The map item is inflated only when the maps class can be loaded; any exception is
        // swallowed, leaving the menu without it.
        try {
            Class.forName("com.google.android.maps.MapActivity");
            getMenuInflater().inflate(R.menu.menu_map_mode, menu);
        } catch (Exception e) {
        }
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        
        switch(item.getItemId()) {
        case R.id.menu_map:
            // The map needs at least one loaded shop; otherwise a toast asks the user to wait. The
            // intent carries the whole dpShops list.
            if (dpShops.size() == 0) {
                Toast.makeText(this, "正在加载商户列表,请稍后...", Toast.LENGTH_SHORT).show();
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://map"));
                intent.putExtra("shop_list", dpShops);
                startActivity(intent);
                statisticsEvent("shoplist", "shoplist_map", "", 0);
                recordPageView("dptuan://shopidlist?mode=map&ids=" + ids + "&dealid=" + dealid);
            }
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        // Only shop rows open the detail screen; taps on the loading or error footer are ignored.
        if (obj instanceof DPObject
                && ((DPObject) obj).isClass("Shop")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://shopinfo"));
            intent.putExtra("shop", (DPObject)obj);
            startActivity(intent);
            statisticsEvent("shoplist", "shoplist_item", "", 0);
        }
    }
    
    
    /**
     * Rows are dpShops followed, while isEnd is false, by one footer row; the view types are 0 for
     * a shop, 1 for loading and 2 for error.
     */
    private class Adapter extends BasicAdapter {

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            // E.g. 20 loaded shops with isEnd false gives 21 rows, the last being the footer.
            return isEnd ? dpShops.size() : (dpShops.size() + 1);
        }

        @Override
        public Object getItem(int position) {
            return (position < dpShops.size() ? dpShops.get(position)
                    : (errorMsg == null ? LOADING : ERROR));
        }

        @Override
        public long getItemId(int position) {
            Object obj = getItem(position);
            // Shop rows use the shop ID, the loading row uses -position, and the error row uses
            // Integer.MIN_VALUE.
            return (obj instanceof DPObject && ((DPObject)obj).isClass("Shop") ? ((DPObject)obj).getInt("ID")
                    : (obj == LOADING ? -position : Integer.MIN_VALUE));
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = getItem(position);
            return (obj instanceof DPObject && ((DPObject) obj).isClass("Shop") ? 0
                    : (obj == LOADING) ? 1 : 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row = null;
            Object obj = getItem(position);
            if (obj instanceof DPObject && ((DPObject) obj).isClass("Shop")) {
                DPObject dpShop = (DPObject) obj;
                ShopListItem view = null;
                if (convertView instanceof ShopListItem) {
                    row = convertView;
                    view = (ShopListItem) row;
                }

                // inflate a new item when the recycled view can't be reused
                if (row == null) {
                    view = (ShopListItem) LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.shop_list_item, parent, false);
                    row = view;
                }
                view.setShop(dpShop, offsetLatitude, offsetLongitude);

            } else if (obj == LOADING) {
                // Drawing the loading footer fetches the next page from the current size; repeated
                // redraws are harmless because loadShopList returns while a request is pending.
                loadShopList(ids, dealid, dpShops.size());
                row = getLoadingView(parent, convertView);
            } else {
                // The retry click calls reset, which clears the list and starts again from offset
                // 0.
                row = getFailedView(errorMsg, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        reset();
                    }
                }, parent, convertView);
            }

            return row;
        }

        public void onFinish() {
        }

        public void setEmpty() {
            onFinish();
            ShopIdListActivity.this.dpShops = new ArrayList<DPObject>();
            ShopIdListActivity.this.isEnd = true;
            ShopIdListActivity.this.nextStartIndex = 0;
            ShopIdListActivity.this.recordCount = 0;
            ShopIdListActivity.this.errorMsg = null;
            notifyDataSetChanged();
        }

        /**
         * Returns all paging state to its first-launch values and notifies before loading, so the
         * list shows only the loading footer while the request from offset 0 runs.
         */
        public void reset() {
            onFinish();
            ShopIdListActivity.this.dpShops.clear();
            ShopIdListActivity.this.isEnd = false;
            ShopIdListActivity.this.isRetrived = false;
            ShopIdListActivity.this.nextStartIndex = 0;
            ShopIdListActivity.this.recordCount = -1;
            ShopIdListActivity.this.errorMsg = null;
            notifyDataSetChanged();
            loadShopList(ids, dealid, dpShops.size());
        }

        public void appendShops(DPObject shoppage) {
            if (shoppage.getInt("StartIndex") == ShopIdListActivity.this.nextStartIndex
                    && shoppage.getArray("List") != null) {
                ShopIdListActivity.this.dpShops.addAll(Arrays.asList(shoppage.getArray("List")));
                ShopIdListActivity.this.isEnd = shoppage.getBoolean("IsEnd");
                ShopIdListActivity.this.nextStartIndex = shoppage
                        .getInt("NextStartIndex");
                ShopIdListActivity.this.recordCount = shoppage
                        .getInt("RecordCount");
                notifyDataSetChanged();
            }
        }

        public void setError(String error) {
            ShopIdListActivity.this.errorMsg = error;
            notifyDataSetChanged();
        }
    }
    
    private void loadShopList(String ids, String dealid, int start) {
        // Prevents overlapping requests, since the footer may be redrawn many times before a
        // response arrives.
        if (request != null) {
            Log.i(TAG, "already requesting");
            return;
        }
        
        StringBuilder sb = new StringBuilder();
        // Adds cityid only when positive and lat/lng only when both are non-zero, e.g.
        // "start=20&cityid=1&lat=31.23042&lng=121.47370".
        sb.append("http://app.t.example/").append("shoplistgn.bin?");
        sb.append("dealid=").append(dealid).append("&");
        sb.append("start=").append(start);
        int cityId = city().id();
        if (cityId > 0) {
            sb.append("&cityid=").append(cityId);
        }
        if (latitude != 0 && longitude != 0) {
            sb.append("&lat=").append(FMT.format(latitude));
            sb.append("&lng=").append(FMT.format(longitude));
        }
        // Caching is disabled, so every page, including a retry, is fetched from the server.
        request = com.dianping.dataservice.mapi.BasicMApiRequest.mapiGet(sb.toString(),
                CacheType.DISABLED);
        mapiService().exec(request, this);
    }

    @Override
    public void onRequestStart(MApiRequest request) { 
    }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        // Cleared first so the next footer draw or reset can issue a new request.
        this.request = null;
        isRetrived = true;

        // A result that is not a DPObject leaves the list, isEnd and errorMsg unchanged.
        if (response.result() instanceof DPObject) {
            DPObject dpShopList = (DPObject) response.result();
            // Any exception while reading List or IsEnd is stored as errorMsg, which turns the
            // footer into the error row.
            try {
                dpShops.addAll(Arrays.asList(dpShopList.getArray("List")));
                isEnd = dpShopList.getBoolean("IsEnd");
                errorMsg = null;
            } catch (Exception e) {
                Log.i(TAG, e.getLocalizedMessage());
                errorMsg = e.getLocalizedMessage();
            }
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {
        this.request = null;
        isRetrived = true;
        SimpleMsg msg = response.message();
        // Without a message, errorMsg and the list stay as they were and nothing is redrawn.
        if (msg != null) {
            Log.i(TAG, response.message().toString());
            this.errorMsg = msg.toString();
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestProgress(MApiRequest request, int progress, int total) {
    }

}
