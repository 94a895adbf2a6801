/*
 * Lists the reviews of one shop under two tabs, all reviews and group-buy reviews. Each tab has
 * its own paging Adapter, so switching tabs keeps the pages already loaded and the scroll
 * position. The shop id, the initial tab, the name and the status come from the intent's data URI
 * query or, when there is no URI, from intent extras. The login token is recorded at creation and
 * checked again in onResume, which resets both adapters when it changes. Each adapter builds a GET
 * request with shopid, start, type and an optional token.
 */
package com.dianping.t.ui.activity;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.t.R;
import com.dianping.t.adapter.ReviewListAdapter;
import com.dianping.t.widget.ReviewListItem;

public class ReviewListActivity extends BaseListActivity implements AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener {
    /**
     * These values are sent as the type parameter and also select which adapter a click or tab
     * belongs to.
     */
    private static final int DEFAULT_REVIEW_TYPE = 0;
    private static final int TUAN_REVIEW_TYPE = 1;
    Adapter adapter;
    Adapter tuanAdapter;
    /**
     * Only picks the tab checked at start; selectedReviewType tracks the tab shown afterwards.
     */
    int reviewType = DEFAULT_REVIEW_TYPE;
    int shopId;
    String shopName;
    int shopStatus;
    String action;
    String token;
    
    private RadioGroup filterRadioGroup;
    private int selectedReviewType;
    
    /**
     * First visible position of each tab, saved when leaving it and restored when returning.
     */
    private int allReviewIndex;
    private int tuanReviewIndex;
    
