// Stands in for the UnionPay plugin's pay screen, registered at dptuan://unionpay, which the cashier
// (ConfirmOrderActivity, BankBindFailureFromPay) opens with the order XML in the extra xml. No UnionPay
// plugin runs here, so it shows the order and always leaves it unpaid: its pay button closes the
// screen and leaves UPOMP's "cancelled" result for the cashier to read when it comes back.
package com.unionpay.upomp.bypay;

import android.app.Activity;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.Toast;

import com.dianping.pay.PayOrderActivity;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class UnionPayActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String id = "", amount = "";
        try {
            XmlPullParser p = Xml.newPullParser();
            p.setInput(new StringReader(getIntent().getStringExtra("xml")));
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG && "merchantOrderId".equals(p.getName()))
                    id = p.nextText();
                else if (e == XmlPullParser.START_TAG && "merchantOrderAmt".equals(p.getName()))
                    amount = new java.math.BigDecimal(p.nextText()).movePointLeft(2).toPlainString();
            }
        } catch (Exception e) {
        }
        PayOrderActivity.show(this, "银联手机支付\n订单号：" + id + "\n金额：" + amount + "元");
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show();
        finish();
    }
}
