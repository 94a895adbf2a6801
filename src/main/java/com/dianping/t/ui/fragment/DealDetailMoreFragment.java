/*
 * Shows a deal's DetailInfo entries as a list under a buy banner, which holds the price, the
 * struck-through original price and a buy button. The button is enabled or disabled from the deal
 * status and the account lock. newInstance passes the deal, and optionally a coupon, as arguments
 * and pushes the fragment over the activity content. If the host activity implements
 * OnBuyListener, it gets buy clicks and a dismiss call. The deal and coupon survive recreation
 * through the saved-state bundle, and the DetailInfo entries are copied into pairList, which the
 * inner Adapter reads.
 */
package com.dianping.t.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.widget.NetworkScaleImageView;
import com.dianping.util.Log;
import com.dianping.util.actionbarcompat.ActionBarActivity;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressLint("NewApi")
public class DealDetailMoreFragment extends BaseFragment {

	private static final String TAG = DealDetailMoreFragment.class
			.getSimpleName();

	/**
	 * Up to three fraction digits with no trailing zeros: 30.0 formats as "30" and 12.5 as "12.5".
	 */
	private static final DecimalFormat PRICE_DF = new DecimalFormat("#.###");

	private DPObject mDeal;

	/**
	 * Null for a plain deal page; when set, the buy banner is hidden and the page view is recorded
	 * as a coupon detail.
	 */
	private DPObject mCoupon;

	private Button btnBuy;

	private TextView priceView;
	private TextView originalPriceView;

	private ListView listView;
	private Adapter adapter;

	private OnBuyListener onBuyListener;

	private ArrayList<DPObject> pairList = new ArrayList<DPObject>();

	/**
	 * Returns null without adding anything when the deal has no DetailInfo, so callers must check
	 * the result. Otherwise the fragment goes on the back stack so Back removes it, and
	 * commitAllowingStateLoss lets the add run even after the activity saved its state.
	 */
	public static DealDetailMoreFragment newInstance(FragmentActivity activity,
			DPObject mCoupon, DPObject mDeal) {
		if (mDeal == null || mDeal.getArray("DetailInfo") == null
				|| mDeal.getArray("DetailInfo").length == 0)
			return null;

		DealDetailMoreFragment fragment = new DealDetailMoreFragment();

		Bundle args = new Bundle();
		args.putParcelable("mDeal", mDeal);
		args.putParcelable("mCoupon", mCoupon);
		fragment.setArguments(args);

		FragmentTransaction transaction = activity.getSupportFragmentManager()
				.beginTransaction();
		transaction.add(android.R.id.content, fragment);
		transaction.addToBackStack(null);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commitAllowingStateLoss();

		return fragment;
	}

