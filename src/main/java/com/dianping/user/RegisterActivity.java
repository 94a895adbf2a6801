/*
 * Runs a sign-up screen with two tracks. The phone track requests an SMS code, verifies it to get
 * a phone token, then submits a nickname and password; the email track submits email, nickname and
 * password in one step. A radio group switches tracks, and the setup*View methods each show one of
 * four layouts and record currentPage, which setError and onRequestFinish read to decide how to
 * handle results. All three network calls go through the mapi service with this activity as
 * handler, and replies are matched back by comparing request objects. Shared preferences hold the
 * last code request's phone number and time, which gate resending (60 s) and reuse of a code (10
 * min) across launches.
 */
package com.dianping.user;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.accountservice.AccountService;
import com.dianping.accountservice.impl.DefaultAccountService;
import com.dianping.app.DPApplication;
import com.dianping.app.PushService;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.ui.activity.BaseActivity;
import com.dianping.t.util.Utils;
import com.dianping.util.AndroidUtils;
import com.dianping.util.DateUtil;
import com.dianping.util.Log;
import com.dianping.widget.GoldenRatioItem;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * 注册界面，支持手机注册和邮箱注册
 */
public class RegisterActivity extends BaseActivity implements MApiRequestHandler {
    /**
     * 用户在注册界面的所有操作.
     */
    public enum Page {
        REQUEST_CODE(1), //在这个界面输入手机号，提交进行验证码请求
        VERIFY_CODE(2), //在这个界面输入验证码，提交进行验证。
        PHONE_REGISTER(3), //在这个界面输入手机注册信息， 提交进行用户注册。
        EMAIL_REGISTER(4);//在这个界面里填写邮件注册信息， 点击注册按钮进行用户注册。

        /**
         * Stable int used to save the page in the instance-state bundle; it must match the cases
         * in fromInt.
         */
        private int value = 0;

        private Page(int value) {
            this.value = value;
        }

        public int toInt() {
            return value;
        }

        /**
         * Any unknown number, including the 0 that Bundle.getInt returns for a missing key, falls
         * back to REQUEST_CODE, so a restore without saved pages starts at the phone entry step.
         */
        public static Page fromInt(int i) {
            switch (i) {
                case 1:
                    return Page.REQUEST_CODE;
                case 2:
                    return Page.VERIFY_CODE;
                case 3:
                    return Page.PHONE_REGISTER;
                case 4:
                    return Page.EMAIL_REGISTER;
                default:
                    return Page.REQUEST_CODE;
            }
        }
    }

    /**
     * request code for the validation activity
     */
    private static final int REQUEST_VALIDATION = 64019;
    /**
     * Phone number of the current code request; set by requestCode, shown on the verify page, sent
     * with verification and returned in the "phone" extra with RESULT_PHONE_EXIST.
     */
    String phone;
    /**
     * Random id sent with code requests and verification; a fresh one is generated after each
     * successful code request and each successful verification, and it survives recreation through
     * the saved state.
     */
    String callid;
    GoldenRatioItem requestCodeBut, phoneRegisterBut, emailRegisterBut;
    Button verifyCodeBut, reRequestCodeBut;
    EditText phoneEt, codeEt, phoneNickEv, phonePasswdEv;
    EditText emailUserEv, emailNickEv, emailPasswdEv;
    RadioGroup radioGroup;
    View requestCodeLayout, verifyCodeLayout, phoneRegisterView, emailRegisterView;
    /**
     * Kept so onRequestFinish and onRequestFailed can tell replies apart by reference; a new
     * request overwrites its field, so a reply to an earlier request of the same kind matches no
     * branch.
     */
    MApiRequest requestCodeReq, verifyCodeReq, sighupReq;
    /**
     * Stays at its default until a terminal outcome is set; finish() treats any value other than
     * RESULT_LOGIN_OK, RESULT_LOGIN_FAILED and RESULT_PHONE_EXIST as a cancel.
     */
    int loginResult;
    /**
     * Tracks the visible page on either track, and decides which fields setError marks and which
     * sign-up statistic is recorded.
     */
    Page currentPage = Page.REQUEST_CODE;
    /**
     * Remembers the phone track's step so that switching back from the email tab can resume it;
     * setupEmailRegisterView changes only currentPage, not this field.
     */
    Page currentPhoneRegisterPage = Page.REQUEST_CODE;
    /**
     * A single Timer thread serves every countdown task; it is cancelled in onDestroy, after which
     * nothing more can be scheduled on it.
     */
    Timer timer = new Timer();
    /**
     * Current resend countdown; its remain field is what canRequestCode reads to decide whether a
     * resend is allowed yet.
     */
    CountdownTimerTask countdownTask;
    RadioButton btnSort1, btnSort2;
    protected DefaultAccountService mDefaultAccountService;

