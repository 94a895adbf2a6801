/*
 * Runs a third-party web sign-in inside a WebView and turns its outcome into a signed-in user
 * profile or an account binding. onCreate asks the server for an authorization page, and
 * onRequestFinish loads the returned Url and keeps the returned Auth. OAuthWebViewClient watches
 * page loads for a callback address and pulls the verifier out of it. It then posts auth, verifier
 * and feed to a login or bind endpoint, chosen by mode. A login reply either ends the activity
 * with a UserProfile result or opens the sign-up screen for result and relays what that screen
 * returns. The three request fields tell the replies apart and are cleared once a reply is
 * handled.
 */
package com.dianping.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.model.UserProfile;
import com.dianping.t.ui.activity.BaseActivity;
import com.dianping.t.util.Utils;
import com.dianping.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every request is sent with this activity as handler, so all replies come back through
 * onRequestFinish or onRequestFailed.
 */
public class ThirdLoginActivity extends BaseActivity implements MApiRequestHandler {

	private static final String TAG = ThirdLoginActivity.class.getSimpleName();
	
	/**
	 * Used as the callback value for feeds other than QQ_FEED and RENREN_FEED; it is stored
	 * already percent-encoded because onCreate appends it to the query string as it is.
	 */
	private static final String OAUTH_10A_CALLBACK_URL = "reviewapp%3a%2f%2foauth_callback";
	/**
	 * The encoded form goes into the auth request query, while the plain form below is what
	 * onPageStarted and shouldOverrideUrlLoading compare page URLs against by prefix.
	 */
	private static final String OAUTH_10A_QQ_NUM_CALLBACK_URL = "http%3a%2f%2fm.api.reviews.example%2fqzonecallback";
	private static final String OAUTH_10A_QQ_NUM_CALLBACK_URL_DECODED = "http://m.api.reviews.example/qzonecallback";
	/**
	 * Used unencoded both as the callback value and as redirect_uri in the login and bind posts,
	 * and also as the prefix that marks the callback page.
	 */
	private static final String RENREN_CALLBACK_URL = "http://www.reviews.example/ThirdPart.v?do=r";
	public static final String SINA_OAUTH = "sina_oauth";
	public static final String QQ_OAUTH = "qq_oauth";
	public static final String KAIXIN_TOKEN = "kaixin_token";
	public static final String RENREN_OAUTH = "renren_auth";
	public static final String WHICH_SITE = "which_site";
	
	/**
	 * Values of the "mode" extra; when the extra is absent it defaults to 0, which is
	 * THIRD_LOGIN_MODE.
	 */
	private static final int THIRD_LOGIN_MODE = 0;
	private static final int BIND_THIRD_MODE = 1;
	
	/**
	 * Feed types are distinct powers of two; the "type" extra holds one of them and it is sent to
	 * the server as type.
	 */
	public static final int SINA_FEED = 1;
	public static final int KAIXIN001_FEED = 2;
	public static final int TENCENT_WEIBO_FEED = 4;
	public static final int RENREN_FEED = 8;
	public static final int ZHIFUBAO_FEED = 16;
	public static final int QQ_FEED = 32;
	
	/**
	 * The error string.
	 */
	private static final String ERROR_STR = "request=%2Foauth%2Fauthorize&amp;" +
			"error_code=401&amp;" +
			"error=40113%3A";
    /** webview */
    private WebView mWebView;
    
    /** The wordings to show while loading. */
    private TextView mask;
    
    /**The type*/
    private int feed;
    
    /**The mode*/
    private int mode;
    
    /**get qq number*/
    private boolean isGetQQNumberVericoded;
    
    /**get renren*/
    private boolean isGetRenRenVericoded;

    /** Auth */
    public String auth;
    
    /**
     * Stays null until a callback URL yields a verifier; onPageFinished relies on this to decide
     * whether the WebView may be shown again.
     */
    public String mVerifier;
    
    /**
     * Each holds its request while it is in flight, so replies can be matched by identity and
     * cancelTasks can abort what is still pending.
     */
    private MApiRequest thirdLoginRequest; 
    private MApiRequest thirdAuthRequest;
    private MApiRequest bindThirdRequest;
    
