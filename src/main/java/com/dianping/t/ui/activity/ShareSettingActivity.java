/*
 * Settings screen with six social-account rows, where a checked row means that account is bound.
 * When logged out, a tap starts login. A tap on an unchecked row opens a bind screen for a result.
 * A successful result checks the row and ORs that account's bit into the stored feed flag. A tap
 * on a checked row asks for confirmation, then posts an unbind request; success toggles the row
 * and flips the bit. Throughout, bit i of a flag or of the disable mask belongs to row i of
 * mViewList.
 */
package com.dianping.t.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.util.SnsHelper;
import com.dianping.t.widget.DoubleLineCheckView;
import com.dianping.util.Log;

import java.util.ArrayList;

public class ShareSettingActivity extends BaseActivity implements View.OnClickListener {
	// 日志tag
	private final String TAG = ShareSettingActivity.class.getSimpleName();

	/**
	 * Rows are kept in the order sina, kaixin001, qq_weibo, renren, zhifubao, qq_number. Position
	 * i matches flag bit 1 << i, and onActivityResult uses these fixed positions.
	 */
	private ArrayList<DoubleLineCheckView> mViewList = new ArrayList<DoubleLineCheckView>();
	private ArrayList<View> mDividerViewList = new ArrayList<View>();

	/**
	 * Each account owns one bit, and each value equals 1 << its row index. For example,
	 * RENREN_FEED 8 is 1 << 3, which is row 3.
	 */
	public static final int SINA_FEED = 1;
	public static final int KAIXIN001_FEED = 2;
	public static final int QQ_FEED = 4;
	public static final int RENREN_FEED = 8; // 人人
	public static final int ZHIFUBAO_FEED = 16; // 支付宝
	public static final int QQ_NUMBER_FEED = 32;// Q账号

	/**
	 * These request codes are passed to startActivityForResult and mapped back to rows in
	 * onActivityResult.
	 */
	public static final int SINA_REQUEST = 1001;
	public static final int KAIXIN001_REQUEST = 1002;
	public static final int QQ_REQUEST = 1003;
	public static final int RENREN_REQUEST = 1004; // 人人
	public static final int ZHIFUBAO_REQUEST = 1005; // 支付宝
	public static final int QQ_NUMBER_REQUEST = 1006; // Q账号

	public static final String OAUTH_TOKEN_SEPARATOR = "|";

	private MApiRequest unbindReq;

	@SuppressLint({ "NewApi", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_setting);

		updateAcount();
	}

