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
        // CreateOrderActivity gives the order id as an int, the others as a string.
        show(this, product.getString("Title") + "\n订单号：" + getIntent().getExtras().get("orderid"));
    }

    /** The pay stand-ins' screen: what is to be paid, and a 确认支付 button that the screen itself handles. */
    public static <T extends Activity & View.OnClickListener> void show(T screen, String text) {
        LinearLayout layout = new LinearLayout(screen);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView view = new TextView(screen);
        view.setText(text);
        layout.addView(view);
        Button pay = new Button(screen);
        pay.setText("确认支付");
        pay.setOnClickListener(screen);
        layout.addView(pay);
        screen.setContentView(layout);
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