    /**The request code for thirdsignup*/
    private static final int REQUEST_THIRD_SIGNUP = 1002;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title extra is optional; without it the activity keeps its default title.
        String title = getIntent().getStringExtra("title");
        if(!TextUtils.isEmpty(title)){
        	setTitle(title);
        }
        setContentView(com.dianping.t.R.layout.oauth_web);
        mWebView = (WebView) this.findViewById(com.dianping.t.R.id.webview);
        mask = (TextView) this.findViewById(com.dianping.t.R.id.mask);
        // On a WAP network the activity only shows a toast and closes, and no request is sent.
        if (Utils.isWap(this)) {
            Toast.makeText(this, "无法在WAP网络下使用同步设置。", Toast.LENGTH_SHORT).show();
            finish();
        } else {
        	// A missing or zero type cannot select a callback or an endpoint, so the activity
        	// stops here.
        	feed = getIntent().getIntExtra("type", 0);
    		if(feed == 0){
    			Toast.makeText(this, "param type error", Toast.LENGTH_SHORT).show();
    			finish();
    			return;
    		}
            
    		mode = getIntent().getIntExtra("mode", 0);
            // The reply arrives in onRequestFinish, which loads the authorization page, so the
            // WebView stays empty until then; for feed 32 the query ends with the encoded QQ
            // address and "&type=32".
            thirdAuthRequest = BasicMApiRequest.mapiGet("http://app.t.reviews.example/thirdauthgn.bin?callback="+ callback(feed) + "&type=" +feed, CacheType.DISABLED);
            mapiService().exec(thirdAuthRequest, this);
            // Cancelling this dialog runs onProgressDialogCancel, which aborts the pending
            // requests.
            showProgressDialog("正在请求...");
            
            if (savedInstanceState == null) {
     		   recordPageView("dptuan://thirdlogin?mode=" + mode + "&type=" + feed);
     	    }
        }
    }
    

	/**
	 * Chooses by the feed field: QQ_FEED (32) gives the encoded QQ address, RENREN_FEED (8) the
	 * plain address, and any other type, such as SINA_FEED (1), the encoded reviewapp value.
	 */
	public String callback(int type){
		return feed == QQ_FEED ? OAUTH_10A_QQ_NUM_CALLBACK_URL : (feed == RENREN_FEED ? RENREN_CALLBACK_URL : OAUTH_10A_CALLBACK_URL);
	}

    @Override
    public void onProgressDialogCancel() {
        cancelTasks();
        super.onProgressDialogCancel();
    }
    
    /**
     * Aborts whichever of the three requests is still non-null; handlers null them after use, so
     * requests that have already finished are skipped.
     */
    private void cancelTasks() {
        if(null != bindThirdRequest){
    		mapiService().abort(bindThirdRequest, this, true);
    	}
    	if(null != thirdAuthRequest){
    		mapiService().abort(thirdAuthRequest, this, true);
    	}
    	if(null != thirdLoginRequest){
    		mapiService().abort(thirdLoginRequest, this, true);
    	}
    }
    
    /**
     * Reached from a decoded login reply and from the sign-up screen's result; a null profile ends
     * the activity with RESULT_CANCELED instead.
     */
    private void onThirdLogin(UserProfile user){
    				
        if (null != user) {
            Intent data = new Intent();
            data.putExtra("user", user);
            setResult(RESULT_OK, data);
        } else {
        	setResult(RESULT_CANCELED);
        }
        finish();
    }
    

    /** Load WebView content by URL.
     * @param url String
     */
    private void loadWebView(String url) {
        // All cookies are removed before each load, so the provider's page opens without any
        // stored session.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager.getInstance().removeAllCookie();
        // The callback-watching clients are installed only here, so callback URLs are caught only
        // after the auth reply has arrived.
        mWebView.setWebViewClient(new OAuthWebViewClient());
        mWebView.setWebChromeClient(new OAuthWebChromeClient());
        WebSettings settings = mWebView.getSettings();
        settings.setBuiltInZoomControls(false);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
        // Enable JavaScript.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(true);
        mWebView.loadUrl(url);
    }
    
    /**
     * The dialog cannot be cancelled, so its only button is the way out, and it closes the
     * activity.
     */
    private void showFinishDiag(String title, String msg){
        new AlertDialog.Builder(this)
        .setTitle(title)
        .setMessage(msg)
        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        })
        .setCancelable(false)
        .create().show();
    }

    /**
     * Activity is on destroy. Cancel the login task.
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        // Pending requests are aborted so that no reply reaches a destroyed activity; the plain
        // clients set next replace the inner-class clients that point back to this activity.
        cancelTasks();
        dismissDialog();
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient());
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_THIRD_SIGNUP is handled; a returned "user" goes to onThirdLogin, and any
        // other outcome finishes without setting a result.
        switch(requestCode){
        case REQUEST_THIRD_SIGNUP:
        	if(resultCode == RESULT_OK && null != data.getParcelableExtra("user")){
    			onThirdLogin((UserProfile) data.getParcelableExtra("user"));
    		}else{
    			finish();
    		}
            break;
        }
    } 
    
	@Override
	public void onRequestStart(MApiRequest request) {
	}

	@Override
	public void onRequestProgress(MApiRequest request, int curProgress, int maxProgress) {
	}

	@Override
	public void onRequestFinish(MApiRequest request, MApiResponse response) {
		// Only DPObject results are handled, and the request identity then picks the branch.
		if (response.result() instanceof DPObject) {
			if (request == thirdLoginRequest) {
				UserProfile user = null;
				try {
					// A decode failure leaves user null, and the flow falls into the message
					// branch below.
					user = ((DPObject)response.result()).decodeToObject(UserProfile.DECODER);
				} catch (ArchiveException e) {
					e.printStackTrace();
				}
				dismissDialog();
				if(null != user){
					onThirdLogin(user);
				}else{
					SimpleMsg msg = response.message();
					// With flag 0 the message is only shown and the activity stays open.
					if(msg.flag() == 0){
						showMessageDialog(msg);
					}else{
						try {
							// Otherwise the content must be JSON with nickname, token, id and
							// flag; any missing key throws JSONException, which ends in a toast
							// and finish.
							JSONObject json = new JSONObject(msg.content());
							String nick = json.getString("nickname");
							String auth = json.getString("token");
							String id = json.getString("id");
							int flag = json.getInt("flag");
							if(TextUtils.isEmpty(auth)){
								Toast.makeText(this, "未知错误，请重试！", Toast.LENGTH_SHORT).show();
								finish();
								return;
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://thirdsignup"));
							// The nickname is passed on to the sign-up screen only when flag is 0.
							if(flag == 0){
								intent.putExtra("nick", nick);
							}
							intent.putExtra("auth", auth);
							intent.putExtra("id", id);
							intent.putExtra("type", feed);
							// The sign-up result returns through onActivityResult under
							// REQUEST_THIRD_SIGNUP.
							startActivityForResult(intent, REQUEST_THIRD_SIGNUP);
						} catch (JSONException e) {
							Toast.makeText(this, "未知错误，请重试！", Toast.LENGTH_SHORT).show();
							finish();
						}
					}
					thirdLoginRequest = null;
				}
				
			} else if( request == thirdAuthRequest){
				DPObject thirdUserAuth = null;
				try{
					thirdUserAuth = (DPObject) response.result();
				}catch (Exception e) {
					e.printStackTrace();
				}
				if(null != thirdUserAuth){
					dismissDialog();
					if(thirdUserAuth.getString("Url").startsWith("http://") || thirdUserAuth.getString("Url").startsWith("https://")){
						loadWebView(thirdUserAuth.getString("Url"));
						// Auth is kept for the later login or bind post, which is sent once a
						// callback supplies the verifier.
						auth = thirdUserAuth.getString("Auth");
					}else{
						dismissDialog();
						showFinishDiag("错误", "地址错误，请重试" + thirdUserAuth.getString("Url"));
					}
				}else{
					dismissDialog();
				}
				thirdAuthRequest = null;
			} else if (request == bindThirdRequest){
				dismissDialog();
				// The server's Content text is shown, and the result reuses the starting intent
				// with the feed added under "feed".
				Toast.makeText(this, ((DPObject)response.result()).getString("Content"), Toast.LENGTH_SHORT).show();
				setResult(RESULT_OK, getIntent().putExtra("feed", feed));
				finish();
				bindThirdRequest = null;
			}
		}
	}

	@Override
	public void onRequestFailed(MApiRequest request, MApiResponse response) {
		// A failed login goes through the same message, JSON and sign-up steps as a login reply
		// that decodes to no user.
		if (request == thirdLoginRequest) {
			SimpleMsg msg = response.message();
			if(msg.flag() == 0){
				showMessageDialog(msg);
			}else{
				try {
					JSONObject json = new JSONObject(msg.content());
					String nick = json.getString("nickname");
					String auth = json.getString("token");
					String id = json.getString("id");
					int flag = json.getInt("flag");
					if(TextUtils.isEmpty(auth)){
						Toast.makeText(this, "未知错误，请重试！", Toast.LENGTH_SHORT).show();
						finish();
						return;
					}
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://thirdsignup"));
					if(flag == 0){
						intent.putExtra("nick", nick);
					}
					intent.putExtra("auth", auth);
					intent.putExtra("id", id);
					intent.putExtra("type", feed);
					startActivityForResult(intent, REQUEST_THIRD_SIGNUP);
				} catch (JSONException e) {
					Toast.makeText(this, "未知错误，请重试！", Toast.LENGTH_SHORT).show();
					finish();
				}
			}
			thirdLoginRequest = null;
		} else if (request == thirdAuthRequest ) {
			dismissDialog();
			// Without an auth reply there is no page to load, so dismissing this message closes
			// the activity.
			showMessageDialog(response.message(), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			thirdAuthRequest = null;
		} else if(request == bindThirdRequest) {			
			// A failed bind only shows the message; the activity stays open and no result is set.
			showMessageDialog(response.message());
			bindThirdRequest = null;
		}
	}
    
    class CheckErrorInterface{
        
        /**
         * Opens the closing dialog only when errorStr begins with ERROR_STR; any other string is
         * ignored.
         */
        public void checkError(String errorStr) {
            if ( errorStr.startsWith(ERROR_STR) ) {
                showFinishDiag("错误", "您输入的太慢啦，请重试");
            }
        }
    }
    
    private class OAuthWebViewClient  extends WebViewClient {

        /**
         * Page started to load.
         * @see WebViewClient#onPageStarted(WebView, String, Bitmap)
         */
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        	Log.i(TAG, "oauth_url: " + url);
			// The QQ callback is caught as soon as its load starts; setting isGetQQNumberVericoded
			// stops shouldOverrideUrlLoading from sending a second post for the same callback.
			if (url != null && url.startsWith(OAUTH_10A_QQ_NUM_CALLBACK_URL_DECODED)) {
				if (mWebView != null) {
					mWebView.setVisibility(View.GONE);
				}
				Uri uri = Uri.parse(url);
				mVerifier = uri.getQueryParameter("oauth_vericode");
				Log.i(TAG, "oauth_vericode: " + mVerifier);
				// A missing verifier, or the literal text "null" in any letter case, closes the
				// activity without sending anything.
				if (TextUtils.isEmpty(mVerifier)
						|| "null".equalsIgnoreCase(mVerifier)) {
					finish();
				} else {
					if (mode == THIRD_LOGIN_MODE) {
						thirdLoginRequest = BasicMApiRequest.mapiPost("https://app.t.reviews.example/thirdlogingn.bin","auth", auth,"verifier", mVerifier,"type", String.valueOf(feed), "callid", callId());
						mapiService().exec(thirdLoginRequest, ThirdLoginActivity.this);
					} else if (mode == BIND_THIRD_MODE) {
						// A bind also sends the account token, or an empty string when no user is
						// logged in.
						bindThirdRequest = BasicMApiRequest.mapiPost("https://app.t.reviews.example/bindthirdgn.bin", "auth", auth,"verifier", mVerifier,"type", String.valueOf(feed),"token", isLogined() ? accountService().token() : "");
						mapiService().exec(bindThirdRequest, ThirdLoginActivity.this);
					}
					showProgressDialog("正在请求...");
					isGetQQNumberVericoded = true;
				}
			} else if (url.startsWith(RENREN_CALLBACK_URL)) {
				Uri uri = Uri.parse(url);
				mVerifier = uri.getQueryParameter("code");
				Log.i(TAG, "code: " + mVerifier);
				if (TextUtils.isEmpty(mVerifier)
						|| "null".equalsIgnoreCase(mVerifier)) {
					finish();
				} else {
					if (mode == THIRD_LOGIN_MODE) {
						thirdLoginRequest = BasicMApiRequest.mapiPost("https://m.api.reviews.example/thirdlogin.bin","auth", auth,"verifier", mVerifier,"type", String.valueOf(feed),"callid", callId(), "redirect_uri", RENREN_CALLBACK_URL);
						mapiService().exec(thirdLoginRequest, ThirdLoginActivity.this);
					} else if (mode == BIND_THIRD_MODE) {
						bindThirdRequest = BasicMApiRequest.mapiPost("https://m.api.reviews.example/bindthird.bin", "auth", auth,"verifier", mVerifier,"type", String.valueOf(feed),"token", isLogined() ? accountService().token() : "","redirect_uri", RENREN_CALLBACK_URL);
			            mapiService().exec(bindThirdRequest, ThirdLoginActivity.this);
					} else {
						Log.e(TAG, "shouldOverrideUrlLoading mode error. mode: "+ mode);
						finish();
					}
					// 隐藏登陆界面
					if (mWebView != null) {
						mWebView.setVisibility(View.GONE);
					}
					showProgressDialog("正在请求...");
					// shouldOverrideUrlLoading checks this flag and skips its own post for the
					// same callback.
					isGetRenRenVericoded = true;
				}
			}
			super.onPageStarted(view, url, favicon);
		}
		
		@Override
        public void onPageFinished(WebView view, String url) {
        	super.onPageFinished(view, url);
        	// Once a verifier has been captured the WebView stays hidden; before that, each
        	// finished page hides the mask and shows the page.
        	if(mVerifier == null){
            	mask.setVisibility(View.GONE);
            	mWebView.setVisibility(View.VISIBLE);
        	}
        }
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops the WebView from loading the URL itself; false lets the load
			// continue.
			boolean ret = false;
			if (null != url) {
				Log.i(TAG, "oauth_url: " + url);
				Uri uri = Uri.parse(url);
				// A reviewapp-scheme URL carries oauth_verifier; it is answered by a post and
				// never loaded, so ret becomes true.
				if ("reviewapp".equals(uri.getScheme())) {
					// 获取verifier信息
					mVerifier = uri.getQueryParameter("oauth_verifier");
					Log.i(TAG, "oauth_verifier: " + mVerifier);
					if (TextUtils.isEmpty(mVerifier)
							|| "null".equalsIgnoreCase(mVerifier)) {
						finish();
					} else {
						if (mode == THIRD_LOGIN_MODE) {
							thirdLoginRequest = BasicMApiRequest.mapiPost("https://app.t.reviews.example/thirdlogingn.bin","auth", auth,"verifier", mVerifier,"type", String.valueOf(feed), "callid", callId());
							mapiService().exec(thirdLoginRequest, ThirdLoginActivity.this);
						} else if (mode == BIND_THIRD_MODE) {
							bindThirdRequest = BasicMApiRequest.mapiPost("https://app.t.reviews.example/bindthirdgn.bin", "auth", auth,"verifier", mVerifier,"type", String.valueOf(feed),"token", isLogined() ? accountService().token() : "");
							mapiService().exec(bindThirdRequest, ThirdLoginActivity.this);
						} else {
							Log.e(TAG, "shouldOverrideUrlLoading mode error. mode: "+ mode);
							finish();
						}
						// 隐藏登陆界面
						if (mWebView != null) {
							mWebView.setVisibility(View.GONE);
						}
						showProgressDialog("正在请求...");
						ret = true;
					}
				} else if (url.startsWith(RENREN_CALLBACK_URL)) {
					// If onPageStarted has already posted for this callback, the URL is only
					// swallowed.
					if (!isGetRenRenVericoded) {
						mVerifier = uri.getQueryParameter("code");
						Log.i(TAG, "code: " + mVerifier);
						if (TextUtils.isEmpty(mVerifier)
								|| "null".equalsIgnoreCase(mVerifier)) {
							finish();
						} else {
							if (mode == THIRD_LOGIN_MODE) {
								thirdLoginRequest = BasicMApiRequest.mapiPost("https://m.api.reviews.example/thirdlogin.bin","auth", auth,"verifier", mVerifier,"type", String.valueOf(feed),"callid", callId(), "redirect_uri", RENREN_CALLBACK_URL);
								mapiService().exec(thirdLoginRequest, ThirdLoginActivity.this);
							} else if (mode == BIND_THIRD_MODE) {
								bindThirdRequest = BasicMApiRequest.mapiPost("https://m.api.reviews.example/bindthird.bin", "auth", auth,"verifier", mVerifier,"type", String.valueOf(feed),"token", isLogined() ? accountService().token() : "","redirect_uri", RENREN_CALLBACK_URL);
					            mapiService().exec(bindThirdRequest, ThirdLoginActivity.this);
							} else {
								Log.e(TAG, "shouldOverrideUrlLoading mode error. mode: "+ mode);
								finish();
							}
							// 隐藏登陆界面
							if (mWebView != null) {
								mWebView.setVisibility(View.GONE);
							}
							showProgressDialog("正在请求...");
							ret = true;
						}
					} else {
						ret = true;
					}
				} else if (url.startsWith(OAUTH_10A_QQ_NUM_CALLBACK_URL_DECODED)) {
					// Same guard for the QQ callback; an empty verifier returns true at once, so
					// the callback page is not loaded.
					if (!isGetQQNumberVericoded) {
						mVerifier = uri.getQueryParameter("oauth_vericode");
						Log.i(TAG, "oauth_vericode: " + mVerifier);
						if (TextUtils.isEmpty(mVerifier)
								|| "null".equalsIgnoreCase(mVerifier)) {
							finish();
							return true;
						}
						if (mode == THIRD_LOGIN_MODE) {
							thirdLoginRequest = BasicMApiRequest.mapiPost("https://app.t.reviews.example/thirdlogingn.bin","auth", auth,"verifier", mVerifier,"type", String.valueOf(feed), "callid", callId());
							mapiService().exec(thirdLoginRequest, ThirdLoginActivity.this);
						} else if (mode == BIND_THIRD_MODE) {
							bindThirdRequest = BasicMApiRequest.mapiPost("https://app.t.reviews.example/bindthirdgn.bin", "auth", auth,"verifier", mVerifier,"type", String.valueOf(feed),"token", isLogined() ? accountService().token() : "");
							mapiService().exec(bindThirdRequest, ThirdLoginActivity.this);
						} else {
							Log.e(TAG, "shouldOverrideUrlLoading mode error. mode: "+ mode);
							finish();
						}
						if (mWebView != null) {
							mWebView.setVisibility(View.GONE);
						}
						showProgressDialog("正在请求...");
						isGetQQNumberVericoded = true;
						ret = true;
					} else {
						ret = true;
					}
				} else {
					// Any other URL is loaded in this same WebView rather than handed to another
					// app.
					view.loadUrl(url);
					ret = false;
				}
			}
			return ret;
		}
    }
    
    private class OAuthWebChromeClient extends WebChromeClient {

        /**
         * Close WebView.
         * @see WebChromeClient#onCloseWindow(WebView)
         */
        @Override
        public void onCloseWindow(WebView window) {
            // Closing the window from the page ends the activity.
            ThirdLoginActivity.this.finish();
            super.onCloseWindow(window);
        }

        /**
         * Publish load progress.
         * @see WebChromeClient#onProgressChanged(WebView, int)
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The mask shows the load percentage, so 45 gives "载入中 45%"; from 100 on, the mask is
            // hidden and the WebView is shown.
            mask.setText("载入中 " +newProgress +"%");
        	if(newProgress >= 100){
        		mask.setVisibility(View.GONE);
        		mWebView.setVisibility(View.VISIBLE);
        	}
        }

    }

}
