/*
 * Demo screen that wires eight buttons to calls on class a, and also calls a whenever the screen
 * is paused or resumed. onCreate sets the layout, stores the activity as context, runs the setup
 * calls on a, then finds the buttons and registers this activity as the click listener for each
 * one. onClick chooses which call to make from the clicked view's id.
 */
package com.dallanex.analysis.demo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dianping.t.R;
import com.dallanex.creditcard.android.a;

public class TestActivity extends Activity implements View.OnClickListener{
	Button btnCities;
	Button btnNewComingToast;
	Button btnRegion;
	Button btnUpompBypayClick;
	Button btnUnionpayKey;
	Button btnErrorMessage;
	Button btnSingleAction;
	Button btnDispatch;
	private Context context;
	/**
	 * Must run after setContentView, because findViewById searches the layout set there; an id not
	 * found in that layout returns null and then throws on setOnClickListener.
	 */
	private void initViews(){
		btnCities = (Button) findViewById(R.raw.cities);
		btnNewComingToast = (Button) findViewById(R.raw.new_coming_toast);
		btnRegion = (Button) findViewById(R.raw.region);
		btnUpompBypayClick = (Button) findViewById(R.raw.upomp_bypay_click);
		btnUnionpayKey = (Button) findViewById(R.raw.unionpay_key);
		btnErrorMessage = (Button) findViewById(R.id.sentClickButton);
		btnSingleAction = (Button) findViewById(R.id.singleAction);
		btnDispatch = (Button) findViewById(R.id.dispatch);
		
		
		btnCities.setOnClickListener(this);
		btnNewComingToast.setOnClickListener(this);
		btnRegion.setOnClickListener(this);
		btnUpompBypayClick.setOnClickListener(this);
		btnUnionpayKey.setOnClickListener(this);
		btnErrorMessage.setOnClickListener(this);
		btnSingleAction.setOnClickListener(this);
		btnDispatch.setOnClickListener(this);
	}
	
	/**
	 * Runs in onCreate before any button is wired, so both setup calls finish before a click can
	 * reach onClick.
	 */
	private void initSdk(){
		a.a(context,"100000_1_1","TerminalId").a();
		a.a("9996");
		 
	}
	/**
	 * Checks the clicked view's id against each button's id in turn; an id that matches none of
	 * them makes no call.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.raw.cities){
			a.a(context, TestActivity.class);
		}else if(v.getId() == R.raw.new_coming_toast){
			a.b(context, TestActivity.class);
		}else if(v.getId() == R.raw.region){
			a.a(context, TestActivity.class, "eventId",false);
		}else if(v.getId() == R.raw.upomp_bypay_click){
			a.a(context, TestActivity.class, "eventId","lable",true);
		}else if(v.getId() == R.raw.unionpay_key){
			a.a(context, "错误信息");
		}else if(v.getId() == R.id.sentClickButton){
			a.b(context, "错误信息",TestActivity.class.getSimpleName());
		}else if(v.getId() == R.id.singleAction){
			a.a(context);
		}else if(v.getId() == R.id.dispatch){
			a.d(context);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_us);
		// context must be assigned before initSdk, which reads it, or a would receive null.
		context = this;
		initSdk();
		initViews();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each pause calls a.c, then a.d, then shows a long toast; onResume mirrors this with a.b
		// in place of a.c.
		a.c(context);
		a.d(context);
		Toast.makeText(context, "Acivity退出", Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		a.b(context);
		a.d(context);
		Toast.makeText(context, "Acivity进入", Toast.LENGTH_LONG).show();
	}
}