	@Override
	protected void onUpdateAccount() {
		// This fills mViewList and attaches the click listener to each row. Clicks and bind
		// results depend on it having run, because the initial list is empty.
		setupSnsItemView();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sina:
		case R.id.kaixin001:
		case R.id.renren:
		case R.id.qq_weibo:
		case R.id.zhifubao:
		case R.id.qq_number:

			if (!isLogined()) {
				accountService().login(this);
			} else {
				DoubleLineCheckView doubleLineCheckView = (DoubleLineCheckView) v;
				// isChecked is read before any change, so it gives the current binding state:
				// checked leads to the unbind dialog and unchecked to binding.
				boolean isBind = doubleLineCheckView.isChecked();
				int snsItemId = doubleLineCheckView.getId();
				if (isBind) {// 如果是解除绑定向用户再次确定
					if (R.id.sina == snsItemId) {
						showUnbindSnsDialog("新浪微博", SINA_FEED, doubleLineCheckView);
					} else if (R.id.kaixin001 == snsItemId) {
						showUnbindSnsDialog("开心网", KAIXIN001_FEED, doubleLineCheckView);
					} else if (R.id.qq_weibo == snsItemId) {
						showUnbindSnsDialog("腾讯微博", QQ_FEED, doubleLineCheckView);
					} else if (R.id.renren == snsItemId) {
						showUnbindSnsDialog("人人网", RENREN_FEED, doubleLineCheckView);
					} else if (R.id.zhifubao == snsItemId) {
						showUnbindSnsDialog("支付宝", ZHIFUBAO_FEED, doubleLineCheckView);
					} else if (R.id.qq_number == snsItemId) {
						showUnbindSnsDialog("QQ帐号", QQ_NUMBER_FEED, doubleLineCheckView);
					}
				} else {
					this.bindSns(snsItemId);
				}

			}
			break;
		default:
			break;
		}
	}

	private void bindSns(int snsItemId) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://thirdlogin"));
		intent.putExtra("mode", 1);
		// This stays -1 for an unknown view id, and then no activity is started.
		int requestCode = -1;

		switch (snsItemId) {
		case R.id.kaixin001:
			intent.putExtra("type", ShareSettingActivity.KAIXIN001_FEED);
			intent.putExtra("title", "开心网绑定");
			requestCode = ShareSettingActivity.KAIXIN001_REQUEST;
			break;
		case R.id.sina:
			intent.putExtra("type", ShareSettingActivity.SINA_FEED);
			intent.putExtra("title", "新浪微博绑定");
			requestCode = ShareSettingActivity.SINA_REQUEST;
			break;
		case R.id.qq_weibo:
			intent.putExtra("type", ShareSettingActivity.QQ_FEED);
			intent.putExtra("title", "QQ微博绑定");
			requestCode = ShareSettingActivity.QQ_REQUEST;
			break;
		case R.id.renren:
			intent.putExtra("type", ShareSettingActivity.RENREN_FEED);
			intent.putExtra("title", "人人网绑定");
			requestCode = ShareSettingActivity.RENREN_REQUEST;
			break;
		case R.id.zhifubao:
			intent.putExtra("type", ShareSettingActivity.ZHIFUBAO_FEED);
			intent.putExtra("title", "支付宝绑定");
			requestCode = ShareSettingActivity.ZHIFUBAO_REQUEST;
			break;
		case R.id.qq_number:
			intent.putExtra("type", ShareSettingActivity.QQ_NUMBER_FEED);
			intent.putExtra("title", "QQ账号绑定");
			requestCode = ShareSettingActivity.QQ_NUMBER_REQUEST;
			break;
		}
		if (requestCode > 0) {
			startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 未登录时不处理
		if (!isLogined()) {
			return;
		}

		int oldFlag = 0, newFlag = 0;
		if (isLogined()) {
			// The account's flag and the locally stored flag are combined. For example, 1 | 8
			// gives 9, and binding qq_number then stores 9 | 32 = 41.
			oldFlag = getAccount().feedFlag()
					| SnsHelper.instance(getApplicationContext()).getFeedFlag();
		}

		if (Activity.RESULT_OK == resultCode) {
			Log.i(TAG, "onActivityResult requestCode: " + requestCode);

			if (ShareSettingActivity.SINA_REQUEST == requestCode) {
				// This index must match the row order built in setupSnsItemView.
				mViewList.get(0).setChecked(true);
				newFlag = oldFlag | ShareSettingActivity.SINA_FEED;
				SnsHelper.updateFeedFlag(this.preferences(), newFlag);
			} else if (ShareSettingActivity.KAIXIN001_REQUEST == requestCode) {
				mViewList.get(1).setChecked(true);
				newFlag = oldFlag | ShareSettingActivity.KAIXIN001_FEED;
				SnsHelper.updateFeedFlag(this.preferences(), newFlag);
			} else if (ShareSettingActivity.QQ_REQUEST == requestCode) {
				mViewList.get(2).setChecked(true);
				newFlag = oldFlag | ShareSettingActivity.QQ_FEED;
				SnsHelper.updateFeedFlag(this.preferences(), newFlag);
			} else if (ShareSettingActivity.RENREN_REQUEST == requestCode) {
				mViewList.get(3).setChecked(true);
				newFlag = oldFlag | ShareSettingActivity.RENREN_FEED;
				SnsHelper.updateFeedFlag(this.preferences(), newFlag);
			} else if (ShareSettingActivity.ZHIFUBAO_REQUEST == requestCode) {
				mViewList.get(4).setChecked(true);
				newFlag = oldFlag | ShareSettingActivity.ZHIFUBAO_FEED;
				SnsHelper.updateFeedFlag(this.preferences(), newFlag);
			} else if (ShareSettingActivity.QQ_NUMBER_REQUEST == requestCode) {
				mViewList.get(5).setChecked(true);
				newFlag = oldFlag | ShareSettingActivity.QQ_NUMBER_FEED;
				SnsHelper.updateFeedFlag(this.preferences(), newFlag);
			}
		}
	}

	@Override
	public void onAccountSwitched(UserProfile user) {
		super.onAccountSwitched(user);
		// A null user leaves the rows and stored flag as they are.
		if (user != null) {
			updateSnsItemCheck(user.feedFlag());
			SnsHelper.updateFeedFlag(this.preferences(), user.feedFlag());
		}

	};

	private void setupSnsItemView() {
		mViewList = new ArrayList<DoubleLineCheckView>();
		mViewList.add((DoubleLineCheckView) this.findViewById(R.id.sina));
		mViewList.add((DoubleLineCheckView) this.findViewById(R.id.kaixin001));
		mViewList.add((DoubleLineCheckView) this.findViewById(R.id.qq_weibo));
		mViewList.add((DoubleLineCheckView) this.findViewById(R.id.renren));
		mViewList.add((DoubleLineCheckView) this.findViewById(R.id.zhifubao));
		mViewList.add((DoubleLineCheckView) this.findViewById(R.id.qq_number));

		// Rows whose bit is set are hidden. QQ_FEED and ZHIFUBAO_FEED are always added, so a
		// config value of 1 gives 1 | 4 | 16 = 21, which hides rows 0, 2 and 4.
		int disableSns = configService().getRootInt("disableFeed", 0);
		disableSns |= ShareSettingActivity.QQ_FEED|ShareSettingActivity.ZHIFUBAO_FEED;
		
		this.updateSnsItemVisible(disableSns);

		int oldFlag = 0;
		if (isLogined())
			oldFlag = getAccount().feedFlag()
					| SnsHelper.instance(getApplicationContext()).getFeedFlag();
		updateSnsItemCheck(oldFlag);
	}

	private void updateSnsItemVisible(int disableSns) {
		if (mViewList != null) {
			for (int i = 0; i < mViewList.size(); i++) {
				DoubleLineCheckView item = mViewList.get(i);
				// Hidden rows use GONE, so they also take no space in the layout.
				boolean visible = ((1 << i) & disableSns) == 0;
				item.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}

	private void updateSnsItemCheck(int oldFlag) {
		if (mViewList != null) {

			// When the preference is absent this defaults to 15, the low four bits. Here it is
			// only logged next to the flag.
			int syncMask = 15;
			if (preferences().contains("syncMask")) {
				syncMask = preferences().getInt("syncMask", 0);
			}

			Log.i(TAG, "updateListCheckes feedFlag : " + Integer.toBinaryString(oldFlag));
			Log.i(TAG, "updateListCheckes syncMask : " + Integer.toBinaryString(syncMask));

			for (int i = 0; i < mViewList.size(); i++) {
				DoubleLineCheckView item = mViewList.get(i);
				// For example, a flag of 9 (binary 1001) checks rows 0 and 3 and clears the
				// others.
				item.setChecked(((1 << i) & oldFlag) != 0);
				item.setMyOnClickListener(this);
			}

		}
	}

	private void showUnbindSnsDialog(final String thirdTitle, final int feedType,
			final DoubleLineCheckView cb) {
		AlertDialog dlg = new AlertDialog.Builder(this).setTitle("解除绑定")
				.setMessage("确定解除示例帐号与" + thirdTitle + "的关联吗？（下次启动需重新配置帐号）")
				.setPositiveButton("解除", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// An unbind still in flight is aborted first, so at most one request is
						// tracked.
						if (unbindReq != null) {
							mapiService().abort(unbindReq, null, true);
						}
						unbindReq = BasicMApiRequest
								.mapiPost("https://app.t.example/unbindthirdgn.bin?feedtype="
										+ String.valueOf(feedType), "token",
										accountService().token());
						mapiService().exec(unbindReq, new RequestHandler<MApiRequest, MApiResponse>() {
							@Override
							public void onRequestStart(MApiRequest request) {
							}

							@Override
							public void onRequestProgress(MApiRequest request, int so_far, int total) {
							}

							@Override
							public void onRequestFinish(MApiRequest request,
									MApiResponse response) {
								// Responses for any request other than the current unbindReq, or
								// without a DPObject result, are ignored.
								if (request == unbindReq
										&& response.result() instanceof DPObject) {
									dismissDialog();
									DPObject result = (DPObject) response.result();
									if (isDPObjectof(response.result(), "SuccessMsg")) {
										cb.toggle();
										int oldFlag = 0;
										if (isLogined()) {
											oldFlag = getAccount().feedFlag()
													| SnsHelper.instance(
															getApplicationContext()).getFeedFlag();
										}
										// XOR flips the account's bit. For example, 9 ^ 8 gives 1,
										// which unbinds renren and keeps sina.
										SnsHelper.updateFeedFlag(preferences(), oldFlag ^ feedType);
									}

									// The server's Content text is shown whether the result was
									// SuccessMsg or not.
									Toast.makeText(ShareSettingActivity.this,
											result.getString("Content"), Toast.LENGTH_LONG).show();
									unbindReq = null;
								}
							}

							@Override
							public void onRequestFailed(MApiRequest request, MApiResponse response) {
								dismissDialog();
								Toast.makeText(ShareSettingActivity.this,
										response.message().content(), Toast.LENGTH_LONG).show();
								// Clearing the field lets the next confirmation start without
								// aborting anything.
								unbindReq = null;
							}
						});
						// The progress dialog opens after the request is queued, and both the
						// finish and failure callbacks close it.
						showProgressDialog("正在解除，请稍候...");
						statisticsEvent("setting", "setting_more_sns_close", "", 0);
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).create();
		dlg.show();
	}

}
