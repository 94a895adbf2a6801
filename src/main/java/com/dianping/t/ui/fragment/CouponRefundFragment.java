/*
 * Lets the user choose how many of a coupon's receipts to refund, a refund method and a reason,
 * then posts one refund request and jumps to the coupon list. newIntance pushes the fragment onto
 * the activity's back stack with the coupon and refund info as arguments. onCreate splits the
 * receipt ids into a selected list and a spare list. The +/- buttons move ids between the two
 * lists, and updateView prices the selection from the comma-separated Amount list. applyRefund
 * submits only after validateApply finds both a method and a reason, and it keeps one request in
 * flight in mApplyForRefundRequest until finish, failure or cancel clears it.
 */
package com.dianping.t.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.util.CollectionUtils;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.TwoLineRadio;
import com.dianping.util.Log;

import java.util.ArrayList;

/**
 * Acts as the click listener for the stepper, method and apply buttons, as the check listener for
 * the reason group, and as the handler for its own refund request.
 */
public class CouponRefundFragment extends BaseFragment implements View.OnClickListener,
		RadioGroup.OnCheckedChangeListener, RequestHandler<MApiRequest, MApiResponse> {

	private static final String TAG = CouponRefundFragment.class.getSimpleName();

	/**
	 * Prefixed to the raw amount strings, which come from Amount without a currency sign.
	 */
	private static final String RMB = "￥";

	/**
	 * Sent as the "type" parameter; -1 in mRefundType means no method is chosen yet.
	 */
	private static final int REFUND_TYPE_DIANPING = 1;
	private static final int REFUND_TYPE_TRACE = 2;

	/**
	 * Sent as the "reason" parameter; onCheckedChanged maps each reason radio id to one of these,
	 * and -1 in mRefundReason means none is chosen.
	 */
	private static final int REFUND_REASON_WRONG = 1;
	private static final int REFUND_REASON_NOTIME = 2;
	private static final int REFUND_REASON_NOBOOK = 3;
	private static final int REFUND_REASON_BAD = 4;
	private static final int REFUND_REASON_REGET = 5;
	private static final int REFUND_REASON_OTHER = 6;

	private DPObject mCoupon;
	private DPObject mRefundInfo;

	private Button mSubButton;
	private Button mAddButton;
	/**
	 * Tracks mRefundOrderIds.size(); the minimum stays 1 and onCreate sets the maximum to the
	 * total number of receipt ids.
	 */
	private int mRefundCount = 1;
	private int mRefundMinCount = 1; // 至少退款数量
	private int mRefundMaxCount = 1; // 最多退款数量
	/**
	 * Receipt ids not currently selected. On a fresh start it stays empty, so every id begins
	 * selected.
	 */
	private ArrayList<String> mCanRefundOrderIds = new ArrayList<String>();
	/**
	 * Selected receipt ids, sent comma-joined as "receiptid"; its size also indexes the amount and
	 * note lists.
	 */
	private ArrayList<String> mRefundOrderIds = new ArrayList<String>();
	/**
	 * One total per possible count: index n-1 holds the price of n selected receipts.
	 */
	private ArrayList<String> mRefundAmount = new ArrayList<String>();
	/**
	 * Per-count notes split on '|'; it may be shorter than mRefundAmount, and updateView hides the
	 * note when it is.
	 */
	private ArrayList<String> mRefundAmountDesc = new ArrayList<String>();

	/**
	 * Non-null while a submission is in flight, which makes applyRefund refuse a second one.
	 */
	private MApiRequest mApplyForRefundRequest;

	private int mRefundType = -1;
	private int mRefundReason = -1;

	private TextView mRefundCountTextView;
	private TextView mRefundAmountTextView;
	private TextView mRefundAmountDescTextView;

	/**
	 * Both method radios; onClick checks the tapped one and unchecks the other, so they behave as
	 * a single-choice group.
	 */
	private ArrayList<TwoLineRadio> twoLineRadios = new ArrayList<TwoLineRadio>();

	/**
	 * Commits the add itself, allowing state loss, so the caller gets back a fragment that is
	 * already on the back stack and must not add it again.
	 */
	public static Fragment newIntance(FragmentActivity activity,
			DPObject coupon, DPObject refundInfo) {
		CouponRefundFragment fragment = new CouponRefundFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("mCoupon", coupon);
		bundle.putParcelable("mRefundInfo", refundInfo);
		fragment.setArguments(bundle);

		FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
		transaction.add(android.R.id.content, fragment);
		transaction.addToBackStack(null);
		transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		transaction.commitAllowingStateLoss();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// On restore, the two id lists come from saved state so the user's +/- choice survives,
		// while the coupon is read from the arguments.
		if (savedInstanceState != null) {
			mRefundInfo = savedInstanceState.getParcelable("mRefundInfo");
			mCoupon = getArguments().getParcelable("mCoupon");
			mCanRefundOrderIds = savedInstanceState.getStringArrayList("mCanRefundOrderIds");
			mRefundOrderIds = savedInstanceState.getStringArrayList("mRefoundOrderIds");
		} else {
			mRefundInfo = getArguments().getParcelable("mRefundInfo");
			mCoupon = getArguments().getParcelable("mCoupon");

			// With no refundable receipts the fragment pops itself and skips the rest of the setup.
			if (TextUtils.isEmpty(mRefundInfo.getString("ReceiptList"))) { // 无法申请退款
				getActivity().getSupportFragmentManager().popBackStack();
				return;
			}

			// Every id starts selected, so "a,b,c" gives a count of 3 with nothing left to add.
			mRefundOrderIds.addAll(CollectionUtils.str2ArrayList(mRefundInfo.getString("ReceiptList"), ","));
			recordPageView("dptuan://couponrefund?couponid=" + mCoupon.getInt("ID"));
		}

		// Amount and Note are not saved separately, so both paths parse them again from
		// mRefundInfo.
		mRefundAmount = CollectionUtils.str2ArrayList(mRefundInfo.getString("Amount"), ",");
		if (mRefundInfo.getString("Note") != null &&
				!(0 == mRefundInfo.getString("Note").length())) {
			mRefundAmountDesc = CollectionUtils.str2ArrayList(mRefundInfo.getString("Note"), "\\|");
		}

		// The total does not change when ids move between lists: 2 selected plus 1 spare still
		// gives a maximum of 3.
		mRefundMaxCount = mCanRefundOrderIds.size() + mRefundOrderIds.size();
		mRefundCount = mRefundOrderIds.size();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View root = inflater.inflate(R.layout.coupon_refund_layout, container, false);

		TextView titleTextView = (TextView) root.findViewById(R.id.title);
		titleTextView.setText(mCoupon.getString("Title").replaceAll("：", ":"));

		mRefundCountTextView = (TextView) root.findViewById(R.id.refundCount);
		mRefundAmountTextView = (TextView) root.findViewById(R.id.refundAmount);
		mRefundAmountDescTextView = (TextView) root.findViewById(R.id.refundAmountDesc);
		// The stepper appears only when more than one receipt can be refunded. Otherwise the
		// buttons stay unfound and null, and the title gets a 12dp bottom margin instead.
		if (mRefundMaxCount > mRefundMinCount) {
			root.findViewById(R.id.desc).setVisibility(View.VISIBLE);
			(((TextView)root.findViewById(R.id.canRefundNum))).setText("" + mRefundMaxCount);

			mSubButton = (Button) root.findViewById(R.id.btn_subtraction);
			mSubButton.setOnClickListener(this);
			mSubButton.setVisibility(View.VISIBLE);
			mSubButton.setEnabled(mRefundCount > mRefundMinCount);

			mAddButton = (Button) root.findViewById(R.id.btn_add);
			mAddButton.setOnClickListener(this);
			mAddButton.setVisibility(View.VISIBLE);
			mAddButton.setEnabled(mRefundCount < mRefundMaxCount);
		} else {
			((ViewGroup.MarginLayoutParams) root.findViewById(R.id.title).getLayoutParams()).bottomMargin = Utils.dip2px(getActivity(), 12F);
		}

		twoLineRadios.add((TwoLineRadio) root.findViewById(R.id.refund_type_dianping));
		twoLineRadios.add((TwoLineRadio) root.findViewById(R.id.refund_type_trace));
		((TwoLineRadio) root.findViewById(R.id.refund_type_dianping)).setMyOnClickListener(this);
		((TwoLineRadio) root.findViewById(R.id.refund_type_trace)).setMyOnClickListener(this);

		((RadioGroup) root.findViewById(R.id.refund_reason)).setOnCheckedChangeListener(this);

		root.findViewById(R.id.apply_for_refund).setOnClickListener(this);

		// When balance refunds are off, the balance option is hidden and the trace method is
		// preselected, so validateApply then waits only for a reason.
		boolean refundToBalance = mRefundInfo.getBoolean("RefundToBalance");
		root.findViewById(R.id.refund_type_dianping).setVisibility(refundToBalance ? View.VISIBLE : View.GONE);
		if (!refundToBalance) {
			mRefundType = REFUND_TYPE_TRACE;
			((TwoLineRadio) root.findViewById(R.id.refund_type_trace)).setChecked(true);
		}

		// Must run after the three text views above are looked up.
		updateView();

		return root;
	}

	private void updateView() {
		mRefundCountTextView.setText("" + mRefundCount);
		// Amount holds one entry per possible count, so index n-1 is the total for n selected
		// receipts. With "10,20,30" and two selected, "￥20" is shown. An empty selection shows
		// no amount.
		if (mRefundOrderIds.isEmpty()) {
			return;
		}
		mRefundAmountTextView.setText(RMB + mRefundAmount.get(mRefundOrderIds.size() - 1));
		// The note is shown when Note has an entry for the selected count, and hidden otherwise.
		if (mRefundOrderIds.size() <= mRefundAmountDesc.size()) {
			mRefundAmountDescTextView.setVisibility(View.VISIBLE);
			mRefundAmountDescTextView.setText(mRefundAmountDesc.get(mRefundOrderIds.size() - 1));
		} else {
			mRefundAmountDescTextView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		getActivity().setTitle("申请退款");
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void applyRefund() {
		if (validateApply()) {
			if (mApplyForRefundRequest != null) {
				Log.i(TAG, "mApplyForRefundRequest is running");
			} else {
				showAlertDialog("退款一旦提交，团购券将不能恢复", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The event label joins a state, the method and the reason. A coupon that
						// is used and not expired logs no event.
						if (mCoupon.getBoolean("IsExpired")) {
							statisticsEvent("order", "order_refund",
									"已过期_" + mRefundType + "_" + mRefundReason, 0);
						} else if (!mCoupon.getBoolean("IsUsed")) {
							statisticsEvent("order", "order_refund",
									"未使用_" + mRefundType + "_" + mRefundReason, 0);
						}

						// The amount is the total for the current selection count, taken the same
						// way updateView takes it.
						mApplyForRefundRequest = BasicMApiRequest.mapiPost(
								"https://app.t.dianping.com/submitrefundgn.bin",
								"token", accountService().token(),
								"orderid", "" + mCoupon.getInt("OrderId"),
								"receiptid", CollectionUtils.list2Str(mRefundOrderIds, ","),
								"amount", mRefundAmount.get(mRefundOrderIds.size() - 1),
								"type", "" + mRefundType,
								"reason", "" + mRefundReason,
								"pcode", "20010500");
						mapiService().exec(mApplyForRefundRequest, CouponRefundFragment.this);
						// Cancelling this dialog leads to onProgressDialogCancel, which aborts the
						// request.
						showProgressDialog("正在申请退款...");
					}
				});
			}
		}
	}

	/**
	 * Checks the method before the reason and alerts only about the first one missing.
	 */
	private boolean validateApply() {
		boolean valid = false;

		if (mRefundType == -1) {
			showAlertDialog("请选择退款方式");
		} else if (mRefundReason == -1) {
			showAlertDialog("请选择退款原因");
		} else {
			valid = true;
		}

		return valid;
	}

	@Override
	protected void onProgressDialogCancel() {
		if (mApplyForRefundRequest != null) {
			// Clearing the field after the abort lets the user submit again.
			mapiService().abort(mApplyForRefundRequest, this, true);
			mApplyForRefundRequest = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("mCoupon", mCoupon);
		outState.putParcelable("mRefundInfo", mRefundInfo);
		outState.putStringArrayList("mCanRefundOrderIds", mCanRefundOrderIds);
		// This key must match the one read back in onCreate.
		outState.putStringArrayList("mRefoundOrderIds", mRefundOrderIds);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int offset, int total) {
	}

	/**
	 * Only the refund request is handled. Its server Content is toasted, the coupon list opens
	 * with CLEAR_TOP, and the fragment pops itself at once.
	 */
	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		dismissProgressDialog();
		final DPObject result = (DPObject) resp.result();
		if (req == mApplyForRefundRequest) {
			mApplyForRefundRequest = null;
			Toast.makeText(getActivity(), result.getString("Content"), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://couponlist"));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().getSupportFragmentManager().popBackStackImmediate();
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		dismissProgressDialog();
		if (req == mApplyForRefundRequest) {
			mApplyForRefundRequest = null;
			final SimpleMsg msg = resp.message();
			new AlertDialog.Builder(getActivity())
					.setMessage(msg.content())
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// For message flag 6001, confirming the dialog selects the
									// trace method by simulating a tap on that option.
									if (msg.flag() == 6001) {
										getView().findViewById(R.id.refund_type_trace).performClick();
									}
								}
							}).setCancelable(false).show();
		}
	}

	@Override
	public void onClick(View v) {
		// Method radios are handled by type, before the id switch used for the other buttons.
		if (v instanceof TwoLineRadio) {
			final TwoLineRadio tlr = (TwoLineRadio) v;
			for (TwoLineRadio radio: twoLineRadios) {
				if (radio == tlr) {
					radio.setChecked(true);
				} else {
					radio.setChecked(false);
				}
			}

			switch (tlr.getId()) {
			case R.id.refund_type_dianping:
				mRefundType = REFUND_TYPE_DIANPING;
				break;
			case R.id.refund_type_trace:
				mRefundType = REFUND_TYPE_TRACE;
				break;
			}
		} else {
			switch (v.getId()) {
			case R.id.apply_for_refund:
				applyRefund();
				break;
			case R.id.btn_subtraction:
				// The count is clamped to the minimum, then the buttons are re-enabled or disabled
				// from the new count.
				mRefundCount--;
				if (mRefundCount <= mRefundMinCount) {
					mRefundCount = mRefundMinCount;
				}

				// Moves the first selected id to the spare list, so selected [a,b,c] becomes [b,c]
				// and a goes to spare.
				mCanRefundOrderIds.add(mRefundOrderIds.remove(0));
				mSubButton.setEnabled(mRefundCount > mRefundMinCount);
				mAddButton.setEnabled(mRefundCount < mRefundMaxCount);
				updateView();
				break;
			case R.id.btn_add:
				mRefundCount++;
				if (mRefundCount >= mRefundMaxCount) {
					mRefundCount = mRefundMaxCount;
				}

				// Takes the first spare id and appends it to the selection.
				mRefundOrderIds.add(mCanRefundOrderIds.remove(0));
				mSubButton.setEnabled(mRefundCount > mRefundMinCount);
				mAddButton.setEnabled(mRefundCount < mRefundMaxCount);
				updateView();
				break;
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Reason ids not listed in the switch leave mRefundReason unchanged.
		if (group.getId() == R.id.refund_reason) {
			switch (checkedId) {
			case R.id.refund_reason_wrong:
				mRefundReason = REFUND_REASON_WRONG;
				break;
			case R.id.refund_reason_notime:
				mRefundReason = REFUND_REASON_NOTIME;
				break;
			case R.id.refund_reason_nobook:
				mRefundReason = REFUND_REASON_NOBOOK;
				break;
			case R.id.refund_reason_bad:
				mRefundReason = REFUND_REASON_BAD;
				break;
			case R.id.refund_reason_regret:
				mRefundReason = REFUND_REASON_REGET;
				break;
			case R.id.refund_reason_other:
				mRefundReason = REFUND_REASON_OTHER;
				break;
			}
		}
	}


}
