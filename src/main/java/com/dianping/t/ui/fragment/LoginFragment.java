/*
 * Shows a login screen that submits a username and password as one network request and also starts
 * sign-up and four third-party login flows as separate activities. A successful response updates
 * the account, notifies the listener and closes the fragment. A response that asks for validation
 * opens a validation screen with the image and ticket from the response. Results from sign-up,
 * third-party login and validation come back through onActivityResult, which shares the same close
 * path through the handler. Only one login request is tracked at a time, and loginReq is cleared
 * when it finishes, fails or succeeds.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.accountservice.AccountService;
import com.dianping.app.PushService;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.statistics.StatisticsService;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.util.SnsHelper;
import com.dianping.t.util.Utils;
import com.dianping.util.Log;
import com.dianping.util.actionbarcompat.ActionBarActivity;

/**
 * A {@link Fragment} with Login.
 * 
 */
@Deprecated
public class LoginFragment extends BaseFragment implements MApiRequestHandler, OnClickListener {

    private static final String TAG = LoginFragment.class.getSimpleName();
    /**
     * Distinct request codes, so onActivityResult can tell the three child activities apart.
     */
    private static final int DLG_SIGNUP = 0xfa11;
    private static final int REQUEST_THIRD_LOGIN = 0xfa12;
    private static final int REQUEST_VALIDATION = 0xfa13;

    /**
     * Third-party feed identifiers. They are sent as the "type" extra to the third-party login
     * screen and remembered in thirdLoginFeed for the success statistic.
     */
    public static final int SINA_FEED = 1;
    public static final int KAIXIN001_FEED = 2;
    public static final int RENREN_FEED = 8;
    public static final int QQ_NUMBER_FEED = 32;

    /**
     * Result codes that the sign-up and validation activities are expected to return.
     * RESULT_LOGIN_OK is compared in onActivityResult, while the third-party flow uses
     * Activity.RESULT_OK instead.
     */
    public static final int RESULT_LOGIN_OK = 0xfa21;
    public static final int RESULT_LOGIN_FAILED = 0xfa22;
    public static final int RESULT_LOGIN_CANCEL = 0xfa23;
    public static final int RESULT_PHONE_EXIST = 0xfa24;

    private MApiRequest loginReq;
    private String errorMsg;
    private TextView passwordView;
    private TextView userView;
    private OnLoginOrSignUpListener onLoginOrSignupListener;
    /**
     * True only when the fragment was built through newInstance. It decides whether the fragment
     * adds the sign-up options menu.
     */
    private boolean isFromNewInstance;

