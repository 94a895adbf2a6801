/*
 * Shows a splash image, waits, then opens the home screen, opens a city list on first use and
 * closes itself. The image is the SplashManager bitmap or, failing that, a drawable chosen by
 * Environment.source(). When the stored versionCode differs from the installed package's, it may
 * first show a guidance fragment; the delayed message 1 that navigates is posted only once the
 * fragment back stack is empty, and the stored version is updated at that point. It also copies
 * wallet login parameters from the launching intent into AliWallet, starts the location service,
 * and, after navigating, opens a web login screen if AliWallet reports it is authorized.
 */
package com.dianping.t.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.dianping.accountservice.AccountService;
import com.dianping.accountservice.impl.BaseAccountService;
import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.archive.DPObject;
import com.dianping.locationservice.LocationService;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.splashes.SplashManager;
import com.dianping.t.ui.business.AliWallet;
import com.dianping.t.ui.fragment.RookieGuidanceFliperFragment;

import java.lang.reflect.Method;

/**
 * Activity to show welcome UI.
 */
public class SplashScreenActivity extends FragmentActivity {
	/**
	 * Milliseconds between scheduling and handling message 1, which navigates away.
	 */
	public static final int DELAY = 3000;

	private ImageView welcomeImageView;
	private int installedVersion = 0;
	private Bitmap splashBitmap;
	private boolean needShowHelp = true;
	private Handler handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_view);
		
		// Runs first so that AliWallet already holds the intent's values when aliLogin runs in the
		// handler.
		parseAlipayParams();

		welcomeImageView = (ImageView) this.findViewById(R.id.welcome);
		splashBitmap = SplashManager.instance(this).getSplashImage();

		if (splashBitmap != null) {
			welcomeImageView.setImageBitmap(splashBitmap);
		} else {
			// Used only when there is no splash bitmap; any other source keeps the layout's
			// default image.
			if ("om_sd_360sz".equalsIgnoreCase(Environment.source())) {
				welcomeImageView.setImageResource(R.drawable.welcome_360);
			} else if ("om_sd_baidusz".equalsIgnoreCase(Environment.source())) {
				welcomeImageView.setImageResource(R.drawable.welcome_baidu);
			} else if ("om_sd_yingyongbao".equalsIgnoreCase(Environment
					.source())) {
				welcomeImageView.setImageResource(R.drawable.welcome_yyb);
			} else if ("om_sd_91zs".equalsIgnoreCase(Environment.source())) {
				welcomeImageView.setImageResource(R.drawable.welcome_91);
			} 
		}

		// Fades in from 20% to full opacity over 1.8 seconds, which is shorter than DELAY.
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.2F, 1.0F);
		alphaAnimation.setDuration(1800L);
		welcomeImageView.startAnimation(alphaAnimation);

		// The version recorded on the last run; it is 0 if it was never stored.
		installedVersion = preferences().getInt("versionCode", 0);

		// The final alias lets the back stack listener post to the handler; the field lets
		// onDestroy remove pending messages.
		final Handler h = handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				if (msg.what == 1) {
					Intent main = new Intent(Intent.ACTION_VIEW,
							Uri.parse("dptuan://home"));
					main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(main);

					// 首启城市列表
					boolean isSelectedCity = preferences().getBoolean(
							"is_city_selected", false);
					if (!isSelectedCity) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri
								.parse("dptuan://citylist")));

						preferences().edit()
								.putBoolean("is_city_selected", true).commit();
					}

					// Calls overridePendingTransition by reflection; any failure is ignored, and
					// the default transition is kept.
					try {
						Method m = Activity.class
								.getDeclaredMethod(
										"overridePendingTransition",
										new Class[] { Integer.TYPE,
												Integer.TYPE });
						m.invoke(SplashScreenActivity.this, new Object[] {
								Integer.valueOf(R.anim.splash_screen_fade),
								Integer.valueOf(R.anim.splash_screen_hold) });
					} catch (Exception e) {
					}
					finish();
					// Drops any other pending message 1, so navigation runs only once.
					removeMessages(1);

					// Runs after finish(), and the login intent it starts carries
					// FLAG_ACTIVITY_NEW_TASK.
					aliLogin();
				}
			}
		};

		int currentVersion = 0;

		try {
			currentVersion = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// True when the package versionCode is at most Environment.versionCode(); for example, 50
		// against 50 gives true.
		needShowHelp = currentVersion <= Environment.versionCode() ? true
				: false;

		if (installedVersion != currentVersion) {
			if (needShowHelp) {
				RookieGuidanceFliperFragment.newInstance(this, new int[] {
						R.drawable.version_help_1, R.drawable.version_help_2,
						R.drawable.version_help_3 });

				// The listener fires on every back stack change; it acts only when the count
				// reaches 0, recording the version and scheduling navigation.
				this.getSupportFragmentManager().addOnBackStackChangedListener(
						new FragmentManager.OnBackStackChangedListener() {
							@Override
							public void onBackStackChanged() {
								if (SplashScreenActivity.this
										.getSupportFragmentManager()
										.getBackStackEntryCount() == 0) {
									updateVersionCode();
									h.sendEmptyMessageDelayed(1, DELAY);
								}
							}
						});
			} else {
				updateVersionCode();
				h.sendEmptyMessageDelayed(1, DELAY);
			}
		} else {
			// The version is unchanged, so no guidance is shown and navigation is simply
			// scheduled.
			h.sendEmptyMessageDelayed(1, DELAY);
		}

		// 开始定位
		startLocation();
	}

	@Override
	protected void onDestroy() {
		// Removes pending navigation so that no screens are launched after destroy.
		if (handler != null) {
			handler.removeMessages(1);
		}
		super.onDestroy();
	}

	/**
	 * Writes the installed versionCode only if it differs; a lookup failure leaves it at 0.
	 */
	private void updateVersionCode() {
		int newVersionCode = 0;
		try {
			newVersionCode = this.getPackageManager().getPackageInfo(
					SplashScreenActivity.this.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}

		int versionCode = preferences().getInt("versionCode", 0);
		if (newVersionCode != versionCode) {
			preferences().edit().putInt("versionCode", newVersionCode).commit();
		}
	}

	/**
	 * A private preferences file named after the package.
	 */
	private SharedPreferences preferences() {
		return getSharedPreferences(getPackageName(),
				Context.MODE_PRIVATE);
	}

	private void startLocation() {
		LocationService locationService = (LocationService) DPApplication
				.instance().getService("location");
		if (locationService != null) {
			locationService.start();
		}
	}
	
	/**
	 * Missing extras come back as null, and init receives the object in any case.
	 */
	private void parseAlipayParams(){
		String userId = getIntent().getStringExtra("alipay_user_id");
		String authCode = getIntent().getStringExtra("auth_code");
		String appId = getIntent().getStringExtra("app_id");
		String version = getIntent().getStringExtra("version");
		String clientVersion = getIntent().getStringExtra("alipay_client_version");
		
		DPObject dpWallet = new DPObject("AliWallet").edit()
				.putString("UserId", userId).putString("AuthCode", authCode)
				.putString("AppId", appId).putString("Version", version)
				.putString("ClientVersion", clientVersion).generate();
		AliWallet.instance().init(dpWallet);
	}
	
	private void aliLogin(){
		// The params look like "code=…&userid=…", with alipayversion and token added only when
		// they are non-empty.
		if (AliWallet.instance().authorized()) {
			StringBuilder params = new StringBuilder();
			params.append("code=").append(AliWallet.instance().authCode());
			params.append("&userid=").append(AliWallet.instance().userId());

			if(!TextUtils.isEmpty(AliWallet.instance().clientVersion())){
				params.append("&alipayversion=").append(AliWallet.instance().clientVersion());
			}
			
			DPObject userProfile = getUserProfile();
			// NewToken is present only when the account service is a BaseAccountService.
			String token = userProfile == null ? null : userProfile.getString("NewToken");
			if(!TextUtils.isEmpty(token)){
				params.append("&token=").append(token);
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("dptuan://loginweb?url=http://m.example/login/app/alipay"));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("_params", params.toString());
			intent.putExtra("isalipay", true);
			startActivity(intent);
			DPApplication.instance().statisticsEvent("tuan", "tuan_alipay", "", 0);
		}
	}
	
	/** 获取用户profile */
	public DPObject getUserProfile() {
		DPObject userProfile = null;
		AccountService accountService = DPApplication.instance()
				.accountService();
		userProfile = accountService.profile();
		if (userProfile != null) {
			// Any exception from the token lookups or from decoding makes the method return null
			// instead of a partly built profile.
			try {
				String token = accountService.token();
				if (token != null) {
					userProfile = userProfile.edit()
							.putString("Token", token).generate();
				}

				if (accountService instanceof BaseAccountService) {
					String newToken = ((BaseAccountService) accountService)
							.newToken();
					userProfile = userProfile.edit()
							.putString("NewToken", newToken).generate();
				}
				userProfile.decodeToObject(UserProfile.DECODER);
			} catch (Exception e) {
				userProfile = null;
			}
		}

		return userProfile;
	}
}
