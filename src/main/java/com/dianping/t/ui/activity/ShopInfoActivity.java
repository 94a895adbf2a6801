/*
 * Shows one shop's details as a list of prebuilt row views: header, recommended dishes, first
 * review and extra info. The shop comes either as a parcelable in the intent or is loaded by the
 * id in the intent's data URI. Both the shop and the first review are fetched through mapiService
 * with this activity as handler. onRequestFinish tells the two responses apart by comparing the
 * request object with the stored field. Rows with no data are removed from viewList, which backs
 * the adapter. The options menu opens a share dialog (SMS, email, WX friend or timeline, social
 * sites), and static helpers build and dial the shop's phone number.
 */
package com.dianping.t.ui.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.content.CityStore;
import com.dianping.content.CityUtils;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.City;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.ui.fragment.BaseFragment;
import com.dianping.t.ui.fragment.DishPhotoFragment;
import com.dianping.t.ui.fragment.DishTextFragment;
import com.dianping.t.util.MapUtils;
import com.dianping.t.util.SnsHelper;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.ReviewItem;
import com.dianping.t.widget.ShopInfoHeaderItem;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Acts as the click listener for its own list and as the MApi handler for both of its requests.
 */
public class ShopInfoActivity extends BaseActivity implements AdapterView.OnItemClickListener, MApiRequestHandler {

    private ShopInfoHeaderItem headerItem;
    private ReviewItem reviewItem;
    private ViewGroup otherView;
    private View recommandView;
    private TextView recommandTitle;
    private TextView recommandDesc;

    /**
     * Ordered rows backing Adapter: header, recommendation, review, other info. Removing a view
     * here hides that row, and no code in this class adds one back.
     */
    private ArrayList<View> viewList = new ArrayList<View>();
    private Adapter adapter;
    /**
     * Built lazily on the first share request and reused on later ones.
     */
    private AlertDialog dialog;

    /**
     * Null until it is passed in the intent or a shop response arrives; handlers that read it
     * check for null first.
     */
    private DPObject dpShop;

    private ListView listView;
    /**
     * Non-null only while a shop request is in flight; compared by identity in the callbacks and
     * aborted before a new one is sent.
     */
    private MApiRequest shopInfoRequest;
    /**
     * Non-null only while a review request is in flight; same identity and abort rules as
     * shopInfoRequest.
     */
    private MApiRequest reviewRequest;
    /**
     * Cached first review, saved across recreation so updateViews can bind it without a new
     * request.
     */
    private DPObject dpFirstReview;
    /**
     * Shop id as a string; when a shop object is available it is rebuilt from that shop's integer
     * ID.
     */
    private String shopId;
    private String shopErrorMsg;
    private String reviewErrorMsg;
    private boolean shopRetrieved;
    private boolean reviewRetrieved;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the state written by onSaveInstanceState; the keys must match those used there.
        if (savedInstanceState != null) {
            dpShop = savedInstanceState.getParcelable("shop");
            shopId = savedInstanceState.getString("shopId");
            shopErrorMsg = savedInstanceState.getString("shopErrorMsg");
            reviewErrorMsg = savedInstanceState.getString("reviewErrorMsg");
            shopRetrieved = savedInstanceState.getBoolean("shopRetrieved");
            reviewRetrieved = savedInstanceState.getBoolean("reviewRetrieved");
            dpFirstReview = (DPObject)savedInstanceState.getParcelable("firstreview");
        } else {
            // On a fresh start the shop object is taken from the "shop" extra, and otherwise the
            // id comes from the data URI's shopId query parameter, e.g. a URI ending in
            // ?shopId=123 gives "123".
            dpShop = getIntent().getParcelableExtra("shop");
            if (TextUtils.isEmpty(shopId) && getIntent().getData() != null) {
                 shopId = getIntent().getData().getQueryParameter("shopId");
            }
        }

        // With neither a shop nor an id there is nothing to load, so the activity closes before
        // any view is built.
        if(dpShop == null && TextUtils.isEmpty(shopId)) {
            finish();
            return;
        }
        
