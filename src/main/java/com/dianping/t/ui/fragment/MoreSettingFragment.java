/*
 * Builds the tuan app's "more" settings screen. onCreateView inflates the layout, wires the
 * mobile-image toggle to a stored preference, and routes every row tap through onClick. onResume
 * shows or hides the app-recommend row based on whether a package is installed. The share row
 * opens a dialog whose entries come from getShareTypeList; picking one runs the SMS, mail, social
 * or WX branch, and the WX branch calls share2WX.
 */
package com.dianping.t.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.Environment;
import com.dianping.app.UpdateService;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.util.NovaTuanFeatureConfig;
import com.dianping.t.util.Utils;
import com.dianping.t.wxapi.WXHelper;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

import java.util.ArrayList;

public class MoreSettingFragment extends BaseFragment implements View.OnClickListener{
    
    /**
     * Share-choice dialog, built on the first share tap and reused by every later tap.
     */
    private AlertDialog dialog;
    /**
     * Kept as a field so onResume can change its visibility after the view is built.
     */
    private LinearLayout appRecommend;
    private Button btnDownloadDpApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.more_setting, container, false);
       
        ((CompoundButton) view.findViewById(R.id.image_toggle)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // Fires on every change, including the programmatic toggle in onCreateView, so
                // each change records a statistics event as well as storing the flag.
                statisticsEvent("setting", "setting_photo", isChecked? "开启" : "关闭", 0);
                preferences().edit().putBoolean("show_image_in_mobile_network", isChecked).commit();
            }
        });
        // The preference defaults to true. The layout's initial state is flipped only when the
        // preference is true. The listener is already attached, so this toggle also fires it and
        // writes the same value back.
        if (preferences().getBoolean("show_image_in_mobile_network", true)) {
            ((CompoundButton) view.findViewById(R.id.image_toggle)).toggle();
        }
        view.findViewById(R.id.cache_item).setOnClickListener(this);
        view.findViewById(R.id.help_item).setOnClickListener(this);
        view.findViewById(R.id.feed_item).setOnClickListener(this);
        view.findViewById(R.id.tell_friend_item).setOnClickListener(this);
        view.findViewById(R.id.about_us).setOnClickListener(this);       
        view.findViewById(R.id.service_phone_item).setOnClickListener(this);
        ((TextView) view.findViewById(R.id.soft_version)).setText("v"+Environment.version());
        // Reads the static flag once, when the view is created, so an update found later appears
        // only after the view is recreated.
        if(UpdateService.hasNewUpdate){
            view.findViewById(R.id.img_new).setVisibility(View.VISIBLE);
        }else{
            view.findViewById(R.id.img_new).setVisibility(View.GONE);
        }
        
        appRecommend = ((LinearLayout) view.findViewById(R.id.app_recommend));
        btnDownloadDpApp = ((Button) view.findViewById(R.id.download_dp_app));

        appRecommend.setOnClickListener(this);
        btnDownloadDpApp.setOnClickListener(this);
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume rather than once, so the row hides as soon as the user returns
        // after installing that package.
        if (Utils.isAppInstalled("com.dianping.v1", getActivity())) {
            appRecommend.setVisibility(View.GONE);
        } else {
            appRecommend.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        hideLeftBackButton();
        setTitle("更多");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cache_item:
            // The cache is cleared only from the confirm listener handed to showAlertDialog;
            // dismissing the prompt leaves the cache untouched.
            showAlertDialog("是否要清空缓存?", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ClearCacheTask(getActivity(), true).execute();
                    statisticsEvent("setting", "setting_clear", "", 0);
                }
            });
            
            break;
        case R.id.help_item:
            // Custom action, so it opens an in-app web view with the help page URL passed as the
            // "url" extra.
            Intent rookieIntent = new Intent("com.dianping.t.action.WEBVIEW");
            rookieIntent.putExtra("url", "http://events.groupbuy.example/mt/help.htm");
            startActivity(rookieIntent);
            statisticsEvent("setting", "setting_intro", "", 0);
            break;
        case R.id.feed_item:
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://feedback")));
            statisticsEvent("setting", "setting_feedback", "", 0);
            break;
        case R.id.tell_friend_item:
            showShareListDialog();
            break;
        case R.id.about_us:
        	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://aboutus")));
        	statisticsEvent("setting", "setting_about", "", 0);
            break;
        // Both the recommend row and its button fall through to the same external download page
        // and the same statistics event.
        case R.id.app_recommend:
        case R.id.download_dp_app:
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://web"+"?url=" + "http://android.groupbuy.example/m/&openexternal=true")));
            statisticsEvent("setting", "tuan_setting_download", "", 0);
            break;
        case R.id.service_phone_item:
            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:400-555-0100")));
            statisticsEvent("setting", "setting_tel", "", 0);
            break;
        default:
        }
    }

    /**
     * Each entry carries a Type key for dispatch and a Name key for display. The dialog maps its
     * click index straight into this array, so the order here is the order shown. With WX sending
     * disabled the list has three entries (sms, mail, sns); otherwise it has five, with wx and wxq
     * placed after mail and after sns.
     */
    private DPObject[] getShareTypeList() {

        DPObject[] shareTypes;

        ArrayList<DPObject> list = new ArrayList<DPObject>();
        list.add(new DPObject().edit().putString("Type", "sms").putString("Name", "发送短信").generate());
        list.add(new DPObject().edit().putString("Type", "mail").putString("Name", "发送邮件").generate());
        if (!NovaTuanFeatureConfig.instance().disableSendByWeixin())
            list.add(new DPObject().edit().putString("Type", "wx").putString("Name", "发给微信好友").generate());
        list.add(new DPObject().edit().putString("Type", "sns").putString("Name", "分享到社交网站").generate());
        if (!NovaTuanFeatureConfig.instance().disableSendByWeixin())
            list.add(new DPObject().edit().putString("Type", "wxq").putString("Name", "分享到微信朋友圈").generate());

        // Passing a zero-length array lets toArray allocate a DPObject[] of the right size.
        shareTypes = list.toArray(new DPObject[0]);

        return shareTypes;
    }

    private void showShareListDialog() {

        final DPObject[] shareTypes = getShareTypeList();

        // The adapter and click listener capture the shareTypes array from this first build.
        // Arrays computed on later calls are not seen by them, so the list stays fixed for the
        // fragment's lifetime.
        if (null == dialog) {
            dialog = new AlertDialog.Builder(getActivity()).setTitle("请选择您要分享的方式").setAdapter(new ArrayAdapter(TuanApplication.instance(),
                    R.layout.simple_list_item_18, android.R.id.text1, shareTypes) {
                // Returns the Name string so the adapter's text1 view shows the label instead of
                // the DPObject itself.
                @Override
                public String getItem(int position) {
                    return shareTypes[position].getString("Name");
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the tapped row's position in shareTypes, so it picks the entry at
                    // the same position.
                    String type = shareTypes[which].getString("Type");
                    if ("sms".equalsIgnoreCase(type)) {
                        // startActivity throws when no app handles smsto:. The catch turns that
                        // into a toast instead of a crash.
                        try {
                            statisticsEvent("setting", "setting_tellfriend", "短信", 0);
                            Uri uri = Uri.parse("smsto:");
                            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                            it.putExtra("sms_body", "我正在用星选手机版，随时随地就能秒杀、抽奖，推荐你也试试：\n\nhttp://shorturl.example/qQG");
                            startActivity(it);
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "您的手机还未安装短信客户端", Toast.LENGTH_SHORT).show();
                        }
                    } else if ("mail".equalsIgnoreCase(type)) {
                        try {
                            statisticsEvent("setting", "setting_tellfriend", "邮件", 0);
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("message/rfc822");
                            i.putExtra(Intent.EXTRA_SUBJECT,
                                    "推荐个应用给你");
                            i.putExtra(
                                    Intent.EXTRA_TEXT,
                                    "Hi：\n\n我觉得星选这个应用不错，可以用搜索、筛选找团购，看看商户的点评和图片，还能随时随地秒杀、抽奖，你可能会喜欢：\n\nhttp://www.groupbuy.example/events/mt/index.htm");
                            // The chooser lets the user pick a mail app. If none exists, the catch
                            // below shows a toast.
                            startActivity(Intent.createChooser(i, "选择邮件程序"));
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "您的手机还未安装邮件客户端", Toast.LENGTH_SHORT).show();
                        }
                    } else if ("sns".equalsIgnoreCase(type)) {
                        statisticsEvent("setting", "setting_tellfriend", "社交网站", 0);
                        String snsbody = "我正在用星选的手机版，随时随地就能秒杀、抽奖，快来看看吧！";
                        String url = "http://shorturl.example/NSq";
                        // snsbody is concatenated into the query without encoding; type=0 is
                        // passed as is. The share URL travels separately as the "url" extra.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://thirdshare"+"?content=" + snsbody + "&type=" + 0));
                        intent.putExtra("url", url);
                        startActivity(intent);
                    } else if ("wx".equalsIgnoreCase(type)||"wxq".equalsIgnoreCase(type)){
                        // The statistics event is recorded whatever share2WX returns. The label is
                        // the first string for wx and the second for wxq.
                        share2WX(type);
                        String s="wx".equalsIgnoreCase(type)?"微信":"朋友圈";
                        statisticsEvent("setting", "setting_tellfriend", s, 0);
                    }
                }
            }).create();
        }
        dialog.setCanceledOnTouchOutside(true);
        // Dismissing first means show() always starts from a closed dialog, even if the previous
        // one is still on screen.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.show();
    }
    /**
     * Maps wxq to the timeline scene and every other type to the one-to-one session scene. It then
     * shares a fixed title, description, launcher icon and link through WXHelper, and returns that
     * call's result.
     */
    private boolean share2WX(String type) {
        boolean checkSupportFriends="wxq".equalsIgnoreCase(type)?true:false;
        int wxscene=SendMessageToWX.Req.WXSceneSession;
        if(checkSupportFriends){
            wxscene=SendMessageToWX.Req.WXSceneTimeline;
        }else{
            wxscene=SendMessageToWX.Req.WXSceneSession;
        }
        String title = "推荐一个团购应用";
        String desc = "我正在用星选手机版，随时随地就能秒杀、抽奖，推荐你也试试。";
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher); 
        String webUrl="http://app.t.groupbuy.example/weixinshare";
        boolean success=WXHelper.shareWithSomeBody(getActivity(),title,desc,bitmap,webUrl,wxscene);
        // The bitmap is recycled as soon as the share call returns, so it cannot be drawn or
        // reused after this point.
        bitmap.recycle();
        return success;
    }

}
