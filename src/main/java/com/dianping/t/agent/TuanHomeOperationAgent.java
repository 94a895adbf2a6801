/*
 * Shows a grid of operation entries on the tuan home page, two per row. On create it restores this
 * city's cached list and shows it if present, then requests a fresh copy from the server. A
 * successful response replaces cellData and is written back under the same per-city cache key.
 * dispatchAgentChanged then rebuilds the cells through onAgentChanged. A city switch or
 * pull-to-refresh sends the request again, after aborting any request still pending, so only the
 * response to operationReq updates the data. Tapping an entry opens a web page for cell type 3 or
 * a raw URI for type 4, and logs a statistics event with the tapped position.
 */
package com.dianping.t.agent;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.app.CityConfig;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.City;
import com.dianping.t.R;
import com.dianping.t.adapter.CustomGridViewAdapter;
import com.dianping.t.ui.business.DPObjectCacheHelper;
import com.dianping.t.ui.fragment.TuanAgentFragment;
import com.dianping.t.widget.CustomGridView;
import com.dianping.t.widget.NetworkThumbView;
import com.dianping.util.DPUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TuanHomeOperationAgent extends TuanHomeCellAgent implements MApiRequestHandler, CityConfig.SwitchListener, CustomGridView.OnItemClickListener, TuanCellAgent.OnCellRefreshListener {

    /**
     * Prefix for the cell ids added in updateView; the suffixes 0 to 2 keep the three cells apart.
     */
    public static final String CELL_ID = "30Operation";
    /**
     * Entries from the "List" array of the cached or fetched result, read by the adapter and the
     * click handler by position; null until a result arrives.
     */
    ArrayList<DPObject> cellData;
    CustomGridView operationGrid;
    LinearLayout contentView;
    OperationGridAdapter adapter;
    /**
     * Set false when a request starts and true only after its result has been stored.
     */
    boolean dataLoaded = false;

    public TuanHomeOperationAgent(Object fragment) {
        super(fragment);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // The cache restore runs first, and its callback is what sends the network request.
        getDefaultOperationCells();

        // Removed again in onDestory; while registered, onCitySwitched fires for this agent.
        getFragment().cityConfig().addListener(this);
    }

    @Override
    public void onAgentChanged(Bundle bundle) {
        super.onAgentChanged(bundle);

        // Views need a context; without one nothing is built and a later dispatch tries again.
        if (getContext() != null) {
            // The container and grid are inflated once and reused on every later change.
            if (contentView == null) {
                setupView();
            }
            updateView();
        }
    }

    private void setupView() {
        contentView = (LinearLayout) res.inflate(getContext(), "tuan_home_operation_container", null, false);
        operationGrid = (CustomGridView) contentView.findViewById(R.id.operation_grid);
        operationGrid.setVerticalDivider(res.getDrawable(R.drawable.tuan_home_divider_vertical));
        operationGrid.setHorizontalDivider(res.getDrawable(R.drawable.tuan_home_divider));
        operationGrid.setNeedHideDivider(false);
        operationGrid.setEndHorizontalDivider(null);
        operationGrid.setOnItemClickListener(this);
        // Guarded so the adapter instance is kept if setupView runs again.
        if (adapter == null)
            adapter = new OperationGridAdapter();
    }

    private void updateView() {
        // Cells are rebuilt from scratch on each change, so a null or empty list leaves the
        // section with no cells at all.
        removeAllCells();

        if (cellData != null && !cellData.isEmpty()) {
            operationGrid.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            // The section is a spacer, then the grid, then a divider line.
            addEmptyCell(CELL_ID + "0");
            addCell(CELL_ID + "1", contentView);
            addDividerLine(CELL_ID + "2");
        }
    }

    private void getDefaultOperationCells() {
        DPObjectCacheHelper.getInstance(getContext()).getCache("hotmodulegn.bin." + cityId(), new DPObjectCacheHelper.OnRestoreCacheListener() {
            @Override
            public void onRestore(DPObject dpObject) {
                if (dpObject != null) {
                    TuanHomeOperationAgent.this.cellData = new ArrayList(Arrays.asList(dpObject.getArray("List")));
                    dispatchAgentChanged(false);
                }
                // Called even when no cache entry was found, so a first visit to a city still
                // fetches the list.
                sendOperationRequest();
            }
        });
    }

    private void sendOperationRequest() {
        // At most one request's result is applied; onRequestFinish compares the request against
        // operationReq by identity.
        if (operationReq != null) {
            mapiService().abort(operationReq, this, true);
        }
        dataLoaded = false;
        String url = new StringBuilder().append("https://app.t.example/").append("hotmodulegn.bin?").toString();
        StringBuilder sb = new StringBuilder(url);
        int cityId = cityId();
        String token = accountService().token();
        // cityid is always sent, token only when non-null. For example, city 1 on wifi with no
        // token gives "...?cityid=1&network=wifi".
        sb.append("cityid=").append(cityId);
        if (token != null) {
            sb.append("&token=").append(token);
        }
        if (DPUtils.isWIFIConnection(getContext()))
            sb.append("&network=").append("wifi");
        else
            sb.append("&network=").append("mobile");

        operationReq = BasicMApiRequest.mapiGet(sb.toString(), CacheType.CRITICAL);
        mapiService().exec(operationReq, this);
    }

    private MApiRequest operationReq;

    @Override
    public void onRequestStart(MApiRequest request) {
    }

    @Override
    public void onRequestProgress(MApiRequest request, int currentSize, int totalSize) {
    }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        dismissDialog();
        // A result that is not a DPObject changes nothing, but the fragment is still told the
        // refresh ended.
        if (response.result() instanceof DPObject) {
            DPObject result = (DPObject) response.result();
            // A response from a request that is no longer operationReq does not overwrite
            // cellData, though the view is still re-dispatched.
            if (operationReq == request) {
                operationReq = null;
                cellData = new ArrayList(Arrays.asList(result.getArray("List")));
                dataLoaded = true;
                // The key contains the city id, so each city keeps its own copy; it is the same
                // key that getDefaultOperationCells reads.
                DPObjectCacheHelper.getInstance(getContext()).writeCache(result, "hotmodulegn.bin." + cityId());
            }
            dispatchAgentChanged(false);
        }

        // Runs on both finish and failure, so the fragment learns the refresh ended whether or not
        // data arrived.
        if (getFragment() instanceof TuanAgentFragment)
            ((TuanAgentFragment) getFragment()).onRefreshComplete();
    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {
        dismissDialog();
        if (operationReq == request) {
            operationReq = null;
        }
        if (getFragment() instanceof TuanAgentFragment)
            ((TuanAgentFragment) getFragment()).onRefreshComplete();
    }

    @Override
    public void onItemClick(CustomGridView parent, View v, int position, long id) {
        // The position serves both as the list index and as the "index" value logged for
        // statistics.
        doClick(cellData.get(position), String.valueOf(position));
    }

    private void doClick(DPObject data, String index) {
        // Only "Cell" objects are handled; a CellType other than 3 or 4 does nothing.
        if (!(data instanceof DPObject) || !data.isClass("Cell")) {
            return;
        }
        String url;
        int type = data.getInt("CellType");
        if (type == 3) {
            url = data.getString("Extra");
            if (url != null && !"".equals(url)) {
                url = url.trim();
                try {
                    url = URLEncoder.encode(url, "utf-8");
                } catch (Exception e) {
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://web?url=" + url));
            ArrayList<NameValuePair> extraData = new ArrayList<NameValuePair>();
            extraData.add(new BasicNameValuePair("index", index));
            statisticsEvent("tuan", "tuan_home_operation", data.getString("Title"),
                    0, extraData);
            startActivity(intent);
        } else if (type == 4) {
            url = data.getString("Extra");
            if (url != null && !"".equals(url)) {
                url = url.trim();
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url == null ? "" : url));
            intent.putExtra("operation_title", "operation_"
                    + data.getString("Title"));
            // If startActivity throws, for example when nothing handles the URI, a toast is shown
            // instead, and the event is logged only after a successful start.
            try {
                startActivity(intent);
                ArrayList<NameValuePair> extraData = new ArrayList<NameValuePair>();
                extraData.add(new BasicNameValuePair("index", index));
                statisticsEvent("tuan", "tuan_home_operation", data.getString("Title"),
                        0, extraData);
            } catch (Exception e) {
                showToast("非法链接");
            }
        }
    }

    /**
     * Reads cellData directly, so updateView must call notifyDataSetChanged each time cellData is
     * replaced.
     */
    class OperationGridAdapter extends CustomGridViewAdapter {

        @Override
        public int getCount() {
            return cellData.size();
        }

        @Override
        public Object getItem(int position) {
            return cellData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getColumnCount() {
            return 2;
        }

        @Override
        public View getItemView(int position, View contentView, ViewGroup parent) {
            DPObject dpObject = (DPObject) getItem(position);
            // A fresh view is inflated for every position; the view passed in is not reused.
            contentView = res.inflate(getContext(), "tuan_home_operation_item", null, false);
            TextView tvTitle = (TextView) contentView.findViewById(R.id.operation_title);
            tvTitle.setText(dpObject.getString("Title"));
            TextView tvSubTitle = (TextView) contentView.findViewById(R.id.operation_subtitle);
            tvSubTitle.setText(dpObject.getString("SubTitle"));
            NetworkThumbView imageView = (NetworkThumbView) contentView.findViewById(R.id.operation_pic);
            imageView.setImage(dpObject.getString("ImageUrl"));
            return contentView;
        }
    }

    @Override
    public void onCitySwitched(City oldCity, City curCity) {
        // Goes through sendOperationRequest, which aborts any pending request before sending a new
        // one.
        sendOperationRequest();
    }

    @Override
    public void onRefresh() {
        sendOperationRequest();
    }

    @Override
    public void onDestory() {
        super.onDestory();
        // The city listener is removed first, then any pending request is aborted.
        getFragment().cityConfig().removeListener(this);
        if (operationReq != null) {
            mapiService().abort(operationReq, this, true);
        }
    }
}
