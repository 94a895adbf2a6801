/*
 * Shows the order's deal and travel date, and on a submit tap posts the account token, order ID
 * and typed phone number in one request. The request field doubles as a busy flag, so repeated
 * taps do nothing until an answer arrives. Success shows the server's Content and closes the
 * screen. Failure shows the error message and leaves the screen open for another try.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.util.Utils;

/**
 * 发送入园凭证短信 (dptuan://sendtripticketmsg?orderid=, extra "deal": the order's deal with its
 * Reservation): sends the order's entry voucher by SMS to the phone the user gives
 * (sendtripticketmsggn.bin), then closes.
 */
public class SendTripTicketMsgActivity extends BaseNovaActivity implements MApiRequestHandler, View.OnClickListener {
	private MApiRequest request;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_trip_ticket_msg);
		setTitle("发送入园凭证短信");
		// The title view gets the deal's Title and, on a second line, the Reservation's Date
		// formatted as yyyy-MM-dd in GMT+8, whatever the device's time zone.
		DPObject deal = getObjectParam("deal");
		((TextView) findViewById(R.id.title)).setText(deal.getString("Title") + "\n出游日期 "
				+ Utils.formatDate2TimeZone(deal.getObject("Reservation").getTime("Date"), "yyyy-MM-dd", "GMT+8"));
		findViewById(R.id.submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// While a send is pending, taps are ignored. Both callbacks clear the field again.
		if (request == null) {
			request = BasicMApiRequest.mapiPost("https://app.t.example/sendtripticketmsggn.bin", "token", accountService().token(), "orderid",
					String.valueOf(getIntParam("orderid")), "phone", ((EditText) findViewById(R.id.phone)).getText().toString());
			mapiService().exec(request, this);
			showProgressDialog("正在发送...");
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
		request = null;
		dismissProgressDialog();
		Toast.makeText(this, ((DPObject) resp.result()).getString("Content"), Toast.LENGTH_SHORT).show();
		finish();
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		// Clearing the field without closing lets the user correct the number and tap submit
		// again.
		request = null;
		dismissProgressDialog();
		Toast.makeText(this, resp.message().content(), Toast.LENGTH_SHORT).show();
	}
}
