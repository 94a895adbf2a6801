/*
 * Shows web pages in a WebView and rewrites every URL before loading it. The launching intent
 * supplies the first URL plus utm and extra parameters; loadUrl then appends agent and version
 * placeholders and has processParam fill placeholders ending in "!" or "*" with app, account,
 * city, phone and location values. A "*" placeholder is filled with an empty value when its data
 * is missing, while a "!" placeholder parks the URL in pendingUrl and pendingEvent until a login,
 * a location fix or an about:blank load lets a callback resume it. A "tag" query value groups
 * pages: a new tag opens another instance of this activity with a "|"-separated stack of ancestor
 * tags, and a tag already on that stack unwinds the instances through result code 1.
 * TuanWebViewClient sends page starts and link clicks back through loadUrl so each navigation gets
 * the same rewriting.
 */
package com.dianping.t.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.accountservice.AccountService;
import com.dianping.app.Environment;
import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.Location;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.util.Log;

import java.util.StringTokenizer;

public class TuanWebActivity extends NovaWebActivity implements LocationListener {

	private static final String ABOUT_BLANK = "about:blank";
	private static final String TAG = TuanWebActivity.class.getSimpleName();
	/**
	 * Default start page, used when the intent carries no URL; its "!" and "*" values are
	 * placeholders resolved by processParam, so a missing city or screen value is required while a
	 * missing token becomes blank.
	 */
	public static final String ROOT_URL = "https://m.t.site.example/?cityid=!&token=*&sessionid=*&agent=!&screen=!&tag=home";
	/**
	 * Values of pendingEvent. They are only assigned and compared with ==, never combined as bit
	 * flags; 0 means nothing is pending.
	 */
	private static final int PENDING_WAITING = 1;
	private static final int PENDING_ACCOUNT = 2;
	private static final int PENDING_GPS = 4;
	protected TextView textUrl;
	protected TextView textStack;
	protected String url;
	protected MApiDebugAgent mApiDebugAgent;
	/**
	 * Registered as a listener in onCreate and removed in onDestroy, so onLocationChanged only
	 * fires while the activity exists.
	 */
	private LocationService locationService = (LocationService) getService("location");
	private int pendingEvent;
	/**
	 * URL waiting for the event named by pendingEvent; the login, location and handler callbacks
	 * clear it before reloading so each pending URL is loaded at most once.
	 */
	private String pendingUrl;
	/**
	 * Tag of the first URL this instance loaded; a later URL with a different non-empty tag is
	 * shown in another instance instead of here.
	 */
	private String tag;
	/**
	 * When true, every link clicked in the page is passed to openExternalUrl rather than loaded in
	 * this WebView.
	 */
	private boolean openexternal;

