/*
 * Base for the order-list fragments. It builds a pull-to-refresh list with a transparent footer
 * spacer and a delete bar, then binds the adapter that the subclass creates in setAdapter. A tap
 * on an Order row goes to handleOrderClicked in normal mode. In edit mode the tap toggles the
 * row's checked flag, keeps the adapter's checked count in step and relabels the delete button.
 * Helper methods start order creation, payment, detail and reservation screens through dptuan
 * URIs, mostly passing the order object as an extra.
 */
package com.dianping.t.ui.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dianping.archive.DPObject;
import com.dianping.t.adapter.TuanOrderAdapter;
import com.dianping.t.ui.activity.OrderListActivity;
import com.dianping.t.util.DealTypeUtils;
import com.dianping.util.DPUtils;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public abstract class TuanOrderBaseFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    protected PullToRefreshListView listView;
    protected TuanOrderAdapter mAdapter;
    /**
     * Read by subclasses when drawing rows, and by onItemClick to choose between selecting and
     * opening.
     */
    protected boolean isEdit;
    protected View deleteView;
    protected Button deleteBtn;

    /**
     * Must assign mAdapter; onCreateView calls it before the list is bound, and every later use of
     * mAdapter depends on it.
     */
    public abstract void setAdapter();

    /**
     * Does nothing until the view exists. Edit mode turns off pull-to-refresh, and entering it
     * clears earlier selections before the delete bar appears.
     */
    public void showEditView(boolean editStatus) {
        isEdit = editStatus;
        if (listView != null) {
            listView.setMode(isEdit ? PullToRefreshBase.Mode.DISABLED
                    : PullToRefreshBase.Mode.PULL_FROM_START);
            mAdapter.setIsEdit(isEdit);
            if (isEdit) {
                if (mAdapter != null) mAdapter.resetCheckList();
                deleteView.setVisibility(View.VISIBLE);
            } else {
                deleteView.setVisibility(View.GONE);
            }
            if (mAdapter != null) mAdapter.notifyDataSetChanged();
            setButtonView();
        }
    }

    public void removeTitleDeleteView() {
        if (getActivity() instanceof OrderListActivity) {
            ((OrderListActivity) getActivity()).removeTitleRightView("remove");
        }
    }

    /**
     * Example: with two rows checked the button reads "删除(2)"; with none it reads plain "删除".
     */
    public void setButtonView() {
        int size = mAdapter.getCheckedSize();
        if (size > 0) {
            deleteBtn.setText("删除(" + mAdapter.getCheckedSize() + ")");
        } else {
            deleteBtn.setText("删除");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(com.dianping.t.R.layout.tuan_order_fragment,
                container, false);

        setAdapter();

        listView = (PullToRefreshListView) view.findViewById(com.dianping.t.R.id.list_view);
        // empty footerView without divider issue
        AbsListView.LayoutParams lps = new AbsListView.LayoutParams(0, DPUtils.dip2px(
                getActivity(), 30.0F), 1);
        // The 30 dp spacer is added as a list footer, so the last row can scroll clear of the
        // bottom edge.
        LinearLayout footerView = new LinearLayout(getActivity());
        footerView.setBackgroundColor(Color.TRANSPARENT);
        footerView.setLayoutParams(lps);
        listView.getRefreshableView().setFooterDividersEnabled(false);
        listView.getRefreshableView().addFooterView(footerView);
        deleteView = view.findViewById(com.dianping.t.R.id.delete_layout);
        deleteBtn = (Button) view
                .findViewById(com.dianping.t.R.id.delete_btn);
        listView.getRefreshableView().setFastScrollEnabled(true);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                mAdapter.pullToReset(true);
            }
        });
        deleteBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The adapter performs the deletion of whatever rows are currently checked.
                mAdapter.deleteOrders();
            }
        });
        listView.setAdapter(mAdapter);
        return view;
    }

    /**
     * Returns false without launching when the order's Status is 8, or when the related deal's
     * Status has bit 4 or bit 2 set. Example: deal status 6 or 5 is rejected; deal status 1 opens
     * the screen with request code 1.
     */
    public boolean goToCreateOrder(DPObject orderObj) {
        DPObject dpDeal = orderObj.getObject("RelativeDeal");
        if (orderObj.getInt("Status") == 8
                || (dpDeal != null && (dpDeal.getInt("Status") & 4) != 0) || 
                (dpDeal != null && (dpDeal.getInt("Status") & 2) != 0)) {
            return false;
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://createorder"));
            intent.putExtra("order", orderObj);
            startActivityForResult(intent, 1);
            return true;
        }
    }
    
    /**
     * RelativeDeal must be present, because its fields are read without a null check. The title
     * falls back from ContentTitle to ShortTitle to the order's own Title.
     */
    public void goToPay(DPObject orderObj) {
        DPObject dpDeal = orderObj.getObject("RelativeDeal");
        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://payorder"));
        String title = dpDeal.getString("ContentTitle");
        if (TextUtils.isEmpty(title)) {
            title = dpDeal.getString("ShortTitle");
        }
        if (TextUtils.isEmpty(title)) {
            title = orderObj.getString("Title");
        }

        int producttype = DealTypeUtils.getProductTypeByDealType(dpDeal.getInt("DealType"));
        // Member-card deals override the product type derived from DealType.
        if (dpDeal.getBoolean("IsMemberCard")) {
            producttype = 5;
        }
        DPObject dpPayproduct = new DPObject("PayProduct").edit()
                .putInt("ProductGroupID", dpDeal.getInt("ID"))
                .putInt("ProductType", producttype)
                .putBoolean("CanUseBalance", dpDeal.getBoolean("CanUseBalance"))
                .putBoolean("CanUseDiscount", dpDeal.getBoolean("CanUseDiscount"))
                .putString("Title", title)
                .putObject("RelativeObject", dpDeal).generate();
        
        it.putExtra("payproduct", dpPayproduct);
        // The order id travels as a string.
        it.putExtra("orderid", "" + orderObj.getInt("ID"));
        startActivity(it);
        statisticsEvent("tuan", "tuan_orderlist_pay", "",0);
    }
    
    public void goToOrderDetail(DPObject orderObj) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://orderdetail?orderid=" +   orderObj.getInt("ID")));
        intent.putExtra("order", orderObj);
        startActivity(intent);
    }
    
    public void goToReservation(DPObject orderObj) {
        startActivity("dptuan://tuanticketreservation?orderid=" +   orderObj.getInt("ID"));
        DPObject dpDeal = orderObj.getObject("RelativeDeal");
        List <NameValuePair> params = new ArrayList <NameValuePair>();
        params.add(new BasicNameValuePair("dealgroupid", "" + dpDeal.getInt("ID")));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object obj = parent.getItemAtPosition(position);
        // Header views shift list positions. Example: with one header, position 3 maps to adapter
        // index 2.
        int index = position - listView.getRefreshableView().getHeaderViewsCount();
        if (isDPObjectof(obj, "Order")) {
            DPObject orderObj = (DPObject) obj;
            if (isEdit) {
                int check = mAdapter.getChecked(index);
                // Toggles the flag and adjusts the running count by one, so the count matches the
                // number of checked rows only if it started in step.
                if (check > 0) {
                    check = 0;
                    mAdapter.setCheckedSize(mAdapter.getCheckedSize() - 1);
                } else {
                    check = 1;
                    mAdapter.setCheckedSize(mAdapter.getCheckedSize() + 1);
                }
                mAdapter.setChecked(index, check);
                mAdapter.notifyDataSetChanged();
                setButtonView();
            } else {
                handleOrderClicked(orderObj, index);
            }
        }
    }

    protected abstract void handleOrderClicked(DPObject orderObj, int index);
}
