/*
 * Runs a phone-binding screen: the user enters an 11-digit number, asks the server for an SMS
 * verification code, then submits that code to bind the number to the account. Both network calls
 * go through the mapi service. Each request field stays non-null while its call is in flight and
 * is matched by identity in the callbacks. After a code is sent, a Handler ticks the resend button
 * down once a second; on back navigation the remaining seconds are saved to preferences and
 * resumed on the next open. Success and cancel are reported to an optional OnPhoneBindListener,
 * and a successful bind also writes the phone into the account profile.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.ui.activity.UserInfoSettingActivity;
import com.dianping.t.util.Utils;
import com.dianping.util.actionbarcompat.ActionBarActivity;

public class BindPhoneFragment extends BaseFragment implements MApiRequestHandler, View.OnClickListener {

    /**
     * REMIND shows the skip button and the reminder text; any other value, including a missing
     * one, is treated as OTHER.
     */
    public static final String PAGE_FROM_REMIND = "REMIND";
    public static final String PAGE_FROM_OTHER = "OTHER";

    private EditText phoneEditText;
    private EditText verifyView;
    private Button btnGetVerifyView;
    private Button btnBindView;
    private Button skipBtn;
    private TextView descTextView;

    private MApiRequest sendVerifyCodeReq;
    private MApiRequest bindPhoneReq;

    private AlertDialog bindAlertDialog;

    private OnPhoneBindListener onPhoneBindListener;

    private String phone;
    /**
     * Remaining wrong-code attempts, reset to 5 on every successful send call and decremented on
     * each bind failure with flag 1.
     */
    private int verifyLimit = 5;
    private AlertDialog hintDialog;

    /**
     * Seconds left before a new code may be requested; 60 doubles as the idle value, meaning no
     * countdown is running.
     */
    private int countDown = 60;
    private String pageFrom;
    /**
     * Stores pageFrom under "pagefrom", adds the fragment over the activity's content view with a
     * back-stack entry, and commits; the commit is asynchronous, so the returned fragment is not
     * yet attached.
     */
    public static BindPhoneFragment newInstance(ActionBarActivity acty, String pageFrom) {
        BindPhoneFragment bindPhoneFragment = new BindPhoneFragment();
        Bundle data = new Bundle();
        data.putString("pagefrom", pageFrom);
        bindPhoneFragment.setArguments(data);
        FragmentTransaction trans = acty.getSupportFragmentManager().beginTransaction();
        trans.add(android.R.id.content, bindPhoneFragment);
        trans.addToBackStack(null);
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.commit();
        acty.invalidateOptionsMenu();
        return bindPhoneFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only takes the host as listener if none was set through setOnLoginListener first; a host
        // that does not implement the interface leaves it null.
        try {
            if(null == onPhoneBindListener){
                onPhoneBindListener = (OnPhoneBindListener) activity;
            }
        } catch (ClassCastException ignored) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending ticks so the handler stops updating the resend button after the fragment
        // is gone.
        handler.removeMessages(1);
        Utils.hideKeyboard(verifyView);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(null == savedInstanceState){
            recordPageView("dptuan://bindphone");
        }

        // Expects arguments to be present, as newInstance always sets them.
        this.pageFrom = getArguments().getString("pagefrom");
        if (TextUtils.isEmpty(pageFrom)) {
            pageFrom = PAGE_FROM_OTHER;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.bind_phone, container, false);
        descTextView = (TextView) view.findViewById(R.id.desc);
        phoneEditText = (EditText) view.findViewById(R.id.edit_phone);
        verifyView = (EditText) view.findViewById(R.id.edit_verify);
        btnGetVerifyView = (Button) view.findViewById(R.id.btn_submit);
        btnBindView = (Button) view.findViewById(R.id.btn_bind);

        btnBindView.setOnClickListener(this);
        btnGetVerifyView.setOnClickListener(this);
        skipBtn = (Button) view.findViewById(R.id.btn_skip);
        skipBtn.setOnClickListener(this);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() instanceof UserInfoSettingActivity){
            showTitleBar();
        }

        // Resumes a countdown saved by onGoBack. Example: 45 saved and the screen left 10 s ago
        // gives 35, and ticking restarts with 34 shown; after 50 s it would be -5, so it resets to
        // 60 and the button keeps its layout state.
        countDown = preferences(getActivity()).getInt("count_down", 60);
        if(countDown != 60){
            long now = System.currentTimeMillis();
            long quitTime = preferences(getActivity()).getLong("quit_time", 0);
            countDown -= (int)((now - quitTime)/1000);
            if(countDown > 0){
                handler.sendEmptyMessage(1);
            }else{
                countDown = 60;
            }
        }

        if (PAGE_FROM_REMIND.equals(pageFrom)) {
            skipBtn.setVisibility(View.VISIBLE);
            descTextView.setText("如需要接收开团提醒短信，请先绑定手机号码，跳过绑定则只能接收邮件提醒");
        } else {
            skipBtn.setVisibility(View.GONE);
            descTextView.setText("为保障团购账户安全，请用手机验证");
        }
    }

    @Override
    public boolean onGoBack() {

        // Reports the cancel once and clears the listener so no later callback reaches it.
        if (null != onPhoneBindListener) {
            onPhoneBindListener.onBindCancel();
            onPhoneBindListener = null;
        }
        // Saves the countdown and the time of leaving so onActivityCreated can subtract the
        // elapsed seconds next time.
        preferences(getActivity()).edit().putInt("count_down", countDown).putLong("quit_time", System.currentTimeMillis()).commit();
        getActivity().finish();
        return super.onGoBack();
    }

    /**
     * rebind is "0" for a first request and "1" once the user agreed to release an existing
     * binding. Any earlier send request is aborted first so only the latest one is tracked.
     */
    public void sendVerifyCode(String rebind, String phone) {
        if (null != sendVerifyCodeReq) {
            mapiService().abort(sendVerifyCodeReq, this, true);
        }
        // Asking for a code for the number already on the account shows a confirmation instead;
        // its continue button calls back here with "1".
        if("0".equals(rebind) && null != getAccount().phone() && getAccount().phone().equals(phone)){
            SimpleMsg warn = new SimpleMsg("提示", "您已绑定该手机号,继续验证原绑定将被自动解除，是否继续？", 0, 0);
            showUnBindAlertDialog(warn);
        }else{
            sendVerifyCodeReq = BasicMApiRequest.mapiPost("https://api.example/sendverifycodegn.bin", "token", accountService().token(), "phone", phone, "callid", callId,"rebind",rebind);
            mapiService().exec(sendVerifyCodeReq, this);
            // A new code means fresh attempts, so the bind button is re-enabled even if too many
            // wrong codes had disabled it.
            btnBindView.setEnabled(true);
            verifyLimit = 5;
            if("0".equals(rebind)){
                showProgressDialog("正在获取验证码...");
            }else{
                showProgressDialog("正在解除绑定...");
            }

        }
    }

    /**
     * Ignores repeated taps while a bind request is still outstanding, since bindPhoneReq is only
     * cleared by a callback or cancel.
     */
    public void bindPhone(String phone, String code) {
        if (null == bindPhoneReq) {
            bindPhoneReq = BasicMApiRequest.mapiPost("https://api.example/bindphonegn.bin", "token", accountService().token(), "phone", phone, "callid", callId, "code", code);
            mapiService().exec(bindPhoneReq, this);
            showProgressDialog("正在绑定,请稍后...");
        }
    }

    @Override
    public void onProgressDialogCancel() {
        // Aborts whichever request is pending, checking the send request first.
        if (null != sendVerifyCodeReq) {
            mapiService().abort(sendVerifyCodeReq, this, true);
            sendVerifyCodeReq = null;
        } else if (null != bindPhoneReq) {
            mapiService().abort(bindPhoneReq, this, true);
            bindPhoneReq = null;
        }
    }

    @Override
    public void onRequestStart(MApiRequest request) {

    }

    @Override
    public void onRequestProgress(MApiRequest request, int progress, int total) {

    }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        // The fragment is detached, so there is no context for toasts or dialogs.
        if(null ==getActivity()){
            return;
        }
        dismissProgressDialog();
        if (request == bindPhoneReq) {
            if (response.result() instanceof DPObject) {
                DPObject result = (DPObject) response.result();
                try {
                    Toast.makeText(getActivity(), result.getString("Content"), Toast.LENGTH_SHORT).show();
                    if (null != onPhoneBindListener) {
                        // phone is the number captured at the last verify-code tap, not re-read
                        // from the field.
                        onPhoneBindListener.onBind(phone);
                    }
                    // Writes the new phone into the profile so sendVerifyCode's already-bound
                    // check sees it later.
                    accountService().update(accountService().profile().edit().putString("Phone", phone).generate());
                    getActivity().finish();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                bindPhoneReq = null;
            }
        } else if (request == sendVerifyCodeReq) {
            if (response.result() instanceof DPObject) {
                try {
                    DPObject result = (DPObject) response.result();
                    sendVerifyCodeReq = null;
                    Toast.makeText(getActivity(), result.getString("Content"), Toast.LENGTH_SHORT).show();
                    // Starts the resend countdown; the first tick runs at once, showing 59.
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {
        if(null ==getActivity()){
            return;
        }
    	if (request == sendVerifyCodeReq) {
            sendVerifyCodeReq = null;
            Utils.hideKeyboard(phoneEditText);
            SimpleMsg warn = response.message();
            // Flag 1 on a send failure means the server wants confirmation to release an existing
            // binding, offered through the same dialog as the local check.
            if(warn.flag() == 1){
                showUnBindAlertDialog(warn);
            }else{
                showAlertDialog(warn.content());
            }

        } else {
            // Any failed request other than the send request is handled as a bind failure.
            bindPhoneReq = null;
            SimpleMsg warn = response.message();
            if (warn.flag() == 1) {
                // Trace from 5: the first two failures show the plain message; at 3 it shows 5 - 3
                // + 1 = 3 errors and 2 tries left; at 2, 4 errors and 1 left; at 1 it disables
                // binding. At 0 or below no dialog appears, but the count still drops.
                if(verifyLimit >= 4){ 
                    showHintAlertDialog("验证失败", "验证码错误，请重新输入。");
                }else if(verifyLimit >= 2 && verifyLimit <= 3){
                    showHintAlertDialog("验证失败", "验证码错误" + (5 - verifyLimit+1) + "次，您还能尝试"+(verifyLimit-1)+"次!");
                }else if(verifyLimit == 1){
                    showHintAlertDialog("验证失败", "验证码错误次数过多，请重新获取验证码！");
                    btnBindView.setEnabled(false);
                }
                verifyLimit--;
            } else {     		
                Toast.makeText(getActivity(), warn.content(), Toast.LENGTH_LONG).show();
            }
        }
        // Runs for both branches, after any dialog has been shown.
        dismissProgressDialog();
    }

    /**
     * Calling this before attach makes the given listener win over the host activity in onAttach.
     */
    public void setOnLoginListener(OnPhoneBindListener onLoginListener) {
        this.onPhoneBindListener = onLoginListener;
    }

    /**
     * onBind gets the phone after a successful bind; onBindCancel fires on back navigation or
     * skip.
     */
    public interface OnPhoneBindListener {
        void onBind(String phone);

        void onBindCancel();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit: {
                // Stored in the field because bindPhone and the unbind dialog's continue button
                // reuse it.
                phone = phoneEditText.getText().toString();
                // Only the length is checked; content is left to the server.
                if (phone.length() != 11) {
                    Toast.makeText(getActivity(), "请输入11位手机号", Toast.LENGTH_SHORT).show();
                } else {
                    sendVerifyCode("0",phone);
                }
                break;
            }
            case R.id.btn_bind: {
                String verify = verifyView.getText().toString();
                if (TextUtils.isEmpty(verify)) {
                    Toast.makeText(getActivity(), "请输入验证码", Toast.LENGTH_SHORT).show();
                } else {
                    bindPhone(phone, verify);
                    statisticsEvent("deal", "deal_phone", "绑定", 0);
                }
                break;
            }
            case R.id.btn_skip: {
                if (null != onPhoneBindListener) {
                    onPhoneBindListener.onBindCancel();
                    statisticsEvent("deal", "deal_phone", "跳过", 0);
                }
                // Skip finishes the activity directly, without saving the countdown as onGoBack
                // does.
                getActivity().finish();
                break;
            }
        }
    }

    /**
     * Dismisses any dialog of this kind still showing, so at most one is visible. Cancel only
     * closes it; continue requests a code with rebind "1".
     */
    private void showUnBindAlertDialog(SimpleMsg confirm) {
        if (null != bindAlertDialog && bindAlertDialog.isShowing()) {
            bindAlertDialog.dismiss();
            bindAlertDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(confirm.title());
        builder.setMessage(confirm.content());
        builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                sendVerifyCode("1",phone);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        bindAlertDialog = builder.create();
        bindAlertDialog.show();
    }

    /**
     * Same one-at-a-time rule as the unbind dialog; the OK button just closes it.
     */
    private void showHintAlertDialog(String title,String content) {
        if (null != hintDialog && hintDialog.isShowing()) {
            hintDialog.dismiss();
            hintDialog = null;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(title);
        builder.setMessage(content);
        builder.setPositiveButton("确定", null);
        hintDialog = builder.create();
        hintDialog.show();
    }

    /**
     * Message 1 is one tick. It decrements countDown; at 0 it restores the label, enables the
     * button and resets to 60. Otherwise it shows the remaining seconds, keeps the button disabled
     * and posts the next tick one second later, so ticking continues until 0 or until onDestroy
     * removes it.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what){
                case 1:{
                    countDown--;
                    if(countDown == 0){
                        btnGetVerifyView.setText("获取验证码");
                        btnGetVerifyView.setEnabled(true);
                        countDown = 60;
                    }else{
                        btnGetVerifyView.setText("("+countDown+"s)重新获取");
                        btnGetVerifyView.setEnabled(false);
                        sendEmptyMessageDelayed(1, 1000);
                    }
                }
            }
        };
    };
}