	/**
	 * Same as the coupon variant but leaves mCoupon unset, so the buy banner stays visible.
	 */
	public static DealDetailMoreFragment newInstance(FragmentActivity activity,
			DPObject mDeal) {
		if (mDeal == null || mDeal.getArray("DetailInfo") == null
				|| mDeal.getArray("DetailInfo").length == 0)
			return null;

		DealDetailMoreFragment fragment = new DealDetailMoreFragment();

		Bundle args = new Bundle();
		args.putParcelable("mDeal", mDeal);
		fragment.setArguments(args);

		FragmentTransaction transaction = activity.getSupportFragmentManager()
				.beginTransaction();
		transaction.add(android.R.id.content, fragment);
		transaction.addToBackStack(null);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commitAllowingStateLoss();

		return fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host becomes the listener only if it implements OnBuyListener; otherwise the failed
		// cast is ignored and both buy clicks and the dismiss callback do nothing.
		try {
			if (onBuyListener == null) {
				onBuyListener = (OnBuyListener) this.getActivity();
			}
		} catch (final ClassCastException e) {
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A saved bundle wins over the arguments, and the page view is recorded only on first
		// creation, not on recreation.
		if (savedInstanceState != null) {
			mDeal = savedInstanceState.getParcelable("mDeal");
			mCoupon = savedInstanceState.getParcelable("mCoupon");
		} else {
			mDeal = getArguments().getParcelable("mDeal");
			mCoupon = getArguments().getParcelable("mCoupon");
			
			if (mCoupon != null) {
				this.recordPageView(
						"dptuan://couponmoredetail?couponid="
								+ mCoupon.getInt("ID") + "&dealid="
								+ mDeal.getInt("ID"));
			} else {
				this.recordPageView("dptuan://dealmoredetail?dealid="
						+ mDeal.getInt("ID"));
			}
		}

		if (mDeal.getArray("DetailInfo") == null
				|| mDeal.getArray("DetailInfo").length <= 0)
			return;
		pairList.addAll(Arrays.asList(mDeal.getArray("DetailInfo")));

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.deal_detail_more_layout,
				container, false);

		btnBuy = (Button) view.findViewById(R.id.btn_buy);
		btnBuy.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (onBuyListener != null) {
					onBuyListener.onSubmitBuy();
					// DealType 3 is counted under its own event category; no event is sent when
					// there is no listener.
					if (mDeal.getInt("DealType") == 3) {
						statisticsEvent("lottery", "deal_more_buy",
								"" + mDeal.getInt("ID"), 0);
					} else {
						statisticsEvent("deal", "deal_more_buy",
								"" + mDeal.getInt("ID"), 0);
					}
				}
			}
		});

		priceView = (TextView) view.findViewById(R.id.price);
		originalPriceView = (TextView) view.findViewById(R.id.original_price);

		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setDividerHeight(0);
		listView.setPadding(10, 0, 10, 0);

		// WORKAROUND: 透明图片，去除selected状态高亮色
		listView.setSelector(R.drawable.transparent);

		// With a coupon the buy banner is hidden and the list's top margin is zeroed.
		if (mCoupon != null) {
			view.findViewById(R.id.deal_buy_item).setVisibility(View.GONE);
			ViewGroup.LayoutParams lps = listView.getLayoutParams();
			if (lps instanceof ViewGroup.MarginLayoutParams) {
				((ViewGroup.MarginLayoutParams) lps).topMargin = 0;
			}
		}

		// Must run after btnBuy and both price views are looked up, since it writes to them.
		this.updateDealBuyBanner(mDeal);

		adapter = new Adapter();
		listView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((ActionBarActivity) this.getActivity()).invalidateOptionsMenu();
		this.getActivity().setTitle("更多详情");

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mDeal", mDeal);
		outState.putParcelable("mCoupon", mCoupon);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		// Tells the host the page is going away, including when it is popped off the back stack.
		if (onBuyListener != null) {
			onBuyListener.onDetailMoreDismiss();
		}
		super.onDetach();
	}

	/**
	 * Ignores a null deal or one with ID 0 and keeps the current banner. Otherwise it stores the
	 * deal, re-enables the button and redraws both prices, then may disable the button again; the
	 * button label is only changed by the status checks, never reset here.
	 */
	public void updateDealBuyBanner(DPObject deal) {

		if (deal == null || deal.getInt("ID") == 0)
			return;
		mDeal = deal;

		btnBuy.setEnabled(true);
		priceView.setText("");
		originalPriceView.setText("");

		// PRICE
		SpannableString priceSp = new SpannableString("\uffe5"
				+ PRICE_DF.format(mDeal.getDouble("Price")));
		priceView.setText(priceSp);

		// ORIGINAL PRICE
		SpannableString orginalPriceSp = new SpannableString("\uffe5"
				+ PRICE_DF.format(mDeal.getDouble("OriginalPrice")));
		orginalPriceSp.setSpan(new StrikethroughSpan(), 0,
				orginalPriceSp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		originalPriceView.setText(orginalPriceSp);

		// for 封号
		UserProfile account = this.getAccount();
		Log.i(TAG,
				"mDeal.status(): "
						+ (mDeal == null ? -1 : mDeal.getInt("Status")));

		// A locked account disables the button, leaves its label as it is and skips every status
		// check.
		if (account != null && account.isLocked()) {
			btnBuy.setEnabled(false);
		} else {
			// The checks run in order and later matches overwrite the label: a status of 0x6 has
			// both the 0x2 and 0x4 bits, so the button ends with the 0x4 label.
			int status = mDeal.getInt("Status");
			// 下期预告
			if ((status & 0x10) != 0) {
				btnBuy.setText("即将开始");
				btnBuy.setEnabled(false);
			}

			// 卖光
			if ((status & 0x2) != 0) {
				btnBuy.setText("卖光了");
				btnBuy.setEnabled(false);
			}

			// 已结束
			if ((status & 0x4) != 0) {
				btnBuy.setText("已结束");
				btnBuy.setEnabled(false);
			}

			// Bit 0x8 disables the button only when an account is present; with no account it has
			// no effect.
			if (account != null) {
				if ((status & 0x8) != 0) {
					btnBuy.setEnabled(false);
				}
			}
		}
	}

	private class Adapter extends BasicAdapter {
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public int getCount() {
			return pairList.size();
		}

		@Override
		public Object getItem(int position) {
			return pairList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Type 3 maps to view type 0 and every other Type to 1, so a recycled text row is never
		 * handed to an image row or the reverse.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			Object obj = getItem(position);
			DPObject pair = (DPObject) obj;
			return pair.getInt("Type") == 3 ? 0 : 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			Object obj = getItem(position);
			DPObject pair = (DPObject) obj;

			// Types 1, 2 and 4 are text rows, and type 3 is an image row. Any other type is shown
			// as a plain text row.
			if (pair.getInt("Type") != 3) {

				TextView textView = null;

				if (convertView instanceof TextView)
					textView = (TextView) (view = convertView);

				if (view == null)
					textView = (TextView) (view = LayoutInflater.from(
							parent.getContext()).inflate(
							R.layout.simple_list_item_18, parent, false));

				// Every branch sets color, size and typeface, so a recycled row does not keep the
				// style of the row it showed before.
				if (pair.getInt("Type") == 1) {
					textView.setTextColor(Color.BLACK);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
					textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
				} else if (pair.getInt("Type") == 4) {
					textView.setTextColor(Color.RED);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				} else {
					textView.setTextColor(Color.BLACK);
					textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
					textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				}

				textView.setText(pair.getString("Name"));

			} else if (pair.getInt("Type") == 3) {

				// For image rows, Name holds the image address passed to setImage and to the zoom
				// page.
				NetworkScaleImageView imageView = null;
				if (convertView != null) {
					imageView = (NetworkScaleImageView) convertView
							.findViewById(android.R.id.icon);

				} else {
					convertView = LayoutInflater.from(
							parent.getContext()).inflate(
							R.layout.deal_image_view, parent, false);

					imageView = (NetworkScaleImageView) convertView
							.findViewById(android.R.id.icon);

					// The listener is attached only when the row is first inflated. It reads the
					// address from the view's tag, which is set again on every bind, so a recycled
					// row opens its current image.
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse("dptuan://imagezoom"));
							intent.putExtra("imageurl", (String) v.getTag());
							startActivity(intent);
						}
					});
				}

				imageView.setTag(pair.getString("Name"));
				imageView.setImage(pair.getString("Name"));
				view = convertView;

			}
			return view;
		}
	}

	/**
	 * onSubmitBuy is called on a buy click when a listener exists, and onDetailMoreDismiss when
	 * the fragment detaches.
	 */
	public interface OnBuyListener {
		public void onSubmitBuy();

		public void onDetailMoreDismiss();
	}
}
