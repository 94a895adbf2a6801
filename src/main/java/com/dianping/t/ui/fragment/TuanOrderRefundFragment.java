/*
 * Lists the user's refund orders, with the same structure as the paid-order list but its own
 * broadcast action, status value 5, refund row layout and click event. A receiver registered in
 * onCreate and removed in onDestroy resets the adapter whenever an UPDATE_ORDER_LIST intent
 * arrives. The adapter is created once in setAdapter, stops the refresh indicator on each load,
 * and turns Order items into TuanOrderItem rows. Clicks open the order detail and log an event.
 */
package com.dianping.t.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.t.adapter.TuanOrderAdapter;
import com.dianping.t.widget.TuanOrderItem;

public class TuanOrderRefundFragment extends TuanOrderBaseFragment
{

    /**
     * This action is distinct from the paid list's action, so broadcasting it resets only this
     * fragment's adapter.
     */
    public static final String UPDATE_ORDER_LIST = "com.dianping.action.UPDATE_ORDER_REFUND_LIST";
    private BroadcastReceiver mReceiver = new BroadcastReceiver()
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The null check skips the reset if the broadcast lands before setAdapter has run.
            if (intent.getAction().equals(UPDATE_ORDER_LIST) && mAdapter != null)
            {
                mAdapter.reset();
            }
        }

    };
    private IntentFilter mFilter;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        mFilter = new IntentFilter();
        mFilter.addAction(UPDATE_ORDER_LIST);
        // Registration comes before super.onCreate and is paired with the unregisterReceiver call
        // in onDestroy.
        registerReceiver(mReceiver, mFilter);

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public void setAdapter()
    {
        // Status 5 is passed to the base adapter; the adapter is built only once, so later calls
        // keep the existing rows.
        if (mAdapter == null)
            mAdapter = new TuanOrderRefundAdapter((DPActivity) getActivity(), 5);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        listView.setOnItemClickListener(this);
        super.onActivityCreated(savedInstanceState);
    }

    class TuanOrderRefundAdapter extends TuanOrderAdapter
    {
        public TuanOrderRefundAdapter(DPActivity ctx, int status)
        {
            super(ctx, status);
        }

        @Override
        public void appendList(DPObject dpResultList, String errorMsg)
        {
            // The pull-to-refresh state is ended for every result, including failures, before the
            // base class handles the list or error message.
            listView.onRefreshComplete();
            super.appendList(dpResultList, errorMsg);
        }

        @Override
        protected String emptyMessage()
        {
            return "您没有退款单";
        }

        @Override
        public View getDPItemView(int position, View convertView, ViewGroup parent)
        {
            Object item = getItem(position);
            if (isDPObjectof(item, "Order"))
            {
                int checked = this.getChecked(position);
                TuanOrderItem toi = null;
                // Only a recycled TuanOrderItem is reused; otherwise the refund row layout is
                // inflated. Non-Order items return null.
                if (convertView instanceof TuanOrderItem)
                {
                    toi = (TuanOrderItem) convertView;
                }
                if (toi == null)
                {
                    toi = (TuanOrderItem) LayoutInflater.from(getActivity()).inflate(
                            com.dianping.t.R.layout.tuan_order_refund_item, null, false);
                }
                toi.showItem((DPObject) item, position, isEdit, checked);
                return toi;
            } else
            {
                return null;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void handleOrderClicked(DPObject o, int position)
    {
        goToOrderDetail(o);
        // The event is logged with an empty label, unlike the paid list, which labels its click
        // event.
        statisticsEvent("tuan", "tuan_refundlist_item", "", 0);
    }

}
