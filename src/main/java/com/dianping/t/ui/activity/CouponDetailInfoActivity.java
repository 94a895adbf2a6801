/*
 * Shows one purchased coupon as a scrolling detail screen built from a coupon DPObject taken from
 * the launching intent or from restored state. setupView builds a header row (title, code, date
 * and status) and, when the coupon carries a related deal, a detail row. Both rows go into
 * viewList, and the inner Adapter serves them to a ListView. Binding the detail row triggers a
 * nearest-shop request, and button clicks trigger a refund-info request or the send-to-phone
 * dialog. All three requests report back to onRequestFinish/onRequestFailed, which tell them apart
 * by comparing against the request fields; a non-null field also means that request is still in
 * flight.
 */
package com.dianping.t.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.ui.fragment.CouponRefundFragment;
import com.dianping.t.ui.fragment.DealDetailMoreFragment;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.NearestShopInfo;
import com.dianping.util.Log;
import com.dianping.widget.NetworkImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is itself the click listener and the request handler, so header and detail buttons
 * and all three network requests route to this instance's onClick and onRequest* methods.
 */
public class CouponDetailInfoActivity extends BaseActivity implements View.OnClickListener, RequestHandler<MApiRequest, MApiResponse> {
	
	private static final String TAG = CouponDetailInfoActivity.class.getSimpleName();
	
	/**
	 * Shared formatter for the coupon's date label; month and day are printed without zero
	 * padding.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/M/d");
	
	/**
	 * dpCoupon is required for the screen to exist; the other three stay null until loaded, or
	 * when the coupon has no related deal.
	 */
	private DPObject dpCoupon, dpRefundInfo, dpNearestDealShop, dpRelativeDeal;
	private AlertDialog sendCouponDialog;
	private Button positiveButton;
	private EditText editPhone;
	/**
	 * Rows shown by the list, in order: the header row first, then the detail row only when a
	 * related deal exists.
	 */
	private ArrayList<View> viewList = new ArrayList<View>(4);  
    private View couponHeaderView, couponDetailItem, dealShops;
	private Adapter dealAdapter;
    private NearestShopInfo nearestShopInfo;
	
	/**
	 * Each field is non-null only while its request is in flight and is reset to null in both
	 * finish and failure callbacks, so a non-null value doubles as a busy guard.
	 */
	private MApiRequest mLoadRefundInfoRequest, sendCouponRequest, nearestDealShopReq;
	/**
	 * nearestDealShopLoaded prevents refetching after a successful nearest-shop response; latitude
	 * and longitude are captured when that request is built and reused when rendering the result.
	 */
	boolean nearestDealShopLoaded, isExpired, isUsed;
	double latitude, longitude;
	
	/**
	 * Serves prebuilt views straight from viewList and ignores convertView, so each position
	 * always returns its own view; every item is disabled, so rows are not selectable and only
	 * their inner views react to taps.
	 */
	private class Adapter extends BasicAdapter {

		@Override
		public int getCount() {
			return viewList.size();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}

		@Override
		public Object getItem(int position) {
			return viewList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // Each binding of the detail row calls loadNearestDealShop, which either renders the
		    // cached shop or starts the request at most once, so repeated binding while scrolling
		    // stays cheap.
		    View view = viewList.get(position);
		    if(view == couponDetailItem)
		        loadNearestDealShop();
			return view;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.coupon_detail_info);
		
		// Restored values take precedence over the intent, so refund info and the nearest shop
		// survive recreation without another request.
		if (savedInstanceState != null) {
			dpCoupon = savedInstanceState.getParcelable("coupon");
			dpRefundInfo = savedInstanceState.getParcelable("mRefundInfo");
			dpNearestDealShop = savedInstanceState.getParcelable("dpNearestDealShop");
			nearestDealShopLoaded = savedInstanceState.getBoolean("nearestDealShopLoaded");
		} else {
			dpCoupon = getIntent().getParcelableExtra("coupon");
		}
		
		// Nothing can be rendered without a coupon, so the activity finishes and setupView is
		// skipped.
		if (dpCoupon == null)
			finish();
		else {
			// The page view is recorded only on first creation, not when the activity is
			// recreated.
			if (savedInstanceState == null) {
				recordPageView("dptuan://coupondetail?couponid=" + dpCoupon.getInt("ID"));
			}
			
			setupView();
		}
	}
	