        // The ListView is the whole content view. A zero divider and a transparent selector mean
        // tapping the enabled rows shows no divider or highlight.
        listView = new ListView(this);
        listView.setDividerHeight(0);
        listView.setOnItemClickListener(this);
        listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
        setContentView(listView);

        // Must run before updateViews, because it creates the row views and the adapter that
        // updateViews fills.
        setupView();
        
        // A shop that is already present is shown at once, and its ID (e.g. 42 becomes "42") is
        // used later by reviewRequest. Otherwise the shop is loaded asynchronously, and
        // updateViews runs when the response arrives.
        if (dpShop != null) {
            shopId = dpShop.getInt("ID") + "";
            updateViews();
        } else if (!TextUtils.isEmpty(shopId)) {
            loadShopInfoById(shopId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inflates the four rows once against the list and adds them to viewList in display order,
     * then attaches the adapter.
     */
    public void setupView() {
        adapter = new Adapter();
        headerItem = (ShopInfoHeaderItem)LayoutInflater.from(this).inflate(R.layout.shop_info_header_item, listView, false);
 
        // Tapping the address opens the map for the shop and records the event. It does nothing
        // while the shop has not loaded yet.
        headerItem.findViewById(R.id.shop_address_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dpShop != null) {
                    MapUtils.launchMap(ShopInfoActivity.this, dpShop);
                    statisticsEvent("shopinfo", "shopinfo_address", "", 0);
                    recordPageView("dptuan://shopinfo?mode=map&id=" + dpShop.getInt("ID"));
                }
            }
        });

