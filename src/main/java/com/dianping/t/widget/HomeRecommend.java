/*
 * Shows a recommended-deal section: a title, a divider and a one-column GridLinearLayout whose
 * rows are built by the inner Adapter from the shared dealList, plus an optional footer row.
 * Callers pass a DPObject to setDeals, which refills dealList. It then hides the whole view when
 * there are no deals, or attaches or refreshes the adapter. Rows read the user's location once,
 * lazily, to pass coordinates to each DealListItem.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.model.Location;
import com.dianping.t.R;
import com.dianping.t.adapter.GridLinearyLayoutAdapter;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class HomeRecommend extends FrameLayout {
    
    private Context mContext;
    
    private GridLinearLayout customGridView;
    
    private ArrayList<DPObject> dealList = new ArrayList<DPObject>();
    
    private TextView gridTitle;
    
    private View divder;
    
    private Location location;
    
    /**
     * Read by Adapter.getCount; it is set only through the three-argument setDeals, before the
     * list is rebuilt.
     */
    private boolean needFooterView = false;
    
    private Adapter adapter;

    public HomeRecommend(Context context) {
        this(context, null);
    }
    
    /**
     * Decodes the location on first use and caches it. Any exception leaves the field null and is
     * ignored, so a later call tries again and callers must handle null.
     */
    private Location location() {
        if (location == null) {
            try {
                location = TuanApplication.instance().locationService().location().decodeToObject(Location.DECODER);
            } catch (Exception e) {
            }
        }
        return location;
    }
    
    public HomeRecommend(Context context, AttributeSet arrts) {
        super(context, arrts);
        this.mContext = context;
        View layout = this.inflate(context, R.layout.home_recommend_layout, this);
        gridTitle = (TextView) layout.findViewById(R.id.recommend_deal_title);
        divder = layout.findViewById(R.id.recom_title_divider);
        // In the layout editor setup is skipped, so customGridView and adapter stay null there.
        if(!this.isInEditMode()){
            setup();
        }
    }

    private void setup() {
        customGridView =  (GridLinearLayout) this.findViewById(R.id.sugest_deal_view);
        customGridView.setDisplayDivider(true);
        customGridView.setDividerLeftPadding(0);
        adapter = new Adapter();
    }

    public boolean setDeals(DPObject dpDealList){
        // A null argument returns false and leaves the current deals and visibility untouched.
        if(dpDealList == null)
            return false;
        
        // Cleared before the empty check, so an empty "List" leaves the adapter with no deals
        // while the view is GONE.
        dealList.clear();
        
        if (dpDealList.getArray("List") == null || dpDealList.getArray("List").length == 0) {
            this.setVisibility(View.GONE);
            return false;
        }
        
        this.setVisibility(View.VISIBLE);
        
        dealList.addAll(Arrays.asList(dpDealList.getArray("List")));
        
        // The adapter is attached on the first non-empty call; later calls reuse it and only ask
        // the grid to rebuild from the refilled dealList.
        if(customGridView.getAdapter() == null)
            customGridView.setAdapter(adapter);
        else
            customGridView.refresh();
        return true;
    }
    
    public int getListCount() {
        return dealList.size();
    }
    
    public void setTitleVisibility(int visible) {
        gridTitle.setVisibility(visible);
    }
    
    public boolean setDeals(DPObject dpDealList, String titleStr, boolean shouldShowFooter){
        gridTitle.setText(titleStr);
        // Stored before delegating so that getCount, run during setAdapter or refresh, already
        // sees the new footer choice.
        needFooterView = shouldShowFooter;
        return setDeals(dpDealList);
    }
    
    public void setOnItemClick(GridLinearLayout.OnItemClickListener listener) {
        customGridView.setOnItemClickListener(listener);
    }

    class  Adapter extends GridLinearyLayoutAdapter {

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public int getCount() {
            // With a footer the count is one past the deals, e.g. 3 deals give 4 rows and the
            // footer sits at position 3.
            return needFooterView ? dealList.size() + 1 : dealList.size();
        }

        @Override
        public Object getItem(int position) {
            return dealList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Building the first row shows the title and divider again if the title is GONE, which
            // undoes an earlier setTitleVisibility(GONE).
            if (position == 0 && gridTitle.getVisibility() == View.GONE) {
                gridTitle.setVisibility(View.VISIBLE);
                divder.setVisibility(View.VISIBLE);
            }
            View itemView = null;
            // Only the extra footer slot reaches this index, since deal positions run from 0 to
            // size-1.
            if (position == dealList.size()) {
                itemView = LayoutInflater.from(mContext).inflate(R.layout.recommend_footer_btn, parent, false);
            } else {
                // convertView is ignored, so every call inflates a new row.
                DealListItem item = (DealListItem) LayoutInflater.from(mContext).inflate(R.layout.deal_list_item, parent, false);
                DPObject recommendDeal = (DPObject)getItem(position);
                if (location() != null) {
                    item.setDeal(recommendDeal, location().latitude(), location().longitude(), Utils.shouldImageInMobileNewwork(getContext()), 1);
                } else {
                    // Without a location the item gets 0.0, 0.0 as coordinates.
                    item.setDeal(recommendDeal, 0.0, 0.0, Utils.shouldImageInMobileNewwork(getContext()), 1);
                }
                // The row's tag holds its DPObject deal.
                item.setTag(recommendDeal);
                item.setBackgroundResource(R.drawable.list_item);
                itemView = item;
            }

            return itemView;
        }
        
    }

}
