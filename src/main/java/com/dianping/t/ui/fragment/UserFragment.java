/*
 * Shows the user's personal page: a profile header with avatar, name and balance, coupon and
 * favourite counts, a four-column grid of order shortcuts, and rows that open other screens
 * through view intents. updateView redraws the page from account state on every resume or unhide.
 * onUpdateTuanProfile fills in the counts from a profile object that the base class delivers.
 * Every tap except the download icon needs a login. A tap made while logged out is stored in one
 * of two pending fields, login is started, and onLoginSuccess then replays that tap and clears
 * both fields.
 */
package com.dianping.t.ui.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.accountservice.AccountService;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.t.adapter.CustomGridViewAdapter;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.CustomGridView;
import com.dianping.t.widget.MyUserItem;
import com.dianping.widget.NetworkImageView;

import java.util.Arrays;
import java.util.List;

/**
 * Serves as both the click listener for the plain views and the item listener for the order grid,
 * so every tap passes through onClick or onItemClick before any navigation happens.
 */
public class UserFragment extends BaseFragment implements View.OnClickListener, CustomGridView.OnItemClickListener {

    private View loginLayer;
    private View needLoginLayer;
    private View alreadyLoginLayer;
    private TextView balanceTextView;
    private NetworkImageView avatarImageView;
    private TextView userNameTextView;
    private CustomGridView gridOrderCategory;
    private MyUserItem myUserItemCashback;
    private MyUserItem myUserItemDiscount;
    private LinearLayout myCouponLayer;
    private LinearLayout myFavouriteLayer;

    private ImageView ivDownloadMainApp;

    private TextView myCouponCount;
    private TextView myFavouriteCount;

    private MyUserItem myUserLotteryItem;
    private MyUserItem myAllOrderItem;
    private MyOrderNaviAdapter orderCategoryAdapter;

    /**
     * Holds the view tapped while logged out, so onLoginSuccess can run its action after login. It
     * is null when no tap is waiting.
     */
    private View clickedViewBeforeLogin;
    /**
     * Holds the grid category tapped while logged out. It works like clickedViewBeforeLogin, but
     * for the order grid.
     */
    private OrderCategory clickedCategoryBeforeLogin;

    /**
     * Keeps the last profile passed to onUpdateTuanProfile, including null, and passes it to the
     * user-info settings screen. It stays null until a profile arrives.
     */
    private DPObject dpTuanProfile;

    /**
     * Its constants name the grid cells, but the list built in onViewCreated, not the order
     * declared here, sets their positions.
     */
    private static enum OrderCategory {
        UNPAID,
        UNUSED,
        UNRATED,
        REFUND
    }

