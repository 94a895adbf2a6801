/*
 * Adds a share button to the fragment's title bar and, when it is tapped with a deal loaded, shows
 * a dialog listing six share channels. Each choice builds text or parameters from dpDeal fields
 * and hands them to an intent, the WX API or DealShareUtils. Most choices then log a statistics
 * event, with lottery deals logged separately. The button is removed while the fragment manager's
 * back stack has entries and restored when the stack empties. The back-stack listener added in
 * onCreate is removed in onDestory.
 */
package com.dianping.t.agent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.util.DealShareUtils;
import com.dianping.t.util.SnsHelper;
import com.dianping.t.widget.NetworkThumbView;
import com.dianping.t.wxapi.Util;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.net.URLEncoder;
import java.util.ArrayList;

public class DealInfoShareAgent extends DealInfoBaseAgent implements View.OnClickListener, FragmentManager.OnBackStackChangedListener {

    private static final String SHARE_BTN = "01Share";

    public DealInfoShareAgent(Object host) {
        super(host);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The listener registered here must be removed in onDestory; otherwise the fragment
        // manager keeps calling this agent after it is gone.
        getFragment().getTitleBar().addRightViewItem(SHARE_BTN, R.drawable.ic_action_share_normal, this);
        getFragment().getFragmentManager().addOnBackStackChangedListener(this);
    }

    @Override
    public void onDestory() {
        super.onDestory();
        getFragment().getFragmentManager().removeOnBackStackChangedListener(this);
    }

    @Override
    public void onClick(View view) {
        shareAction();
    }
    
    private void shareAction() {
        if (dpDeal == null) {
            return;
        }
        showShareListDialog();
    }

    @Override
    public void onBackStackChanged() {
        // With one pushed entry the count is 1 and the button is removed; popping back to 0 adds
        // it again.
        if (getFragment().getFragmentManager().getBackStackEntryCount() > 0) {
            getFragment().getTitleBar().removeRightViewItem(SHARE_BTN);
        } else {
            getFragment().getTitleBar().addRightViewItem(SHARE_BTN, R.drawable.ic_action_share_normal, this);
        }
    }
    
    /**
     * Returns true only when sendReq reports success; it returns false when WX is unsupported,
     * when the API is null, or after an exception, which also shows a toast. "wxq" targets the
     * timeline scene, and "wx" keeps the request's default scene.
     */
    private boolean share2WX(String shareType) {
    	
        boolean ret = false;
        boolean shareToFriends = "wxq".equalsIgnoreCase(shareType);
        
        if (!SnsHelper.checkSupportWX(getContext(), shareToFriends)) {
            return ret;
        }
        
        IWXAPI wxapi = SnsHelper.getWeiXinApi(getContext());
        
        if (wxapi == null) {
            Toast.makeText(getContext(), "微信服务出错，稍后再试", Toast.LENGTH_LONG).show();
            return ret;
        }
        
        try {
            WXMediaMessage msg = new WXMediaMessage();

            
            // The region name, when present, is prefixed in brackets to the short title.
            if (!TextUtils.isEmpty(dpDeal.getString("RegionName"))) {
                msg.title = "【" + dpDeal.getString("RegionName") + "】" + dpDeal.getString("ShortTitle");
            } else {
				msg.title = dpDeal.getString("ShortTitle");
			}
            
            String longTitle = dpDeal.getString("Title");
            if (!TextUtils.isEmpty(longTitle)) {
            	// The description is the text after the last closing bracket: for "【A】xyz", idx is
            	// 2, which is below 5, so substring(3) gives "xyz". A bracket at index 0 or at the
            	// end, or none at all, keeps the whole Title.
            	int idx =  longTitle.lastIndexOf("】");
            	if (idx > 0 && idx < longTitle.length() - 1) {
            		msg.description = longTitle.substring(idx + 1);
            	} else {
            		msg.description = longTitle;
            	}
            }
            
            Bitmap bm;
            boolean isLaucherIcon = false;
            // The deal photo is used only if it is already in the memory cache; otherwise the
            // launcher icon is decoded instead.
            if ((bm = NetworkThumbView.getMemBitmap(dpDeal.getString("Photo"))) == null) {
            	bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.ic_launcher);
            	isLaucherIcon = true;
            }
            // The thumbnail is always scaled to 120x120, whichever source bitmap was picked.
            Bitmap thumbBmp = Bitmap.createScaledBitmap(bm, 120, 120, true);
            // only the launcher icon decoded here is ours to recycle
            if (isLaucherIcon) {
            	bm.recycle();
            }
            msg.thumbData = Util.bmpToByteArray(thumbBmp, thumbBmp != bm);
            
            
            WXWebpageObject web = new WXWebpageObject();
            
            web.webpageUrl = "http://mm.dianping.com/weixin/deal/detail?showwxpaytitle=1&utm=tuanappshare&id=" + dpDeal.getInt("ID");
            
            msg.mediaObject = web;
            
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            if (shareToFriends) {
                // Only "wxq" sets the scene; the "wx" path sends with whatever scene the request
                // starts with.
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }
            req.transaction = buildTransaction("text");
            req.message = msg;
            
            ret = wxapi.sendReq(req);
        } catch (Exception e) {
            Toast.makeText(getContext(), "发给微信好友失败，稍后再试", Toast.LENGTH_LONG).show();
        }
        
