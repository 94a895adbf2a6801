/*
 * Lets a signed-in user move their phone binding from an old number to a new one through two
 * posted requests: the first asks the server to send a verification code, the second submits that
 * code to rebind. Clicks on the two buttons drive getVerifyCode and bindPhone. Both requests
 * report to onRequestFinish or onRequestFailed, which compare the returned request with the stored
 * fields to pick a branch and then clear that field. A Handler ticks a resend countdown once a
 * second, and the remaining seconds and the time of leaving are saved in preferences on detach so
 * a reopened fragment can resume it. A successful rebind notifies the listener taken from the host
 * activity, updates the account profile and pops the fragment off the back stack.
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

public class ChangePhoneFragment extends BaseFragment implements MApiRequestHandler, View.OnClickListener {
    private String newPhone;
    private String oldPhone;
    private MApiRequest getVerifyCodeReq;
    private MApiRequest bindPhoneReq;
    private EditText newPhoneEditText;
    private EditText oldPhoneEditText;
    private EditText verifyCodeEditText;
    private Button verifyCodeButton;
    private Button submitButton;
    /**
     * 60 is the idle value; onActivityCreated treats any other saved value as a countdown still in
     * progress.
     */
    private int countDown = 60;
    private BindPhoneFragment.OnPhoneBindListener onPhoneBindListener;

    /**
     * The fragment is laid over the activity content with a back stack entry, so going back
     * removes it again.
     */
    public static ChangePhoneFragment newInstance(ActionBarActivity activity) {
        ChangePhoneFragment changePhoneFragment = new ChangePhoneFragment();
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.add(android.R.id.content, changePhoneFragment);
        transaction.addToBackStack(null);
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commitAllowingStateLoss();
        activity.invalidateOptionsMenu();
        return changePhoneFragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws when the host activity does not implement the listener; the empty catch
        // leaves the field null, and every use checks for null.
        try {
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

        View view = inflater.inflate(R.layout.change_bind_phone, container, false);
        oldPhoneEditText = (EditText) view.findViewById(R.id.old_phone);
        newPhoneEditText = (EditText) view.findViewById(R.id.new_phone);
        verifyCodeEditText = (EditText) view.findViewById(R.id.verify_code_edit);
        verifyCodeButton = (Button) view.findViewById(R.id.btn_verify_code);
        verifyCodeButton.setOnClickListener(this);
        submitButton = (Button) view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
        // Submit stays disabled until a verify-code request has finished with a result object in
        // onRequestFinish.
        submitButton.setEnabled(false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getActivity() instanceof UserInfoSettingActivity)
            showTitleBar();
        setTitle("修改绑定");
        getActivity().setTitle("修改绑定");
        // Example: left at 45 seconds and reopened 20 seconds later gives 45 - 20000/1000 = 25, so
        // ticking resumes; reopened after 50 seconds gives -5, so it resets to 60. If quit_time is
        // missing, the default 0 makes the elapsed time huge, so it also resets.
        countDown = preferences(getActivity()).getInt("count_down", 60);
        if (countDown != 60) {
            // resume a countdown still running from before the fragment was left
            long timeDiffirence = System.currentTimeMillis() - preferences(getActivity()).getLong("quit_time", 0);
            // Integer division drops partial seconds.
            countDown -= timeDiffirence / 1000;
            if (countDown > 0) {
                // Each tick decrements before showing, so the first label shown is one below the
                // resumed value.
                handler.sendEmptyMessage(1);
            } else {
                countDown = 60;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Utils.hideKeyboard(verifyCodeEditText);
    }

    @Override
    public void onDetach() {
        if (getVerifyCodeReq != null)
            mapiService().abort(getVerifyCodeReq, null, true);

        if (bindPhoneReq != null)
            mapiService().abort(bindPhoneReq, null, true);

        onPhoneBindListener = null;
        // Stopping the ticks freezes countDown, which is saved together with the current time so
        // onActivityCreated can subtract the elapsed seconds.
        handler.removeMessages(1);

        // Written before super.onDetach, while getActivity() still returns the host.
        preferences(getActivity()).edit().putInt("count_down", countDown).putLong("quit_time", System.currentTimeMillis()).commit();
        super.onDetach();
    }

    @Override
    public boolean onGoBack() {
        // Going back tells the listener the change was cancelled before normal back handling runs.
        if(onPhoneBindListener != null)
            onPhoneBindListener.onBindCancel();
        return super.onGoBack();
    }

    /**
     * confirm is "0" for a first request and "1" when the user accepts a server prompt (Flag 1).
     * Any earlier verify-code request is aborted, so only the newest one is tracked.
     */
    private void getVerifyCode(String confirm) {
        if(getVerifyCodeReq != null)
            mapiService().abort(getVerifyCodeReq, this, true);

        oldPhone = oldPhoneEditText.getText().toString();
        if (TextUtils.isEmpty(oldPhone)) {
            showAlertDialog("请输入手机号");
            oldPhoneEditText.requestFocus();
            return;
        } else if (oldPhone.length() != 11 || !oldPhone.startsWith("1")) {
            showAlertDialog("请输入正确手机号");
            oldPhoneEditText.requestFocus();
            return;
        }

        newPhone = newPhoneEditText.getText().toString();

        if (TextUtils.isEmpty(newPhone)) {
            showAlertDialog("请输入手机号");
            newPhoneEditText.requestFocus();
            return;
        } else if (newPhone.length() != 11 || !newPhone.startsWith("1")) {
            showAlertDialog("请输入正确手机号");
            newPhoneEditText.requestFocus();
            return;
        }

        // The validated numbers stay in oldPhone and newPhone, and bindPhone sends those instead
        // of rereading the text boxes.
        getVerifyCodeReq = BasicMApiRequest.mapiPost(
                "https://app.t.dianping.com/rebindsendverifycodegn.bin",
                "token", accountService().token(),
                "phone", oldPhone,
                "newphone", newPhone,
                "target", "new",
                "confirm", confirm,
                "callid", callId);
        mapiService().exec(getVerifyCodeReq, this);
        // The progress text depends on whether this is a first request or a confirmed resend.
        if ("0".equals(confirm))
            showProgressDialog("正在获取验证码...");
        else
            showProgressDialog("正在解除绑定...");
    }

    private void bindPhone() {
        // While a bind request is pending, further submit clicks do nothing until it finishes,
        // fails or is cancelled.
        if (bindPhoneReq != null) {
            return;
        }
        String code = verifyCodeEditText.getText().toString();
        if (TextUtils.isEmpty(code)) {
            showAlertDialog("请输入验证码！");
            verifyCodeEditText.requestFocus();
            return;
        }
        bindPhoneReq = BasicMApiRequest.mapiPost("https://app.t.dianping.com/rebindgn.bin",
                "token", accountService().token(),
                "phone", oldPhone,
                "newphone", newPhone,
                "phoneverified", "0",
                "code", code,
                "callid", callId
        );
        mapiService().exec(bindPhoneReq, this);
        showProgressDialog("正在绑定,请稍后...");
        statisticsEvent("deal", "deal_modifyphone", "不验证原手机号", 0);
    }

    /**
     * Message 1 is one tick: decrement, then either restore the button at zero or show the
     * remaining seconds and schedule the next tick a second later. Starting from 60, the first
     * label shows 59 and the button is enabled again after 60 ticks.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    countDown--;
                    if (countDown == 0) {
                        verifyCodeButton.setText("获取验证码");
                        verifyCodeButton.setEnabled(true);
                        countDown = 60;
                    } else {
                        verifyCodeButton.setText("(" + countDown + "s)重新获取");
                        verifyCodeButton.setEnabled(false);
                        sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
            }
        }
    };

    @Override
    public void onProgressDialogCancel() {
        // Only one request is aborted, the verify-code one first; clearing its field means a late
        // callback for it matches no branch.
        if(getVerifyCodeReq != null) {
            mapiService().abort(getVerifyCodeReq, this, true);
            getVerifyCodeReq = null;
        } else if (bindPhoneReq != null) {
            mapiService().abort(bindPhoneReq, this, true);
            bindPhoneReq = null;
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {

    }

    @Override
    public void onRequestProgress(MApiRequest req, int total, int cuurent) {

    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        dismissProgressDialog();
        // Only a DPObject result counts as success; any other result for the bind request just
        // clears the field so submit can be retried.
        if(isDPObjectof(resp.result())) {
            final DPObject msg = (DPObject) resp.result();
            Toast.makeText(getActivity(), msg.getString("Content"), Toast.LENGTH_SHORT).show();
            // Requests are matched by identity with the stored fields.
            if (req == bindPhoneReq) {
                bindPhoneReq = null;
                if(onPhoneBindListener != null)
                    onPhoneBindListener.onBind(newPhone);
                // Saving GrouponPhone in the profile makes the new number visible to the rest of
                // the app; popBackStackImmediate removes this fragment at once.
                accountService().update(accountService().profile().edit().putString("GrouponPhone", newPhone).generate());
                getFragmentManager().popBackStackImmediate();
            } else if (req == getVerifyCodeReq) {
                getVerifyCodeReq = null;
                submitButton.setEnabled(true);
                // Flag 1 means the server asks for confirmation; pressing the dialog button
                // resends with confirm "1".
                if (msg.getInt("Flag") == 1) {
                    showAlertDialog(msg.getString("Content"), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getVerifyCode("1");
                        }
                    });
                } else {
                    showAlertDialog(msg.getString("Content"));
                }
                // Old tick messages are removed first so a running countdown does not receive two
                // ticks per second.
                handler.removeMessages(1);
                handler.sendEmptyMessage(1);
            }
        } else if (req == bindPhoneReq) {
            bindPhoneReq = null;
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        dismissProgressDialog();
        final SimpleMsg msg = resp.message();
        // Clearing the field lets submit be used again; a verify-code failure leaves the countdown
        // and the submit button as they were.
        if (req == bindPhoneReq) {
            bindPhoneReq = null;
            Toast.makeText(getActivity(), msg.content(), Toast.LENGTH_SHORT).show();
        } else if (req == getVerifyCodeReq) {
            getVerifyCodeReq = null;
            // Same confirmation path as a successful Flag 1 result.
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
        }
    }

    @Override
    public void onClick(View v) {
        // Only the two buttons registered in onCreateView reach this method.
        switch (v.getId()) {
            case R.id.btn_verify_code:
                getVerifyCode("0");
                break;
            case R.id.btn_submit:
                bindPhone();
                break;
        }
    }
}