    @Override
    protected void onDestroy() {
        // Stops the timer thread so countdown tasks do not keep posting button updates after the
        // activity is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AccountService accountService = this.accountService();
        // The cast is needed because finish() calls cancelLogin, which is a DefaultAccountService
        // method; with any other implementation the screen is closed.
        if (accountService instanceof DefaultAccountService) {
            mDefaultAccountService = (DefaultAccountService) accountService;
        } else {
            finish();
        }
        setContentView(R.layout.register);
        init();

        // If this changes the selection, the radio listener fires and builds the phone page from
        // currentPhoneRegisterPage; the branch below then picks the real starting page either way.
        radioGroup.check(R.id.btn_sort1);

        callid = UUID.randomUUID().toString();
        // A code sent less than 10 minutes ago can still be typed in, so the screen reopens on the
        // verify page for the stored number instead of asking for a new code.
        if (!isCodeValid()) {
            setupRequestCodeView();
        } else {
            this.phone = this.preferences().getString("lastRequestCodePhoneNum", "");
            // For the same number, canRequestCode starts a countdown for whatever is left of the
            // 60 seconds if none is running, and returns true only when no wait remains.
            if (canRequestCode(phone)) {
                reRequestCodeBut.setEnabled(true);
            }
            setupVerifyCodeView();
        }
    }

    @Override
    public void finish() {
        // Any outcome that was not set explicitly, such as the user backing out, is reported to
        // the caller as a cancel.
        if (loginResult != RESULT_LOGIN_OK && loginResult != RESULT_LOGIN_FAILED
                && loginResult != RESULT_PHONE_EXIST) {
            setResult(RESULT_LOGIN_CANCEL);
            ComponentName callingComponent = getCallingActivity();
            boolean comeFromLoginAct = callingComponent != null
                    && callingComponent.getClassName() != null
                    && callingComponent.getClassName().equals(
                    "com.dianping.t.ui.activity.LoginActivity");

            // When the screen was not opened from the login activity and the user is still not
            // signed in, the pending login on the account service is cancelled too.
            if (!comeFromLoginAct && !isLogined() && mDefaultAccountService != null) {
                mDefaultAccountService.cancelLogin();
            }
        }
        // Stops the resend countdown task; the shared timer itself is cancelled later in
        // onDestroy.
        if (countdownTask != null) {
            countdownTask.cancel();
        }

        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys written here must match those read back in onRestoreInstanceState; pages are stored
        // through their int values.
        outState.putString("phone", phone);
        outState.putString("callid", callid);
        outState.putInt("loginResult", loginResult);
        outState.putInt("currentPage", currentPage.toInt());
        outState.putInt("currentPhoneRegisterPage", currentPhoneRegisterPage.toInt());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate, so the callid generated there is replaced by the saved one;
        // the layout chosen in onCreate is not rebuilt here, and the restored
        // currentPhoneRegisterPage takes effect the next time the phone tab is selected.
        phone = savedInstanceState.getString("phone");
        callid = savedInstanceState.getString("callid");
        loginResult = savedInstanceState.getInt("loginResult");
        currentPage = Page.fromInt(savedInstanceState.getInt("currentPage"));
        currentPhoneRegisterPage = Page.fromInt(savedInstanceState.getInt("currentPhoneRegisterPage"));
    }

