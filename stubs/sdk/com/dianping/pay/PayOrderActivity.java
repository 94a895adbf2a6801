// Stands in for the cashier of the maker's pay module, registered at dptuan://payorder, which the app
// only opens: MovieTicketItem's 立即支付, an unpaid order's 付款 (TuanOrderBaseFragment.goToPay) and
// CreateOrderActivity when the config's enableNewPay is on. No pay module runs here, so it shows
// what is to be paid (the extra payproduct's Title and the orderid) and always answers unpaid: its
// pay button never opens the extra callbackurl; it opens callbackfailurl when one is given, and
// closes.
package com.dianping.pay;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.archive.DPObject;

public class PayOrderActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DPObject product = (DPObject) getIntent().getParcelableExtra("payproduct");
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        // CreateOrderActivity gives the order id as an int, the others as a string.
        text.setText(product.getString("Title") + "\n订单号：" + getIntent().getExtras().get("orderid"));
        layout.addView(text);
        Button pay = new Button(this);
        pay.setText("确认支付");
        pay.setOnClickListener(this);
        layout.addView(pay);
        setContentView(layout);
    }

    @Override
    public void onClick(View v) {
        Toast.makeText(this, "支付未完成", Toast.LENGTH_SHORT).show();
        String failUrl = getIntent().getStringExtra("callbackfailurl");
        if (!TextUtils.isEmpty(failUrl)) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(failUrl)));
        }
        finish();
    }
}
