/*
 * Wraps the WeChat SDK. One IWXAPI is created lazily and shared by all callers, and capability
 * checks compare the installed client's supported API level with a threshold. The share methods
 * build a web-page message and send it to a chat or to the timeline. When the client is missing or
 * too old, the checks open a dialog offering a download, so any share call may show a dialog and
 * return false.
 */
package com.dianping.t.wxapi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.Toast;

import com.dianping.t.R;
import com.dianping.util.Log;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信接口的封装好处在于将很多公用的接口都封装起来，比如获取IWXAPI, 比如支付/分享等判断是否支持
 * 所以，对外的调用只需要调用WXHelper的方法即可，其他的都应该是保持private和保证兼容性的
 */
public class WXHelper {
    public static final String APP_ID = "YOUR_WX_APP_ID";
    public static final String ACTION_WX_PAY = "com.dianping.t.wxapi.WXPAY";
    /**
     * Created on the first getWXAPI call and kept for the process; later calls reuse it whatever
     * context they pass.
     */
    private static IWXAPI iAPI = null;

    private WXHelper(){}

    public static IWXAPI getWXAPI(Context context){
        if(null == iAPI){
            // The application context is used so that the cached object does not hold on to an
            // activity.
            iAPI = WXAPIFactory.createWXAPI(context.getApplicationContext(), APP_ID, true);

            boolean isRegisterSuccess = iAPI.registerApp(APP_ID);
            if (!isRegisterSuccess){
                Log.e("Register WeiXin API fail!");
            }
        }
        return iAPI;
    }

    public static void registerApp(Context context){
        // Registers every time, even right after getWXAPI's own first registration.
        getWXAPI(context).registerApp(APP_ID);
    }

    public static boolean isWXAppInstalled(Context context) {
        boolean isWXInstalled = getWXAPI(context).isWXAppInstalled();
        if(!isWXInstalled){
            showInstallDialog(context, "您尚未安装微信，是否现在下载安装呢？");
        }
        return isWXInstalled;
    }

    public static boolean isSupportShare(Context context) {
        return isSupportAPI(context, 0x22000001);
    }

    /**
     * Uses the same threshold as share and pay, so all three give the same answer.
     */
    public static boolean isSupportOpenId(Context context) {
        return isSupportAPI(context, 0x22000001);
    }

    public static boolean isSupportShareFriends(Context context) {
        return isSupportAPI(context, 0x21020001);
    }

    public static boolean isSupportPay(Context context) {
        return isSupportAPI(context, 0x22000001);
    }

    private static boolean isSupportAPI(Context context, int apiPrivilege) {
        boolean isSupport = false;
        // A missing client already raises the install dialog inside isWXAppInstalled, so only the
        // version dialog is raised here.
        if (WXHelper.isWXAppInstalled(context)){
            isSupport = getWXAPI(context).getWXAppSupportAPI() >= apiPrivilege;
            if(!isSupport){
                showInstallDialog(context, "您安装的微信版本过低，是否现在下载更新呢？");
            }
        }
        return isSupport;
    }

    private static void showInstallDialog(Context context, String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("提示");
        builder.setMessage(message);
        builder.setPositiveButton("否",
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton){
                    dialog.cancel();
                }
            }
        );
        builder.setNegativeButton("是",
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton){
                    Uri uri = Uri.parse("http://weixin.qq.com/m");
                    Intent it = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(it);
                }
            }
        );
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    public static final String WX_SSO_LOGIN_STATE = "wx_sso_login_state";
    public static final String WX_SSO_LOGIN_CALLBACK_URL = "wx_sso_login_callback_url";

    /**
     * Returns false and shows a toast on any exception; otherwise it returns what sendReq reports.
     * A null thumb falls back to the launcher icon, which is recycled after scaling because this
     * method decoded it. A caller's bitmap is never recycled here.
     */
    public static boolean shareWithSomeBody(Context context, String title, String description,
            Bitmap thumb, String url, int wxSceneType) {
        boolean result = false;
        try {
            WXMediaMessage msg = new WXMediaMessage();
            msg.title = title;
            msg.description = description;
            boolean islogo = false;
            if(null == thumb){
                islogo = true;
                thumb = BitmapFactory.decodeResource(context.getResources(),R.drawable.ic_launcher);
            }
            
            // Every thumbnail is scaled to 110 by 110 before being encoded into thumbData.
            Bitmap needRecycleBitmap = Bitmap.createScaledBitmap(thumb, 110, 110, true);
            msg.thumbData = Util.bmpToByteArray(needRecycleBitmap, needRecycleBitmap != thumb);
            
            if(islogo){
                thumb.recycle();
            }
            WXWebpageObject web = new WXWebpageObject();
            web.webpageUrl = url;
            msg.mediaObject = web;
            SendMessageToWX.Req sendReq = new SendMessageToWX.Req();
            sendReq.scene = wxSceneType;
            // Transaction ids are "text" followed by the current time in milliseconds.
            sendReq.transaction = buildTransaction("text");
            sendReq.message = msg;
            result = getWXAPI(context).sendReq(sendReq);
        } catch (Exception e) {
            Toast.makeText(context, "发给微信好友失败，稍后再试", Toast.LENGTH_LONG).show();
            result = false;
        }
        return result;
    }

    private static String buildTransaction(String type) {
        // A null type yields the bare millisecond timestamp.
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Sends to a single chat scene, and returns false without sending when the support check
     * fails.
     */
    public static boolean shareWithFriend(Context context, String title, String description, Bitmap thumb, String url) {
        return isSupportShare(context) ?
                shareWithSomeBody(context, title, description, thumb, url, SendMessageToWX.Req.WXSceneSession):
                false;

    }

    /**
     * Posts to the timeline, gated by its own support threshold.
     */
    public static boolean shareWithFriends(Context context, String title, String description,
            Bitmap thumb, String url) {
        return isSupportShareFriends(context) ? shareWithSomeBody(context, title, description, thumb, url,
                SendMessageToWX.Req.WXSceneTimeline) : false;
    }

}