    /**
     * Attaches the fragment over the activity's whole content area and adds it to the back stack,
     * so a later popBackStackImmediate returns to the previous screen instead of finishing the
     * activity.
     */
    public static LoginFragment newInstance(ActionBarActivity activity) {
        LoginFragment f = new LoginFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("isFromNewInstance", true);
        f.setArguments(bundle);
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, f);
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
        activity.invalidateOptionsMenu();
        return f;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A listener already set through setOnLoginListener takes priority. Otherwise the host
            // activity is used if it implements the interface, and the listener stays null if it
            // does not. Every later callback checks for null.
            if (onLoginOrSignupListener == null) {
                onLoginOrSignupListener = (OnLoginOrSignUpListener) activity;
            }
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isFromNewInstance = getArguments().getBoolean("isFromNewInstance");
        }
        setHasOptionsMenu(isFromNewInstance ? true : false);
        // Records the page view only on first creation, so a re-creation from saved state is not
        // counted again.
        if (savedInstanceState == null)
            recordPageView("dptuan://login");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.login, container, false);

        userView = (TextView) view.findViewById(R.id.edit_user_name);
        // third login
        view.findViewById(R.id.sina).setOnClickListener(this);
        view.findViewById(R.id.kaixin001).setOnClickListener(this);
        view.findViewById(R.id.tencent).setOnClickListener(this);
        view.findViewById(R.id.renren).setOnClickListener(this);

        passwordView = (TextView) view.findViewById(R.id.edit_password);
        view.findViewById(R.id.btn_login).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                String user = userView.getText().toString();
                String pass = passwordView.getText().toString();
                login(user, pass);
            }
        });
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Paired with onStop, so the sign-up menu item shows only while this fragment is in the
        // foreground.
        setMenuVisibility(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        setMenuVisibility(false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_signup, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_signup:
                sigup();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 打开注册页面
     */
    public void sigup() {
        // The sign-up screen reports back under DLG_SIGNUP, and RESULT_LOGIN_OK there counts as
        // logged in.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://signup"));
        startActivityForResult(intent, DLG_SIGNUP);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle("登录");
    }

    @Override
    public void onPause() {
        super.onPause();
        Utils.hideKeyboard(getView());
    }

    @Override
    public void onDestroy() {
        // Runs only when the fragment is removed while the activity stays open. If a request is
        // still pending or the user is not logged in, the listener hears onLoginCancel once and is
        // then cleared, so the cancel is not reported twice.
        if (getActivity() != null && !getActivity().isFinishing()) {
            if ((loginReq != null || !isLogined()) && onLoginOrSignupListener != null) {
                onLoginOrSignupListener.onLoginCancel();
                onLoginOrSignupListener = null;
            }

            ((ActionBarActivity) getActivity()).invalidateOptionsMenu();
        }
        super.onDestroy();
    }

    public void login(String user, String pass) {
        // Aborts any earlier request first, so only the newest attempt's response reaches
        // onRequestFinish.
        if (loginReq != null) {
            mapiService().abort(loginReq, this, true);
        }
        // The username and password go as form fields of a POST. The progress dialog's cancel
        // aborts this same request.
        loginReq = BasicMApiRequest.mapiPost("https://app.t.dianping.com/logingn.bin", "user", user, "pass", pass);
        mapiService().exec(loginReq, this);
        showProgressDialog("正在登录...");
    }

    @Override
    public void onClick(View v) {
        // All four buttons share one intent with mode 0 and differ only in the "type" extra. The
        // chosen feed is also kept in thirdLoginFeed so the success statistic can name it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://thirdlogin"));
        intent.putExtra("mode", 0);
        switch (v.getId()) {
            case R.id.sina: {
                intent.putExtra("type", SINA_FEED);
                statisticsEvent("user", "user_sina", "", 0);
                thirdLoginFeed = SINA_FEED;
            }
                break;
            case R.id.kaixin001: {
                intent.putExtra("type", KAIXIN001_FEED);
                statisticsEvent("user", "user_kaixin", "", 0);
                thirdLoginFeed = KAIXIN001_FEED;
            }
                break;
            case R.id.tencent: {
                intent.putExtra("type", QQ_NUMBER_FEED);
                statisticsEvent("user", "user_qq", "", 0);
                thirdLoginFeed = QQ_NUMBER_FEED;
            }
                break;
            case R.id.renren: {
                intent.putExtra("type", RENREN_FEED);
                statisticsEvent("user", "user_renren", "", 0);
                thirdLoginFeed = RENREN_FEED;
            }
                break;
        }
        startActivityForResult(intent, REQUEST_THIRD_LOGIN);
    }

    /**
     * -1 means no third-party login is pending. It is reset after the success statistic is sent,
     * so that event is recorded once per attempt.
     */
    private int thirdLoginFeed = -1;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hides the keyboard before handling any result, because returning from a child activity
        // can leave it open over this screen.
        Utils.hideKeyboard(passwordView);
        switch (requestCode) {
            case DLG_SIGNUP:
                if (resultCode == RESULT_LOGIN_OK) {
                    if (onLoginOrSignupListener != null)
                        onLoginOrSignupListener.onLogin(getAccount());
                    // Closing is posted with a 100 ms delay instead of popping the back stack
                    // inside onActivityResult. The same delay is used in all three result
                    // branches.
                    handler.sendEmptyMessageDelayed(MSG_FINISH, 100);
                }
                break;
            case REQUEST_THIRD_LOGIN:
                if (resultCode == Activity.RESULT_OK) {
                    UserProfile user = data.getParcelableExtra("user");
                    if (user != null) {
                        if (thirdLoginFeed > 0) {
                            // QQ is reported as "3" instead of its feed value 32. Other feeds
                            // report their own value, for example Sina sends "1".
                            statisticsEvent("user", "user_sns_success", thirdLoginFeed == QQ_NUMBER_FEED ? "3"
                                    : String.valueOf(thirdLoginFeed), 0);
                            thirdLoginFeed = -1;
                        }
                        // The returned UserProfile is converted to a DPObject because the account
                        // service is updated with a DPObject, the same type the password login
                        // passes to it.
                        DPObject dpobj = Utils.userprofile2dpobject(user);
                        accountService().update(dpobj);
                        if (onLoginOrSignupListener != null)
                            onLoginOrSignupListener.onLogin(user);
                        handler.sendEmptyMessageDelayed(MSG_FINISH, 100);
                    } else
                        Toast.makeText(getActivity(), "第三方认证失败失败，请重试！", Toast.LENGTH_SHORT).show();
                }
                break;
            case REQUEST_VALIDATION: {
                if (resultCode == RESULT_LOGIN_OK) {
                    if (onLoginOrSignupListener != null)
                        onLoginOrSignupListener.onLogin(getAccount());
                    handler.sendEmptyMessageDelayed(MSG_FINISH, 100);
                }
            }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onProgressDialogCancel() {
        if (loginReq != null) {
            mapiService().abort(loginReq, this, true);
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
        if (getActivity() == null)
            return;

        dismissProgressDialog();
        // Decoding falls back through three shapes. First a plain user profile is tried, then a
        // security wrapper with Succeed, Validation or Message fields, then a bare SimpleMsg shown
        // as a toast. Only if all three throw is the first exception logged with a generic failure
        // toast. A result that is not a DPObject shows nothing, but the dialog is still dismissed.
        if (resp.result() instanceof DPObject) {
            DPObject profile = (DPObject) resp.result();
            if (profile != null) {
                try {
                    updateUserProfile(profile);
                } catch (Exception e1) {
                    try {
                        updateUserProfileWithSecurity(profile);
                    } catch (Exception e2) {
                        try {
                            SimpleMsg msg = profile.decodeToObject(SimpleMsg.DECODER);
                            Toast.makeText(getActivity(), msg.content(), Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            Log.i(TAG, e1.getLocalizedMessage());
                            Toast.makeText(getActivity(), "登录失败！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
        // Cleared in every case so that onDestroy and onProgressDialogCancel no longer treat a
        // request as pending.
        loginReq = null;
    }

    private void updateUserProfile(DPObject profile) throws Exception {
        try {
            // Decoding comes first, so a response that is not a profile throws before any account
            // state is changed and control falls through to the security path.
            UserProfile up = profile.decodeToObject(UserProfile.DECODER);
            ((AccountService) getService("account")).update(profile);
            configService().refresh();
            // Feed flags are read back from the stored account after the update, not from the
            // response.
            SnsHelper.updateFeedFlag(preferences(getActivity()), getAccount().feedFlag());
            if (onLoginOrSignupListener != null)
                onLoginOrSignupListener.onLogin(up);
            ((StatisticsService) getService("statistics")).event("user", "user_login_success", "", 0, null);
            Toast.makeText(getActivity(), getAccount().nickName() + " 欢迎归来！", Toast.LENGTH_SHORT).show();

            // Sends the new token to the push service with an update-preferences action so it can
            // refresh its settings for this user.
            Intent i = new Intent(getActivity(), PushService.class);
            i.setAction("com.dianping.t.push.UPDATE_PREFS");
            i.putExtra("token", up.token());
            getActivity().startService(i);

            loginReq = null;
            // If this fragment was not added through a back-stack transaction, there is nothing to
            // pop and the whole activity finishes instead.
            if (!getFragmentManager().popBackStackImmediate()) {
                getActivity().finish();
            }

        } catch (Exception e) {
            throw e;
        }
    }

    private void updateUserProfileWithSecurity(DPObject securityObj) throws Exception {
        try {
            // When Succeed is true, the real profile is nested under UserProfile and goes through
            // the normal success path. Otherwise Validation is checked first, then Message.
            boolean success = securityObj.getBoolean("Succeed");
            if (success) {
                DPObject profile = securityObj.getObject("UserProfile");
                updateUserProfile(profile);
            } else {
                DPObject validationObject = securityObj.getObject("Validation");
                if (validationObject != null) {

                    // The validation image arrives as a string array and is joined into one
                    // string. For example, parts "ab" and "cd" give "abcd". An empty result is
                    // treated as a network failure and no validation screen is opened.
                    String[] base64PassArray = validationObject.getStringArray("Image");
                    StringBuffer base64buffer = new StringBuffer();
                    for (String part : base64PassArray) {
                        base64buffer.append(part);
                    }
                    if (base64buffer.length() == 0) {
                        Toast.makeText(getActivity(), "网络连接失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    } else {
                        String user = userView.getText().toString();
                        String pass = passwordView.getText().toString();
                        String ticket = validationObject.getString("Ticket");
                        // Sends the typed credentials, an empty email, the server ticket and
                        // islogin=1 as URI query parameters, each user value encoded with
                        // Uri.encode. The joined image goes as the "code" extra, and setPackage
                        // keeps resolution inside this app. Success comes back under
                        // REQUEST_VALIDATION.
                        StringBuffer buffer = new StringBuffer("dptuan://validation?");
                        buffer.append("name=").append(Uri.encode(user));
                        buffer.append("&pass=").append(Uri.encode(pass));
                        buffer.append("&email=").append("");
                        buffer.append("&ticket=").append(Uri.encode(ticket));
                        buffer.append("&islogin=").append("1");

                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buffer.toString()));
                        intent.setPackage(getActivity().getPackageName());
                        intent.putExtra("code", base64buffer.toString());
                        startActivityForResult(intent, REQUEST_VALIDATION);
                    }
                } else {
                    DPObject messageObj = securityObj.getObject("Message");
                    if (messageObj != null) {
                        SimpleMsg msg = messageObj.decodeToObject(SimpleMsg.DECODER);
                        Toast.makeText(getActivity(), msg.content(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "登录失败！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        if (getActivity() == null)
            return;

        dismissProgressDialog();
        // Shows the server's message only when it is non-empty, so a failure without text
        // dismisses the dialog silently.
        errorMsg = resp.message().content();
        if (!TextUtils.isEmpty(errorMsg))
            Toast.makeText(getActivity(), errorMsg, Toast.LENGTH_SHORT).show();
        loginReq = null;
    }

    /**
     * Setting the listener before the fragment attaches stops onAttach from replacing it with the
     * host activity.
     */
    public void setOnLoginListener(OnLoginOrSignUpListener onLoginListener) {
        onLoginOrSignupListener = onLoginListener;
    }

    public static interface OnLoginOrSignUpListener {
        public void onLoginCancel();

        public void onLogin(UserProfile user);

        public void onSignUp(UserProfile user);
    }

    static final int MSG_FINISH = 1;
    static final int MSG_NOTIFICATION = 2;

    /**
     * MSG_FINISH closes the login screen the same way a successful login does. MSG_NOTIFICATION
     * refreshes the options menu, but only below Honeycomb.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_FINISH:
                    if (!getFragmentManager().popBackStackImmediate()) {
                        getActivity().finish();
                    }
                    break;
                case MSG_NOTIFICATION:
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                        ((ActionBarActivity) getActivity()).invalidateOptionsMenu();
                    break;
            }
        }
    };
}
