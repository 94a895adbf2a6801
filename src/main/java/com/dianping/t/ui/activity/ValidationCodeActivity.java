/*
 * Handles the captcha step of login or signup: the user types the code shown in an image, and the
 * code is posted with the saved credentials and ticket. The inputs come from the launching URI's
 * query, from intent extras or from saved state, and an optional Base64 image arrives as "code".
 * Tapping the image fetches a new captcha, and submitting posts to the login or signup endpoint
 * chosen by isLogin. The two request fields track what is in flight, and each is cleared when its
 * request finishes, fails or is cancelled, so responses are matched by identity. Every captcha
 * response replaces ticket and code, and both are saved and restored across recreation.
 */
package com.dianping.t.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.accountservice.AccountService;
import com.dianping.app.DPApplication;
import com.dianping.app.PushService;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.util.Base64Utils;
import com.dianping.t.util.Utils;

public class ValidationCodeActivity extends BaseActivity implements MApiRequestHandler,View.OnClickListener{

    /**
     * The pending login or signup POST, or null; at most one is in flight because a new submit
     * aborts the old one.
     */
    private MApiRequest loginOrSignupReq;
    /**
     * The pending captcha-image GET, or null; a new tap aborts the previous one.
     */
    private MApiRequest getCodeReq;

    private boolean isLogin;
    private String name;
    private String pass;
    private String email;
    /**
     * Sent with the typed code; every new captcha replaces it, so the code always goes with the
     * image on screen.
     */
    private String ticket;
    /**
     * Base64 text of the current captcha image, possibly null when none was passed in.
     */
    private String code;

    private EditText inputText;

