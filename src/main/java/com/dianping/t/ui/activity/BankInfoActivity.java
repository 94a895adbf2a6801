/*
 * Shows a bound bank card and lets the user close one-click payment or switch to another card. The
 * card comes from the "bindinfo" extra and the entry point from "from"; if either is missing, the
 * screen closes. Both buttons confirm in a dialog, then unbind posts one unbind request, tracked
 * in unbindRequest so only one runs at a time. On success a plain unbind shows a toast and
 * navigates two seconds later through the handler, while a switch opens the bank list for a
 * result; any result for that request code finishes this screen.
 */
package com.dianping.t.ui.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.util.Log;

/**
 * 银行卡信息界面
 * 
 */
public class BankInfoActivity extends BaseActivity implements OnClickListener, RequestHandler<MApiRequest, MApiResponse> {

	private static final String TAG = BankInfoActivity.class.getSimpleName();
	/**
	 * Matched in onActivityResult to finish after the bank list returns.
	 */
	private final int REBIND_BANKLIST_REQUEST_CODE = 0x00000000FF01;

	private DPObject dpBindInfo;
	/**
	 * A value of "verify", in any case, sends the user to the more screen instead of simply
	 * closing.
	 */
	private String from;

	/**
	 * Non-null only while a request is in flight; cleared on finish, on failure and on dialog
	 * cancel.
	 */
	private MApiRequest unbindRequest;
	/**
	 * Set per request; picks the success path and the failure message.
	 */
	private boolean isChangeBind;

	/**
	 * 创建完成调用方法
	 * 
	 * @param savedInstanceState 保存的实例状态
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bank_info_layout);

		dpBindInfo = (DPObject) getIntent().getParcelableExtra("bindinfo");
		from = getIntent().getStringExtra("from");
		if (dpBindInfo == null || TextUtils.isEmpty(from)) {
			finish();
			return;
		}

		findViewById(R.id.btn_unbind).setOnClickListener(this);
		findViewById(R.id.btn_change_bind).setOnClickListener(this);

		updateView();
	}

	/**
	 * 返回调用方法
	 * 
	 * @return 返回
	 */
	@Override
	public boolean onGoBack() {
		// The more screen is started with CLEAR_TOP, and the default back handling still runs
		// afterward.
		if ("verify".equalsIgnoreCase(from)) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://more"));
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		return super.onGoBack();
	}

	/**
	 * 结果返回调用方法
	 * 
	 * @param requestCode 请求码
	 * @param resultCode 结果码
	 * @param data 数据
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The result code is ignored; returning from the bank list for any reason ends this screen
		// with result 0.
		if (requestCode == REBIND_BANKLIST_REQUEST_CODE) {
			setResult(0);
			finish();
		}
	}

	/** 更新视图 */
	private void updateView() {
		((TextView) findViewById(R.id.bank_card_no)).setText(dpBindInfo.getString("CardNo"));
		((TextView) findViewById(R.id.user_name)).setText(dpBindInfo.getString("Name"));
		((TextView) findViewById(R.id.user_identity)).setText(dpBindInfo.getString("Identity"));
		((TextView) findViewById(R.id.user_mobile)).setText(dpBindInfo.getString("Mobile"));
	}

	/**
	 * 解绑
	 * 
	 * @param isChange 需要改变
	 */
	private void unbind(boolean isChange) {
		// A second confirm while a request runs is ignored, so isChangeBind keeps the value of the
		// request in flight.
		if (unbindRequest != null) {
			Log.i(TAG, "unbindRequest is running");
		} else {
			this.isChangeBind = isChange;

			unbindRequest = BasicMApiRequest.mapiPost("https://app.example/unbindbankgn.bin", "token",
					accountService().token(), "externalsignno", dpBindInfo.getString("SignNo"));
			mapiService().exec(unbindRequest, this);

			showProgressDialog("正在解绑一键支付...");
		}
	}

	/** 进度对话框取消 */
	@Override
	protected void onProgressDialogCancel() {
		super.onProgressDialogCancel();

		// Aborting and clearing the field lets the user try again.
		if (unbindRequest != null) {
			mapiService().abort(unbindRequest, this, true);
			unbindRequest = null;
		}
	}

	/**
	 * 请求开始
	 * 
	 * @param request 请求
	 */
	@Override
	public void onRequestStart(MApiRequest request) {

	}

	/**
	 * 请求中
	 * 
	 * @param request 请求
	 * @param count 已完成字节
	 * @param total 共需完成字节
	 */
	@Override
	public void onRequestProgress(MApiRequest request, int count, int total) {

	}

	/**
	 * 跳转到绑定列表
	 * 
	 * @param request 请求
	 * @param response 响应
	 */
	@Override
	public void onRequestFinish(MApiRequest request, MApiResponse response) {
		dismissProgressDialog();
		unbindRequest = null;

		// Only a DPObject result counts as success; any other result just dismisses the dialog
		// with no message.
		if (response.result() instanceof DPObject) {
			if (!isChangeBind) {
				Toast.makeText(this, "银行卡一键支付已关闭", Toast.LENGTH_SHORT).show();
				// A delay of 2000 ms keeps the toast visible before message 0 navigates away.
				handler.sendEmptyMessageDelayed(0, 2000);
			} else {
				Intent banklistIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://banklist"));
				Bundle extraBundle = new Bundle();
				extraBundle.putString("from", "account");
				banklistIntent.putExtra("com.dianping.t.ExtraBundle", extraBundle);
				// SINGLE_TOP avoids stacking a second bank list if one is already on top; the
				// extra bundle marks the request as coming from account.
				banklistIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivityForResult(banklistIntent, REBIND_BANKLIST_REQUEST_CODE);
			}
		}
	}

	/**
	 * 提示
	 * 
	 * @param request 请求
	 * @param response 响应
	 */
	@Override
	public void onRequestFailed(MApiRequest request, MApiResponse response) {
		dismissProgressDialog();
		unbindRequest = null;
		if (isChangeBind) {
			Toast.makeText(this, "银行卡一键支付换绑失败，请重试", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "银行卡一键支付关闭失败，请重试", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onDestroy() {
		// Removes a pending message 0 so a delayed navigation cannot run after destroy.
		handler.removeMessages(0);
		super.onDestroy();
	}

	/**
	 * 跳转
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if ("verify".equalsIgnoreCase(from)) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://more"));
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				} else {
					finish();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 点击调用方法
	 * 
	 * @param v 点击对象
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_unbind:
			statisticsEvent("oneclick", "oneclick_close", "", 0);
			// The event is logged on tap; unbind only runs if the dialog's confirm listener fires.
			showAlertDialog("确定要关闭银行卡一键支付?(下次开通需要重新绑定银行卡)", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					unbind(false);
				}
			});
			break;
		case R.id.btn_change_bind:
			statisticsEvent("oneclick", "oneclick_change_more", "", 0);
			showAlertDialog("确定要换绑其他银行卡?(一旦确定,您当前的银行卡将解除绑定)", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					unbind(true);
				}
			});
			break;
		default:
			break;
		}
	}
}
