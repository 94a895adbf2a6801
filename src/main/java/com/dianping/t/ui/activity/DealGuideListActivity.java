/*
 * Shows the deals of one feature, whose id and title come from the launching intent, and closes
 * with a short message when no usable id is found. The inner adapter asks for each page through
 * loadNextData, which calls loadDealList with its next start index. loadDealList sends a GET
 * request with this activity as handler. onRequestFinish or onRequestFailed then clears
 * dealsRequest and appends either the deals or the error text to the adapter. dealsRequest acts as
 * the in-flight guard and is aborted in onDestroy. Tapping a deal opens its detail screen and logs
 * a statistics event.
 */
package com.dianping.t.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.adapter.BaseDPAdapter;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.DealListItem;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;

public class DealGuideListActivity extends BasePtrListActivity implements MApiRequestHandler {
    /**
     * The request in flight. While it is non-null, loadDealList sends nothing new, and the
     * callbacks use it to ignore responses to any other request.
     */
    private MApiRequest dealsRequest;

    private Adapter adapter;
    private String featureId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String title = null;
        // Sources are tried in order: query parameters of the data URI, then string extras, then
        // an int extra.
        Uri uri = getIntent().getData();
        if (uri != null) {
            title = uri.getQueryParameter("title");
            featureId = uri.getQueryParameter("featureid");
        }
        // When the URI has no featureid, the title is also taken from the extras, replacing any
        // title read from the URI.
        if (TextUtils.isEmpty(featureId)) {
            title = getIntent().getStringExtra("title");
            featureId = getIntent().getStringExtra("featureid");
        }
        // If the int extra is absent, getIntExtra returns 0, so featureId becomes "0", which the
        // next check treats as missing.
        if (TextUtils.isEmpty(featureId)) featureId = "" + getIntent().getIntExtra("featureid", 0);

        // The method returns before the adapter is created, so adapter stays null on this path.
        if (TextUtils.isEmpty(featureId) || "0".equals(featureId)) {
            finish();
            Toast.makeText(this, "缺少必要参数！", Toast.LENGTH_SHORT).show();
            return;
        }
        setTitle(title);
        // Pull-to-refresh is turned off; further pages are requested only through the adapter's
        // loadNextData.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        adapter = new Adapter();
        listView.setAdapter(adapter);
    }


    /**
     * Does nothing while dealsRequest is set, so repeated calls from the adapter never stack up
     * parallel requests.
     */
    void loadDealList(int startIndex) {
        if (dealsRequest == null) {
            StringBuilder builder = new StringBuilder("https://app.t.example/featureddealgn.bin?");
            builder.append("featureid=").append(featureId);
            builder.append("&cityid=").append(city().id());
            // The token is sent only for a logged-in account, and lat/lng only when a location is
            // known.
            if (isLogined()) {
                builder.append("&token=").append(accountService().token());
            }
            builder.append("&start=").append(startIndex);
            if (location() != null) {
                builder.append("&lat=").append(location().latitude());
                builder.append("&lng=").append(location().longitude());
            }
            // Caching is disabled, so every page is fetched from the server.
            dealsRequest = BasicMApiRequest.mapiGet(builder.toString(), CacheType.DISABLED);
            mapiService().exec(dealsRequest, this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (dealsRequest != null) {
            // Aborting with this handler keeps callbacks from reaching the activity after it is
            // destroyed.
            mapiService().abort(dealsRequest, this, true);
            dealsRequest = null;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        // Only rows holding a Deal object react to a tap; any other row is ignored.
        if (isDPObjectof(object, "Deal")) {
            DPObject dpo = (DPObject) object;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
            intent.putExtra("deal", dpo);
            startActivity(intent);
            // The label joins feature id, deal ID and row position with "|"; for feature "12",
            // deal 345 at position 2 it is "12|345|2".
            statisticsEvent("tuan", "tuan_item_guide", featureId + "|" + dpo.getInt("ID") + "|" + position, 0);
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
        // Only a DPObject result for the current request is appended.
        if (isDPObjectof(resp.result()) && dealsRequest == req) {
            dealsRequest = null;
            // A null message marks the append as a success.
            adapter.appendList((DPObject) resp.result(), null);
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (dealsRequest == req) {
            dealsRequest = null;
            // On failure a null list is appended together with the server's message text.
            adapter.appendList(null, resp.message().content());
        }
    }


    /**
     * Paging state such as nextStartIndex comes from BaseDPAdapter; this subclass supplies the row
     * views, the page loading and the empty text.
     */
    class Adapter extends BaseDPAdapter {
        @Override
        public View getDPItemView(int position, View convertView, ViewGroup parent) {
            DealListItem dealItem = null;
            Object item = getItem(position);
            if (isDPObjectof(item, "Deal")) {
                // A recycled view is reused only if it already is a DealListItem; otherwise a new
                // one is inflated.
                if (convertView != null && convertView instanceof DealListItem) {
                    dealItem = (DealListItem) convertView;
                }
                if (dealItem == null) {
                    dealItem = (DealListItem) getLayoutInflater().inflate(R.layout.deal_list_item, parent, false);
                }
                DPObject deal = (DPObject) item;
                // With a known location the item gets the offset coordinates; without one, 0 and 0
                // are passed.
                if (location() != null) {
                    dealItem.setDeal(deal, location().offsetLatitude(), location().offsetLongitude(), Utils.shouldImageInMobileNewwork(DealGuideListActivity.this), 1);
                } else {
                    dealItem.setDeal(deal, 0, 0, Utils.shouldImageInMobileNewwork(DealGuideListActivity.this), 1);
                }
            }
            return dealItem;
        }


        @Override
        public void loadNextData() {
            loadDealList(nextStartIndex);
        }

        @Override
        protected String emptyMessage() {
            return "出了点小意外，等会再试一下吧";
        }
    }


}
