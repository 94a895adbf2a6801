/*
 * Base fragment that connects each screen to the account service, its own title bar views,
 * dialogs, toasts and parameter lookups. onAttach captures the host activity's title, onCreate
 * restores it or generates a fresh callId and registers as an account listener, and onDestroy
 * writes the title back and unregisters. onViewCreated locates the title bar views that the title
 * helpers use, and onActivityCreated wires the back button. Account-service callbacks decode the
 * stored profile and forward it to overridable hooks, as do the two network refresh methods. Three
 * fields hold dialog state: progressDialog, alertDialog (shared by plain alerts and the beautiful
 * progress dialog) and managedDialog with its id for message dialogs.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.accountservice.AccountListener;
import com.dianping.accountservice.AccountService;
import com.dianping.accountservice.LoginResultListener;
import com.dianping.accountservice.impl.BaseAccountService;
import com.dianping.app.DPActivity;
import com.dianping.app.DPFragment;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.cache.CacheService;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.model.UserProfile;
import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.ui.activity.BaseNovaActivity;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.BeautifulProgressDialog;

import java.util.UUID;

/**
 * Convenience methods and code for all Fragments
 *
 */
public class BaseFragment extends DPFragment implements AccountListener, LoginResultListener {

    /**
     * Value stored in managedDialogId while a showMessageDialog dialog is up; zero means no
     * managed dialog, which dismissDialog checks before touching managedDialog.
     */
    protected static final int DLG_MESSAGE = 64006;

    /**
     * Endpoint file names are appended straight to this prefix in updateAccount and
     * updateTuanProfile, so it must keep its trailing slash.
     */
    static public final String DEFAULT_API_DOMAIN = "https://app.t.example/";
    static public final String DEFAULT_PAY_API_DOMAIN = "http://api.p.example/";

    /**
     * Activity title as it was when this fragment attached, or as restored from saved state;
     * onDestroy writes it back, so a subclass may retitle the activity while attached.
     */
    private String activityTitle;

    /**
     * Zero or DLG_MESSAGE; kept in step with managedDialog by showMessageDialog, its cancel
     * listener and dismissDialog.
     */
    protected int managedDialogId = 0;
    protected Dialog managedDialog;
    protected SimpleMsg dlgMessage;
    /**
     * Stays the same across recreation: random on first creation, read back from the "callid" key
     * afterwards.
     */
    protected String callId;
    /**
     * Built once and reused by showProgressDialog, so its cancel and key listeners are attached
     * only once.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared by showAlertDialog and showBeautifulProgressDialog, so showing either one closes
     * whichever of them is visible.
     */
    private AlertDialog alertDialog;
    /**
     * Last toast shown; cancelled before a new one so only the newest stays on screen.
     */
    private Toast mToast;
    /**
     * Set in onDestroy; showMessageDialog checks it so no dialog is built for a destroyed
     * fragment.
     */
    protected boolean isDestoryed;
    private View titleBarView;
    private TextView titleTextView;
    private View leftTitleButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Read here because onAttach runs before onCreate; on recreation onCreate then replaces it
        // with the saved title.
        this.activityTitle = (String) getActivity().getTitle();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved title takes precedence over the one onAttach just read, which may already be a
        // title set by this fragment before recreation.
        if (savedInstanceState != null) {
            this.callId = savedInstanceState.getString("callid");
            this.activityTitle = savedInstanceState.getString("activityTitle");
        } else {
            this.callId = UUID.randomUUID().toString();
        }

