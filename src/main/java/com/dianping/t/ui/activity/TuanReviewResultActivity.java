package com.dianping.t.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

/**
 * A posted review's result (dptuan://tuanreviewresult): the deal's title ("dealtitle") as the
 * screen's title, and the server's message ("successmsg").
 */
public class TuanReviewResultActivity extends BaseNovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getStringParam("dealtitle"));
		TextView message = new TextView(this);
		message.setText(getStringParam("successmsg"));
		setContentView(message);
	}
}
