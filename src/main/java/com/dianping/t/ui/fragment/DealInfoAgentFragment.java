/*
 * Resolves the deal in onCreate from saved state or the launch extra, or else keeps only an ID. In
 * onActivityCreated it either dispatches the deal at once or fetches it by ID, and closes the
 * screen when the ID is not positive. The view stacks a top slot, a weighted scroll view holding
 * the agents' cells, and a bottom slot; agents replace a slot's content through setTopCell or
 * setBottomCell. A fetched deal becomes dpDeal, is dispatched the same way and is saved with the
 * state, so a re-created page skips the fetch.
 */
package com.dianping.t.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.dianping.app.loader.CellAgent;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.agent.DealInfoBaseAgent;
import com.dianping.t.agent.DealInfoBottomEmptyAgent;
import com.dianping.t.agent.DealInfoOtherDealsAgent;
import com.dianping.t.agent.DealInfoReviewAgent;
import com.dianping.t.agent.DealInfoShareAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * The deal page made of DealInfo agents: the deal comes from the screen's "deal" extra, else it is
 * loaded by the "id" extra or query parameter (dealgn.bin), and is handed to every agent under
 * "deal". Agents may pin a cell above (setTopCell) or below (setBottomCell) the scrolling cells.
 */
public class DealInfoAgentFragment extends TuanAgentFragment implements RequestHandler<MApiRequest, MApiResponse> {

    private DPObject dpDeal;
    private int dealId;
    private MApiRequest dealRequest;
    private FrameLayout topCell, bottomCell;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dpDeal = savedInstanceState != null ? (DPObject) savedInstanceState.getParcelable("deal")
                : (DPObject) getActivity().getIntent().getParcelableExtra("deal");
        if (dpDeal != null) {
            // With a deal at hand, its own ID is used and any id extra is ignored.
            dealId = dpDeal.getInt("ID");
        } else {
            String id = getActivity().getIntent().getStringExtra("id");
            Uri data = getActivity().getIntent().getData();
            // A string id extra wins over the query parameter. With neither, an integer id extra
            // is read, defaulting to 0.
            if (id == null && data != null)
                id = data.getQueryParameter("id");
            try {
                // Example: id "123" parses to 123; "abc" throws and gives 0, which makes
                // onActivityCreated close the screen.
                dealId = id == null ? getActivity().getIntent().getIntExtra("id", 0) : Integer.parseInt(id);
            } catch (NumberFormatException e) {
                dealId = 0;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        topCell = new FrameLayout(inflater.getContext());
        bottomCell = new FrameLayout(inflater.getContext());
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout cells = new LinearLayout(inflater.getContext());
        cells.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(cells);
        root.addView(topCell);
        // Height 0 with weight 1 lets the scroll view take whatever the two slots leave, so both
        // slots stay on screen.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bottomCell);
        setAgentContainerView(cells);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (dpDeal != null) {
            dispatchDeal();
        } else if (dealId > 0) {
            StringBuilder url = new StringBuilder("https://app.t.example/dealgn.bin?id=").append(dealId);
            // City and token are appended only when present. A city ID of 0 or below is left out.
            if (city().id() > 0)
                url.append("&cityid=").append(city().id());
            if (accountService().token() != null)
                url.append("&token=").append(accountService().token());
            // Caching is off, so each opening without a deal fetches it fresh.
            dealRequest = mapiGet(this, url.toString(), CacheType.DISABLED);
            mapiService().exec(dealRequest, this);
        } else {
            getActivity().finish();
        }
    }

    private void dispatchDeal() {
        Bundle bundle = new Bundle();
        bundle.putParcelable("deal", dpDeal);
        dispatchCellChanged(bundle);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("deal", dpDeal);
    }

    @Override
    protected Map<String, Class<? extends CellAgent>> generaterDefaultAgent() {
        Map<String, Class<? extends CellAgent>> agents = new HashMap<String, Class<? extends CellAgent>>();
        agents.put("dealinfo/share", DealInfoShareAgent.class);
        agents.put("dealinfo/review", DealInfoReviewAgent.class);
        agents.put("dealinfo/otherdeals", DealInfoOtherDealsAgent.class);
        agents.put("dealinfo/bottomempty", DealInfoBottomEmptyAgent.class);
        return agents;
    }

    public int getDealId() {
        // 0 when no ID was found.
        return dealId;
    }

    /** The deal's Status bits (0x10 not started, 2 sold out, 4 ended), 0 before it is loaded. */
    public int getDealStatus() {
        return dpDeal == null ? 0 : dpDeal.getInt("Status");
    }

    public void setTopCell(View view, DealInfoBaseAgent agent, int style) {
        setPinnedCell(topCell, view, style);
    }

    public void setBottomCell(View view, DealInfoBaseAgent agent, int style) {
        setPinnedCell(bottomCell, view, style);
    }

    /** view null: the place is emptied. */
    private void setPinnedCell(FrameLayout place, View view, int style) {
        // Clearing first means a slot holds at most one view, the latest one set.
        place.removeAllViews();
        if (view == null)
            return;
        // The flags only switch clickability on. Example: a style with both STYLE_CLICKABLE and
        // STYLE_LONG_CLICKABLE sets both, and a view already clickable stays so when a flag is
        // absent.
        if ((style & DealInfoBaseAgent.STYLE_CLICKABLE) != 0)
            view.setClickable(true);
        if ((style & DealInfoBaseAgent.STYLE_LONG_CLICKABLE) != 0)
            view.setLongClickable(true);
        place.addView(view);
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        dealRequest = null;
        // A result that is not a DPObject is dropped: dpDeal stays null and the agents get
        // nothing.
        if (resp.result() instanceof DPObject) {
            dpDeal = (DPObject) resp.result();
            dispatchDeal();
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        dealRequest = null;
        // The toast needs an attached activity and a message; otherwise nothing is shown.
        if (getActivity() != null && resp.message() != null)
            Toast.makeText(getActivity(), resp.message().content(), Toast.LENGTH_SHORT).show();
    }
}
