/*
 * Shows the "all orders" list on top of TuanOrderBaseFragment. Its adapter, created with order
 * filter 0, sorts each Order into refund, unpaid or paid row types. For each type it inflates the
 * matching row layout and wires the row buttons to the base class's pay and reservation screens.
 * Tapping an unpaid row tries to open order creation and remembers that order. When that screen
 * returns RESULT_OK for request code 1, the order is removed from the list.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.adapter.TuanOrderAdapter;
import com.dianping.t.widget.TuanOrderItem;
import com.dianping.t.widget.TuanOrderPaidItem;
import com.dianping.t.widget.TuanOrderUnPaidItem;

public class TuanOrderAllTypeFragment extends TuanOrderBaseFragment {

    /**
     * Order passed to order creation, kept until onActivityResult decides whether to drop it from
     * the list.
     */
    private DPObject dpSelectedOrder;

    @Override
    public void setAdapter() {
        // Created only once; the base onCreateView calls this before binding the list, so mAdapter
        // is set by then.
        if (mAdapter == null) mAdapter = new TuanOrderAllTypeAdapter((DPActivity) getActivity(), 0);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // listView already exists here, because onCreateView runs before onActivityCreated.
        listView.setOnItemClickListener(this);
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    class TuanOrderAllTypeAdapter extends TuanOrderAdapter {

        public TuanOrderAllTypeAdapter(DPActivity context, int orderFilter) {
            super(context, orderFilter);
        }
        
        @Override
        public void appendList(DPObject result, String error) {
            // Stops the pull indicator before appending, whether or not an error came back.
            listView.onRefreshComplete();
            super.appendList(result, error);
        }
        
        @Override
        protected String emptyMessage() {
            return "目前还没有订单";
        }
        
        /**
         * Types 3 to 5 are used below, and the count must stay above the highest type returned,
         * because ListView keeps recycled views per type.
         */
        public int getViewTypeCount() {
            return 6;
        }
        
        /**
         * A refund takes priority over status. Example: RefundStatus 1 with Status 1 gives 3;
         * RefundStatus 0 with Status 8 gives 4 (unpaid row); RefundStatus 0 with Status 9 gives 5
         * (paid row).
         */
        public int getItemViewType(int position) {
            Object obj = getItem(position);
            if (isDPObjectof(obj, "Order")) {
                if (((DPObject) obj).getInt("RefundStatus") > 0) {
                    return 3;
                } else if (((DPObject) obj).getInt("Status") == 1 
                        || ((DPObject) obj).getInt("Status") == 8)
                    return 4;
                else
                    return 5;
            }
            return super.getItemViewType(position);
        }
        
        public View getDPItemView(int index, View contentView, ViewGroup parent) {
            Object obj = getItem(index);
            if (!isDPObjectof(obj, "Order")) {
                return null;
            }
            
            int checked = getChecked(index);
            DPObject order = (DPObject) obj;
            TuanOrderItem orderItem = null;
            // A recycled row is reused whenever it is a TuanOrderItem; otherwise a new row is
            // inflated for this position's type.
            if (contentView instanceof TuanOrderItem) {
                orderItem = (TuanOrderItem) contentView;
            }
            if (orderItem == null) {
                if (getItemViewType(index) == 3) {
                    orderItem  = (TuanOrderItem) LayoutInflater.from(getActivity()).inflate(R.layout.tuan_order_refund_item, null, false);
                } else if (getItemViewType(index) == 4) {
                    TuanOrderUnPaidItem unPaidItem = (TuanOrderUnPaidItem)LayoutInflater.from(getActivity()).
                            inflate(R.layout.tuan_order_unpaid_item, null, false);
                    unPaidItem.setOnButtonClickListener(new TuanOrderItem.OnButtonClickListener() {
                        public void onButtonClick(int position) {
                            Object obj = getItem(position);
                            if (isDPObjectof(obj, "Order")) {
                                goToPay((DPObject) obj);
                            }
                        }
                    });
                    orderItem = unPaidItem;
                } else {
                    TuanOrderPaidItem paidItem = (TuanOrderPaidItem)LayoutInflater.from(getActivity()).
                            inflate(R.layout.tuan_order_paid_item, null, false);
                    orderItem = paidItem;
                }
            }
            
            // Paid rows are recycled, so the listener is set or cleared each time. Only status 9
            // gets the reservation action.
            if (orderItem instanceof TuanOrderPaidItem) {
                TuanOrderPaidItem paiditem = (TuanOrderPaidItem) orderItem;
                if (order.getInt("Status") == 9) {
                    paiditem.setOnButtonClickListener(new TuanOrderItem.OnButtonClickListener() {
                        public void onButtonClick(int index) {
                            Object obj = getItem(index);
                            if (isDPObjectof(obj, "Order")) {
                                goToReservation((DPObject) obj);
                            }
                        }
                    });
                    ((Button)paiditem.findViewById(R.id.action)).setText("预约");
                } else {
                    paiditem.setOnButtonClickListener(null);
                }
            }
            orderItem.showItem(((DPObject)obj), index, isEdit, checked);
            return orderItem;
        }
    }
    
    @Override
    protected void handleOrderClicked(DPObject orderObj, int index) {
        statisticsEvent("tuan5", "tuan5_myorder_item", "全部", 0);
        // Type 4 marks unpaid orders. The order is remembered only when goToCreateOrder actually
        // starts the screen.
        if (mAdapter.getItemViewType(index) == 4) {
            if (goToCreateOrder(orderObj)) {
                dpSelectedOrder = orderObj;
            }
        } else {
            goToOrderDetail(orderObj);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 1 is the request code used by goToCreateOrder in the base class.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                mAdapter.remove(dpSelectedOrder);
            }
        }
    }


}
