/*
 * Shows the signed-in user's favorite deals as a paged list and lets them delete favorites one at
 * a time or several at once. The adapter adds one trailing row after the deals: a loading row
 * while more pages may exist, or a failure row after a list error. Drawing the loading row calls
 * loadDealList with the current deal count as the start index, and onRequestFinish appends each
 * returned page. A long press on a deal deletes it after a confirm dialog. The title bar's edit
 * mode collects deal IDs in dealIds for one batch delete. A broadcast with the favorite action, a
 * batch delete, and a change of account all clear the list so it reloads from the start.
 */
package com.dianping.t.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.Location;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.util.CollectionUtils;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.DealListItem;
import com.dianping.util.Log;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One activity handles three server requests: page load, single delete and batch delete. Callbacks
 * tell them apart by comparing the request object against the matching field, so each field must
 * hold the live request until its callback clears it.
 */
public class FavoriteDealListActivity extends BaseNovaActivity implements AdapterView.OnItemLongClickListener,
        AdapterView.OnItemClickListener, RequestHandler<MApiRequest, MApiResponse> {
    private static final String TAG = FavoriteDealListActivity.class.getSimpleName();
    private PullToRefreshListView listView;
    private FavoriteDealListAdapter favoriteDealListAdapter;
    private FrameLayout emptyView;
    private TextView emptyTextView;
    private TextView toastView;
    private Location location;
    private double latitude, longitude;
    /**
     * A non-null favoriteListRequest means a page load is in flight, and loadDealList then refuses
     * to start another. Both callbacks set it back to null.
     */
    private MApiRequest favoriteListRequest, deleteFavoriteRequest;
    /**
     * Together with errorMessage, this decides whether the adapter adds the trailing loading or
     * failure row.
     */
    private boolean hasNext = true;
    /**
     * Backing list for the adapter, restored from the saved state in onCreate and cleared by
     * reset.
     */
    private ArrayList<DPObject> dpDealList = new ArrayList<DPObject>();
    /**
     * A non-null, non-empty value turns the trailing row into a failure view with a retry button,
     * and it stops automatic paging.
     */
    private String errorMessage;
    /**
     * The deal that the last single delete targets; onRequestFinish removes it from dpDealList.
     */
    private DPObject dpSelectedDeal;
    private final String FAVORITE_DEAL_COLLECTION = "com.dianping.t.action.FAVORITE_DEAL_COLLECTION";
    private boolean isEditMode;
    private MApiRequest deleteFavorDealsReq;
    /**
     * Deal IDs selected in edit mode, kept as decimal strings so that contains and remove compare
     * by value.
     */
    private ArrayList<String> dealIds = new ArrayList<String>();

    /**
     * Any broadcast with FAVORITE_DEAL_COLLECTION clears the list, and the new loading row then
     * fetches from index 0.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onPullToRefresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.favorite_list_layout);
        // Restores paging state before the adapter is attached. If hasNext was false and there was
        // no error, no loading row appears, so the saved deals show without a refetch.
        if (savedInstanceState != null) {
            hasNext = savedInstanceState.getBoolean("hasNext");
            errorMessage = savedInstanceState.getString("errorMessage");
            dpDealList = savedInstanceState.getParcelableArrayList("dealList");
        }
        listView = (PullToRefreshListView) findViewById(R.id.deal_list);
        // The pull gesture is off; the list only refreshes through reset.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.getRefreshableView().setDivider(getResources().getDrawable(R.drawable.deal_list_divider_right_inset));
        listView.getRefreshableView().setFastScrollEnabled(true);
        listView.setOnItemClickListener(this);
        listView.getRefreshableView().setOnItemLongClickListener(this);
        emptyView = (FrameLayout) findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        favoriteDealListAdapter = new FavoriteDealListAdapter();
        IntentFilter filter = new IntentFilter(FAVORITE_DEAL_COLLECTION);
        registerReceiver(receiver, filter);
        // Without a login the list is not attached yet; onAccountSwitched attaches it after login,
        // and onLoginCancel closes the screen.
        if (isLogined()) {
            initList();
        } else {
            accountService().login(this);
        }
        setEmptyMsg();
        initTitleButton();
    }

    /**
     * The first call attaches the adapter, and its loading row starts the first request. Later
     * calls go through onPullToRefresh to clear and reload.
     */
    private void initList() {
        if (listView.getRefreshableView().getAdapter() != null) {
            onPullToRefresh();
        } else {
            listView.setAdapter(favoriteDealListAdapter);
        }
    }

    @Override
    public void onAccountSwitched(UserProfile profile) {
        // A null profile means no user is signed in, so the screen closes.
        if (profile == null) {
            finish();
        } else {
            initList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
    }

    @Override
    public void onRequestStart(MApiRequest req) {

    }

    @Override
    public void onRequestProgress(MApiRequest req, int count, int total) {

    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        dismissProgressDialog();
        /**
         * 获取收藏团购列表操作完成
         */
        if (resp.result() instanceof DPObject) {
            // A page arrived. It is appended, and hasNext follows the server's IsEnd flag.
            if (req == favoriteListRequest) {
                favoriteListRequest = null;
                DPObject dealListObject = null;
                try {
                    dealListObject = (DPObject) resp.result();
                } catch (Exception e) {
                    Log.i(TAG, e.getLocalizedMessage());
                    errorMessage = e.getLocalizedMessage();
                }
                // A response without a List array ends paging. With no error set, getCount drops
                // the trailing row.
                if (dealListObject == null || dealListObject.getArray("List") == null) {
                    hasNext = false;
                    favoriteDealListAdapter.notifyDataSetChanged();
                } else {
                    hasNext = !dealListObject.getBoolean("IsEnd");
                    errorMessage = null;
                    appendDeals(Arrays.asList(dealListObject.getArray("List")));
                }
            }
            /**
             * 删除收藏的order操作完成
             */
            else if (req == deleteFavoriteRequest) {
                try {
                    // A Flag of 0 picks the success toast. The deal is then removed from the local
                    // list whatever the flag value.
                    int flag = ((DPObject) resp.result()).getInt("Flag");
                    Toast.makeText(this, (flag == 0 ? "删除成功" : "删除失败"), Toast.LENGTH_SHORT).show();
                    deleteFavoriteRequest = null;
                    dpDealList.remove(dpSelectedDeal);
                    favoriteDealListAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    Log.i(TAG, e.getLocalizedMessage());
                }
            } else if (deleteFavorDealsReq == req) {
                // The batch delete finished. Leaving edit mode, clearing the selection and
                // resetting the adapter reloads the list from index 0.
                isEditMode = false;
                deleteFavorDealsReq = null;
                dealIds.clear();
                favoriteDealListAdapter.reset();
            }
        }
        // Runs for every finished request, so the edit button hides when the list has become
        // empty.
        toggleTitleButton();
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        dismissProgressDialog();
        SimpleMsg simpleMsg = resp.message();
        Toast.makeText(this, simpleMsg.content(), Toast.LENGTH_SHORT).show();
        /**
         * 获取收藏团购列表操作失败
         */
        if (req == favoriteListRequest) {
            favoriteListRequest = null;
            errorMessage = simpleMsg.content();
            favoriteDealListAdapter.notifyDataSetChanged();
        }
        /**
         * 删除收藏的order操作失败
         */
        else if (req == deleteFavoriteRequest) {
            deleteFavoriteRequest = null;
        } else if (deleteFavorDealsReq == req) {
            deleteFavorDealsReq = null;
        }
    }

    /**
     * reset clears the data and notifies the list. The loading row that then draws calls
     * loadDealList(0).
     */
    public void onPullToRefresh() {
        favoriteDealListAdapter.reset();
    }

    public void appendDeals(List<DPObject> list) {
        if (list != null) {
            dpDealList.addAll(list);
            favoriteDealListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Fills the list's empty view with a hint text that has an icon on its left. The text view is
     * inflated once and added only when it is not already the first child, so repeated calls do
     * not stack copies.
     */
    private void setEmptyMsg() {
        emptyView.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.TOP));
        if (emptyTextView == null) {
            emptyTextView = (TextView) getLayoutInflater().inflate(R.layout.simple_list_item_18, emptyView, false);
            emptyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        Drawable d = getResources().getDrawable(R.drawable.speaker);
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        emptyTextView.setCompoundDrawablePadding(8);
        emptyTextView.setCompoundDrawables(d, null, null, null);
        emptyTextView.setText(Html.fromHtml("你还没有收藏过团购，点击团购详情页右上角的五角星按钮，即可体验。"));
        if (emptyView.getChildAt(0) != emptyTextView) {
            emptyView.removeAllViews();
            emptyView.addView(emptyTextView);
        }
    }

    /**
     * Shows the given text in a custom toast view placed 150 pixels below the top centre. The view
     * is inflated once and reused.
     */
    public void showPullToRefreshToast(String toastText) {
        if (toastView == null) {
            toastView = (TextView) getLayoutInflater().inflate(R.layout.pull_to_refresh_toast_view, null);
        }
        toastView.setText(toastText);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(toastView);
        toast.show();
    }

    /**
     * 请求列表信息
     * 
     * @param startIndex
     *            起始索引
     */
    private void loadDealList(int startIndex) {
        if (favoriteListRequest != null) {
            Log.i(TAG, "favoriteListRequest is running");
        } else {
            location = location();
            // latitude and longitude keep the last known location when location() returns null.
            if (location != null) {
                latitude = location.latitude();
                longitude = location.longitude();
            }
            StringBuffer bf = new StringBuffer("https://api.example/");
            bf.append("favoritedeallistgn.bin?").append("token=").append(accountService().token());
            // Coordinates are left out while either one is still 0, as they are before any
            // location is known.
            if (latitude != 0 && longitude != 0) {
                bf.append("&lat=" + Location.FMT.format(latitude));
                bf.append("&lng=" + Location.FMT.format(longitude));
            }
            bf.append("&start=" + startIndex);
            favoriteListRequest = BasicMApiRequest.mapiGet(bf.toString(), CacheType.DISABLED);
            mapiService().exec(favoriteListRequest, this);
        }
    }

    /**
     * Clearing the error and setting hasNext back to true brings back the loading row, which
     * fetches again from dpDealList.size(). The failure view passes false, so the deals already
     * loaded stay.
     */
    private void afterErrorRetry(boolean clear) {
        errorMessage = null;
        hasNext = true;
        if (clear)
            dpDealList.clear();
        favoriteDealListAdapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Loading and failure rows are not DPObject and are ignored here.
        Object object = listView.getRefreshableView().getItemAtPosition(position);
        if (object instanceof DPObject) {
            DPObject deal = (DPObject) object;
            if (isEditMode) {
                // In edit mode a tap toggles the deal's ID in dealIds, and the refresh redraws its
                // checkbox.
                String dealid = "" + deal.getInt("ID");
                if (dealIds.contains(dealid)) {
                    dealIds.remove(dealid);
                } else {
                    dealIds.add(dealid);
                }
                favoriteDealListAdapter.notifyDataSetChanged();
            } else {
                statisticsEvent("my", "my_myfavo_item", "", 0);
                goToDealInfoPage(deal);
            }
        }
    }

    protected void goToDealInfoPage(DPObject deal) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal")) ;
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("deal",deal) ;
        startActivity(i) ;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hasNext", hasNext);
        outState.putString("errorMessage", errorMessage);
        outState.putParcelableArrayList("dealList", dpDealList);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        boolean consumed = false;
        if (isEditMode) {
            consumed = false;
        } else {
            Object object = listView.getRefreshableView().getItemAtPosition(position);
            if (object instanceof DPObject) {
                DPObject deal = (DPObject) object;
                consumed = true;
                confirmDeleteFavoriteItem(deal);
            }
        }
        return consumed;
    }

    private void confirmDeleteFavoriteItem(final DPObject deal) {
        new AlertDialog.Builder(this).setTitle("提示").setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage("确定要删除这单吗？").setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteFavoriteItem(deal);
                    }
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    private void deleteFavoriteItem(DPObject deal) {
        // Only one single-delete request is tracked, so any earlier one is aborted before its
        // field is replaced.
        if (deleteFavoriteRequest != null) {
            mapiService().abort(deleteFavoriteRequest, this, true);
        }
        dpSelectedDeal = deal;
        StringBuffer sb = new StringBuffer("https://api.example/");
        // The deal's integer ID is sent as groupid in the query string.
        sb.append("delfavoritedealgn.bin?").append("token=").append(accountService().token()).append("&groupid=")
                .append(deal.getInt("ID"));
        deleteFavoriteRequest = BasicMApiRequest.mapiGet(sb.toString(), CacheType.DISABLED);
        mapiService().exec(deleteFavoriteRequest, this);
        showProgressDialog("正在删除...");
        statisticsEvent("setting", "setting_myfavo_delete", "", 0);
    }

    @Override
    public void onLoginCancel() {
        this.finish();
    }

    @Override
    protected TitleBar initCustomTitle() {
        return TitleBar.build(this, 9);
    }

    /**
     * With no deals all three title buttons are hidden. Otherwise edit mode shows cancel and
     * delete and hides edit, and normal mode shows only edit.
     */
    private void toggleTitleButton() {
        int count = favoriteDealListAdapter.getDealCount();
        if (count == 0) {
            rightLeftTextButton.setVisibility(View.INVISIBLE);
            rightTextButton.setVisibility(View.INVISIBLE);
            titleButton.setVisibility(View.GONE);
        } else {
            rightLeftTextButton.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
            rightTextButton.setVisibility(isEditMode ? View.VISIBLE : View.INVISIBLE);
            titleButton.setVisibility(isEditMode ? View.GONE : View.VISIBLE);
        }
    }

    private void initTitleButton() {
        // The cancel button leaves edit mode and drops the current selection.
        setRightLeftTextButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEditMode = false;
                toggleTitleButton();
                dealIds.clear();
                favoriteDealListAdapter.notifyDataSetChanged();
            }
        });
        // The delete button submits the selected deals as one batch.
        setRightTextButton("删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                delFavoriteDeals();
            }
        });
        // The edit button turns on edit mode, and the refresh makes every row editable.
        setTitleButton("编辑", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isEditMode = true;
                toggleTitleButton();
                favoriteDealListAdapter.notifyDataSetChanged();
            }
        });
        toggleTitleButton();
    }

    private void delFavoriteDeals() {
        // getCount includes the trailing row, so this is 0 only when there are no deals and no
        // trailing row.
        int count = favoriteDealListAdapter.getCount();
        if (count == 0) {
            // Nothing to delete while the list is empty.
        } else if (dealIds.size() == 0) {
            showAlertDialog("请至少选择一项！");
        } else {
            new AlertDialog.Builder(this).setMessage("确定删除选择的收藏？")
                    .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (deleteFavorDealsReq != null) {
                                mapiService().abort(deleteFavorDealsReq, FavoriteDealListActivity.this, true);
                            }
                            StringBuilder sb = new StringBuilder("https://api.example/");
                            sb.append("delfavoritedealgn.bin?");
                            // Sent as a POST with the token and the selected IDs, joined by
                            // list2Str with "," as the separator, in one groupid field.
                            deleteFavorDealsReq = BasicMApiRequest.mapiPost(sb.toString(),"token",accountService().token(),"groupid",""+ CollectionUtils.list2Str(dealIds, ","));
                            mapiService().exec(deleteFavorDealsReq, FavoriteDealListActivity.this);
                            showProgressDialog("删除中...");
                            // The statistics event records how many deals were selected.
                            statisticsEvent("setting", "setting_myfavo_delete", dealIds.size() + "", 0);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    }).show();
        }
    }

    /**
     * Serves the deals first, then at most one extra row whose type comes from hasNext and
     * errorMessage.
     */
    private class FavoriteDealListAdapter extends BasicAdapter {
        @Override
        public int getCount() {
            // For example, 5 deals with hasNext true gives 6 rows (loading). With hasNext false
            // and no error it gives 5. With an error it gives 6 (failure).
            return (!hasNext && TextUtils.isEmpty(errorMessage)) ? dpDealList.size() : dpDealList.size() + 1;
        }

        public int getDealCount() {
            return dpDealList.size();
        }

        @Override
        public Object getItem(int position) {
            if (position < dpDealList.size()) {
                return dpDealList.get(position);
            }
            // For the extra position it returns LOADING while more pages may exist and no error is
            // set, and ERROR when an error is set.
            return hasNext && TextUtils.isEmpty(errorMessage) ? LOADING : !TextUtils.isEmpty(errorMessage) ? ERROR
                    : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Object item = getItem(position);
            // Deals use type 1 and the loading row type 2. The failure row returns -1, Android's
            // ignore value, so its view is not recycled.
            return item instanceof DPObject ? 1 : (item == LOADING) ? 2 : -1;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            Object item = getItem(position);
            if (item instanceof DPObject) {
                DPObject deal = (DPObject) item;
                DealListItem dealListItem;
                if (view != null) {
                    // Casting the recycled view is safe because the list only passes back views of
                    // the same type, and type 1 views are always DealListItem.
                    dealListItem = (DealListItem) view;
                    view = dealListItem;
                } else {
                    dealListItem = null;
                    view = null;
                }
                if (view == null) {
                    dealListItem = (DealListItem) getLayoutInflater().inflate(R.layout.deal_list_item, parent, false);
                    view = dealListItem;
                }
                // With a known location the item gets the offset coordinates. Otherwise it gets 0,
                // 0.
                if (location() != null)
                    dealListItem.setDeal(deal, location().offsetLatitude(), location().offsetLongitude(),
                            Utils.shouldImageInMobileNewwork(FavoriteDealListActivity.this), 1);
                else
                    dealListItem.setDeal(deal, 0, 0, Utils.shouldImageInMobileNewwork(FavoriteDealListActivity.this), 1);
                dealListItem.setEditable(isEditMode);

                String dealid = "" + deal.getInt("ID");
                dealListItem.setChecked(dealIds.contains(dealid));
            } else if (item == LOADING && TextUtils.isEmpty(errorMessage)) {
                loadDealList(dpDealList.size());
                view = getLoadingView(parent, view);
            } else {
                view = getFailedView(errorMessage, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        afterErrorRetry(false);
                    }
                }, parent, view);
            }
            return view;
        }

        /**
         * Clears all deals and any error, and sets hasNext so that the next draw shows a loading
         * row and fetches from index 0.
         */
        public void reset() {
            hasNext = true;
            errorMessage = null;
            dpDealList.clear();
            notifyDataSetChanged();
        }

    }
}
