/*
 * Base for the screens that extend it: it connects each one to the account and location services
 * and gives subclasses empty hooks to override. onCreate registers for account events, onResume
 * and onPause attach and detach the location listener, and onDestroy unregisters and closes
 * dialogs before setting isDestoryed, which later guards dialog and login calls. Dialogs live in
 * three slots (progressDialog, the managed message dialog and alertDialog), and showing a new one
 * first dismisses what is in its slot. finish can launch follow-up activities, and
 * dispatchTouchEvent turns a quick horizontal drag into swipeLeft or swipeRight.
 */
package com.dianping.t.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.accountservice.AccountListener;
import com.dianping.accountservice.AccountService;
import com.dianping.accountservice.LoginResultListener;
import com.dianping.accountservice.impl.BaseAccountService;
import com.dianping.app.DPActivity;
import com.dianping.app.DPFragment;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.cache.CacheService;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.Location;
import com.dianping.model.SimpleMsg;
import com.dianping.t.model.UserProfile;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.BeautifulProgressDialog;
import com.dianping.util.Log;

import java.net.URISyntaxException;

@SuppressLint("NewApi")
public class BaseActivity extends DPActivity implements AccountListener,
		LoginResultListener, LocationListener {

	public static final String DEFAULT_API_DOMAIN = "https://app.t.dianping.com/";
	public static final String DEFAULT_PAY_API_DOMAIN = "http://api.p.dianping.com/";

	/**
	 * Values stored in managedDialogId; 0 means no managed dialog is tracked.
	 */
	protected static final int DLG_LOGIN = 0xFA10;
	protected static final int DLG_SIGNUP = 0xFA11;
	protected static final int DLG_MESSAGE = 0xFA06;

	public static final int RESULT_LOGIN_OK = 0xFA21;
	public static final int RESULT_LOGIN_FAILED = 0xFA22;
	public static final int RESULT_LOGIN_CANCEL = 0xFA23;
	public static final int RESULT_PHONE_EXIST = 0xFA24;

	protected String dlgProgressTitle;
	protected SimpleMsg dlgMessage;
	private ProgressDialog progressDialog;
	private ProgressDialog messageDialog;
	protected TextView titleView;
	private Toast mToast;

	/**
	 * Number of pending refresh requests; the refresh action item spins while it is above zero.
	 */
	private int refreshCount;
	/**
	 * Set in onDestroy and checked before showing dialogs or starting login.
	 */
	protected boolean isDestoryed;
	
	/**
	 * onActivityResult matches this against the request code used when the location settings
	 * screen is launched (the same number).
	 */
	private final int LOCATION_REQUEST_CODE = 41524;
	/**
	 * True once the settings screen was opened from the GPS prompt; onResume clears it and retries
	 * startLocate.
	 */
	private boolean isRequestingGps;
	/**
	 * Keeps a second GPS prompt from stacking on one that is already showing; cleared when the
	 * dialog is dismissed.
	 */
	private boolean isRequestingGpsDialogShown;
	/**
	 * Created during construction, so messages run on the main thread: 1 applies refreshCount to
	 * the action bar, 2 rebuilds the options menu.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The count is read when the message arrives, so several quick calls to
				// setRefreshActionItemState settle on the final count.
				if (refreshCount > 0) {
					getActionBarHelper().setRefreshActionItemState(true);
				} else {
					getActionBarHelper().setRefreshActionItemState(false);
				}
				break;
			case 2:
				invalidateOptionsMenu();
				break;
			}
		}
	};

	/**
	 * Holds DLG_MESSAGE while a message dialog from showMessageDialog is tracked, otherwise 0.
	 */
	protected int managedDialogId = 0;
	protected Dialog managedDialog;

	/**
	 * Shared by showAlertDialog and showBeautifulProgressDialog, so showing either dismisses the
	 * other.
	 */
	protected AlertDialog alertDialog;

	@SuppressLint({ "NewApi", "NewApi" })
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with removeListener in onDestroy.
		accountService().addListener(this);

		getSupportFragmentManager().addOnBackStackChangedListener(
				new FragmentManager.OnBackStackChangedListener() {
					@Override
					public void onBackStackChanged() {
						// Each back stack change schedules message 2, so the options menu is
						// rebuilt 300 ms later.
						handler.sendEmptyMessageDelayed(2, 300);
					}
				});
	}

	/**
	 * Before closing, this may start the home screen (when opened from a notification) and then
	 * the intent stored as a URI in the next_redirect_ extra.
	 */
	@Override
	public void finish() {
		if (getIntent().getBooleanExtra("forward_from_notification", false)) {
			Intent i = new Intent(Intent.ACTION_VIEW,
					Uri.parse("dptuan://home"));
			// CLEAR_TOP brings an existing home activity forward and clears the activities above
			// it instead of stacking a new copy.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
		String next_redirect = getIntent().getStringExtra("next_redirect_");
		if (!TextUtils.isEmpty(next_redirect)) {
			try {
				// URI_INTENT_SCHEME parses the full intent description (action, data, extras) from
				// the string.
				Intent redirect = Intent.parseUri(next_redirect,
						Intent.URI_INTENT_SCHEME);
				// Clearing component and selector and removing the URI grant flags makes the
				// parsed intent resolve only by its action, data and categories, without passing
				// URI read or write grants.
				redirect.setComponent(null);
				redirect.setSelector(null);
				redirect.setFlags(redirect.getFlags()
						& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
				startActivity(redirect);
			} catch (URISyntaxException e) {
				Log.e("baseactivity finish ", e.getLocalizedMessage());
			}
		}
		super.finish();
	}

	/**
	 * Delivers any cached location at once, then starts locating if the subclass wants location or
	 * if the user is coming back from the settings screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		locationService().addListener(this);
		Location l = location();
		if (l != null)
			onLocationChanged(locationService());
		if (locationCare())
			startLocate();
		if (isRequestingGps) {
			isRequestingGps = false;
			startLocate();
		}
	}

	/**
	 * Returns null when decoding the service's location throws; every exception is swallowed here.
	 */
	public Location location() {
		Location location = null;
		try {
			location = locationService().location().decodeToObject(
					Location.DECODER);
		} catch (Exception e) {

		}
		return location;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with addListener in onResume, so no location callbacks arrive while paused.
		locationService().removeListener(this);
	}

	/**
	 * A status of zero or below is treated as not running; if start() returns false, the user is
	 * asked to switch location on.
	 */
	public void startLocate() {
		if (locationService().status() <= 0) {
			if (!locationService().start()) {
				requestGpsSwitchOn();
			}
		}
	}

	public void stopLocate() {
	}

	/**
	 * Yes opens the system location settings; No or Back cancels the dialog, which calls
	 * onRequestGpsCanceled.
	 */
	public void requestGpsSwitchOn() {
		if (!isDestoryed && !isRequestingGpsDialogShown) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示");
			builder.setMessage("无法获得您的位置信息，是否打开设置中的位置选项?");
			final Intent i = new Intent(
					Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			builder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								startActivityForResult(i,
										41524);
								// Set only after the launch succeeds, so a device without that
								// settings screen leaves no retry pending.
								isRequestingGps = true;
							} catch (ActivityNotFoundException e) {
							}
						}
					});
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// cancel rather than dismiss, so the cancel listener fires and
							// onRequestGpsCanceled runs.
							dialog.cancel();
						}
					});
			AlertDialog dlg = builder.create();
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onRequestGpsCanceled();
				}
			});
			// Dismiss also follows cancel and the Yes button, so the flag is cleared however the
			// dialog closes.
			dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					isRequestingGpsDialogShown = false;
				}
			});
			isRequestingGpsDialogShown = true;
			dlg.show();
		}
	}
	
	protected void onRequestGpsCanceled() {
	}
	
	protected void onRequestGpsSetting() {
	}
	
	/**
	 * super is called for every request code, including the location one.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == LOCATION_REQUEST_CODE) {
			onRequestGpsSetting();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Subclasses return true to start locating on resume and receive onLocationChanged(int,
	 * Location).
	 */
	public boolean locationCare() {
		return false;
	}

	public void onLocationChanged(int status, Location location) {
	}

	@Override
	@Deprecated
	public void onLocationChanged(LocationService sender) {
		if (locationCare()) {
			onLocationChanged(sender.status(), location());
		}
	}

	/**
	 * Adds the current token to the stored profile and decodes it; null when there is no profile
	 * or decoding throws.
	 */
	public UserProfile getAccount() {
		DPObject obj = accountService().profile();
		if (obj == null)
			return null;
		try {
			String token = accountService().token();
			if (token != null) {
				obj = obj.edit().putString("Token", token).generate();
			}
			return obj.decodeToObject(UserProfile.DECODER);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Like getAccount but returns the raw object with Token and, for BaseAccountService, NewToken;
	 * the decode acts as a check, and if it throws, null is returned.
	 */
	public DPObject getUserProfile() {
		DPObject obj = accountService().profile();
		if (obj == null)
			return null;
		try {
			String token = accountService().token();
			if (token != null) {
				obj = obj.edit().putString("Token", token).generate();
			}

			if (accountService() instanceof BaseAccountService) {
				String newToken = ((BaseAccountService) accountService())
						.newToken();
				obj = obj.edit().putString("NewToken", newToken).generate();
			}

			obj.decodeToObject(UserProfile.DECODER);
		} catch (Exception e) {
			return null;
		}

		return obj;
	}

	/**
	 * Logged in means the account service holds a non-empty token.
	 */
	public boolean isLogined() {
		return !TextUtils.isEmpty(accountService().token());
	}

	/**
	 * Reference counted: true adds one, false subtracts one but never below zero; two starts and
	 * one stop leave 1, so the spinner keeps turning until the second stop.
	 */
	public void setRefreshActionItemState(boolean refresh) {
		if (refresh) {
			refreshCount++;
		} else if (refreshCount > 0) {
			refreshCount--;
		}

		handler.sendEmptyMessageDelayed(1, 100);
	}
	
	@Override
	public View customTitleView() {
		View view = LayoutInflater.from(this).inflate(
				com.dianping.t.R.layout.home_as_up_title_view, null);
		view.findViewById(com.dianping.t.R.id.go_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Utils.hideKeyboard(view);
						// Whatever fragment sits in the content frame must be a DPFragment for
						// this cast.
						DPFragment fragment = (DPFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
						if(fragment != null) {
							// A fragment returning true pops the back stack; with no fragment, the
							// activity's onGoBack returning true finishes it.
							if(fragment.onGoBack()) {
								getSupportFragmentManager().popBackStackImmediate();
							}
						} else {
							if (onGoBack())
								finish();
						}
					}
				});
		titleView = (TextView) view.findViewById(android.R.id.title);
		return view;
	}

	/**
	 * onUpdateAccount runs once on every path: at once when logged out, otherwise after the
	 * uncached profile request finishes (having updated the account service first) or fails.
	 */
	protected void updateAcount() {
		if (!isLogined())
			onUpdateAccount();
		else {
			mapiService().exec(
					BasicMApiRequest.mapiGet(DEFAULT_API_DOMAIN
							+ "usergn.bin?token=" + accountService().token()
							+ "&userid=0", CacheType.DISABLED),
					new RequestHandler<MApiRequest, MApiResponse>() {
						@Override
						public void onRequestStart(MApiRequest req) {

						}

						@Override
						public void onRequestProgress(MApiRequest req,
								int count, int total) {

						}

						@Override
						public void onRequestFinish(MApiRequest req,
								MApiResponse resp) {
							accountService()
									.update((DPObject) resp.result());
							onUpdateAccount();
						}

						@Override
						public void onRequestFailed(MApiRequest req,
								MApiResponse resp) {
							onUpdateAccount();
						}
					});
		}
	}

	protected void onUpdateAccount() {

	}

	@Override
	public void onAccountChanged(AccountService sender) {
		// The profile passed may be null when logged out or when decoding fails.
		onAccountSwitched(getAccount());
	}

	@Override
	public void onProfileChanged(AccountService sender) {
		onAccountInfoChanged(getAccount());
	}

	@Override
	public void onLoginSuccess(AccountService sender) {
		onLogin(true);
	}

	@Override
	public void onLoginCancel(AccountService sender) {
		onLoginCancel();
	}

	public void onAccountSwitched(UserProfile profile) {
	}

	public void onAccountInfoChanged(UserProfile profile) {

	}

	public void onLoginCancel() {

	}

	/**
	 * Called with true on login success; the default does nothing.
	 */
	protected boolean onLogin(boolean result) {
		return false;
	}

	/**
	 * Results arrive later through onLoginSuccess or onLoginCancel.
	 */
	public void gotoLogin() {
		if (!isDestoryed)
			accountService().login(BaseActivity.this);
	}

	public void logout() {
		accountService().logout();
	}

	/**
	 * Swipe state: lastX and lastY hold the touch-down point, and dx and dy the latest absolute
	 * offsets from it.
	 */
	private VelocityTracker mVelocityTracker;
	private float lastX;
	private float lastY;
	private float dx,dy;
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// Outside the main screen, a fast horizontal fling is turned into a swipe action.
		if (this instanceof MainActivity)
			return super.dispatchTouchEvent(ev);
		
		// The tracker is obtained lazily, reused across gestures, and recycled in onDestroy.
		if(mVelocityTracker == null)
			mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(ev);
		
		float x = ev.getX(), y = ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = x;
                lastY = y;
                break;
                
            case MotionEvent.ACTION_MOVE:
            	// Offsets are measured straight from the down point, not summed along the path.
            	dx = Math.abs(x - lastX);
            	dy = Math.abs(y - lastY);
            	break;
            	
            case MotionEvent.ACTION_UP:
            	VelocityTracker velocityTracker = mVelocityTracker;  
                // Units of 1000 give pixels per second; a positive velocityX means the finger
                // moved right.
                velocityTracker.computeCurrentVelocity(1000);  
                int velocityX = (int) velocityTracker.getXVelocity();  
            	Log.i("BaseAcitivity", "touch scroll dx = " + dx + " dy = " + dy + " velocityX = " + velocityX);
            	
            	// A swipe needs more than 160 px of horizontal travel and less than 80 px of
            	// vertical travel.
            	if(dx > 160 && dy < 80) {
            		boolean b = false;
            		// Longer drags need less speed: dx 200 needs more than 800 px/s, while dx 350
            		// needs only more than 400 px/s.
            		int v = dx > 300 ? 400 : 800;
            		if(velocityX > v)
            			b = swipeRight(ev);
            		else if(velocityX < -v)
            			b = swipeLeft(ev);
            		// The UP event is consumed only when the swipe handler returns true; otherwise
            		// it reaches the views as usual.
            		if(b)
            			return true;
            	}
                break;

            default:
                break;
        }
        
		return super.dispatchTouchEvent(ev);
	}
	
	/**
	 * The default logs and records a statistics event, then returns false so the touch still
	 * reaches the views.
	 */
	protected boolean swipeLeft(MotionEvent ev) {
		Log.i("BaseAcitivity", "swipeLeft");
		statisticsEvent("operation", "swipeleft", "swipe left", 0);
		return false;
	}

	/**
	 * The default goes back and consumes the touch.
	 */
	protected boolean swipeRight(MotionEvent ev) {
		Log.i("BaseAcitivity", "swipeRight");
		statisticsEvent("operation", "swiperight", "swipe right", 0);
		onBackPressed();
		return true;
	}

	/**
	 * Dialogs are closed before isDestoryed is set, because dismissDialog does nothing once the
	 * flag is true.
	 */
	@Override
	protected void onDestroy() {
		accountService().removeListener(this);
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		dismissDialog();
		isDestoryed = true;
		
		if(mVelocityTracker != null) {
			mVelocityTracker.clear();  
	        mVelocityTracker.recycle();  
	        mVelocityTracker = null;  
		}
		
		super.onDestroy();
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// 进度条提示

	public void showProgressDialog(String title) {
		// One ProgressDialog is built lazily and reused; a showing one is dismissed before its
		// message is changed.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							onProgressDialogCancel();
						}
					});
			progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Consumes only the search key; Back still cancels the dialog, which calls
					// onProgressDialogCancel.
					return keyCode == KeyEvent.KEYCODE_SEARCH;
				}
			});
		}
		// A null title falls back to the default loading text.
		progressDialog.setMessage(title == null ? "载入中..." : title);
		progressDialog.show();
	}

	public void dismissProgressDialog() {
		// The dialog is dismissed even while finishing, so its window does not outlive the activity.
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}

	/**
	 * Called when the progress dialog or the BeautifulProgressDialog is cancelled.
	 */
	protected void onProgressDialogCancel() {
	}

	// /////////////////////////////////////////////////////////////////////////////////
	// 其它信息提示

	public void showMessageDialog(SimpleMsg message,
			DialogInterface.OnClickListener listener) {
		// Closes any tracked dialog and the progress dialog first; the caller's listener handles
		// the OK button.
		if (!isDestoryed) {
			dismissDialog();
			dlgMessage = message;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(dlgMessage.title());
			builder.setMessage(dlgMessage.content());
			builder.setPositiveButton(android.R.string.ok, listener);
			AlertDialog dlg = builder.create();
			// Runs on Back, and after OK when the default listener cancels the dialog.
			dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					onMessageConfirm();
					// managedDialogId is reset only if it still marks this message dialog;
					// dlgMessage is cleared either way.
					if (managedDialogId == DLG_MESSAGE) {
						managedDialogId = 0;
					}
					dlgMessage = null;
				}
			});
			managedDialogId = DLG_MESSAGE;
			managedDialog = dlg;
			managedDialog.show();
		}
	}

	/**
	 * After destroy this does nothing; otherwise it clears the managed fields only while a dialog
	 * id is tracked, but always closes the progress dialog. alertDialog is left alone.
	 */
	public void dismissDialog() {
		if (!isDestoryed) {
			if (managedDialogId != 0) {
				if (managedDialog != null && managedDialog.isShowing())
					managedDialog.dismiss();

				dlgProgressTitle = null;
				dlgMessage = null;
				managedDialogId = 0;
				managedDialog = null;
			}
			dismissProgressDialog();
		}
	}

	/**
	 * id 1 maps to the info icon; every other id maps to the alert icon.
	 */
	protected int getMessageIconId(int id) {
		switch (id) {
		case 1:
			return android.R.drawable.ic_dialog_info;
		default:
			return android.R.drawable.ic_dialog_alert;
		}
	}

	/**
	 * Called when the message dialog is cancelled, which includes OK pressed under the default
	 * listener.
	 */
	public void onMessageConfirm() {
	}

	/**
	 * The default OK listener cancels, so onMessageConfirm still fires.
	 */
	public void showMessageDialog(SimpleMsg message) {
		showMessageDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
	}
	
	/**
	 * The caller's listener handles the positive button; the negative button only cancels.
	 */
	public void showAlertDialog(String message, DialogInterface.OnClickListener onPositiveButtonClickListener) {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(
				message)
				.setCancelable(true)
				.setPositiveButton("确定", onPositiveButtonClickListener)
				.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Single-button version; OK just cancels the dialog.
	 */
	public void showAlertDialog(String message) {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("提示");
		builder.setMessage(
				message)
				.setCancelable(true)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	/**
	 * Uses the alertDialog slot, so dismissBeautifulProgressDialog also closes an alert dialog if
	 * that is what the slot holds.
	 */
	public void showBeautifulProgressDialog(String message) {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
		BeautifulProgressDialog dialog = new BeautifulProgressDialog(this);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				onProgressDialogCancel();
			}
		});
		dialog.setMessage(message);
		alertDialog = dialog;
		alertDialog.show();
	}
	
	public void dismissBeautifulProgressDialog() {
		if (alertDialog != null && alertDialog.isShowing()) {
			alertDialog.dismiss();
		}
	}
	
	public void showCustomToast(String message) {
		showCustomToast(message, null);
	}
	
	/**
	 * The previous toast is cancelled so quick calls do not queue up; each text view is made
	 * visible only when its text is non-empty.
	 */
	public void showCustomToast(String title, String message) {
		if(mToast != null)
			mToast.cancel();
		View toastView = getLayoutInflater().inflate(com.dianping.t.R.layout.custom_toast_layout, null);
		if(!TextUtils.isEmpty(title)) {
			toastView.findViewById(com.dianping.t.R.id.title).setVisibility(View.VISIBLE);
			TextView tv  = ((TextView)toastView.findViewById(com.dianping.t.R.id.title));
			tv.setText(title);
		}
		if(!TextUtils.isEmpty(message)) {
			toastView.findViewById(com.dianping.t.R.id.message).setVisibility(View.VISIBLE);
			TextView tv  = ((TextView)toastView.findViewById(com.dianping.t.R.id.message));
			tv.setText(message);
		}
		mToast = new Toast(this);
		mToast.setGravity(Gravity.CENTER, 0, 0);
		mToast.setDuration(Toast.LENGTH_SHORT);
		mToast.setView(toastView);
		mToast.show();
	}
	
	/**
	 * False for null or any non-DPObject; otherwise isClass decides.
	 */
	protected boolean isDPObjectof(Object object, String dpobjectName) {
		return isDPObjectof(object) && ((DPObject) object).isClass(dpobjectName);
	}
	
	protected boolean isDPObjectof(Object object) {
		return object instanceof DPObject;
	}

	/**
	 * Requested with CacheType.CRITICAL; being logged out or a failed request gives
	 * onUpdateTuanProfile(null), and exceptions thrown by the hook are swallowed.
	 */
	protected void updateTuanProfile() {
		if (!isLogined())
			onUpdateTuanProfile(null);
		else {
			mapiService().exec(
					BasicMApiRequest.mapiGet(DEFAULT_API_DOMAIN
							+ "tuanprofilegn.bin?token="
							+ accountService().token(), CacheType.CRITICAL),
					new MApiRequestHandler() {
						@Override
						public void onRequestStart(MApiRequest req) {

						}

						@Override
						public void onRequestProgress(MApiRequest req,
								int count, int total) {

						}

						@Override
						public void onRequestFinish(MApiRequest req,
								MApiResponse resp) {
							try {
								onUpdateTuanProfile((DPObject) resp.result());
							} catch (Exception e) {
							}
						}

						@Override
						public void onRequestFailed(MApiRequest req,
								MApiResponse resp) {
							try {
								onUpdateTuanProfile(null);
							} catch (Exception e) {
							}
						}
					});
		}
	}

	protected void onUpdateTuanProfile(DPObject tuanProfile) {

	}
	
	/**
	 * Clears the service registered as "image_cahce" on a background thread and always reports
	 * true; with showProgress, the progress dialog spans the work and a toast confirms it.
	 */
	protected class ClearCacheTask extends AsyncTask<Void, Integer, Boolean> {
		
		private Context context;
		private boolean showProgress;
		
		public ClearCacheTask(Context con, boolean showProgress) {
			this.context = con;
			this.showProgress = showProgress;
		}
		
		@Override
		protected Boolean doInBackground(Void ... urls) {
			((CacheService) getService("image_cahce")).clear();
			return true;
		}
		
		@Override
		protected void onPreExecute() {
			if(showProgress) {
				showProgressDialog("正在清除...");
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			if(showProgress) {
				dismissProgressDialog();
				Toast.makeText(context, "清除成功", Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * After the layout is set, the content frame gets the common background and
	 * Utils.fixBackgroundRepeat is applied; the View overload below does the same.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		FrameLayout rootFrame = (FrameLayout) findViewById(android.R.id.content);
		rootFrame.setBackgroundResource(com.dianping.t.R.drawable.common_main_bg);
		Utils.fixBackgroundRepeat(rootFrame);
	}
	
	@Override
	public void setContentView(View contentView) {
		super.setContentView(contentView);
		FrameLayout rootFrame = (FrameLayout) findViewById(android.R.id.content);
		rootFrame.setBackgroundResource(com.dianping.t.R.drawable.common_main_bg);
		Utils.fixBackgroundRepeat(rootFrame);
	}
	
}
