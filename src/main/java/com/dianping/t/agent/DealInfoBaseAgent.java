/*
 * Serves as the shared base for deal-detail cell agents. It reads the deal from the bundle passed
 * on each agent change. It inflates header and container views from resources, and builds spacer,
 * divider-line and gray title cells that it registers under a key through addCell. Deal id, deal
 * status and top or bottom cell placement are all delegated to the hosting DealInfoAgentFragment,
 * which the constructor requires.
 */
package com.dianping.t.agent;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dianping.accountservice.LoginResultListener;
import com.dianping.archive.DPObject;
import com.dianping.loader.MyResources;
import com.dianping.t.R;
import com.dianping.t.ui.activity.BaseNovaActivity;
import com.dianping.t.ui.fragment.DealInfoAgentFragment;
import com.dianping.t.widget.TableView;

public class DealInfoBaseAgent extends TuanCellAgent {
    protected final BaseNovaActivity activity;
    protected final DealInfoAgentFragment dealFragment;
    protected DPObject dpDeal;
    /**
     * Pixel sizes for 10dp and 15dp are computed once from the display density and truncated by
     * the int cast; at density 2.0 they are 20 and 30 px.
     */
    private int pading10 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getContext()
            .getResources().getDisplayMetrics());
    private int pading15 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getContext()
            .getResources().getDisplayMetrics());

    /**
     * Bit flags passed unchanged as the style argument of setTopCell and setBottomCell; they can
     * be combined, e.g. STYLE_CLICKABLE | STYLE_INDICATOR is 0x101.
     */
    public static final int STYLE_CLICKABLE = 0x01;
    public static final int STYLE_LONG_CLICKABLE = 0x02;
    public static final int STYLE_INDICATOR = 0x100;
    public static final int STYLE_FLAT_CELL = 0x400;

    public DealInfoBaseAgent(Object host) {
        super(host);
        this.activity = (BaseNovaActivity) getContext();
        // The host must be a DealInfoAgentFragment because dealId, getDealStatus and the top and
        // bottom cell methods call into it; any other host fails construction.
        if (!(fragment instanceof DealInfoAgentFragment)) {
            throw new RuntimeException();
        }
        dealFragment = (DealInfoAgentFragment) fragment;
    }

    @Override
    public void onAgentChanged(Bundle bundle) {
        super.onAgentChanged(bundle);
        // A null bundle keeps whatever deal was set before, including one given through
        // setDealObject.
        if (bundle != null)
            dpDeal = bundle.getParcelable("deal");
    }

    @Override
    public View getView() {
        // No single view is returned; content reaches the fragment through addCell calls.
        return null;
    }

    public void setDealObject(DPObject deal) {
        this.dpDeal = deal;
    }

    protected TextView createGroupHeaderCell() {
        // Inflated against the parent view for its layout params but not attached, so the caller
        // still adds it as a cell.
        final TextView view = (TextView) MyResources.getResource(DealInfoBaseAgent.class).inflate(getContext(),
                "deal_info_group_header", getParentView(), false);
        return view;
    }

    protected TextView createSimpleTextSmallCell() {
        final TextView view = (TextView) MyResources.getResource(DealInfoBaseAgent.class).inflate(getContext(),
                "deal_info_group_small_header", getParentView(), false);
        return view;
    }

    protected TableView createCellContainer() {
        final TableView view = (TableView) MyResources.getResource(DealInfoBaseAgent.class).inflate(getContext(),
                "deal_info_cell_parent", getParentView(), false);
        return view;
    }

    public void gotoLogin() {
        activity.gotoLogin();
    }

    public void gotoLogin(final LoginResultListener loginResultListener) {
        // Dismisses any open dialog before starting the account-service login, unlike the
        // no-argument overload, which defers to the activity.
        dismissDialog();
        accountService().login(loginResultListener);
    }

    public int dealId() {
        return dealFragment.getDealId();
    }

    public int getDealStatus() {
        return dealFragment.getDealStatus();
    }

    @Override
    public void addDividerCell(String key, int color) {
        View v = new View(getContext());
        // color is a drawable resource id; 0, as passed by addEmptyCell, skips the background and
        // leaves a transparent 15dp spacer.
        if (color > 0) {
            v.setBackgroundDrawable(res.getDrawable(color));
        }
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getFragment().getResources()
                .getDisplayMetrics());
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        this.addCell(key, v);
    }

    @Override
    public void addEmptyCell(String key) {
        addDividerCell(key, 0);
    }

    @Override
    public void addDividerLine(String key) {
        addDividerLine(key, R.drawable.gray_horizontal_line);
    }

    @Override
    public void addDividerLine(String key, int color) {
        View v = new View(getContext());
        if (color > 0) {
            v.setBackgroundDrawable(res.getDrawable(color));
        }
        // WRAP_CONTENT lets the drawable's own height set the line thickness.
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.addCell(key, v);
    }

    @Override
    public void addTitleCell(String key, String level) {
        TextView tv = new TextView(getContext());
        tv.setText(level);
        int gray = res.getColor(R.color.text_color_gray);
        tv.setTextColor(gray);
        tv.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                AbsListView.LayoutParams.WRAP_CONTENT));
        tv.setGravity(Gravity.BOTTOM);
        tv.setPadding(pading10, pading15, pading10, pading10);
        float size = getResources().getDimension(R.dimen.text_medium);
        // The dimension is already in pixels, so COMPLEX_UNIT_PX stops it from being scaled a
        // second time.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        this.addCell(key, tv);
    }


    public void setTopCell(View view, int style) {
        dealFragment.setTopCell(view, this, style);
    }


    public void setBottomCell(View view, int style) {
        dealFragment.setBottomCell(view, this, style);
    }
}
