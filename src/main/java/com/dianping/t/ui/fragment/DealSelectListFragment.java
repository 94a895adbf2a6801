/*
 * Shows the purchasable options of one deal as a list and starts order creation for the chosen
 * one. A static factory pushes the fragment onto the activity's content area with the deal as
 * argument. onCreate copies the deal's DealSelectList into the list that the inner adapter reads.
 * Each row shows title, buy count, and price or a sold-out label. Rows with Status 2 are greyed
 * and disabled, and a click on any other option opens the order screen carrying both the deal and
 * the option.
 */
package com.dianping.t.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.util.actionbarcompat.ActionBarActivity;

import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("NewApi")
public class DealSelectListFragment extends BaseListFragment {

    /**
     * Backing data for Adapter, filled once in onCreate and not changed afterwards.
     */
    private ArrayList<DPObject> dpDealSelectList = new ArrayList<DPObject>();
    private DPObject mDeal;

    public static DealSelectListFragment newInstance(ActionBarActivity activity, DPObject deal) {
        DealSelectListFragment fragment = new DealSelectListFragment();
        Bundle args = new Bundle();
        args.putParcelable("deal", deal);
        fragment.setArguments(args);

        // Added over android.R.id.content and put on the back stack, so Back removes it and
        // returns to the screen beneath.
        FragmentTransaction transaction = activity
                .getSupportFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, fragment);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.addToBackStack(null);
        transaction.commit();

        // Refreshes the options menu so the activity rebuilds it with this fragment on top.
        activity.invalidateOptionsMenu();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeal = getArguments().getParcelable("deal");
        // Without a deal the fragment pops itself off the back stack instead of showing an empty
        // list.
        if (mDeal == null) {
            getFragmentManager().popBackStack();
        } else {
            dpDealSelectList.addAll(Arrays.asList(mDeal.getArray("DealSelectList")));
        }

        // The page view is recorded only on first creation, not on restore from saved state, and
        // only when a deal exists.
        if (savedInstanceState == null && mDeal != null)
            recordPageView("dptuan://dealselector?dealId=" + mDeal.getInt("ID"));

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getListView().setHeaderDividersEnabled(false);
        getListView().setBackgroundResource(R.drawable.common_main_bg);
        getActivity().setTitle("选择套餐");
        
        setListAdapter(new Adapter());

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Clears the title set in onActivityCreated before the fragment leaves the activity.
        getActivity().setTitle("");
        super.onDetach();
    }

    public static final class ViewHolder {
        public TextView titleView;
        public TextView buyDealNum;
        public TextView priceView;
    }

    private class Adapter extends BasicAdapter {

        @Override
        public int getCount() {
            return dpDealSelectList.size();
        }

        @Override
        public Object getItem(int position) {
            return dpDealSelectList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the ListView ask isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            Object obj = getItem(position);
            // A row is disabled only when it is a DealSelect object with Status 2; any other item
            // stays clickable.
            return !(obj instanceof DPObject) || !(((DPObject) obj).isClass("DealSelect")) || (((DPObject) obj).getInt("Status") != 2);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object item = getItem(position);
            ViewHolder holder = null;

            // New rows cache their three text views in a ViewHolder tag; recycled rows reuse it
            // instead of looking the views up again.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = getActivity().getLayoutInflater().inflate(R.layout.dealselect_list_item,
                                parent, false);
                holder.titleView = (TextView) convertView.findViewById(android.R.id.text1);
                holder.buyDealNum = (TextView) convertView.findViewById(R.id.buy_deal_num);
                holder.priceView = (TextView) convertView.findViewById(android.R.id.text2);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            DPObject dpDealSelect = (DPObject) item;
            // Colours are set in both branches because a recycled row keeps the colours of the
            // option it showed before.
            if (dpDealSelect.getInt("Status") == 2) {
                holder.titleView.setTextColor(Color.rgb(180, 172, 168));
                holder.priceView.setTextColor(Color.rgb(180, 172, 168));
            } else {
                holder.titleView.setTextColor(Color.rgb(77, 70, 65));
                holder.priceView.setTextColor(Color.rgb(77, 70, 65));
            }
            holder.titleView.setText(dpDealSelect.getString("Title"));
            holder.buyDealNum.setText(dpDealSelect.getInt("Count") + "人已买");
            if (dpDealSelect.getInt("Status") == 2) { // 已售光
                holder.priceView.setText("已卖光");
                // The arrow drawable is cleared for the same reason: a recycled row may still
                // carry it.
                holder.priceView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            } else {
                holder.priceView.setText("¥" + dpDealSelect.getString("Price"));
                holder.priceView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                                R.drawable.arrow_normal, 0);
            }

            return convertView;
        }

    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        Object obj = l.getItemAtPosition(position);
        // Only DealSelect items launch order creation; other objects are ignored.
        if (obj instanceof DPObject && ((DPObject) obj).isClass("DealSelect")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://createorder"));
            // CLEAR_TOP removes activities above an existing order screen in the task; request
            // code 1 tags the result of this launch.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("deal", mDeal);
            intent.putExtra("dealSelect", (DPObject) obj);
            startActivityForResult(intent, 1);
            
            statisticsEvent("tuan", "tuan_deal_select", mDeal.getInt("ID") + "", 0);
            
        }
    }
    
}
