/*
 * Runs the second step of one-key payment: it shows the deal name, the amount and the bound mobile
 * number, asks for the SMS verification code, and drives three API calls through one shared
 * response handler. A code request yields the payment id that the confirm request later sends with
 * the typed code; that request is skipped when the extras already carry a payment id. A confirm
 * reply holding a DPObject switches the screen to its success layer, which then queries the buy
 * status and opens the result view. The in-flight request fields, the countdown timer and the
 * paySuccess flag are the shared state.
 */
package com.dianping.t.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.ui.fragment.BankBindFailureFromPay;
import com.dianping.t.ui.fragment.DealBuyResultWithRecommendFragment;
import com.dianping.util.Log;

import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 一键支付验证码验证窗口
 */
public class ConfirmOrderOnekeyActivity extends BaseActivity implements RequestHandler<MApiRequest, MApiResponse> {
    private static final String TAG = ConfirmOrderOnekeyActivity.class.getSimpleName();
    /**
     * Prints up to three decimals and drops trailing zeros, so 12.5 shows as 12.5 and 10.0 as 10.
     */
    private static final DecimalFormat PRICE_DF = new DecimalFormat("#.###");
    private Bundle extraBundle;
    private String paymentId;
    private String paymentType;
    private double paymentamount;
    private String discountId;
    private String orderId;
    /**
     * Each request field is non-null only while its call is in flight; the response callbacks
     * match a reply to its request by identity against these fields and clear the one that
     * matches.
     */
    private MApiRequest checkBuyStatusRequest;
    /**
     * Set once the confirm call succeeds and saved in onSaveInstanceState, so a recreated screen
     * goes straight to the success layer.
     */
    private boolean paySuccess;
    /**
     * Deep link that onGoBack opens; afterPaySuccess switches it to the home link, so leaving
     * after payment does not return to order confirmation.
     */
    private String url = "dptuan://confirmorder";

    private String dealTitle;
    private double needPay;
    private DPObject dpBindInfo;
    private DPObject dpDeal;

    private EditText payCertNoEditText;
    private TextView countdownTextView;
    private Button reRequestCodeBtn;
    private Button confirmBtn;
    private MApiRequest reRequestCodeRequest;
    private MApiRequest confirmOrderRequest;
    private CountdownTimerTask countdownTimerTask;
    private Timer timer;

    /**
     * Template whose **** marker updateView replaces with the bound mobile number; the field
     * itself is overwritten with the filled text.
     */
    private String ONE_KEY_PAY_DESC = "支付宝已将验证码通过短信发送到您的手机：****，请按提示操作。";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        extraBundle = getIntent().getBundleExtra("com.dianping.t.ExtraBundle");
        // Without the extras bundle the screen closes at once, and the same happens below for an
        // empty order id, which every request sends.
        if (extraBundle == null) {
            finish();
            return;
        }

        paymentId = extraBundle.getString("paymentid");
        orderId = extraBundle.getString("orderid");
        if (TextUtils.isEmpty(orderId)) {
            finish();
            return;
        }

        dealTitle = extraBundle.getString("dealtitle");
        needPay = extraBundle.getDouble("needpay");

        paymentamount = extraBundle.getDouble("paymentamount");
        paymentType = extraBundle.getString("paymenttype");
        discountId = extraBundle.getString("discountid");

        // Both may be absent: updateView checks the bind info for null, while dpDeal is passed
        // unchecked to the result view.
        dpBindInfo = extraBundle.getParcelable("bindinfo");
        dpDeal = extraBundle.getParcelable("deal");

        // view
        setContentView(R.layout.confirm_order_onekey_layout);
        updateView();