    private TextView note;
    private ImageView codeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.validation);

        // The intent is read only on first creation; after recreation the saved bundle wins,
        // because ticket and code may have changed since launch.
        if( savedInstanceState == null ) {
            Intent intent = getIntent();
            Uri uri = intent.getData();
            code=intent.getStringExtra("code");
            if(uri!=null){
                try {
                    name = uri.getQueryParameter("name");
                    pass = uri.getQueryParameter("pass");
                    email = uri.getQueryParameter("email");
                    ticket = uri.getQueryParameter("ticket");
                    // A missing or non-numeric islogin throws NumberFormatException, which is
                    // swallowed, so isLogin keeps its default of false. The fields read before it
                    // stay set. For example islogin=1 gives login and islogin=0 gives signup.
                    isLogin = Integer.parseInt(uri.getQueryParameter("islogin")) > 0;
                }catch (NumberFormatException ex){}
            }else{
                name = intent.getStringExtra("name");
                pass = intent.getStringExtra("pass");
                email = intent.getStringExtra("email");
                ticket = intent.getStringExtra("ticket");
                // Unlike the URI path, a missing extra here defaults to login.
                isLogin = intent.getBooleanExtra("islogin", true);
            }
        } else {
            name = savedInstanceState.getString("name");
            pass = savedInstanceState.getString("pass");
            email = savedInstanceState.getString("email");
            ticket = savedInstanceState.getString("ticket");
            code = savedInstanceState.getString("code");
            isLogin = savedInstanceState.getBoolean("islogin", true);
        }
        setupView();

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("name", name);
        outState.putString("pass", pass);
        outState.putString("email", email);
        outState.putString("ticket", ticket);
        outState.putString("code", code);
        outState.putBoolean("islogin", isLogin);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.code_img_btn:
                if (getCodeReq != null) {
                    mapiService().abort(getCodeReq, this, true);
                }
                StringBuffer bf=new StringBuffer("http://app.shop.example/");
                bf.append("getvalidationcodegn.bin");

                // Caching is disabled so each tap brings a new image and ticket.
                getCodeReq = BasicMApiRequest.mapiGet(
                        bf.toString(), CacheType.DISABLED);
                mapiService().exec(getCodeReq, this);
                break;
            case R.id.validation_btn:
                loginOrSignup();
                break;
        }
    }

    public void loginOrSignup() {
        // An empty field only marks an error on the input, and no request is sent.
        if (TextUtils.isEmpty( inputText.getText())) {
            inputText.setError(Utils.htmlTextViewError("验证码输入为空！"));
        } else {
            Utils.hideKeyboard(inputText);

            // Aborting and nulling the old submit keeps the identity check in onRequestFinish from
            // matching a stale response.
            if( loginOrSignupReq != null ) {
                mapiService().abort(loginOrSignupReq, this, true);
                loginOrSignupReq = null;
            }
            if (isLogin) {

                // Login sends the user name, password, typed code and current ticket.
                loginOrSignupReq = BasicMApiRequest.mapiPost(
                        "https://app.shop.example/logingn.bin", "user", name, "pass", pass,
                        "code", inputText.getText().toString(), "ticket", ticket);
                mapiService().exec(loginOrSignupReq, this);
                showProgressDialog("正在登录...");
            } else {
                // Signup sends email, the name as nickname, password, the current city's id, a
                // fixed type of 0, the typed code and the ticket.
                loginOrSignupReq = BasicMApiRequest.mapiPost(
                        "https://app.shop.example/signupgn.bin", "email", email, "nickname", name,
                        "pw", pass,"cityid",String.valueOf(DPApplication.instance().city().id()),"type",String.valueOf(0),
                        "code", inputText.getText().toString(), "ticket", ticket);

                mapiService().exec(loginOrSignupReq, this);
                showProgressDialog("正在注册...");
            }
            statisticsEvent("user", "user_captcha", "", 0);
        }
    }

    private void setupView(){

        findViewById(R.id.code_img_btn).setOnClickListener(this);
        findViewById(R.id.validation_btn).setOnClickListener(this);

        note= (TextView) findViewById(R.id.input_note);
        codeView=(ImageView) findViewById(R.id.code_img_btn);
        inputText=(EditText) findViewById(R.id.input_edit);

        if(isLogin){
            note.setText("检测到您的帐号存在异常，请输入验证码");
        }
        else{
             note.setText("请输入下图中的验证码");
        }

        // The image is shown only if it decodes to a bitmap; any decoding error is swallowed and
        // the image view is left as it was.
        if(code!=null){
            try {
                Bitmap bmp = Base64Utils.getBitmapFromBase64Str(code);
                if (bmp != null) {
                    codeView.setVisibility(View.VISIBLE);
                    codeView.setImageBitmap(bmp);
                }
            }catch(Throwable e){}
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
        // The dialog is dismissed before any checks, so a result that is not a DPObject also
        // closes it, but that result is otherwise ignored and its request field is not cleared.
        dismissProgressDialog();

        if (response.result() instanceof DPObject) {
            if (getCodeReq == request ) {
                getCodeReq = null;
                DPObject validationObj = (DPObject) response.result();
                if(validationObj != null){
                    String base64PassArray[] = validationObj.getStringArray("Image");
                    StringBuffer base64buffer=new StringBuffer();
                    // The server sends the image as string chunks that are joined in order, so
                    // ["ab", "cd"] becomes "abcd"; an empty result counts as a failed fetch, and
                    // the old ticket and code are kept.
                    for(int i=0; i<base64PassArray.length;i++){
                        base64buffer.append(base64PassArray[i]);
                    }
                    if(base64buffer.length()==0){
                        Toast.makeText(this, "网络连接失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    }
                    else{
                        // Ticket and code are replaced together so the next submit pairs the new
                        // image with its ticket.
                        ticket = validationObj.getString("Ticket");
                        code=base64buffer.toString();

                        try {
                            Bitmap bmp = Base64Utils.getBitmapFromBase64Str(code);
                            if (bmp != null) {
                                codeView.setVisibility(View.VISIBLE);
                                codeView.setImageBitmap(bmp);
                            }
                        }catch(Throwable e){}
                    }
                }
            } else if (loginOrSignupReq == request) {
                loginOrSignupReq = null;
                DPObject userSecurityObj = (DPObject) response.result();
                if (userSecurityObj != null){
                    boolean succeed = userSecurityObj.getBoolean("Succeed");
                    if (succeed) {
                        // The returned profile is stored in the account service, and its Token is
                        // passed to PushService in an update-preferences intent.
                        DPObject profileObj = userSecurityObj.getObject("UserProfile");
                        ((AccountService) getService("account")).update(profileObj);
                        if (isLogin) {
                            Toast.makeText(this, "登录成功！", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, "注册成功！", Toast.LENGTH_SHORT).show();
                        }

                        Intent i = new Intent(this,PushService.class);
                        i.setAction("com.dianping.t.push.UPDATE_PREFS");
                        i.putExtra("token", profileObj.getString("Token"));
                        startService(i);
                        // Success returns RESULT_LOGIN_OK to the caller and closes the screen.
                        setResult(RESULT_LOGIN_OK);
                        finish();
                    } else {

                        // A failed attempt that carries a new Validation means the code was wrong:
                        // a new image and ticket are shown and the input is flagged, so the user
                        // can retry on this screen.
                        DPObject validationObj = userSecurityObj.getObject("Validation");
                        if(validationObj != null){
                            String base64PassArray[] = validationObj.getStringArray("Image");
                            StringBuffer base64buffer = new StringBuffer();
                            for (String str : base64PassArray) {
                                base64buffer.append(str);
                            }
                            // If the new image is empty, only the network toast appears and the
                            // input is not flagged.
                            if(base64buffer.length()==0){
                                Toast.makeText(this, "网络连接失败，请稍后重试", Toast.LENGTH_SHORT).show();
                            }
                            else{
                                ticket=validationObj.getString("Ticket");
                                code=base64buffer.toString();
                                try {
                                    Bitmap bmp = Base64Utils.getBitmapFromBase64Str(code);
                                    if (bmp != null) {
                                        codeView.setVisibility(View.VISIBLE);
                                        codeView.setImageBitmap(bmp);
                                    }
                                }catch(Throwable e){}
                                inputText.setError(Utils.htmlTextViewError("验证码输入错误！"));
                                inputText.requestFocus();
                            }
                        }
                        else{
                            // Without a Validation, the server's message is shown; if it is
                            // missing or cannot be decoded, a generic failure toast is shown
                            // instead. Either way the screen closes with result 64035.
                            try {
                                DPObject messageObj = userSecurityObj.getObject("Message");
                                SimpleMsg msg = messageObj.decodeToObject(SimpleMsg.DECODER);
                                Toast.makeText(this, msg.content(), Toast.LENGTH_SHORT).show();
                            }catch(Exception e){
                                Toast.makeText(this,"登录失败！",Toast.LENGTH_SHORT).show();
                            }
                            setResult(64035);
                            finish();

                        }
                    }
                }
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {
        // The two checks are separate, and each clears only its own request field so a later
        // response to the other request is still handled.
        if (getCodeReq == request) {
            showMessageDialog(response.message());
            getCodeReq = null;
        }
        if(loginOrSignupReq== request){
            showMessageDialog(response.message());
            loginOrSignupReq = null;
        }
    }

    /**
     * Cancelling the progress dialog aborts whichever requests are still pending and clears their
     * fields, so late responses no longer match.
     */
    @Override
    public void onProgressDialogCancel() {
        if (getCodeReq != null) {
            mapiService().abort(getCodeReq, this, true);
            getCodeReq = null;
        }

        if (loginOrSignupReq != null) {
            mapiService().abort(loginOrSignupReq, this, true);
            loginOrSignupReq = null;
        }
    }

}
