/*
 * Shows and edits which third-party feed accounts are bound to the signed-in account, and can also
 * show an account section, chosen by the launching URI's host or restored from saved state. Each
 * of the six check items in mViewList sits at index i and matches feed bit 1 << i, so one bitmask
 * drives visibility (config "disableFeed"), check state (the account's feedFlag) and the saved
 * "syncMask". Tapping an unchecked item starts a bind screen for a result, and onActivityResult
 * sets the bit. Tapping a checked item asks for confirmation and posts an unbind request, whose
 * success clears the bit.
 */
package com.dianping.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.ui.activity.BaseActivity;
import com.dianping.t.util.SnsHelper;
import com.dianping.t.widget.DoubleLineCheckView;
import com.dianping.util.Log;

import java.util.ArrayList;

public class SnsSettingActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Display labels in feed-bit order, so SNS_ITEMS[i] names the service for bit 1 << i;
     * getSnsSyncPhrase relies on this order.
     */
    public static String[] SNS_ITEMS = new String[] { "新浪微博", "开心网", "腾讯微博", "人人网", "支付宝", "QQ帐号" };

    private static final String TAG = SnsSettingActivity.class.getSimpleName();
    private static final int SNS_STATE = 0;
    private static final int ACCOUNT_STATE = 1;

    private final String ACCOUNT_PRE_STRING = "帐户：";
    public static final int SINA_REQUEST = 1001;
    public static final int KAIXIN_REQUEST = 1002;
    public static final int QQ_REQUEST = 1003;
    public static final int RENREN_REQUEST = 1004;
    public static final int QQ_NUMBER_REQUEST = 1006;
    /**
     * Feed bits; each value is 1 << i, where i is the item's index in mViewList.
     */
    public static final int SINA_FEED = 0x01;
    public static final int KAIXIN001_FEED = 0x02;
    public static final int QQ_FEED = 0x04;
    public static final int RENREN_FEED = 0x08;
    public static final int ZHIFUBAO_FEED = 0x10;
    public static final int QQ_NUMBER_FEED = 0x20;
    public static final String OAUTH_TOKEN_SEPARATOR = "|";

    private View mSnsView;
    private View mAccountSetting;
    private ArrayList<DoubleLineCheckView> mViewList;

    private ArrayList<View> mDividerViewList;

    private DoubleLineCheckView mUploadSetting;
    private int mViewState;
    private UserProfile mAccount;
    private MApiRequest unbindReq;
    /**
     * Keeps the fixed prefix and gets the account name or a logged-out label appended;
     * initAccountState trims it back to the prefix first.
     */
    private StringBuilder mAccountText = new StringBuilder(ACCOUNT_PRE_STRING);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("onCreate");
        mAccount = getAccount();
        if (mAccount == null) {
             // Execution goes on after asking for login, so the views are still built with a null
             // account.
             gotoLogin();
        }
        setupView();
        Uri uri = getIntent().getData();
        // A fresh launch picks the state from the URI host, and any host other than "account"
        // falls back to the feed list; a recreated activity reuses the state saved in
        // onSaveInstanceState.
        if (savedInstanceState == null) {
            if (null != uri) {
                if (uri.getHost().equals("feedsetting")) {
                    mViewState = SNS_STATE;
                    initSnsState();
                } else if (uri.getHost().equals("account")) {
                    mViewState = ACCOUNT_STATE;
                    initAccountState();
                } else {
                    mViewState = SNS_STATE;
                    initSnsState();
                }
            } else {
                mViewState = SNS_STATE;
                initSnsState();
            }
        } else {
            mViewState = savedInstanceState.getInt("mViewState");
            if (mViewState == SNS_STATE) {
                initSnsState();
            } else if (mViewState == ACCOUNT_STATE) {
                initAccountState();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so a rotation keeps the feed or account state.
        outState.putInt("mViewState", mViewState);
    }

    /**
     * The order of both add sequences must match the feed bits: sina, kaixin001, qq_weibo, renren,
     * zhifubao, qq_number, which are bits 0 to 5.
     */
    public void setupView() {
        setContentView(R.layout.sns_setting);
        mSnsView = findViewById(R.id.sns_view);
        mViewList = new ArrayList<DoubleLineCheckView>();
        mViewList.add((DoubleLineCheckView) findViewById(R.id.sina));
        mViewList.add((DoubleLineCheckView) findViewById(R.id.kaixin001));
        mViewList.add((DoubleLineCheckView) findViewById(R.id.qq_weibo));
        mViewList.add((DoubleLineCheckView) findViewById(R.id.renren));
        mViewList.add((DoubleLineCheckView) findViewById(R.id.zhifubao));
        mViewList.add((DoubleLineCheckView) findViewById(R.id.qq_number));

        mDividerViewList = new ArrayList<View>();
        mDividerViewList.add(findViewById(R.id.sina_divider));
        mDividerViewList.add(findViewById(R.id.kaixin001_divider));
        mDividerViewList.add(findViewById(R.id.qq_weibo_divider));
        mDividerViewList.add(findViewById(R.id.renren_divider));
        mDividerViewList.add(findViewById(R.id.zhifubao_divider));
        mDividerViewList.add(findViewById(R.id.qq_number_divider));

        int disableFeed = configService().getRootInt("disableFeed", 0);
        // Three items are always hidden whatever the config says: with config 0 the mask becomes
        // 0x1C, so indexes 2, 3 and 4 are gone and indexes 0, 1 and 5 stay.
        disableFeed = disableFeed | ZHIFUBAO_FEED | RENREN_FEED | QQ_FEED;
        updateListItemVisible(disableFeed);
        // Check state and click listeners are only set up when an account exists, so with no
        // account the items do not respond to taps.
        if (mAccount != null) {
            int feedFlag = mAccount.feedFlag();
            updateListCheckes(feedFlag);
        }
        mAccountSetting = findViewById(R.id.account_setting);
        mAccountSetting.setOnClickListener(this);
    }

    private void initAccountState() {
        // Removes anything after the prefix, so repeated calls from onAccountSwitched don't pile
        // names on top of each other.
        mAccountText.delete(ACCOUNT_PRE_STRING.length(), mAccountText.length());
        if (mAccount == null) {
            goAccountLogoutState();
        } else {
            goAccountLoginState();
        }
    }

    private void initSnsState() {
        if (mAccount == null) {
            gotoLogin();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);
        if (mViewState == ACCOUNT_STATE) {
            // The menu item is looked up by the hash code of "login" used as its id.
            MenuItem loginItem = menu.findItem("login".hashCode());
            loginItem.setVisible(false);
        }
        return ret;
    }

    private void goAccountLoginState() {
        mAccountText.append(mAccount.nickName());
        mSnsView.setVisibility(View.VISIBLE);
    }

    private void goAccountLogoutState() {
        mAccountText.append("未登录");
        mSnsView.setVisibility(View.GONE);
    }

    private void updateListItemVisible(int disableFeed) {
        if (mViewList != null) {
            for (int i = 0; i < mViewList.size(); i++) {
                DoubleLineCheckView item = mViewList.get(i);
                // Bit i set in disableFeed hides both the item and its divider.
                boolean hasSns = (1 << i & disableFeed) == 0;
                item.setVisibility(hasSns ? View.VISIBLE : View.GONE);
                mDividerViewList.get(i).setVisibility(hasSns ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void updateListCheckes(int feedFlag) {
        if (mViewList != null) {
            int syncMask = 15;
            if (preferences().contains("syncMask")) {
                syncMask = preferences().getInt("syncMask", 0);
            }
            Log.i(TAG, "updateListCheckes feedFlag : " + Integer.toBinaryString(feedFlag));
            Log.i(TAG, "updateListCheckes syncMask : " + Integer.toBinaryString(syncMask));
            for (int i = 0; i < mViewList.size(); i++) {
                DoubleLineCheckView item = mViewList.get(i);
                // Item i is checked when bit i of feedFlag is set; for example feedFlag 0x21
                // checks the first and last items.
                boolean isChecked = (1 << i & feedFlag) == 0 ? false : true;
                item.setChecked(isChecked);
                // The activity itself handles item taps, and onClick sorts them by view type and
                // id.
                item.setMyOnClickListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getAccount() != null) {
            saveSyncMask();
        }
    }

    /**
     * Packs visible checked items into a bitmask: with the first and last items checked the result
     * is 1 + 32 = 33. Hidden items never count, even if they are checked.
     */
    private void saveSyncMask() {
        int synced = 0;
        for (int i = 0; i < mViewList.size(); i++) {
            DoubleLineCheckView item = mViewList.get(i);
            if (item.getVisibility() != View.GONE && item.isChecked()) {
                synced += 1 << i;
            }
        }
        SharedPreferences.Editor edit = preferences().edit();
        edit.putInt("syncMask", synced);
        // commit writes synchronously before onPause returns.
        edit.commit();
    }

    @Override
    public void onAccountSwitched(UserProfile account) {
        super.onAccountSwitched(account);
        mAccount = account;
        // Only the account state has text to rebuild; the feed state just gets fresh check marks
        // below.
        if (mViewState == ACCOUNT_STATE) {
            initAccountState();
        } else if (mViewState == SNS_STATE) {
        }
        if (account != null) {
            updateListCheckes(account.feedFlag());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onProgressDialogCancel() {
        super.onProgressDialogCancel();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v.getId() == R.id.account_setting) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dianping://editprofile"));
            startActivity(i);
        } else if (v instanceof DoubleLineCheckView) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://thirdlogin"));
            intent.putExtra("mode", 1);
            DoubleLineCheckView view = (DoubleLineCheckView) v;
            int id = v.getId();
            boolean isChecked = view.isChecked();
            int requestCode = 0;
            if (isChecked) {
                if (R.id.sina == id) {
                    // The feed bit passed here is the one the server unbinds.
                    showUnbindDialog("新浪微博", SINA_FEED, view);
                } else if (R.id.kaixin001 == id) {
                    showUnbindDialog("开心网", KAIXIN001_FEED, view);
                } else if (R.id.qq_weibo == id) {
                    showUnbindDialog("腾讯微博", QQ_FEED, view);
                } else if (R.id.renren == id) {
                    showUnbindDialog("人人网", RENREN_FEED, view);
                } else if (R.id.qq_number == id) {
                    showUnbindDialog("QQ帐号", QQ_NUMBER_FEED, view);
                }
            } else {
                if (R.id.sina == id) {
                    intent.putExtra("type", SINA_FEED);
                    intent.putExtra("title", "新浪微博绑定");
                    requestCode = SINA_REQUEST;
                } else if (R.id.kaixin001 == id) {
                    intent.putExtra("type", KAIXIN001_FEED);
                    intent.putExtra("title", "开心网绑定");
                    requestCode = KAIXIN_REQUEST;
                } else if (R.id.qq_weibo == id) {
                    intent.putExtra("type", QQ_FEED);
                    requestCode = QQ_REQUEST;
                } else if (R.id.renren == id) {
                    intent.putExtra("type", RENREN_FEED);
                    requestCode = RENREN_REQUEST;
                } else if (R.id.qq_number == id) {
                    intent.putExtra("type", QQ_NUMBER_FEED);
                    intent.putExtra("title", "QQ帐号绑定");
                    requestCode = QQ_NUMBER_REQUEST;
                } else {
                    // Ids with no bind branch return before starting any activity.
                    return;
                }
                // The request code lets onActivityResult know which item to check and which bit to
                // set.
                startActivityForResult(intent, requestCode);
            }
        }
    }

    private void showUnbindDialog(String thirdTitle, final int feedType, final DoubleLineCheckView checkView) {
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("解除绑定").setMessage("确定解除点评帐号与" + thirdTitle + "的关联吗？（下次启动需重新配置帐号）")
                .setPositiveButton("解除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only one unbind runs at a time; any earlier request is aborted before
                        // the new one replaces it.
                        if (unbindReq != null) {
                            mapiService().abort(unbindReq, null, true);
                        }
                        if (mAccount == null) {
                            return;
                        }
                        // The feed bit goes in the query string and the account token in the POST
                        // body.
                        unbindReq = BasicMApiRequest.mapiPost("https://app.t.dianping.com/unbindthirdgn.bin?feedtype=" + String.valueOf(feedType), "token", mAccount.token());
                        mapiService().exec(unbindReq, new RequestHandler<MApiRequest, MApiResponse>() {
                            @Override
                            public void onRequestStart(MApiRequest req) {
                            }

                            @Override
                            public void onRequestProgress(MApiRequest req, int count, int total) {
                            }

                            @Override
                            public void onRequestFinish(MApiRequest req, MApiResponse resp) {
                                // Responses for an older, replaced request are ignored by
                                // comparing against the current unbindReq.
                                if (req == unbindReq && resp.result() instanceof DPObject) {
                                    dismissDialog();
                                    if (isDPObjectof(resp.result(), "SuccessMsg")) {
                                        checkView.toggle();
                                        // XOR clears the bit, which is set because the item was
                                        // checked: feedFlag 0x21 ^ 0x01 gives 0x20.
                                        SnsHelper.updateFeedFlag(preferences(), getAccount().feedFlag() ^ feedType);
                                    }
                                    // The server's "Content" text is shown for both success and
                                    // non-success results.
                                    Toast.makeText(SnsSettingActivity.this, ((DPObject) resp.result()).getString("Content"), Toast.LENGTH_LONG).show();
                                    unbindReq = null;
                                }
                            }

                            @Override
                            public void onRequestFailed(MApiRequest req, MApiResponse resp) {
                                dismissDialog();
                                if (resp.message() != null) {
                                    Toast.makeText(SnsSettingActivity.this, resp.message().content(), Toast.LENGTH_LONG).show();
                                }
                                unbindReq = null;
                            }
                        });
                        // The progress dialog is shown after exec; both callbacks dismiss it.
                        showProgressDialog("正在解除，请稍候...");
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).create();
        dlg.show();

    }

    @Override
    public void onLoginCancel() {
        // This page needs an account, so cancelling login closes it.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are applied only when the bind screen returned RESULT_OK while a user is still
        // logged in.
        if (isLogined() && resultCode == Activity.RESULT_OK) {
            Log.i(TAG, "onActivityResult requestCode: " + requestCode);
            if (SINA_REQUEST == requestCode) {
                mViewList.get(0).setChecked(true);
                // OR sets the bit, whether or not it was set before the bind.
                SnsHelper.updateFeedFlag(preferences(), getAccount().feedFlag() | SINA_FEED);
            } else if (KAIXIN_REQUEST == requestCode) {
                // Each index matches its bit's position: index 1 is bit 0x02, and index 5 is bit
                // 0x20.
                mViewList.get(1).setChecked(true);
                SnsHelper.updateFeedFlag(preferences(), getAccount().feedFlag() | KAIXIN001_FEED);
            } else if (QQ_REQUEST == requestCode) {
                mViewList.get(2).setChecked(true);
                SnsHelper.updateFeedFlag(preferences(), getAccount().feedFlag() | QQ_FEED);
            } else if (QQ_NUMBER_REQUEST == requestCode) {
                mViewList.get(5).setChecked(true);
                SnsHelper.updateFeedFlag(preferences(), getAccount().feedFlag() | QQ_NUMBER_FEED);
            }
        }
    }

    /**
     * Builds a sync summary by joining, with "、", the labels whose bit is set in feedFlag and not
     * disabled by config. With feedFlag 0x03 and disableFeed 0 it returns baseString followed by
     * the first two labels. A null account acts as feedFlag 0, and any empty result gives the
     * fixed not-set phrase. Only the config mask is used here, not the three bits forced off in
     * setupView.
     */
    public String getSnsSyncPhrase(String baseString, UserProfile account) {
        int feedFlag = account == null ? 0 : account.feedFlag();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < SNS_ITEMS.length; i++) {
            boolean isChecked = (1 << i & feedFlag) == 0 ? false : true;
            if (isChecked && ((configService().getRootInt("disableFeed", 0) & 0x01 << i) == 0)) {
                if (sb.length() > 0) {
                    sb.append("、");
                }
                sb.append(SNS_ITEMS[i]);
            }
        }
        return sb.length() > 0 ? baseString + sb.toString() : "还未设置同步";
    }
}
