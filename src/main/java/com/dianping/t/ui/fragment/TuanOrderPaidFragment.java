/*
 * Lists the user's paid group-buy orders and keeps the list current. A broadcast receiver is
 * registered in onCreate and unregistered in onDestroy, and it resets the adapter whenever an
 * intent with UPDATE_ORDER_LIST arrives. setAdapter builds the nested adapter once; that adapter
 * ends the list's refresh state on each load and renders Order objects as TuanOrderItem rows.
 * Clicking a row opens the order detail and records a statistics event, and turning on edit mode
 * shows a hint toast.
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
import android.widget.Toast;

import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.t.adapter.TuanOrderAdapter;
import com.dianping.t.widget.TuanOrderItem;

public class TuanOrderPaidFragment extends TuanOrderBaseFragment
{

    /**
     * Only intents with this action reset the list; the refund fragment uses a different action,
     * so each list reloads on its own signal.
     */
    public static final String UPDATE_ORDER_LIST = "com.dianping.action.UPDATE_ORDER_PAID_LIST";
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The adapter check covers a broadcast that arrives before setAdapter has created the
            // adapter.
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
        // The receiver is registered before super.onCreate so it is listening from creation
        // onward; onDestroy undoes this registration.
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
        // Creating the adapter only when none exists keeps the same instance, and its loaded rows,
        // across repeated calls.
        if (mAdapter == null)
            mAdapter = new TuanOrderPaidAdapter((DPActivity) getActivity(), 2);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        listView.setOnItemClickListener(this);
        super.onActivityCreated(savedInstanceState);
    }

    class TuanOrderPaidAdapter extends TuanOrderAdapter
    {
        public TuanOrderPaidAdapter(DPActivity ctx, int status)
        {
            super(ctx, status);
        }

        @Override
        public void appendList(DPObject dpResultList, String errorMsg)
        {
            // This runs for every load result, errors included, so the refresh indicator stops
            // before the base adapter appends rows or shows the message.
            listView.onRefreshComplete();
            super.appendList(dpResultList, errorMsg);
        }

        @Override
        public View getDPItemView(int position, View convertView, ViewGroup parent)
        {
            Object item = getItem(position);
            if (isDPObjectof(item, "Order"))
            {

                int checked = this.getChecked(position);
                TuanOrderItem toi = null;
                // A recycled view is reused only if it is already an order row; any other view is
                // replaced by a newly inflated paid-order layout.
                if (convertView instanceof TuanOrderItem)
                {
                    toi = (TuanOrderItem) convertView;
                }
                if (toi == null)
                {
                    toi = (TuanOrderItem) LayoutInflater.from(getActivity())
                            .inflate(com.dianping.t.R.layout.tuan_order_paid_item, null, false);
                }
                toi.showItem((DPObject) item, position, isEdit, checked);
                return toi;
            } else
            {
                // Items that are not Order objects get no row view from this method.
                return null;
            }
        }

        @Override
        protected String emptyMessage()
        {
            return "您没有已付款的订单";
        }

        @Override
        public void onOrderDeleted(boolean success)
        {
            // The delete outcome is logged under the same event name, with a success or failure
            // label chosen from the flag.
            statisticsEvent("tuan", "tuan_paylist_delete", success ? "删除成功" : "删除失败", 0);
        }
    }

    @Override
    public void showEditView(boolean show)
    {
        super.showEditView(show);
        // The hint about which orders can be deleted appears only when editing is switched on, not
        // when it is switched off.
        if (show)
        {
            Toast.makeText(getActivity(), "只能删除已消费，已发货和已退款的订单哦！", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void handleOrderClicked(DPObject o, int position)
    {
        goToOrderDetail(o);
        // The statistics event is sent after navigation to the detail has been started.
        statisticsEvent("tuan", "tuan_paylist_item", "已付款", 0);
    }

}