    private void init() {
        radioGroup = (RadioGroup) this.findViewById(R.id.group);
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Returning to the phone tab resumes its last step; PHONE_REGISTER falls to the
                // default and restarts at the code request, because the phone token lives only in
                // the register button's listener.
                if (checkedId == R.id.btn_sort1) {
                    switch (currentPhoneRegisterPage) {
                        case REQUEST_CODE:
                            setupRequestCodeView();
                            break;
                        case VERIFY_CODE:
                            setupVerifyCodeView();
                            break;
                        default:
                            setupRequestCodeView();
                            break;
                    }
                } else if (checkedId == R.id.btn_sort2) {
                    setupEmailRegisterView();
                }
            }
        });
        btnSort1 = (RadioButton) this.findViewById(R.id.btn_sort1);
        btnSort2 = (RadioButton) this.findViewById(R.id.btn_sort2);
        btnSort1.setText("手机号注册");
        btnSort2.setText("邮箱注册");

        requestCodeLayout = this.findViewById(R.id.requestcode_Layout);
        verifyCodeLayout = this.findViewById(R.id.verifycode_Layout);
        phoneRegisterView = this.findViewById(R.id.phoneregister);
        emailRegisterView = this.findViewById(R.id.emailregister);

        requestCodeBut = (GoldenRatioItem) this.findViewById(R.id.requestCode_but);
        phoneEt = (EditText) this.findViewById(R.id.phoneInput_edt);

        verifyCodeBut = (Button) this.findViewById(R.id.verifycode_but);
        codeEt = (EditText) this.findViewById(R.id.verifyCode_edt);

        emailUserEv = (EditText) this.findViewById(R.id.email_edt);
        emailUserEv.setHint("请输入邮箱");
        emailNickEv = (EditText) this.findViewById(R.id.email_nickname_edt);
        emailPasswdEv = (EditText) this.findViewById(R.id.email_password_edt);
        // Each editor listener returns false, so the default IME handling still runs after the
        // keyboard is hidden or focus moves.
        emailUserEv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AndroidUtils.getSoftKeyboardController(emailUserEv).hide();
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    emailNickEv.requestFocus();
                }
                return false;
            }
        });

        emailNickEv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AndroidUtils.getSoftKeyboardController(emailNickEv).hide();
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    emailPasswdEv.requestFocus();
                }
                return false;
            }
        });
        emailUserEv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AndroidUtils.getSoftKeyboardController(emailUserEv).hide();
                }
                return false;
            }
        });
        phoneNickEv = (EditText) this.findViewById(R.id.phone_nickname_edt);
        phonePasswdEv = (EditText) this.findViewById(R.id.phone_password_edt);
        phoneNickEv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AndroidUtils.getSoftKeyboardController(phoneNickEv).hide();
                } else if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    phonePasswdEv.requestFocus();
                }
                return false;
            }
        });
        phonePasswdEv.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    AndroidUtils.getSoftKeyboardController(phonePasswdEv).hide();
                }
                return false;
            }
        });
        reRequestCodeBut = (Button) this.findViewById(R.id.reRequestCode_but);

        // Both sign-up buttons share the id signup_but, so each one is looked up inside its own
        // container view rather than through the activity.
        phoneRegisterBut = (GoldenRatioItem) phoneRegisterView.findViewById(R.id.signup_but);
        emailRegisterBut = (GoldenRatioItem) emailRegisterView.findViewById(R.id.signup_but);
    }

    /**
     * 检查是否能重新请求验证码
     */
    private boolean canRequestCode(String newPhoneNum) {
        // Returns true at once for a first or a different number; for the same number the answer
        // depends on the countdown.
        boolean result = true;
        String lastPhoneNum = this.preferences().getString("lastRequestCodePhoneNum", "");

        // No recorded request, so no wait applies.
        if ("".equals(lastPhoneNum)) {
            result = true;
        } else if (!newPhoneNum.equals(lastPhoneNum)) {
            //换个电话号码可以申请
            if (countdownTask != null) {
                // Switching to a different number drops the old countdown, so it no longer blocks
                // requests.
                countdownTask.cancel();
                countdownTask = null;
            }
            result = true;
        } else {
            // Same number: the wait is measured from the stored time of the last successful
            // request.
            long last = this.preferences().getLong("lastRequestCodeTimeMillis", 0L);
            if (countdownTask == null) {
                // More than 60 000 ms since that request means the wait is over, and no countdown
                // is started.
                if ((DateUtil.currentTimeMillis() - last) > 60 * 1000L) {
                    return true;
                }
                // Example: a request 20 000 ms ago gives remain = (60 000 - 20 000) / 1000 = 40.
                // The task runs at once and then every second, decrementing before it displays, so
                // the button first shows 39.
                long remain = (60 * 1000L - (DateUtil.currentTimeMillis() - last)) / 1000;
                countdownTask = new CountdownTimerTask((int) remain);
                timer.schedule(countdownTask, 0, 1000);
            }
            // A task created just above still holds its starting value, because its decrement is
            // posted to the UI thread this method runs on; in the example above, 40 is not below
            // 1, so the result is false.
            result = countdownTask != null && countdownTask.remain < 1 ? true : false;
        }
        return result;
    }

    // 可以在10分钟内再填验证码, 超过10分钟需要重新申请
    private boolean isCodeValid() {
        // Valid means a code was requested less than 600 000 ms (10 minutes) ago; an expired
        // record is deleted as a side effect.
        boolean result = false;
        long last = this.preferences().getLong("lastRequestCodeTimeMillis", 0L);
        if (last != 0) {
            if ((DateUtil.currentTimeMillis() - last) > 60 * 10 * 1000L) {
                SharedPreferences prefs = this.preferences();
                SharedPreferences.Editor edit = prefs.edit();
                // Removing both keys also makes canRequestCode treat the next request as a fresh
                // one with no wait.
                edit.remove("lastRequestCodeTimeMillis");
                edit.remove("lastRequestCodePhoneNum");
                edit.commit();
            } else {
                result = true;
            }
        }
        return result;
    }

    private void setupRequestCodeView() {
        // Each setup method shows exactly one of the four layouts and re-binds its buttons; the
        // final setError(null) dismisses dialogs and clears field errors for the new page.
        currentPage = Page.REQUEST_CODE;
        currentPhoneRegisterPage = Page.REQUEST_CODE;
        requestCodeLayout.setVisibility(View.VISIBLE);
        verifyCodeLayout.setVisibility(View.GONE);
        phoneRegisterView.setVisibility(View.GONE);
        emailRegisterView.setVisibility(View.GONE);
        requestCodeBut.setText("获取验证码");
        requestCodeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing null makes requestCode read and check the number from the input field.
                requestCode(null);
            }
        });
        setError(null);
    }

    private void setupVerifyCodeView() {
        currentPage = Page.VERIFY_CODE;
        currentPhoneRegisterPage = Page.VERIFY_CODE;
        requestCodeLayout.setVisibility(View.GONE);
        verifyCodeLayout.setVisibility(View.VISIBLE);
        phoneRegisterView.setVisibility(View.GONE);
        emailRegisterView.setVisibility(View.GONE);
        ((TextView) verifyCodeLayout.findViewById(R.id.verifycode_phonenum))
                .setText("手机号：" + phone);
        // Clears any code typed for an earlier request so a stale value is not submitted.
        codeEt.setText(null);
        verifyCodeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verifyCode();
            }
        });
        reRequestCodeBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A resend uses the stored number rather than the input field, so it goes to the
                // number the last code was sent to.
                String lastPhoneNum = RegisterActivity.this.preferences().getString("lastRequestCodePhoneNum", "");
                requestCode(lastPhoneNum);
            }
        });

        setError(null);
    }

    /**
     * phtoken is the verification result; it is captured only by the register button's listener
     * and sent with the sign-up.
     */
    private void setupPhoneRegisterView(String phtoken) {
        currentPage = Page.PHONE_REGISTER;
        currentPhoneRegisterPage = Page.PHONE_REGISTER;

        requestCodeLayout.setVisibility(View.GONE);
        verifyCodeLayout.setVisibility(View.GONE);
        phoneRegisterView.setVisibility(View.VISIBLE);
        emailRegisterView.setVisibility(View.GONE);

        phoneRegisterBut.setText("注册");
        phoneRegisterBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signupByPhoneNum(phtoken);
            }
        });
        ((CheckBox) phoneRegisterView.findViewById(R.id.btn_tos_agree)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 条款选中时候，注册按钮才能用
                phoneRegisterBut.setEnabled(isChecked);
            }
        });
        // The terms link opens an in-app web view through a custom action, with the agreement
        // address in the "url" extra.
        phoneRegisterView.findViewById(R.id.btn_tos_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent("com.dianping.t.action.WEBVIEW");
                i.putExtra("url", "http://www.groupbuy.example/aboutus/useragreement");

                startActivity(i);
            }
        });

        setError(null);
    }

    private void setupEmailRegisterView() {
        // currentPhoneRegisterPage is left unchanged so the phone track can resume where it was.
        currentPage = Page.EMAIL_REGISTER;

        requestCodeLayout.setVisibility(View.GONE);
        verifyCodeLayout.setVisibility(View.GONE);
        phoneRegisterView.setVisibility(View.GONE);
        emailRegisterView.setVisibility(View.VISIBLE);

        emailRegisterBut.setText("注册");
        emailRegisterBut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signupByEmail();
            }
        });
        ((CheckBox) emailRegisterView.findViewById(R.id.btn_tos_agree)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // 条款选中时候，注册按钮才能用
                emailRegisterBut.setEnabled(isChecked);
            }
        });
        emailRegisterView.findViewById(R.id.btn_tos_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent("com.dianping.t.action.WEBVIEW");
                i.putExtra("url", "http://www.groupbuy.example/aboutus/useragreement");

                startActivity(i);
            }
        });

        setError(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back on the verify page steps back to phone entry instead of leaving; returning true
        // consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && currentPage == Page.VERIFY_CODE) {
            setupRequestCodeView();
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    /**
     * 请求验证码
     */
    private void requestCode(String ph) {
        // A null ph means the number comes from the input and must be 11 characters, or an error
        // is shown on the field and phone is reset; a non-null ph is a resend and skips that
        // check.
        Utils.hideKeyboard(phoneEt);
        if (ph == null) {
            phone = phoneEt != null ? phoneEt.getText().toString().trim() : null;
            if (phone.length() != 11) {
                phoneEt.setError(Utils.htmlTextViewError("手机号输入有误，请检查后重新输入"));
                phoneEt.requestFocus();
                phone = null;
                return;
            }
        } else {
            phone = ph;
        }

        // A resend that comes too early for the same number is refused with a dialog before any
        // network call.
        if (!canRequestCode(phone)) {
            SimpleMsg msg = new SimpleMsg("您操作次数过于频繁", "验证码请求失败，请稍后再试。", 0, 0);
            showMessageDialog(msg);
            return;
        }

        MApiService mapi = (MApiService) getService("mapi");
        // On success onRequestFinish records the time and number and starts the 60 s countdown; on
        // failure onRequestFailed passes the server message to setError.
        requestCodeReq = BasicMApiRequest.mapiPost("https://app.groupbuy.example/requestcodegn.bin", "phone", phone, "callid", callid);

        mapi.exec(requestCodeReq, this);
        showProgressDialog("正在获取验证码...");
    }

    private void verifyCode() {
        String code = null;
        if (codeEt != null) {
            code = codeEt.getText().toString().trim();
        }
        // An empty code is rejected on the field without contacting the server.
        if (code.length() == 0) {
            codeEt.setError(Utils.htmlTextViewError("验证码不能为空！"));
            codeEt.requestFocus();
            return;
        }
        // Checked again at submit time because the user may stay on the page past the 10-minute
        // window; the dialog's button leads back to phone entry.
        if (!isCodeValid()) {
            SimpleMsg msg = new SimpleMsg("验证码失效", "验证码超时，请重新获取，并及时填写。", 0, 0);

            showMessageDialog(msg, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setupRequestCodeView();
                }
            });
            return;
        }
        MApiService mapi = (MApiService) getService("mapi");
        // A successful reply carries the phone token in Content, which opens the register page.
        verifyCodeReq = BasicMApiRequest.mapiPost("https://app.groupbuy.example/verifycodegn.bin", "phone", phone, "code", code, "callid", callid);

        mapi.exec(verifyCodeReq, this);
        showProgressDialog("正在验证...");
        recordPageView("dptuan://phoneverify");
    }

    private void signupByEmail() {
        MApiService mapi = (MApiService) getService("mapi");
        // type 0 marks an email sign-up; the city id is taken from the app's current city.
        sighupReq = BasicMApiRequest.mapiPost("https://app.groupbuy.example/signupgn.bin",
                "email", emailUserEv.getText().toString().trim(),
                "nickname", emailNickEv.getText().toString().trim(),
                "pw", emailPasswdEv.getText().toString().trim(),
                "cityid", String.valueOf(DPApplication.instance().city()
                .id()),
                "type", String.valueOf(0));

        mapi.exec(sighupReq, this);
        Utils.hideKeyboard(emailPasswdEv);
        showProgressDialog("正在注册...");
        recordPageView("dptuan://signup?type=mail");
    }

    private void signupByPhoneNum(String phtoken) {
        Utils.hideKeyboard(phoneEt);
        MApiService mapi = (MApiService) getService("mapi");
        // type 1 marks a phone sign-up, and the phtoken from verification is sent with it.
        sighupReq = BasicMApiRequest.mapiPost("https://app.groupbuy.example/signupgn.bin",
                "email", emailUserEv.getText().toString().trim(),
                "nickname", phoneNickEv.getText().toString().trim(),
                "pw", phonePasswdEv.getText().toString().trim(),
                "cityid", String.valueOf(DPApplication.instance().city()
                .id()),
                "phtoken", phtoken,
                "type", String.valueOf(1));

        mapi.exec(sighupReq, this);
        showProgressDialog("正在注册...");

        recordPageView("dptuan://signup?type=phone");
    }

    /**
     * Handles both clearing (null) and showing server errors for the current page; the message
     * flag picks the field to mark, and other flags fall back to a dialog. Returns at once once
     * the activity is destroyed.
     */
    private void setError(SimpleMsg error) {
        if (isDestoryed) {
            return;
        }
        dismissDialog();
        switch (currentPage) {
            case REQUEST_CODE:
                if (error != null) {
                    // Flag 1 on the request page is treated as an existing phone number: after the
                    // dialog, the screen closes with RESULT_PHONE_EXIST and the number in the
                    // "phone" extra. Setting loginResult keeps finish() from reporting a cancel.
                    if (error.flag() == 1) {
                        showMessageDialog(error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent data = new Intent();
                                data.putExtra("phone", phone);
                                setResult(RESULT_PHONE_EXIST, data);
                                loginResult = RESULT_PHONE_EXIST;
                                finish();
                            }
                        });
                    } else {
                        showMessageDialog(error);
                    }
                } else {
                    phoneEt.setError(null);
                }
                break;
            case VERIFY_CODE:
                if (error != null) {
                    // On the verify page the same existing-number handling uses flag 2.
                    if (error.flag() == 2) {
                        showMessageDialog(error, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent data = new Intent();
                                data.putExtra("phone", phone);
                                setResult(RESULT_PHONE_EXIST, data);
                                loginResult = RESULT_PHONE_EXIST;
                                finish();
                            }
                        });
                    } else {
                        showMessageDialog(error);
                    }
                } else {
                    codeEt.setError(null);
                }
                break;
            case PHONE_REGISTER:
                if (error == null) {
                    phonePasswdEv.setError(null);
                    phoneNickEv.setError(null);
                } else {
                    // Flag 2 marks the nickname and flag 3 the password, with focus moved there;
                    // other flags clear both fields and show a dialog.
                    if (error.flag() == 2) {
                        phoneNickEv.setError(Utils.htmlTextViewError(error.content()));
                        phoneNickEv.requestFocus();
                    } else if (error.flag() == 3) {
                        phonePasswdEv.setError(Utils.htmlTextViewError(error.content()));
                        phonePasswdEv.requestFocus();
                    } else {
                        phonePasswdEv.setError(null);
                        phoneNickEv.setError(null);
                        showMessageDialog(error);
                    }
                }
                break;
            case EMAIL_REGISTER:
                if (error == null) {
                    emailUserEv.setError(null);
                    emailNickEv.setError(null);
                    emailPasswdEv.setError(null);
                } else {
                    // Flags 1, 2 and 3 mark email, nickname and password in turn; any other flag
                    // clears all three and shows a dialog.
                    if (error.flag() == 1) {
                        emailUserEv.setError(Utils.htmlTextViewError(error.content()));
                        emailUserEv.requestFocus();
                    } else if (error.flag() == 2) {
                        emailNickEv.setError(Utils.htmlTextViewError(error.content()));
                        emailNickEv.requestFocus();
                    } else if (error.flag() == 3) {
                        emailPasswdEv.setError(Utils.htmlTextViewError(error.content()));
                        emailPasswdEv.requestFocus();
                    } else {
                        emailUserEv.setError(null);
                        emailNickEv.setError(null);
                        emailPasswdEv.setError(null);
                        showMessageDialog(error);
                    }
                }
                break;
        }
    }

    @Override
    public void onProgressDialogCancel() {
        // Only a pending sign-up is aborted when the progress dialog is cancelled; code requests
        // and verification are not aborted here.
        if (sighupReq != null) {
            MApiService mapi = (MApiService) getService("mapi");
            mapi.abort(sighupReq, this, true);
            sighupReq = null;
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
        // A reply is handled only if it matches a stored request by reference and its result is a
        // DPObject; otherwise only the progress dialog is hidden.
        dismissProgressDialog();
        if (req == requestCodeReq && resp.result() instanceof DPObject) {
            try {
                String msg = ((DPObject) resp.result()).getString("Content");
                SharedPreferences prefs = this.preferences();
                SharedPreferences.Editor edit = prefs.edit();
                // These two keys drive isCodeValid and canRequestCode, including after the app
                // restarts.
                edit.putLong("lastRequestCodeTimeMillis", DateUtil.currentTimeMillis());
                edit.putString("lastRequestCodePhoneNum", phone);
                edit.commit();

                // Each successful code request gets a new callid for the next request and for
                // verification.
                callid = UUID.randomUUID().toString();

                // The verify page appears only after the user closes the alert that shows the
                // server's message.
                showAlertDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setupVerifyCodeView();
                    }
                });

                if (countdownTask != null) {
                    countdownTask.cancel();
                }
                // Replaces any running countdown with a full 60-second one.
                countdownTask = new CountdownTimerTask(60);
                timer.schedule(countdownTask, 0, 1000);

            } catch (Exception e) {
                // A failure here is only logged; the verify page does not open, and no countdown
                // is started if the failure came earlier.
                Log.e(RegisterActivity.class.getSimpleName(),
                        e.getLocalizedMessage());
            }
        } else if (req == verifyCodeReq && resp.result() instanceof DPObject) {
            // Content holds the phone token, which goes straight into the register page's button
            // listener.
            String phtoken = ((DPObject) resp.result()).getString("Content");
            setupPhoneRegisterView(phtoken);
            callid = UUID.randomUUID().toString();
        } else if (req == sighupReq && resp.result() instanceof DPObject) {
            // currentPage tells which track submitted the sign-up, and so which statistic is
            // recorded.
            if (currentPage == Page.EMAIL_REGISTER) {
                statisticsEvent("user", "user_register_mail", "", 0);
                try {
                    // The reply is first read as a plain profile; if that throws, it is read as a
                    // wrapper with Succeed, UserProfile, Validation and Message fields.
                    updateUserProfile(((DPObject) resp.result()));
                } catch (Exception e) {
                    updateUserProfileWithSecurity(((DPObject) resp.result()));
                }
            } else if (currentPage == Page.PHONE_REGISTER) {
                statisticsEvent("user", "user_register_phone", "", 0);
                try {
                    updateUserProfile(((DPObject) resp.result()));
                } catch (Exception e) {
                    updateUserProfileWithSecurity(((DPObject) resp.result()));
                }
            }
        }
    }

    private void updateUserProfile(DPObject profile) throws Exception {
        try {
            // Decoding acts as a shape check: if the object is not a profile, the exception
            // reaches the caller, which then tries the security wrapper.
            UserProfile user = profile.decodeToObject(UserProfile.DECODER);
            AccountService accountService = (AccountService) this.getService("account");
            // After the profile is stored, PushService is asked to update its preferences with the
            // new token.
            accountService.update(profile);
            Intent i = new Intent(this, PushService.class);
            i.setAction("com.dianping.t.push.UPDATE_PREFS");
            i.putExtra("token", profile.getString("Token"));
            startService(i);

            Toast.makeText(this, "注册成功",
                    Toast.LENGTH_SHORT
            ).show();
            // Result and loginResult are set before finish() so it does not report a cancel.
            setResult(RESULT_LOGIN_OK);
            loginResult = RESULT_LOGIN_OK;
            finish();
            return;
        } catch (Exception e) {
            throw e;
        }
    }

    private void updateUserProfileWithSecurity(DPObject securityObj) {
        try {
            // When Succeed is true, the nested profile is handled like a plain sign-up reply.
            boolean success = securityObj.getBoolean("Succeed");
            if (success) {
                DPObject profile = securityObj.getObject("UserProfile");
                updateUserProfile(profile);
            } else {
                DPObject validationObject = securityObj.getObject("Validation");
                if (validationObject != null) {
                    // The image arrives as an array of strings, joined in order into one Base64
                    // string and passed as the "code" extra; an empty result is shown as a network
                    // error.
                    String[] base64PassArray = validationObject.getStringArray("Image");
                    StringBuffer base64buffer = new StringBuffer();
                    for (String s : base64PassArray) {
                        base64buffer.append(s);
                    }
                    if (base64buffer.length() == 0) {
                        Toast.makeText(this, "网络连接失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    } else {
                        // Nickname and password come from the track on the current page; the email
                        // field is always added.
                        String user = (currentPage == Page.PHONE_REGISTER ? phoneNickEv : emailNickEv).getText().toString();
                        String pass = (currentPage == Page.PHONE_REGISTER ? phonePasswdEv : emailPasswdEv).getText().toString();
                        String ticket = validationObject.getString("Ticket");
                        // Each value is URI-encoded into the query, setPackage keeps the intent
                        // inside this app, and the result comes back to onActivityResult under
                        // REQUEST_VALIDATION.
                        StringBuffer buffer = new StringBuffer("dptuan://validation?");
                        buffer.append("name=").append(Uri.encode(user));
                        buffer.append("&pass=").append(Uri.encode(pass));
                        buffer.append("&email=").append(Uri.encode(emailUserEv.getText().toString()));
                        buffer.append("&ticket=").append(Uri.encode(ticket));
                        buffer.append("&islogin=").append("0");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(buffer.toString()));
                        intent.setPackage(getPackageName());
                        intent.putExtra("code", base64buffer.toString());
                        startActivityForResult(intent, REQUEST_VALIDATION);
                    }
                } else {
                    // Without validation data, the server message is shown if present, otherwise a
                    // generic failure toast.
                    DPObject messageObj = securityObj.getObject("Message");
                    if (messageObj != null) {
                        SimpleMsg msg = messageObj.decodeToObject(SimpleMsg.DECODER);
                        Toast.makeText(this, msg.content(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, "登录失败！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from parsing or from updateUserProfile ends in a generic failure
            // toast, and the screen stays open.
            Toast.makeText(this, "注册失败，请稍后重试", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        switch (requestCode) {
            case REQUEST_VALIDATION:
                // Only a successful validation closes the screen; any other result leaves the form
                // open for another try.
                if (resultCode == RESULT_LOGIN_OK) {
                    setResult(RESULT_LOGIN_OK);
                    loginResult = RESULT_LOGIN_OK;
                    finish();
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        dismissProgressDialog();
        // Code-request and verify failures show the server message on the current page.
        if (req == requestCodeReq) {
            setError(resp.message());
        } else if (req == verifyCodeReq) {
            setError(resp.message());
        } else if (req == sighupReq) {
            // A sign-up failure also records RESULT_LOGIN_FAILED, so a later finish() does not
            // report a cancel.
            setResult(RESULT_LOGIN_FAILED);
            loginResult = RESULT_LOGIN_FAILED;
            setError(resp.message());
        }
    }

    /**
     * Countdown for the resend button. The shared Timer calls run() every second, and each tick
     * posts to the UI thread, where remain is decremented and the button updated, so remain only
     * changes on the UI thread.
     */
    class CountdownTimerTask extends TimerTask {
        int remain = 60;

        public CountdownTimerTask(int time) {
            remain = time;
        }

        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: a task started with 60 shows 59 on its first tick and reaches 0 on
                    // its 60th tick, enabling the button; canRequestCode then sees remain < 1.
                    // Later ticks take remain below zero while the button stays enabled.
                    remain--;
                    if (remain > 0) {
                        reRequestCodeBut.setEnabled(false);
                        reRequestCodeBut.setText("重发验证码(" + remain + "')");
                    } else {
                        reRequestCodeBut.setEnabled(true);
                        reRequestCodeBut.setText("重发验证码");
                    }
                }
            });
        }
    }
}
