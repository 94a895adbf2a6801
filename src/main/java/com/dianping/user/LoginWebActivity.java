/*
 * Runs login inside a WebView and finishes it natively. When the page navigates to the login
 * callback URL, its token and newtoken are sent to the user profile endpoint. A profile response
 * replaces the account, passes the new token to the push service, and closes the screen with
 * RESULT_LOGIN_OK. URLs recognised by ThirdSSOLoginFactory go to an IThirdSSOLogin handler, which
 * later receives the activity results. On destroy, an unfinished login is cancelled, and after a
 * successful login the goto parameter of an incoming dptuan link is opened. In alipay mode the
 * back key first walks the WebView history and uses a press counter that resets two seconds after
 * the last press.
 */
package com.dianping.user;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dianping.accountservice.AccountService;
import com.dianping.accountservice.impl.DefaultAccountService;
import com.dianping.app.PushService;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.model.UserProfile;
import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.ui.activity.TuanWebActivity;
import com.dianping.t.ui.business.AliWallet;
import com.dianping.user.sso.IThirdSSOLogin;
import com.dianping.user.sso.ThirdSSOLoginFactory;
import com.dianping.util.Log;
import com.dianping.util.device.DeviceUtil;

public class LoginWebActivity extends TuanWebActivity implements MApiRequestHandler {

    /**
     * Starts as failed and becomes OK only when a profile response arrives; onDestroy reads it to
     * decide whether to follow the goto link.
     */
    private int loginResult = RESULT_LOGIN_FAILED;

    /**
     * Reassigned on every intercepted URL, so it reflects the most recent one; onActivityResult
     * forwards results to it.
     */
    private IThirdSSOLogin thirdSSOLogin;
    private MApiRequest userProfileRequest;
    private boolean isAlipay;

    private DefaultAccountService mDefaultAccountService;

