/*
 * Shows a list of other deals below a deal page, loaded once from a network endpoint. onCreate
 * restores saved state and calls loadOtherDeals. Its response stores the deal array and query id,
 * then dispatches an agent change. onAgentChanged builds the header and table views lazily, and
 * updateView fills one row per deal; each row opens that deal and logs a click. otherDealsReq and
 * otherDealsLoaded together keep at most one request in flight and stop any reload after a
 * success.
 */
package com.dianping.t.agent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.TableView;
import com.dianping.widget.AutoHideTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class DealInfoOtherDealsAgent extends DealInfoBaseAgent implements
        MApiRequestHandler {

    private static final String CELL_OTHERDEALS_HEADER = "12OtherDeals.01Header";
    private static final String CELL_OTHERDEALS_TABLE = "12OtherDeals.02Table";

    /**
     * Non-null only while a request is in flight; both the finish and the failure callback clear
     * it.
     */
    private MApiRequest otherDealsReq;
    private DPObject[] dpOtherDeals;
    /**
     * Set only on a successful response, and restored from saved state; once true, loadOtherDeals
     * sends nothing.
     */
    boolean otherDealsLoaded;

    TextView header;
    TableView otherDealsLayout;

    private String queryId;

    /**
     * These fields keep their values between loads, so if location() is null on a later load the
     * earlier coordinates are still sent.
     */
    double latitude, longitude;

    public DealInfoOtherDealsAgent(Object host) {
        super(host);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restoring happens before loadOtherDeals so that a restored loaded flag suppresses the
        // network call.
        if (savedInstanceState != null) {
            List<DPObject> otherDealList = savedInstanceState
                    .getParcelableArrayList("OtherDeals");
            dpOtherDeals = otherDealList == null ? null : otherDealList
                    .toArray(new DPObject[otherDealList.size()]);
            otherDealsLoaded = savedInstanceState.getBoolean("otherDealsLoaded");
        }

        loadOtherDeals();
    }

    @Override
    public Bundle saveInstanceState() {
        Bundle outState = new Bundle();

        // The key is left out when there is no list; on restore the lookup then yields null and
        // dpOtherDeals stays null.
        if (dpOtherDeals != null) {
            outState.putParcelableArrayList("OtherDeals", new ArrayList<DPObject>(
                    Arrays.asList(dpOtherDeals)));
        }
        outState.putBoolean("otherDealsLoaded", otherDealsLoaded);

        return outState;
    }

    @Override
    public void onAgentChanged(Bundle data) {
        super.onAgentChanged(data);
        // dpDeal is needed later for the shown event's dealgroupid; until it exists no views are
        // built.
        if (getContext() == null || dpDeal == null)
            return;

        // The views are created once and reused; updateView clears and refills the table on each
        // change.
        if (header == null || otherDealsLayout == null) setupView();
        updateView();
    }

    private void setupView() {
        header = createGroupHeaderCell();
        otherDealsLayout = (TableView) res.inflate(getContext(),
                "tuan_deal_more", getParentView(), false);
    }

    private void updateView() {

        // Nothing renders before the response arrives, and an empty list leaves the current cells
        // untouched.
        if (dpOtherDeals == null) return;
        int length = dpOtherDeals.length;
        if (length > 0) {
            header.setText("小伙伴们还看了");

            otherDealsLayout.removeAllViews();

            for (int i = 0; i < length; i++) {
                final DPObject deal = dpOtherDeals[i];
                final View view = res.inflate(getContext(),
                        "other_deal_item", otherDealsLayout, false);
                TextView price = (TextView) view.findViewById(R.id.price);
                price.setText("￥" + Utils.formatPrice(deal.getDouble("Price")));
                final SpannableString ss = new SpannableString("￥" + Utils.formatPrice(deal.getDouble("OriginalPrice")));
                ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                final AutoHideTextView originPrice = ((AutoHideTextView) view.findViewById(R.id.original_price));
                originPrice.setText(ss);
                // When the original price would be hidden (reported as GONE), it is forced visible
                // again and the price area switches to vertical so both prices stack; the relayout
                // is posted to run later rather than inside the callback.
                originPrice.setOnVisibilityChangedListener(new AutoHideTextView.OnVisibilityChangedListener() {
                    @Override
                    public void onVisibilityChanged(int visiblity) {
                        if (visiblity == View.GONE) {
                            originPrice.setVisibility(View.VISIBLE);
                            final LinearLayout container = (LinearLayout) view.findViewById(R.id.price_area);
                            container.setOrientation(LinearLayout.VERTICAL);
                            view.post(new Runnable() {
                                @Override
                                public void run() {
                                    container.requestLayout();
                                }
                            });
                        }
                    }
                });

                // Falls back to ContentTitle when DealTitle is null or empty.
                String ti = deal.getString("DealTitle");
                if (TextUtils.isEmpty(ti))
                    ti = deal.getString("ContentTitle");

                TextView title = (TextView) view.findViewById(R.id.title);
                title.setText(ti);

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The whole deal object travels as the extra, so the target screen gets
                        // the deal data from the intent.
                        Intent i = new Intent(Intent.ACTION_VIEW,
                                Uri.parse("dptuan://tuandeal"));
                        i.putExtra("deal", deal);
                        getContext().startActivity(i);

                        ArrayList<NameValuePair> extra = new ArrayList<NameValuePair>();
                        extra.add(new BasicNameValuePair("queryid", queryId));
                        extra.add(new BasicNameValuePair("dealgroupid", ""
                                + deal.getInt("ID")));
                        extra.add(new BasicNameValuePair("cityid", String.valueOf(cityId())));
                        // The click event carries the response's queryId, linking the click to the
                        // query that produced this list.
                        statisticsEvent("tuan", "tuan_deal_rec",
                                "" + deal.getInt("ID"), 0,
                                extra);
                    }
                });
                otherDealsLayout.addView(view);
            }

            // Clearing first keeps repeated updates from adding the header and table twice.
            removeAllCells();
            addCell(CELL_OTHERDEALS_HEADER, header);
            addCell(CELL_OTHERDEALS_TABLE, otherDealsLayout);

            ArrayList<NameValuePair> extra = new ArrayList<NameValuePair>();
            extra.add(new BasicNameValuePair("queryid", queryId));
            extra.add(new BasicNameValuePair("dealgroupid", ""
                    + dpDeal.getInt("ID")));
            // Logged on every update that renders a non-empty list, so each agent change logs it
            // again.
            statisticsEvent("tuan", "tuan_deal_rec_show", "", 0, extra);
        }
    }

    private void loadOtherDeals() {

        // Skips the request while one is pending or after a successful load.
        if ((otherDealsReq == null) && !otherDealsLoaded) {
            StringBuilder sb = new StringBuilder();
            sb.append("https://app.shop.example/");
            sb.append("seeagaindealsgn.bin?");
            int cityId = cityId();
            // Uses the loaded deal's ID when available, otherwise dealId().
            int dealId = (dpDeal == null ? dealId() : dpDeal.getInt("ID"));
            String token = accountService().token();

            // Each parameter is added only when usable: ids when positive, the token when
            // non-null. For example, dealId 42, cityId 1 and no token or location give
            // "seeagaindealsgn.bin?dealid=42&cityid=1".
            if (dealId > 0)
                sb.append("dealid=").append(dealId);
            if (cityId > 0)
                sb.append("&cityid=").append(cityId);
            if (token != null)
                sb.append("&token=").append(token);
            if (location() != null) {
                latitude = location().latitude();
                longitude = location().longitude();
            }
            // Coordinates are sent only when both are positive; the zero defaults mean no location
            // was ever read.
            if (latitude > 0 && longitude > 0) {
                sb.append("&lat=").append(latitude);
                sb.append("&lng=").append(longitude);
            }
            // Caching is disabled, so each call goes to the network.
            otherDealsReq = mapiGet(this, sb.toString(), CacheType.DISABLED);
            mapiService().exec(otherDealsReq, this);
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int i, int j) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {

        dismissDialog();
        // Responses to any other request are ignored.
        if (otherDealsReq == req) {
            otherDealsReq = null;
            otherDealsLoaded = true;
            DPObject result = (DPObject) resp.result();
            dpOtherDeals = result.getArray("List");
            queryId = result.getString("QueryID");
            // This reaches onAgentChanged, which renders the new list through updateView.
            dispatchAgentChanged(false);
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {

        dismissDialog();
        // On failure the loaded flag stays false, so a later loadOtherDeals call can retry; the
        // views are not changed.
        if (otherDealsReq == req) {
            otherDealsReq = null;
        }
    }

}
