/*
 * Shows the outcome of a finished purchase and offers follow-up actions. After the view is built,
 * it polls the order endpoint and, in parallel, requests recommended deals. An order status of 1
 * is re-polled once a second, up to three requests in all; any other status is rendered by
 * updateView, which sets the texts, coupon rows, buttons and share banner for that status and deal
 * type. Recommendations are shown only once both the order status and the deal list allow it.
 * Navigation goes through forward, and the share dialogs build intents or SDK requests from dpDeal
 * and dpOrder.
 */
package com.dianping.t.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.adapter.BasicAdapter;
import com.dianping.app.DPActivity;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.Location;
import com.dianping.t.R;
import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.ui.business.DealBuyResultHelper;
import com.dianping.t.util.CssStyleManager;
import com.dianping.t.util.DealShareUtils;
import com.dianping.t.util.DealShareUtils.ShareType;
import com.dianping.t.util.SnsHelper;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.DealListItem;
import com.dianping.t.widget.TableView;
import com.dianping.t.widget.TableView.OnItemClickListener;
import com.dianping.t.widget.TitleListItem;
import com.dianping.t.wxapi.Util;
import com.dianping.util.DPUtils;
import com.dianping.widget.LoadingFullScreenItem;
import com.dianping.widget.NetworkImageView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the request handler for both its API calls and as the click listener for button1 to
 * button3; onClick tells the buttons apart by reference.
 */
public class DealBuyResultWithRecommendFragment extends BaseFragment implements RequestHandler<MApiRequest, MApiResponse>, OnClickListener {
	private DPObject dpDeal;
	private DPObject dpOrder;
	private DPObject dpRecommendDeals;
	private TableView tableView;
	private TextView textView1;
	private TextView textView2;
	private Button button1;
	private Button button2;
	private Button button3;
	private ImageView resultIcon;
	/**
	 * Read from the deal in onCreate; the branches use 1 for coupon deals, 2 for shipped orders
	 * and 4 for prepaid cards.
	 */
	private int dealType=-1;
	/**
	 * Set by updateView and read by onClick for button1: 1 opens the coupon list, 2 the paid
	 * orders, 3 the prepaid cards; while it stays -1, button1 does nothing.
	 */
	private int gotoWhere=-1;
	/**
	 * While true, addCoupons shows at most three coupons plus a "more" row; the "more" row clears
	 * it for good.
	 */
	private boolean displaymore = true;
	private View dealTip;
	private TableView tableMore;
	private View successBtns;
	private View recommendLayout;
	private View loadingView;
	private LinearLayout rsLayout;
	private Button rsButton1;
	private Button rsButton2;
	private View buyMoreView;
	private LinearLayout extraLayout;
	private View shareView;
	private NetworkImageView shareIconView;
	private TextView shareMsgView;
	private NetworkImageView shareButtonView;

	/**
	 * Non-null only while a request is in flight, so the query methods use them to skip duplicate
	 * sends, and onRequestFinish/onRequestFailed compare against them by reference to route each
	 * response.
	 */
	private MApiRequest suggestDealsRequest;
	private MApiRequest queryOrderRequest;
	private MyAdapter adapter;
	
	private double offsetLatitude;
	private double offsetLongitude;
	private boolean shouldShowImage;
	/**
	 * Counts order-status requests already sent; queryOrderStatus stops sending once it passes 2.
	 */
	private int queryCount;

	/**
	 * queryId comes from the recommendation response and requestId is a fresh UUID made per
	 * recommendation request; both go into the recommendation click statistics so clicks can be
	 * matched to the result set.
	 */
	private String queryId;
	private String requestId;
	private int orderId;
	/**
	 * Starting value of 99 fails both the "< 3" and "== 9" checks, so the share action and
	 * recommendations stay hidden until a real status arrives.
	 */
	private int orderStatus = 99;
	/**
	 * Five alternatives tried in order at each position: 7 to 11 bare digits, or dash-separated
	 * groups such as 3-4 digits, 7-8 digits and an optional 1-4 digit extension.
	 */
	private final String teleReg = "((\\d{7,11})|(\\d{3,4}-\\d{3,4}-\\d{1,4})|(\\d{3,4}-\\d{7,8}-\\d{1,4})|(\\d{3,4}-\\d{7,8}))";
	private final Pattern telePattern = Pattern.compile(teleReg);
	private Matcher matcher;

