/*
 * Lists the unused coupons through an inner Adapter that pages with CouponListApiHelper. The list
 * asks for more through loadNextData, the helper's callback appends each page, and pull-to-refresh
 * resets the adapter. A batch ticket comes from the helper's cache at start or from the batch
 * screen's result. It fills one header view, which is added to the list only once. Tapping a
 * coupon row opens its detail with the coupon as an extra and records a statistics event.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.adapter.BaseDPAdapter;
import com.dianping.t.ui.activity.BaseNovaActivity;
import com.dianping.t.ui.business.BatchTicketHelper;
import com.dianping.t.ui.business.CouponListApiHelper;
import com.dianping.t.widget.BatchTicketInfo;
import com.dianping.t.widget.UnusedCouponItem;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

/**
 * 团购券: the user's unused coupons (couponlistgn.bin filter 1, paged), each opening
 * dptuan://coupondetail. Unless config disableBatchTicket, the title button opens the batch code
 * screen; a batch code still valid shows above the list.
 */
public class UnusedCouponListFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    /**
     * Request code that routes the batch screen's result back to onActivityResult.
     */
    public static final int BATCH_TICKET_REQUEST = 63878;

    private PullToRefreshListView listView;
    private Adapter adapter;
    private BatchTicketInfo batchTicketView;
    private boolean batchTicketShown;

    @Override
    protected View onSetContentView(LayoutInflater inflater, ViewGroup container) {
        View root = inflater.inflate(R.layout.unused_coupon_list, container, false);
        listView = (PullToRefreshListView) root.findViewById(R.id.list);
        // Inflated against the inner ListView so it gets that list's layout params, but kept
        // detached until showBatchTicket adds it as a header.
        batchTicketView = (BatchTicketInfo) inflater.inflate(R.layout.batch_ticket_info, listView.getRefreshableView(), false);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // The refresh indicator is cleared only in onLoadCouponList, so it stays up until
                // the adapter's next page answer comes back.
                adapter.reset();
            }
        });
        listView.setAdapter(adapter = new Adapter());
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("团购券");
        // The title button appears only when getRootBoolean gives false for disableBatchTicket and
        // the host is a BaseNovaActivity, which owns setTitleButton.
        if (!configService().getRootBoolean("disableBatchTicket", true) && getActivity() instanceof BaseNovaActivity) {
            ((BaseNovaActivity) getActivity()).setTitleButton("批量验券", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Started for a result under BATCH_TICKET_REQUEST, so a ticket made there
                    // comes back through onActivityResult.
                    startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://mergereceipt")), BATCH_TICKET_REQUEST);
                    statisticsEvent("coupon", "coupon_tobatch", "", 0);
                }
            });
        }
        // A ticket cached earlier shows at once; a null cache leaves the header out.
        showBatchTicket(new BatchTicketHelper(getActivity()).getCacheBatchTicket());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or unrelated results, and results without data, leave the header unchanged.
        if (requestCode == BATCH_TICKET_REQUEST && resultCode == Activity.RESULT_OK && data != null)
            showBatchTicket((DPObject) data.getParcelableExtra("batchticket"));
    }

    private void showBatchTicket(DPObject batchTicket) {
        if (batchTicket == null)
            return;
        batchTicketView.setBatchTicket(batchTicket);
        batchTicketView.setMode(BatchTicketInfo.MODE_1);
        // The flag keeps a later ticket from adding the header twice; later tickets only refresh
        // the same view.
        if (!batchTicketShown)
            listView.getRefreshableView().addHeaderView(batchTicketView, null, false);
        batchTicketShown = true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        // Only an item that isDPObjectof reports as a Coupon opens the detail; the header was
        // added as not selectable.
        if (isDPObjectof(obj, "Coupon")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://coupondetail"));
            intent.putExtra("coupon", (DPObject) obj);
            startActivity(intent);
            statisticsEvent("coupon", "coupon_item_unused", "未使用", 0);
        }
    }

    class Adapter extends BaseDPAdapter implements CouponListApiHelper.OnLoadCouponList {
        /**
         * Built with the fragment's activity when onSetContentView creates the adapter.
         */
        private final CouponListApiHelper helper = new CouponListApiHelper(getActivity());
        /**
         * While one page is in flight, further loadNextData calls are dropped instead of stacking
         * requests.
         */
        private boolean loading;

        @Override
        public View getDPItemView(int position, View convertView, ViewGroup parent) {
            UnusedCouponItem item = convertView instanceof UnusedCouponItem ? (UnusedCouponItem) convertView
                    : (UnusedCouponItem) LayoutInflater.from(getActivity()).inflate(R.layout.unused_coupon_item, parent, false);
            item.setCoupon((DPObject) getItem(position));
            return item;
        }

        @Override
        protected String emptyMessage() {
            return "您还没有未使用的团购券";
        }

        @Override
        public void loadNextData() {
            if (!loading) {
                loading = true;
                // The 1 is the filter argument for this unused list; nextStartIndex, kept by the
                // base adapter, is where the next page starts.
                helper.asyncFetchCouponList(accountService().token(), 1, nextStartIndex, this);
            }
        }

        @Override
        public void onLoadCouponList(DPObject result) {
            // Cleared before appending so the base adapter can ask for the following page; the
            // helper's error message goes along so a failed page can show it.
            loading = false;
            listView.onRefreshComplete();
            appendList(result, helper.errorMsg());
        }
    }
}
