/*
 * Shows the logged-in user's hongbao records as a list that fetches further pages as the user
 * reaches its end. onCreate sets up the list once an account is present, otherwise it starts login
 * and builds the list in onAccountSwitched. The adapter's trailing loading row calls
 * loadHongbaoInfos when it is drawn, and the request asks for records from the current list size
 * onward. onRequestFinish and onRequestFailed clear the pending request and pass the results or an
 * error to appendHongbao. That call updates the activity-owned record list and the adapter's end
 * and error state, then redraws, so another page is fetched until the end flag is set.
 */
package com.dianping.user;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.model.UserProfile;
import com.dianping.t.ui.activity.BaseActivity;
import com.dianping.t.util.Utils;
import com.dianping.util.Log;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class HongbaoListActivity extends BaseActivity implements MApiRequestHandler {
    
    private static final String TAG = "HongbaoListActivity";
    
    /**
     * Turns each record's start and expiry times into year-month-day text in the device locale.
     */
    private final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    
    private PullToRefreshListView mListView;
    private HongbaoAdapter mAdapter;
    /**
     * Records from all pages received so far, owned by the activity and read by the adapter; its
     * size is the start offset of the next request, and only reset empties it.
     */
    private ArrayList<DPObject> dpobjHongbaoList = new ArrayList<DPObject>();
    /**
     * Non-null while a fetch is in flight; it blocks duplicate loads and is compared by identity
     * to pick out this request's responses.
     */
    private MApiRequest hongbaoRequest;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hongbao_list_layout);
        mListView = (PullToRefreshListView) findViewById(R.id.list);
        // Pull-to-refresh is turned off; new pages come only from the adapter's loading row.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mListView.getRefreshableView().setSelector(new ColorDrawable(Color.TRANSPARENT));
        // Without an account, login is started and the list is built later in onAccountSwitched,
        // or the screen closes in onLoginCancel.
        if (isLogined()) {
            initList();
        } 
        else {
            accountService().login(this);
        }
    }
    
    @Override
    public void onLoginCancel() {
        finish();
        super.onLoginCancel();
    }
    
    @Override
    public void onAccountSwitched(UserProfile profile) {
        // A null profile means no account remains, so the screen closes; otherwise the list is
        // rebuilt for the new account.
        if (profile == null){
            finish();
        } else {
            initList();
        }
    }
    
    private void initList() {
        // When an adapter is already attached, reset drops the previous account's records so the
        // next fetch starts at offset 0; the first call creates and attaches the adapter instead.
        if(mListView.getRefreshableView().getAdapter() != null) 
            mAdapter.reset();
        else {
            mAdapter = new HongbaoAdapter();
            mListView.setAdapter(mAdapter);
        }
    }
    
    private void loadHongbaoInfos() {
        // Only one fetch runs at a time; a call while one is pending only logs.
        if(hongbaoRequest != null) {
            Log.i(TAG, "hongbaoRequest is running");
        } else {
            StringBuffer bf = new StringBuffer("https://api.p.app.example/");
            bf.append("getuserredenvelope.pay?");
            bf.append("token=").append(accountService().token());
            // The offset is the number of records already held, e.g. after 20 records the next
            // request sends start=20.
            bf.append("&start=").append(dpobjHongbaoList.size());
            hongbaoRequest = BasicMApiRequest.mapiGet(bf.toString(), CacheType.DISABLED);
            mapiService().exec(hongbaoRequest, this);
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
        // Responses to any other request, or without a DPObject result, are ignored.
        if(req == hongbaoRequest && (resp.result() instanceof DPObject)){
            // Cleared before appending so the loading row drawn after the refresh can start the
            // next page.
            hongbaoRequest = null;
            String errorMsg = null;
            DPObject hongbaoList = null;
            try {
                hongbaoList = (DPObject)resp.result();
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
                errorMsg = e.getLocalizedMessage(); 
            }
            if(hongbaoList != null) {
                // The record array may be null or empty, and appendHongbao then keeps the existing
                // records; IsEnd removes the trailing row.
                mAdapter.appendHongbao(hongbaoList.getArray("List"), errorMsg, hongbaoList.getBoolean("IsEnd"));
            } else {
                mAdapter.appendHongbao(null, errorMsg, false);
            }
        }
    }
    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        SimpleMsg message = resp.message();
        if(req == hongbaoRequest) {
            hongbaoRequest = null;
            // A failure with no server message uses the fixed fallback text; either way the
            // non-empty message turns the trailing row into an error row with a retry action.
            String s = (message == null ? "数据请求错误，请稍候再试" : message.content());
            mAdapter.appendHongbao(null, s, false);
        }
    }
    
    /**
     * Rows are the records followed by one status row (loading or error) until the end flag is
     * set; at the end with no records there is a single empty row.
     */
    class HongbaoAdapter extends BasicAdapter {
        
        private String errorMsg;
        private boolean isEnd;

        @Override
        public int getCount() {
            // E.g. 3 records not at the end give 4 rows, 3 records at the end give 3, and 0
            // records at the end give 1.
            return isEnd && dpobjHongbaoList.size() == 0 ? 1 : (isEnd ? dpobjHongbaoList.size() : dpobjHongbaoList.size() + 1);
        }
        
        @Override
        public Object getItem(int position) {
            // Positions past the records map to ERROR when errorMsg is non-empty, otherwise to
            // LOADING.
            return isEnd && dpobjHongbaoList.size() == 0 ? EMPTY : (position < dpobjHongbaoList.size() ? dpobjHongbaoList.get(position) : (TextUtils.isEmpty(errorMsg) ? LOADING : ERROR));
        }
        
        @Override
        public long getItemId(int position) {
            // Records use their ID field, the loading row uses its negated position, and the empty
            // or error row uses the fixed long value -2147483648.
            Object obj = getItem(position);
            if(obj instanceof DPObject)
                return ((DPObject) obj).getInt("ID");
            else if(obj == LOADING)
                return -position;
            else
                return -0x80000000L;
        }
        
        @Override
        public int getViewTypeCount() {
            return 3;
        }
        
        @Override
        public int getItemViewType(int position) {
            // The three types (record, loading, empty or error) must stay below getViewTypeCount.
            Object obj = getItem(position);
            if (obj instanceof DPObject)
                return 0;
            else if (obj == LOADING) {
                return 1;
            }
            return 2;
        }
    
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            Object obj = getItem(position);
            if(obj instanceof DPObject) {
                if ((convertView == null ? null : getItemViewType(position) == 0 ? convertView : null) == null) {
                    view = getLayoutInflater().inflate(R.layout.hongbao_list_item, parent, false);
                } else {
                    view = convertView;
                }
                DPObject dpobjHongbao = (DPObject)obj;
                // ExpiredTime and AddTime are read as epoch milliseconds, giving text such as
                // "start 至 end有效".
                Date date = new Date(dpobjHongbao.getTime("ExpiredTime"));
                Date beginDate = new Date(dpobjHongbao.getTime("AddTime"));
                String price = Utils.formatPrice(dpobjHongbao.getDouble("Amount"));
                TextView priceTv = ((TextView) view.findViewById(R.id.price));
                if(!TextUtils.isEmpty(price))
                    priceTv.setText(("￥" + price));
                ((TextView) view.findViewById(R.id.title)).setText(dpobjHongbao.getString("Memo"));
                ((TextView) view.findViewById(R.id.valid_time)).setText(DATE_FORMAT.format(beginDate) + " 至 " + DATE_FORMAT.format(date) + "有效");
                int remainDay = dpobjHongbao.getInt("RemainDay");
                TextView remain = (TextView) view.findViewById(R.id.tip);
                if (remainDay > 0) {
                    remain.setVisibility(View.VISIBLE);
                    remain.setText(remainDay + "天后过期");
                } else {
                    remain.setVisibility(View.INVISIBLE);
                }
                remain.setVisibility(View.GONE);
                 
            }else {
                if(obj == EMPTY) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("您还没有返现").append("\n");
                    sb.append("购买标识\"返现\"团购").append("\n");
                    sb.append("消费且点评后即可获得返现");
                    view = getEmptyView(sb.toString(), "", parent, convertView);
                } else if(obj == LOADING) {
                    // Drawing the loading row starts the next fetch; repeated draws are absorbed
                    // by the pending-request check in loadHongbaoInfos.
                    loadHongbaoInfos();
                    view = getLoadingView(parent, convertView);
                } else {
                    // Retry starts the fetch again; errorMsg stays until the next response
                    // replaces it through appendHongbao.
                    view = getFailedView(errorMsg, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadHongbaoInfos();
                        }
                    }, parent, convertView);
                }
            }
            return view;
        }
        
        @Override
        protected TextView getEmptyView(String emptyMsg, String defMsg, ViewGroup parent, View convertView) {
            TextView tv = super.getEmptyView(emptyMsg, defMsg, parent, convertView);
            // Sets the caller's message on the base view's text after it is built.
            tv.setText(emptyMsg);
            return tv;
        }
        
        /**
         * Records are appended, while the error message and end flag are replaced rather than
         * merged, so a later success clears an earlier error.
         */
        public void appendHongbao(DPObject[] list, String message, boolean end) {
            if(list != null && list.length > 0) {
                dpobjHongbaoList.addAll(Arrays.asList(list));
            }
            errorMsg = message;
            isEnd = end;
            this.notifyDataSetChanged();
        }
        
        /**
         * The redraw after clearing shows a single loading row, which starts a fetch from offset
         * 0.
         */
        public void reset() {
            dpobjHongbaoList.clear();
            errorMsg = null;
            isEnd = false;
            this.notifyDataSetChanged();
        }
    }

}