	/**
	 * Builds the fragment with the deal and order id as arguments and adds it straight over the
	 * activity content with back-stack support; returns null, and adds nothing, when the deal is
	 * null.
	 */
	public static DealBuyResultWithRecommendFragment newInstance(FragmentActivity activity, DPObject dpDeal, int orderId) {
		if (dpDeal == null) {
			return null;
		}
		DealBuyResultWithRecommendFragment fragment = new DealBuyResultWithRecommendFragment();
		Bundle bundle = new Bundle();
		bundle.putParcelable("deal", dpDeal);
		bundle.putInt("orderid", orderId);
		fragment.setArguments(bundle);

		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
		ft.add(android.R.id.content, fragment);
		ft.addToBackStack(null);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
		// Unlike commit, this does not throw if the activity has already saved its state, at the
		// cost of the transaction possibly being lost on restore.
		ft.commitAllowingStateLoss();

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Relies on the arguments set by newInstance; dpDeal is never null here because
		// newInstance refuses a null deal.
		dpDeal = getArguments().getParcelable("deal");
		orderId = getArguments().getInt("orderid");
		dealType = dpDeal.getInt("DealType");

		boolean showImage = ((DPActivity)getActivity()).preferences().getBoolean("isShowListImage", true);
		// Combines the user's list-image preference with the current network type; the result is
		// passed to every recommended deal row.
		shouldShowImage = Utils.shouldImageInMobileNewwork((DPActivity)getActivity(), showImage);
		
		// Offsets stay 0.0 when no location is known; they are handed to DealListItem for distance
		// display.
		Location l = location();
		if (l != null) {
			offsetLatitude = l.offsetLatitude();
			offsetLongitude = l.offsetLongitude();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.deal_buy_result_with_recommend_layout, container, false);

		tableView = (TableView) view.findViewById(R.id.table_view);
		tableMore = (TableView) view.findViewById(R.id.table_more);

		textView1 = (TextView) view.findViewById(R.id.textView1);
		textView2 = (TextView) view.findViewById(R.id.textView2);
		// Hidden until updateView decides whether there is any message text to show.
		textView2.setVisibility(View.GONE);
		
		button1 = (Button) view.findViewById(R.id.button1);
		button2 = (Button) view.findViewById(R.id.button2);
		button3 = (Button) view.findViewById(R.id.button3);
		dealTip = view.findViewById(R.id.deal_tip);
		resultIcon = (ImageView) view.findViewById(R.id.result_icon);
		recommendLayout = view.findViewById(R.id.recommend_layout);
		successBtns = view.findViewById(R.id.success_btns);

		button1.setOnClickListener(this);
		button2.setOnClickListener(this);
		button3.setOnClickListener(this);
		
		// button3 and the deal tip stay hidden unless updateView reaches a failure or coupon case.
		button3.setVisibility(View.GONE);
		dealTip.setVisibility(View.GONE);

		tableMore.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(TableView parent, View view, int position, long id) {
				// adapter is only assigned in updateSuggestDealView, and tableMore gets rows only
				// from that adapter, so it is set by the time a row can be clicked.
				DPObject dealObject = (DPObject) adapter.getItem(position);

				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
				intent.putExtra("deal", dealObject);
				startActivity(intent);
				
				// event
				ArrayList<NameValuePair> kvs = new ArrayList<NameValuePair>();
				// Logs the clicked deal together with queryId and requestId so the click ties back
				// to the recommendation request that produced it.
				kvs.add(new BasicNameValuePair("dealgroupid", String.valueOf(dealObject.getInt("ID"))));
				kvs.add(new BasicNameValuePair("queryid", queryId));
				kvs.add(new BasicNameValuePair("requestid", requestId));
				statisticsEvent("tuan", "tuan_success_recommend", "", 0, kvs);
			}

		});

		rsLayout = (LinearLayout) view.findViewById(R.id.reservation_layout);
		rsButton1 = (Button) view.findViewById(R.id.rs_button1);
		rsButton2 = (Button) view.findViewById(R.id.rs_button2);
		extraLayout = (LinearLayout) view.findViewById(R.id.extra_layout);
		rsButton1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens ticket reservation for this order; this button lives in rsLayout, which is
				// only shown for status 9.
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuanticketreservation"));
				it.putExtra("orderId", orderId);
				startActivity(it);
			}
		});
		rsButton2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				forward("dptuan://couponlist");
				// event
				statisticsEvent("tuan", "tuan_success_view", "团购券", 0);
				// Removes this result screen after forward has started the next screens, so back
				// does not return to it.
				getFragmentManager().popBackStackImmediate();
			}
		});
		
		shareView = view.findViewById(R.id.share_layout);
		shareIconView = (NetworkImageView) view.findViewById(R.id.share_icon);
		shareMsgView = (TextView) view.findViewById(R.id.share_msg);
		shareButtonView = (NetworkImageView) view.findViewById(R.id.share_button);
		shareView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The banner opens the gift-share dialog, whose content comes from the order's
				// ShareList.
				showShareGiftDialog();
				statisticsEvent("tuan5", "tuan5_success_lbshare", "", 0);
			}
		});
		
		buyMoreView = view.findViewById(R.id.buy_more);
		buyMoreView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passing null makes forward start only the after-buy intent, with no extra
				// destination.
				forward(null);
				getFragmentManager().popBackStackImmediate();
			}
		});
		
		recommendLayout.setVisibility(View.GONE);

		loadingView = view.findViewById(R.id.loading);
		// The full-screen loading view covers the page until updateView hides it.
		loadingView.setVisibility(View.VISIBLE);
		((LoadingFullScreenItem) loadingView.findViewById(R.id.loading_flash)).setTips("正在处理...");

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().setTitle("提示");

		// Both requests are started here without waiting on each other; either may finish first,
		// and updateSuggestDealView is called on both paths to cover that.
		updateAccount();
		queryOrderStatus();
		querySuggestDeals();

		// update myinfo wallet
		getActivity().sendBroadcast(new Intent("com.dianping.t.MY_BALANCE_CHANGED"));
	}

	@Override
	public void onCreateTitleBar(TitleBar titleBar) {
		titleBar.removeAllRightViewItem();
		titleBar.findViewById(R.id.title_bar_left_view_container).setVisibility(View.INVISIBLE);
		// Before any status arrives, orderStatus is 99, so no share action is added;
		// invalidateTitleBar in onRequestFinish rebuilds the bar once a final status is known.
		if (orderStatus < 3 || orderStatus == 9) {
			titleBar.addRightViewItem("share", R.drawable.ic_action_share_normal, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (dpDeal != null) {
						showShareDialog();
					}
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// The action of button1 depends on gotoWhere, which updateView sets from the status and
		// deal type; the prepaid-card branch keeps this fragment on the back stack.
		if (v == button1) {
			if(gotoWhere == 1){
				// 团购券
				forward("dptuan://couponlist?tab=valid");
				// event
				statisticsEvent("tuan", "tuan_success_view", "团购券", 0);
				getFragmentManager().popBackStackImmediate();
			}else if(gotoWhere == 2){
				// 订单
				forward("dptuan://orderlist?tab=paid");
				// event
				statisticsEvent("tuan", "tuan_success_view", "订单", 0);
				getFragmentManager().popBackStackImmediate();
			}else if(gotoWhere == 3){
				forward("dptuan://prepaidcardlist");
				// event
				statisticsEvent("cardpaid5", "cardpaid5_viewcard", "", 0);
			}
		} else if (button3 == v || button2 == v) {
			// 首页
			forward(null);
			getFragmentManager().popBackStackImmediate();
			// event
			if(dealType == 4)
			{
				statisticsEvent("cardpaid5", "cardpaid5_continuebuy", "", 0);
			}else{
				// Any status above 2 is logged as a failure and lower ones as continue-shopping,
				// except prepaid cards, which have their own event.
				statisticsEvent("tuan", orderStatus > 2 ? "tuan_failure" : "tuan_success_continue", "", 0);
			}
		}
	}

	/**
	 * Always starts the helper's after-buy intent first, then, for a non-empty url, the target
	 * screen on top of it. The target carries the home URI as a "next_redirect_" extra; both use
	 * CLEAR_TOP so existing copies of those screens in the task are reused rather than stacked.
	 */
	private void forward(String url) {

        Intent intent = DealBuyResultHelper.instance().getIntentAfterBuy();
        startActivity(intent);

        if (!TextUtils.isEmpty(url)) {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Intent intt = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://home"));
            intt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The home intent is serialized with URI_INTENT_SCHEME so it can travel as a plain
            // string extra and be parsed back later.
            i.putExtra("next_redirect_", intt.toUri(Intent.URI_INTENT_SCHEME));
            startActivity(i);
        }
	}

	@Override
	public boolean onGoBack() {
		// Back navigation opens the list matching the deal type (1 coupons, 2 paid orders, 4
		// prepaid cards) and falls back to only the after-buy intent for any other type.
		if (dealType == 1) {
			forward("dptuan://couponlist");
		} else if (dealType == 2) {
			forward("dptuan://orderlist?tab=paid");
		} else if (dealType == 4) {
			forward("dptuan://prepaidcardlist");
		} else {
			forward(null);
		}
		
		return super.onGoBack();
	}
	
	/**
	 * Returns the first match of regex in source, or an empty string when nothing matches; the
	 * pattern is compiled again on each call.
	 */
	private String getMatcher(String regex, String source) {
        String result = "";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(source);
        if (matcher.find()) {
            result = matcher.group();
        }
        return result;
    }

	/**
	 * Renders the final screen for a status: 1 processing, 2 success, 3 or 4 failure, 9 success
	 * with reservation; other values only get the shared parts such as the share banner and buyer
	 * info. It stores the status in the field, which onCreateTitleBar and updateSuggestDealView
	 * read afterwards.
	 */
	private void updateView(int orderStatus) {
		// event
		statisticsEvent("tuan5", "tuan5_success", ""+orderStatus, 0);
		this.orderStatus = orderStatus;
		loadingView.setVisibility(View.GONE);
		getActivity().setTitle("提示");
		SpannableString coupons = null;

		String dealShortTitle = dpDeal.getString("ShortTitle");
		if (TextUtils.isEmpty(dealShortTitle)) {
			dealShortTitle = "购买成功";
		}
		// Only the first Privilege entry is used, and it is coloured only when its name holds a
		// price.
		if (!Utils.isResultListEmpty(dpOrder, "Privilege")) {
			String text = dpOrder.getArray("Privilege")[0].getString("Name");
			// Matches a yen sign followed by digits with an optional decimal part; for "送¥5代金券" it
			// returns "¥5", indexOf gives 1, and the span covers characters 1 to 3.
			String price = getMatcher("(￥|¥)\\d+(?:\\.\\d+)?", text);
			if (!TextUtils.isEmpty(price)) {
				int start = text.indexOf(price);
				coupons = new SpannableString(text);
				coupons.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_orange)), start, start + price.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		if(dpOrder != null){
			// Each "weixin" entry overwrites the banner, so the last one wins; a null list hides
			// the banner, while a list without such an entry leaves its visibility unchanged.
			DPObject shareObj[] = dpOrder.getArray("ShareList");
			if(shareObj != null){
				for (int i = 0; i < shareObj.length; i++) {
					if (shareObj[i].getString("Type").equals("weixin")) {
						shareView.setVisibility(View.VISIBLE);
						shareIconView.setImage(shareObj[i].getString("ShareBannerImg"));
						shareMsgView.setText(shareObj[i].getString("ShareBannerMsg"));
						if(!TextUtils.isEmpty(shareObj[i].getString("ShareBannerButtonImg"))){
							shareButtonView.setImage(shareObj[i].getString("ShareBannerButtonImg"));
						}
					}
				}
			}else{
				shareView.setVisibility(View.GONE);
			}
		}

		SpannableStringBuilder spannable = new SpannableStringBuilder();
		// For status 1, only deal types 1, 2 and 4 get text and a button target; for any other
		// type gotoWhere stays -1.
		if (orderStatus == 1) {
			// 订单处理结果稍有延迟，请耐心等待
			if (dealType == 1 || dealType == 2) {
				spannable.append("订单处理结果稍有延迟，请耐心等待");
				button1.setText("查看订单");
				gotoWhere = 2;
				textView1.setText("支付成功，订单处理中");
			}
			if(dealType == 4)
			{
				spannable.append("订单处理结果稍有延迟，请耐心等待");	
				button1.setText("查看储值卡");
				gotoWhere = 3;
				textView1.setText("支付成功，订单处理中");
			}
		} else if (orderStatus == 2) {
			if (dealType == 1) {
				// Coupon rows are added before the text check below, and the "generating" note
				// appears only when the order carries no coupons yet.
				addCoupons();
				// 团购券生成中，请耐心等待
				if (Utils.isResultListEmpty(dpOrder, "CouponList")) {
					spannable.append("团购券生成中，请耐心等待").append("\n");
				}
				if(!TextUtils.isEmpty(coupons)){
					spannable.append(coupons);
				}
				button1.setText("查看团购券");
				gotoWhere = 1;
			} else if (dealType == 2) {
				// 我们会通知商家尽快为您发货，您可以在订单中查询物流情况。
				spannable.append("我们会通知商家尽快为您发货，您可以在订单中查询物流情况。");
				button1.setText("查看订单");
				gotoWhere = 2;
			} else if (dealType == 4) {
				// 储值卡生成可能会有延迟，请耐心等待。记得在有效期内使用哦!
				spannable.append("储值卡生成可能会有延迟，请耐心等待。记得在有效期内使用哦!");
				button1.setText("查看储值卡");
				gotoWhere = 3;
			}
			textView1.setText(dealShortTitle);
			getActivity().setTitle("购买成功");
			// 显示券的数量
			if (dealType == 1 && !Utils.isResultListEmpty(dpOrder, "CouponList")) {
				// With three coupons the title reads like "ShortTitle(共3张)"; the count uses the
				// full list even when addCoupons shows fewer rows.
				textView1.append("(共" + dpOrder.getArray("CouponList").length + "张)");

				dealTip.setVisibility(View.VISIBLE);
			}
		} else if (orderStatus == 3 || orderStatus == 4) {
			if(dealType == 4)
			{
				Spannable span2 = new SpannableString("对不起，网络超时，请联系客服申请退款。");
				spannable.append(span2).append("\n");
				Spannable span3 = new SpannableString("客服电话：");
				span3.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_black)), 0, span3.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.append(span3);
				Spannable span4 = new SpannableString("400-000-0000");
				span4.setSpan(new TelephoneClickableSpan(span4.toString()), 0, span4.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.append(span4);
				// Without LinkMovementMethod the TextView would not pass taps to the clickable
				// phone span.
				textView2.setMovementMethod(LinkMovementMethod.getInstance());
			}else{
				Spannable span1 = new SpannableString("您的支付金额将在3-10个工作日内沿原路径退回，在订单详情页中可以查看退款进度");
				span1.setSpan(new ForegroundColorSpan(Color.RED), 0, span1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				spannable.append(span1);
			}

			textView1.setText("非常抱歉，购买未成功");
			resultIcon.setImageResource(R.drawable.purchase_warning);
			successBtns.setVisibility(View.GONE);
			button3.setVisibility(View.VISIBLE);
		}else if(orderStatus == 9){
			textView1.setText(dealShortTitle);
			getActivity().setTitle("购买成功");
			// 显示券的数量
			if (dealType == 1 && !Utils.isResultListEmpty(dpOrder, "CouponList")) {
				textView1.append("(共" + dpOrder.getArray("CouponList").length + "张)");
				dealTip.setVisibility(View.VISIBLE);
			}
			successBtns.setVisibility(View.GONE);
			rsLayout.setVisibility(View.VISIBLE);
		}
		
		// Each BuyInfo entry becomes a titled row whose body is its Name rendered as HTML through
		// CssStyleManager, using ID as the row title.
		if(dpOrder != null && dpOrder.getBoolean("DisplayBuyInfoOnSuccess")){
			// 添加买家需知信息
			DPObject buyInfo[] = dpOrder.getArray("BuyInfo");
			// Clearing first means a repeated updateView call does not add the rows twice.
			extraLayout.removeAllViews();
			if(buyInfo != null){
				for(int i = 0; i < buyInfo.length; i++){
					TitleListItem item = new TitleListItem(getActivity());
					View content = View.inflate(getActivity(), R.layout.webview_with_padding, null);
					WebView webContent = (WebView) content.findViewById(R.id.webview_content);
					webContent.loadDataWithBaseURL(CssStyleManager.instance(getActivity()).getCssFilePath(), CssStyleManager.instance(getActivity()).makeHtml(buyInfo[i].getString("Name").trim(),
							false), "text/html", "UTF-8", null);
					item.setTitle(buyInfo[i].getString("ID"));
					item.setContentView(content);
					extraLayout.addView(item);
				}
			}
		}

		// Branches that appended nothing leave the message line hidden.
		if (!TextUtils.isEmpty(spannable)) {
			textView2.setText(spannable);
			textView2.setVisibility(View.VISIBLE);
		} else {
			textView2.setVisibility(View.GONE);
		}

		// Covers the case where recommendations arrived before the order status.
		updateSuggestDealView();
	}

	/**
	 * Rebuilds the coupon rows in tableView, keeping only its first child. With five coupons and
	 * displaymore true, it shows coupons 1 to 3 and a row reading "更多2张券"; tapping that row clears
	 * displaymore and rebuilds all five.
	 */
	private void addCoupons() {
		// Child 0 is kept; everything after it is removed so each call starts from an empty coupon
		// list.
		if (tableView.getChildCount() > 1) {
			tableView.removeViews(1, tableView.getChildCount() - 1);
		}

		if (!Utils.isResultListEmpty(dpOrder, "CouponList")) {

			DPObject[] dpCoupons = dpOrder.getArray("CouponList");
			int len = dpCoupons.length;
			int displayCount = len;

			if (displaymore) {
				displayCount = Math.min(3, len);
			}

			for (int i = 0; i < displayCount; i++) {
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.deal_buy_result_coupon_item, tableView, false);
				StringBuffer code = new StringBuffer();

				// parseCouponCode always returns at least one element, so codes[0] is safe; two
				// elements mean coupon number plus password.
				String[] codes = parseCouponCode(dpCoupons[i].getObject("Code"));

				if (codes.length == 1) {
					code.append(formateCode(codes[0]));
				} else {
					code.append("券号 ").append(formateCode(codes[0])).append("\n");
					code.append("密码 ").append(formateCode(codes[1]));
				}

				((TextView) view.findViewById(R.id.title)).setText("团购券" + (displayCount == 1 ? "" : i + 1));
				((TextView) view.findViewById(R.id.code)).setText(code);

				tableView.addView(view);
			}

			// The "more" row appears only when rows were cut off, which can happen only while
			// displaymore is true.
			if (displayCount != len) {
				View view = LayoutInflater.from(getActivity()).inflate(R.layout.display_more_pay, tableView, false);
				((TextView) view.findViewById(R.id.desc)).setText("更多" + (len - displayCount) + "张券");
				tableView.addView(view);

				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						displaymore = false;
						addCoupons();
					}
				});
			}

		}
	}

	/**
	 * Splits a coupon code object into display parts. For Type 3 the Name is split at the first
	 * "*": "1234*5678" gives {"1234", "5678"}, "1234*" gives {"1234"}, and a name without "*" is
	 * returned whole. A null object or null Name gives {""}.
	 */
	protected String[] parseCouponCode(DPObject codePair) {
		String[] ss = { "" };
		if (codePair == null || codePair.getString("Name") == null) {
			ss = new String[] { "" };
		} else {

			int type = codePair.getInt("Type");
			String name = codePair.getString("Name");

			if (type == 3) {// 券号+密码的情况
				int index = name.indexOf("*");
				if (index > -1) {
					String code = name.substring(0, index);
					// pwd still starts with the "*", so length 1 means nothing follows it, and
					// substring(1) drops the separator.
					String pwd = name.substring(index, name.length());
					if (pwd.length() > 1) {
						ss = new String[] { code, pwd.substring(1) };
					} else {
						ss = new String[] { code };
					}
				} else {
					ss = new String[] { name };
				}
			} else {
				ss = new String[] { name };
			}
		}

		return ss;
	}

	/**
	 * Puts a space before each group of four characters, including the first: "12345678" becomes "
	 * 1234 5678". Empty or null input gives "".
	 */
	protected String formateCode(String code) {
		if (TextUtils.isEmpty(code)) {
			return "";
		}

		StringBuilder result = new StringBuilder();
		for (int i = 0; i < code.length(); i++) {
			if (i % 4 == 0) {
				result.append(" ");
			}
			result.append(code.charAt(i));
		}

		return result.toString();
	}

	/**
	 * Shows recommendations only for success statuses (below 3, or 9) and a non-empty result; it
	 * runs on both the order and the recommendation paths, so whichever finishes last fills the
	 * list.
	 */
	private void updateSuggestDealView() {
		if ((orderStatus < 3 || orderStatus == 9) && !Utils.isResultListEmpty(dpRecommendDeals)) {
			recommendLayout.setVisibility(View.VISIBLE);
			adapter = new MyAdapter(dpRecommendDeals.getArray("List"));
			tableMore.setAdapter(adapter);
		}
	}

	/**
	 * A status query is sent only when none is in flight. After three sends (queryCount 0, 1 and
	 * 2), the next call gives up and renders status 1 without another request.
	 */
	private void queryOrderStatus() {
		if (queryOrderRequest == null) {
			if(queryCount > 2){
				updateView(1);
			}else{
				StringBuilder buffer = new StringBuilder();
				buffer.append("https://api.tuan.example/ordergn.bin?");
				buffer.append("orderid=").append(orderId);
				int cityId = city().id();
				if (cityId > 0) {
					buffer.append("&cityid=").append(cityId);
				}
				String token = accountService().token();
				if (token != null) {
					buffer.append("&token=").append(token);
				}
	            // Member-card flag and deal type are passed as ints, the flag as 1 or 0.
	            buffer.append("&ismembercard=").append(dpDeal.getBoolean("IsMemberCard") ? 1 : 0);
	            buffer.append("&dealtype=").append(dpDeal.getInt("DealType"));
				queryOrderRequest = mapiGet(this, buffer.toString(), CacheType.DISABLED);
				mapiService().exec(queryOrderRequest, this);
				// Counted only when a request is actually sent, so a call skipped by the in-flight
				// guard does not use up a retry.
				queryCount ++;
			}
			
		}
	}
	
	/**
	 * Sends a single recommendation request for this deal; lat and lng are added only when a
	 * location is known, and the network type is sent as wifi or mobile.
	 */
	private void querySuggestDeals() {
		if (suggestDealsRequest == null) {
			StringBuilder sb = new StringBuilder("https://api.tuan.example/");
			sb.append("recommenddealsgn.bin?");
			sb.append("cityid=").append(city().id());
			sb.append("&token=").append(accountService().token());
			sb.append("&dealid=").append(dpDeal.getInt("ID"));
			if(location() != null){
				sb.append("&lat=").append(location().latitude());
				sb.append("&lng=").append(location().longitude());
			}
			boolean isWiFi = DPUtils.isWIFIConnection(getActivity());
			if(isWiFi){
				sb.append("&network=wifi");
			}else{
				sb.append("&network=mobile");
			}
			// A new id per request; onRequestFinish and the row click statistics report it next to
			// the server's QueryID.
			requestId = UUID.randomUUID().toString();
			sb.append("&requestid=").append(requestId);

			suggestDealsRequest = mapiGet(this, sb.toString(), CacheType.DISABLED);
			mapiService().exec(suggestDealsRequest, this);
		}
	}
	
	@Override
	public void onRequestStart(MApiRequest req) {
		
	}

	@Override
	public void onRequestProgress(MApiRequest req, int count, int total) {
		
	}

	@Override
	public void onDestroy() {
		// Drops a pending re-poll so no status request is started after the fragment is destroyed.
		handler.removeMessages(1);
		super.onDestroy();
	}

	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		// Results that are not DPObjects are ignored on both paths.
		if (isDPObjectof(resp.result())) {
			DPObject data = (DPObject) resp.result();
			if (queryOrderRequest == req) {
				queryOrderRequest = null;
				
				dpOrder = data;
				// This local shadows the field; the field changes only when updateView runs.
				int orderStatus = data.getInt("Status");
				if (1 == orderStatus) { // 订单处理中，稍后重新查询
					// Status 1 means still processing: it re-polls after 1000 ms through the
					// handler instead of rendering, and queryOrderStatus enforces the
					// three-request limit.
					handler.sendEmptyMessageDelayed(1, 1000);
				} else {
					updateView(orderStatus);
					invalidateTitleBar();
				}
			} else if (suggestDealsRequest == req) {
				suggestDealsRequest = null;
				
				dpRecommendDeals = data;
				queryId = dpRecommendDeals.getString("QueryID");
				updateSuggestDealView();
				
				// event
				ArrayList<NameValuePair> kvs = new ArrayList<NameValuePair>();
				kvs.add(new BasicNameValuePair("queryid", queryId));
				kvs.add(new BasicNameValuePair("requestid", requestId));
				statisticsEvent("tuan5", "recommenddealsgn.bin", "", 0, kvs);
			}
		}
	}

	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		if (queryOrderRequest == req) {
			queryOrderRequest = null;
			// A failed status request is shown as "processing" at once, with no further retry.
			updateView(1);
		} else if(suggestDealsRequest == req){
			suggestDealsRequest = null;
		}
	}

	/**
	 * Message 1 is the only one used; it triggers the next status poll and is removed in
	 * onDestroy.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				queryOrderStatus();
				break;

			default:
				break;
			}
		}

	};

	/**
	 * Backs the recommendation table with the "List" array from the recommendation response.
	 */
	class MyAdapter extends BasicAdapter {
		private DPObject[] deals;

		public MyAdapter(DPObject[] dpDeals) {
			deals = dpDeals;
		}

		@Override
		public int getCount() {
			return deals.length;
		}

		@Override
		public Object getItem(int position) {
			return deals[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			DealListItem dealItem = null;
			Object item = getItem(position);
			if (isDPObjectof(item, "Deal")) {

				// Reuses convertView only when it is already a DealListItem; otherwise it inflates
				// a new row.
				dealItem = convertView instanceof DealListItem ? (DealListItem) convertView : null;
				if (dealItem == null) {
					dealItem = (DealListItem) LayoutInflater.from(getActivity()).inflate(R.layout.deal_list_item, parent, false);
				}
				dealItem.setDeal((DPObject) item, offsetLatitude, offsetLongitude, shouldShowImage, 1);
				dealItem.setClickable(true);
			}

			return dealItem;
		}
	}

	/**
	 * Appends the current time in milliseconds to the type, so "text" at time 1000 gives
	 * "text1000", giving each request a distinct transaction tag.
	 */
	private static String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Draws a phone number as an underlined blue link and, on tap, opens the dialer with the
	 * number filled in, without placing the call.
	 */
	class TelephoneClickableSpan extends ClickableSpan {
		private String phone;

		public TelephoneClickableSpan(String phone) {
			this.phone = phone;
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			super.updateDrawState(ds);
			ds.setUnderlineText(true);
			ds.setColor(Color.rgb(64, 128, 255));

		}
        
        @Override
		public void onClick(View widget) {
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + this.phone));
			startActivity(intent);
		}
	}
	
	/**
	 * The six share options in display order; each Type is the key that the showShareDialog click
	 * handler matches on.
	 */
	private DPObject[] getShareTypeList() {
		ArrayList<DPObject> list = new ArrayList<DPObject>();
		// 短信
		list.add(new DPObject().edit().putString("Type", "sms").putString("Name", "发送短信").generate());
		// 邮件
		list.add(new DPObject().edit().putString("Type", "mail").putString("Name", "发送邮件").generate());
		// 发送给微信好友
		list.add(new DPObject().edit().putString("Type", "wx").putString("Name", "发给微信好友").generate());
		// 分享到社交网站
		list.add(new DPObject().edit().putString("Type", "sns").putString("Name", "分享到社交网站").generate());
		// 分享到微信朋友圈
		list.add(new DPObject().edit().putString("Type", "wxq").putString("Name", "分享到微信朋友圈").generate());
		// 分享给QQ好友
		list.add(new DPObject().edit().putString("Type", "qq").putString("Name", "分享给QQ好友").generate());

		return list.toArray(new DPObject[0]);
	}
	
	/**
	 * Lists getShareTypeList in a dialog and runs the branch matching the chosen Type; each branch
	 * logs a share event afterwards.
	 */
	public AlertDialog showShareDialog() {
		final DPObject shareTypes[] = getShareTypeList();
		AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle("请选择您要分享的方式")
				.setAdapter(new ArrayAdapter(DPApplication.instance(), R.layout.simple_list_item_18, android.R.id.text1, shareTypes) {
					// The override makes the adapter show each option's Name instead of the
					// DPObject's string form.
					public java.lang.String getItem(int index) {
						return shareTypes[index].getString("Name");

					};
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String type = shareTypes[which].getString("Type");
						if ("sms".equalsIgnoreCase(type)) {
							try {
								Uri uri = Uri.parse("smsto:");
								Intent it = new Intent(Intent.ACTION_SENDTO, uri);
								it.putExtra("sms_body", "优惠团这单不错，我刚刚买了：仅售" + dpDeal.getDouble("Price") + "元，" + dpDeal.getString("ContentTitle")
										+ " 更多详情：http://shorturl.example/m/t" + dpDeal.getInt("ID"));
								startActivity(it);
								// 短信
								statisticsEvent("tuan", "tuan_success_share", "短信", 0);
							} catch (Exception e) {
								// The toast covers startActivity throwing, for example when no app
								// handles the smsto intent.
								Toast.makeText(DPApplication.instance(), "您的手机还未安装短信客户端", Toast.LENGTH_SHORT).show();
							}
						} else if ("mail".equalsIgnoreCase(type)) {
							try {
								Intent i = new Intent(Intent.ACTION_SEND);
								i.setType("message/rfc822");
								i.putExtra(Intent.EXTRA_SUBJECT, "我刚买了优惠团这单，推荐给你");
								i.putExtra(Intent.EXTRA_TEXT,
										"Hi,\n\n我觉得你会喜欢这单团购：\n\n" + dpDeal.getString("ShortTitle") + "\n\n" + dpDeal.getString("Title")
												+ "\n\nhttp://deals.example/deal/" + dpDeal.getInt("ID"));
								// A chooser lets the user pick among mail apps matching the
								// message/rfc822 type.
								startActivity(Intent.createChooser(i, "选择邮件程序"));

								// 邮件
								statisticsEvent("tuan", "tuan_success_share", "邮件", 0);
							} catch (Exception e) {
								Toast.makeText(DPApplication.instance(), "您的手机还未安装邮件客户端", Toast.LENGTH_SHORT).show();
							}
						} else if ("wx".equalsIgnoreCase(type) || "wxq".equalsIgnoreCase(type)) {
							// The statistics event is logged whether or not share2WX actually sent
							// anything.
							share2WX(type);
							String s = "wx".equalsIgnoreCase(type) ? "微信" : "朋友圈";
							statisticsEvent("tuan", "tuan_success_share", s, 0);
						} else if ("sns".equalsIgnoreCase(type)) {
							String snsbody = "我刚买了优惠团这单：" + dpDeal.getString("ShortTitle") + dpDeal.getString("Title");
							StringBuffer bf = new StringBuffer("dptuan://thirdshare");
							// Content and photo URL are URL-encoded because they are placed in the
							// query string of the thirdshare URI.
							bf.append("?content=").append(URLEncoder.encode(snsbody));
							bf.append("&type=").append(4);
							bf.append("&id=").append(dpDeal.getInt("ID"));
							if (!TextUtils.isEmpty(dpDeal.getString("BigPhoto"))) {
								bf.append("&extra=").append(URLEncoder.encode(dpDeal.getString("BigPhoto")));
							}
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bf.toString()));
							startActivity(intent);
							// 社交网站
							statisticsEvent("tuan", "tuan_success_share", "社交网站", 0);
						} else if ("qq".equalsIgnoreCase(type)) {
							Bundle bundle = new Bundle();
							String title = "我刚买：" + dpDeal.getString("ShortTitle");
							String description = dpDeal.getString("Title");
							bundle.putString("title", title);
							bundle.putString("imageUrl", dpDeal.getString("Photo"));
							bundle.putString("summary", description);
							bundle.putString("targetUrl", "http://deals.example/deal/" + dpDeal.getInt("ID"));
							DealShareUtils.share((DPActivity)DealBuyResultWithRecommendFragment.this.getActivity(), bundle, DealShareUtils.ShareType.QQFRIEND);
							// qq
							statisticsEvent("tuan", "tuan_success_share", "QQ", 0);
						}
					}
				}).create();
		dlg.show();
		return dlg;
	}
	
	/**
	 * Sends the deal as a web page card through the WeChat SDK. It returns false when support is
	 * missing, the API is null or building the message throws, and otherwise returns what sendReq
	 * reports. "wxq" targets the timeline, and support for that is checked specifically.
	 */
	private boolean share2WX(String type) {
		boolean result = false;
		boolean checkSupportFriends = "wxq".equalsIgnoreCase(type);
		boolean isSuuprtWX = SnsHelper.checkSupportWX(DPApplication.instance(), checkSupportFriends);
		if (!isSuuprtWX) {
			return false;
		}

		IWXAPI api = SnsHelper.getWeiXinApi(getActivity());
		if (api == null) {
			Toast.makeText(getActivity(), "微信服务出错，稍后再试", Toast.LENGTH_LONG).show();
			return false;
		}

		try {

			WXMediaMessage msg = new WXMediaMessage();
			msg.title = "我刚买了：" + dpDeal.getString("ShortTitle");
			String description = dpDeal.getString("Title");
			// Keeps only the text after the last "】" when that bracket is neither the first nor
			// the last character: "【Set】Buffet" becomes "Buffet".
			int index = description.lastIndexOf("】");
			if (index > 0 && index < description.length() - 1) {
				msg.description = description.substring(index + 1);
			} else {
				msg.description = description;
			}

			// 使用应用图标作为缩略图
			Bitmap defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
			// The launcher icon is scaled to 120x120 for the thumbnail; the source bitmap is
			// recycled since only the scaled copy is used.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(defaultBitmap, 120, 120, true);
			defaultBitmap.recycle();
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

			WXWebpageObject web = new WXWebpageObject();

			web.webpageUrl = "http://mobile.deals.example/weixin/deal/detail?showwxpaytitle=1&utm=tuanappshare&id=" + dpDeal.getInt("ID");

			msg.mediaObject = web;

			SendMessageToWX.Req req = new SendMessageToWX.Req();

			// Only "wxq" sets the timeline scene; other types keep the request's default scene.
			if (checkSupportFriends) {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			}

			req.transaction = buildTransaction("text");
			req.message = msg;
			result = api.sendReq(req);

		} catch (Exception e) {
			Toast.makeText(getActivity(), "发给微信好友失败，稍后再试", Toast.LENGTH_LONG).show();
		}

		return result;
	}
	
	/**
	 * The gift dialog offers just one option, timeline sharing.
	 */
	private DPObject[] getShareGiftTypeList() {
		ArrayList<DPObject> list = new ArrayList<DPObject>();
		// 分享到微信朋友圈
		list.add(new DPObject().edit().putString("Type", "wxq").putString("Name", "分享到微信朋友圈").generate());

		return list.toArray(new DPObject[0]);
	}
	
	/**
	 * Same dialog pattern as showShareDialog, but its content comes from the order's share data
	 * through shareGift2WX.
	 */
	private void showShareGiftDialog() {
		final DPObject shareTypes[] = getShareGiftTypeList();
		AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle("请选择您要分享的方式")
				.setAdapter(new ArrayAdapter(getActivity(), R.layout.simple_list_item_18, android.R.id.text1, shareTypes) {
					public java.lang.String getItem(int index) {
						return shareTypes[index].getString("Name");

					};
				}, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String type = shareTypes[which].getString("Type");
						if ("wx".equalsIgnoreCase(type) || "wxq".equalsIgnoreCase(type)) {
							shareGift2WX(type);
						}
					}
				}).create();
		dlg.show();
	}
	
	private void shareGift2WX(String type) {
		boolean checkSupportFriends = "wxq".equalsIgnoreCase(type);
		
		DPObject shareObj = null;
		// Uses the first "weixin" entry; when there is none, nothing is shared and nothing is
		// shown.
		DPObject shareList[] = dpOrder.getArray("ShareList");
		if (shareList != null) {
			for (int i = 0; i < shareList.length; i++) {
				if (shareList[i].getString("Type").equals("weixin")) {
					shareObj = shareList[i];
					break;
				}
			}
		}
		if (shareObj != null) {
			Bundle bundle = new Bundle();
			bundle.putString("title", shareObj.getString("ShareMsg"));
			bundle.putString("summary", shareObj.getString("ShareMsg"));
			bundle.putString("imageUrl", shareObj.getString("ShareImg"));
			bundle.putString("targetUrl", shareObj.getString("Url"));
			// ShareMsg serves as both title and summary; "wxq" maps to WXFRIENDS and other types
			// to WXFRIEND.
			DealShareUtils.share((DPActivity)getActivity(), bundle, checkSupportFriends ? ShareType.WXFRIENDS : ShareType.WXFRIEND);
		}
	}

	/**
	 * Makes each phone-like run in s clickable. For "call 021-12345678 now" it finds
	 * "021-12345678" and wraps it in a TelephoneClickableSpan. Empty or null input is returned as
	 * is.
	 */
	private CharSequence getStringMaskTelephone(String s) {
		CharSequence cs = s;
		if(!TextUtils.isEmpty(s)){
			int start = 0;
			int end = 0;
			SpannableStringBuilder ssb = new SpannableStringBuilder(s);
			
			matcher = telePattern.matcher(s);
			
			String telestr;
			while (matcher.find()) {
				telestr = matcher.group();
				// Searching from the end of the previous match keeps a repeated number from being
				// placed over an earlier occurrence.
				start = end + s.substring(end).indexOf(telestr);
				end = start + telestr.length();

				TelephoneClickableSpan clickableSpan = new TelephoneClickableSpan(s.substring(start, end));
				ssb.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			cs = ssb;
		}
		return cs;
	}
	
}
