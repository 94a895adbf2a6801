/*
 * Shows the deal list held by DealBaseFragment as pages in a FlipPager. One extra trailing page
 * shows a loading view while more deals can be fetched, or a failure view when an error message is
 * set. Building the loading page asks mListener for more deals and passes it the current list
 * size. The refresh, setError, setHasNext and notifyDataSetChanged overrides pass each change on
 * to the adapter so the pager recounts its pages. A page chosen from the menu is jumped to once,
 * after the next list update.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.widget.DealFlipperItem;
import com.dianping.widget.FlipPager;

import java.util.ArrayList;

public class DealFlipperFragment extends DealBaseFragment {
	private FlipPager dealFlipper;
	private TextView emptyView;
	private DealFlipperAdapter flipperAdapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		dealFlipper = (FlipPager) inflater.inflate(
				R.layout.tuan_deal_flipper_layout, container, false);
		dealFlipper.setFlipperPageMargin(getResources().getDimensionPixelSize(
				R.dimen.deal_flipper_fragment_page_margin));
		dealFlipper.setBackgroundColor(Color.argb(255, 200, 200, 200));
		dealFlipper.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
				statisticsEvent("tuan", "tuan_photo_slide", "", 0);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
		return dealFlipper;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		flipperAdapter = new DealFlipperAdapter();
		dealFlipper.setAdapter(flipperAdapter);
		getResources().getDimensionPixelSize(R.dimen.deal_flipper_image_width);
		getResources().getDimensionPixelSize(
				R.dimen.deal_flipper_image_height);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private class DealFlipperAdapter extends FlipPager.FlipperPagerAdapter
			implements View.OnClickListener {
		@Override
		public int getCount() {
			// With 10 deals and hasNext true the count is 11, and page 10 is the trailing page; an
			// error message alone also adds that page.
			return (hasNext || !TextUtils.isEmpty(errorMsg)) ? dealList.size() + 1
					: dealList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View view = null;
			// Position dealList.size() is the trailing page, and hasNext takes precedence over an
			// error message there.
			if (position == dealList.size()) {
				if (hasNext) {
					view = getLoadingView(container);
					((ViewPager) container).addView(view, 0);
					if (mListener != null) {
						// Passes the number of deals already held.
						mListener.onDealListShouldUpdate(dealList.size());
					}
				} else {
					view = getFailedView(errorMsg, null, container);
					((ViewPager) container).addView(view, 0);
				}
			} else {
				DealFlipperItem item = (DealFlipperItem) LayoutInflater.from(
						getActivity()).inflate(R.layout.deal_flipper_item,
						container, false);
				item.setOnClickListener(this);
				item.setDeal(dealList.get(position));
				item.setTag(dealList.get(position));
				((ViewPager) container).addView(item, 0);
				view = item;
			}

			return view;
		}


		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so an identity
			// comparison is enough.
			return view == object;
		}
		
		@Override
		public void onClick(View v) {
			// Only pages tagged with a Deal object open the deal page; the loading and failure
			// pages never get this listener.
			if (v.getTag() instanceof DPObject) {
				if (((DPObject) v.getTag()).isClass("Deal")) {
					statisticsEvent("tuan", "tuan_item_photo", "", 0);
					DPObject deal = (DPObject) v.getTag();
					goToDealInfoPage(deal);
				}
			}
		}
	}

	@Override
	public void refresh(boolean pullReset) {
		super.refresh(pullReset);
		flipperAdapter.notifyDataSetChanged();
	}

	@Override
	public void setError(String error) {
		this.errorMsg = error;
		flipperAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		flipperAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void setHasNext(boolean hasNext) {
		super.setHasNext(hasNext);
		flipperAdapter.notifyDataSetChanged();
	}

	@Override
	public void setDealList(ArrayList<DPObject> dealList, boolean hasNext,
			String errorMsg) {
		super.setDealList(dealList, hasNext, errorMsg);
		// A selection made from the menu is applied once after the new list arrives, without
		// animation here and animated in appendDeals, and then the flag is cleared.
		if (changedByMenu) {
			dealFlipper.setCurrentItem(selectedItem, false);
			changedByMenu = false;
		}
	}

	@Override
	public void appendDeals(ArrayList<DPObject> dealList, boolean hasNext,
			String errorMsg, String queryid) {
		super.appendDeals(dealList, hasNext, errorMsg, queryid);
		if (changedByMenu) {
			dealFlipper.setCurrentItem(selectedItem, true);
			changedByMenu = false;
		}
	}

	@Override
	public int getSelectedItem() {
		// This can be the trailing page, whose index equals dealList.size().
		return dealFlipper.getCurrentItem();
	}

	public View flipper() {
		return dealFlipper;
	}
	 
}