    @Override
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, TitleBar.TITLE_TYPE_STANDARD);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The isalipay extra switches back handling in onGoBack and onKeyDown.
        isAlipay = getIntent().getBooleanExtra("isalipay", false);
        AccountService accountService = accountService();
        // cancelLogin needs the default implementation, so any other account service closes the
        // screen at once and leaves this field null.
        if (accountService instanceof DefaultAccountService) {
            mDefaultAccountService = (DefaultAccountService) accountService;
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Leaving while no profile is set cancels the pending login.
        if (isFinishing() && null != mDefaultAccountService && null == mDefaultAccountService.profile()) {
            mDefaultAccountService.cancelLogin();
        }

        Uri uri = getIntent().getData();
        // Only after a successful login on a finishing screen; the goto target opens inside this
        // app's package, and parse or launch errors are swallowed.
        if (null != uri && isFinishing() && loginResult == RESULT_LOGIN_OK) {
            try {
                String gotoUrl = uri.getQueryParameter("goto");
                if ("dptuan".equals(uri.getScheme()) && !TextUtils.isEmpty(gotoUrl)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(gotoUrl));
                    intent.setPackage(getPackageName());
                    startActivity(intent);
                }
            } catch (Exception e) {
            }
        }

        super.onDestroy();
    }

    @Override
    protected String getDefaultUrl() {
        return DEFAULT_LOGIN_URL;
    }

    @Override
    protected String preLoadUrl() {
        String loadUrl = super.preLoadUrl();
        try {
            Uri prelLoadUri = Uri.parse(loadUrl);
            if (!prelLoadUri.getHost().toLowerCase().equalsIgnoreCase("m.beta.example") && !TextUtils.isEmpty(mApiDebugAgent.switchDomain())) {
                loadUrl = "http://m.beta.example/" + loadUrl.substring("http://m.app.example/".length());
            }
        } catch (Exception e) {

        }
        return loadUrl;
    }

    private void postCxInfo(String business) {
        // Its response reaches this activity's handler, but onRequestFinish ignores it because it
        // is not the profile request.
        MApiRequest cxRequest = com.dianping.dataservice.mapi.BasicMApiRequest.mapiPost(
        "http://cd.api.app.example/deviceinfo.bin", "deviceinfo", DeviceUtil.cxInfo(business));
        mapiService().exec(cxRequest, this);
    }

    @Override
    public void onAccountSwitched(UserProfile profile) {
        super.onAccountSwitched(profile);

        // Device info is reported only when an account is actually present.
        if (null != profile) {
            postCxInfo("loginsuccess");
        }
    }

    @Override
    protected boolean addToParam() {
        return false;
    }

    @Override
    protected WebViewClient createWebViewClient() {
        return new LoginWebViewClient();
    }

    /**
     * Its prefix is the one preLoadUrl strips when switching to the beta host.
     */
    private final static String DEFAULT_LOGIN_URL = "http://m.app.example/login/app/tuan?agent=*&version=*&jsbridge=*";

    private class LoginWebViewClient extends TuanWebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true keeps the WebView from loading the URL itself, and only the fallback
            // branch can return anything else.
            boolean handled = true;
            thirdSSOLogin = ThirdSSOLoginFactory.ssoLogin(url);
            if (!TextUtils.isEmpty(url) && url.contains("dianping://weblogincallback")) {
                Uri uri = Uri.parse(url);
                // 返回的token,newtoken
                String token = uri.getQueryParameter("token");
                String newtoken = uri.getQueryParameter("newtoken");

                // 拼接userprofile的url,增加userid
                StringBuilder builder = new StringBuilder();
                // The profile request goes to the beta host whenever a debug domain is set,
                // matching preLoadUrl.
                if (!TextUtils.isEmpty(mApiDebugAgent.switchDomain())) {
                    builder.append("https://m.api.beta.example/user.bin?");
                } else {
                    builder.append("https://m.api.app.example/user.bin?");
                }
                builder.append("token=").append(token);
                builder.append("&newtoken=").append(newtoken);
                // userid=0 and refresh=true are sent as fixed values; only the two tokens come
                // from the callback.
                builder.append("&userid=0&refresh=true");

                userProfileRequest = com.dianping.dataservice.mapi.BasicMApiRequest.mapiGet(builder.toString(),
                        CacheType.DISABLED);
                mapiService().exec(userProfileRequest, LoginWebActivity.this);
            } else if (null != thirdSSOLogin) {
                thirdSSOLogin.ssoLogin(url, LoginWebActivity.this);
            } else {
                handled = super.shouldOverrideUrlLoading(view, url);
            }
            return handled;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Shown on every page start and dismissed when the page finishes or any request
            // completes.
            showProgressDialog("loading");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            dismissDialog();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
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
        // Dismisses the dialog for every finished request, including the device-info post.
        dismissDialog();
        if (this.userProfileRequest == req && (resp.result() instanceof DPObject)) {
            userProfileRequest = null;
            DPObject userSecurityObj = null;

            userSecurityObj = (DPObject) resp.result();

            if (userSecurityObj != null) {
                // Logging out before update replaces any previous account state; the welcome toast
                // reads the nickname from the account after the update.
                loginResult = RESULT_LOGIN_OK;
                ((AccountService) this.getService("account")).logout();
                ((AccountService) this.getService("account")).update(userSecurityObj);
                Log.i("loginweb", userSecurityObj.getInt("UserID") + ">>>" + userSecurityObj.getString("NickName"));
                Toast.makeText(this, this.getAccount().nickName() + " 欢迎归来！", Toast.LENGTH_SHORT)
                        .show();

                Intent actionInt = new Intent(LoginWebActivity.this, PushService.class);

                // Passes the new token to PushService so it can update its preferences.
                actionInt.setAction("com.dianping.t.push.UPDATE_PREFS");
                actionInt.putExtra("token", userSecurityObj.getString("Token"));
                startService(actionInt);
                // Setting the result before finish lets onDestroy see loginResult as OK and follow
                // the goto link.
                setResult(RESULT_LOGIN_OK);
                finish();
            } else {
                loginResult = RESULT_LOGIN_FAILED;
            }

        }
    }

    /**
     * Counts key presses not consumed by WebView back navigation; mHandler sets it to 0 two
     * seconds after the latest press.
     */
    int backKeyCount;

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        // Only a failed profile request matters: the result becomes RESULT_CANCELED, but the
        // screen stays open.
        if (this.userProfileRequest == req) {
            loginResult = RESULT_LOGIN_FAILED;
            userProfileRequest = null;
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    public boolean onGoBack() {
        boolean handled = false;
        // In alipay mode the call returns false until backKeyCount reaches 2; after that, or
        // outside alipay mode, the wallet is cleared and the parent handles it.
        if(isAlipay && backKeyCount < 2){
            handled = false;
        } else {
            AliWallet.instance().clear();
            handled = super.onGoBack();
        }
        return handled;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back in alipay mode with WebView history only goes back a page and is not counted; every
        // other key press is counted and restarts the reset timer.
        if (keyCode == KeyEvent.KEYCODE_BACK && isAlipay && webView.canGoBack()) {
            webView.goBack();
        } else {
            backKeyCount++;
            // Removing the pending message first makes the reset run two seconds after the latest
            // press, not the first.
            mHandler.removeMessages(1);
            mHandler.sendEmptyMessageDelayed(1, 2000);
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    // Resets the back-key counter after a delay
    private final Handler mHandler = new Handler() {
        public void handleMessage(final Message msg) {
            switch (msg.what) {
            case 1:
                backKeyCount = 0;
                break;
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the SSO handler chosen by the last intercepted URL.
        if (thirdSSOLogin != null) {
            thirdSSOLogin.ssoCallback(requestCode, resultCode, data);
        }
    }
}
