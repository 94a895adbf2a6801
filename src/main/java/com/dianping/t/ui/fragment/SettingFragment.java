/*
 * Drives the settings screen: it inflates the settings layout, sends every row click through one
 * onClick switch, and shows or hides the account rows in refreshView on each resume and whenever
 * the fragment is shown again. Push settings live in shared preferences as a campaign bit in
 * feedFlag ("pushFeed") and an hour window ("pushBegin", "pushEnd"); each change is also sent to
 * PushService as an UPDATE_PREFS intent. For a logged-in user the one-key-pay row depends on an
 * async bind-status request; its callbacks clear bindInfoRequest, set dpBindInfo and call
 * updateOneKeyPayView. The screen also offers a share dialog, a cache-clearing task behind a
 * confirmation and a dialog for the push hours.
 */
package com.dianping.t.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.appDemo4.BaseHelper;
import com.dianping.app.Environment;
import com.dianping.app.PushService;
import com.dianping.app.UpdateService;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.cache.CacheService;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.model.UserProfile;
import com.dianping.t.ui.business.CouponListApiHelper;
import com.dianping.t.util.NovaTuanFeatureConfig;
import com.dianping.t.util.SnsHelper;
import com.dianping.t.wxapi.Util;
import com.dianping.util.Log;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.ArrayList;