    /**
     * Inflates the layout without attaching it to the container, because the fragment framework
     * adds the returned view itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.my_zone, container, false);
        return view;
    }

    /**
     * Looks up every widget and routes its clicks to this fragment. This must happen before
     * updateView or onUpdateTuanProfile runs, since both write to these fields without null
     * checks.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hideLeftBackButton();

        loginLayer = view.findViewById(R.id.login_layer);
        loginLayer.setOnClickListener(this);

        needLoginLayer = view.findViewById(R.id.need_login_layer);
        alreadyLoginLayer = view.findViewById(R.id.already_login_layer);
        avatarImageView = (NetworkImageView) view.findViewById(R.id.avatar);
        userNameTextView = (TextView) view.findViewById(R.id.user_name);
        balanceTextView = (TextView) view.findViewById(R.id.balance);

        myCouponLayer = (LinearLayout) view.findViewById(R.id.mycoupon_layer);
        myCouponLayer.setClickable(true);
        myCouponLayer.setOnClickListener(this);
        myFavouriteLayer = (LinearLayout) view.findViewById(R.id.myfavourite_layer);
        myFavouriteLayer.setClickable(true);
        myFavouriteLayer.setOnClickListener(this);
        myCouponCount = (TextView) view.findViewById(R.id.mycoupon_count);
        myFavouriteCount = (TextView) view.findViewById(R.id.myfavourite_count);

        myAllOrderItem = (MyUserItem) view.findViewById(R.id.my_order);
        myAllOrderItem.setOnClickListener(this);

        gridOrderCategory = (CustomGridView) view.findViewById(R.id.grid_order_navi);
        gridOrderCategory.setHorizontalDivider(null);
        gridOrderCategory.setEndHorizontalDivider(null);

        gridOrderCategory.setOnItemClickListener(this);
        // The adapter is built only once per fragment instance, so when the view is rebuilt the
        // same adapter and category list are reused.
        if (orderCategoryAdapter == null) {
            orderCategoryAdapter = new MyOrderNaviAdapter();
            // The list order sets the grid positions: position 0 is UNPAID and position 3 is
            // REFUND, so all four fill exactly one row of the four-column grid.
            List<OrderCategory> categories = Arrays.asList(OrderCategory.UNPAID, OrderCategory.UNUSED,
                    OrderCategory.UNRATED, OrderCategory.REFUND);
            orderCategoryAdapter.setCategories(categories);
        }

        gridOrderCategory.setAdapter(orderCategoryAdapter);

        myUserItemCashback = (MyUserItem) view.findViewById(R.id.my_user_cashback);
        myUserItemCashback.setOnClickListener(this);

        myUserItemDiscount = (MyUserItem) view.findViewById(R.id.my_user_discount);
        myUserItemDiscount.setOnClickListener(this);

        myUserLotteryItem = (MyUserItem) view.findViewById(R.id.my_user_lottery);
        myUserLotteryItem.setOnClickListener(this);

        // 是否安装了点评,安装则隐藏该图标
        ivDownloadMainApp = (ImageView) view.findViewById(R.id.download_dianping);
        ivDownloadMainApp.setOnClickListener(this);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setTitle("我的");
    }

    /**
     * A fragment shown again after being hidden does not get onResume, so the page is refreshed
     * here too.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateView();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        updateView();
    }

    /**
     * Receives a profile object from the base class and copies its fields into the count views. A
     * null profile is still stored, but it leaves the views as they were.
     */
    @Override
    protected void onUpdateTuanProfile(DPObject tuanProfile) {
        super.onUpdateTuanProfile(tuanProfile);
        dpTuanProfile = tuanProfile;
        if (tuanProfile != null) {
            // A missing or empty balance shows as "0.00". This writes the same view as updateView,
            // so whichever of the two runs last decides the balance shown.
            String balance = tuanProfile.getString("Balance");
            if (TextUtils.isEmpty(balance))
                balance = "0.00";
            balanceTextView.setText("余额: " + balance);

            int couponCount = tuanProfile.getInt("ReceiptCount");
            // A positive count is shown in orange and zero or less in gray. For example,
            // ReceiptCount 3 shows "3" in orange, and 0 shows "0" in gray.
            if (couponCount > 0) {
                myCouponCount.setTextColor(getResources().getColor(R.color.text_color_orange));
            } else {
                myCouponCount.setTextColor(getResources().getColor(R.color.text_color_gray));
            }
            myCouponCount.setText(couponCount + "");
            myCouponCount.setVisibility(View.VISIBLE);

            int favCount = tuanProfile.getInt("FavCount");
            if (favCount > 0) {
                myFavouriteCount.setTextColor(getResources().getColor(R.color.text_color_orange));
            } else {
                myFavouriteCount.setTextColor(getResources().getColor(R.color.text_color_gray));
            }
            myFavouriteCount.setText(favCount + "");
            myFavouriteCount.setVisibility(View.VISIBLE);

            int unRatedCount = 0;
            if (tuanProfile.contains("UnratedCount")) {
                unRatedCount = tuanProfile.getInt("UnratedCount");
            }
            // The optional keys fall back to defaults when absent: an empty cashback string, and a
            // card count of 0, which still shows as "0张".
            String creditString = "";
            if (tuanProfile.contains("Cashback")) {
                creditString = tuanProfile.getString("Cashback");
            }
            myUserItemCashback.setCount(creditString);

            int cardCount = 0;
            if (tuanProfile.contains("CouponCount")) {
                cardCount = tuanProfile.getInt("CouponCount");
            }

            // Only a negative CouponCount from the profile blanks the discount row; 0 and up show
            // the number with its suffix.
            if (cardCount >= 0) {

                myUserItemDiscount.setCount(cardCount + "张");
            } else {
                myUserItemDiscount.setCount("");
            }
        }
    }

