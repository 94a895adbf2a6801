/*
 * Runs a group-buy refund form: it takes an order and its refund info from the launching intent or
 * saved state, lets the user choose how many receipts to refund, where the money goes and why, and
 * posts the refund after a confirmation dialog. Receipt ids move between mRefundOrderIds
 * (selected) and mCanRefundOrderIds (not selected), and the selected count indexes the parallel
 * Amount and Note lists shown on screen. onCreate must fill the lists and counts before setupView
 * runs, and updateView runs after each count change. One request field blocks resubmission while a
 * post is pending; it is cleared on finish, failure, cancel or destroy.
 */
package com.dianping.t.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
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
 * 团购退款流程
 * 
 */
public class OrderRefundActivity extends BaseNovaActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener,
        RequestHandler<MApiRequest, MApiResponse> {
    private static final String TAG = OrderRefundActivity.class.getSimpleName();

    /**
     * Reason codes sent as the "reason" parameter; onCheckedChanged maps each reason radio button
     * to one of them.
     */
    private static final int REFUND_REASON_WRONG = 1; // 买错啦
    private static final int REFUND_REASON_NOTIME = 2; // 没时间
    private static final int REFUND_REASON_NOBOOK = 3; // 无法预约
    private static final int REFUND_REASON_BAD = 4; // 用过，效果不好
    private static final int REFUND_REASON_REGET = 5; // 想重新购买
    private static final int REFUND_REASON_OTHER = 6; // 其他原因

    /**
     * Destination codes sent as the "type" parameter; the balance option can be hidden, which
     * leaves only the original account.
     */
    private static final int REFUND_TYPE_DIANPING = 1; // 退到余额
    private static final int REFUND_TYPE_TRACE = 2; // 退到原支付帐户

    private static final String RMB = "￥";

    private TextView mRefundCountTextView;
    private TextView mRefundAmountTextView;
    private TextView mRefundAmountDescTextView;
    private Button mSubButton;
    private Button mAddButton;

    /**
     * Mirrors mRefundOrderIds.size() and is kept between mRefundMinCount and mRefundMaxCount by
     * the stepper buttons.
     */
    private int mRefundCount = 1;
    private int mRefundMinCount = 1;
    private int mRefundMaxCount = 1;
    /**
     * Receipt ids not currently selected; this is empty on a fresh start, because every id from
     * ReceiptList begins selected.
     */
    private ArrayList<String> mCanRefundOrderIds = new ArrayList<String>();
    private ArrayList<String> mRefundOrderIds = new ArrayList<String>();
    /**
     * Parsed from the comma-separated Amount; entry i is shown and sent when i+1 receipts are
     * selected, so it needs at least as many entries as there are receipts.
     */
    private ArrayList<String> mRefundAmount = new ArrayList<String>();
    /**
     * Parsed from Note split on "|"; it stays empty when Note is null or empty, so updateView
     * skips the description.
     */
    private ArrayList<String> mRefundAmountDesc = new ArrayList<String>();

    /**
     * -1 means not chosen yet; invalidateApplay blocks submission while either this or
     * mRefundReason is -1.
     */
    private int mRefundType = -1;
    private int mRefundReason = -1;

    private DPObject dpOrder;
    private DPObject dpRefundInfo;

    /**
     * Non-null only while a refund post is pending; applyRefund uses it to ignore repeat taps.
     */
    private MApiRequest mApplyForRefundRequest;

    /**
     * The two refund destination options, kept mutually exclusive by hand in onClick.
     */
    private ArrayList<TwoLineRadio> twoLineRadios = new ArrayList<TwoLineRadio>();

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Only the two parsed objects and both id lists are saved; onCreate rebuilds amounts,
        // notes and counts from them.
        bundle.putParcelable("order", dpOrder);
        bundle.putParcelable("refundInfo", dpRefundInfo);
        bundle.putStringArrayList("canRefundOrderIds", mCanRefundOrderIds);
        bundle.putStringArrayList("refundOrderIds", mRefundOrderIds);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restoring reuses the saved id lists as they were, so a count chosen with the stepper
        // survives recreation.
        if (savedInstanceState != null) {
            dpOrder = (DPObject) savedInstanceState.getParcelable("order");
            dpRefundInfo = (DPObject) savedInstanceState
                    .getParcelable("refundInfo");
            mCanRefundOrderIds = savedInstanceState
                    .getStringArrayList("canRefundOrderIds");
            mRefundOrderIds = savedInstanceState
                    .getStringArrayList("refundOrderIds");
        } else {
            Bundle bundle = getIntent().getExtras();
            // Each missing extra finishes the activity and returns, so the code below runs only
            // when both "order" and "refundInfo" were supplied.
            if (bundle == null) {
                finish();
                return;
            }

            if (!bundle.containsKey("order")) {
                finish();
                return;
            } else {
                dpOrder = (DPObject) bundle.getParcelable("order");
            }
            if (!bundle.containsKey("refundInfo")) {
                finish();
                return;
            } else {
                dpRefundInfo = (DPObject) bundle.getParcelable("refundInfo");
            }
            // All receipts start selected: e.g. ReceiptList "a,b,c" gives selected [a,b,c] with
            // none left over, so max is 3 and count is 3.
            mRefundOrderIds.addAll(CollectionUtils.str2ArrayList(
                    dpRefundInfo.getString("ReceiptList"), ","));
        }
        mRefundAmount = CollectionUtils.str2ArrayList(
                dpRefundInfo.getString("Amount"), ",");
        if (dpRefundInfo.getString("Note") != null
                && dpRefundInfo.getString("Note").length() != 0) {
            mRefundAmountDesc = CollectionUtils.str2ArrayList(
                    dpRefundInfo.getString("Note"), "\\|");
        }
        // Max is the sum of both list sizes, so it stays fixed as ids move between the lists.
        mRefundMaxCount = mCanRefundOrderIds.size() + mRefundOrderIds.size();
        mRefundCount = mRefundOrderIds.size();
        setupView();
    }

    @Override
    protected void onDestroy() {
        // Aborts a pending refund post when the screen is destroyed and drops the reference.
        if (mApplyForRefundRequest != null) {
            mapiService().abort(mApplyForRefundRequest, this, true);
            mApplyForRefundRequest = null;
        }
        super.onDestroy();
    }

    private void setupView() {
        setContentView(R.layout.coupon_refund_layout);

        ((TextView) this.findViewById(R.id.title)).setText(dpOrder.getString(
                "Title").replaceAll("：", ":"));

        mRefundCountTextView = (TextView) this.findViewById(R.id.refundCount);
        mRefundAmountTextView = (TextView) this.findViewById(R.id.refundAmount);
        mRefundAmountDescTextView = (TextView) this
                .findViewById(R.id.refundAmountDesc);

        // The stepper is shown only when there is more than one receipt and RefundAll is false;
        // otherwise the title gets a 12dp bottom margin instead.
        if (mRefundMaxCount > mRefundMinCount
                && !dpRefundInfo.getBoolean("RefundAll")) {
            this.findViewById(R.id.desc).setVisibility(View.VISIBLE);
            ((TextView) this.findViewById(R.id.canRefundNum)).setText(""
                    + mRefundMaxCount);

            mSubButton = (Button) this.findViewById(R.id.btn_subtraction);
            mSubButton.setOnClickListener(this);
            mSubButton.setVisibility(View.VISIBLE);
            // Enabled states follow the count; because every receipt starts selected, the add
            // button begins disabled on a fresh start.
            mSubButton.setEnabled(mRefundCount > mRefundMinCount);
    
            mAddButton = (Button) this.findViewById(R.id.btn_add);
            mAddButton.setOnClickListener(this);
            mAddButton.setVisibility(View.VISIBLE);
            mAddButton.setEnabled(mRefundCount < mRefundMaxCount);
        } else {
            ((ViewGroup.MarginLayoutParams) this.findViewById(R.id.title)
                    .getLayoutParams()).bottomMargin = Utils.dip2px(this, 12.0F);
        }

        twoLineRadios.add((TwoLineRadio) findViewById(R.id.refund_type_dianping));
        twoLineRadios.add((TwoLineRadio) findViewById(R.id.refund_type_trace));
        ((TwoLineRadio) findViewById(R.id.refund_type_dianping))
                .setMyOnClickListener(this);
        ((TwoLineRadio) findViewById(R.id.refund_type_trace))
                .setMyOnClickListener(this);
        ((RadioGroup) this.findViewById(R.id.refund_reason))
                .setOnCheckedChangeListener(this);
        this.findViewById(R.id.apply_for_refund).setOnClickListener(this);

        // Without the balance option, the original account is preselected, so the user only has to
        // pick a reason.
        boolean refundToBalance = dpRefundInfo.getBoolean("RefundToBalance");
        this.findViewById(R.id.refund_type_dianping).setVisibility(
                refundToBalance ? View.VISIBLE : View.GONE);
        this.findViewById(R.id.refund_type_dianping_devider).setVisibility(
                !refundToBalance ? View.GONE : View.VISIBLE);
        if (!refundToBalance) {
            mRefundType = REFUND_TYPE_TRACE;
            ((TwoLineRadio) findViewById(R.id.refund_type_trace)).setChecked(true);
        }
        updateView();
    }

    private void updateView() {
        // The amount shown is the entry at the selected count minus one; e.g. two selected
        // receipts show Amount[1].
        mRefundCountTextView.setText("" + mRefundCount);
        mRefundAmountTextView.setText(RMB
                + mRefundAmount.get(mRefundOrderIds.size() - 1));
        // Note is split on "|" and shown only when it has exactly one entry per Amount entry;
        // otherwise the description keeps its previous text and visibility.
        if (mRefundAmountDesc.size() == mRefundAmount.size()) {
            mRefundAmountDescTextView.setVisibility(View.VISIBLE);
            mRefundAmountDescTextView.setText(mRefundAmountDesc.get(mRefundOrderIds.size() - 1));
        }
    }

    private void applyRefund() {
        if (invalidateApplay()) {
            // While a post is pending, further taps only log.
            if (mApplyForRefundRequest != null) {
                Log.i(TAG, "mApplyForRefundRequest is running");
            } else {
                showAlertDialog("退款一旦提交，团购券将不能恢复",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Posts the token, the order id, the comma-joined selected receipt
                                // ids, the amount for the current count, and the chosen type and
                                // reason codes.
                                mApplyForRefundRequest = BasicMApiRequest
                                        .mapiPost(
                                                "https://app.t.example/submitrefundgn.bin",
                                                "token",
                                                accountService().token(),
                                                "orderid", ""
                                                        + dpOrder
                                                                .getInt("ID"),
                                                "receiptid",
                                                CollectionUtils.list2Str(
                                                        mRefundOrderIds, ","),
                                                "amount",
                                                mRefundAmount
                                                        .get(mRefundOrderIds
                                                                .size() - 1),
                                                "type", "" + mRefundType,
                                                "reason", "" + mRefundReason,
                                                "pcode", "20020500");
                                mapiService().exec(mApplyForRefundRequest,
                                        OrderRefundActivity.this);
                                // Cancelling this progress dialog reaches onProgressDialogCancel,
                                // which aborts the post.
                                showProgressDialog("正在申请退款...");
                            }
                        });
            }
        }
    }

    private boolean invalidateApplay() {
        boolean valid = false;
        // Type is checked before reason, so only one prompt shows at a time; the method returns
        // true only when both have been chosen.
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
    public void onProgressDialogCancel() {
        // Clearing the field lets the user submit again after cancelling.
        if (mApplyForRefundRequest != null) {
            mapiService().abort(mApplyForRefundRequest, this, true);
            mApplyForRefundRequest = null;
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // The progress dialog is dismissed before the code checks which request finished.
        dismissDialog();
        DPObject result = (DPObject) resp.result();
        // Responses to any other request are ignored apart from the dismissal.
        if (req == mApplyForRefundRequest) {
            mApplyForRefundRequest = null;
            Toast.makeText(this, result.getString("Content"),
                    Toast.LENGTH_SHORT).show();
            // RESULT_OK is returned to the caller after the server's Content text is shown as a
            // toast.
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        dismissDialog();
        if (req == mApplyForRefundRequest) {
            mApplyForRefundRequest = null;
            final SimpleMsg msg = resp.message();
            // The dialog cannot be cancelled, so the user must press the button, which runs the
            // flag check below.
            new AlertDialog.Builder(this)
                    .setMessage(msg.content())
                    .setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // When the failure message's flag is 6001, pressing the button
                                    // simulates a tap on the original-account option.
                                    if (msg.flag() == 6001) {
                                        findViewById(R.id.refund_type_trace)
                                                .performClick();
                                    }
                                }
                            }).setCancelable(false).show();
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (group.getId() == R.id.refund_reason) {
            // Ids not listed here leave mRefundReason unchanged.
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

    @Override
    public void onClick(View v) {
        if (v instanceof TwoLineRadio) {
            TwoLineRadio tlr = (TwoLineRadio)v;
            // Checks the tapped option and unchecks every other option in twoLineRadios.
            for (TwoLineRadio radio : twoLineRadios) {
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
                    // Moves the first selected id to the end of the unselected list; e.g. selected
                    // [a,b,c] becomes [b,c] with [a] unselected, and the amount shown switches to
                    // Amount[1]. The button is disabled at the minimum, so this runs only when two
                    // or more receipts are selected.
                    mRefundCount--;
                    if (mRefundCount <= mRefundMinCount) {
                        mRefundCount = mRefundMinCount;
                    }
                    mCanRefundOrderIds.add(mRefundOrderIds.remove(0));
                    mSubButton.setEnabled(mRefundCount > mRefundMinCount);
                    mAddButton.setEnabled(mRefundCount < mRefundMaxCount);

                    updateView();
                    break;
                case R.id.btn_add:
                    // Moves the first unselected id back into the selected list; the button is
                    // disabled once every receipt is selected.
                    mRefundCount++;
                    if (mRefundCount >= mRefundMaxCount) {
                        mRefundCount = mRefundMaxCount;
                    }
                    mRefundOrderIds.add(mCanRefundOrderIds.remove(0));
                    mSubButton.setEnabled(mRefundCount > mRefundMinCount);
                    mAddButton.setEnabled(mRefundCount < mRefundMaxCount);
                    updateView();
                    break;
            }
        }
    }

}
