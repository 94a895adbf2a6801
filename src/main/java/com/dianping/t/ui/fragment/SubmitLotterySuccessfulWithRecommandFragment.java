/*
 * Shows a success screen after a lottery entry for one deal, pushed onto the activity's back stack
 * by newInstance. When the activity is created it sends one recommendation request. The response
 * fills the recommended-deals grid and, when it carries events, a banner built from the first
 * event; updateSuggestDealView reveals whichever of these has data. Tapping the text view opens a
 * share dialog that sends the deal by SMS, mail, WeChat, a social-network share or a QQ share.
 * Each of the two buttons starts the post-purchase intent and pops this fragment. A still-pending
 * request is aborted in onDestroy.
 */
package com.dianping.t.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.DPActivity;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.t.R;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.util.DealShareUtils;
import com.dianping.t.util.SnsHelper;
import com.dianping.t.widget.GridLinearLayout;
import com.dianping.t.widget.RecommendDeals;
import com.dianping.t.wxapi.Util;
import com.dianping.widget.NetworkImageView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class SubmitLotterySuccessfulWithRecommandFragment extends BaseFragment implements
		RequestHandler<MApiRequest, MApiResponse>, OnClickListener {

	/**
	 * Returns null for a null deal, so callers must check the result. Otherwise it stores the deal
	 * under the "deal" key that onCreate reads back, and adds the fragment over the activity's
	 * content view. The back-stack entry lets Back pop the fragment. commitAllowingStateLoss lets
	 * the transaction run even after the activity has saved its state.
	 */
	public static SubmitLotterySuccessfulWithRecommandFragment newInstance(
			FragmentActivity activity, DPObject deal) {
		if (deal == null)
			return null;
		SubmitLotterySuccessfulWithRecommandFragment f = new SubmitLotterySuccessfulWithRecommandFragment();
		Bundle args = new Bundle();
		args.putParcelable("deal", deal);
		f.setArguments(args);

		FragmentTransaction ft = activity.getSupportFragmentManager()
				.beginTransaction();
		ft.add(android.R.id.content, f);
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		ft.commitAllowingStateLoss();

		return f;
	}

	/**
	 * Deal passed in through the arguments. It supplies the dealid of the request and every piece
	 * of share text and every link.
	 */
	private DPObject dpDeal;
	private TextView textView1;
	private TextView textView3;
	private Button button1;
	private Button button2;
	/**
	 * Both stay null until the recommendation response arrives, so the first call to
	 * updateSuggestDealView from onCreateView finds nothing to show.
	 */
	private DPObject dpRecommendDeals;
	private DPObject dpCell;
	/**
	 * Non-null only while the request is pending. It keeps querySuggestDeals from sending a
	 * duplicate request and lets the callbacks match their own response.
	 */
	private MApiRequest suggestDealsRequest;
	private RecommendDeals recommendDeals;
	private View eventView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Relies on the arguments set by newInstance; a fragment created any other way has no
		// "deal" entry.
		dpDeal = getArguments().getParcelable("deal");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.submit_lottery_success_result_with_recommand,
				container, false);
		textView1 = (TextView) view.findViewById(R.id.textView1);
		textView3 = (TextView) view.findViewById(R.id.textView3);
		button1 = (Button) view.findViewById(R.id.button1);
		button2 = (Button) view.findViewById(R.id.button2);
		recommendDeals = (RecommendDeals) view.findViewById(R.id.recommend_deals);
		eventView = view.findViewById(R.id.deal_guide_item_layout);
	
		textView3.setOnClickListener(this);
		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		recommendDeals.setOnItemClick(new GridLinearLayout.OnItemClickListener() {
			@Override
			public void onItemClick(GridLinearLayout parent, View view,
					int position) {
				// The cast assumes each grid item's tag holds its deal object, which is forwarded
				// unchanged to the deal screen.
				DPObject recommendDeal = (DPObject) view.getTag();
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://"
						+ "tuandeal"));
				i.putExtra("deal", recommendDeal);
				// The label joins the deal ID and the grid position, so deal 123 tapped at
				// position 2 is logged as "123|2".
				statisticsEvent("lottery", "lottery_success_suggest", String.valueOf(recommendDeal.getInt("ID")) + "|" + String.valueOf(position), 0);
				startActivity(i);
			}
		});
		// Both sections start hidden; only updateSuggestDealView makes them visible, once data
		// exists.
		recommendDeals.setVisibility(View.GONE);
		eventView.setVisibility(View.GONE);
		textView1.setText("抽奖成功");
		// On first creation both data fields are null and nothing changes. If the view is rebuilt
		// after a response arrived, this restores the sections from the stored fields.
		updateSuggestDealView();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentActivity activity = getActivity();
		activity.setTitle("提示");
		updateAccount();
		// Runs after updateAccount because the request URL embeds the account token.
		querySuggestDeals();
	}

	@Override
	public void onClick(View v) {
		// Identity checks against the views captured in onCreateView.
		if (v == textView3) {
			showShareDialog();
		} else if (v == button1) {
			forward("dptuan://lotterylist");
			statisticsEvent("deal", "lottery_success_view", "订单", 0);
			// Pops this fragment synchronously after the next activity has been started, so it is
			// gone when the user returns.
			getFragmentManager().popBackStackImmediate();
		} else if (button2 == v) {
			forward(null);
			statisticsEvent("deal", "lottery_success", "", 0);
			getFragmentManager().popBackStackImmediate();
		}
	}

	/**
	 * Always starts the post-purchase intent first. A non-empty URL then opens a second screen on
	 * top with CLEAR_TOP, which closes any activities above an existing instance of that target in
	 * the task.
	 */
	private void forward(String url) {	
		startActivity(TuanApplication.instance().getIntentAfterBuy());
		if (!TextUtils.isEmpty(url)) {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}
	}

	@Override
	public boolean onGoBack() {
		forward(null);
		return super.onGoBack();
	}

	private void querySuggestDeals() {
		// Builds a GET with cityid, token and dealid. For example, city 1 and deal 456 give
		// "cityid=1&token=…&dealid=456". lat and lng are added only when a location is known. With
		// caching disabled, every query goes to the network.
		if (suggestDealsRequest == null) {
			StringBuilder sb = new StringBuilder("https://app.t.deals.example/");
			sb.append("recommenddealsgn.bin?");
			sb.append("cityid=").append(city().id());
			sb.append("&token=").append(accountService().token());
			sb.append("&dealid=").append(dpDeal.getInt("ID"));
			if (location() != null) {
				sb.append("&lat=").append(location().latitude());
				sb.append("&lng=").append(location().longitude());
			}
			suggestDealsRequest = BasicMApiRequest.mapiGet(sb.toString(),
					CacheType.DISABLED);
			mapiService().exec(suggestDealsRequest, this);
		}
	}

	@Override
	public void onDestroy() {
		// Aborting stops callbacks into this handler once the fragment is destroyed.
		if (suggestDealsRequest != null) {
			mapiService().abort(suggestDealsRequest, this, true);
			suggestDealsRequest = null;
		}
		super.onDestroy();
	}

	private void updateSuggestDealView() {
		// The grid is shown only when setDeals reports success; nothing here ever hides it again.
		if (recommendDeals.setDeals(dpRecommendDeals)) {
			recommendDeals.setVisibility(View.VISIBLE);
		}
		if (dpCell != null) {
			// The cell goes in the view's tag so the listener reads it from the clicked view
			// rather than from the field.
			eventView.setTag(dpCell);
			eventView.setVisibility(View.VISIBLE);
			((NetworkImageView)eventView.findViewById(android.R.id.icon)).setImage(dpCell.getString("ImageUrl"));
			eventView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The banner event is logged for every tap, even when the cell type matches no
					// case.
					statisticsEvent("lottery", "lottery_success_banner", "", 0);
					DPObject cell = (DPObject) v.getTag();
					// Type 1 opens a deal list with CellID as the category and CellData as the
					// screening. Type 2 opens a guide list with the title and CellID as the
					// feature id. Type 3 opens a web view with CellData appended unencoded as the
					// url parameter. Any other type opens nothing.
					switch (cell.getInt("CellType")) {
					case 1:
						Intent intent = new Intent(
								Intent.ACTION_VIEW, Uri.parse("dptuan://"
										+ "deallist"));
						intent.putExtra("categoryid", cell.getInt("CellID"));
						intent.putExtra("screening", cell.getString("CellData"));
						startActivity(intent);
						break;
					case 2:
						intent = new Intent(
								Intent.ACTION_VIEW, Uri.parse("dptuan://"
										+ "guidelist"));
						intent.putExtra("title", cell.getString("Title"));
						intent.putExtra("featureid", cell.getInt("CellID"));
						startActivity(intent);
						break;
					case 3:
						intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuanweb?url="
								+ cell.getString("CellData")));
						startActivity(intent);
						break;
					default:
					}
				}
			});
		}
	}

	@Override
	public void onRequestStart(MApiRequest req) {
	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// Results that are not DPObjects are dropped without updating the view.
		if (!isDPObjectof(resp.result())) {
			return;
		}
		DPObject dpObject = (DPObject) resp.result();
		if (suggestDealsRequest == req) {
			suggestDealsRequest = null;
			dpRecommendDeals = dpObject;
			// Only the first event becomes the banner. An empty or missing array leaves dpCell
			// unchanged.
			if (dpObject.getArray("Events") != null && dpObject.getArray("Events").length > 0) {
			    this.dpCell = dpObject.getArray("Events")[0];
			}
			updateSuggestDealView();
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		// Clearing the field leaves both sections hidden; no retry is made.
		if (suggestDealsRequest == req) {
			suggestDealsRequest = null;
		}
	}

	/**
	 * The list order fixes the dialog's row order, and the dialog's "which" index maps straight
	 * back into this array.
	 */
	private DPObject[] getShareTypeList() {
		List<DPObject> list = new ArrayList<DPObject>();

		list.add(new DPObject().edit().putString("Type", "sms")
				.putString("Name", "发送短信").generate());
		list.add(new DPObject().edit().putString("Type", "mail")
				.putString("Name", "发送邮件").generate());
		list.add(new DPObject().edit().putString("Type", "wx")
				.putString("Name", "发给微信好友").generate());
		list.add(new DPObject().edit().putString("Type", "sns")
				.putString("Name", "分享到社交网站").generate());
		list.add(new DPObject().edit().putString("Type", "wxq")
				.putString("Name", "分享到微信朋友圈").generate());
		list.add(new DPObject().edit().putString("Type", "qq")
				.putString("Name", "分享给QQ好友").generate());
		return list.toArray(new DPObject[0]);
	}

	public AlertDialog showShareDialog() {
		final DPObject[] shareTypes = getShareTypeList();
		AlertDialog dlg = new AlertDialog.Builder(getActivity())
				.setTitle("请选择您要分享的方式")
				.setAdapter(
						new ArrayAdapter(getActivity(),
								R.layout.simple_list_item_18, android.R.id.text1,
								shareTypes) {
							// Each row shows the Name, while the click handler reads the Type from
							// the same index.
							public String getItem(int position) {
								return shareTypes[position].getString("Name");
							};
						}, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String type = shareTypes[which]
										.getString("Type");
								// An "smsto:" URI with no recipient opens a blank composer with
								// the body prefilled. If no app handles it, the exception is
								// caught and a toast is shown instead.
								if ("sms".equalsIgnoreCase(type)) {
									try {
										Uri uri = Uri.parse("smsto:");
										Intent it = new Intent(
												Intent.ACTION_SENDTO, uri);
										it.putExtra("sms_body", "试试手气，我刚刚参加了优惠团0元抽奖："
												+ dpDeal.getString("ContentTitle") + ", 更多详情：http://link.deals.example/m/t" + dpDeal.getInt("ID"));
										startActivity(it);
										statisticsEvent("lottery", "lottery_success_share", "短信", 0);
									} catch (Exception e) {
										Toast.makeText(getActivity(),
												"您的手机还未安装短信客户端",
												Toast.LENGTH_SHORT).show();
									}
								} else if ("mail".equalsIgnoreCase(type)) {
									try {
										Intent i = new Intent(
												android.content.Intent.ACTION_SEND);
										// The rfc822 type and the chooser narrow the choice to
										// apps that handle mail. The body ends with the deal's
										// page link built from its ID.
										i.setType("message/rfc822");
										i.putExtra(Intent.EXTRA_SUBJECT,
												"试试手气，我刚刚参加了优惠团0元抽奖");
										i.putExtra(Intent.EXTRA_TEXT,
												"Hi,\n\n你也试试0元抽奖，说不定就中了\t：\n\n"
														+ dpDeal.getString("ShortTitle")
														+ "\n\n"
														+ dpDeal.getString("Title")
														+ "\n\nhttp://t.deals.example/deal/" + dpDeal.getInt("ID"));
										startActivity(Intent.createChooser(i,
												"选择邮件程序"));
										statisticsEvent("lottery", "lottery_success_share", "邮件", 0);
									} catch (Exception e) {
										Toast.makeText(getActivity(),
												"您的手机还未安装邮件客户端",
												Toast.LENGTH_SHORT).show();
									}
								} else if ("wx".equalsIgnoreCase(type) || "wxq".equalsIgnoreCase(type)) {
									// share2WX's result is ignored, so the share event is logged
									// even when sending fails or WeChat is unsupported.
									share2WX(type);
									String shareType = null;
									if ("wx".equalsIgnoreCase(type)) {
										shareType = "微信";
									} else {
										shareType = "朋友圈";
									}
									statisticsEvent("lottery", "lottery_success_share", shareType, 0);
								} else if ("sns".equalsIgnoreCase(type)) {
									// ShortTitle and Title are joined with no separator, then
									// URL-encoded into the content parameter. BigPhoto is added as
									// extra only when it is non-empty.
									String snsbody = "试试手气，我刚刚参加了优惠团0元抽奖：" + dpDeal.getString("ShortTitle") + dpDeal.getString("Title");
									StringBuffer bf = new StringBuffer("dptuan://thirdshare");
									bf.append("?content=").append(URLEncoder.encode(snsbody));
									bf.append("&type=").append(4);
									bf.append("&id=").append(dpDeal.getInt("ID"));
									if (!TextUtils.isEmpty(dpDeal.getString("BigPhoto"))) {
										bf.append("&extra=").append(URLEncoder.encode(dpDeal.getString("BigPhoto")));
									}
									Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bf.toString()));
									startActivity(intent);
									statisticsEvent("lottery", "lottery_success_share", "社交网站", 0);
								}
								// The type strings are distinct, so this block runs only for the
								// "qq" row. It passes title, image, summary and the deal's link to
								// DealShareUtils.
								if ("qq".equalsIgnoreCase(type)) {
									Bundle bundle = new Bundle();
									String title = "我刚买："
											+ dpDeal.getString("ShortTitle");
									String description = dpDeal
											.getString("Title");
									bundle.putString("title", title);
									bundle.putString("imageUrl",
											dpDeal.getString("Photo"));
									bundle.putString("summary", description);
									bundle.putString("targetUrl",
											"http://t.deals.example/deal/"
													+ dpDeal.getInt("ID"));
									DealShareUtils.share((DPActivity) getActivity(),
											bundle,
											DealShareUtils.ShareType.QQFRIEND);
									statisticsEvent("lottery", "lottery_success_share", "QQ", 0);
								}
							}
						}).create();
		dlg.show();
		return dlg;
	}
	
	private boolean share2WX(String type) {
		// "wxq" posts to the timeline, so the support check also asks about timeline support.
		// Plain "wx" checks only basic WeChat support.
		boolean checkSupportFriends = "wxq".equalsIgnoreCase(type); 
		boolean isSuuprtWX = SnsHelper.checkSupportWX(getActivity(), checkSupportFriends);
		if (!isSuuprtWX)
			return false;

		IWXAPI api = SnsHelper.getWeiXinApi(getActivity());

		if (api == null) {
			Toast.makeText(getActivity(), "微信服务出错，稍后再试", Toast.LENGTH_LONG).show();
			return false;
		}

		try {
			WXMediaMessage msg = new WXMediaMessage();
			msg.title = "试试手气，我刚刚参加了优惠团0元抽奖："
					+ dpDeal.getString("ShortTitle");

			String description = dpDeal.getString("Title");
			// Drops a leading bracketed tag. "【Shop】Set meal" becomes "Set meal". If "】" is the
			// first or the last character, or is absent, the full title is kept.
			int index = description.lastIndexOf("】");
			if (index > 0 && index < description.length() - 1) {
				msg.description = description.substring(index + 1);
			} else {
				msg.description = description;
			}

			// Scales the launcher icon to a 120x120 thumbnail. The full-size bitmap is recycled at
			// once because only the scaled copy is sent.
			Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

			int thumbSize = 120;

			Bitmap thumbBmp = Bitmap.createScaledBitmap(defaultBitmap,
					thumbSize, thumbSize, true);

			defaultBitmap.recycle();
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

			WXWebpageObject web = new WXWebpageObject();
			
			web.webpageUrl = "http://mm.deals.example/weixin/deal/detail?showwxpaytitle=1&utm=tuanappshare&id=" + dpDeal.getInt("ID");
			
			msg.mediaObject = web;

			SendMessageToWX.Req req = new SendMessageToWX.Req();

			// For plain "wx" the scene stays at the SDK default.
			if (checkSupportFriends) {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}
			// Gives the request a transaction id of "text" followed by the current time in
			// milliseconds.
			req.transaction = buildTransaction("text");
			req.message = msg;

			return api.sendReq(req);
		} catch (Exception e) {
			Toast.makeText(getActivity(), "发给微信好友失败，稍后再试", Toast.LENGTH_LONG)
					.show();
		}

		return false;
	}

	/**
	 * A null type gives the bare millisecond count; otherwise the type is used as a prefix.
	 */
	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
