/*
 * Shows one group-buy deal as a scrolling list of three prebuilt rows under a pull-down photo
 * header, and drives buying, favoriting, start reminders and sharing from that screen. onCreate
 * takes the deal id and an optional deal object from saved state or the launching intent, builds
 * every view in setupView, paints what it already has with updateViews, and fetches the full deal
 * through loadDealInfo unless a restored copy was already retrieved. All network calls go to
 * mapiService with this activity as handler; onRequestFinish and onRequestFailed tell responses
 * apart by identity against the request fields, which also serve as in-flight guards and are reset
 * to null when a call ends. updateViews repaints every row from a deal and then replays any action
 * that a login prompt interrupted, as recorded in op_flag. The detail row lazily requests nearest
 * shop, other deals and review info each time the adapter renders it, and binds the results on the
 * next render.
 */
package com.dianping.t.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.accountservice.AccountService;
import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.ui.fragment.BindPhoneFragment;
import com.dianping.t.ui.fragment.DealDetailMoreFragment;
import com.dianping.t.ui.fragment.DealSelectListFragment;
import com.dianping.t.util.DealShareUtils;
import com.dianping.t.util.SnsHelper;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.DealReviewInfo;
import com.dianping.t.widget.NearestShopInfo;
import com.dianping.t.widget.NetworkThumbView;
import com.dianping.t.widget.PullToShowHeadListView;
import com.dianping.t.wxapi.Util;
import com.dianping.util.Log;
import com.dianping.widget.FlipPager;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 团购详情界面
 */