        // A long press first clears the remembered map choice (flag false, type -1) in
        // preferences, then launches the map just like a tap. Returning true consumes the gesture,
        // so the click listener does not also fire.
        headerItem.findViewById(R.id.shop_address_layout).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(dpShop != null) {
                    SharedPreferences.Editor editor = preferences().edit();
                    editor.putBoolean("remember_map_choice", false);
                    editor.putInt("remember_map_type", -1);
                    editor.commit();

                    MapUtils.launchMap(ShopInfoActivity.this, dpShop);
                    statisticsEvent("shopinfo", "shopinfo_address", "", 0);
                    recordPageView("dptuan://shopinfo?mode=map&id=" + dpShop.getInt("ID"));
                }
                return true;
            }
        });
        
        viewList.add(headerItem);

        recommandView = LayoutInflater.from(this).inflate(R.layout.shop_recommand_item, listView, false);
        recommandTitle = (TextView) recommandView.findViewById(R.id.recommend_title);
        recommandDesc = (TextView) recommandView.findViewById(R.id.recommend_content);
        viewList.add(recommandView);

        reviewItem = (ReviewItem)LayoutInflater.from(this).inflate(R.layout.review_in_shop_info_item, listView, false);
        viewList.add(reviewItem);
        
        // The first child of this group receives the extra name/value rows added by setOtherView.
        otherView = (ViewGroup)LayoutInflater.from(this).inflate(R.layout.shop_other_view_item, listView, false);

        viewList.add(otherView);

        listView.setAdapter(adapter);
    }
    
    /**
     * Requires dpShop to be non-null. It fills every row from the shop, and it binds the cached
     * first review or requests it when there is none.
     */
    public void updateViews(){
        headerItem.setShop(dpShop);
        setRecommandView(dpShop);
        setOtherView(dpShop);
        if (dpFirstReview != null) {
            reviewItem.setFirstReview(dpFirstReview);
        } else {
            reviewRequest();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the loaded shop, the cached review and the request outcome so that recreation can
        // skip the network.
        super.onSaveInstanceState(outState);
        outState.putParcelable("shop", dpShop);
        outState.putString("shopId", shopId);
        outState.putString("shopErrorMsg", shopErrorMsg);
        outState.putString("reviewErrorMsg", reviewErrorMsg);
        outState.putBoolean("shopRetrieved", shopRetrieved);
        outState.putBoolean("reviewRetrieved", reviewRetrieved);
        outState.putParcelable("firstreview", dpFirstReview);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is inflated only when no fragment occupies the content area. Once a dish
        // fragment is pushed by onItemClick, the menu has no share entry.
        Fragment f = getSupportFragmentManager().findFragmentById(android.R.id.content);
        if (f == null) {
            getMenuInflater().inflate(R.menu.menu_send_to_friend, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_send_to_friend:
                showShareListDialog();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestStart(MApiRequest request) {

    }

    @Override
    public void onRequestProgress(MApiRequest request, int sent, int count) {

    }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        // Also hides the progress dialog shown by loadShopInfoById. Results that are not a
        // DPObject are ignored, and the matching request field then stays set.
        dismissProgressDialog();
        if (response.result() instanceof DPObject) {
            if (request == reviewRequest) {
                reviewRetrieved = true;
                DPObject obj = (DPObject) response.result();
                // Binding errors are swallowed, so the request field is still cleared and the list
                // is still refreshed.
                try {
                    dpFirstReview = obj;
                    reviewItem.setFirstReview(dpFirstReview);
                } catch (Exception ex){
                    // do nothing
                }
                // Clearing the field marks the review request as done, so a later reviewRequest
                // call has nothing to abort.
                reviewRequest = null;
                adapter.notifyDataSetChanged();
            }else if (request == shopInfoRequest) {
                shopRetrieved = true;
                DPObject shopObject = (DPObject) response.result();
                try {
                    // updateViews may in turn start the review request when no review is cached.
                    dpShop = shopObject;
                    updateViews();
                } catch (Exception ex){
                    // do nothing
                }
                shopInfoRequest = null;
                adapter.notifyDataSetChanged();
            } 
        }
    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {
        dismissProgressDialog();
        SimpleMsg message = response.message();
        if (request == shopInfoRequest){
            shopRetrieved = true;
            shopInfoRequest = null;
            shopErrorMsg = message.title() + ":" + message.content();
            Toast.makeText(this, shopErrorMsg, Toast.LENGTH_SHORT).show();
        } else if (reviewRequest == request) {
            reviewRequest = null;
            reviewRetrieved = true;
            reviewErrorMsg = message.title() + ":" + message.content();
            Toast.makeText(this, reviewErrorMsg, Toast.LENGTH_SHORT).show(); 
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (view == reviewItem) {
            // Builds the display name as Name plus the branch in parentheses, e.g. Name "A" and
            // BranchName "B" give "A(B)". The review type falls back to 0 when no review is
            // loaded.
            String branchName = dpShop == null ? null : dpShop.getString("BranchName");
            String shopFullNameStr = dpShop == null ? "" : dpShop.getString("Name")
                    + (branchName == null || branchName.length() == 0 ? "" : "(" + branchName
                            + ")");
            int reviewType = dpFirstReview == null ? 0 :  dpFirstReview.getInt("Type");
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("dptuan://reviewlist?id=" + shopId + "&shop_name="
                            + Uri.encode(dpShop == null ? "点评详情" : shopFullNameStr) + "&shop_status="
                            + (dpShop == null ? 0 : dpShop.getInt("Status")) + "&reviewType=" +reviewType));
            startActivity(intent);
            statisticsEvent("shopinfo", "shopinfo_review", "", 0);
        } else if ( view == recommandView && dpShop != null){
            if(dpShop.getInt("ShopType") == 10) {
                BaseFragment f;

                if(Utils.shouldImageInMobileNewwork(this)) {
                    f = new DishPhotoFragment();
                } else {
                    f = new DishTextFragment();
                }

                Bundle args = new Bundle();
                args.putParcelable("shop", dpShop);
                f.setArguments(args);

                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(android.R.id.content, f);
                // Adding to the back stack lets Back remove the fragment and show the list and its
                // share menu again.
                transaction.addToBackStack(null);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.commit();

            }
                
        }
    }

    /**
     * Returns the prebuilt views from viewList directly and ignores convertView, so every row is a
     * single, fixed instance.
     */
    private class Adapter extends BasicAdapter {

        @Override
        public int getCount() {
            return viewList.size();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list consult isEnabled for each row, so only the two
            // clickable rows take clicks.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return getItem(position) == reviewItem || getItem(position) == recommandView;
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
            return viewList.get(position);
        }
    }
    
    /**
     * Each ",digits|" separator in DishTags is replaced by two spaces, e.g. "X,12|Y,3|" becomes "X
     * Y  ". An empty result removes the recommendation row.
     */
    private void setRecommandView(DPObject dpShop){
        String dishTags = dpShop.getString("DishTags");
        Pattern pattern = Pattern.compile(",\\d+\\|");
        Matcher matcher = pattern.matcher(dishTags);
        dishTags = matcher.replaceAll("  ");
        if (TextUtils.isEmpty(dishTags)) {
            viewList.remove(recommandView);
            adapter.notifyDataSetChanged();
        } else {
            recommandTitle.setText("网友推荐");
            recommandDesc.setText(dishTags);
        }
        // Clears the row's compound drawables for shops that are not ShopType 10, which
        // onItemClick also does not open.
        if (dpShop.getInt("ShopType") != 10)
            recommandDesc.setCompoundDrawables(null, null, null, null);
    }
    
    /**
     * Renders each Extra pair as an "ID：Name" text row with 12dp padding. An empty or missing
     * array removes the whole row instead.
     */
    private void setOtherView(DPObject dpShop) {
        ViewGroup otherInfo = (ViewGroup)otherView.getChildAt(0);
        DPObject[] dpPairs = dpShop.getArray("Extra");
        
        if (dpPairs == null || dpPairs.length == 0) {
            viewList.remove(otherView);
            adapter.notifyDataSetChanged();
        } else {
            // keep the first two children, drop previously added pairs
            if(otherInfo.getChildCount()>2) otherInfo.removeViews(2, otherInfo.getChildCount()-2);
            int padding = Utils.dip2px(this,12);
            for (DPObject dpPair : dpPairs){
                TextView textView = new TextView(this);
                textView.setPadding(padding, padding, padding, padding);
                String sp = dpPair.getString("ID") + "：" + dpPair.getString("Name");
                textView.setLineSpacing(0, 1.2f);
                textView.setText(sp);
                textView.setBackgroundColor(Color.WHITE);
                textView.setTextColor(getResources().getColor(R.color.text_color_black));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                otherInfo.addView(textView);
            }
        }
    }


    /**
     * Resets the review outcome and aborts any pending review request before sending a new GET.
     * The GET carries the encoded shop id and, when a user is signed in, the account token. The
     * reply reaches onRequestFinish or onRequestFailed.
     */
    public void reviewRequest() {
        reviewRetrieved = false;
        reviewErrorMsg = null;
        if (reviewRequest != null) {
            mapiService().abort(reviewRequest, this, true);
        }
        StringBuilder url = new StringBuilder("https://app.t.shop.example/firstreviewgn.bin?");
        url.append("shopid=").append(Uri.encode(shopId));
        UserProfile up = getAccount();
        if (up != null)
            url.append("&token=").append(up.token());
        reviewRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.NORMAL);
        mapiService().exec(reviewRequest, this);
    }

    /**
     * Same abort-then-send pattern for the shop itself. The progress dialog shown here is
     * dismissed in both callbacks.
     */
    private void loadShopInfoById(String shopId) {
        if (shopInfoRequest != null)
            mapiService().abort(shopInfoRequest, this, true);
        StringBuffer url = new StringBuffer("http://app.t.shop.example/shopgn.bin?");
        url.append("shopid=").append(Uri.encode(shopId));

        shopInfoRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.NORMAL);
        mapiService().exec(shopInfoRequest, this);
        showProgressDialog("正在获取商户信息...");
    }
    
    /**
     * Needs dpShop to be non-null; callers reach it only through the share dialog, which checks
     * that first. When the shop has deals, the text and link use the first deal's title and ID;
     * otherwise they use the shop's own ID. Type 0 sends email and type 1 shares to social sites;
     * any other value does nothing.
     */
    public void share(int type) {
        String snsbody;
        String url;
        DPObject dpDeals = dpShop.getObject("Deals");
        if (dpDeals != null && dpDeals.getArray("List") != null && dpDeals.getArray("List").length>0) {
            snsbody = "我在点评团发现" + dpShop.getString("Name") + "正在进行团购，快来看看吧:"
                + dpDeals.getArray("List")[0].getString("Title");
            url = "http://t.shop.example/deal/" + dpDeals.getArray("List")[0].getInt("ID");
        } else {
            snsbody = "我在点评团上买了" + dpShop.getString("Name") + "的团购，快来看看吧";
            url = "http://www.shop.example/shop/" + dpShop.getInt("ID");
        }
        if (type == 0) {
            // email
            Intent i = new Intent(Intent.ACTION_SEND);
            // The message/rfc822 MIME type limits the chooser to mail-capable apps.
            i.setType("message/rfc822");
            i.putExtra(Intent.EXTRA_SUBJECT, "点评团这个团购不错，推荐给你");
            i.putExtra(Intent.EXTRA_TEXT, snsbody + url);
            startActivity(Intent.createChooser(i, "选择邮件程序"));
        } else if (type == 1) {
            // sns
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("dptuan://thirdshare?content=" + Uri.encode(snsbody + url) + "&type=3&id="
                            + dpShop.getInt("ID")));
            startActivity(intent);
        }
    }

    /**
     * Each entry's Type is the key the dialog's click handler switches on, and its Name is the
     * label shown. List order sets both the row order and the which index.
     */
    private DPObject[] getShareTypeList() {
        ArrayList<DPObject> list = new ArrayList<DPObject>();
        DPObject sms = (new DPObject()).edit().putString("Type", "sms").putString("Name", "发送短信")
                .generate();
        list.add(sms);

        DPObject email = (new DPObject()).edit().putString("Type", "mail").putString("Name", "发送邮件")
                .generate();
        list.add(email);

        DPObject wx = (new DPObject()).edit().putString("Type", "wx").putString("Name", "发给微信好友")
                .generate();
        list.add(wx);

        DPObject sns = (new DPObject()).edit().putString("Type", "sns").putString("Name", "分享到社交网站")
                .generate();
        list.add(sns);

        DPObject wxq = (new DPObject()).edit().putString("Type", "wxq").putString("Name", "分享到微信朋友圈")
                .generate();
        list.add(wxq);
        return list.toArray(new DPObject[0]);
    }
    
    /**
     * The dialog is built on the first call and captures the shareTypes array of that call; later
     * calls only show it again.
     */
    private void showShareListDialog() {
        if (dpShop == null) {
            Toast.makeText(this, "请稍后再试", Toast.LENGTH_SHORT).show();
            return;
        }
        final DPObject[] shareTypes = getShareTypeList();

        if (dialog == null) {
            dialog = new AlertDialog.Builder(this)
                    .setTitle("请选择您要分享的方式")
                    .setAdapter(new ArrayAdapter(this,
                            R.layout.simple_list_item_18, android.R.id.text1, shareTypes) {
                        @Override
                        public String getItem(int position) {
                            return shareTypes[position].getString("Name");
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String type = shareTypes[which].getString("Type");

                            if ("sms".equalsIgnoreCase(type)) {
                                try {
                                    City shopCity = city();
                                    // When the shop is in a different city than the current one,
                                    // that city is looked up so the SMS gets the right area code.
                                    if (dpShop.getInt("CityID") != city().id()) {
                                        shopCity = CityUtils.getCityById(dpShop.getInt("CityID"));
                                    }
                                    Uri uri = Uri.parse("smsto:");
                                    Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                                    String branchName = dpShop.getString("BranchName");
                                    String shopFullNameStr = dpShop.getString("Name")
                                            + (branchName == null || branchName.length() == 0 ? ""
                                                    : "(" + branchName + ")");
                                    // The body holds the full name, the address with the cross
                                    // road in parentheses when present, the full phone number and
                                    // a link built from the shop ID.
                                    String body = shopFullNameStr + "；\n地址："
                                            + dpShop.getString("Address")
                                            + ((dpShop.getString("CrossRoad") == null || dpShop
                                                    .getString("CrossRoad").length() == 0) ? ""
                                                    : "(" + dpShop.getString("CrossRoad") + ")")
                                            + "；\n" + "电话："
                                            + ShopInfoActivity.getFullPhoneNum(shopCity, dpShop)
                                            + "；\nhttp://www.shop.example/shop/"
                                            + dpShop.getInt("ID");
                                    it.putExtra("sms_body", body);
                                    startActivity(it);
                                    
                                    statisticsEvent("shopinfo", "shopinfo_share", "短信", 0);
                                    recordPageView("dptuan://shopinfo?shopid=" + dpShop.getInt("ID")
                                            + "&share=1");
                                } catch (ActivityNotFoundException e) {
                                    Toast.makeText(ShopInfoActivity.this, "您的手机还未安装短信客户端",
                                            Toast.LENGTH_SHORT).show();
                                } catch (Exception e) {
                                    Toast.makeText(ShopInfoActivity.this, "请稍后再试",
                                            Toast.LENGTH_SHORT).show();
                                }

                            } else if ("mail".equalsIgnoreCase(type)) {

                                try {
                                    share(0);
                                    statisticsEvent("shopinfo", "shopinfo_share", "邮件", 0);
                                    recordPageView("dptuan://shopinfo?shopid=" + dpShop.getInt("ID")
                                            + "&share=2");
                                } catch (Exception e) {
                                    Toast.makeText(ShopInfoActivity.this, "您的手机还未安装邮件客户端",
                                            Toast.LENGTH_SHORT).show();
                                }

                            } else if ("wx".equalsIgnoreCase(type) || "wxq".equalsIgnoreCase(type)) {
                                String str = "wx".equalsIgnoreCase(type) ? "微信" : "朋友圈";
                                share2WX(dpShop, type);
                                statisticsEvent("shopinfo", "shopinfo_share", str, 0);
                            } else if ("sns".equalsIgnoreCase(type)) {
                                statisticsEvent("shopinfo", "shopinfo_share", "社交网站", 0);
                                share(1);
                            }

                        }
                    }).create();
        }
        dialog.setCanceledOnTouchOutside(true);
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog.show();

    }


    
    /**
     * Returns false without sending when the target is unsupported, the shop is missing or the API
     * is unavailable. Otherwise it returns sendReq's result, or false when building the message
     * throws.
     */
    private boolean share2WX(DPObject dpShop, String type) {
        
        boolean isSupportFriend = "wxq".equalsIgnoreCase(type);
        boolean isSuuprtWX = SnsHelper.checkSupportWX(this, isSupportFriend);

        if (!isSuuprtWX) {
            return false;
        }
        
        IWXAPI api = SnsHelper.getWeiXinApi(this);


        if (dpShop == null) {
            Toast.makeText(this,  "请稍后再试", Toast.LENGTH_LONG).show();
            return false;
        }
        
        if (api == null) {
            Toast.makeText(this,  "微信服务出错，稍后再试", Toast.LENGTH_LONG).show();
            return false;
        }

        boolean result = false;

        try {
            WXMediaMessage msg = new WXMediaMessage();
            msg.title = createTitle(dpShop);
            msg.description = createDescripe(dpShop);
            
            boolean isLogo = false;
            // Prefers the header's thumbnail and falls back to the decoded launcher icon. Only
            // that decoded icon is recycled, because the header's bitmap is still used by the
            // header.
            Bitmap bp = headerItem.getThumbBitmap();
            if(bp == null) {
                bp = BitmapFactory.decodeResource(getResources(),
                        R.drawable.ic_launcher);
                isLogo = true;
            }
            
            // The thumbnail is always scaled to 120x120 pixels before being attached.
            Bitmap thumb = Bitmap.createScaledBitmap(bp, 120, 120, true);
            if(isLogo) {
                bp.recycle();
            }
            msg.setThumbImage(thumb);
            
            WXWebpageObject web = new WXWebpageObject();
            web.webpageUrl = "http://m.api.shop.example/weixinshop?shopid=" + dpShop.getInt("ID");
            msg.mediaObject = web;
            
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // Only "wxq" sets the timeline scene; for "wx" the request keeps its default scene.
            if (isSupportFriend) {
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
            }

            // The transaction id is "text" followed by the current milliseconds, which keeps
            // successive requests distinct.
            req.transaction = buildTransaction("text");
            req.message = msg;
            result = api.sendReq(req);
        } catch (Exception e) {
            Toast.makeText(this,  "发送给微信好友失败，稍后再试", Toast.LENGTH_SHORT).show();
        }
        
        return result;
    }

    /**
     * Uses the same "Name(Branch)" format as the SMS body and the review list title.
     */
    private String createTitle(DPObject dpShop) {
        StringBuilder sb = new StringBuilder();
        sb.append(dpShop.getString("Name"));
        if(dpShop.getString("BranchName")!=null
                && dpShop.getString("BranchName").length()>0){
            sb.append("(");
            sb.append(dpShop.getString("BranchName"));
            sb.append(")");
        }
        return sb.toString();
    }
    
    private String createDescripe(DPObject dpShop) {
        StringBuilder sb = new StringBuilder();
        sb.append(dpShop.getString("Address"));
        return sb.toString();
    }
    
    /**
     * A null type yields just the milliseconds; any other type is prefixed to them.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
                + System.currentTimeMillis();
    }
    
    /**
     * PhoneNo must be non-null because it is read without a check. Numbers longer than six
     * characters get the city's area code unless they are 11 long and start with "1", or 10 long
     * and start with "400" or "800". E.g. "12345678" with area code "021" becomes "02112345678",
     * and "12345678901" is returned unchanged.
     */
    public static String getFullPhoneNum(City city, DPObject shop) {
        boolean hasAreaCode = shop.getString("PhoneNo").length() > 6 ? true : false;
        // 去除手机号，分机号及400/800号码
        hasAreaCode = shop.getString("PhoneNo").length() == 11
                && shop.getString("PhoneNo").startsWith("1") ? false : hasAreaCode;
        hasAreaCode = shop.getString("PhoneNo").length() == 10
                && (shop.getString("PhoneNo").startsWith("400") || shop.getString("PhoneNo")
                        .startsWith("800")) ? false : hasAreaCode;

        return (hasAreaCode && city != null && city.areaCode() != null
                && city.areaCode().length() >= 0 ? city.areaCode() : "")
                + shop.getString("PhoneNo");
    }
    
    /**
     * city must be non-null because its id is compared first. The dialer opens only when PhoneNo
     * is non-empty, and ACTION_DIAL only prefills the number without placing the call. Returns
     * true only when startActivity does not throw.
     */
    public static boolean phone(Context context, City city, DPObject dpShop) {
        boolean success = false;

        City shopCity = city;
        if (dpShop.getInt("CityID") != city.id()) {
            shopCity = new CityStore(context).getCityById(dpShop.getInt("CityID"));
        }

        if (null != dpShop.getString("PhoneNo") && dpShop.getString("PhoneNo").length() != 0) {
            Intent i = new Intent(Intent.ACTION_DIAL);
            try {
                i.setData(Uri.parse("tel:"
                        + ShopInfoActivity.getFullPhoneNum(shopCity, dpShop)));
                context.startActivity(i);
                success = true;
            } catch (Exception e) {
                Toast.makeText(context, "无法启动拨号程序", Toast.LENGTH_SHORT).show();
            }
        }

        return success;
    }
}
