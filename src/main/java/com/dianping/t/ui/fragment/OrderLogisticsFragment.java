/*
 * Reads everything from the order that newInstance puts in the arguments bundle, and makes no
 * request. onSetContentView fills the shipment text, then appends one label/value row per Extra
 * entry and a delivery-type row, all through addPair. The fragment sits above android.R.id.content
 * on the back stack, so back removes it.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;

/**
 * 物流信息 of a delivery order, put over the screen's content on the back stack: the shipment, the
 * delivery pairs (Extra) and the delivery type.
 */
public class OrderLogisticsFragment extends BaseFragment {

    /**
     * The order travels in the arguments so it survives fragment recreation; the activity must be
     * a FragmentActivity or the cast fails.
     */
    public static OrderLogisticsFragment newInstance(Activity activity, DPObject order) {
        OrderLogisticsFragment fragment = new OrderLogisticsFragment();
        Bundle args = new Bundle();
        args.putParcelable("order", order);
        fragment.setArguments(args);
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                .addToBackStack(null).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commitAllowingStateLoss();
        return fragment;
    }

    @Override
    protected View onSetContentView(LayoutInflater inflater, ViewGroup container) {
        DPObject order = getArguments().getParcelable("order");
        View root = inflater.inflate(R.layout.order_logistics, container, false);
        ((TextView) root.findViewById(R.id.shipment)).setText(order.getString("Shipment"));
        LinearLayout pairs = (LinearLayout) root.findViewById(R.id.content_view);
        DPObject[] extras = order.getArray("Extra");
        // A missing Extra array adds no rows; each entry's ID becomes the row label and its Name
        // the value.
        for (int i = 0; extras != null && i < extras.length; i++)
            addPair(inflater, pairs, extras[i].getString("ID"), extras[i].getString("Name"));
        // The delivery-type row comes last and is skipped when the order has no DeliveryType
        // object.
        if (order.getObject("DeliveryType") != null)
            addPair(inflater, pairs, "配送方式", order.getObject("DeliveryType").getString("Name"));
        return root;
    }

    /** Adds an order_extra_item row of label and value to pairs. */
    public static void addPair(LayoutInflater inflater, LinearLayout pairs, String label, String value) {
        // Inflated with pairs as parent but not attached, so the row gets the container's layout
        // params; addView then places it at the end.
        View v = inflater.inflate(R.layout.order_extra_item, pairs, false);
        ((TextView) v.findViewById(android.R.id.text1)).setText(label);
        ((TextView) v.findViewById(android.R.id.text2)).setText(value);
        pairs.addView(v);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("物流信息");
    }
}