@SuppressLint("NewApi")
public class DealDetailInfoActivity extends BaseActivity implements OnClickListener, RequestHandler<MApiRequest, MApiResponse>,
        DealDetailMoreFragment.OnBuyListener, BindPhoneFragment.OnPhoneBindListener {
    /**
     * Tag used for every Log call in this activity.
     */
    private static final String TAG = DealDetailInfoActivity.class.getSimpleName();

    /**
     * Request code for the social-share screen opened from the share dialog; onActivityResult
     * reloads the deal only when that screen returns REQUEST_RESULT_REFRESH.
     */
    private static final int REQUEST_CODE_SHARE = 65441;

    /**
     * Result code compared against resultCode only for REQUEST_CODE_SHARE; when it matches,
     * retrieved is reset and the deal is fetched again.
     */
    public static final int REQUEST_RESULT_REFRESH = 65442;
    /**
     * Request code for the reminder-editing screen; result codes 2, 3 and 4 from it update
     * remindStatus and the reminder label in onActivityResult.
     */
    public static final int REQUEST_CODE_REMIND = 65443;

    /**
     * Drops trailing zeros and keeps at most three decimals, so a price of 39.0 prints as 39 and
     * 12.5 prints as 12.5; the ￥ sign is prefixed separately.
     */
    private static final DecimalFormat PRICE_DF = new DecimalFormat("#.###");
    /**
     * Formats the start and end times that updateViews writes into the left-time label.
     */
    private static final DateFormat DF = new SimpleDateFormat("yy年MM月dd日 HH:mm");
    private static final String RMB = "￥";
    
	/**
	 * Fallback returned by buyLink() when neither the intent nor saved state supplied a buy link.
	 */
	private static final String DEFAULT_BUY_LINK = "https://m.tuan.example/checkout/#?cityid=!&agent=!&version=*&screen=!&token=!&tag=checkout";
	/**
	 * Fallback returned by selectLink() when no select link arrived through the intent or saved
	 * state.
	 */
	private static final String DEFAULT_SELECT_LINK = "https://m.tuan.example/dealselect/#?cityid=!&agent=!&version=*&screen=!&token=!&tag=dealselect";

    private PullToShowHeadListView listView;
    private DealAdapter dealAdapter;

    private View headerView;
    private FlipPager dealImageFlipper;
    /**
     * The rows DealAdapter serves, filled once in setupView in the order buy bar, description,
     * detail block; the position in this list is the row position in the ListView.
     */
    private ArrayList<View> viewList = new ArrayList<View>(4);
    /**
     * Photo URLs shown by the header flipper; it stays empty until the header is first pulled
     * open, is saved across recreation, and while empty the flipper shows a single loading page.
     */
    private ArrayList<String> dealImageList = new ArrayList<String>(4);

    /**
     * Copy of the buy bar that sits in the activity layout above the list; the scroll listener
     * shows it once the in-list buy row has scrolled away.
     */
    private View floatBuyItemView;
    private TextView floatPriceView;
    private TextView floatOriginalPriceView;
    private Button floatBtnBuy;

    /**
     * In-list buy bar, always row 0; it carries the same prices and button state as the floating
     * bar, and both buttons share the btn_buy id.
     */
    private View buyItem;
    private TextView priceView;
    private TextView originalPriceView;
    private Button btnBuy;

    private View dealDescriptionItem;
    private TextView dealTitleView;
    private TextView dealDescriptionView;
    private TextView leftTimeView;
    private TextView buyDealNumView;

    private View dealDetailItem;
    private View newDealRemindView;
    private LinearLayout dealDetaiLayout;
    private NearestShopInfo nearestShopInfo;
    private DealReviewInfo dealReviewInfo;
    private Button moreDetail;
    private View dealShops;

    /**
     * Main deal request; non-null only while in flight, and onProgressDialogCancel finishes the
     * activity if it is still set when the user cancels the progress dialog.
     */
    private MApiRequest request;
    /**
     * Reminder add/delete request; remindSetting sends nothing new while this is non-null, and
     * both response handlers clear it.
     */
    private MApiRequest remindRequest;
    private MApiRequest favoriteReq;
    private MApiRequest unfavoriteReq;
    /**
     * Side requests for the detail row; each is non-null only while in flight, so getView can run
     * repeatedly without sending duplicates.
     */
    private MApiRequest nearestDealShopReq;
    private MApiRequest otherDealsReq;
    private MApiRequest dealReviewInfoRequest;

    /**
     * Set after a successful side response, even an empty one, so that result is not requested
     * again; a failure leaves the flag false and the next render of the detail row retries.
     */
    boolean nearestDealShopLoaded;
    boolean otherDealsLoaded;
    private boolean dealReviewInfoLoaded;

    /**
     * True once the main request has finished, whether it returned data or an error; onCreate
     * skips the fetch when it was restored as true, and login, a share refresh and a favorite
     * response with flag 0 reset it to false.
     */
    private boolean retrieved;

    private DPObject dpDeal;
    /**
     * Kept as a string because it may come from a string extra, an int extra or a URI query
     * parameter; once a deal object is present it is rewritten from the deal's ID.
     */
    private String dealId;
    private DPObject dpNearestDealShop;
    private DPObject[] dpOtherDeals;
    private DPObject dpDealReviewInfo;

    /**
     * Last location read by the nearest-shop or other-deals request builders; the pair is appended
     * to those queries only when both values are above zero, and is also passed to nearestShopInfo
     * when binding.
     */
    double longitude;
    double latitude;
    /**
     * Prefix for the multi-shop list link; onClick appends the comma-separated shop ids and the
     * deal id.
     */
    private String shoplink = "dptuan://shopidlist?ids=";
    /**
     * Favorite state; it picks the on or off menu resource in onCreateOptionsMenu and decides
     * whether favorit sends an add or a delete request.
     */
    private boolean isInterested;

    /**
     * Share chooser, built on the first showShareListDialog call and reused on later calls.
     */
    private AlertDialog dialog;

    /**
     * Reminder state taken from the deal's TuanRemindStatus or the server's Flag: 1 hides the
     * reminder row, 2 and 3 show the add label, 4 shows the cancel label, and 3 opens the editing
     * screen instead of sending a request.
     */
    private int remindStatus;

    private Typeface aispecTypeFace;
    
    /**
     * Pending action to replay after login: -1 none, 1 buy, 2 favorite, 3 reminder. Each entry
     * point sets it before starting login, onLogin refetches the deal, and updateViews replays the
     * action when the fresh deal arrives.
     */
    private int op_flag = -1;
    
    /**
     * Links passed in by the launching intent and carried through saved state; null means the
     * caller supplied none.
     */
    private String buyLink;
    private String selectLink;
    private String detailLink;
    
    // 更多详情
    private DealDetailMoreFragment dealDetailMoreFragment;
    private String utm;
    
    /**
     * Gives back the intent-supplied buy link, or DEFAULT_BUY_LINK when it is null.
     */
    public String buyLink(){
    	if(buyLink == null){
    		return DEFAULT_BUY_LINK;
    	}
    	return buyLink;
    }
    
    /**
     * Gives back the intent-supplied select link, or DEFAULT_SELECT_LINK when it is null.
     */
    public String selectLink(){
    	if(selectLink == null){
    		return DEFAULT_SELECT_LINK;
    	}
    	return selectLink;
    }
    
    /**
     * Returns the detail link as passed in; unlike the other two links it has no default and may
     * be null.
     */
    public String detailLink(){
    	return detailLink;
    }

    /**
     * Picks state from the saved bundle when recreating, otherwise from the intent, then builds
     * views and paints or fetches the deal. With neither a deal id nor a deal object there is
     * nothing to show, so the activity finishes.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            dealId = savedInstanceState.getString("dealId");
            dpDeal = savedInstanceState.getParcelable("mDeal");
            if (dpDeal != null) {
                // retrieved is restored only together with a deal, so a bundle without a deal
                // leaves it false and forces a fresh fetch.
                retrieved = savedInstanceState.getBoolean("retrieved");
                isInterested = dpDeal.getBoolean("Isterested");
                remindStatus = dpDeal.getInt("TuanRemindStatus");
            }
            dpNearestDealShop = savedInstanceState.getParcelable("dpNearestDealShop");
            nearestDealShopLoaded = savedInstanceState.getBoolean("nearestDealShopLoaded");
            ArrayList<DPObject> otherDealList = savedInstanceState.getParcelableArrayList("dpOtherDeals");
            // The saved list is turned back into an array; a missing list stays null so
            // loadOtherDeals can request again if otherDealsLoaded is still false.
            dpOtherDeals = otherDealList == null ? null : otherDealList.toArray(new DPObject[otherDealList.size()]);
            otherDealsLoaded = savedInstanceState.getBoolean("otherDealsLoaded");
            buyLink = savedInstanceState.getString("buyLink");
            selectLink = savedInstanceState.getString("selectLink");
            detailLink = savedInstanceState.getString("detailLink");
            utm = savedInstanceState.getString("utm");
            ArrayList<String> savedImages = savedInstanceState.getStringArrayList("dealImageList");
            if (savedImages != null) {
                dealImageList.addAll(savedImages);
            }
        } else {
            // The id may arrive as a string or an int extra; if the string extra is empty the int
            // extra is read with default 0, which turns into "0".
            dealId = getIntent().getStringExtra("id");
            if (TextUtils.isEmpty(dealId)) {
                dealId = "" + getIntent().getIntExtra("id", 0);
            }
            // "0" means neither extra held an id, so the id query parameter of the intent's data
            // URI is tried; for data ending in ?id=123 dealId becomes "123", and without data it
            // stays null.
            if ("0".equals(dealId)) {
                dealId = null;
                Uri data = getIntent().getData();
                if (data != null) {
                    dealId = data.getQueryParameter("id");
                }
            }
            // A deal object passed in lets the screen paint at once instead of waiting for the
            // network.
            dpDeal = getIntent().getParcelableExtra("deal");
            if (dpDeal != null) {
                isInterested = dpDeal.getBoolean("Isterested");
                remindStatus = dpDeal.getInt("TuanRemindStatus");
            }
            buyLink = getIntent().getStringExtra("buyLink");
            selectLink = getIntent().getStringExtra("selectLink");
            detailLink = getIntent().getStringExtra("detailLink");
            utm = getIntent().getStringExtra("utm");
        }
        
        aispecTypeFace = Typeface.createFromAsset(getAssets(), "fonts/aispec.ttf");

        // setupView must run before updateViews, which writes into the views it creates.
        setupView();

        if (TextUtils.isEmpty(dealId) && dpDeal == null) {
            Log.e(TAG, "mDeal == null && preDealId < 0");
            finish();
        } else {
            if (dpDeal != null) {
                updateViews(dpDeal);
                // The id is taken from the deal itself so every later request uses it, e.g. ID
                // 5012 gives "5012", replacing whatever the intent carried.
                dealId = "" + dpDeal.getInt("ID");
            }

            // A fresh launch always fetches, even when a deal object was passed in, so the painted
            // data is replaced with the server's current copy.
            if (!retrieved) {
                loadDealInfo();
            }
        }
    }

    /**
     * Keys written here must match those read in onCreate; dpOtherDeals is written only when
     * non-null because it is copied into a list.
     */
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("mDeal", dpDeal);
        outState.putString("dealId", dealId);
        outState.putBoolean("retrieved", retrieved);
        outState.putStringArrayList("dealImageList", dealImageList);
        outState.putParcelable("dpNearestDealShop", dpNearestDealShop);
        outState.putBoolean("nearestDealShopLoaded", nearestDealShopLoaded);
        if (dpOtherDeals != null) {
            outState.putParcelableArrayList("dpOtherDeals", new ArrayList<DPObject>(Arrays.asList(dpOtherDeals)));
        }
        outState.putBoolean("otherDealsLoaded", otherDealsLoaded);
        outState.putString("buyLink", buyLink);
        outState.putString("selectLink", selectLink);
        outState.putString("detailLink", detailLink);
        outState.putString("utm", utm);
        super.onSaveInstanceState(outState);
    };

    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Inflates the header and the three rows, wires click and scroll listeners, and attaches the
     * adapter; the order of the viewList.add calls fixes the row order.
     */
    public void setupView() {
        setContentView(R.layout.deal_detail_info);
        listView = (PullToShowHeadListView) findViewById(android.R.id.list);
        listView.setHeaderDividersEnabled(false);
        listView.setDividerHeight(0);
        // Touches on the list are forwarded to the image flipper so header images react to
        // gestures made through the list; the flipper's return value decides whether the list
        // treats the event as consumed.
        listView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return dealImageFlipper.onTouchEvent(event);
            }
        });
        listView.setOnListViewScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // When row 0 is visible the in-list buy bar is shown and the floating one hidden;
                // otherwise the reverse. INVISIBLE rather than GONE keeps the row's height so the
                // list does not jump.
                if (firstVisibleItem == 0) {
                    floatBuyItemView.setVisibility(View.GONE);
                    buyItem.setVisibility(View.VISIBLE);
                } else {
                    floatBuyItemView.setVisibility(View.VISIBLE);
                    buyItem.setVisibility(View.INVISIBLE);
                }
            }
        });
        // Inflated with the list as parent only to get layout params; the view is not attached
        // here but handed to setHeadView.
        headerView = LayoutInflater.from(this).inflate(R.layout.deal_image_header_view, listView, false);
        dealImageFlipper = (FlipPager) headerView.findViewById(R.id.image_flipper);
        // Header height is 5/8 of the screen width, e.g. 1080 px wide gives 675 px.
        dealImageFlipper.getLayoutParams().height = getResources().getDisplayMetrics().widthPixels * 5 / 8;
        dealImageFlipper.setAdapter(new DealImageAdapter());
        dealImageFlipper.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A detector is built for each touch; its onScroll reports true while the vertical
                // step is under 40 dp and otherwise falls back to the default listener, which
                // returns false, so mostly horizontal drags stay with the flipper.
                return new GestureDetector(DealDetailInfoActivity.this, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                        // 解决Deal ImageFlipper与ListView滑动Touch冲突问题
                        return Math.abs(distanceY) < Utils.dip2px(DealDetailInfoActivity.this, 40) || super.onScroll(e1, e2, distanceX, distanceY);
                    }
                }).onTouchEvent(event);
            }
        });
        listView.setHeadView(headerView, Utils.shouldImageInMobileNewwork(this));

        // The floating bar starts hidden and only appears through the scroll listener.
        floatBuyItemView = findViewById(R.id.deal_buy_item);
        floatBuyItemView.setVisibility(View.GONE);
        floatPriceView = (TextView) floatBuyItemView.findViewById(R.id.price);
        floatOriginalPriceView = (TextView) floatBuyItemView.findViewById(R.id.original_price);
        floatBtnBuy = (Button) floatBuyItemView.findViewById(R.id.btn_buy);
        floatBtnBuy.setOnClickListener(this);

        buyItem = LayoutInflater.from(this).inflate(R.layout.deal_buy_item, listView, false);
        priceView = (TextView) buyItem.findViewById(R.id.price);
        originalPriceView = (TextView) buyItem.findViewById(R.id.original_price);
        btnBuy = (Button) buyItem.findViewById(R.id.btn_buy);
        btnBuy.setOnClickListener(this);
        viewList.add(buyItem);

        dealDescriptionItem = LayoutInflater.from(this).inflate(R.layout.deal_description_item, listView, false);
        dealTitleView = (TextView) dealDescriptionItem.findViewById(android.R.id.title);
        dealDescriptionView = (TextView) dealDescriptionItem.findViewById(R.id.description);
        leftTimeView = (TextView) dealDescriptionItem.findViewById(R.id.left_time);
        buyDealNumView = (TextView) dealDescriptionItem.findViewById(R.id.buy_deal_num);
        viewList.add(dealDescriptionItem);

        dealDetailItem = LayoutInflater.from(this).inflate(R.layout.deal_detail_item, listView, false);
        nearestShopInfo = ((NearestShopInfo) dealDetailItem.findViewById(R.id.nearest_shop));

        // 团购评价信息，评论条数
        dealReviewInfo = ((DealReviewInfo) dealDetailItem.findViewById(R.id.deal_review_info));
        // Both the more-ratings control and the whole review block go to onClick, which opens the
        // review list for dealId.
        dealReviewInfo.findViewById(R.id.more_rate).setOnClickListener(this);
        dealReviewInfo.findViewById(R.id.review_info_layer).setOnClickListener(this);

        dealDetaiLayout = (LinearLayout) dealDetailItem.findViewById(R.id.deal_detail);

        dealShops = dealDetailItem.findViewById(R.id.btn_deal_shop_layout);
        dealShops.setOnClickListener(this);

        moreDetail = (Button) dealDetailItem.findViewById(R.id.more_about_deal);
        moreDetail.setOnClickListener(this);

        newDealRemindView = dealDetailItem.findViewById(R.id.new_deal_remind);
        newDealRemindView.setOnClickListener(this);

        viewList.add(dealDetailItem);

        // DealAdapter serves the prebuilt rows from viewList; its getView also drives the lazy
        // side loads.
        dealAdapter = new DealAdapter();
        listView.setAdapter(dealAdapter);
    }

    /**
     * Logged-out users get op_flag 1 and a login prompt; after login the deal is refetched and
     * updateViews calls buy again if the button is still enabled. Logged-in users clear the flag,
     * and a locked account stops here via checkIsLocked.
     */
    public void buy() {
        if (!isLogined()) {
        	op_flag = 1;
            accountService().login(this);
        } else {
        	op_flag = -1;
            if (dpDeal != null && !checkIsLocked()) {
                // More than one entry in DealSelectList opens the option picker, e.g. 3 options;
                // null, empty or a single option goes straight to order creation.
                if(dpDeal.getArray("DealSelectList") != null && dpDeal.getArray("DealSelectList").length > 1){
                	DealSelectListFragment.newInstance(this, dpDeal);
                	
                }else{
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://createorder"));
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("deal", dpDeal);
                    startActivityForResult(i, 1);
                }
            }
        }
    }

    /**
     * For a logged-in locked account, shows a non-cancelable dialog whose only button finishes the
     * activity, and returns true so the caller stops; otherwise returns false with no side effect.
     */
    private boolean checkIsLocked() {
        if (isLogined() && getAccount().isLocked()) {
            new AlertDialog.Builder(this).setTitle("提示").setMessage("您的账户存在异常已被锁定，请联系客服为您解除锁定。").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();

                }
            }).setCancelable(false).show();
            return true;
        }
        return false;
    }


    /**
     * Repaints every row from the given deal and updates the menu. A null deal or ID 0 returns
     * early with nothing changed. updateBuyButton reads the field dpDeal rather than this
     * argument, so callers assign dpDeal before calling.
     */
    public void updateViews(final DPObject deal) {
        if (deal == null || deal.getInt("ID") == 0) {
            return;
        }

        // Both buttons are re-enabled first so a deal that became buyable on reload does not keep
        // a state disabled by an earlier pass; updateBuyButton then disables them again if needed.
        btnBuy.setEnabled(true);
        floatBtnBuy.setEnabled(true);

        priceView.setText("");
        originalPriceView.setText("");

        floatPriceView.setText("");
        floatOriginalPriceView.setText("");

        // e.g. Price 39.9 gives ￥39.9; the same spannable is set on both buy bars.
        SpannableString priceSp = new SpannableString(RMB + PRICE_DF.format(deal.getDouble("Price")));
        priceView.setText(priceSp);
        floatPriceView.setText(priceSp);

        SpannableString orginalPriceSp = new SpannableString(RMB + PRICE_DF.format(deal.getDouble("OriginalPrice")));
        // The strike-through covers the whole original price string, ￥ sign included.
        orginalPriceSp.setSpan(new StrikethroughSpan(), 0, orginalPriceSp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        originalPriceView.setText(orginalPriceSp);
        floatOriginalPriceView.setText(orginalPriceSp);

        dealShops.setVisibility(View.GONE);
        if (!(TextUtils.isEmpty(deal.getString("ShopIDs")))) {
            // The shop count is the number of comma-separated ids, e.g. "11,12,13" shows 3; the
            // raw id string and deal id also go to nearestShopInfo.
            String[] sids = deal.getString("ShopIDs").split(",");
            ((TextView) dealShops.findViewById(R.id.deal_shops_num)).setText(sids.length + "家商户");
            if (nearestShopInfo != null) {
                nearestShopInfo.setShopIds(deal.getString("ShopIDs"));
                nearestShopInfo.setDealid(deal.getInt("ID"));
            }
        }

        // The reminder row is made visible by default and then adjusted by status; values other
        // than 1 to 4 leave it visible with its current label.
        moreDetail.setVisibility(View.VISIBLE);
        newDealRemindView.setVisibility(View.VISIBLE);

        remindStatus = deal.getInt("TuanRemindStatus");
        if (remindStatus == 1) {
            newDealRemindView.setVisibility(View.GONE);
        } else if (remindStatus == 2 || remindStatus == 3) {
            newDealRemindView.setVisibility(View.VISIBLE);
            ((TextView) newDealRemindView.findViewById(R.id.new_deal_remind_tip)).setText("添加");
        } else {
            if (remindStatus == 4) {
                newDealRemindView.setVisibility(View.VISIBLE);
                ((TextView) newDealRemindView.findViewById(R.id.new_deal_remind_tip)).setText("取消");
            }
        }

        String countString;
        // RemainCount -1, zero or negative shows only the buyer count; a positive value appends
        // the remainder, e.g. Count 120 with RemainCount 5 gives 120 buyers and 5 left.
        int remainCount = deal.getInt("RemainCount");
        if (remainCount == -1) {
            countString = deal.getInt("Count") + "人购买";
        } else if (remainCount > 0) {
            countString = deal.getInt("Count") + "人购买,仅剩" + remainCount + "个";
        } else {
            countString = deal.getInt("Count") + "人购买";
        }
        buyDealNumView.setText(countString);

        String remainTimeString;

        // Status bits: 0x10 shows the start time; otherwise, if neither bit 2 nor bit 4 is set, a
        // countdown from Utils.format2RemainTime is shown, an empty countdown becoming the ended
        // label; otherwise the end time is shown. Status 0x12 shows the start time because 0x10 is
        // tested first.
        int status = deal.getInt("Status");
        Date date = new Date(deal.getTime("Time"));

        if ((status & 0x10) != 0) {
            remainTimeString = "开始时间:" + DF.format(date);
        } else {
            if ((status & 2) == 0 && (status & 4) == 0) {
                String rm = Utils.format2RemainTime(date);
                if (TextUtils.isEmpty(rm)) {
                    remainTimeString = "已结束";
                } else {
                    remainTimeString = rm;
                }
            } else {
                remainTimeString = "结束于:" + DF.format(date);
            }
        }

        leftTimeView.setText(remainTimeString);

        // Both refund labels and their icons follow the single CanRefund flag, on or off together.
        if (!deal.getBoolean("CanRefund")) {
            ((TextView) dealDescriptionItem.findViewById(R.id.refund_support_day)).setText("不支持随时退");
            ((TextView) dealDescriptionItem.findViewById(R.id.refund_support_day)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tip_support_off, 0, 0, 0);
            ((TextView) dealDescriptionItem.findViewById(R.id.refund_support_expired)).setText("不支持过期退");
            ((TextView) dealDescriptionItem.findViewById(R.id.refund_support_expired)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tip_support_off, 0, 0, 0);
        } else {
            ((TextView) dealDescriptionItem.findViewById(R.id.refund_support_day)).setText("支持随时退");
            ((TextView) dealDescriptionItem.findViewById(R.id.refund_support_day))
                    .setCompoundDrawablesWithIntrinsicBounds(R.drawable.tip_support_on, 0, 0, 0);
            ((TextView) dealDescriptionItem.findViewById(R.id.refund_support_expired)).setText("支持过期退");
            ((TextView) dealDescriptionItem.findViewById(R.id.refund_support_expired)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.tip_support_on,
                    0, 0, 0);
        }

        // A non-empty region name is put in front of the short title inside 【】 brackets.
        if (!TextUtils.isEmpty(deal.getString("RegionName"))) {
            dealTitleView.setText("【" + deal.getString("RegionName") + "】" + deal.getString("ShortTitle"));
        } else {
            dealTitleView.setText(deal.getString("ShortTitle"));
        }

        // The description is the part of Title after the last 】, e.g. "【A】B" gives "B"; when 】 is
        // missing, is the first character or is the last character, the whole title is shown.
        String title = deal.getString("Title");
        if (!TextUtils.isEmpty(title)) {
            int index = title.lastIndexOf("】");
            if (index > 0 && index < title.length() - 1) {
                dealDescriptionView.setText(title.substring(index + 1));
            } else {
                dealDescriptionView.setText(title);
            }
        }

        // The pair list is rebuilt only when Extra is non-empty, so an empty or missing array
        // keeps the old rows. Pairs with an empty Name are skipped; ID is the label, Name the
        // content with phone numbers made tappable.
        if (deal.getArray("Extra") != null && deal.getArray("Extra").length > 0) {
        	dealDetaiLayout.removeAllViews();
            DPObject[] extraPairs = deal.getArray("Extra");
            for (DPObject pair : extraPairs) {
                if(pair != null && !TextUtils.isEmpty(pair.getString("Name"))){
                	View view = LayoutInflater.from(this).inflate(R.layout.pair_layout, dealDetaiLayout, false);
                	((TextView) view.findViewById(R.id.pair_title)).setText(pair.getString("ID").trim());
                	
                	((TextView) view.findViewById(R.id.pair_content)).setText(getStringMaskTelephone(pair.getString("Name").trim()));
                	((TextView) view.findViewById(R.id.pair_content)).setMovementMethod(LinkMovementMethod.getInstance());
                	    
    				// Type 4 pairs are drawn in red; the LinkMovementMethod set just above is what
    				// lets the phone spans receive taps.
    				if(pair.getInt("Type") == 4){
    					((TextView) view.findViewById(R.id.pair_content)).setTextColor(Color.RED);
    				}
                	dealDetaiLayout.addView(view);
                }
            }
        }
        
        // Uses dpDeal, which every caller has already set to this deal.
        updateBuyButton();

        // Photos load only when the header is pulled, replacing the list each time; navigation
        // dots appear only with more than one photo.
        listView.setOnPullToShowHeaderListener(new PullToShowHeadListView.OnPullToShowHeaderListener() {
            @Override
            public void onPullToShowHeader() {
                if (deal != null && deal.getStringArray("DetailPhotos") != null) {
                    dealImageList.clear();
                    dealImageList.addAll(Arrays.asList(deal.getStringArray("DetailPhotos")));
                    dealImageFlipper.notifyDataSetChanged();
                    dealImageFlipper.enableNavigationDotMode(dealImageList.size() > 1);
                }
            }
        });
        // invalidateOptionsMenu rebuilds the menu so the favorite icon matches the refreshed
        // isInterested.
        isInterested = deal.getBoolean("Isterested");
        invalidateOptionsMenu();
        
        // 更多详情
        if(dealDetailMoreFragment != null){
        	dealDetailMoreFragment.updateDealBuyBanner(deal);
        }
        
        // Replays the action recorded before login: buy only if updateBuyButton left the button
        // enabled, favorite directly, and the reminder through performClick, which re-enters
        // onClick.
        if(op_flag == 1 && btnBuy.isEnabled()){
        	buy();
        } else if(op_flag == 2){
        	favorit();
        } else if(op_flag == 3){
        	newDealRemindView.performClick();
        }
        
    }

    /**
     * A locked account disables both buttons. Otherwise each status bit is tested on its own and a
     * later one overwrites the label of an earlier one, e.g. status 6 ends with the ended label;
     * bit 8 disables the buttons only when an account is present. dpDeal must be non-null on this
     * path.
     */
    public void updateBuyButton() {
        UserProfile account = getAccount();
        Log.i(TAG, "mDeal.status(): " + (dpDeal == null ? -1 : dpDeal.getInt("Status")));
        if (account != null && account.isLocked()) {
            // 用户被锁定
            btnBuy.setEnabled(false);
            floatBtnBuy.setEnabled(false);
        } else {
            int status = dpDeal.getInt("Status");
            if ((status & 0x10) != 0) {
                btnBuy.setText("即将开始");
                btnBuy.setEnabled(false);
                floatBtnBuy.setText("即将开始");
                floatBtnBuy.setEnabled(false);
            }
            if ((status & 2) != 0) {
                btnBuy.setText("卖光了");
                btnBuy.setEnabled(false);
                floatBtnBuy.setText("卖光了");
                floatBtnBuy.setEnabled(false);
            }
            if ((status & 4) != 0) {
                btnBuy.setText("已结束");
                btnBuy.setEnabled(false);
                floatBtnBuy.setText("已结束");
                floatBtnBuy.setEnabled(false);
            }
            if (account != null && (status & 8) != 0) {
                btnBuy.setEnabled(false);
                floatBtnBuy.setEnabled(false);
            }
        }
    }

    public void refresh() {
    }

    /**
     * Auto flipping stops while the activity is paused and is restarted with 3000 in onResume.
     */
    @Override
    protected void onPause() {
        if (dealImageFlipper != null) {
            dealImageFlipper.stopAutoFlip();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (dealImageFlipper != null) {
            dealImageFlipper.startAutoFlip(3000);
        }
        super.onResume();
    }

    /**
     * A share screen asking for refresh resets retrieved, since loadDealInfo does nothing while it
     * is true. Reminder results 2, 3 and 4 set remindStatus and its label like the server's Flag
     * does; other codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_SHARE) {
            if (resultCode == REQUEST_RESULT_REFRESH) {
                retrieved = false;
                loadDealInfo();
            }
        } else if (requestCode == REQUEST_CODE_REMIND) {
            if (resultCode == 2) {
                remindStatus = resultCode;
                ((TextView) newDealRemindView.findViewById(R.id.new_deal_remind_tip)).setText("添加");
                showCustomToast("已成功设置开团提醒", "在我的-账户设置中可以修改或删除");
            } else if (resultCode == 3) {
                remindStatus = resultCode;
                ((TextView) newDealRemindView.findViewById(R.id.new_deal_remind_tip)).setText("添加");
                showCustomToast("已成功设置开团提醒", "在我的-账户设置中可以修改或删除");
            } else if (resultCode == 4) {
                remindStatus = resultCode;
                ((TextView) newDealRemindView.findViewById(R.id.new_deal_remind_tip)).setText("取消");
                showCustomToast("已成功设置开团提醒", "在我的-账户设置中可以修改或删除");
            }
        }
    }

    /**
     * Builds a GET with the deal id, the city id only when positive and the token only when logged
     * in, e.g. id 5012 in city 1 without login gives dealgn.bin?id=5012&cityid=1. Caching is
     * disabled so each call hits the server, and cancelling the progress dialog aborts it and
     * finishes the activity.
     */
    private void loadDealInfo() {
        if (!retrieved) {
            StringBuilder sb = new StringBuilder("https://app.tuan.example/");
            sb.append("dealgn.bin?");
            int cityId = city().id();
            String token = ((AccountService) getService("account")).token();

            sb.append("id=").append(dealId);
            if (cityId > 0) {
                sb.append("&cityid=").append(cityId);
            }

            if (token != null) {
                sb.append("&token=").append(token);
            }

            request = BasicMApiRequest.mapiGet(sb.toString(), CacheType.DISABLED);
            mapiService().exec(request, this);
            showProgressDialog("正在获取团购详情...");
        }
    }

    /**
     * Two phases: with review data present it binds it, showing the block only if
     * setDealReviewInfo returns true; otherwise it requests once, unless a request is in flight or
     * a response already came. The response calls notifyDataSetChanged, getView runs again, and
     * this method then binds.
     */
    private void loadDealReviewInfo() {
        if (dpDealReviewInfo != null && dealReviewInfo != null) {
            if (dealReviewInfo.setDealReviewInfo(dpDealReviewInfo)) {
                dealReviewInfo.setVisibility(View.VISIBLE);
            }
        } else if (dealReviewInfoRequest == null && !dealReviewInfoLoaded) {
            StringBuffer buffer = new StringBuffer("https://app.tuan.example/");
            buffer.append("dealreviewinfogn.bin?");
            int cityId = city().id();
            String token = accountService().token();

            buffer.append("dealid=").append(dealId);
            if (cityId > 0) {
                buffer.append("&cityid=").append(cityId);
            }
            if (token != null) {
                buffer.append("&token=").append(token);
            }

            dealReviewInfoRequest = BasicMApiRequest.mapiGet(buffer.toString(), CacheType.DISABLED);
            mapiService().exec(dealReviewInfoRequest, this);
        }
    }

    /**
     * Same two-phase pattern as the review loader; the location is read when the request is built,
     * and coordinates are sent only when both are above zero.
     */
    private void loadNearestDealShop() {
        if (dpNearestDealShop != null && nearestShopInfo != null) {
            if (nearestShopInfo.setDealShop(dpNearestDealShop, latitude, longitude, true)) {
                nearestShopInfo.setVisibility(View.VISIBLE);
            }
        } else if (nearestDealShopReq == null && !nearestDealShopLoaded) {
            StringBuilder sb = new StringBuilder("https://app.tuan.example/");
            sb.append("bestshopgn.bin?");
            int cityId = city().id();
            String token = accountService().token();

            sb.append("dealgroupid=").append(dealId);
            if (cityId > 0) {
                sb.append("&cityid=").append(cityId);
            }

            if (token != null) {
                sb.append("&token=").append(token);
            }

            if (location() != null) {
                latitude = location().latitude();
                longitude = location().longitude();
            }

            if (latitude > 0 && longitude > 0) {
                sb.append("&lat=").append(latitude);
                sb.append("&lng=").append(longitude);
            }

            nearestDealShopReq = BasicMApiRequest.mapiGet(sb.toString(), CacheType.DISABLED);
            mapiService().exec(nearestDealShopReq, this);
        }
    }

    /**
     * Binds when the array is set, otherwise requests once. Children after the first are removed
     * before re-adding, so repeated renders do not duplicate rows. An empty array shows nothing,
     * and a null List in the response leaves the array null with otherDealsLoaded true, so nothing
     * is requested again.
     */
    private void loadOtherDeals() {
        if (dpOtherDeals != null) {
            int length = dpOtherDeals.length;

            LinearLayout otherDealsLayout = (LinearLayout) dealDetailItem.findViewById(R.id.other_deals);
            if (length > 0 && otherDealsLayout != null) {
                int count = otherDealsLayout.getChildCount();
                if (count > 1) {
                    otherDealsLayout.removeViews(1, count - 1);
                }
                for (int i = 0; i < length; i++) {
                    final DPObject deal = dpOtherDeals[i];
                    View view = getLayoutInflater().inflate(R.layout.other_deal_item, otherDealsLayout, false);
                    ((TextView) view.findViewById(R.id.price)).setText(RMB + Utils.formatPrice(deal.getDouble("Price")));

                    // ContentTitle is preferred, with ShortTitle as the fallback when it is empty.
                    String title = deal.getString("ContentTitle");
                    if (TextUtils.isEmpty(title)) {
                        title = deal.getString("ShortTitle");
                    }
                    ((TextView) view.findViewById(R.id.title)).setText(title);

                    // Tapping a row opens another detail screen with that deal object and records
                    // an analytics event with its ID.
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
                            i.putExtra("deal", deal);
                            startActivity(i);
                            statisticsEvent("tuan", "tuan_deal_otherdeal", "" + deal.getInt("ID"), 0);
                        }
                    });

                    otherDealsLayout.addView(view);

                    // Every row but the last gets one divider layout and the last gets another,
                    // e.g. 3 deals give two of the first and one of the second.
                    if (i != length - 1) {
                        otherDealsLayout.addView(getLayoutInflater().inflate(R.layout.setting_item_divider_3, otherDealsLayout, false));
                    } else {
                        otherDealsLayout.addView(getLayoutInflater().inflate(R.layout.setting_item_divider_1, otherDealsLayout, false));
                    }
                }
                otherDealsLayout.setVisibility(View.VISIBLE);
            }
        } else if (otherDealsReq == null && !otherDealsLoaded) {
            StringBuilder sb = new StringBuilder("https://app.tuan.example/");
            sb.append("moredealsgn.bin?");
            int cityId = city().id();
            String token = accountService().token();

            sb.append("dealgroupid=").append(dealId);
            if (cityId > 0) {
                sb.append("&cityid=").append(cityId);
            }

            if (token != null) {
                sb.append("&token=").append(token);
            }

            if (location() != null) {
                latitude = location().latitude();
                longitude = location().longitude();
            }

            if (latitude > 0 && longitude > 0) {
                sb.append("&lat=").append(latitude);
                sb.append("&lng=").append(longitude);
            }

            otherDealsReq = BasicMApiRequest.mapiGet(sb.toString(), CacheType.DISABLED);
            mapiService().exec(otherDealsReq, this);
        }
    }

    /**
     * Cancelling while the main request runs aborts it and closes the screen, since there is
     * nothing to show; user-action requests are aborted and cleared so the next tap can send
     * again.
     */
    @Override
    protected void onProgressDialogCancel() {
        if (request != null) {
            mapiService().abort(request, this, true);
            finish();
        }
        if (favoriteReq != null) {
            mapiService().abort(favoriteReq, this, true);
            favoriteReq = null;
        }
        if (unfavoriteReq != null) {
            mapiService().abort(unfavoriteReq, this, true);
            unfavoriteReq = null;
        }
        if (remindRequest != null) {
            mapiService().abort(remindRequest, this, true);
            remindRequest = null;
        }
    }

    /**
     * Appends a note saying only part of the data is shown; onRequestFinish uses it for
     * main-request errors, whatever was already painted stays.
     */
    private void setError(String errorMsg) {
        Toast.makeText(this, errorMsg + ", 仅显示部分数据", Toast.LENGTH_SHORT).show();
    }

    /**
     * The favorite and share menu is inflated only when no fragment occupies the content
     * container; isInterested picks the on or off resource.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            if (isInterested) {
                getMenuInflater().inflate(R.menu.main_menu_on, menu);
            } else {
                getMenuInflater().inflate(R.menu.main_menu_off, menu);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
        case R.id.menu_share:
            share();
            break;
        case R.id.menu_favorite:
            favorit();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing to share until a deal is present.
     */
    private void share() {
        if (dpDeal == null) {
            return;
        }
        showShareListDialog();
    }

    /**
     * Logged-out users get op_flag 2 and a login prompt, replayed by updateViews. Otherwise a POST
     * with token and deal ID adds or removes the favorite by isInterested; DealType 3 only changes
     * the analytics category. onRequestFinish flips isInterested when the server returns flag 0.
     */
    private void favorit() {
        if (!isLogined()) {
        	op_flag = 2;
            accountService().login(this);
        } else {
        	op_flag = -1;
            if (dpDeal == null) {
                return;
            }
            if (isInterested) {
                if (dpDeal.getInt("DealType") == 3) {
                    statisticsEvent("lottery", "lottery_favo", "取消收藏", 0);
                } else {
                    statisticsEvent("tuan", "tuan_deal_favo", "取消收藏", 0);
                }
                unfavoriteReq = BasicMApiRequest.mapiPost("https://app.tuan.example/" + "delfavoritedealgn.bin", "token", accountService().token(), "groupid",
                        dpDeal.getInt("ID") + "");
                mapiService().exec(unfavoriteReq, this);
                showProgressDialog("正在取消收藏...");
            } else {
                if (dpDeal.getInt("DealType") == 3) {
                    statisticsEvent("lottery", "lottery_favo", "添加收藏", 0);
                } else {
                    statisticsEvent("tuan", "tuan_deal_favo", "添加收藏", 0);
                }
                favoriteReq = BasicMApiRequest.mapiPost("https://app.tuan.example/" + "addfavoritedealgn.bin", "token", accountService().token(), "groupid",
                        dpDeal.getInt("ID") + "");
                mapiService().exec(favoriteReq, this);
                showProgressDialog("正在添加收藏...");
            }
        }
    }

    /**
     * Status 3 opens the editing screen for a result. Otherwise, only while no reminder request is
     * in flight, status 2 sends an add request and status 4 a delete request, both with token,
     * city id and deal ID; onRequestFinish reads the new status from the response Flag.
     */
    private void remindSetting() {
        if (remindStatus == 3) {
            Intent remindIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://newdealremind"));
            remindIntent.putExtra("deal", dpDeal);
            startActivityForResult(remindIntent, REQUEST_CODE_REMIND);
            statisticsEvent("deal", "deal_reminder", "修改", 0);
        } else if (remindRequest == null) {

            if (remindStatus == 2) {
                remindRequest = BasicMApiRequest.mapiPost("https://app.tuan.example/" + "addremindgn.bin", "token", accountService().token(), "cityid",
                        city().id() + "", "groupid", dpDeal.getInt("ID") + "");
                mapiService().exec(remindRequest, this);
                statisticsEvent("deal", "deal_reminder", "添加", 0);
            } else {
                if (remindStatus == 4) {
                    remindRequest = BasicMApiRequest.mapiPost("https://app.tuan.example/" + "delremindgn.bin", "token", accountService().token(), "cityid",
                            city().id() + "", "groupid", dpDeal.getInt("ID") + "");
                    mapiService().exec(remindRequest, this);
                    statisticsEvent("deal", "deal_reminder", "取消", 0);
                }
            }
            showProgressDialog("正在请求数据...");
        }
    }

    /**
     * Returns false when support is missing or the API is unavailable. "wxq" targets the timeline
     * scene, anything else the default scene. The thumbnail is the cached deal photo or, failing
     * that, the launcher icon, scaled to 120 by 120; any exception shows a toast and returns
     * false.
     */
    private boolean share2WX(String type) {
        boolean checkSupportFriends = "wxq".equalsIgnoreCase(type);
        if (!SnsHelper.checkSupportWX(DealDetailInfoActivity.this, checkSupportFriends)) {
            return false;
        } else {
            IWXAPI api = SnsHelper.getWeiXinApi(DealDetailInfoActivity.this);
            if (api == null) {
                Toast.makeText(this, "微信服务出错，稍后再试", Toast.LENGTH_LONG).show();
                return false;
            }

            try {
                WXMediaMessage msg = new WXMediaMessage();
                msg.title = dealTitleView.getText().toString();
                msg.description = dealDescriptionView.getText().toString();
                boolean isLogo = false;
                Bitmap bmp = NetworkThumbView.getMemBitmap(dpDeal.getString("Photo"));
                if (bmp == null) {
                    bmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
                    isLogo = true;
                }
                // createScaledBitmap returns the source itself when the size already matches,
                // which is why the next calls compare thumbBmp with bmp.
                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 120, 120, true);
                if (isLogo) {
                    bmp.recycle();
                }
                // The second argument is true only when scaling produced a separate bitmap.
                msg.thumbData = Util.bmpToByteArray(thumbBmp, thumbBmp != bmp);

                WXWebpageObject web = new WXWebpageObject();
                web.webpageUrl = "http://mm.tuan.example/weixin/deal/detail?showwxpaytitle=1&utm=tuanappshare&id=" + dpDeal.getInt("ID");

                msg.mediaObject = web;

                SendMessageToWX.Req req = new SendMessageToWX.Req();
                if (checkSupportFriends) {
                    req.scene = SendMessageToWX.Req.WXSceneTimeline;
                }

                // The transaction id is the type plus the current time in milliseconds, so each
                // send gets a distinct id.
                req.transaction = buildTransaction("text");
                req.message = msg;
                return api.sendReq(req);
            } catch (Exception e) {
                Toast.makeText(DealDetailInfoActivity.this, "发给微信好友失败，稍后再试", Toast.LENGTH_LONG).show();
                return false;
            }
        }
    }

    /**
     * A null type gives just the millisecond count; otherwise the type is prefixed, e.g. "text"
     * followed by the count.
     */
    private String buildTransaction(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /**
     * Six entries whose order sets the dialog rows and the which index the click handler receives;
     * Type drives the dispatch and Name is the shown text.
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
     * The dialog and its closures are built on the first call only, which is fine because the
     * share list never changes; later calls dismiss it if showing and show it again.
     */
    private void showShareListDialog() {

        final DPObject[] shareTypes = getShareTypeList();

        if (dialog == null) {
            dialog = new AlertDialog.Builder(this).setTitle("请选择您要分享的方式").setAdapter(
                    new ArrayAdapter(this, R.layout.simple_list_item_18, android.R.id.text1, shareTypes) {
                        // ArrayAdapter renders the toString of getItem, so returning the Name
                        // string makes the rows show names instead of the DPObject.
                        public String getItem(int position) {
                            return shareTypes[position].getString("Name");
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String type = shareTypes[which].getString("Type");
                            // SMS: opens an SMS compose screen with price, title and a short deal
                            // link in the body; if no app handles it, the exception becomes a
                            // toast.
                            if ("sms".equalsIgnoreCase(type)) {

                                try {
                                    Uri uri = Uri.parse("smsto:");
                                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                                    it.putExtra("sms_body", "点评团这单不错，你也看看：仅售" + dpDeal.getDouble("Price") + "元," + dpDeal.getString("ContentTitle")
                                    + " 更多详情：http://short.tuan.example/m/t" + dpDeal.getInt("ID"));
                                    startActivity(it);

                                    if (dpDeal.getInt("DealType") == 3) {
                                        statisticsEvent("tuan", "tuan_lottery_share", "短信", 0);
                                    } else {
                                        statisticsEvent("tuan", "tuan_deal_share", "短信", 0);
                                    }
                                    recordPageView(("dptuan://tuandeal?dealid=" + dpDeal.getInt("ID") + "&share=sms"));
                                } catch (Exception e) {
                                    Toast.makeText(DealDetailInfoActivity.this, "您的手机还未安装短信客户端", Toast.LENGTH_SHORT).show();
                                }
                            } else if ("mail".equalsIgnoreCase(type)) {
                                // Mail: message/rfc822 with a chooser, so only mail apps are
                                // offered; the body joins the short title, full title and deal
                                // link.
                                try {
                                    Intent i = new Intent(Intent.ACTION_SEND);
                                    i.setType("message/rfc822");
                                    i.putExtra(android.content.Intent.EXTRA_SUBJECT, "点评团这个团购不错，推荐给你");
                                    i.putExtra(android.content.Intent.EXTRA_TEXT, "Hi,\n\n" + "我觉得你会喜欢这单团购：\n\n" + dpDeal.getString("ShortTitle")
                                            + "\n\n" + dpDeal.getString("Title") + "\n\n" + "http://www.tuan.example/deal/" + dpDeal.getInt("ID"));
                                    startActivity(Intent.createChooser(i, "选择邮件程序"));

                                    if (dpDeal.getInt("DealType") == 3) {
                                        statisticsEvent("tuan", "tuan_lottery_share", "邮件", 0);
                                    } else {
                                        statisticsEvent("tuan", "tuan_deal_share", "邮件", 0);
                                    }
                                    recordPageView(("dptuan://tuandeal?dealid=" + dpDeal.getInt("ID") + "&share=mail"));
                                } catch (Exception e) {
                                    Toast.makeText(DealDetailInfoActivity.this, "您的手机还未安装邮件客户端", Toast.LENGTH_SHORT).show();
                                }
                            } else if ("wx".equalsIgnoreCase(type) || "wxq".equalsIgnoreCase(type)) {
                                // The return value is not checked, so analytics and the page view
                                // are recorded even when the send fails; both WeChat targets
                                // record the same page-view tag.
                                share2WX(type);

                                String name;
                                if ("wx".equalsIgnoreCase(type)) {
                                    name = "微信";
                                } else {
                                    name = "朋友圈";
                                }
                                if (dpDeal.getInt("DealType") == 3) {
                                    statisticsEvent("tuan", "tuan_lottery_share", name, 0);
                                } else {
                                    statisticsEvent("tuan", "tuan_deal_share", name, 0);
                                }
                                recordPageView(("dptuan://tuandeal?dealid=" + dpDeal.getInt("ID") + "&share=wxsession"));
                            } else if ("sns".equalsIgnoreCase(type)) {
                            	// The text is URI-encoded into the thirdshare link with type 4 and
                            	// the deal ID, plus the big photo when present; the result comes
                            	// back under REQUEST_CODE_SHARE.
                            	String snsbody = "点评团这单不错，快来看看："+dpDeal.getString("ShortTitle")+dpDeal.getString("Title");
                                StringBuffer bf = new StringBuffer("dptuan://thirdshare");
                                bf.append("?content=").append(Uri.encode(snsbody));
                                bf.append("&type=").append(4);
                                bf.append("&id=").append(dpDeal.getInt("ID"));
                                if (!TextUtils.isEmpty(dpDeal.getString("BigPhoto"))) {
                                    bf.append("&extra=").append(URLEncoder.encode(dpDeal.getString("BigPhoto")));
                                }
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bf.toString()));
                                String s = "http://www.tuan.example/deal/" + dpDeal.getInt("ID");

                                startActivityForResult(intent, REQUEST_CODE_SHARE);
                                if (dpDeal.getInt("DealType") == 3) {
                                    statisticsEvent("tuan", "tuan_lottery_share", "社交网站", 0);
                                } else {
                                    statisticsEvent("tuan", "tuan_deal_share", "社交网站", 0);
                                }

                            } else if ("qq".equalsIgnoreCase(type)) {
                                // The QQ title uses the same region-prefixed form as
                                // dealTitleView, with the full title as summary and the deal page
                                // as target.
                                Bundle bundle = new Bundle();
                                String s = TextUtils.isEmpty(dpDeal.getString("RegionName")) ? dpDeal.getString("ShortTitle") : "【" + dpDeal.getString("RegionName") + "】" + dpDeal.getString("ShortTitle");
                                String description = dpDeal.getString("Title");
                                bundle.putString("title", s);
                                bundle.putString("imageUrl", dpDeal.getString("Photo"));
                                bundle.putString("summary", description);
                                bundle.putString("targetUrl", "http://www.tuan.example/deal/" + dpDeal.getInt("ID"));
                                DealShareUtils.share(DealDetailInfoActivity.this, bundle, DealShareUtils.ShareType.QQFRIEND);
                                statisticsEvent("deal", "deal_share", "QQ", 0);
                            }

                        }

                    }).create();

        }
        if (dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog.setCanceledOnTouchOutside(true);

        dialog.show();
    }

    /**
     * Ignores all clicks until a deal is present. The shop button opens the shop list when ShopIDs
     * has a comma and the single shop page otherwise, e.g. "11,12" opens the list and "11" opens
     * shop 11.
     */
    @Override
    public void onClick(View v) {
        if (dpDeal != null) {
            switch (v.getId()) {
            case R.id.btn_deal_shop_layout:
                statisticsEvent("tuan", "tuan_deal_shoplist", "", 0);
                String ids = dpDeal.getString("ShopIDs");
                if (!TextUtils.isEmpty(ids)) {
                    if (ids.contains(",")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(shoplink + ids + "&dealid=" + dealId));
                        intent.putExtra("shoptitle", dpDeal.getString("ShortTitle"));
                        startActivity(intent);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://shopinfo?shopId=" + dpDeal.getString("ShopIDs")));
                        startActivity(i);
                    }
                }
                break;

            case R.id.more_about_deal:
                if (dpDeal.getInt("DealType") == 3) {
                    statisticsEvent("tuan", "tuan_lottery_more", "", 0);
                } else {
                    statisticsEvent("tuan", "tuan_deal_more", "", 0);
                }
                // The fragment opens only when DetailInfo is non-empty; its reference lets
                // updateViews refresh it until onDetailMoreDismiss clears it.
                if (dpDeal.getArray("DetailInfo") != null && dpDeal.getArray("DetailInfo").length > 0) {
                    dealDetailMoreFragment = DealDetailMoreFragment.newInstance(this, dpDeal);
                }
                break;
            case R.id.new_deal_remind:
                // Logged-out users get op_flag 3 and login. Without a bound phone, status 4 goes
                // straight to remindSetting and any other status first opens the phone-binding
                // fragment, whose onBind and onBindCancel both continue to remindSetting.
                if (!isLogined()) {
                	op_flag = 3;
                    accountService().login(this);
                } else {
                    if (TextUtils.isEmpty(getAccount().phone())) {
                    	op_flag = -1;
                    	if (remindStatus == 4) {
                            remindSetting();
                        } else {
                            BindPhoneFragment.newInstance(this, "REMIND");
                        }
                    } else {
                    	op_flag = -1;
                        remindSetting();
                    }
                }
                break;
            // Both buy bars share this id; buy runs first and the analytics event is recorded
            // whatever buy decided.
            case R.id.btn_buy:
                buy();
                if (dpDeal.getInt("DealType") == 3) {
                    statisticsEvent("tuan", "tuan_lottery_buy", dpDeal.getInt("ID") + "", 0);
                } else {
                    statisticsEvent("tuan", "tuan_deal_buy", dpDeal.getInt("ID") + "", 0);
                }
                break;
            // Both review controls open the review list with the string dealId.
            case R.id.more_rate:
            case R.id.review_info_layer:
                Intent reviewListIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://dealreviewlist"));
                reviewListIntent.putExtra("dealid", dealId);
                startActivity(reviewListIntent);
                statisticsEvent("tuan", "tuan_deal_review", "", 0);
                break;
            }
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {
    }

    /**
     * The progress dialog is dismissed for every response. For the main request retrieved is set
     * even on error; a result that is not a deal object is caught and logged. The three side
     * responses set their loaded flag and call notifyDataSetChanged, whose next getView binds
     * them.
     */
    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        dismissProgressDialog();

        if (req == request) {
            retrieved = true;
            if (resp.error() != null) {
                setError(resp.error().toString());
            } else {
                try {
                	dpDeal = (DPObject) resp.result();
                	updateViews(dpDeal);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            }
            request = null;
        } else if (remindRequest == req) {
            remindRequest = null;
            // The new status comes from the response Flag: 4 sets the cancel label, 2 and 3 the
            // add label, each with a toast of the server's Content; a null result throws and is
            // only logged.
            DPObject successMsg = (DPObject) resp.result();
            try {
                remindStatus = successMsg.getInt("Flag");
                if (remindStatus == 4) {
                    ((TextView) newDealRemindView.findViewById(R.id.new_deal_remind_tip)).setText("取消");

                    showCustomToast(successMsg.getString("Content"), "在我的-账户设置中可以修改或删除");
                } else if (remindStatus == 2 || remindStatus == 3) {
                    ((TextView) newDealRemindView.findViewById(R.id.new_deal_remind_tip)).setText("添加");

                    showCustomToast(successMsg.getString("Content"));
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        } else if (nearestDealShopReq == req) {
            nearestDealShopReq = null;
            nearestDealShopLoaded = true;
            dpNearestDealShop = (DPObject) resp.result();
            dealAdapter.notifyDataSetChanged();
        } else if (otherDealsReq == req) {
            otherDealsReq = null;
            otherDealsLoaded = true;
            // The other-deals list is read from the response's List field; a null List leaves the
            // array null.
            dpOtherDeals = ((DPObject) resp.result()).getArray("List");
            dealAdapter.notifyDataSetChanged();
        } else if (dealReviewInfoRequest == req) {
            dealReviewInfoRequest = null;
            dealReviewInfoLoaded = true;
            dpDealReviewInfo = (DPObject) resp.result();
            dealAdapter.notifyDataSetChanged();
        } else {
            try {
                // Favorite responses: Flag 0 is success, which updates isInterested and resets
                // retrieved; any other flag keeps the state and shows the failure text. The menu
                // is rebuilt and a favorite-collection broadcast is sent in either case.
                int flag = ((DPObject) resp.result()).getInt("Flag");
                retrieved = flag == 0 ? false : retrieved;
                if (req == favoriteReq) {
                    isInterested = flag == 0 ? true : isInterested;
                    Toast.makeText(DealDetailInfoActivity.this, flag == 0 ? "收藏成功" : "收藏失败", Toast.LENGTH_SHORT).show();
                    favoriteReq = null;
                } else if (req == unfavoriteReq) {
                    isInterested = flag == 0 ? false : isInterested;
                    Toast.makeText(DealDetailInfoActivity.this, flag == 0 ? "取消收藏" : "取消收藏失败", Toast.LENGTH_SHORT).show();
                    unfavoriteReq = null;
                }
                invalidateOptionsMenu();
                sendBroadcast(new Intent("com.dianping.t.action.FAVORITE_DEAL_COLLECTION"));
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
    }

    /**
     * Clears the failed request's field so it can be sent again. A failed main request disables
     * the in-list buy button, and user-action failures show the server message when there is one;
     * side loads fail silently, and their loaded flags stay false so the next render retries.
     */
    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        dismissProgressDialog();
        boolean needShowMsg = false;
        if (req == request) {
            request = null;
            btnBuy.setEnabled(false);
            needShowMsg = true;
        } else if (req == favoriteReq) {
            favoriteReq = null;
            needShowMsg = true;
        } else if (req == unfavoriteReq) {
            unfavoriteReq = null;
            needShowMsg = true;
        } else if (req == remindRequest) {
            remindRequest = null;
            needShowMsg = true;
        } else if (nearestDealShopReq == req) {
            nearestDealShopReq = null;
        } else if (otherDealsReq == req) {
            otherDealsReq = null;
        } else if (dealReviewInfoRequest == req) {
            dealReviewInfoRequest = null;
        }

        SimpleMsg simpleMsg = resp.message();
        if (simpleMsg != null && needShowMsg) {
            Toast.makeText(this, simpleMsg.content(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * After any login attempt the deal is fetched again, since its reminder and favorite fields
     * depend on the account, and the resulting updateViews replays the action stored in op_flag.
     */
    @Override
    protected boolean onLogin(boolean result) {
        retrieved = false;
        loadDealInfo();
        return super.onLogin(result);
    }

    /**
     * Called from the more-details fragment; goes through the same login and lock checks as the
     * buy buttons.
     */
    @Override
    public void onSubmitBuy() {
        buy();
    }
    
    /**
     * Dropping the reference stops updateViews from pushing deal updates to a closed fragment.
     */
    @Override
    public void onDetailMoreDismiss() {
    	dealDetailMoreFragment = null;
    }

    /**
     * Binding a phone and cancelling both continue to remindSetting.
     */
    @Override
    public void onBind(String phone) {
        remindSetting();
    }

    @Override
    public void onBindCancel() {
        remindSetting();
    }

    /**
     * Events that start inside the image flipper return false so horizontal swipes there page the
     * photos; everywhere else the base class decides.
     */
    protected boolean swipeRight(MotionEvent ev) {
        if (dealImageFlipper != null && Utils.isPointInsideView(ev.getX(), ev.getY(), dealImageFlipper)) {
            return false;
        }
        return super.swipeRight(ev);
    };
    
    // 用于点击内容中包含的电话号码
    private final String teleReg = "((\\d{7,11})|(\\d{3,4}-\\d{3,4}-\\d{1,4})|(\\d{3,4}-\\d{7,8}-\\d{1,4})|(\\d{3,4}-\\d{7,8}))";
    /**
     * Matches a plain run of 7 to 11 digits or dash-separated groups; alternatives are tried in
     * order, so 021-12345678 fails the first three and matches the last, and a longer digit run
     * matches its first 11 digits.
     */
    private final Pattern telePattern = Pattern.compile(teleReg);
    /**
     * Reused by every getStringMaskTelephone call and replaced on each one.
     */
    private Matcher matcher;
    
    /**
     * Returns the input unchanged when it is null or empty; otherwise wraps each phone match in a
     * TelephoneClickableSpan, finding each match's text by searching from the end of the previous
     * one.
     */
    private CharSequence getStringMaskTelephone(String s) {
    	CharSequence sequence = s;
    	if (!TextUtils.isEmpty(s)) {
    		SpannableStringBuilder ssb = new SpannableStringBuilder(s);

    		int start = 0;
    		int end = 0;
    		matcher = telePattern.matcher(s);
    		while (matcher.find()) {
    			String telestr = matcher.group();
    			start = end + s.substring(end).indexOf(telestr);
    			end = start + telestr.length();
    			TelephoneClickableSpan clickableSpan = new TelephoneClickableSpan(s.substring(start, end));
    			ssb.setSpan(clickableSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    		}

    		sequence = ssb;
    	}
    	return sequence;
    } 
    
    /**
     * Underlines the number in blue and, on tap, opens the dialer with the matched text prefilled,
     * dashes included, without placing a call.
     */
    class TelephoneClickableSpan extends ClickableSpan {
    	private String str;
    	public TelephoneClickableSpan(String telephone) {
    		str = telephone;
    	}
    	
    	public void updateDrawState(TextPaint ds) {
    		super.updateDrawState(ds);
    		ds.setUnderlineText(true);
    		ds.setColor(Color.rgb(64, 128, 255));
    	}

    	@Override
    	public void onClick(View widget) {
    		Intent intent = new Intent(Intent.ACTION_DIAL, android.net.Uri.parse("tel:" + str));
    		startActivity(intent);
    	}
    };

    /**
     * Feeds the header flipper from dealImageList; each page is added at index 0 of the pager and
     * tagged with its URL.
     */
    public class DealImageAdapter extends FlipPager.FlipperPagerAdapter implements OnClickListener {

        /**
         * The count never drops below 1, so before photos load the single page is a loading view,
         * e.g. 0 photos gives 1 page and 3 photos give 3.
         */
        @Override
        public int getCount() {
            return dealImageList.size() == 0 ? 1 : dealImageList.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View collection, int position) {
            // The loading page is used only for position 0 with an empty list;
            // notifyDataSetChanged from the pull listener replaces it with photos.
            if (position == 0 && dealImageList.size() == 0) {
                View view = LayoutInflater.from(collection.getContext()).inflate(R.layout.loading_view, (ViewPager) collection, false);
                ((ViewPager) collection).addView(view, 0);
                return view;
            } else {
                NetworkThumbView imageView = (NetworkThumbView) LayoutInflater.from(collection.getContext()).inflate(R.layout.flipper_image_item,
                        (ViewPager) collection, false);
                imageView.setClickable(true);
                imageView.setImage(dealImageList.get(position));
                imageView.setOnClickListener(this);
                imageView.setTag(dealImageList.get(position));
                ((ViewPager) collection).addView(imageView, 0);
                return imageView;
            }
        }

        /**
         * Removes the page view the pager hands back, matching the view returned by
         * instantiateItem.
         */
        @Override
        public void destroyItem(View collection, int position, Object view) {
            ((ViewPager) collection).removeView((View) view);
        }

        @Override
        public void onClick(View v) {
        }

    }

    /**
     * Returns the prebuilt rows from viewList directly and ignores convertView, so each row keeps
     * its own state. All rows report disabled so the list itself never highlights or selects them,
     * while buttons inside still take clicks.
     */
    private class DealAdapter extends BasicAdapter {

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

        /**
         * Every render of the detail row calls all three side loaders; their guards stop repeat
         * requests, and after a response's notifyDataSetChanged this same call binds the stored
         * data.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = viewList.get(position);
            if (view == dealDetailItem) {
                loadNearestDealShop();
                loadOtherDeals();
                loadDealReviewInfo();
            }
            return view;
        }
    }
}