	private void setupView() {
		ListView listView = (ListView) findViewById(android.R.id.list);
		listView.setBackgroundResource(R.drawable.common_main_bg);
		
		View headerView = LayoutInflater.from(this).inflate(R.layout.coupon_list_detail_item, listView, false);
		couponHeaderView = headerView.findViewById(R.id.coupon_header_view);    
		NetworkImageView imageView = (NetworkImageView)headerView.findViewById(android.R.id.icon); 
		
		isExpired = dpCoupon.getBoolean("IsExpired");
		isUsed = dpCoupon.getBoolean("IsUsed");
		
		// Holds a color resource id, not a color: expired or used coupons get gray code text, all
		// others orange; it is resolved through getResources when the spans are built.
		int couponTextColor;
		
		if (isExpired || isUsed) {
		    couponTextColor = R.color.deal_light_gray;
		} else {
		    couponTextColor = R.color.light_orange;
			
		}
		
		TextView titleView = (TextView) headerView.findViewById(android.R.id.title);
		TextView leftTimeView = (TextView) headerView.findViewById(R.id.left_time);
		// Full-width colons become ASCII colons; the send-to-phone and shop-list handlers apply
		// the same replacement before cutting the title at its first ':'.
		titleView.setText(dpCoupon.getString("Title").replaceAll("：", ":"));
		
		String[] codes = parseCouponCode(dpCoupon.getObject("Code"));
		
		// parseCouponCode returns one or two strings: one uses the single-code layout, two use the
		// code-plus-password layout with both parts colored alike.
		if(codes.length == 1){
		    headerView.findViewById(R.id.coupon_layer).setVisibility(View.VISIBLE);
		    headerView.findViewById(R.id.ctrip_coupon).setVisibility(View.GONE);
		    SpannableString content = new SpannableString(Utils.formateCode(codes[0]));
	        content.setSpan(new ForegroundColorSpan(getResources().getColor(couponTextColor)),  
	                0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	        
	        ((TextView)headerView.findViewById(R.id.coupon_code)).setText(content);
		}else{
		    headerView.findViewById(R.id.coupon_layer).setVisibility(View.GONE);
            headerView.findViewById(R.id.ctrip_coupon).setVisibility(View.VISIBLE);
            
            SpannableString content = new SpannableString(Utils.formateCode(codes[0]));
            content.setSpan(new ForegroundColorSpan(getResources().getColor(couponTextColor)),  
                    0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView)headerView.findViewById(R.id.ctrip_coupon_code)).setText(content);
            
            SpannableString pwdContent = new SpannableString(Utils.formateCode(codes[1]));
            pwdContent.setSpan(new ForegroundColorSpan(getResources().getColor(couponTextColor)),  
                    0, pwdContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ((TextView)headerView.findViewById(R.id.ctrip_coupon_pwd)).setText(pwdContent);
		}
		
        
		// The same date is labelled as an expiry date or a use date, depending on the coupon's
		// state.
		Date date = new Date(dpCoupon.getTime("Date"));
		// Expired is checked before used, so a coupon flagged both ways shows the expired
		// indicator; only unused coupons get a working send-to-phone button.
		if (isExpired) {
		    headerView.findViewById(R.id.send_to_my_phone).setVisibility(View.GONE);
		    leftTimeView.setText(sdf.format(date) + "过期");
		    
			headerView.findViewById(R.id.coupon_indicator).setVisibility(View.VISIBLE);
			((ImageView) headerView.findViewById(R.id.coupon_indicator)).setBackgroundResource(R.drawable.coupon_indicator_expired);
		} else if (isUsed) {
		    headerView.findViewById(R.id.send_to_my_phone).setVisibility(View.GONE);
		    
		    leftTimeView.setText(sdf.format(date) + "使用");
			headerView.findViewById(R.id.coupon_indicator).setVisibility(View.VISIBLE);
			((ImageView) headerView.findViewById(R.id.coupon_indicator)).setBackgroundResource(R.drawable.coupon_indicator_used);
		} else {
			headerView.findViewById(R.id.send_to_my_phone).setOnClickListener(this);
			leftTimeView.setText(sdf.format(date) + "过期");
			
			headerView.findViewById(R.id.coupon_indicator).setVisibility(View.GONE);
		}
		
		// The related deal drives the header tap target, the header image and the whole detail
		// row; without it the list holds only the header.
		dpRelativeDeal = dpCoupon.getObject("RelativeDeal");
		if(dpRelativeDeal!= null){
		    headerView.findViewById(R.id.go_to_deal).setVisibility(View.VISIBLE);
		    
		    couponHeaderView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Opens the deal page with the deal object attached, then logs an event
                    // labelled with the coupon's expired, used or unused state.
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
                    i.putExtra("deal", dpRelativeDeal);
                    startActivity(i);
                    if(isExpired) statisticsEvent("coupon", "coupon_viewdeal", "已过期",0);
                    else if(isUsed) statisticsEvent("coupon", "coupon_viewdeal", "已使用",0);
                    else statisticsEvent("coupon", "coupon_viewdeal", "未使用",0);
                }
            });
		}
		    
		
		viewList.add(headerView);
						
		if(dpRelativeDeal != null){
            imageView.setImage(dpRelativeDeal.getString("Photo"));
		    couponDetailItem = LayoutInflater.from(this).inflate(R.layout.coupon_detail_item, listView, false);
		    nearestShopInfo = ((NearestShopInfo) couponDetailItem.findViewById(R.id.nearest_shop));
		    nearestShopInfo.setUsed(isUsed);
		    dealShops = couponDetailItem.findViewById(R.id.btn_deal_shop_layout);
		    dealShops.setOnClickListener(this);
		    // The shop-list entry starts hidden here.
		    dealShops.setVisibility(View.GONE);
		    
		    // ShopIDs is a comma-separated id list; for example "12,34,56" splits into 3 ids, so
		    // the label shows 3 shops, and the raw string plus the deal id are handed to
		    // nearestShopInfo.
		    String shopIds = dpRelativeDeal.getString("ShopIDs");
            int dealid = dpRelativeDeal.getInt("ID");
		    
            if(!TextUtils.isEmpty(shopIds)) {
                String[] sids = shopIds.split(",");
                ((TextView)dealShops.findViewById(R.id.deal_shops_num))
                    .setText(sids.length + "家商户  "); 
                nearestShopInfo.setShopIds(shopIds);
                nearestShopInfo.setDealid(dealid);
            }
            LinearLayout dealDetaiLayout = (LinearLayout)couponDetailItem.findViewById(R.id.deal_detail);

		    // Each Extra pair becomes a title/content line, using ID as the title and Name as the
		    // content; pairs with an empty Name are skipped, and Type 4 content is drawn in red.
		    if (dpRelativeDeal.getArray("Extra") != null && dpRelativeDeal.getArray("Extra").length > 0) {
		        DPObject[] dpExtraPairs = dpRelativeDeal.getArray("Extra");
		        for(DPObject pair : dpExtraPairs) {
		            if(pair != null && !TextUtils.isEmpty(pair.getString("Name"))) {
		                View view = LayoutInflater.from(this).inflate(R.layout.pair_layout, dealDetaiLayout, false);
		                ((TextView)view.findViewById(R.id.pair_title)).setText(pair.getString("ID").trim());
		                ((TextView)view.findViewById(R.id.pair_content)).setText(pair.getString("Name").trim());
		                if(pair.getInt("Type") == 4)
		                    ((TextView)view.findViewById(R.id.pair_content)).setTextColor(Color.RED);
		                dealDetaiLayout.addView(view);
		            }
		        }
		    }
		    
		    
		    ((Button)couponDetailItem.findViewById(R.id.more_about_deal)).setVisibility(View.GONE);
		    ((Button) couponDetailItem.findViewById(R.id.more_about_deal)).setOnClickListener(this);
		    
		    // Refund is offered only when the deal allows it and the coupon is unused, so an
		    // expired but unused coupon can still be refunded.
		    if(dpRelativeDeal != null && dpRelativeDeal.getBoolean("CanRefund") && !isUsed){
		        ((Button) couponDetailItem.findViewById(R.id.apply_for_refund)).setVisibility(View.VISIBLE);
		        ((Button) couponDetailItem.findViewById(R.id.apply_for_refund)).setOnClickListener(this);
		    }
		    
		    
		    viewList.add(couponDetailItem);
		}	
		
		// The adapter is attached only after viewList is complete, so the first layout already
		// sees every row.
		dealAdapter = new Adapter();
		listView.setAdapter(dealAdapter);
	}
	
	/**
	 * Three outcomes: render the cached shop if one exists, start a request if none is running and
	 * none has succeeded, otherwise do nothing.
	 */
	private void loadNearestDealShop() {
        if(dpNearestDealShop != null && nearestShopInfo != null) {
            if(nearestShopInfo.setDealShop(dpNearestDealShop, latitude, longitude, false))
                nearestShopInfo.setVisibility(View.VISIBLE);
        }else if (nearestDealShopReq == null && !nearestDealShopLoaded) {
            StringBuilder sb = new StringBuilder("https://api.coupons.example/");
            sb.append("bestshopgn.bin?");
            sb.append("receiptid=").append(dpCoupon.getInt("ID"));
            int cityId = city().id();
            String token = accountService().token();
            sb.append("&dealgroupid=").append(dpRelativeDeal.getInt("ID"));

            // The city id is sent only when positive, and the token only when the user has one.
            if (cityId > 0)
                sb.append("&cityid=").append(cityId);

            if (token != null)
                sb.append("&token=").append(token);
            
            // Coordinates are read at request time and stored in fields so the later render uses
            // the same position that was sent.
            if(location() != null ){
            	latitude = location().latitude();
            	longitude = location().longitude();
            }	
                

            // Coordinates are appended only when both are positive, so the default 0 from a
            // missing location leaves them out.
            if (latitude > 0 && longitude > 0) {
                sb.append("&lat=").append(latitude);
                sb.append("&lng=").append(longitude);
            }
            // Caching is disabled, so every request that gets through the guards goes to the
            // network.
            nearestDealShopReq = BasicMApiRequest.mapiGet(sb.toString(), CacheType.DISABLED);
            mapiService().exec(nearestDealShopReq, this);
        }
    }
    
	
	// Type 3 codes carry a code and a password separated by '*'
	private String[] parseCouponCode(DPObject codePair) {
 		
 		String[] ss;
 		if(codePair == null || codePair.getString("Name") == null){
 		    ss = new String[] { "" };
 		}else{
 		    int type = codePair.getInt("Type");
 		    String name = codePair.getString("Name");
 		    if (type != 3){	
 		        ss = new String[] { name };
 		    } else {
 		        int index = name.indexOf("*");
 		        if (index > -1) {
 		            String code = name.substring(0, index);
 		            String pwd = name.substring(index, name.length());
 		            if (pwd.length() > 1) {
 		                ss = new String[] { code, pwd.substring(1) };
 		            } else {
 		                ss = new String[] { code };
 		            }
 		        }else{
 		            ss = new String[] { name };
 		        }
 		    }
 		}
 		
 		
 		return ss;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	/**
	 * These keys must match the ones read in onCreate for the state to round-trip.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putParcelable("coupon", dpCoupon);
		outState.putParcelable("mRefundInfo", dpRefundInfo);
		outState.putParcelable("dpNearestDealShop", dpNearestDealShop);
		outState.putBoolean("nearestDealShopLoaded", nearestDealShopLoaded);
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.more_about_deal:
		    if(dpCoupon.getBoolean("IsUsed"))
		        statisticsEvent("order", "order_more", "已使用",0);
		    else
		        statisticsEvent("order", "order_more", "未使用",0);
		    // The more-detail page opens only when the deal has a non-empty DetailInfo array; the
		    // statistics event is logged either way.
		    if(dpRelativeDeal.getArray("DetailInfo") != null && dpRelativeDeal.getArray("DetailInfo").length > 0)
		        DealDetailMoreFragment.newInstance(this, dpCoupon, dpRelativeDeal);
			break;
		

		case R.id.apply_for_refund:
			// Cached refund info opens the refund fragment at once; otherwise it is loaded first,
			// and onRequestFinish opens the fragment when the response arrives.
			if (dpRefundInfo != null) {
				if (dpCoupon.getBoolean("IsExpired"))
				    statisticsEvent("coupon", "coupon_torefund", "已过期", 0);
                else
                    statisticsEvent("coupon", "coupon_torefund", "未使用", 0);
				CouponRefundFragment.newIntance(this, dpCoupon, dpRefundInfo);
			} else {
				loadRefundInfo();
			}
			break;

		case R.id.send_to_my_phone:
		    Intent sendCouponIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://sendcoupon"));
		    String shopName = dpCoupon.getString("Title").replaceAll("：", ":");
            // The shop title is the text before the first colon; indexOf must be greater than 0,
            // so a title starting with a colon is kept whole.
            if(shopName.indexOf(":") > 0) {
                shopName = shopName.substring(0, shopName.indexOf(":"));
            }
            sendCouponIntent.putExtra("shoptitle", shopName); 
            if (dpRelativeDeal != null) {
                sendCouponIntent.putExtra("ids", dpRelativeDeal.getString("ShopIDs"));
                sendCouponIntent.putExtra("dealid", dpRelativeDeal.getInt("ID"));
            }
            sendCouponIntent.putExtra("coupon", dpCoupon);
            showSendCouponDialog();
            statisticsEvent("coupon", "coupon_tosend", "",0);
            break;
		case R.id.btn_deal_shop_layout:
		    // Several ids open a shop-list page with the ids and deal id in the URI, and a single
		    // id opens that shop's page; with no ids nothing opens, but the statistics event is
		    // still logged.
		    String shopIds = dpRelativeDeal.getString("ShopIDs");
            int dealid = dpRelativeDeal.getInt("ID");

            if (!TextUtils.isEmpty(shopIds)) {
                if (shopIds.contains(",")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(shoplink + shopIds + "&dealid=" + dealid));
                    String shoptitle = dpCoupon.getString("Title").replaceAll("：", ":");
                    if (shoptitle.indexOf(":") > 0) {
                        shoptitle = shoptitle.substring(0, shoptitle.indexOf(":"));
                    }
                    intent.putExtra("shoptitle", shoptitle);
                    startActivity(intent);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://shopinfo?shopId=" + shopIds));
                    startActivity(i);
                }
            }
            if (isExpired)
                statisticsEvent("coupon", "coupon_shoplist", "已过期", 0);
            else if (isUsed)
                statisticsEvent("coupon", "coupon_shoplist", "已使用", 0);
            else
                statisticsEvent("coupon", "coupon_shoplist", "未使用", 0);
		    break;
		}
	}
	
	/**
	 * The comma-separated ids and a dealid parameter are appended to this prefix for the
	 * multi-shop list.
	 */
	private String shoplink = "dptuan://shopidlist?ids=";
	
	/**
	 * A second tap while the request is running only logs and returns; the progress dialog lets
	 * the user cancel through onProgressDialogCancel.
	 */
	private void loadRefundInfo() {
		if (mLoadRefundInfoRequest != null) {
			Log.i(TAG, "mLoadRefundInfoRequest is running");
			return;
		}
		
		mLoadRefundInfoRequest = BasicMApiRequest.mapiPost("https://api.coupons.example/refundgn.bin", "token",
		        getAccount().token(), "orderid", "" + dpCoupon.getInt("OrderId"));
		mapiService().exec(mLoadRefundInfoRequest, this);
		showProgressDialog("正在获取退款信息...");
	}
	
	/**
	 * Guarded the same way as the refund request; the keyboard is hidden so the progress dialog
	 * and the result toast are not covered.
	 */
	private void sendCoupon(String phone) {
		if (sendCouponRequest != null) {
			Log.i(TAG, "sendCouponRequest is running");
			return;
		}
		
		sendCouponRequest = BasicMApiRequest.mapiPost("https://api.coupons.example/sendgroupongn.bin", "token",
		        accountService().token(), "phone", phone, "callid", callId, "couponid", "" + dpCoupon.getInt("ID"));
		mapiService().exec(sendCouponRequest, this);
		showProgressDialog("正在发送...");
		
		Utils.hideKeyboard(editPhone);
		
		statisticsEvent("coupon", "coupon_send", "",0);
	}
	
	/**
	 * Aborts the refund request if one is pending, otherwise the send request; the nearest-shop
	 * request shows no progress dialog and is left running.
	 */
	@Override
	protected void onProgressDialogCancel() {
		if (mLoadRefundInfoRequest != null) {
			mapiService().abort(mLoadRefundInfoRequest, this, true);
			mLoadRefundInfoRequest = null;
		} else if (sendCouponRequest != null) {
			mapiService().abort(sendCouponRequest, this, true);
			sendCouponRequest = null;
		}
	}
	
	@Override
	public void onRequestStart(MApiRequest req) {
	}

    @Override
	public void onRequestProgress(MApiRequest req, int count, int total) {
	}

	/**
	 * The finished request is matched by reference, and its field is cleared before the result is
	 * handled so a new request of that kind can start; exceptions from reading the result are
	 * caught and shown as a generic failure toast.
	 */
	@Override
	public void onRequestFinish(MApiRequest req, MApiResponse resp) {
		dismissProgressDialog();
		
		
		
		DPObject dpObject = (DPObject)resp.result();

		try {
			if (sendCouponRequest == req) {
				sendCouponRequest = null;
				
				Toast.makeText(this, dpObject.getString("Content"), Toast.LENGTH_SHORT).show();
			} else if (mLoadRefundInfoRequest == req) {
				mLoadRefundInfoRequest = null;

				dpRefundInfo = dpObject;
	
				
				if (dpCoupon.getBoolean("IsExpired"))
				    statisticsEvent("order", "order_torefund", "已过期", 0);
                else
                    statisticsEvent("order", "order_torefund", "未使用", 0);
				
				CouponRefundFragment.newIntance(this, dpCoupon, dpRefundInfo);
			} else if (nearestDealShopReq == req) {
			    nearestDealShopReq = null;
			    nearestDealShopLoaded = true;
			    dpNearestDealShop = (DPObject) resp.result();
	            
                dealAdapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Log.e(TAG, e.getLocalizedMessage());
			Toast.makeText(this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The nearest-shop flag stays false on failure, so the next binding of the detail row sends
	 * the request again.
	 */
	@Override
	public void onRequestFailed(MApiRequest req, MApiResponse resp) {
		dismissProgressDialog();
		
		SimpleMsg simpleMsg = resp.message();
		
		if (sendCouponRequest == req) {
			sendCouponRequest = null;

			Toast.makeText(this, simpleMsg.content(), Toast.LENGTH_SHORT).show();
		} else if (mLoadRefundInfoRequest == req) {
			mLoadRefundInfoRequest = null;
			
			showMessageDialog(simpleMsg);
		} else if (nearestDealShopReq == req) {
            nearestDealShopReq = null;

            Toast.makeText(this, simpleMsg.content(), Toast.LENGTH_SHORT).show();
        }
	}
	
	/**
	 * The dialog and its phone field are built once and reused; the last saved number is prefilled
	 * and selected so typing replaces it.
	 */
	private void showSendCouponDialog() {
		if (sendCouponDialog == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请输入手机号码");
			
			if (editPhone == null) {
			    editPhone = (EditText) LayoutInflater.from(this).inflate(R.layout.phone_edittext, null, false);
			}
			
			String lastPhoneNo = preferences(this).getString("lastPhoneNo", null);
			if (lastPhoneNo != null) {
				editPhone.setText(lastPhoneNo);
				editPhone.selectAll();
			}
			
			builder.setView(editPhone);
			
			builder.setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String phoneNo = editPhone.getText().toString();
					
					// Only numbers longer than 10 characters are remembered, and OK is enabled
					// only at exactly 11 characters, so in practice saved numbers are 11 long.
					if (phoneNo.length() > 10) {
						preferences().edit().putString("lastPhoneNo", phoneNo).commit();
					}
					
					sendCoupon(phoneNo);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			
			sendCouponDialog = builder.create();
		}
		
		// Dismissing first makes show() start from a fresh state when the dialog is already
		// visible.
		if (sendCouponDialog.isShowing())
			sendCouponDialog.dismiss();
		
		sendCouponDialog.show();
		
		// The dialog's buttons exist only after show(), so the positive button is fetched here and
		// cached.
		if (positiveButton == null)
			positiveButton = sendCouponDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// Sets the initial OK state from the prefilled text before any typing happens.
		if (editPhone.getText().toString().length() == 11) {
			positiveButton.setEnabled(true);
		} else {
			positiveButton.setEnabled(false);
		}
		
		editPhone.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Keeps OK enabled only while the field holds exactly 11 characters.
				if (s.toString().length() == 11)
					positiveButton.setEnabled(true);
				else
					positiveButton.setEnabled(false);
			}
		});
	}
}
