package com.dianping.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.util.DealShareUtils;
import com.dianping.t.widget.NetworkThumbView;
import com.dianping.t.wxapi.WXHelper;

import java.util.ArrayList;
import java.util.List;

public class ShareUtil {

    public static void showShareListDialog(final DPActivity context, final ShareHolder argsHolder) {
        // The dialog is built on every call, so its listener shares what this call is given.
        final DPObject[] shareTypes = getShareTypeList();
        // getItem is overridden to return the "Name" string, so ArrayAdapter's default view shows
        // that text instead of the DPObject's toString. The adapter's context is the application
        // instance, not the activity.
        AlertDialog dialog = new AlertDialog.Builder(context).setTitle("请选择您要分享的方式").setAdapter(new ArrayAdapter(
                    TuanApplication.instance(), com.dianping.t.R.layout.simple_list_item_18, android.R.id.text1, shareTypes) {
                @Override
                public String getItem(int position) {
                    return shareTypes[position].getString("Name");
                }
            }, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which indexes shareTypes, so the dialog order is the order built in
                    // getShareTypeList.
                    String type = shareTypes[which].getString("Type");
                    if ("sms".equalsIgnoreCase(type)) {// 点分享->短信分享
                        // The SMS body is the description, a blank line, then the web URL. If no
                        // app handles the smsto intent, the exception is caught and a toast is
                        // shown instead.
                        try {
                            Uri uri = Uri.parse("smsto:");
                            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                            it.putExtra("sms_body", argsHolder.getDesc() + "\n\n" + argsHolder.getWebUrl());
                            context.startActivity(it);
                        } catch (Exception e) {
                            Toast.makeText(context, "您的手机还未安装短信客户端", Toast.LENGTH_SHORT).show();
                        }
                    } else if ("mail".equalsIgnoreCase(type)) {// 点分享->邮件分享
                        try {
                            Intent i = new Intent(android.content.Intent.ACTION_SEND);
                            // The message/rfc822 type narrows the chooser to mail apps. Subject is
                            // the title and text is the description plus the URL.
                            i.setType("message/rfc822");
                            i.putExtra(android.content.Intent.EXTRA_SUBJECT, argsHolder.getTitle());
                            i.putExtra(android.content.Intent.EXTRA_TEXT, argsHolder.getDesc() + "\n\n"
                                    + argsHolder.getWebUrl());
                            context.startActivity(Intent.createChooser(i, "选择邮件程序"));
                        } catch (Exception e) {
                            Toast.makeText(context, "您的手机还未安装邮件客户端", Toast.LENGTH_SHORT).show();
                        }
                    } else if ("wx".equalsIgnoreCase(type) || "wxq".equalsIgnoreCase(type)) {
                        // 点分享->分享到微信
                        int wxscene = 0;
                        // "wxq" passes scene 1 and "wx" passes scene 0. The thumbnail bitmap comes
                        // from NetworkThumbView.getMemBitmap for the image URL.
                        if ("wxq".equalsIgnoreCase(type)) {
                            wxscene = 1;
                        }
                        WXHelper.shareWithSomeBody(context, argsHolder.getTitle(), argsHolder.getDesc(),
                                NetworkThumbView.getMemBitmap(argsHolder.getImageUrl()), argsHolder.getWebUrl(), wxscene);
                    } else if ("qq".equalsIgnoreCase(type)) {// 点分享->QQ好友分享
                        // The image is passed to DealShareUtils as a URL string rather than a
                        // bitmap.
                        Bundle bundle = new Bundle();
                        bundle.putString("title", argsHolder.getTitle());
                        bundle.putString("imageUrl", argsHolder.getImageUrl());
                        bundle.putString("summary", argsHolder.getDesc());
                        bundle.putString("targetUrl", argsHolder.getWebUrl());
                        DealShareUtils.share(context, bundle, DealShareUtils.ShareType.QQFRIEND);
                    } else if ("weibo".equalsIgnoreCase(type)) {// 点分享->新浪微博分享
                        share2SinaWeibo(context, argsHolder);
                    }

                }
            }).create();

        // Touching outside the dialog dismisses it without sharing.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Builds a new array on every call, and its order sets the dialog's row order.
     */
    private static DPObject[] getShareTypeList() {
        List<DPObject> list = new ArrayList<DPObject>();
        list.add(new DPObject().edit().putString("Type", "wxq").putString("Name", "分享到微信朋友圈").generate());
        list.add(new DPObject().edit().putString("Type", "wx").putString("Name", "发给微信好友").generate());
        list.add(new DPObject().edit().putString("Type", "qq").putString("Name", "分享给QQ好友").generate());
        list.add(new DPObject().edit().putString("Type", "sms").putString("Name", "发送短信").generate());
        list.add(new DPObject().edit().putString("Type", "mail").putString("Name", "发送邮件").generate());
        list.add(new DPObject().edit().putString("Type", "weibo").putString("Name", "分享到新浪微博").generate());
        return list.toArray(new DPObject[0]);
    }

    /**
     * 分享到新浪微博
     * 
     * @param context 分享Activity
     * @param argsHolder 要传递的参数
     * @return always true
     */
    private static boolean share2SinaWeibo(DPActivity context, ShareHolder argsHolder) {
        final Uri uri;
        // The image URL is sent as both imageurl and thumburl, with platform fixed to "sina".
        // appendQueryParameter encodes each value.
        Uri.Builder builder = Uri.parse("dptuan://weiboshare").buildUpon()
                .appendQueryParameter("content", argsHolder.getDesc())
                .appendQueryParameter("extra", argsHolder.getWebUrl())
                .appendQueryParameter("imageurl", argsHolder.getImageUrl())
                .appendQueryParameter("thumburl", argsHolder.getImageUrl()).appendQueryParameter("platform", "sina");

        uri = builder.build();
        // The intent carries only the URI, so whichever activity handles that scheme receives the
        // share. The returned value is not used by showShareListDialog.
        Intent intent = new Intent();
        intent.setData(uri);
        context.startActivity(intent);
        return true;
    }
}
