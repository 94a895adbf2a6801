// Stands in for the UnionPay plugin's pay screen, registered at dptuan://unionpay, which the cashier
// (ConfirmOrderActivity, BankBindFailureFromPay) opens with the order XML in the extra xml. No UnionPay
// plugin runs here, so it shows the order and always leaves it unpaid: its pay button closes the
// screen and leaves UPOMP's "cancelled" result for the cashier to read when it comes back.
package com.unionpay.upomp.bypay;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dianping.pay.PayOrderActivity;

import java.math.BigDecimal;

public class UnionPayActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnionPayXmlResultPaser.UnionPayResult order = UnionPayXmlResultPaser.parse(getIntent().getStringExtra("xml"));
        PayOrderActivity.show(this, "银联手机支付\n订单号：" + order.merchantOrderId + "\n金额："
                + new BigDecimal(order.merchantOrderAmt).movePointLeft(2).toPlainString() + "元");
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show();
        finish();
    }
}