    /**
     * Shows exactly one of the logged-in and logged-out header layers, and restyles the cashback
     * and discount rows for the current login state.
     */
    private void updateView() {
        boolean isLogined = isLogined();
        needLoginLayer.setVisibility(isLogined ? View.GONE : View.VISIBLE);
        alreadyLoginLayer.setVisibility(isLogined ? View.VISIBLE : View.GONE);

        myUserItemCashback.setItemStyle(isLogined, MyUserItem.STYLE_2);
        myUserItemDiscount.setItemStyle(isLogined, MyUserItem.STYLE_2);
        if (isLogined) {
            // Update user and balance
            if(!TextUtils.isEmpty(getAccount().avatar())){
            	avatarImageView.setImage(getAccount().avatar());
            }else{
            	avatarImageView.setImageDrawable(getResources().getDrawable(R.drawable.my_user_photo_default));
            }
            userNameTextView.setText(getAccount().nickName());

            String balance = getAccount().balance();
            if (TextUtils.isEmpty(balance))
                balance = "0.00";
            balanceTextView.setText("余额: " + balance);

            // Called only while logged in. The counts are made visible again in
            // onUpdateTuanProfile, after the logged-out branch has hidden them.
            updateTuanProfile();
        } else {
            avatarImageView.setImageDrawable(getResources().getDrawable(R.drawable.my_user_photo_unlogin));
            // The counts are hidden rather than cleared, so their old values stay in the views
            // until the next profile arrives.
            myCouponCount.setVisibility(View.GONE);
            myFavouriteCount.setVisibility(View.GONE);
        }

        // The download icon is shown only when the package with this fixed name is not installed,
        // and this is checked again on each refresh.
        if(Utils.isAppInstalled("com.dianping.v1", getActivity())){
            ivDownloadMainApp.setVisibility(View.GONE);
        }else{
            ivDownloadMainApp.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {

        // The download icon is checked first, so it works without a login and is never stored as a
        // pending tap.
        if (ivDownloadMainApp == v) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("http://app.example/download/index.html")));
            statisticsEvent("tuan", "tuan_my_download", "", 0);
        } else if (!isLogined()) {
            // Stores the view so the same action can run after login succeeds. A later logged-out
            // tap replaces it.
            clickedViewBeforeLogin = v;
            accountService().login(this);
            statisticsEvent("tuan", "tuan_my_login", "", 0);
        } else {
            doClick(v);
        }
    }

    @Override
    public void onItemClick(CustomGridView parent, View view, int position, long id) {
        // The grid position maps straight to the adapter list, so position 2 gives UNRATED.
        OrderCategory category = (OrderCategory) orderCategoryAdapter.getItem(position);
        if (!isLogined()) {
            clickedCategoryBeforeLogin = category;
            accountService().login(this);
            statisticsEvent("tuan", "tuan_my_login", "", 0);
        } else {
            go2OrderOfCategory(category);
        }
    }

    @Override
    public void onLoginSuccess(AccountService sender) {
        super.onLoginSuccess(sender);
        if (clickedViewBeforeLogin != null) {
            doClick(clickedViewBeforeLogin);
        }
        if (clickedCategoryBeforeLogin != null) {
            go2OrderOfCategory(clickedCategoryBeforeLogin);
        }
        clickedCategoryBeforeLogin = null;
        clickedViewBeforeLogin = null;
    }

    /**
     * Matches the tapped view by identity against the stored widgets and opens the matching
     * screen, logging an event for each. A view that matches none does nothing, and the lottery
     * row opens its screen without logging.
     */
    private void doClick(View v) {
        if (loginLayer == v) {
            Intent userInfoSetting = new Intent("android.intent.action.VIEW", Uri.parse("dptuan://userinfosetting"));
            // Passes the last stored profile, which is null if none has arrived yet.
            userInfoSetting.putExtra("tuanprofile", dpTuanProfile);
            startActivity(userInfoSetting);
            statisticsEvent("tuan", "tuan_my_set", "", 0);
        } else if (myCouponLayer == v) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("dptuan://couponlist")));
            statisticsEvent("tuan", "tuan_my_coupon", "", 0);
        } else if (myFavouriteLayer == v) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("dptuan://favoritelist")));
            statisticsEvent("tuan", "tuan_my_favo", "", 0);
        } else if (myUserItemCashback == v) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("dptuan://hongbaolist")));
            statisticsEvent("tuan", "tuan_my_fanxian", "", 0);
        } else if (myUserItemDiscount == v) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("dptuan://discountlist")));
            statisticsEvent("tuan", "tuan_my_discount", "", 0);
        } else if (myAllOrderItem == v) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("dptuan://alltypeorderlist")));
            statisticsEvent("tuan", "tuan_myorder_all", "", 0);
        } else if (myUserLotteryItem == v) {
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse("dptuan://lotterylist")));
        }
    }

    /**
     * Three categories open the order list on a named tab. UNRATED opens a separate review screen
     * instead.
     */
    private void go2OrderOfCategory(OrderCategory category) {
        switch (category) {
            case UNPAID:
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("dptuan://orderlist?tab=unpaid")));
                statisticsEvent("tuan", "tuan_myorder_unpay", "", 0);
                break;
            case UNUSED:
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("dptuan://orderlist?tab=unused")));
                statisticsEvent("tuan", "tuan_myorder_unused", "", 0);
                break;
            case UNRATED:
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("dptuan://recommenddealreview")));
                statisticsEvent("tuan", "tuan_toreview", "", 0);
                break;
            case REFUND:
                startActivity(new Intent("android.intent.action.VIEW", Uri.parse("dptuan://orderlist?tab=refund")));
                statisticsEvent("tuan", "tuan_myorder_refund", "", 0);
                break;
        }
    }

    /**
     * Supplies the four order categories to the custom grid as a fixed four-column layout.
     * setCategories must be called before getCount or getItem, because the list starts out null.
     */
    class MyOrderNaviAdapter extends CustomGridViewAdapter {
        private static final int COLUMN_COUNT = 4;
        private List<OrderCategory> categories;

        public void setCategories(List<OrderCategory> categories) {
            this.categories = categories;
        }

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Object getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // All items share id 0, and onItemClick works from position, not from the id.
            return 0L;
        }

        @Override
        public int getColumnCount() {
            return COLUMN_COUNT;
        }

        @Override
        public View getItemView(int position, View convertView, ViewGroup parent) {
            // Inflates a new cell on every call and ignores convertView, so no cell view is
            // reused.
            View view = View.inflate(getActivity(), R.layout.top_catagory_item, null);
            OrderCategory category = (OrderCategory) getItem(position);
            bindCategory(view, category);
            return view;
        }

        /**
         * Picks the label and local icon for a category. The views are written only when both were
         * set, and the four switch cases cover every constant, so each cell gets both.
         */
        private void bindCategory(View view, OrderCategory category) {
            String text = null;
            int iconResId = 0;
            switch (category) {
                case UNPAID:
                    text = "待付款";
                    iconResId = R.drawable.my_unpaid;
                    break;
                case UNUSED:
                    text = "未消费";
                    iconResId = R.drawable.my_unused;
                    break;
                case UNRATED:
                    text = "待评价";
                    iconResId = R.drawable.my_unrated;
                    break;
                case REFUND:
                    text = "退款单";
                    iconResId = R.drawable.my_refund;
                    break;
            }
            if (text != null && iconResId != 0) {
                TextView tv = (TextView) view.findViewById(R.id.category_name);
                tv.setText(text);
                NetworkImageView iconView = (NetworkImageView) view.findViewById(R.id.category_icon);
                iconView.setLocalDrawable(getResources().getDrawable(iconResId));
            }
        }

    }

}
