package com.dianping.t.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.dianping.app.Environment;
import com.dianping.app.UpdateService;
import com.dianping.t.R;
import com.dianping.util.Log;

/**
 * 关于界面
 * 
 */
public class AboutActivity extends BaseActivity implements OnClickListener {

	/** 日志标签 */
	private static final String TAG = AboutActivity.class.getSimpleName();

	TextView appVersion;
	TextView updateTip;
	TextView serviceTip;
	TextView rightsTip;
	Button btnUpdate;

	/**
	 * Tap and shake counters share one threshold check and are never reset, so the two gestures
	 * can be spread over the whole life of the activity.
	 */
	private int clickCount;
	private int shakeCount;

	/**
	 * Set just before the receiver is registered; the headset window is measured from it.
	 */
	long startMills;

	/**
	 * Snapshot of the debug flag; the receiver sets it to true so its reveal runs at most once.
	 */
	Boolean isDebug;

	private String jenkinsNumber = "JENKINS_BUILDNUM";

	/**
	 * 创建完成调用方法
	 * 
	 * @param savedInstanceState 保存的实例状态
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.about_us);
		appVersion = (TextView) findViewById(R.id.app_version);
		updateTip = (TextView) findViewById(R.id.update_tips);
		serviceTip = (TextView) findViewById(R.id.service_tip);
		rightsTip = (TextView) findViewById(R.id.rights_tip);
		btnUpdate = (Button) findViewById(R.id.btn_update);

		serviceTip.setOnClickListener(this);
		rightsTip.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);
		appVersion.setText("软件版本 " + Environment.version());
		String versionName = configService().getRootString("versionName", "");
		String versionNote = configService().getRootString("versionNote", "");
		// Static flag read once here; if it is false when the screen is created, the button stays
		// disabled.
		if (UpdateService.hasNewUpdate) {
			btnUpdate.setText("可升级到 " + versionName);
			updateTip.setVisibility(View.VISIBLE);
			if (!TextUtils.isEmpty(versionNote)) {
				updateTip.setText(versionNote);
			} else {
				updateTip.setText("有最新版本" + (versionName == null ? "" : "v" + versionName) + "可用，请升级");
			}
		} else {
			btnUpdate.setEnabled(false);
			btnUpdate.setText("当前是最新版本");
		}

		IntentFilter i = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		startMills = System.currentTimeMillis();
		registerReceiver(receiver, i);

		isDebug = Environment.isDebug();
		debugSwitch();
	}

	/**
	 * 恢复调用方法
	 */
	@Override
	protected void onResume() {
		try {
			// mShaker is created in debugSwitch during onCreate; any failure resuming it is
			// ignored.
			if (mShaker != null) {// 启动震动监听
				mShaker.resume();
			}
		} catch (Exception e) {

		}

		// 只在Debug版本开放入口
		if (Environment.isDebug()) {
			// Runs on every resume, so a button revealed by taps and shakes in a non-debug build
			// is hidden again when the screen next resumes.
			findViewById(R.id.debug_switch).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.debug_switch).setVisibility(View.GONE);
		}

		super.onResume();
	}

	/**
	 * 暂停调用方法
	 */
	@Override
	protected void onPause() {
		try {
			if (mShaker != null) {// 停止震动监听
				mShaker.pause();
			}
		} catch (Exception e) {

		}

		super.onPause();
	}

	/**
	 * 点击调用方法
	 * 
	 * @param v 点击对象
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_update:
			statisticsEvent("setting", "setting_update", "", 0);
			launchUpdate();
			break;

		case R.id.service_tip:
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.api.example/tos.html"));
			startActivity(it);
			break;

		case R.id.rights_tip:
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://m.api.example/disclaimers.html"));
			startActivity(intent);
			break;
		default:
			break;
		}
	}

	/**
	 * 销毁调用方法
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(receiver);
	}

	/** 广播接受者 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
				// A state of 1 means a headset was plugged in; a missing extra reads as 0 and is
				// ignored.
				int state = intent.getIntExtra("state", 0);
				if (state == 1) {
					// Example: a plug 3000 ms after onCreate falls inside the 1000 to 6000 ms
					// window and takes effect, while one at 500 ms or 7000 ms does nothing.
					if ((System.currentTimeMillis() - startMills) > 1000
							&& (System.currentTimeMillis() - startMills) < 6000) {
						// The log level changes even in a non-debug build; only the button reveal
						// below needs the debug check.
						com.dianping.util.Log.LEVEL = 2;
						if (!isDebug && Environment.isDebug()) {
							isDebug = true;
							findViewById(R.id.debug_switch).setVisibility(View.VISIBLE);
						}
					}
				}
			}
		}
	};

	/**
	 * 启动更新
	 */
	public void launchUpdate() {
		String url = configService().getRootString("url", null);
		// A missing url makes the update button do nothing.
		if (url != null) {
			// An .apk url is downloaded by UpdateService with the config versionCode, or 0 if
			// absent; any other url opens in a viewer, and a failure to start it is ignored.
			if (url.endsWith(".apk")) {
				int newestVersionCode = configService().getRootInt("versionCode", 0);
				UpdateService.serviceStart(this, url, newestVersionCode);
			} else {
				try {
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				} catch (Exception e) {

				}
			}
		}
	}

	/**
	 * debug开关
	 */
	private void debugSwitch() {
		((Button) findViewById(R.id.debug_switch)).setText("Jenkins #" + jenkinsNumber);

		findViewById(R.id.debug_switch).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent debugIntent = new Intent("com.dianping.t.action.DEBUGPANEL");
				startActivity(debugIntent);
			}
		});

		// 点击版权信息
		findViewById(R.id.copy_right).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "clickCount=" + (++clickCount));
				// Example: five taps then two shakes reveal the button on the second shake,
				// through the same check in onShake.
				if (clickCount >= 5 && shakeCount >= 2) {
					com.dianping.util.Log.LEVEL = 2;
					findViewById(R.id.debug_switch).setVisibility(View.VISIBLE);
				}
			}
		});

		// 摇一摇
		mShaker = new ShakeListenerHelper(this);
		mShaker.setOnShakeListener(new ShakeListenerHelper.OnShakeListener() {
			@Override
			public void onShake() {
				Log.i(TAG, "shakeCount=" + (++shakeCount));
				if (clickCount >= 5 && shakeCount >= 2) {
					com.dianping.util.Log.LEVEL = 2;
					findViewById(R.id.debug_switch).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	private ShakeListenerHelper mShaker;
}
