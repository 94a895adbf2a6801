/*
 * Shares a deal, described by a Bundle with the keys title, summary, imageUrl and targetUrl,
 * through one of five channels picked by ShareType. The two WeChat channels first load a thumbnail
 * through the activity's "image" service and hand it to WXHelper along with the text and link. QQ
 * sharing goes to SnsHelper only when the QQ package is found; otherwise a toast is shown. SMS and
 * email build standard intents, and a toast is shown when no app can take them.
 */
package com.dianping.t.util;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.dianping.app.DPActivity;
import com.dianping.dataservice.Response;
import com.dianping.dataservice.image.ImageService;
import com.dianping.dataservice.image.impl.ImageRequest;
import com.dianping.t.wxapi.WXHelper;
import com.dianping.util.Log;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class DealShareUtils {

	public static enum ShareType {
		WXFRIEND, WXFRIENDS, QQFRIEND, SMS, EMAIL
	}

	/**
	 * Any exception escaping a case is caught and logged by the outer catch, so a failed share
	 * leaves no toast and no return value.
	 */
	public static void share(final DPActivity activity, Bundle bundle,
			ShareType type) {
		try {
			switch (type) {
			case WXFRIEND:
				// createIcon fetches the thumbnail synchronously on the calling thread before
				// WXHelper is called; a null bitmap is passed when imageUrl is empty or the fetch
				// fails.
				WXHelper.shareWithFriend(activity, bundle.getString("title"),
						bundle.getString("summary"),
						createIcon(activity, bundle.getString("imageUrl")),
						bundle.getString("targetUrl"));
				break;
			case WXFRIENDS:
				WXHelper.shareWithFriends(activity, bundle.getString("title"),
						bundle.getString("summary"),
						createIcon(activity, bundle.getString("imageUrl")),
						bundle.getString("targetUrl"));
				break;
			case QQFRIEND:
				if (isQQInstalled(activity)) {
					// Every callback is empty, so the QQ share result never reaches the caller.
					SnsHelper.shareToQQFriends(activity, bundle,
							new IUiListener() {
								@Override
								public void onError(UiError arg0) {
								}

								@Override
								public void onComplete(JSONObject arg0) {
								}

								@Override
								public void onCancel() {
								}
							});
				} else {
					Toast.makeText(activity,
							"您的设备还未安装QQ", Toast.LENGTH_SHORT).show();
				}
				break;
			case SMS:
				try {
					// "smsto:" carries no number, so the user picks the recipient; only the
					// summary is prefilled as sms_body.
					Intent sms_intent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse("smsto:"));
					sms_intent.putExtra("sms_body", bundle.getString("summary"));
					activity.startActivity(sms_intent);
				} catch (Exception e) {
					Toast.makeText(activity,
							"您的设备还未安装短信客户端", Toast.LENGTH_SHORT).show();
				}
				break;
			case EMAIL:
				try {
					Intent email_intent = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type limits the chooser to apps that declare email
					// handling; title becomes the subject and summary the body.
					email_intent.setType("message/rfc822");
					email_intent.putExtra(Intent.EXTRA_SUBJECT,
							bundle.getString("title"));
					email_intent.putExtra(Intent.EXTRA_TEXT,
							bundle.getString("summary"));
					activity.startActivity(Intent.createChooser(email_intent,
							"选择邮件程序"));
				} catch (Exception e) {
					Toast.makeText(activity,
							"您的设备还未安装邮件客户端", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		} catch (Exception e) {
			Log.e("shop", "fail to share", e);
		}
	}

	private final static boolean isQQInstalled(Activity activity) {
		boolean installed = false;
		try {
			// getPackageInfo throws when the package is absent, so reaching the next line means QQ
			// is installed.
			activity.getPackageManager().getPackageInfo("com.tencent.mobileqq",
					0);
			installed = true;
		} catch (Exception e) {
		}
		return installed;
	}

	private static Bitmap createIcon(DPActivity activity, String url) {
		Bitmap icon = null;
		if (!TextUtils.isEmpty(url)) {
			try {
				ImageService imageService = (ImageService) activity
						.getService("image");
				ImageRequest thumbReq = new ImageRequest(url, ImageRequest.TYPE_THUMBNAIL, true);
				Response res = imageService.execSync(thumbReq);
				// Any result that is not a Bitmap leaves icon null, which the WeChat helpers then
				// receive.
				if (res.result() instanceof Bitmap) {
					icon = (Bitmap) res.result();
				}
			} catch (Exception e) {
				Log.e("shop", "fail to fetch thumb from image service", e);
			}
		}
		return icon;
	}
}
