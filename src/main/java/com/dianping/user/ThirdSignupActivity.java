/*
 * Collects a nickname for a new account tied to a third-party login, then either registers it
 * through a mapi POST or hands off to a bind screen. The auth token, third-party uid and type come
 * from the launching intent and survive recreation through the saved-state bundle. A single
 * in-flight request is held in thirdSignupRequest, aborted before a new one is sent or on destroy,
 * and matched by identity in the callbacks. Both the server reply and the bind screen's result end
 * in onThirdSignup, which hands the UserProfile back to the caller.
 */
package com.dianping.user;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.ui.activity.BaseActivity;
import com.dianping.widget.GoldenRatioItem;

public class ThirdSignupActivity extends BaseActivity implements
        View.OnClickListener, RequestHandler<MApiRequest, MApiResponse> {

    /**
     * Request code that identifies the bind screen's reply in onActivityResult.
     */
    private static final int REQUEST_THIRD_BIND = 1003;

    GoldenRatioItem btnSignup;

    EditText nickView;

    View thirdBindView;

    /**
     * The only outstanding signup request; callbacks compare against it by reference, so replies
     * for aborted requests are ignored, and it is reset to null once a reply is handled.
     */
    MApiRequest thirdSignupRequest;

    String auth;

    String id;

    /**
     * Third-party account type; defaults to 1 when the intent carries none.
     */
    int type;

    final TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Keeps the signup button disabled while the nickname is empty; for example, deleting
            // the last character disables it.
            btnSignup.setEnabled(s.length() != 0);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setupView must run first because the intent branch below writes into nickView.
        setupView();

        // On a fresh start the values come from the intent; after recreation they come from the
        // bundle written by onSaveInstanceState, and the nickname is not re-read from the intent.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            String nick = intent.getStringExtra("nick");
            nickView.setText(nick);
            auth = intent.getStringExtra("auth");
            // A null or empty auth cannot be sent to the server, so an error toast is shown and
            // finish() is called.
            if (TextUtils.isEmpty(auth)) {
                Toast.makeText(this, "未知错误，请重试！", Toast.LENGTH_SHORT).show();
                finish();
            }
            id = intent.getStringExtra("id");
            type = intent.getIntExtra("type", 1);
        } else {
            auth = savedInstanceState.getString("auth");
            id = savedInstanceState.getString("id");
            type = savedInstanceState.getInt("type");
        }

    }

    public void setupView() {
        setContentView(R.layout.third_signup);
        nickView = (EditText) findViewById(R.id.email_edt);
        nickView.addTextChangedListener(textWatcher);
        btnSignup = (GoldenRatioItem) findViewById(R.id.third_signup);
        btnSignup.setText("确定");
        btnSignup.setOnClickListener(this);
        thirdBindView = findViewById(R.id.third_bind);
        thirdBindView.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Aborts any pending signup request before the activity is torn down.
        if (thirdSignupRequest != null) {
            mapiService().abort(thirdSignupRequest, this, true);
        }
        super.onDestroy();
    }

    /**
     * A non-null profile is returned under the "user" extra with RESULT_OK, and null gives
     * RESULT_CANCELED; in both cases the activity finishes.
     */
    private void onThirdSignup(UserProfile user) {
        if (user != null) {
            Intent data = new Intent();
            data.putExtra("user", user);
            setResult(RESULT_OK, data);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        // An empty nickname only shows a toast. Otherwise any open dialog is replaced by a
        // progress dialog, and a previous request is aborted so that only one signup is in flight.
        if (v.getId() == R.id.btn_dp) {
            if (nickView.getText().length() == 0) {
                Toast.makeText(this, "请输入昵称.", Toast.LENGTH_SHORT).show();
            } else {
                dismissDialog();
                showProgressDialog("正在注册...");
                if (thirdSignupRequest != null) {
                    mapiService().abort(thirdSignupRequest, this, true);
                }
                // Posts the auth token, third-party uid, the type as a string, the typed nickname
                // and callId(); the outcome arrives in onRequestFinish or onRequestFailed.
                thirdSignupRequest = BasicMApiRequest.mapiPost(
                        "https://app.t.service.example/thirdsignupgn.bin",
                        "auth", auth,
                        "thirduid", id,
                        "type", String.valueOf(type),
                        "nickname", nickView.getText().toString(),
                        "callid", callId());
                mapiService().exec(thirdSignupRequest, this);
            }
        } else if (v.getId() == R.id.third_bind) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://thirdbind"));
            intent.putExtra("auth", auth);
            intent.putExtra("id", id);
            intent.putExtra("type", type);
            startActivityForResult(intent, REQUEST_THIRD_BIND);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_THIRD_BIND:
                // A successful bind is handled like a successful signup; any other result code
                // leaves this screen open.
                if (resultCode == RESULT_OK) {
                    onThirdSignup((UserProfile) data.getParcelableExtra("user"));
                }
            break;
            default:
            break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the credentials that onCreate reads back when the activity is recreated.
        outState.putString("auth", auth);
        outState.putString("id", id);
        outState.putInt("type", type);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestStart(MApiRequest req) {

    }

    @Override
    public void onRequestProgress(MApiRequest req, int cur, int total) {

    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // Only replies whose result is a DPObject are handled here: the progress dialog is
        // dismissed and the object is decoded into a UserProfile.
        if (req == thirdSignupRequest) {
            if (resp.result() instanceof DPObject) {
                dismissDialog();
                UserProfile result = null;
                try {
                    result = ((DPObject) resp.result())
                            .decodeToObject(UserProfile.DECODER);
                } catch (ArchiveException e) {
                    e.printStackTrace();
                }

                // A failed decode leaves result null, so the server's message is shown and the
                // user stays on the screen to retry.
                if (result == null) {
                    showMessageDialog(resp.message());
                } else {
                    onThirdSignup(result);
                }
                thirdSignupRequest = null;
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        // Shows the server's message and clears the request reference so the next attempt starts
        // fresh.
        if (req == thirdSignupRequest) {
            showMessageDialog(resp.message());
            thirdSignupRequest = null;
        }
    }
}