        return ret;
    }

    private String buildTransaction(final String type) {
        // Builds a unique transaction tag, for example "text" followed by the current millisecond
        // timestamp.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }
    
    /**
     * The list order sets the dialog row order. "Type" picks the branch in the click handler, and
     * "Name" is the shown label.
     */
    private DPObject[] getShareTypeList() {
    	
		ArrayList<DPObject> list = new ArrayList<DPObject>();

		list.add(new DPObject().edit().putString("Type", "sms").putString("Name", "发送短信").generate());
		list.add(new DPObject().edit().putString("Type", "mail").putString("Name", "发送邮件").generate());
		list.add(new DPObject().edit().putString("Type", "wx").putString("Name", "发给微信好友").generate());
		list.add(new DPObject().edit().putString("Type", "sns").putString("Name", "分享到社交网站").generate());
		list.add(new DPObject().edit().putString("Type", "wxq").putString("Name", "分享到微信朋友圈").generate());
		list.add(new DPObject().edit().putString("Type", "qq").putString("Name", "分享给QQ好友").generate());
		
		return list.toArray(new DPObject[0]);
    }
    
    /**
     * Cached across calls, so repeated taps reuse one dialog instead of stacking new ones.
     */
    private AlertDialog dialog;
    
	private void showShareListDialog() {
		
		final DPObject[] shareTypes = getShareTypeList();
		
		// The dialog is built on the first call only; its adapter and listener capture that call's
		// shareTypes, which hold the same six entries each time.
		if (dialog == null) {
				
			dialog = new AlertDialog.Builder(getContext())
				.setTitle("请选择您要分享的方式")
				.setAdapter(new ArrayAdapter(getContext(), R.layout.simple_list_item_18, android.R.id.text1, shareTypes) {

					@Override
					public String getItem(int position) {
						// Overridden so that each row shows the Name string rather than the
						// DPObject itself.
						return shareTypes[position].getString("Name");
					}

				}, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							// which is the tapped row index, matching the position in shareTypes.
							String shareType = shareTypes[which].getString("Type");
							
							if ("sms".equalsIgnoreCase(shareType)) {
								// If no app can handle the intent, startActivity throws, and the
								// catch shows a toast; in that case no statistics are logged.
								try {
									Uri uri = Uri.parse("smsto:");
									Intent it = new Intent(Intent.ACTION_SENDTO, uri);
									it.putExtra("sms_body", "点评团这单不错，你也看看：仅售"
											+ dpDeal.getDouble("Price") + "元,"
											+ dpDeal.getString("ContentTitle")
											+ " 更多详情：http://dpurl.cn/m/t" + dpDeal.getInt("ID"));
									startActivity(it);
									// DealType 3 is logged as a lottery share; every other type is
									// logged as a deal share.
									if (dpDeal.getInt("DealType") == 3) {
										statisticsEvent("tuan", "tuan_lottery_share", "短信", 0);
									} else {
										statisticsEvent("tuan", "tuan_deal_share", "短信", 0);
									}
									((DPActivity) getContext()).recordPageView("dptuan://tuandeal?dealid=" + dpDeal.getInt("ID") + "&share=sms");
								} catch (Exception e) {
									Toast.makeText(getContext(), "您的手机还未安装短信客户端", Toast.LENGTH_SHORT).show();
								}
							} else if ("mail".equalsIgnoreCase(shareType)) {
								try {
									Intent i = new Intent(Intent.ACTION_SEND);
									// The message/rfc822 type, shown through a chooser, offers
									// apps that can send mail.
									i.setType("message/rfc822");
									i.putExtra(Intent.EXTRA_SUBJECT, "点评团这个团购不错，推荐给你");
									i.putExtra(Intent.EXTRA_TEXT, "Hi,\n\n我觉得你会喜欢这单团购：\n\n"
											+ dpDeal.getString("ShortTitle") + "\n\n"
											+ dpDeal.getString("Title") + "\n\n"
											+ "http://t.dianping.com/deal/" + dpDeal.getInt("ID"));
									startActivity(Intent.createChooser(i,"选择邮件程序"));
									if (dpDeal.getInt("DealType") == 3) {
										statisticsEvent("tuan", "tuan_lottery_share", "邮件", 0);
									} else {
										statisticsEvent("tuan", "tuan_deal_share", "邮件", 0);
									}
									((DPActivity) getContext())
											.recordPageView("dptuan://tuandeal?dealid="
													+ dpDeal.getInt("ID")
													+ "&share=mail");
								} catch (Exception e) {
									Toast.makeText(getContext(), "您的手机还未安装邮件客户端", Toast.LENGTH_SHORT).show();
								}
							} else if ("wx".equalsIgnoreCase(shareType) || "wxq".equalsIgnoreCase(shareType)) {
								// The boolean result is ignored, so statistics and the page view
								// are recorded even when sending fails. Both WX choices record
								// share=wxsession.
								share2WX(shareType);
								String shareTypeName = "微信";
								if ("wx".equalsIgnoreCase(shareType)) {
									shareTypeName = "微信";
								} else {
									shareTypeName = "朋友圈";
								}
								if (dpDeal.getInt("DealType") == 3) {
									statisticsEvent("tuan", "tuan_lottery_share", shareTypeName, 0);
								} else {
									statisticsEvent("tuan", "tuan_deal_share", shareTypeName, 0);
								}
								((DPActivity) getContext()).recordPageView("dptuan://tuandeal?dealid=" + dpDeal.getInt("ID") + "&share=wxsession");
							} else if ("sns".equalsIgnoreCase(shareType)) {
								String snsbody = "点评团这单不错，快来看看："
										+ dpDeal.getString("ShortTitle")
										+ dpDeal.getString("Title");

								// Builds an internal thirdshare URI carrying the URL-encoded text,
								// type 4, the deal ID and, only when BigPhoto is set, the encoded
								// photo as extra.
								StringBuffer bf = new StringBuffer("dptuan://thirdshare");
								// The content text and the photo URL are both encoded.
								bf.append("?content=" + URLEncoder.encode(snsbody));
								bf.append("&type=" + 4);
								bf.append("&id=" + dpDeal.getInt("ID"));
								if (!TextUtils.isEmpty(dpDeal.getString("BigPhoto"))) {
									bf.append("&extra=" + URLEncoder.encode(dpDeal.getString("BigPhoto")));
								}
								Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bf.toString()));
								String url = "http://t.dianping.com/deal/" + dpDeal.getInt("ID");
								startActivity(intent);
								if (dpDeal.getInt("DealType") == 3) {
									statisticsEvent("tuan", "tuan_lottery_share", "社交网站", 0);
								} else {
									statisticsEvent("tuan", "tuan_deal_share", "社交网站", 0);
								}

							} else if ("qq".equalsIgnoreCase(shareType)) {
								// The title follows the same region-prefix rule as the WX title.
								// This branch always logs under tuan_deal_share, whatever the
								// DealType.
								Bundle params = new Bundle();
								String title = "";
								if (TextUtils.isEmpty(dpDeal.getString("RegionName"))) {
									title = dpDeal.getString("ShortTitle");
								} else {
									title = "【" + dpDeal.getString("RegionName") + "】" + dpDeal.getString("ShortTitle");
								}
								String summary = dpDeal.getString("Title");
								params.putString("title", title);
								params.putString("imageUrl", dpDeal.getString("Photo"));
								params.putString("summary", summary);
								params.putString("targetUrl", "http://t.dianping.com/deal/" + dpDeal.getInt("ID"));
								DealShareUtils.share((DPActivity)getContext(), params, DealShareUtils.ShareType.QQFRIEND);
								statisticsEvent("tuan", "tuan_deal_share", "QQ", 0);
							}
						}
					}
				).create();
		}

		// A dialog that is still showing is dismissed first, and it is set to close on an outside
		// touch before being shown.
		if (dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}


}
