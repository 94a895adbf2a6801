/*
 * Settings screen for push notifications, image loading on mobile networks, cache clearing and
 * binding third-party social accounts. Push state lives in the feedFlag bitmask and the
 * pushBegin/pushEnd hours; whenever they change they are saved to preferences and sent to
 * PushService with an UPDATE_PREFS intent. Each social account maps to one bit, 1 << i, and to the
 * row at index i of mViewList, so setupSnsItemView has to fill the lists before onActivityResult
 * or the check updates index into them. Binding starts a third-party login activity whose result
 * sets the bit; unbinding posts a request and clears the bit only after a SuccessMsg reply.
 */
package com.dianping.t.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.appDemo4.BaseHelper;
import com.dianping.app.PushService;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.ui.fragment.SettingFragment;
import com.dianping.t.util.SnsHelper;
import com.dianping.t.widget.DoubleLineCheckView;
import com.dianping.util.Log;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity implements OnClickListener {

    /**
     * Bit in feedFlag that marks push notifications as on; pushFeed defaults to this value alone,
     * so push starts enabled when nothing is stored.
     */
    public static final int PUSH_TYPE_COMPAIGN = 1024;

    private static final String TAG = SettingActivity.class.getSimpleName();

    /**
     * One bit per social account, from SINA 1 up to QQ_NUMBER 32; bit position i equals row index
     * i in mViewList, which updateSnsItemVisible and updateSnsItemCheck rely on.
     */
    public static final int SINA_FEED = 1;
    public static final int KAIXIN001_FEED = 1 << 1;
    public static final int QQ_FEED = 1 << 2;
    public static final int RENREN_FEED = 1 << 3;
    public static final int ZHIFUBAO_FEED = 1 << 4;
    public static final int QQ_NUMBER_FEED = 1 << 5;

    public static final String OAUTH_TOKEN_SEPARATOR = "|";

    /**
     * Request codes used by bindSns; onActivityResult maps each one back to its row and feed bit.
     */
    public static final int SINA_REQUEST = 1001;
    public static final int KAIXIN001_REQUEST = 1002;
    public static final int QQ_REQUEST = 1003;
    public static final int RENREN_REQUEST = 1004;
    public static final int ZHIFUBAO_REQUEST = 1005;
    public static final int QQ_NUMBER_REQUEST = 1006;


    TextView notificationTimeText;
    /**
     * Push-type bitmask saved as pushFeed; this screen changes only the PUSH_TYPE_COMPAIGN bit.
     */
    int feedFlag;
    /**
     * Push window hours, read from pushBegin and pushEnd with defaults 9 and 21; values set
     * through the time dialog satisfy 0 <= begin < end <= 24.
     */
    int beginTime;
    int endTime;
    /**
     * Unbind request in flight, or null when none; a newer request aborts the older one, and
     * responses for any other request are ignored.
     */
    private MApiRequest unbindReq;
    /**
     * Parallel lists of SNS rows and their dividers in bit order; setupSnsItemView replaces them
     * rather than clearing them.
     */
    private ArrayList<DoubleLineCheckView> mViewList = new ArrayList<DoubleLineCheckView>();
    private ArrayList<View> mDividerViewList = new ArrayList<View>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_layout);

        feedFlag = preferences().getInt("pushFeed", PUSH_TYPE_COMPAIGN);

        notificationTimeText = (TextView) findViewById(R.id.notificationTimeText);
        beginTime = preferences().getInt("pushBegin", 9);
        endTime = preferences().getInt("pushEnd", 21);
        // Shows the window as, e.g., 9:00 - 21:00.
        notificationTimeText.setText(beginTime + ":00" + " - " + endTime + ":00");
        findViewById(R.id.time_window).setOnClickListener(this);

        ((CompoundButton) findViewById(R.id.notification_toggle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton cb, boolean checked) {
                if (checked) {
                    // Sets or clears only the 1024 bit so other bits in pushFeed survive, e.g.
                    // 1025 becomes 1 when unchecked.
                    feedFlag |= PUSH_TYPE_COMPAIGN;
                } else {
                    feedFlag &= ~PUSH_TYPE_COMPAIGN;
                }
                // Saves the new flag and passes it to PushService before any pull is requested.
                UpdatePrefs();
                if (checked) {
                    // 打开推送时做一次拉取检查
                    PushService.actionPull(SettingActivity.this);
                }
                statisticsEvent("setting", "setting_more_notify", checked ? "开启" : "关闭", 0);
            }
        });

        // toggle() flips the switch from its layout state; because the listener is already
        // attached, the flip also runs it, which saves pushFeed, notifies PushService and starts a
        // pull.
        if ((feedFlag & PUSH_TYPE_COMPAIGN) == PUSH_TYPE_COMPAIGN) {
            ((CompoundButton) findViewById(R.id.notification_toggle)).toggle();
        }

        findViewById(R.id.clear_cache).setOnClickListener(this);

        ((CompoundButton) findViewById(R.id.image_toggle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                statisticsEvent("setting", "setting_more_photo", isChecked ? "开启" : "关闭", 0);
                preferences().edit().putBoolean("show_image_in_mobile_network", isChecked).commit();
            }
        });

        // A missing key counts as true, so images show on mobile networks by default; this toggle
        // also runs the listener above, which writes the value back.
        if (preferences().getBoolean("show_image_in_mobile_network", true)) {
            ((CompoundButton) findViewById(R.id.image_toggle)).toggle();
        }

        updateAcount();
    }

    /**
     * Rebuilds the SNS row lists, their visibility and their check state through setupSnsItemView.
     */
    @Override
    protected void onUpdateAccount() {
        setupSnsItemView();
    }

    /**
     * Handles replies from bindSns: for RESULT_OK while logged in, it checks the matching row and
     * saves the union of the account's bits, SnsHelper's bits and the new feed bit. For example,
     * existing 0b0001 plus a RENREN result stores 0b1001. Other result or request codes change
     * nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Nothing is saved for a logged-out user, even with RESULT_OK.
        if (!isLogined()) {
            return;
        }

        int syncFlag = 0;
        if (isLogined()) {
            syncFlag = getAccount().feedFlag() | SnsHelper.instance(getApplicationContext()).getFeedFlag();
        }

        if (RESULT_OK == resultCode) {

            Log.i(TAG, "onActivityResult requestCode: " + requestCode);

            if (SINA_REQUEST == requestCode) {

                mViewList.get(0).setChecked(true);
                SnsHelper.updateFeedFlag(preferences(), (syncFlag | SINA_FEED));
            } else if (KAIXIN001_REQUEST == requestCode) {

                mViewList.get(1).setChecked(true);
                SnsHelper.updateFeedFlag(preferences(), (syncFlag | KAIXIN001_FEED));
            } else if (QQ_REQUEST == requestCode) {

                mViewList.get(2).setChecked(true);
                SnsHelper.updateFeedFlag(preferences(), (syncFlag | QQ_FEED));
            } else if (RENREN_REQUEST == requestCode) {
                mViewList.get(3).setChecked(true);
                SnsHelper.updateFeedFlag(preferences(), (syncFlag | RENREN_FEED));
            } else if (ZHIFUBAO_REQUEST == requestCode) {
                mViewList.get(4).setChecked(true);
                SnsHelper.updateFeedFlag(preferences(), (syncFlag | ZHIFUBAO_FEED));
            } else if (QQ_NUMBER_REQUEST == requestCode) {
                mViewList.get(5).setChecked(true);
                SnsHelper.updateFeedFlag(preferences(), (syncFlag | QQ_NUMBER_FEED));
            }


        }
    }

    /**
     * Refreshes the row checks and the stored feed flags from the new profile's feedFlag; a null
     * profile leaves both unchanged.
     */
    @Override
    public void onAccountSwitched(UserProfile profile) {
        super.onAccountSwitched(profile);

        if (null != profile) {

            updateSnsItemCheck(profile.feedFlag());
            SnsHelper.updateFeedFlag(preferences(), profile.feedFlag());
        }
    }

    /**
     * Rebuilds the row and divider lists in bit order and hides rows per the server config plus
     * the fixed hidden bits. It then checks rows from the combined account and SnsHelper flags,
     * which are 0 when logged out, so every row starts unchecked.
     */
    private void setupSnsItemView() {

        int syncFlag = 0;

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

        // The root config value uses the same bits; e.g. 1 combined with the fixed bits gives
        // 0b10101, hiding sina, qq_weibo and zhifubao.
        int disableFeed = configService().getRootInt("disableFeed", 0);
        // QQ微博和支付宝总是隐藏
        updateSnsItemVisible(disableFeed | QQ_FEED | ZHIFUBAO_FEED);

        if (isLogined()) {
            syncFlag = getAccount().feedFlag();
            syncFlag |= SnsHelper.instance(getApplicationContext()).getFeedFlag();
        }

        updateSnsItemCheck(syncFlag);
    }

    /**
     * Hides row i and its divider when bit 1 << i is set in disableFeed and shows them otherwise;
     * both lists need the same length.
     */
    private void updateSnsItemVisible(int disableFeed) {

        if (null != this.mViewList) {

            DoubleLineCheckView item;
            boolean visible;
            int check;

            for (int i = 0; i < this.mViewList.size(); i++) {
                item = mViewList.get(i);
                check = 1 << i;
                visible = (check & disableFeed) == 0;
                item.setVisibility(visible ? View.VISIBLE : View.GONE);
                mDividerViewList.get(i).setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Checks row i when bit 1 << i is set in syncFlag, e.g. 9 checks sina and renren, and routes
     * each row's clicks to this activity's onClick.
     */
    private void updateSnsItemCheck(int syncFlag) {

        if (null != this.mViewList) {

            int syncMask = 0x0000000f;
            if (preferences().contains("syncMask")) {
                syncMask = preferences().getInt("syncMask", 0);
            }

            DoubleLineCheckView item;

            Log.i(TAG, "updateListCheckes feedFlag : " + Integer.toBinaryString(syncFlag));
            Log.i(TAG, "updateListCheckes syncMask : " + Integer.toBinaryString(syncMask));

            for (int i = 0; i < this.mViewList.size(); i++) {

                item = mViewList.get(i);
                item.setChecked(((1 << i) & syncFlag) != 0);
                item.setMyOnClickListener(this);
            }
        }
    }

    /**
     * Saves feedFlag as pushFeed, then starts PushService with the UPDATE_PREFS action and the
     * same value as an extra; commit() finishes before the service is started.
     */
    private void UpdatePrefs() {
        preferences().edit().putInt("pushFeed", feedFlag).commit();

        Intent i = new Intent(this, PushService.class);
        i.setAction("com.dianping.t.push.UPDATE_PREFS");
        i.putExtra("pushFeed", feedFlag);
        startService(i);
    }

    /**
     * clear_cache asks for confirmation before running ClearCacheTask. An SNS row starts login if
     * needed, then unbinds a checked row or binds an unchecked one. The time window row opens only
     * while the push bit is set.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.clear_cache:
                showAlertDialog("是否要清空缓存?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ClearCacheTask(SettingActivity.this, true).execute();
                        statisticsEvent("setting", "setting_more_clear", "", 0);
                    }
                });
                break;

            case R.id.sina:
            case R.id.kaixin001:
            case R.id.renren:
            case R.id.qq_weibo:
            case R.id.zhifubao:
            case R.id.qq_number: {

                if (!isLogined()) {
                    accountService().login(this);
                } else {
                    final DoubleLineCheckView dlcv = (DoubleLineCheckView) v;
                    // A checked row stands for a current binding, so the click offers to unbind
                    // it.
                    final boolean isBind = dlcv.isChecked();
                    final int snsItemId = dlcv.getId();

                    if (isBind) {
                        if (R.id.sina == snsItemId) {
                            showUnbindSnsDialog("新浪微博", SINA_FEED, dlcv);
                        } else if (R.id.kaixin001 == snsItemId) {
                            showUnbindSnsDialog("开心网", KAIXIN001_FEED, dlcv);
                        } else if (R.id.qq_weibo == snsItemId) {
                            showUnbindSnsDialog("腾讯微博", QQ_FEED, dlcv);
                        } else if (R.id.renren == snsItemId) {
                            showUnbindSnsDialog("人人网", RENREN_FEED, dlcv);
                        } else if (R.id.zhifubao == snsItemId) {
                            showUnbindSnsDialog("支付宝", ZHIFUBAO_FEED, dlcv);
                        } else if (R.id.qq_number == snsItemId) {
                            showUnbindSnsDialog("QQ帐号", QQ_NUMBER_FEED, dlcv);
                        }
                    } else {
                        bindSns(snsItemId);
                    }
                }
                break;
            }
            case R.id.time_window:
                if ((feedFlag & PUSH_TYPE_COMPAIGN) == PUSH_TYPE_COMPAIGN) {
                    showTimePickerDialog();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Edits the push window in a dialog seeded with the current hours. On confirm, unparsable
     * text, a begin below 0, an end above 24, or a begin not below the end each show an error and
     * keep the old hours; e.g. 9 and 21 are saved, while 22 and 8 are rejected. Accepted hours
     * update the label, the preferences and PushService.
     */
    private void showTimePickerDialog() {
        LayoutInflater factory = getLayoutInflater();

        final View textEntryView = factory.inflate(R.layout.time_picker, null);

        final EditText editText1 = (EditText) textEntryView.findViewById(R.id.begin);
        final EditText editText2 = (EditText) textEntryView.findViewById(R.id.end);

        editText1.setText(Integer.toString(beginTime));
        editText2.setText(Integer.toString(endTime));

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(textEntryView).setTitle(beginTime + ":00" + " - " + endTime + ":00").setPositiveButton("设置", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                int bTime;
                int eTime;

                try {
                    bTime = Integer.parseInt(editText1.getText().toString());
                    eTime = Integer.parseInt(editText2.getText().toString());
                } catch (Exception e) {

                    BaseHelper.showDialog(SettingActivity.this, "错误", "请输入0-24之间的整数", android.R.drawable.ic_dialog_alert);
                    return;
                }

                if (bTime < 0 || eTime > 24) {

                    BaseHelper.showDialog(SettingActivity.this, "错误", "请输入0-24之间的整数", android.R.drawable.ic_dialog_alert);
                } else if (bTime >= eTime) {

                    BaseHelper.showDialog(SettingActivity.this, "错误", "开始时间应小于结束时间", android.R.drawable.ic_dialog_alert);
                } else {
                    beginTime = bTime;
                    endTime = eTime;

                    notificationTimeText.setText(beginTime + ":00" + " - " + endTime + ":00");

                    // Hours are written through SettingFragment.preferences with this activity as
                    // context, and PushService receives them as extras on the same UPDATE_PREFS
                    // action.
                    SharedPreferences.Editor editor = SettingFragment.preferences(SettingActivity.this).edit();
                    editor.putInt("pushBegin", beginTime);
                    editor.putInt("pushEnd", endTime);
                    editor.commit();
                    Intent i = new Intent(SettingActivity.this, PushService.class);
                    i.setAction("com.dianping.t.push.UPDATE_PREFS");
                    i.putExtra("pushBegin", beginTime);
                    i.putExtra("pushEnd", endTime);
                    startService(i);

                    // Keeps the soft keyboard hidden after a saved change, as the cancel button
                    // also does.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }
        }).show();
    }

    /**
     * Opens the third-party login screen in mode 1 with the row's feed bit and a title, using the
     * row's request code so onActivityResult can match the reply. An id outside the six rows
     * leaves requestCode at -1, and nothing is launched.
     */
    private void bindSns(int id) {

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://thirdlogin"));
        intent.putExtra("mode", 1);
        int requestCode = -1;

        switch (id) {

            case R.id.sina:
                intent.putExtra("type", SINA_FEED);
                intent.putExtra("title", "新浪微博绑定");
                requestCode = SINA_REQUEST;
                break;
            case R.id.qq_weibo:
                intent.putExtra("type", QQ_FEED);
                intent.putExtra("title", "QQ微博绑定");
                requestCode = QQ_REQUEST;
                break;
            case R.id.kaixin001:
                intent.putExtra("type", KAIXIN001_FEED);
                intent.putExtra("title", "开心网绑定");
                requestCode = KAIXIN001_REQUEST;
                break;
            case R.id.renren:
                intent.putExtra("type", RENREN_FEED);
                intent.putExtra("title", "人人网绑定");
                requestCode = RENREN_REQUEST;
                break;
            case R.id.zhifubao:
                intent.putExtra("type", ZHIFUBAO_FEED);
                intent.putExtra("title", "支付宝绑定");
                requestCode = ZHIFUBAO_REQUEST;
                break;
            case R.id.qq_number:
                intent.putExtra("type", QQ_NUMBER_FEED);
                intent.putExtra("title", "QQ账号绑定");
                requestCode = QQ_NUMBER_REQUEST;
                break;
        }

        if (requestCode > 0) {
            startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Asks the user to confirm unbinding one account. On confirm it posts the feed type with the
     * account token and shows a progress dialog; on a SuccessMsg reply it unchecks the row and
     * clears that bit from the stored flags. The reply's Content text, or the failure message, is
     * shown as a toast.
     */
    private void showUnbindSnsDialog(String thirdTitle, final int feedType, final DoubleLineCheckView cb) {
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle("解除绑定").setMessage("确定解除点评帐号与" + thirdTitle + "的关联吗？（下次启动需重新配置帐号）").setPositiveButton("解除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int type = feedType;
                // Aborting the earlier request keeps only one unbind in flight.
                if (unbindReq != null) {
                    mapiService().abort(unbindReq, null, true);
                }

                unbindReq = BasicMApiRequest.mapiPost("https://app.t.dianping.com/unbindthirdgn.bin?feedtype=" + String.valueOf(type), "token", accountService().token());

                mapiService().exec(unbindReq, new RequestHandler<MApiRequest, MApiResponse>() {
                    @Override
                    public void onRequestStart(MApiRequest request) {
                    }

                    @Override
                    public void onRequestProgress(MApiRequest request, int totalCount, int doneCount) {
                    }

                    @Override
                    public void onRequestFinish(MApiRequest request, MApiResponse response) {
                        // Only an object reply to the latest request is handled; a reply to an
                        // aborted request is dropped.
                        if (request == unbindReq && response.result() instanceof DPObject) {
                            dismissDialog();
                            DPObject res = (DPObject) response.result();

                            if (isDPObjectof(res, "SuccessMsg")) {
                                cb.toggle();
                                int syncFlag = 0;
                                if (isLogined()) {
                                    syncFlag = getAccount().feedFlag() | SnsHelper.instance(getApplicationContext()).getFeedFlag();
                                }
                                // XOR flips only the unbound bit; with that bit set it is cleared,
                                // e.g. 0b1001 ^ 8 gives 0b0001.
                                SnsHelper.updateFeedFlag(preferences(), (syncFlag ^ type));
                            }

                            Toast.makeText(SettingActivity.this, res.getString("Content"), Toast.LENGTH_LONG).show();

                            // Clearing the field lets the next unbind start without an abort.
                            unbindReq = null;
                        }
                    }

                    @Override
                    public void onRequestFailed(MApiRequest request, MApiResponse response) {
                        dismissDialog();
                        Toast.makeText(SettingActivity.this, response.message().content(), Toast.LENGTH_LONG).show();
                        unbindReq = null;
                    }
                });

                // The progress dialog is shown after exec and is closed by dismissDialog in either
                // callback.
                showProgressDialog("正在解除，请稍候...");
                statisticsEvent("setting", "setting_more_sns_close", "", 0);

            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        }).create();

        dlg.show();
    }

}