        // Paired with removeListener in onDestroy; in between, account changes arrive through
        // onAccountChanged and onProfileChanged.
        accountService().addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Subclasses supply their layout by overriding onSetContentView rather than onCreateView.
        return onSetContentView(inflater, container);
    }

    /**
     * should override this method
     */
    protected View onSetContentView(LayoutInflater inflater, ViewGroup container) {
        // Placeholder single text row; it holds none of the title bar ids, so every title bar
        // helper becomes a no-op with it.
        return inflater.inflate(android.R.layout.simple_list_item_1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (view != null)
            Utils.fixBackgroundRepeat(view);
        // Two alternative ids are tried for the bar and then two for its title text; the first
        // match wins, and a field stays null when nothing matches, which every title helper
        // checks.
        this.titleBarView = view.findViewById(R.id.title_bar);
        if (this.titleBarView == null) {
            this.titleBarView = view.findViewById(R.id.titlebar);
        }
        if (this.titleBarView != null) {
            this.titleTextView = (TextView) this.titleBarView.findViewById(android.R.id.title);
            if (this.titleTextView == null) {
                this.titleTextView = (TextView) this.titleBarView.findViewById(R.id.title);
            }
            this.leftTitleButton = this.titleBarView.findViewById(R.id.left_title_button);
        }
    }

    /**
     * Reruns onCreateTitleBar against the activity-level bar; does nothing unless the host is a
     * BaseNovaActivity.
     */
    public final void invalidateTitleBar() {
        TitleBar titleBar = getTitleBar();
        if (titleBar != null)
            onCreateTitleBar(titleBar);
    }

    /**
     * initialize global titlebar
     *
     */
    public void onCreateTitleBar(TitleBar titleBar) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Wiring happens here, after onViewCreated has set leftTitleButton; done any earlier, the
        // field would still be null and no click handler would be attached.
        initLeftTitleButton();
    }

    public View getTitleBarView() {
        return this.titleBarView;
    }

    /**
     * Activity-owned TitleBar, as opposed to getTitleBarView, which returns the bar inside this
     * fragment's own layout.
     */
    public TitleBar getTitleBar() {
        if (getActivity() != null && getActivity() instanceof BaseNovaActivity)
            return ((BaseNovaActivity) getActivity()).getTitleBar();
        else
            return null;
    }

    /**
     * 设置标题
     *
     * @param title
     */
    public void setTitle(String title) {
        // Changes only the fragment's title view; the activity title is left alone.
        if (this.titleTextView != null)
            this.titleTextView.setText(title);
    }

    public void hideLeftBackButton() {
        if (this.leftTitleButton != null)
            this.leftTitleButton.setVisibility( View.GONE);
    }

    public void showLeftBackButton() {
        if (this.leftTitleButton != null)
            this.leftTitleButton.setVisibility(View.VISIBLE);
    }

    public void hideTitleBar() {
        if (this.titleBarView != null)
            this.titleBarView.setVisibility( View.GONE);
    }

    public void showTitleBar() {
        if (this.titleBarView != null)
            this.titleBarView.setVisibility(View.VISIBLE);
    }

    private void initLeftTitleButton() {
        if (this.leftTitleButton != null) {
            this.leftTitleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Hides the keyboard, then lets onGoBack veto; when allowed, pops the fragment
                    // back stack and finishes the activity only if there was nothing to pop.
                    Utils.hideKeyboard(view);
                    if (onGoBack()) {
                        if (!getFragmentManager().popBackStackImmediate()) {
                            getActivity().finish();
                        }
                    }
                }
            });
        }
    }

    /**
     * 用于用户资料改变时的响应
     *
     * @param user
     */
    public void onAccountInfoChanged(UserProfile user) {

    }

    /**
     * 应该处理登入和登出等不同的状态
     *
     * @param user
     */
    public void onAccountSwitched(UserProfile user) {

    }

    /**
     * Copies the token into the profile under "Token" before decoding; a missing profile and a
     * decode failure both give null, so callers cannot tell them apart.
     */
    public UserProfile getAccount() {
        DPObject account = accountService().profile();

        if (account != null) {
            try {
                String token = accountService().token();

                if (token != null)
                    account = account.edit().putString("Token", token).generate();

                return account.decodeToObject(UserProfile.DECODER);
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Like getAccount but also adds "NewToken" when the service is a BaseAccountService, and
     * returns the raw DPObject; the decode only proves the object is well formed and its result is
     * discarded.
     */
    public DPObject getUserProfile() {
        DPObject profile = accountService().profile();
        if (profile != null) {
            try {
                String token = accountService().token();

                if (token != null)
                    profile = profile.edit().putString("Token", token).generate();

                // 加入新token
                if (accountService() instanceof BaseAccountService) {
                    String newToken = ((BaseAccountService) accountService()).newToken();
                    profile = profile.edit().putString("NewToken", newToken).generate();
                }

                // validate
                profile.decodeToObject(UserProfile.DECODER);

                return profile;
            } catch (Exception e) {
            }
        }

        return null;
    }

    /**
     * Logged in means a token that is neither null nor zero length.
     */
    public boolean isLogined() {
        return !TextUtils.isEmpty(accountService().token());
    }

    /**
     * 更新用户帐户信息
     */
    protected void updateAccount() {

        // With no token no request is made and the hook runs at once, so onUpdateAccount fires
        // exactly once on every path.
        if (!isLogined()) {
            onUpdateAccount();
        } else {

            // 获取最新账户信息
            MApiRequest userRequest = BasicMApiRequest.mapiGet(DEFAULT_API_DOMAIN + "usergn.bin?" + "token="
                    + accountService().token() + "&userid=0", CacheType.DISABLED);

            // Cache is disabled for this request, so the profile is always fetched from the
            // network.
            mapiService().exec(userRequest, new RequestHandler<MApiRequest, MApiResponse>() {

                @Override
                public void onRequestStart(MApiRequest request) {

                }

                @Override
                public void onRequestProgress(MApiRequest request, int write, int total) {
                }

                @Override
                public void onRequestFinish(MApiRequest request, MApiResponse response) {

                    // The account service is updated before the hook runs, so a subclass calling
                    // getAccount in onUpdateAccount sees the refreshed profile.
                    accountService().update((DPObject) response.result());

                    onUpdateAccount();
                }

                @Override
                public void onRequestFailed(MApiRequest request, MApiResponse response) {

                    // Failure still calls the hook; since it takes no argument, a subclass cannot
                    // tell success from failure through it.
                    onUpdateAccount();
                }

            });
        }
    }

    /**
     * Hook run once per updateAccount call after success, failure or when logged out; does nothing
     * by default.
     */
    protected void onUpdateAccount() {

    }


    /**
     * Unlike updateAccount, the result goes straight to the hook and is not stored; the hook gets
     * null when logged out or when the request fails.
     */
    protected void updateTuanProfile() {
        if (!isLogined()) {
            onUpdateTuanProfile(null);
        } else {

            // Uses CacheType.CRITICAL instead of DISABLED, so a cached profile may be served.
            MApiRequest tuanRequest = BasicMApiRequest.mapiGet(DEFAULT_API_DOMAIN + "tuanprofilegn.bin?" + "token="
                    + accountService().token(),
                    CacheType.CRITICAL);
            mapiService().exec(tuanRequest, new MApiRequestHandler() {
                @Override
                public void onRequestStart(MApiRequest request) {
                }

                @Override
                public void onRequestProgress(MApiRequest request, int write, int total) {
                }

                @Override
                public void onRequestFinish(MApiRequest request, MApiResponse response) {
                    // A failed cast or an exception thrown inside the subclass hook is swallowed
                    // here.
                    try {
                        onUpdateTuanProfile((DPObject) response.result());
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onRequestFailed(MApiRequest request, MApiResponse response) {
                    try {
                        onUpdateTuanProfile(null);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * should override this method
     */
    protected void onUpdateTuanProfile(DPObject profile) {
    }

    @Override
    public void onDestroy() {
        // Puts back the title captured in onAttach or restored in onCreate, then dismisses the
        // progress dialog and unregisters before marking the fragment destroyed.
        getActivity().setTitle(this.activityTitle);
        dismissProgressDialog();
        accountService().removeListener(this);
        this.isDestoryed = true;
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys must match those read in onCreate.
        outState.putString("callid", this.callId);
        outState.putString("activityTitle", this.activityTitle);
        super.onSaveInstanceState(outState);
    }

    public SharedPreferences preferences() {
        // Uses the application instance rather than the activity, so it works while the fragment
        // is detached.
        return preferences(TuanApplication.instance());
    }

    static public SharedPreferences preferences(Context context) {
        // One private preferences file per app, named after the package.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Called with true from onLoginSuccess; the returned value is ignored there.
     */
    protected boolean onLogin(boolean result) {
        return false;
    }

    /**
     * 清除图片缓存
     */
    protected class ClearCacheTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Used only to show the completion toast.
         */
        private Context context;
        /**
         * When false, the task clears the cache with no dialog or toast.
         */
        private boolean showProgress;

        public ClearCacheTask(Context con, boolean show) {
            this.context = con;
            this.showProgress = show;
        }

        @Override
        protected Boolean doInBackground(Void... urls) {
            // Service is looked up by its exact registered key and cleared on the background
            // thread; the method always returns true.
            CacheService svr = (CacheService) BaseFragment.this.getService("image_cahce");
            svr.clear();
            return true;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background work starts, so the progress dialog is
            // up while clearing.
            if (this.showProgress)
                showProgressDialog("正在清除...");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (this.showProgress) {
                // Dismiss and toast happen only when progress was requested, matching
                // onPreExecute.
                dismissProgressDialog();
                Toast.makeText(this.context, "清除成功", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAccountChanged(AccountService sender) {
        // Receives null when logged out or when the profile fails to decode, since getAccount
        // returns null in both cases.
        onAccountSwitched(getAccount());
    }

    @Override
    public void onProfileChanged(AccountService sender) {
        // Same decoding as onAccountChanged, but routed to the profile-change hook.
        onAccountInfoChanged(getAccount());
    }

    protected void onProgressDialogCancel() {
    }

    /**
     * 显示进度对话框
     *
     * @param message
     */
    public void showProgressDialog(String message) {
        // Does nothing when detached; otherwise a visible dialog is dismissed and the same
        // instance is shown again with the new message, and a null message falls back to the
        // default loading text.
        if (getActivity() == null) {
            return;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (null == progressDialog) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    onProgressDialogCancel();
                }
            });
            progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Consumes the search key while the dialog is up; other keys fall through, so
                    // back still cancels it and reaches onProgressDialogCancel.
                    if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                        return true;
                    }
                    return false;
                }
            });
        }
        String msg = message == null ? "载入中..." : message;
        progressDialog.setMessage(msg);
        progressDialog.show();
    }

    /**
     * 登录取消
     */
    public void onLoginCancel() {

    }

    @Override
    public void onLoginSuccess(AccountService sender) {
        // The account-service callbacks forward to the overridable onLogin and onLoginCancel
        // hooks.
        onLogin(true);
    }

    @Override
    public void onLoginCancel(AccountService sender) {
        onLoginCancel();
    }

    /**
     * 隐藏进度条
     */
    public void dismissProgressDialog() {
        // Dismisses only if showing.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }



    /**
     * True only when obj is a DPObject whose isClass accepts clazz; null fails the instanceof test
     * and yields false.
     */
    protected boolean isDPObjectof(Object obj, String clazz) {
        if (isDPObjectof(obj)) {
            DPObject dpObj = (DPObject) obj;
            return dpObj.isClass(clazz);
        }
        return false;
    }

    protected boolean isDPObjectof(Object obj) {
        return obj instanceof DPObject;
    }

    /**
     * Replaces any visible dialog held in alertDialog; back and outside taps cannot cancel it,
     * only the two buttons close it, and the negative button cancels.
     */
    public void showAlertDialog(String text, DialogInterface.OnClickListener okListener) {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setMessage(text).setCancelable(false).setPositiveButton("确定", okListener)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        alertDialog = builder.create();
        alertDialog.show();
    }

    public void showAlertDialog(String text) {
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Single-button variant whose OK simply cancels the dialog.
        builder.setMessage(text).setCancelable(false).setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 进度对话框
     *
     * @param message
     */
    public void showBeautifulProgressDialog(String message) {
        // Stored in alertDialog, so it replaces a visible alert, and
        // dismissBeautifulProgressDialog would also close a plain alert; cancelling routes to
        // onProgressDialogCancel like the ordinary progress dialog.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        BeautifulProgressDialog dialog = new BeautifulProgressDialog(getActivity());
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onProgressDialogCancel();
            }
        });
        dialog.setMessage(message);
        alertDialog = dialog;
        alertDialog.show();

    }

    /**
     * 隐藏进度条
     */
    public void dismissBeautifulProgressDialog() {
        // Closes whatever alertDialog currently holds, whether alert or progress.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
    }

    /**
     * 最常用的
     * @param dlg message model
     */
    public void showMessageDialog(SimpleMsg dlg){
        // Default click calls cancel, so the cancel listener below runs and onMessageConfirm fires
        // when OK is pressed.
        showMessageDialog(dlg, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
    }

    public void showMessageDialog(SimpleMsg dlg, DialogInterface.OnClickListener onClick) {
    	
    	// Skipped after onDestroy.
    	if(BaseFragment.this.isDestoryed){	
    		return;
    	}
    	
        // Clears any previous message dialog and the progress dialog first, so only one managed
        // dialog exists at a time.
        dismissDialog();

        dlgMessage = dlg;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(dlgMessage.title());
        builder.setMessage(dlgMessage.content());
        builder.setPositiveButton(android.R.string.ok, onClick);
        AlertDialog dialog = builder.create();
        // Runs on back or when a click handler calls cancel; a custom handler that does not
        // cancel, or replacement through dismissDialog, closes the dialog by dismiss, so
        // onMessageConfirm is not called and the fields are not reset here.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onMessageConfirm();
                // Resets the id only if no other managed dialog has taken it since.
                if (managedDialogId == DLG_MESSAGE) {
                    managedDialogId = 0;
                }
                dlgMessage = null;
            }
        });

        managedDialogId = DLG_MESSAGE;
        managedDialog = dialog;
        dialog.show();
    }


    /**
     * 关闭打开的常用对话框
     */
    public void dismissDialog() {
        // Managed-dialog fields are reset only when an id is set, but the progress dialog is
        // dismissed in every case.
        if (managedDialogId != 0) {
            if (managedDialog != null) {
                if (managedDialog.isShowing()) {
                    managedDialog.dismiss();
                }
            }
            dlgMessage = null;
            managedDialogId = 0;
            managedDialog = null;
        }
        dismissProgressDialog();
    }

    /**
     * 获取提示消息的icon资源id
     *
     * @return icon资源id
     */
    protected int getMessageIconId(int mode) {
        int iconId;
        // Mode 1 gives the info icon; any other value, such as 0 or 2, gives the alert icon.
        switch (mode) {
            case 1:// 提示模式
                iconId = android.R.drawable.ic_dialog_info;
                break;
            default:
                iconId = android.R.drawable.ic_dialog_alert;
                break;
        }
        return iconId;
    }

    /**
     * 提示框被确定后
     */
    public void onMessageConfirm() {

    }

    public void showToast(String message) {
        // The single text is shown in the title view, with the message view left untouched.
        showToast(message, null);
    }

    public void showToast(String title, String message) {

        if (mToast != null) {
            mToast.cancel();
        }
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View layout = inflater.inflate(R.layout.custom_toast_layout, null);
        // Title and message views are made visible and filled only for non-empty text; an empty
        // part keeps the layout's own visibility.
        if (!TextUtils.isEmpty(title)) {
            layout.findViewById(R.id.title).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.title)).setText(title);
        }
        if (!TextUtils.isEmpty(message)) {
            layout.findViewById(R.id.message).setVisibility(View.VISIBLE);
            ((TextView) layout.findViewById(R.id.message)).setText(message);
        }

        mToast = new Toast(getActivity());
        mToast.setGravity(Gravity.CENTER, 0, 0);
        mToast.setDuration(Toast.LENGTH_SHORT);

        mToast.setView(layout);
        mToast.show();
    }

    public int cityId() {
        // Id of the city returned by the inherited city() lookup.
        return city().id();
    }

    public int getIntParam(String name, int defaultValue) {
        // Fragment arguments win when they contain the key, whatever its value; otherwise the
        // host, cast to DPActivity, is asked with the default. With arguments holding id 5,
        // getIntParam("id", 9) returns 5.
        if (getArguments() != null && getArguments().containsKey(name))
            return getArguments().getInt(name);
        return ((DPActivity) getActivity()).getIntParam(name, defaultValue);
    }

    public int getIntParam(String name) {
        // Defaults to 0 when neither arguments nor the activity supply the value.
        return getIntParam(name, 0);
    }

    public String getStringParam(String name) {
        // Same lookup order as getIntParam, with no default of its own.
        if (getArguments() != null && getArguments().containsKey(name))
            return getArguments().getString(name);
        return ((DPActivity) getActivity()).getStringParam(name);
    }

    public double getDoubleParam(String name, double defaultValue) {
        // Same order again; the default is used only on the activity path.
        if (getArguments() != null && getArguments().containsKey(name))
            return getArguments().getDouble(name);
        return ((DPActivity) getActivity()).getDoubleParam(name, defaultValue);
    }

    public double getDoubleParam(String name) {
        return getDoubleParam(name, 0.0);
    }

    public DPObject getObjectParam(String name) {
        // Reads a Parcelable from the arguments and casts it to DPObject; otherwise falls back to
        // the activity's object parameter.
        if (getArguments() != null && getArguments().containsKey(name))
            return (DPObject) getArguments().getParcelable(name);
        return ((DPActivity) getActivity()).getObjectParam(name);
    }

    public void hideFragmentTitleBar() {
        // Same effect as hideTitleBar, acting on the fragment's own bar view.
        if (this.titleBarView != null)
            this.titleBarView.setVisibility(View.GONE);
    }

    public void showFragmentTitleBar() {
        // Same effect as showTitleBar.
        if (this.titleBarView != null)
            this.titleBarView.setVisibility(View.VISIBLE);
    }

}