/**
 * The fragment is both the click listener for its rows and the handler for the bind-status
 * request, so onClick and the onRequest callbacks all run on this one instance.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener, RequestHandler<MApiRequest, MApiResponse> {
    /**
     * Bit for campaign pushes inside feedFlag (1 << 10 = 1024). It is also the default when
     * "pushFeed" is not stored yet, so campaign pushes start out enabled.
     */
    public static final int PUSH_TYPE_COMPAIGN = 1 << 10;
    private static final String TAG = SettingFragment.class.getSimpleName();

    /**
     * Last confirmation dialog from showAlertDialog, kept so that a new prompt or onDetach can
     * dismiss it.
     */
    private AlertDialog alertDialog;
    private TextView userLogoutView;
    private TextView userNameView;
    private TextView leftMoneyView;
    private TextView bindView;
    private TextView favoriteView;
    /**
     * Bind-status object kept only when its Status is "1". Null means not bound or not known yet,
     * and this decides both the tip text and where a one_key_pay click goes.
     */
    private DPObject dpBindInfo;
    /**
     * Bind-status request in flight. While it is non-null, loadBindInfo sends nothing;
     * onRequestFinish and onRequestFailed reset it.
     */
    private MApiRequest bindInfoRequest;
    /**
     * Request code for the bank info page (0xff01 = 65281), matched again in onActivityResult.
     */
    private final int BANK_BIND_INFO = 0xff01;
    /**
     * Share dialog, created on first use and then reused.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A page view is recorded only on first creation, so a recreated fragment with saved state
        // does not count twice.
        if (savedInstanceState == null) {
            recordPageView("dptuan://more");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated without attaching it; the container adds the returned view itself.
        View view = inflater.inflate(R.layout.setting, container, false);
        view.findViewById(R.id.about_us).setOnClickListener(this);
        view.findViewById(R.id.recommend_dptuan).setOnClickListener(this);
        userNameView = (TextView) view.findViewById(R.id.user_name);
        userNameView.setOnClickListener(this);
        userLogoutView = (TextView) view.findViewById(R.id.user_logout);
        userLogoutView.setOnClickListener(this);
        favoriteView = (TextView) view.findViewById(R.id.favorite);
        favoriteView.setOnClickListener(this);
        leftMoneyView = (TextView) view.findViewById(R.id.my_remaining);
        bindView = ((TextView) view.findViewById(R.id.bind));
        bindView.setOnClickListener(this);
        view.findViewById(R.id.phone).setOnClickListener(this);
        view.findViewById(R.id.recomand_app).setOnClickListener(this);
        view.findViewById(R.id.feedback).setOnClickListener(this);
        view.findViewById(R.id.bind).setOnClickListener(this);
        view.findViewById(R.id.clear_cache).setOnClickListener(this);
        view.findViewById(R.id.rookie_guide).setOnClickListener(this);

        ((TextView) view.findViewById(R.id.soft_version)).setText("v" + Environment.version());
        // UpdateService.hasNewUpdate is read only here, so the new-version badge changes only when
        // the view is created again.
        if (UpdateService.hasNewUpdate) {
            view.findViewById(R.id.img_new).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.img_new).setVisibility(View.GONE);
        }

        // Missing "pushFeed" defaults to PUSH_TYPE_COMPAIGN, so the bit test below passes on a
        // fresh install.
        feedFlag = preferences(getActivity()).getInt("pushFeed", PUSH_TYPE_COMPAIGN);
        notificationTimeText = (TextView) view.findViewById(R.id.notificationTimeText);
        // The window defaults to 9 through 21, shown as "9:00 - 21:00".
        beginTime = preferences(getActivity()).getInt("pushBegin", 9);
        endTime = preferences(getActivity()).getInt("pushEnd", 21);
        notificationTimeText.setText(beginTime + ":00 - " + endTime + ":00");
        view.findViewById(R.id.time_window).setOnClickListener(this);

        // The switch is flipped before its listener is attached, so restoring the stored state
        // neither saves prefs nor records an event.
        if ((feedFlag & PUSH_TYPE_COMPAIGN) == PUSH_TYPE_COMPAIGN) {
            ((CompoundButton) view.findViewById(R.id.notification_toggle)).toggle();
        }
        ((CompoundButton) view.findViewById(R.id.notification_toggle)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Turning on sets the bit (0 | 1024 = 1024), saves it and asks PushService
                        // to pull. Turning off clears it with the complement mask (1024 & ~1024 =
                        // 0).
                        if (isChecked) {
                            SettingFragment.this.feedFlag |= SettingFragment.PUSH_TYPE_COMPAIGN;
                            UpdatePrefs();
                            PushService.actionPull(getActivity());
                        } else {
                            SettingFragment.this.feedFlag &= ~SettingFragment.PUSH_TYPE_COMPAIGN;
                        }

                        // Both branches reach this line, so a cleared bit is persisted and sent to
                        // PushService too.
                        UpdatePrefs();
                        statisticsEvent("setting", "setting_new_notify", isChecked ? "开启" : "关闭", 0);
                    }
                }
        );

        // Images on mobile networks default to on when the preference was never written.
        if (BaseFragment.preferences(getActivity()).getBoolean("show_image_in_mobile_network", true))
            ((CompoundButton) view.findViewById(R.id.image_toggle)).toggle();
        ((CompoundButton) view.findViewById(R.id.image_toggle)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        statisticsEvent("setting", "setting_photo", isChecked ? "开启" : "关闭", 0);

                        // commit writes synchronously, so the new value is stored before the
                        // handler returns.
                        BaseFragment.preferences(getActivity())
                                .edit()
                                .putBoolean("show_image_in_mobile_network", isChecked)
                                .commit();
                    }
                }
        );

        // ONE_KEY_PAY
        view.findViewById(R.id.one_key_pay).setVisibility(View.GONE);
        // Row and divider stay hidden here; only updateOneKeyPayView shows them, once a logged-in
        // account has a bind status or its request has failed.
        view.findViewById(R.id.divider4).setVisibility(View.GONE);
        return view;
    }

    /**
     * Stores feedFlag under "pushFeed" and passes the same value to PushService in an UPDATE_PREFS
     * intent. It needs an attached activity, since getActivity() is dereferenced.
     */
    private void UpdatePrefs() {
        preferences(getActivity()).edit().putInt("pushFeed", feedFlag).commit();
        Intent i = new Intent(getActivity(), PushService.class);
        i.setAction("com.dianping.t.push.UPDATE_PREFS");
        i.putExtra("pushFeed", feedFlag);
        getActivity().startService(i);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume picks up a login or logout done on another screen.
        refreshView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the bank info page returns cancelled, the binding is treated as gone: dpBindInfo is
        // dropped and the row switches to its not-bound tip.
        if (requestCode == BANK_BIND_INFO && resultCode == Activity.RESULT_CANCELED) {
            dpBindInfo = null;
            updateOneKeyPayView();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A hidden fragment is not resumed when it is shown again, so refreshView runs here for
        // that case.
        if (!hidden)
            refreshView();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.phone:
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + "400-000-0000")));
                statisticsEvent("setting", "setting_tel", "", 0);
                break;
            case R.id.user_name:
                // Tapping the name opens login only when logged out; for a logged-in user it does
                // nothing.
                if (!isLogined())
                    accountService().login(this);
                break;
            case R.id.clear_cache:
                // The cache is cleared only after the user confirms, inside the positive-button
                // callback.
                showAlertDialog("是否要清空缓存?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new ClearCacheTask(getActivity()).execute();
                        statisticsEvent("setting", "setting_clear", "", 0);
                    }
                });
                break;
            case R.id.about_us:
                startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://aboutus")));
                statisticsEvent("setting", "setting_about", "", 0);
                break;
            case R.id.time_window:
                // The push hours can be edited only while the campaign bit is set; otherwise the
                // tap is ignored.
                if ((feedFlag & PUSH_TYPE_COMPAIGN) == PUSH_TYPE_COMPAIGN)
                    showTimePickerDialog();
                break;
            case R.id.user_logout:
                showAlertDialog("是否要退出登录?", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Logging out also removes the cached coupon list and drops dpBindInfo, so
                        // the next login fetches bind status again before the views refresh.
                        accountService().logout();
                        new CouponListApiHelper(TuanApplication.instance()).rmCache();
                        dpBindInfo = null;
                        refreshView();
                        statisticsEvent("setting", "setting_logout", "", 0);
                    }
                });
                break;
            case R.id.favorite:
                statisticsEvent("setting", "settting_myfavo", "", 0);
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("dptuan://favoritelist"));
                startActivity(i);
                break;

            case R.id.bind:
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://accountbind"));
                startActivity(intent);
                break;
            case R.id.one_key_pay:
                String url = "dptuan://bankinfo";
                // With no bind info the bank list opens, with "from"="account" inside the
                // ExtraBundle. Otherwise the bank info page receives the stored object and is
                // started for a result, so a cancel can clear it.
                if (dpBindInfo == null) {
                    // 没开通，跳转银行列表页
                    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://banklist"));
                    Bundle extraBundle = new Bundle();
                    extraBundle.putString("from", "account");
                    it.putExtra("com.dianping.t.ExtraBundle", extraBundle);
                    it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(it);
                    break;
                }

                // 已开通
                Intent intentBindInfo = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intentBindInfo.putExtra("from", "account");
                intentBindInfo.putExtra("bindinfo", dpBindInfo);
                startActivityForResult(intentBindInfo, BANK_BIND_INFO);
                break;
            case R.id.rookie_guide:
                Intent iRookie = new Intent("com.dianping.t.action.WEBVIEW");
                iRookie.putExtra("url", "http://events.tuan.example/mt/help.htm");
                startActivity(iRookie);
                statisticsEvent("setting", "setting_intro", "", 0);
                break;
            case R.id.feedback:
                startActivity(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://feedback")));
                statisticsEvent("setting", "setting_feedback", "", 0);
                break;
            case R.id.recomand_app:
                startActivity(new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("dptuan://web?url=http://m.api.tuan.example/sc/sys/apps_android-tuan.htm&title=您可能喜欢的应用&openexternal=true")));
                statisticsEvent("setting", "setting_commend", "", 0);
                break;
            case R.id.recommend_dptuan:
                showShareListDialog();
                break;

            default:
                break;
        }
    }

    /**
     * Builds the share choices as DPObjects: "Type" picks the handler and "Name" is the label
     * shown. The order is sms, mail, wx, sns, wxq, and both WX entries are left out when the
     * feature config disables them, giving 3 or 5 items.
     */
    private DPObject[] getShareTypeList() {
        ArrayList<DPObject> list = new ArrayList<DPObject>();
        DPObject sms = new DPObject()
                .edit()
                .putString("Type", "sms")
                .putString("Name", "发送短信")
                .generate();
        list.add(sms);

        DPObject mail = new DPObject()
                .edit()
                .putString("Type", "mail")
                .putString("Name", "发送邮件")
                .generate();
        list.add(mail);
        if (!NovaTuanFeatureConfig.instance().disableSendByWeixin()) {
            DPObject wx = new DPObject()
                    .edit()
                    .putString("Type", "wx")
                    .putString("Name", "发给微信好友")
                    .generate();
            list.add(wx);
        }
        DPObject sns = new DPObject()
                .edit()
                .putString("Type", "sns")
                .putString("Name", "分享到社交网站")
                .generate();
        list.add(sns);

        if (!NovaTuanFeatureConfig.instance().disableSendByWeixin()) {
            DPObject wxq = new DPObject()
                    .edit()
                    .putString("Type", "wxq")
                    .putString("Name", "分享到微信朋友圈")
                    .generate();
            list.add(wxq);
        }
        return list.toArray(new DPObject[0]);
    }

    private void showShareListDialog() {
        final DPObject[] shareTypes = getShareTypeList();
        // The dialog is built on the first call only. Its adapter and listener keep the array from
        // that call, so later calls show the same entries.
        if (dialog == null) {
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("请选择您要分享的方式")
                    .setAdapter(new ArrayAdapter(TuanApplication.instance(), R.layout.simple_list_item_18, android.R.id.text1, shareTypes) {
                                    @Override
                                    public String getItem(int position) {
                                        return shareTypes[position].getString("Name");
                                    }
                                },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // `which` indexes the same array as the adapter, so the
                                    // clicked row maps directly to its Type; the match ignores
                                    // case.
                                    String type = shareTypes[which].getString("Type");
                                    if ("sms".equalsIgnoreCase(type)) { // 短信
                                        // startActivity throws when no app handles the intent. The
                                        // catch turns that into a toast instead of a crash.
                                        try {
                                            statisticsEvent("setting", "setting_tellfriend", "短信", 0);
                                            Uri uri = Uri.parse("smsto:");
                                            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                                            it.putExtra(
                                                    "sms_body",
                                                    "我正在用乐享团购手机版，随时随地就能秒杀、抽奖，推荐你也试试："
                                                            + "\n\nhttp://short.tuan.example/qQG");

                                            startActivity(it);
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(),
                                                    "您的手机还未安装短信客户端",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else if ("mail".equalsIgnoreCase(type)) { // 邮件
                                        try {
                                            statisticsEvent("setting", "setting_tellfriend", "邮件", 0);
                                            Intent i = new Intent(Intent.ACTION_SEND);
                                            // The message/rfc822 type limits the chooser to
                                            // mail-capable apps.
                                            i.setType("message/rfc822");
                                            i.putExtra(Intent.EXTRA_SUBJECT, "推荐个应用给你");
                                            i.putExtra(Intent.EXTRA_TEXT,
                                                    "Hi："
                                                            + "\n\n"
                                                            + "我觉得乐享团购这个应用不错，可以用搜索、筛选找团购，"
                                                            + "看看商户的点评和图片，还能随时随地秒杀、抽奖，你可能会喜欢："
                                                            + "\n\n"
                                                            + "http://www.tuan.example/events/mt/index.htm");
                                            startActivity(Intent.createChooser(i, "选择邮件程序"));
                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(),
                                                    "您的手机还未安装邮件客户端",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } else if ("wx".equalsIgnoreCase(type)
                                            || "wxq".equalsIgnoreCase(type)) { // 微信
                                        // share2WX's boolean result is not used here; the event is
                                        // recorded whether or not the send went out.
                                        share2WX(type);
                                        String text = "wx".equalsIgnoreCase(type) ? "微信" : "朋友圈";
                                        statisticsEvent("setting", "setting_tellfriend", text, 0);
                                    } else if ("sns".equalsIgnoreCase(type)) { // 分享到社交网站
                                        statisticsEvent("setting", "setting_tellfriend", "社交网站", 0);
                                        String snsbody = "我正在用乐享团购的手机版，随时随地就能秒杀、抽奖，快来看看吧！";
                                        String url = "http://short.tuan.example/NSq";
                                        // SNS sharing goes through the in-app thirdshare link: the
                                        // text is in the query with type=4, and the link travels
                                        // as the "url" extra.
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("dptuan://thirdshare?content=" + snsbody + "&type=4"));
                                        intent.putExtra("url", url);
                                        startActivity(intent);
                                    }
                                }
                            }
                    ).create();
        }

        // An already showing dialog is dismissed first, so show() always starts from a fresh
        // display.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.show();
    }

    /**
     * Returns true only when SnsHelper reports WX support for the requested scene, an API object
     * is obtained and sendReq succeeds. "wxq" also requires timeline support and posts to the
     * timeline; "wx" keeps the request's default scene.
     */
    private boolean share2WX(String type) {
        boolean result = false;
        final boolean checkSupportFriends = "wxq".equalsIgnoreCase(type);
        //check weixin and weixin friend.
        boolean isSuuprtWX = SnsHelper.checkSupportWX(TuanApplication.instance(),
                checkSupportFriends);
        if (isSuuprtWX) {
            IWXAPI api = SnsHelper.getWeiXinApi(getActivity());
            if (api == null) {
                Toast.makeText(getActivity(), "微信服务出错，稍后再试", Toast.LENGTH_LONG).show();
            } else {
                try {
                    WXMediaMessage mediaMsg = new WXMediaMessage();
                    mediaMsg.title = "推荐一个团购应用";
                    mediaMsg.description = "我正在用乐享团购手机版，随时随地就能秒杀、抽奖，推荐你也试试。";
                    // The launcher icon is scaled to a 120x120 thumbnail and the full bitmap is
                    // recycled once the scaled copy exists.
                    Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                    bmp.recycle();
                    mediaMsg.thumbData = Util.bmpToByteArray(thumbBmp, true);

                    WXWebpageObject webMedia = new WXWebpageObject();
                    webMedia.webpageUrl = "http://app.t.tuan.example/weixinshare";
                    mediaMsg.mediaObject = webMedia;

                    SendMessageToWX.Req req = new SendMessageToWX.Req();
                    if (checkSupportFriends) req.scene = SendMessageToWX.Req.WXSceneTimeline;
                    // The transaction id is "text" followed by the current milliseconds, so each
                    // request gets a distinct id.
                    req.transaction = buildTransaction("text");
                    req.message = mediaMsg;
                    result = api.sendReq(req);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                    Toast.makeText(getActivity(), "发给微信好友失败，稍后再试", Toast.LENGTH_LONG).show();
                }
            }
        }

        return result;
    }

    /**
     * A null type gives just the millisecond count; otherwise the type is prefixed to it.
     */
    private String buildTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Shows a progress dialog on the UI thread, clears the image cache service on a worker thread,
     * then dismisses the dialog and toasts. doInBackground always returns true, so the success
     * toast always shows.
     */
    private class ClearCacheTask extends AsyncTask<Void, Integer, Boolean> {
        private Context context;

        /**
         * The passed context is used only for the final toast.
         */
        public ClearCacheTask(Context con) {
            context = con;
        }

        @Override
        protected Boolean doInBackground(Void... urls) {
            ((CacheService) getService("image_cahce")).clear();

            return true;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog("正在清除...");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissProgressDialog();
            Toast.makeText(context, "清除成功", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs only when getAccount() returns a profile; otherwise no view changes. The balance shows
     * as "¥" plus its value, and an empty balance shows "¥0". Bind status is fetched if unknown,
     * else the row is updated from the stored object.
     */
    public void setAcountView() {
        UserProfile userProfile = getAccount();
        if (userProfile != null) {
            userLogoutView.setVisibility(View.VISIBLE);
            userNameView.setText(userProfile.nickName());
            getView().findViewById(R.id.divider).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divider1).setVisibility(View.VISIBLE);
            favoriteView.setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divider2).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.my_remaining_layout).setVisibility(View.VISIBLE);
            leftMoneyView.setText("¥" + (TextUtils.isEmpty(userProfile.balance()) ? "0" : userProfile.balance()));
            getView().findViewById(R.id.divider3).setVisibility(View.VISIBLE);
            bindView.setVisibility(View.VISIBLE);
            if ((dpBindInfo == null)) {
                loadBindInfo();
            } else {
                updateOneKeyPayView();
            }
        }
    }

    /**
     * Relies on getView() being non-null, so it is valid only after onCreateView. When logged out,
     * every account row and divider is hidden, the one-key-pay row included.
     */
    public void refreshView() {
        if (!isLogined()) {
            userLogoutView.setVisibility(View.GONE);
            userNameView.setText("注册/登录");
            getView().findViewById(R.id.divider).setVisibility(View.GONE);
            getView().findViewById(R.id.divider1).setVisibility(View.GONE);
            favoriteView.setVisibility(View.GONE);
            getView().findViewById(R.id.divider2).setVisibility(View.GONE);
            getView().findViewById(R.id.my_remaining_layout).setVisibility(View.GONE);
            getView().findViewById(R.id.divider3).setVisibility(View.GONE);
            getView().findViewById(R.id.one_key_pay).setVisibility(View.GONE);
            getView().findViewById(R.id.divider4).setVisibility(View.GONE);
            bindView.setVisibility(View.GONE);
        } else {
            setAcountView();
        }

    }

    /**
     * Called from network callbacks that may arrive after the view is gone, hence the null check.
     * The click listener is attached only here, so the row takes no taps before status is known.
     */
    private void updateOneKeyPayView() {
        if (getView() != null) {
            getView().findViewById(R.id.one_key_pay).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.divider4).setVisibility(View.VISIBLE);
            if (dpBindInfo != null) {
                ((TextView) getView().findViewById(R.id.one_key_pay_tip)).setText("已开通");
            } else {
                ((TextView) getView().findViewById(R.id.one_key_pay_tip)).setText("立即开通");
            }
            getView().findViewById(R.id.one_key_pay).setOnClickListener(this);
        }
    }

    @Override
    public void onDetach() {
        // An open confirmation dialog is dismissed before detaching, so it does not outlive its
        // activity.
        if (null != alertDialog && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        super.onDetach();
    }

    /**
     * Replaces any showing confirmation. setCancelable(false) means only the two buttons close it,
     * and the negative button just cancels.
     */
    @Override
    public void showAlertDialog(String title,
                                DialogInterface.OnClickListener onPositiveButtonClickListener) {
        // 首先确认上一弹出框是否存在，若存在则dismiss
        if (null != alertDialog && alertDialog.isShowing())
            alertDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(title).setCancelable(false)
                .setPositiveButton("确定", onPositiveButtonClickListener)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * 异步加载一键支付的绑定状态
     */
    private void loadBindInfo() {
        // A second call during a request returns early, so repeated resumes send at most one
        // request at a time.
        if (bindInfoRequest != null) {
            Log.i(TAG, "bindInfoRequest is running");
            return;
        }
        // The token is added to the query, and caching is disabled so each load reads the current
        // status from the server.
        StringBuffer bf = new StringBuffer("https://app.t.tuan.example/");
        bf.append("bindstatusgn.bin?");
        bf.append("token=").append(accountService().token());
        bindInfoRequest = BasicMApiRequest.mapiGet(bf.toString(), CacheType.DISABLED);
        mapiService().exec(bindInfoRequest, this);
    }


    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    /**
     * Any finished request clears the in-flight marker. Only a DPObject result is used: Status "1"
     * keeps it as bound info, any other value clears it. Exceptions while reading it are only
     * logged.
     */
    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        bindInfoRequest = null;
        boolean isResultNotNull = response.result() instanceof DPObject;
        try {
            if (isResultNotNull) {
                DPObject bindInfo = (DPObject) response.result();
                Log.i(TAG, bindInfo.toString());
                //判断是否为绑定
                if ("1".equals(bindInfo.getString("Status"))) {
                    dpBindInfo = bindInfo;
                } else {
                    dpBindInfo = null;
                }
                updateOneKeyPayView();

            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {
        // Only this fragment's own request is handled. The row is then shown from whatever
        // dpBindInfo already holds.
        if (request == bindInfoRequest) {
            bindInfoRequest = null;
            updateOneKeyPayView();
        }
    }

    // notification
    TextView notificationTimeText;
    /**
     * Holds PUSH_TYPE_COMPAIGN and possibly other push type bits, read from and written to
     * "pushFeed".
     */
    int feedFlag;
    int beginTime, endTime;//推送的时间段，默认早上9点到晚上9点

    /**
     * Edits the push hours in a dialog. Only values with 0 <= begin < end <= 24 are saved,
     * persisted and sent to PushService.
     */
    private void showTimePickerDialog() {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dlgView = inflater.inflate(R.layout.time_picker, null);

        final EditText beginText = (EditText) dlgView.findViewById(R.id.begin);
        final EditText endText = (EditText) dlgView.findViewById(R.id.end);
        beginText.setText(Integer.toString(beginTime));
        endText.setText(Integer.toString(endTime));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dlgView)
                .setTitle(beginTime + ":00 - " + endTime + ":00")
                .setPositiveButton("设置", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                int bTime, eTime;
                                // Empty or non-numeric input fails parseInt and shows the error
                                // dialog without closing the flow into the save steps.
                                try {
                                    bTime = Integer.parseInt(beginText.getText().toString());
                                    eTime = Integer.parseInt(endText.getText().toString());
                                } catch (Exception e) {
                                    BaseHelper.showDialog(getActivity(),
                                            "错误", "请输入0-24之间的整数",
                                            android.R.drawable.ic_dialog_alert);
                                    return;
                                }

                                // Together with the next check this enforces 0 <= begin < end <=
                                // 24. For example 9 and 21 pass, 22 and 8 fail the order check,
                                // and 0 and 25 fail here.
                                if (bTime < 0 || eTime > 24) {
                                    BaseHelper.showDialog(getActivity(),
                                            "错误", "请输入0-24之间的整数",
                                            android.R.drawable.ic_dialog_alert);
                                    return;
                                }

                                if (bTime >= eTime) {
                                    BaseHelper.showDialog(getActivity(),
                                            "错误", "开始时间应小于结束时间",
                                            android.R.drawable.ic_dialog_alert);
                                    return;
                                }

                                // Fields, label and preferences are updated together. PushService
                                // receives only the begin and end extras, not feedFlag.
                                beginTime = bTime;
                                endTime = eTime;
                                notificationTimeText.setText(beginTime + ":00 - " + endTime + ":00");
                                SharedPreferences.Editor edit = preferences(getActivity()).edit();
                                edit.putInt("pushBegin", beginTime);
                                edit.putInt("pushEnd", endTime);
                                edit.commit();

                                Intent i = new Intent(getActivity(), PushService.class);
                                i.setAction("com.dianping.t.push.UPDATE_PREFS");
                                i.putExtra("pushBegin", beginTime);
                                i.putExtra("pushEnd", endTime);
                                getActivity().startService(i);

                                // Both buttons set the soft keyboard to stay hidden after the
                                // dialog, since the EditTexts may have opened it.
                                getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            }
                        }
                )
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    }
                })
                .show();
    }

}
