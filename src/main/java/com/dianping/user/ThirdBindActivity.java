/*
 * Lets the user enter a username and password to bind a third-party account, using the auth token,
 * third-party id and feed type passed in the intent or restored from saved state. The bind button
 * checks the input and calls bind, which posts one request at a time. The activity is its own
 * response handler: a decoded UserProfile is returned to the caller as RESULT_OK and closes the
 * screen, and a failure shows the server message and lets the user retry.
 */
package com.dianping.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.DPApplication;
import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.ui.activity.BaseActivity;
import com.dianping.widget.GoldenRatioItem;

public class ThirdBindActivity extends BaseActivity implements RequestHandler<MApiRequest, MApiResponse> {
    TextView userTv;
    TextView passTv;
    GoldenRatioItem btnThirdBind;
    String auth;
    String id;
    int type;

    private MApiRequest request;

    private MApiService apiService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            auth = intent.getStringExtra("auth");
            id = intent.getStringExtra("id");
            // The default is the field's current value, 0 at this point.
            type = intent.getIntExtra("type", type);
        } else {
            auth = savedInstanceState.getString("auth");
            id = savedInstanceState.getString("id");
            type = savedInstanceState.getInt("type");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("auth", auth);
        outState.putString("id", id);
        outState.putInt("type", type);
    }

    public void setupView() {
        setContentView(R.layout.third_bind);
        userTv = (TextView) findViewById(R.id.email_edt);
        this.passTv = (TextView) findViewById(R.id.passwd_edt);
        this.btnThirdBind = (GoldenRatioItem) findViewById(R.id.third_bind);
        this.btnThirdBind.setText("绑定");
        this.btnThirdBind.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String user = null;
                if (userTv != null)
                    user = userTv.getText().toString().trim();
                String pass = null;
                if (passTv != null)
                    pass = passTv.getText().toString().trim();
                // Both fields are trimmed first, so input of only spaces counts as empty.
                if (TextUtils.isEmpty(user)) {
                    Toast.makeText(ThirdBindActivity.this, "请输入用户名", Toast.LENGTH_SHORT).show();
                } else if (TextUtils.isEmpty(pass)) {
                    Toast.makeText(ThirdBindActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
                } else {
                    bind(user, pass);
                }
            }

        });
    }

    public void bind(String user, String pass) {
        // While a request is running, further taps do nothing; request is cleared again in both
        // callbacks and in onDestroy.
        if (this.request == null) {
            dismissDialog();
            if(this.apiService == null){
            // The mapi service is fetched on first use and reused after that.
            this.apiService = ((MApiService) DPApplication.instance().getService("mapi"));
            }

            // The third-party id is turned into a string by concatenation, and callid is sent
            // along with the credentials.
            request = BasicMApiRequest.mapiPost("https://app.t.dianping.com/thirdbindgn.bin", "auth", auth, "thirduid", ""
                    + id, "type", String.valueOf(type), "user", user, "pass", pass, "callid", callId);
            apiService.exec(request, this);
            showProgressDialog("正在登录...");
        }
    }

    @Override
    protected void onDestroy() {
        if (request != null) {
            // Aborting on destroy keeps callbacks from reaching a finished activity.
            apiService.abort(request, this, true);
            request = null;
        }
        super.onDestroy();
    }

    private void onThirdBind(UserProfile user) {
        if (user != null) {
            Intent data = new Intent();
            data.putExtra("user", user);
            setResult(Activity.RESULT_OK, data);
        } else {
            // A null profile finishes with RESULT_CANCELED, so the caller sets no feed bit.
            setResult(Activity.RESULT_CANCELED);
        }
        finish();
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // Only the current request with a DPObject result is handled. If decoding throws, the
        // error is printed and the screen stays open with no result set.
        if (req == request && resp.result() instanceof DPObject) {
            request = null;
            dismissDialog();
            try {
                onThirdBind(((DPObject) resp.result()).decodeToObject(UserProfile.DECODER));
            } catch(ArchiveException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        // Clearing request lets the next button tap send a new bind.
        request = null;
        dismissDialog();
        SimpleMsg simpleMsg = resp.message();
        if(simpleMsg != null)
            Toast.makeText(this, simpleMsg.content(), Toast.LENGTH_LONG).show();
     }
}
