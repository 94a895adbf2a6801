/*
 * Loads the order's reservation once on creation with caching off, then fills the two header texts
 * and a list whose rows are the date strings from Dates. A tap posts the tapped row's string as
 * the date. The two request fields let the callbacks tell the load from the submit by identity.
 * While a submit is pending, further taps are ignored. A successful submit shows the server's
 * Content and closes.
 */
package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.util.Utils;

/**
 * 在线预约 of a ticket order (dptuan://tuanticketreservation?orderid=, or the extra "orderId"): the
 * order's reservation from ticketreservationgn.bin, with the days that may be reserved; the day
 * tapped is reserved (submitticketreservationgn.bin) and the screen closes.
 */
public class TuanTicketReservationActivity extends BaseNovaActivity implements MApiRequestHandler, AdapterView.OnItemClickListener {
	private MApiRequest request;
	private MApiRequest submitRequest;
	private int orderId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tuan_ticket_reservation);
		setTitle("在线预约");
		// The orderId extra is passed as the fallback for the orderid parameter, and 0 is used
		// when the extra is absent too.
		orderId = getIntParam("orderid", getIntent().getIntExtra("orderId", 0));
		((ListView) findViewById(android.R.id.list)).setOnItemClickListener(this);
		request = BasicMApiRequest.mapiGet("https://app.t.example/ticketreservationgn.bin?token=" + accountService().token() + "&orderid=" + orderId,
				CacheType.DISABLED);
		mapiService().exec(request, this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only one submit at a time; the field is cleared in both callbacks.
		if (submitRequest == null) {
			submitRequest = BasicMApiRequest.mapiPost("https://app.t.example/submitticketreservationgn.bin", "token", accountService().token(),
					"orderid", String.valueOf(orderId), "date", (String) parent.getItemAtPosition(position));
			mapiService().exec(submitRequest, this);
			showProgressDialog("正在提交...");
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
		// The same DPObject cast serves both answers: the load's Title, EndDate and Dates, or the
		// submit's Content.
		DPObject result = (DPObject) resp.result();
		// Any answer that does not belong to the load request is handled as the submit's answer.
		if (req == request) {
			request = null;
			((TextView) findViewById(android.R.id.text1)).setText(result.getString("Title"));
			((TextView) findViewById(android.R.id.text2)).setText("请选择预约日期（有效期至" + Utils.formatDate2TimeZone(result.getTime("EndDate"), "yyyy-MM-dd", "GMT+8") + "）");
			((ListView) findViewById(android.R.id.list)).setAdapter(new ArrayAdapter<String>(this, R.layout.simple_list_item_18, android.R.id.text1,
					result.getStringArray("Dates")));
		} else {
			submitRequest = null;
			dismissProgressDialog();
			Toast.makeText(this, result.getString("Content"), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		// Only the submit shows a progress dialog, so only its failure dismisses one. Both fields
		// are cleared whichever request failed, so after a failed submit another row can be
		// tapped.
		if (req == submitRequest)
			dismissProgressDialog();
		request = submitRequest = null;
		Toast.makeText(this, resp.message().content(), Toast.LENGTH_SHORT).show();
	}
}