        payCertNoEditText = (EditText) findViewById(R.id.pay_cert_no);
        countdownTextView = (TextView) findViewById(R.id.count_down_text);
        reRequestCodeBtn = (Button) findViewById(R.id.btn_request_code);
        reRequestCodeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                statisticsEvent("oneclick", "oneclick_pay_message", "", 0);
                // 重新请求验证码，显示倒计时
                reRequestCode();
                // Restarting the countdown disables this button again for about a minute, so
                // another code request cannot be fired before then.
                requestCodeCountdown();
            }
        });
        confirmBtn = ((Button) findViewById(R.id.btn_confirm));
        confirmBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code is rejected locally with an inline error, and no request is sent.
                if (TextUtils.isEmpty(payCertNoEditText.getText())) {
                    payCertNoEditText.setError("请输入交易验证码");
                } else {
                    // 调用一键支付确认接口
                    statisticsEvent("oneclick", "oneclick_pay_submit", "", 0);
                    confirmOrder();
                }
            }
        });

        if (savedInstanceState != null) {
            paySuccess = savedInstanceState.getBoolean("paysuccess");
        }

        if (!paySuccess) {
            // first time, send a request
            if (TextUtils.isEmpty(paymentId)) {
                reRequestCode();
            }
            requestCodeCountdown();
        } else {
            // Re-entering the success path also re-runs checkBuyStatus, which opens the result
            // view once it replies.
            afterPaySuccess();
        }
    }

    private void updateView() {
        ((TextView) findViewById(R.id.deal_name)).setText(dealTitle);
        ((TextView) findViewById(R.id.pay_money)).setText("￥" + PRICE_DF.format(needPay));

        // The span covers exactly the inserted number: start is where **** stood, and the end is
        // start plus the number's length, so an 11-character number gets the range [start, start +
        // 11).
        if (dpBindInfo != null && !TextUtils.isEmpty(dpBindInfo.getString("Mobile"))) {
            int start = ONE_KEY_PAY_DESC.indexOf("****");
            ONE_KEY_PAY_DESC = ONE_KEY_PAY_DESC.replace("****", dpBindInfo.getString("Mobile"));
            SpannableString sst = new SpannableString(ONE_KEY_PAY_DESC);
            sst.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.dark_black)), 
                    start, dpBindInfo.getString("Mobile").length() + start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView) findViewById(R.id.desc)).setText(sst);
        }
    }

    /**
     * Swaps the input layer for the result layer and queries the buy status; the result view can
     * then open either from the may_go_to click or from the status reply, and both paths need
     * orderId to parse as an int.
     */
    private void afterPaySuccess() {
        url = "dptuan://home";
        paySuccess = true;
        findViewById(R.id.layer1).setVisibility(View.GONE);
        findViewById(R.id.layer2).setVisibility(View.VISIBLE);
        findViewById(R.id.may_go_to).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statisticsEvent("oneclick", "oneclick_pay_result", "", 0);
                DealBuyResultWithRecommendFragment.newInstance(ConfirmOrderOnekeyActivity.this, dpDeal, Integer.parseInt(orderId));
            }
        });

        // 一键认为支付成功
        recordPageView("dptuan://onekeypaysuccess");
        // 查询团购状态
        checkBuyStatus();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("paysuccess", paySuccess);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the timer and aborting all three requests keeps late ticks and replies from
        // reaching the views of a destroyed screen.
        if (timer != null) {
            timer.cancel();
        }
        if (confirmOrderRequest != null) {
            mapiService().abort(confirmOrderRequest, this, true);
            confirmOrderRequest = null;
        }
        if (reRequestCodeRequest != null) {
            mapiService().abort(reRequestCodeRequest, this, true);
            reRequestCodeRequest = null;
        }
        if (checkBuyStatusRequest != null) {
            mapiService().abort(checkBuyStatusRequest, this, true);
            checkBuyStatusRequest = null;
        }
    }

    @Override
    public boolean onGoBack() {
        // Reopens the page behind url with the same extras and CLEAR_TOP, which clears the
        // activities above an existing instance of that page.
        if (null != url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.putExtras(extraBundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        return super.onGoBack();
    }

    private void requestCodeCountdown() {
        // A running countdown is cancelled first, so two tasks never update the same views.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        countdownTimerTask = new CountdownTimerTask(60);
        // Starts with no delay and ticks every second; the first tick already takes 60 down to 59.
        timer.schedule(countdownTimerTask, 0, 1000);
    }

    private void reRequestCode() {
        // A code request that is still pending is aborted, so only the newest reply can set the
        // payment id.
        if (reRequestCodeRequest != null) {
            mapiService().abort(reRequestCodeRequest, this, true);
            Log.i(TAG, "confirmOrderRequest is abort , a new request is running");
        }
        // Each call sends a fresh random callid; paymentamount is sent as the text of the double,
        // so 25 becomes 25.0.
        reRequestCodeRequest = BasicMApiRequest.mapiPost("https://api.tuan.example/confirmordergn.bin",
                "paymenttype", paymentType,
                "paymentamount", "" + paymentamount,
                "token", accountService().token(),
                "callid", UUID.randomUUID().toString(),
                "orderid", orderId,
                "discountid", discountId);
        mapiService().exec(reRequestCodeRequest, this);
    }

    @Override
    protected void onProgressDialogCancel() {
        super.onProgressDialogCancel();
        // Cancelling the progress dialog abandons the confirm call, which lets confirmOrder submit
        // again.
        if (confirmOrderRequest != null) {
            mapiService().abort(confirmOrderRequest, this, true);
            confirmOrderRequest = null;
        }
    }

    private void confirmOrder() {
        // 1.验证验证码是否输入正确
        // 2.调用一键支付确认接口
        if (confirmOrderRequest != null) {
            Log.i(TAG, "confirmOrderRequest is running");
        } else {
            // The typed code is sent as ackno, together with the paymentId taken from the extras
            // or from the last code reply.
            confirmOrderRequest = BasicMApiRequest.mapiPost("https://api.tuan.example/onekeyconfirmgn.bin",
                    "token", accountService().token(),
                    "ackno", payCertNoEditText.getText().toString(),
                    "paymentid", paymentId,
                    "orderid", orderId);
            mapiService().exec(confirmOrderRequest, this);
            showProgressDialog("正在提交...");
        }
    }

    private void checkBuyStatus() {
        // 请求服务器跟进团购状态
        if (checkBuyStatusRequest != null) {
            Log.i(TAG, "checkBuyStatusRequest is running");
        } else {
            StringBuffer bf = new StringBuffer("https://api.tuan.example/");
            bf.append("checkbuystatusgn.bin?");
            bf.append("orderid=").append(orderId);
            // A GET with the order id in the query string and caching disabled, so each check
            // reaches the server.
            checkBuyStatusRequest = BasicMApiRequest.mapiGet(bf.toString(), CacheType.DISABLED);
            mapiService().exec(checkBuyStatusRequest, this);
        }
    }

    /**
     * errorCode is the message title of a failed confirm. The four verification-code errors keep
     * the user here with the message shown on the input; any other code is stored with from=casher
     * in the shared extras, which reach the failure view and later back navigation. A null code
     * only gets logged.
     */
    private void onPayFailureCallback(String errorCode, String errorMsg) {
        Log.i(TAG, errorCode + " : " + errorMsg);
        if (errorCode != null) {
            if (errorCode.equalsIgnoreCase("validatecode_answer_error")
                    || errorCode.equalsIgnoreCase("validatecode_expired")
                    || errorCode.equalsIgnoreCase("validatecode_exceed_limited")
                    || errorCode.equalsIgnoreCase("validatecode_is_not_exist")) {
                payCertNoEditText.setError(errorMsg);
            } else {
                extraBundle.putString("errorcode", errorCode);
                extraBundle.putString("from", "casher");
                BankBindFailureFromPay.newInstance(
                        ConfirmOrderOnekeyActivity.this, errorMsg, extraBundle);
            }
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
        // Dismissed for every reply, including those of the code and status requests that never
        // showed the dialog.
        dismissProgressDialog();

        // Responses that are not a DPObject are ignored, apart from releasing a pending confirm.
        // For any confirm reply with a DPObject result, success is assumed without checking Flag.
        if (req == confirmOrderRequest && !(resp.result() instanceof DPObject)) {
            confirmOrderRequest = null;
        }
        if (resp.result() instanceof DPObject) {
            try {
                int flag = ((DPObject) resp.result()).getInt("Flag");
                String content = ((DPObject) resp.result()).getString("Content");
                if (req == confirmOrderRequest) {
                    confirmOrderRequest = null;
                    afterPaySuccess();

                } else if (req == reRequestCodeRequest) {
                    reRequestCodeRequest = null;
                    // Only a reply with Flag 4 replaces paymentId with its Content; any other flag
                    // leaves it unchanged.
                    if (flag == 4) {
                        paymentId = content;
                    }

                } else if (req == checkBuyStatusRequest) {
                    checkBuyStatusRequest = null;
                    // Parsing orderId or building the view can throw; the catch below only logs
                    // it.
                    DealBuyResultWithRecommendFragment.newInstance(ConfirmOrderOnekeyActivity.this, dpDeal, Integer.parseInt(orderId));
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        dismissProgressDialog();
        SimpleMsg msg = resp.message();

        if (req == confirmOrderRequest) {
            confirmOrderRequest = null;
            // Flag 1 passes the title as an error code to onPayFailureCallback; any other flag
            // only shows the content in an alert.
            if (msg.flag() == 1) {
                // go back view
                onPayFailureCallback(msg.title(), msg.content());
            } else {
                // 显示错误信息，stay same view
                showAlertDialog(msg.content());
            }
        } else if (req == reRequestCodeRequest) {
            reRequestCodeRequest = null;
            if (msg.flag() == 1) {
                // go back view
                String errormessage = msg.content();
                // Content shaped as code|text is cut down to its text, so E1|Card locked becomes
                // Card locked; any other shape is shown whole.
                String[] msgs = errormessage.split("\\|");
                if (msgs != null && msgs.length == 2) {
                    errormessage = msgs[1];
                }
                // The dialog can only be closed with OK, which reopens order confirmation with
                // CLEAR_TOP and pops this screen's fragment back stack.
                new AlertDialog.Builder(ConfirmOrderOnekeyActivity.this).setTitle("提示").setMessage(errormessage)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://confirmorder"));
                                intent.putExtras(extraBundle);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                getSupportFragmentManager().popBackStackImmediate();
                            }
                        })
                        .setCancelable(false).show();
            } else {
                // 显示错误信息，stay same view
                showAlertDialog(msg.content());
            }
        } else if (req == checkBuyStatusRequest) {
            // A failed status query only clears the field; the result view then opens only from
            // the may_go_to click.
            checkBuyStatusRequest = null;
        }
    }

    /**
     * Counts whole seconds for the resend button; the Timer thread only posts each tick, so remain
     * and the views are changed on the UI thread.
     */
    class CountdownTimerTask extends TimerTask {
        private int remain = 60;

        public CountdownTimerTask(int time) {
            remain = time;
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    remain--;
                    // While remain is positive, the button stays disabled and the seconds are
                    // shown; from 0 on it is enabled, the number is dropped, and the ticks go on
                    // until the timer is cancelled.
                    if (remain > 0) {
                        reRequestCodeBtn.setEnabled(false);
                        countdownTextView.setText("如果1分钟之内未收到短信，" + remain + "秒后请");
                    } else {
                        reRequestCodeBtn.setEnabled(true);
                        countdownTextView.setText("如果1分钟之内未收到短信，请");
                    }
                }
            });
        }
    }
}
