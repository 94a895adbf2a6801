/*
 * Shows a single-column list of recommended deals inside a GridLinearLayout. The constructor
 * inflates the layout and, outside the layout editor, binds the grid and creates the inner
 * Adapter. setDeals copies the DPObject's List array into dealList, which the Adapter reads, and
 * then attaches or refreshes the grid.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.dianping.archive.DPObject;
import com.dianping.model.Location;
import com.dianping.t.R;
import com.dianping.t.adapter.GridLinearyLayoutAdapter;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;

public class RecommendDeals extends FrameLayout {

	private GridLinearLayout customGridView;

	private ArrayList<DPObject> dealList = new ArrayList<DPObject>();

	private Adapter adapter;

	private Location location;

	private Context mContext;

	public RecommendDeals(Context context) {
		this(context, null);
	}

	public RecommendDeals(Context context, AttributeSet arrts) {
		super(context, arrts);
		mContext = context;
		inflate(context, R.layout.recommend_deal_layout, this);

		// In the layout editor setup is skipped, which leaves customGridView and adapter null.
		if (!isInEditMode()) {
			setup();
		}
	}

	/**
	 * Decodes the current location from the application's location service on first use and caches
	 * it. Any exception leaves it null, so the decode is tried again on the next call.
	 */
	private Location location() {
		if (location == null) {
			try {
				location = TuanApplication.instance().locationService()
						.location().decodeToObject(Location.DECODER);
			} catch (Exception e) {

			}
		}
		return location;
	}

	private void setup() {
		customGridView = (GridLinearLayout) findViewById(R.id.sugest_deal_view);
		customGridView.setDisplayDivider(true);
		customGridView.setDividerLeftPadding(0);
		adapter = new Adapter();
	}

	/**
	 * Returns false and keeps the current deals when the object or its List array is missing or
	 * empty. The adapter is attached on the first successful call; later calls only refresh the
	 * grid.
	 */
	public boolean setDeals(DPObject dpDealList) {
		if (dpDealList == null
				|| dpDealList.getArray("List") == null
				|| dpDealList.getArray("List").length == 0) {
			return false;
		}

		dealList.clear();
		dealList.addAll(Arrays.asList(dpDealList.getArray("List")));
		if(customGridView.getAdapter() == null)
			customGridView.setAdapter(adapter);
		else
			customGridView.refresh();
		return true;
	}

	public int getListCount(){
		return dealList.size();
	}

	public void setOnItemClick(GridLinearLayout.OnItemClickListener listener){
		customGridView.setOnItemClickListener(listener);
	}

	class Adapter extends GridLinearyLayoutAdapter {

		@Override
		public int getCount() {
			return dealList.size();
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

			View view;
			// A position equal to the deal count gets the footer button layout. getCount itself
			// reports only the deals.
			if (position == dealList.size()) {
				view = LayoutInflater.from(mContext).inflate(R.layout
						.recommend_footer_btn, parent, false);
			} else {
				DealListItem dealItem = (DealListItem) LayoutInflater.from(mContext).inflate(R.layout
						.deal_list_item, parent, false);
				DPObject dpObject = (DPObject) getItem(position);
				// Without a location, the deal is bound with coordinates 0.0, 0.0.
				if (location() != null) {
					dealItem.setDeal(dpObject, location().latitude(), location()
							.longitude(), Utils.shouldImageInMobileNewwork(getContext()), 1);
				} else {
					dealItem.setDeal(dpObject, 0.0, 0.0,
							Utils.shouldImageInMobileNewwork(getContext()), 1);
				}
				// The DPObject is stored as the tag so an item click listener can read the deal
				// back from the view.
				dealItem.setTag(dpObject);
				dealItem.setBackgroundResource(R.drawable.list_item);
				view = dealItem;
			}

			return view;
		}

		@Override
		public int getColumnCount() {
			return 1;
		}

	};
}