    /**
     * Set when a finished response carries an OwnerReview, and cleared on logout.
     */
    boolean hasOwnerReview;
    boolean isLoaded;
    boolean btnClicked;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getData() != null) {
            String shopIdStr = getIntent().getData().getQueryParameter("id");
            String reviewTypeStr = getIntent().getData().getQueryParameter("reviewType");
            shopName = getIntent().getData().getQueryParameter("shop_name");
            String statusStr = getIntent().getData().getQueryParameter("shop_status");
            // 根据savedInstanceState判断activity是不是非正常退出的，如果非正常退出
            // ，则action此次不进行设置
            if (savedInstanceState == null) {
                action = getIntent().getData().getQueryParameter("action");
            }
            // A missing or non-numeric id makes parseInt throw, which closes the activity; empty
            // type and status fall back to their defaults.
            try {
                shopId = Integer.parseInt(shopIdStr);
                reviewType = TextUtils.isEmpty(reviewTypeStr) ? DEFAULT_REVIEW_TYPE : Integer.parseInt(reviewTypeStr);
                shopStatus = TextUtils.isEmpty(statusStr) ? 0 : Integer.parseInt(statusStr);
            } catch (NumberFormatException e) {
                finish();
            }
        } else {
            shopId = getIntent().getIntExtra("shopId", 0);
            reviewType = getIntent().getIntExtra("reviewType", DEFAULT_REVIEW_TYPE);
            shopName = getIntent().getStringExtra("shopName");
            shopStatus = getIntent().getIntExtra("shopStatus", 0);
            // 根据savedInstanceState判断activity是不是非正常退出的，如果非正常退出
            // ，则action此次不进行设置
            if (savedInstanceState == null) {
                action = getIntent().getStringExtra("action");
            }
        }
        if (shopName != null) {
            setTitle(shopName);
        }
        setEmptyMsg("暂时没有点评", false);
        listView.setFastScrollEnabled(true);
        listView.setOnItemClickListener(this);
        listView.setDivider(getResources().getDrawable(R.drawable.gray_horizontal_line));
        listView.setDividerHeight(0);
        listView.setSelector(new ColorDrawable(0));

        // A user id of 0 stands for a logged-out user.
        adapter = new Adapter(!isLogined() ? 0 : getAccount().id(), DEFAULT_REVIEW_TYPE);
        tuanAdapter = new Adapter(!isLogined() ? 0 : getAccount().id(), TUAN_REVIEW_TYPE);
        
        // This snapshot lets onResume detect a login, a logout or an account switch.
        token = !isLogined() ? null : accountService().token();
        filterRadioGroup = (RadioGroup) findViewById(R.id.group);
        filterRadioGroup.setOnCheckedChangeListener(this);
        // Toggling a radio button fires onCheckedChanged, which attaches the matching adapter, so
        // the listener has to be registered first.
        if (reviewType == TUAN_REVIEW_TYPE) {
            RadioButton tuanReviewBtn = (RadioButton) findViewById(R.id.tuan_review);
            tuanReviewBtn.toggle();
        } else {
            RadioButton allReviewBtn = (RadioButton) findViewById(R.id.all_review);
            allReviewBtn.toggle();
        }
    }
    
    @Override
    protected void setupView() {
        setContentView(R.layout.review_list_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new or changed token resets both adapters so their reviews reload with it; a logout
        // only clears the token and the owner-review flag without reloading.
        if (isLogined() && (token == null || !token.equals(accountService().token()))) {
            token = accountService().token();
            adapter.reset();
            tuanAdapter.reset();
        } else if (!isLogined() && token != null) {
            token = null;
            hasOwnerReview = false;
        }
    }

    @Override
    protected void onDestroy() {
        if (adapter != null) {
            adapter.onFinish();
        }
        if (tuanAdapter != null) {
            tuanAdapter.onFinish();
        }
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        adapter.onRestoreInstanceState(savedInstanceState);
        tuanAdapter.onRestoreInstanceState(savedInstanceState);
        // The activity's own flags are restored from the same keys written in onSaveInstanceState.
        token = savedInstanceState.getString("token");
        hasOwnerReview = savedInstanceState.getBoolean("hasOwnerReview");
        isLoaded = savedInstanceState.getBoolean("isLoaded");
        btnClicked = savedInstanceState.getBoolean("btnClicked");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        adapter.onSaveInstanceState(outState);
        tuanAdapter.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
        outState.putString("token", token);
        outState.putBoolean("hasOwnerReview", hasOwnerReview);
        outState.putBoolean("isLoaded", isLoaded);
        outState.putBoolean("btnClicked", btnClicked);
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        Object obj;
        // Positions are looked up in the adapter of the tab currently shown.
        if (selectedReviewType == DEFAULT_REVIEW_TYPE) {
            obj = adapter.getItem(position);
        } else {
            obj = tuanAdapter.getItem(position);
        }

        if (obj instanceof DPObject && ((DPObject) obj).isClass("Review")) {
            DPObject dpReview = ((DPObject) obj);
            if (selectedReviewType == DEFAULT_REVIEW_TYPE) {
                adapter.setExpand(dpReview);
            } else {
                tuanAdapter.setExpand(dpReview);
            }
        }
    }

    class Adapter extends ReviewListAdapter {

        /**
         * Sent as the type parameter of every request this adapter builds.
         */
        private int reviewType;

        public Adapter(int uid) {
            super(uid);
        }
        
        public Adapter(int uid, int reviewType) {
            super(uid);
            this.reviewType = reviewType;
        }

        @Override
        public boolean isEmpty() {
            // Reports empty whenever the list view shows no rows at all, whatever the base class
            // holds.
            return listView.getCount() == 0 ? true : super.isEmpty();
        }

        @Override
        public MApiRequest createRequest(int start) {
            // For example, shop 12, start 20 and the group-buy type give
            // "...?shopid=12&start=20&type=1"; the token is added only when it is not empty.
            StringBuffer url = new StringBuffer("https://api.service.example/reviewgn.bin?");
            url.append("shopid=").append(shopId);
            url.append("&start=").append(start);
            url.append("&type=").append(reviewType);
            if (accountService() != null && !TextUtils.isEmpty(accountService().token())) {
                url.append("&token=").append(accountService().token());
            }
            return BasicMApiRequest.mapiGet(url.toString(), CacheType.NORMAL);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getCount() {
            // While the list has not ended, one extra row holds the loading or error view.
            return isEnd ? dpReviews.size() : dpReviews.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // The extra row is LOADING while errorMsg is null and ERROR otherwise.
            return position < dpReviews.size() ? dpReviews.get(position) : errorMsg == null ? LOADING : ERROR;
        }

        @Override
        public ReviewListItem createItemView(View convertView, ViewGroup parent) {
            // A recycled view is reused only if it is a ReviewListItem; otherwise a new
            // review_item is inflated.
            return convertView != null && convertView instanceof ReviewListItem ? (ReviewListItem) convertView : (ReviewListItem) getLayoutInflater().inflate(R.layout.review_item, parent, false);
        }

        @Override
        public void appendReviews(DPObject dpReviewList) {
            super.appendReviews(dpReviewList);
            // The server's EmptyMsg replaces the default empty text set in onCreate.
            setEmptyMsg(dpReviewList.getString("EmptyMsg"), true);
        }

        @Override
        public void doSomethingWhenFinish(DPObject dpReviewList) {
            // A null list still marks the reviews as loaded.
            if (dpReviewList != null) {
                if (dpReviewList.getObject("OwnerReview") != null) {
                    hasOwnerReview = true;
                }
            }
            isLoaded = true;
        }

    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.all_review) {
            statisticsEvent("shopinfo", "shopinfo_review", "默认点评", 0);
            recordPageView("dptuan://reviewlist?type=默认点评");
            selectedReviewType = DEFAULT_REVIEW_TYPE;
            // The position of the tab being left is saved before the adapters are swapped and is
            // restored the next time that tab is chosen; both start at 0.
            tuanReviewIndex = listView.getFirstVisiblePosition();
            // Creates the adapter if it is missing before attaching it.
            if (adapter == null) {
                adapter = new Adapter(!isLogined() ? 0 : getAccount().id(), DEFAULT_REVIEW_TYPE);
            }
            listView.setAdapter(adapter);
            listView.setSelection(allReviewIndex);
        } else if (checkedId == R.id.tuan_review) {
            statisticsEvent("shopinfo", "shopinfo_review", "团购点评", 0);
            recordPageView("dptuan://reviewlist?type=团购点评");
            selectedReviewType = TUAN_REVIEW_TYPE;
            allReviewIndex = listView.getFirstVisiblePosition();
            if (tuanAdapter == null) {
                tuanAdapter = new Adapter(!isLogined() ? 0 : getAccount().id(), TUAN_REVIEW_TYPE);
            }
            listView.setAdapter(tuanAdapter);
            listView.setSelection(tuanReviewIndex);
        }
    }

    
}
