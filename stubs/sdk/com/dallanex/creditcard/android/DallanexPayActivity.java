// Stands in for the phone-bill pay SDK's screen, registered at dptuan://dallanex, which the cashier
// (ConfirmOrderActivity, BankBindFailureFromPay) opens for a result with the extras tradeNo and
// payType. No such SDK runs here, so it shows the trade and always answers unpaid: its pay button
// closes the screen with umpResultCode 9999 (not 0000, so not paid) and the message 支付未完成.
package com.dallanex.creditcard.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dianping.pay.PayOrderActivity;

public class DallanexPayActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PayOrderActivity.show(this, "手机话费支付\n交易号：" + getIntent().getStringExtra("tradeNo"));
    }

    @Override
    public void onClick(View v) {
        setResult(RESULT_OK, new Intent().putExtra("umpResultCode", "9999").putExtra("umpResultMessage", "支付未完成")
                .putExtra("orderId", getIntent().getStringExtra("tradeNo")));
        finish();
    }
}