	@Override
	protected void setupView() {
		setContentView(R.layout.tuan_web);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("团购");
		locationService.addListener(this);
		// Debug builds show the tag stack and current URL; tapping either one opens a dialog with
		// its full text.
		if (Environment.isDebug()) {
			textStack = (TextView) findViewById(R.id.tuan_stack);
			textUrl = (TextView) findViewById(R.id.tuan_url);
			textStack.setVisibility(View.VISIBLE);
			textUrl.setVisibility(View.VISIBLE);
			View.OnClickListener click = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(TuanWebActivity.this).setMessage(((TextView) v).getText().toString()).show();
				}
			};
			textStack.setOnClickListener(click);
			textUrl.setOnClickListener(click);
		}

		mApiDebugAgent = (MApiDebugAgent) getService("mapi_debug");
		// The starting URL goes through loadUrl like any other, so its placeholders and tag rules
		// apply.
		loadUrl(preLoadUrl());
	}

	protected String preLoadUrl() {
		Intent i = getIntent();
		Uri uri = i.getData();
		if (uri != null) {
			url = uri.getQueryParameter("url");
			String oe = getIntent().getData().getQueryParameter("openexternal");
			openexternal = "1".equals(oe) || "true".equals(oe);
		}

		if (TextUtils.isEmpty(url)) {
			url = getIntent().getStringExtra("url");
			openexternal = getIntent().getBooleanExtra("openExternal", false);
		}

		if (!TextUtils.isEmpty(url)) {
			url = url.trim();
			if (url.endsWith("?")) {
				url = url.substring(0, url.length() - 1);
			}
			// Using > 0 means a '?' at index 0 does not count as an existing query.
			boolean hasAsk = url.indexOf("?") > 0;

			String utm = utm();
			if (!TextUtils.isEmpty(utm)) {
				url = url + (hasAsk ? "&utm=" : "?utm=") + utm;
				hasAsk = true;
			}

			String params = extraParams();
			if (!TextUtils.isEmpty(params)) {
				// The extra parameters are appended verbatim, without encoding.
				url = url + (hasAsk ? "&" : "?") + params;
			}
		}

		// The default URL skips the utm and extra parameters but still gets the agent and version
		// rewriting in loadUrl.
		if (TextUtils.isEmpty(url))
			url = getDefaultUrl();

		return url;
	}

	protected String getDefaultUrl() {
		return ROOT_URL;
	};

	/**
	 * Returning false makes loadUrl skip appending the agent=* and version=* placeholders.
	 */
	protected boolean addToParam() {
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", webView.getUrl());
	}

	/**
	 * 创建自定义的webclient
	 */
	protected WebViewClient createWebViewClient() {
		return new TuanWebViewClient();
	}

	protected void onDestroy() {
		super.onDestroy();
		locationService.removeListener(this);
	}

	public void refresh(String url) {
		webView.clearCache(false);
		loadUrl(url);
	}

	/**
	 * Returns "home" for an empty or "/" path and "my" for paths under /receipt/myreceipt/, but
	 * only for the two listed hosts or ROOT_URL's host; other URLs give null. Any exception, such
	 * as a null path, also yields null.
	 */
	public static String getSpecialUrlType(String url) {
		String s = null;
		try {
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			boolean isTuanHost = "m.t.site.example".equals(host) || "m.t.beta.example".equals(host);
			if (!isTuanHost) {
				Uri rootUri = Uri.parse(ROOT_URL);
				String rootHost = rootUri.getHost();
				isTuanHost = rootHost.equals(host);
			}
			if (isTuanHost) {
				String path = uri.getPath();
				// Checking "/" first matters little, but a null path throws here and is caught
				// below.
				if ("/".equals(path) || path.length() == 0)
					s = "home";
				else if (path.startsWith("/receipt/myreceipt/"))
					s = "my";
				else
					s = null;
			}
			return s;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Order matters: the payment result URL and the "$" stack exit are handled before any
	 * rewriting, then placeholders are resolved by a recursive call, and only a URL without
	 * placeholders reaches the tag logic that loads it.
	 */
	protected void loadUrl(String url) {
		Log.d(TAG, "loadUrl url: " + url);
		if (!TextUtils.isEmpty(url)) {
			if (url.endsWith("?")) {
				url = url.substring(0, url.length() - 1);
			}
			url = url.trim();

			// This prefix ends the activity with RESULT_OK and the URL in the "url" extra instead
			// of loading the page; onReceivedError applies the same rule.
			if (url.startsWith("http://pay.example/paymsg")) {
				Intent i = new Intent();
				i.putExtra("url", url);
				setResult(Activity.RESULT_OK, i);
				finish();
				return;
			}

			String special = getSpecialUrlType(url);
			if (special != null) {
				String stack = getIntent().getStringExtra("stack");
				// When a "$" entry is in the stack, a home or my page is not opened here; result
				// code 1 with tag "$" and the page type in "tab" carries it back to the callers.
				if (stack != null && stack.contains("$")) {
					Intent i = new Intent();
					i.putExtra("url", url);
					i.putExtra("tag", "$");
					i.putExtra("tab", special);
					setResult(1, i);
					finish();
					return;
				}
			}

			if (addToParam()) {
				boolean hasAsk = url.indexOf("?") > 0;
				if (!url.contains("&agent=") && !url.contains("?agent=")) {
					url = url + (hasAsk ? "&" : "?") + "agent=*";
					hasAsk = true;
				}
				if (!url.contains("&version=") && !url.contains("?version=")) {
					url = url + (hasAsk ? "&" : "?") + "version=*";
				}
			}

			if (hasRequestParam(url)) {
				// A null result means processParam parked the URL waiting for a login or location
				// fix; the recursive call receives the substituted URL.
				String s = processParam(url);
				if (s != null) {
					loadUrl(s);
				}
			} else {
				String ntag = null;
				// The last "tag=" is used and its value runs to the next '&', else the next '#',
				// else the end. Example: "h?x=1&tag=deal#top" gives "deal".
				int i = url.lastIndexOf("tag=");
				if (i > 0) {
					i += 4;
					int j = url.indexOf("&", i);
					if (j < 0) {
						j = url.indexOf("#", i);
					}
					if (j > i) {
						ntag = url.substring(i, j);
					} else {
						ntag = url.substring(i);
					}
				}

				if ("external".equals(ntag)) {
					openExternalUrl(url);
					return;
				}

				// The first load fixes this instance's tag; untagged URLs and URLs with the same
				// tag load in place.
				if (tag == null) {
					tag = ntag;
					webView.loadUrl(url);
				} else if (ntag == null || ntag.length() == 0) {
					webView.loadUrl(url);
				} else if (!tag.equals(ntag)) {

					String stack = getIntent().getStringExtra("stack");
					if (stack == null)
						stack = "";

					// If the new tag already belongs to an ancestor, this instance finishes with
					// result code 1 so onActivityResult in each ancestor passes it up until the
					// owner of that tag loads it.
					StringTokenizer st = new StringTokenizer(stack, "|");
					while (st.hasMoreTokens()) {
						String s = st.nextToken();
						if (ntag.equals(s)) {
							Intent i2 = new Intent();
							i2.putExtra("url", url);
							i2.putExtra("tag", ntag);
							setResult(1, i2);
							finish();
							return;
						}
					}

					Intent i3 = new Intent(this, TuanWebActivity.class);
					i3.setAction("com.dianping.action.TUAN");
					i3.putExtra("url", url);
					// The child's stack is this stack plus this instance's tag. Example: stack
					// "home", tag "list" gives "home|list" to the child.
					if (stack.length() == 0)
						stack = tag;
					else
						stack = stack + "|" + tag;
					i3.putExtra("stack", stack);
					// Request code 1 is the only one onActivityResult acts on.
					startActivityForResult(i3, 1);

				} else {
					webView.loadUrl(url);
				}

				if (textStack != null) {
					// Builds a breadcrumb such as "home > list > deal" from the stack and this
					// tag.
					StringBuilder sb = new StringBuilder();
					String stack = getIntent().getStringExtra("stack");
					if (stack == null)
						stack = "";
					StringTokenizer st = new StringTokenizer(stack, "|");
					while (st.hasMoreTokens()) {
						String s = st.nextToken();
						sb.append(s);
						sb.append(" > ");
					}
					sb.append(tag);
					textStack.setText(sb.toString());
				}
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 1) {
			if (resultCode == 1) {
				if (data != null) {
					String tag = data.getStringExtra("tag");
					if (tag != null) {
						// A URL for this instance's own tag clears the page through about:blank
						// first; the pending URL then loads when that blank page finishes or after
						// 1000 ms, whichever comes first, and the second trigger finds
						// pendingEvent already reset.
						if (tag.equals(this.tag)) {
							String url = data.getStringExtra("url");
							pendingUrl = url;
							pendingEvent = PENDING_WAITING;
							webView.loadUrl(ABOUT_BLANK);
							webView.setVisibility(View.GONE);
							forceAboutBlankFinishHandler.sendEmptyMessageDelayed(PENDING_WAITING, 1000);
						} else {
							// Any other tag belongs to an ancestor, so the same result is passed
							// up unchanged.
							setResult(1, data);
							finish();
						}
					}
				}
			}
		}
	}

	/**
	 * Also applies a "scale" parameter as the initial zoom: width 720 with scale=360 gives
	 * 720*100/360 = 200. Parse errors and a zero scale are caught and ignored.
	 */
	protected boolean hasRequestParam(String url) {
		boolean r = false;
		int i = url.indexOf('?');
		if (i >= 0) {

			try {
				if (url.contains("scale=")) {
					String s = Uri.parse(url).getQueryParameter("scale");
					int w = getResources().getDisplayMetrics().widthPixels * 100 / Integer.parseInt(s);
					webView.setInitialScale(w);
				}
			} catch (Exception e) {
			}

			// Placeholders are only recognised on URLs accepted by isFromDP; any other URL is
			// loaded as written.
			if (isFromDP(url)) {
				String params = url.substring(i + 1);

				if (params.contains("agent=!") || params.contains("agent=*"))
					return true;

				if (params.contains("version=!") || params.contains("version=*"))
					return true;

				if (params.contains("screen=!") || params.contains("screen=*"))
					return true;

				if (params.contains("stack=!") || params.contains("stack=*"))
					return true;

				if (params.contains("cityid=!") || params.contains("cityid=*"))
					return true;

				if (params.contains("phone=!") || params.contains("phone=*"))
					return true;

				if (params.contains("sessionid=!") || params.contains("sessionid=*"))
					return true;

				if (params.contains("token=!") || params.contains("token=*"))
					return true;

				if (params.contains("latitude=!") || params.contains("latitude=*"))
					return true;

				if (params.contains("longitude=!") || params.contains("longitude=*"))
					return true;

				if (params.contains("accuracy=!") || params.contains("accuracy=*"))
					return true;

				if (params.contains("newtoken=!") || params.contains("newtoken=*"))
					return true;
			}
		}

		return r;
	}

	/**
	 * Replaces each placeholder with its value and returns the new URL, or returns null after
	 * parking the URL when a "!" value is not yet available. URLs without '?' are returned
	 * unchanged.
	 */
	protected String processParam(String url) {

		int i = url.indexOf('?');
		if (i >= 0) {
			String head = url.substring(0, i + 1);
			String params = url.substring(i + 1);

			// jsbridge is substituted here but does not by itself make hasRequestParam return
			// true.
			if (params.contains("jsbridge=*"))
				params = params.replace("jsbridge=*", "jsbridge=1");

			if (params.contains("agent=!"))
				params = params.replace("agent=!", "agent=android-tuan");

			if (params.contains("agent=*"))
				params = params.replace("agent=*", "agent=android-tuan");

			if (params.contains("version=!"))
				params = params.replace("version=!", "version=" + version());
			if (params.contains("version=*"))
				params = params.replace("version=*", "version=" + version());

			if (params.contains("screen=!"))
				params = params.replace("screen=!", "screen=" + screen());
			if (params.contains("screen=*"))
				params = params.replace("screen=*", "screen=" + screen());

			if (params.contains("stack=!"))
				params = params.replace("stack=!", "stack=" + stack());
			if (params.contains("stack=*"))
				params = params.replace("stack=*", "stack=" + stack());

			if (params.contains("cityid=!"))
				params = params.replace("cityid=!", "cityid=" + city().id());
			if (params.contains("cityid=*"))
				params = params.replace("cityid=*", "cityid=" + city().id());

			if (params.contains("phone=!"))
				params = params.replace("phone=!", "phone=" + phone());
			if (params.contains("phone=*"))
				params = params.replace("phone=*", "phone=" + phone());

			if (params.contains("sessionid=!"))
				params = params.replace("sessionid=!", "sessionid=" + sessionId());
			if (params.contains("sessionid=*"))
				params = params.replace("sessionid=*", "sessionid=" + sessionId());

			// A "*" token becomes empty without an account, while a "!" token below starts login
			// and parks the partly substituted URL under PENDING_ACCOUNT.
			if (params.contains("token=*")) {
				UserProfile account = getAccount();
				params = params.replace("token=*", "token=" + (account == null ? "" : account.token()));
			}
			if (params.contains("token=!")) {
				UserProfile account = getAccount();
				if (account == null) {
					gotoLogin();
					pendingUrl = head + params;
					pendingEvent = PENDING_ACCOUNT;
					return null;
				}

				params = params.replace("token=!", "token=" + account.token());
			}
			if (params.contains("newtoken=*")) {
				UserProfile account = getAccount();
				params = params.replace("newtoken=*", "newtoken=" + (account == null ? "" : getUserProfile().getString("NewToken")));
			}

			if (params.contains("newtoken=!")) {
				UserProfile account = getAccount();
				if (account == null) {
					gotoLogin();
					pendingUrl = head + params;
					pendingEvent = PENDING_ACCOUNT;
					return null;
				}

				params = params.replace("newtoken=!", "newtoken=" + getUserProfile().getString("NewToken"));
			}

			boolean wait4Location = false;
			// With no current location the "*" forms are sent empty, so the page still loads.
			if (params.contains("latitude=*")) {
				Location l = getCurrentLocation();
				if (l == null)
					params = params.replace("latitude=*", "latitude=");
				else
					params = params.replace("latitude=*", "latitude=" + Location.FMT.format(l.latitude()));
			}

			if (params.contains("longitude=*")) {
				Location l = getCurrentLocation();
				if (l == null)
					params = params.replace("longitude=*", "longitude=");
				else
					params = params.replace("longitude=*", "longitude=" + Location.FMT.format(l.longitude()));
			}

			if (params.contains("accuracy=*")) {
				Location l = getCurrentLocation();
				if (l == null)
					params = params.replace("accuracy=*", "accuracy=");
				else
					params = params.replace("accuracy=*", "accuracy=" + l.accuracy());
			}

			// Once one "!" location value is missing, the remaining ones are not looked up; the
			// whole URL waits for a fix.
			if (!wait4Location && params.contains("latitude=!")) {
				Location l = getCurrentLocation();
				if (l == null) {
					wait4Location = true;
				} else {
					params = params.replace("latitude=!", "latitude=" + Location.FMT.format(l.latitude()));
				}
			}

			if (!wait4Location && params.contains("longitude=!")) {
				Location l = getCurrentLocation();
				if (l == null) {
					wait4Location = true;
				} else {
					params = params.replace("longitude=!", "longitude=" + Location.FMT.format(l.longitude()));
				}
			}

			if (!wait4Location && params.contains("accuracy=!")) {
				Location l = getCurrentLocation();
				if (l == null) {
					wait4Location = true;
				} else {
					params = params.replace("accuracy=!", "accuracy=" + l.accuracy());
				}
			}

			if (wait4Location) {
				// The unmodified input URL is parked, so every placeholder is resolved again when
				// onLocationChanged reloads it.
				pendingUrl = url;
				pendingEvent = PENDING_GPS;

				// A status of 0 or below starts a refresh; the progress dialog is skipped only
				// when the status is -1.
				if (locationService.status() <= 0) {
					locationService.refresh();
				}

				if (locationService.status() != -1) {
					showProgressDialog("正在定位，请稍候...");
				}

				return null;
			} else {
				return head + params;
			}
		} else {
			return url;
		}
	}

	protected void onRequestGpsCanceled() {
	}

	/**
	 * Resumes only a URL parked for a login, and only when the sender now holds a token.
	 */
	public void onLoginSuccess(AccountService sender) {
		if (sender.token() != null && pendingEvent == PENDING_ACCOUNT && pendingUrl != null) {
			String url = pendingUrl;
			pendingUrl = null;
			loadUrl(url);
		}
	}

	public void onLoginCancel() {
		super.onLoginCancel();
		// A parked URL that still demands a token with "!" cannot load without login, so the
		// activity closes; other login waits are simply dropped.
		if (pendingUrl != null && (pendingUrl.contains("token=!") || pendingUrl.contains("newtoken=!"))) {
			finish();
		} else if (pendingEvent == PENDING_ACCOUNT) {
			pendingUrl = null;
			pendingEvent = 0;
		}
	}

	/**
	 * Falls back to "1.0" when the package cannot be looked up.
	 */
	private String version() {
		String version = "1.0";
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}

	private String stack() {
		String stack = getIntent().getStringExtra("stack");
		if (stack == null)
			stack = "";

		return stack;
	}

	/**
	 * Only a value longer than 10 characters is sent; shorter, null or failing lookups give an
	 * empty string.
	 */
	private String phone() {
		String s;
		try {
			s = Environment.phone();
			if (s != null && s.length() > 10)
				return s;
			return "";
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Lookup order is the data URI's "_params", then its "params_", then the "_params" extra, then
	 * the "params_" extra; the first non-empty one wins.
	 */
	private String extraParams() {
		String params = null;
		Intent i = getIntent();
		if (i.getData() != null) {
			params = i.getData().getQueryParameter("_params");
			if (TextUtils.isEmpty(params)) {
				params = i.getData().getQueryParameter("params_");
			}
		}

		if (TextUtils.isEmpty(params)) {
			params = getIntent().getStringExtra("_params");
			if (TextUtils.isEmpty(params)) {
				params = getIntent().getStringExtra("params_");
			}
		}

		return params;
	}

	/**
	 * Same lookup order as extraParams, using "_utm" and "utm_".
	 */
	private String utm() {
		String utm = null;
		Intent i = getIntent();
		if (i.getData() != null) {
			utm = i.getData().getQueryParameter("_utm");
			if (TextUtils.isEmpty(utm)) {
				utm = i.getData().getQueryParameter("utm_");
			}
		}

		if (TextUtils.isEmpty(utm)) {
			utm = getIntent().getStringExtra("_utm");
			if (TextUtils.isEmpty(utm)) {
				utm = getIntent().getStringExtra("utm_");
			}
		}

		return utm;
	}

	private String sessionId() {
		return Environment.sessionId();
	}

	/**
	 * Decodes the location service's object into a Location; returns null when there is no fix or
	 * decoding throws.
	 */
	public Location getCurrentLocation() {
		Location result;

		try {
			DPObject object = locationService.location();
			result = object != null ? object.decodeToObject(Location.DECODER) : null;
		} catch (ArchiveException e) {
			e.printStackTrace();
			result = null;
		}

		return result;
	}

	@Override
	public void onLocationChanged(LocationService sender) {
		// Only a URL waiting for location reacts; a null location with status 0 or above means the
		// fix is still in progress, so nothing changes.
		if (pendingEvent == PENDING_GPS) {
			if (sender.location() == null) {
				if (sender.status() < 0) {
					dismissProgressDialog();
					Toast.makeText(this, "无法获取您当前的位置", Toast.LENGTH_LONG).show();
					pendingUrl = null;
					pendingEvent = 0;
				}
			} else {
				dismissProgressDialog();
				String url = pendingUrl;
				pendingUrl = null;
				pendingEvent = 0;
				if (url != null)
					loadUrl(url);
			}

		}
	}

	/**
	 * Loads the URL parked by onActivityResult; it runs from the delayed message or directly from
	 * onPageFinished, and its pendingEvent check makes the later of the two a no-op.
	 */
	private final Handler forceAboutBlankFinishHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PENDING_WAITING:
				if (pendingEvent == PENDING_WAITING && pendingUrl != null) {
					webView.setVisibility(View.VISIBLE);
					String url = pendingUrl;
					pendingUrl = null;
					pendingEvent = 0;
					loadUrl(url);
				}
			}
		}
	};

	public class TuanWebViewClient extends DPWebViewClient {
		/**
		 * Time and URL of the last page start sent back through loadUrl, so
		 * shouldOverrideUrlLoading can skip the same URL arriving within 200 ms.
		 */
		long exceptionMillis = 0;
		String exceptionUrl = null;

		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// A page that navigates to a URL still holding placeholders is stepped back and
			// reloaded through loadUrl to resolve them.
			if (hasRequestParam(url)) {
				webView.goBack();
				loadUrl(url);
				exceptionMillis = SystemClock.uptimeMillis();
				exceptionUrl = url;
			} else {
				super.onPageStarted(view, url, favicon);
				if (textUrl != null)
					textUrl.setText(url);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (ABOUT_BLANK.equals(url) && pendingEvent == PENDING_WAITING && pendingUrl != null)
				forceAboutBlankFinishHandler.handleMessage(forceAboutBlankFinishHandler.obtainMessage(PENDING_WAITING));
			else
				super.onPageFinished(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// In external mode every link leaves the app, including about:blank.
			if (openexternal) {
				openExternalUrl(url);
				return true;
			}

			if (ABOUT_BLANK.equals(url)) {
				return false;
			}

			// Returning true hands every other URL to this class: if the parent did not handle it,
			// loadUrl loads it. Example: a page start for U at 1000 ms and a click on U at 1150
			// gives ds = 150, so it is not loaded a second time.
			if (!super.shouldOverrideUrlLoading(view, url)) {
				long ds = SystemClock.uptimeMillis() - exceptionMillis;
				if (!(ds >= 0 && ds < 200 && url != null && url.equals(exceptionUrl))) {
					loadUrl(url);
				}
			}

			return true;
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
			// A failing load of the payment result URL still counts as finished: the view is
			// hidden and the URL is returned with RESULT_OK.
			if (failingUrl.startsWith("http://pay.example/paymsg")) {
				view.setVisibility(View.INVISIBLE);
				Intent i = new Intent();
				i.putExtra("url", failingUrl);
				setResult(Activity.RESULT_OK, i);
				finish();
			} else {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		}

	}
}
