/*
 * Walks the user through changing the bound phone in two steps, tracked in target. In the first
 * step the current phone receives a code and one request checks it. In the second step the new
 * phone receives a code and another request binds it. Clicks go through onClick to getVerifyCode,
 * verifyOldPhone or bindPhone, and each keeps its MApiRequest in a field that onRequestFinish or
 * onRequestFailed matches by reference and clears. A handler runs a 60-second resend countdown on
 * the code button; the remaining seconds are saved to preferences on detach and resumed, less the
 * time away, when the activity is created again.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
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

/**
 * Acts as its own request handler and click listener, so every network callback and both buttons
 * reach methods of this one instance.
 */
public class ChangePhoneWithBalanceFragment extends BaseFragment implements MApiRequestHandler, View.OnClickListener {

    private static final int MSG_COUNT = 1;

    /**
     * Adds a fresh instance over the activity's content view and onto the back stack, so going
     * back removes it. commitAllowingStateLoss lets the add go through even after the activity has
     * saved its state.
     */
    public static ChangePhoneWithBalanceFragment newInstance(ActionBarActivity activity) {
        ChangePhoneWithBalanceFragment fragment = new ChangePhoneWithBalanceFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, fragment);
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commitAllowingStateLoss();
        activity.invalidateOptionsMenu();
        return fragment;
    }
    
    /**
     * Taken from the host activity in onAttach when the activity implements the interface;
     * otherwise it stays null, and every use checks for null.
     */
    private BindPhoneFragment.OnPhoneBindListener onPhoneBindListener;
    
    private EditText phoneEditText;
    private TextView phoneDescTextView;
    private TextView codeDescTextView;
    private EditText verifyCodeEditText;
    private Button verifyCodeButton;
    private Button submitButton;
    
    /**
     * Each request field is non-null only while its call is pending; the callbacks set it back to
     * null, and verifyOldPhone and bindPhone skip sending while theirs is set.
     */
    private MApiRequest verifyOldPhoneReq;
    private MApiRequest getVerifyCodeReq;
    private MApiRequest bindPhoneReq;
    
    /**
     * oldPhone is filled while target is old and newPhone while it is new; both are sent with the
     * later requests.
     */
    private String oldPhone;
    private String newPhone;
    /**
     * Current step, either old or new. nextStep switches it to new once the old number is
     * verified, and nothing here switches it back.
     */
    private String target = "old";
    
    /**
     * Seconds left before another code may be requested. The value 60 also means idle, and
     * onActivityCreated reads it as no countdown running.
     */
    private int countDown = 60;
    /**
     * Each tick lowers countDown and reposts itself one second later while the value is above
     * zero. At zero it re-enables the button and restores the idle 60. Sending a tick from 60
     * shows 59 at once.
     */
    private Handler handler = new Handler() {
        
        @Override
        public void handleMessage(android.os.Message msg) {
            switch(msg.what) {
            case MSG_COUNT:
                countDown--;
                if(countDown == 0) {
                    verifyCodeButton.setText("获取验证码");
                    verifyCodeButton.setEnabled(true);
                    countDown = 60;
                } else {
                    verifyCodeButton.setText("(" + countDown + "s)重新获取");
                    verifyCodeButton.setEnabled(false);
                    sendEmptyMessageDelayed(MSG_COUNT, 1000);
                }
                break;
            }
        };
    };
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast throws when the activity does not implement the listener; the catch
            // swallows this and the listener stays null. A listener that is already set is kept.
            if (onPhoneBindListener == null)
                onPhoneBindListener = (BindPhoneFragment.OnPhoneBindListener) activity;
        } catch (Exception e) {

        }
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v=inflater.inflate(R.layout.change_bind_phone_balance, container,false);
        
        phoneDescTextView = (TextView)v.findViewById(R.id.phone_desc);
        phoneEditText = (EditText)v.findViewById(R.id.phone_edit);
        verifyCodeEditText = (EditText)v.findViewById(R.id.verify_code_edit);
        verifyCodeButton = (Button) v.findViewById(R.id.btn_verify_code);
        verifyCodeButton.setOnClickListener(this);
        codeDescTextView = (TextView)v.findViewById(R.id.code_desc);
        submitButton = (Button) v.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        // Submit stays disabled until a code request returns, because onRequestFinish enables it.
        submitButton.setEnabled(false);
        
        return v;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof UserInfoSettingActivity) {
            showTitleBar();
        }          
        setTitle("修改绑定");
        getActivity().setTitle("修改绑定");
        
        // Resumes a countdown saved by onDetach. For example, a saved 45 with quit_time 10 s ago
        // gives 45 - 10 = 35, and the first tick then shows 34. A quit_time 50 s ago gives -5,
        // which is not positive, so the idle 60 is restored.
        countDown = preferences(getActivity()).getInt("count_down", 60);
        if(countDown!=60) {
            long delta = System.currentTimeMillis()-preferences(getActivity()).getLong("quit_time", 0L);
            countDown=(int)(countDown-delta/1000L);
            if(countDown>0) {
                handler.sendEmptyMessage(MSG_COUNT);
            } else {
                countDown=60;
            }              
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops queued ticks so none runs after the fragment is destroyed.
        handler.removeMessages(MSG_COUNT);
        Utils.hideKeyboard(verifyCodeEditText);
    }
     
    @Override
    public void onDetach() {
        // Cancels any requests still pending before the fragment leaves its activity.
        if(getVerifyCodeReq != null) {
            mapiService().abort(getVerifyCodeReq, null, true);
        }
        if(bindPhoneReq != null) {
            mapiService().abort(bindPhoneReq, null, true);
        }
        if(verifyOldPhoneReq != null) {
            mapiService().abort(verifyOldPhoneReq, null, true);
        }
        
        onPhoneBindListener = null;
        // Saves the remaining seconds and the leave time that onActivityCreated uses to resume. An
        // idle 60 is saved as well and means there is nothing to resume.
        preferences(getActivity()).edit().putInt("count_down", countDown).putLong("quit_time", System.currentTimeMillis()).commit();
        super.onDetach();
    }
    
    @Override
    public boolean onGoBack() {
        // Tells the host the change was abandoned, then goes back as usual.
        if (onPhoneBindListener != null)
            onPhoneBindListener.onBindCancel();
        return super.onGoBack();
    }

    /**
     * confirm is 0 on a first request and 1 when the request is resent after the user accepts a
     * Flag 1 dialog. It also chooses the progress text.
     */
    private void getVerifyCode(String confirm) {
        
        // Aborts an earlier code request so getVerifyCodeReq refers only to the new one.
        if(getVerifyCodeReq != null) {
            mapiService().abort(getVerifyCodeReq, this, true);
        }
            
        // This local variable shadows the field; this.newPhone below is the field.
        String newPhone = phoneEditText.getText().toString();
        if (TextUtils.isEmpty(newPhone)) {
            showAlertDialog("请输入手机号");
            phoneEditText.requestFocus();
        } else if (newPhone.length() != 11 || !newPhone.startsWith("1")) {
            showAlertDialog("请输入正确手机号");
            phoneEditText.requestFocus();
        } else {
            // Stores the number for the current step. In the old step newphone is therefore still
            // null; in the new step phone is the number already verified.
            if("old".equalsIgnoreCase(target)) {
                oldPhone = newPhone;
            } else {
                this.newPhone = newPhone;
            }
            getVerifyCodeReq = BasicMApiRequest.mapiPost("https://api.example/rebindsendverifycodegn.bin", 
                    "token", accountService().token(),
                    "phone", oldPhone,
                    "newphone", this.newPhone,
                    "target", target,
                    "confirm", confirm,
                    "callid", callId);
            mapiService().exec(getVerifyCodeReq, this);
            if("0".equals(confirm)) {
                showProgressDialog("正在获取验证码...");
            } else {
                showProgressDialog("正在解除绑定...");
            }
        }
    }

    private void verifyOldPhone() {
        // While a verification is pending, further taps send nothing.
        if(verifyOldPhoneReq == null) {
            String verifyCode = verifyCodeEditText.getText().toString();
            if(TextUtils.isEmpty(verifyCode)) {
                showAlertDialog("请输入验证码！");
                verifyCodeEditText.requestFocus();
            } else {
                verifyOldPhoneReq = BasicMApiRequest.mapiPost("https://api.example/rebindverifyoldphonegn.bin", 
                        "token", accountService().token(),
                        "phone", oldPhone,
                        "code", verifyCode,
                        "callid", callId);
                mapiService().exec(verifyOldPhoneReq, this);
                showProgressDialog("正在验证原手机号...");
            }
        }
    }
    
    private void bindPhone() {
        // While a bind is pending, further taps send nothing.
        if(bindPhoneReq == null) {
            String verifyCode = verifyCodeEditText.getText().toString();
            if (TextUtils.isEmpty(verifyCode)) {
    
                showAlertDialog("请输入验证码！");
                verifyCodeEditText.requestFocus();
            } else {
                // Reached only in the new step, after verifyOldPhone succeeded. oldPhone is
                // therefore the verified number, and the code is the one typed after nextStep
                // cleared the field.
                bindPhoneReq = BasicMApiRequest.mapiPost("https://api.example/rebindgn.bin",
                        "token", accountService().token(),
                        "phone", oldPhone,
                        "newphone", newPhone,
                        "phoneverified", "1",
                        "code", verifyCode,
                        "callid", callId);
                mapiService().exec(bindPhoneReq, this);
                showProgressDialog("正在绑定,请稍后...");
                statisticsEvent("deal", "deal_modifyphone", "验证原手机号", 0);
            }
        }
    }
    
    /**
     * Switches the screen to the new-number step. It clears both inputs, stops the countdown and
     * restores the button, and disables submit until a code for the new phone has been requested.
     */
    private void nextStep() {
        target = "new";
        phoneDescTextView.setText("新手机号");
        phoneEditText.setText("");
        phoneEditText.setHint("请输入新手机号");
        phoneEditText.requestFocus();
        handler.removeMessages(MSG_COUNT);
        countDown = 60;
        verifyCodeEditText.setText("");
        verifyCodeButton.setEnabled(true);
        verifyCodeButton.setText("获取验证码");
        codeDescTextView.setText("验证码将发送到新手机上");
        submitButton.setText("绑定手机");
        submitButton.setEnabled(false);
    }
    
    @Override
    public void onProgressDialogCancel() {
        // Aborts at most one request, checking code, bind and verify in that order, and clears its
        // field so a new attempt can be sent.
        if(getVerifyCodeReq != null) {
            mapiService().abort(getVerifyCodeReq, this, true);
            getVerifyCodeReq = null;
        } else if(bindPhoneReq != null){
            mapiService().abort(bindPhoneReq, this, true);
            bindPhoneReq = null;
        } else if(verifyOldPhoneReq != null) {
            mapiService().abort(verifyOldPhoneReq, this, true);
            verifyOldPhoneReq = null;
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int pro, int max) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse res) {
        // Closed before the type check, so the dialog closes for every finished request.
        dismissProgressDialog();
        // Only DPObject results are handled, and each one's Content is shown as a toast first.
        if (isDPObjectof(res.result())) {
            final DPObject result = (DPObject) res.result();
            Toast.makeText(getActivity(), result.getString("Content"), Toast.LENGTH_SHORT).show();
            // Responses are told apart by reference against the stored fields; a replaced request
            // matches none of them.
            if (req == bindPhoneReq) {
                // 绑定
                bindPhoneReq = null;
                if (onPhoneBindListener != null) {
                    onPhoneBindListener.onBind(newPhone);
                }
                // Stores the new number in the cached profile under GrouponPhone, then leaves the
                // screen.
                accountService().update(
                        accountService().profile().edit().putString("GrouponPhone", newPhone).generate());
                getFragmentManager().popBackStackImmediate();
            } else if (req == getVerifyCodeReq) {
                getVerifyCodeReq = null;
                submitButton.setEnabled(true);
                // 获取验证码
                if (result.getInt("Flag") == 1) {
                    // 有确认框
                    showAlertDialog(result.getString("Content"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getVerifyCode("1");
                        }
                    });
                } else {
                    showAlertDialog(result.getString("Content"));
                }
                // Clearing queued ticks before sending one keeps a single chain of ticks, so the
                // count falls once a second rather than faster.
                handler.removeMessages(MSG_COUNT);
                handler.sendEmptyMessage(MSG_COUNT);
            } else if(verifyOldPhoneReq == req) {
                verifyOldPhoneReq = null;
                // Only a SuccessMsg result moves on to the new step; anything else shows its
                // Content and stays on the old step.
                if(isDPObjectof(result, "SuccessMsg")) {
                    nextStep();
                } else {
                    showAlertDialog(result.getString("Content"));
                }
            } 
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse res) {
        dismissProgressDialog();
        SimpleMsg msg = res.message();
        if(req == bindPhoneReq) {
            Toast.makeText(getActivity(), msg.content(), Toast.LENGTH_SHORT).show();
            bindPhoneReq = null;
        } else if(req == getVerifyCodeReq) {
            getVerifyCodeReq = null;
            // For a failed code request, flag 1 offers the same confirm-and-resend dialog as a
            // successful response with Flag 1. Other failures only toast the message.
            if (msg.flag() == 1) {
                showAlertDialog(msg.content(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getVerifyCode("1");
                    }
                });
            } else {
                Toast.makeText(getActivity(), msg.content(), Toast.LENGTH_SHORT).show();
            }
        } else if(verifyOldPhoneReq == req) {
            verifyOldPhoneReq = null;
            Toast.makeText(getActivity(), msg.content(), Toast.LENGTH_SHORT).show();
        } 
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_verify_code:
            getVerifyCode("0");
            break;
        case R.id.btn_submit:
            // Submit verifies the old phone in the old step and binds the new phone in the new
            // step.
            if("old".equalsIgnoreCase(target)) {
                verifyOldPhone();
            } else {
                bindPhone();
            }
            break;
        }
        
    }

}
