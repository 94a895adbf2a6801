/*
 * Shows the logged-in user's hongbao records in a list that loads one page at a time. The adapter
 * drives paging: rendering its trailing LOADING row calls loadHongbaoInfos, which asks for the
 * next page with start set to the number of records already held. Both response callbacks feed
 * appendHongbao, which adds any rows, stores the error and end flag, and refreshes the list. The
 * hongbaoRequest field marks the one request in flight and lets the callbacks ignore stale
 * responses. Nothing loads without an account: login starts first, and the list is built once an
 * account arrives.
 */
package com.dianping.t.ui.activity;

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
import com.dianping.t.util.Utils;
import com.dianping.util.Log;
import com.dianping.widget.LoadingErrorView;
import com.dianping.widget.pulltorefresh.PullToRefreshBase;
import com.dianping.widget.pulltorefresh.PullToRefreshListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class HongbaoListActivity extends BaseNovaActivity implements MApiRequestHandler {

    private static final String TAG = "HongbaoListActivity";

    private PullToRefreshListView mListView;
    private HongbaoAdapter mAdapter;
    private MApiRequest hongbaoRequest;
    /**
     * Formats the start and expiry dates for each row's validity line.
     */
    private final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    /**
     * This list is shared by the activity, which uses its size as the paging offset, and by the
     * inner adapter, which reads it directly as its rows.
     */
    private ArrayList<DPObject> dpobjHongbaoList = new ArrayList<DPObject>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.hongbao_list_layout);

        mListView = (PullToRefreshListView) findViewById(R.id.list);
        // Pull-to-refresh is turned off, so more data arrives only through the trailing LOADING
        // row.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mListView.getRefreshableView().setSelector(new ColorDrawable(0));

        // When the user is not logged in, the list is not built here; onAccountSwitched builds it
        // once login supplies an account.
        if (!isLogined()) {
            accountService().login(this);

        } else {
            initList();
        }
    }

    @Override
    public void onLoginCancel() {
        // Cancelling login leaves nothing to show, so the screen closes.
        finish();
        super.onLoginCancel();
    }

    @Override
    public void onAccountSwitched(UserProfile account) {
        // A null account means no user is logged in, so the screen closes instead of loading.
        if (account == null) {
            finish();
        } else {
            initList();
        }
    }

    /**
     * On the first call, this creates and attaches an empty adapter whose single LOADING row
     * triggers the first fetch. On later calls it drops any pending request so that request's
     * response is ignored, and reset clears the rows so paging restarts from 0.
     */
    private void initList() {
        if (mListView.getRefreshableView().getAdapter() != null) {
            hongbaoRequest = null;
            mAdapter.reset();
        } else {
            mAdapter = new HongbaoAdapter();
            mListView.setAdapter(mAdapter);
        }
    }

    private void loadHongbaoInfos() {
        // getView can render the LOADING row several times while a request is pending, and this
        // check keeps that from sending duplicate requests.
        if (hongbaoRequest != null) {
            Log.i(TAG, "hongbaoRequest is running");
        } else {
            StringBuffer bf = new StringBuffer("https://api.example/");
            bf.append("getuserredenvelope.pay?");
            bf.append("token=").append(accountService().token());
            // The offset is the number of records already loaded; for example, with 20 records
            // held, the request sends start=20 for the next page.
            bf.append("&start=").append(dpobjHongbaoList.size());
            hongbaoRequest = BasicMApiRequest.mapiGet(bf.toString(), CacheType.DISABLED);
            mapiService().exec(hongbaoRequest, this);
        }
    }

    @Override
    public void onRequestStart(MApiRequest mApiRequest) {
    }

    @Override
    public void onRequestProgress(MApiRequest mApiRequest, int i, int i2) {
    }

    @Override
    public void onRequestFinish(MApiRequest mApiRequest, MApiResponse mApiResponse) {
        // A response for a request that is no longer current, such as one dropped by initList, is
        // ignored.
        if (mApiRequest == hongbaoRequest) {
            // The field is cleared first so the next LOADING render or retry can fetch again.
            hongbaoRequest = null;
            String errorMsg = null;
            DPObject hongbaoList = null;
            try {
                hongbaoList = (DPObject) mApiResponse.result();
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
                errorMsg = e.getLocalizedMessage();
            }

            if (hongbaoList != null) {
                // errorMsg is null on this path, so the trailing row shows LOADING again unless
                // IsEnd is true.
                mAdapter.appendHongbao(hongbaoList.getArray("List"), errorMsg, hongbaoList.getBoolean("IsEnd"));
            } else {
                // With no result, the error text turns the trailing row into the failed view with
                // a retry, and end=false keeps that row in place.
                mAdapter.appendHongbao(null, errorMsg != null ? errorMsg : "数据请求错误，请稍候再试", false);
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest mApiRequest, MApiResponse mApiResponse) {
    	SimpleMsg message = mApiResponse.message();
        if (mApiRequest == hongbaoRequest) {
            hongbaoRequest = null;

            String errorText;
            if (message == null) {
                errorText = "数据请求错误，请稍候再试";
            } else {
                errorText = message.content();
            }

            mAdapter.appendHongbao(null, errorText, false);
        }
    }

    class HongbaoAdapter extends BasicAdapter {
        private String errorMsg;
        private boolean isEnd;

        @Override
        public int getCount() {
            // There are three cases: ended with no records gives 1 (the empty row), ended gives
            // just the records, and not ended gives the records plus one trailing row. For
            // example, 5 records not yet ended gives 6.
            return isEnd && dpobjHongbaoList.size() == 0 ? 1 : (isEnd ? dpobjHongbaoList.size() : (dpobjHongbaoList
                    .size() + 1));
        }

        @Override
        public Object getItem(int position) {
            // The row after the records is ERROR when an error message is stored and LOADING
            // otherwise.
            return isEnd && dpobjHongbaoList.size() == 0 ? EMPTY : (position < dpobjHongbaoList.size() ? dpobjHongbaoList
                    .get(position) : (TextUtils.isEmpty(errorMsg) ? LOADING : ERROR));
        }

        @Override
        public long getItemId(int position) {
            Object o = getItem(position);
            // Record rows use their ID field, loading rows use the negated position, and empty or
            // error rows use Integer.MIN_VALUE.
            return o instanceof DPObject ? ((DPObject) o).getInt("ID") : (o == LOADING ? -position : Integer.MIN_VALUE);
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Object o = getItem(position);
            // Type 0 is a record, 1 is loading, and 2 covers both empty and error, which matches
            // the count of 3 above.
            return (o instanceof DPObject ? 0 : (o == LOADING ? 1 : 2));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Object o = getItem(position);
            View v;
            if (o instanceof DPObject) {
                v = (convertView != null && getItemViewType(position) == 0) ? convertView : null;
                if (v == null) {
                    v = getLayoutInflater().inflate(R.layout.hongbao_list_item, parent, false);
                }

                DPObject dpobjHongbao = (DPObject) o;

                // The time fields are passed to Date as epoch milliseconds.
                Date date = new Date(dpobjHongbao.getTime("ExpiredTime"));
                Date beginDate = new Date(dpobjHongbao.getTime("AddTime"));

                String price = Utils.formatPrice(dpobjHongbao.getDouble("Amount"));
                TextView priceTv = (TextView) v.findViewById(R.id.price);
                if (!TextUtils.isEmpty(price)) {
                    priceTv.setText("\uffe5" + price);
                }

                TextView txtTitle = (TextView) v.findViewById(R.id.title);
                txtTitle.setText(dpobjHongbao.getString("Memo"));

                ((TextView) v.findViewById(R.id.valid_time)).setText(DATE_FORMAT.format(beginDate) + " 至 " + DATE_FORMAT.format(date) + "有效");

                int remainDay = dpobjHongbao.getInt("RemainDay");
                TextView txtTip = (TextView) v.findViewById(R.id.tip);
                if (remainDay > 0) {
                    txtTip.setVisibility(View.VISIBLE);
                    txtTip.setText(remainDay + "天后过期");
                } else {
                    txtTip.setVisibility(View.INVISIBLE);
                }
                txtTip.setVisibility(View.GONE);
            } else {
                if (o == EMPTY) {
                	StringBuilder sb = new StringBuilder();
                	sb.append("您还没有返现").append("\n")
                	  .append("购买标识\"返现\"团购").append("\n")
                	  .append("消费且点评后即可获得返现");
                	
                    v = getEmptyView(sb.toString(), "", parent, convertView);
                } else if (o == LOADING) {
                    // Rendering the loading row is what requests the next page; the call is
                    // ignored while a request is already pending.
                    loadHongbaoInfos();
                    v = getLoadingView(parent, convertView);
                } else {
                    // The retry calls loadHongbaoInfos again. errorMsg stays set until the next
                    // response, whose appendHongbao overwrites it.
                    v = getFailedView(errorMsg, new LoadingErrorView.LoadRetry() {

                        @Override
                        public void loadRetry(View view) {
                            loadHongbaoInfos();
                        }
                    }, parent, convertView);
                }
            }
            return v;
        }

        @Override
        protected TextView getEmptyView(String emptyMsg, String defMsg, ViewGroup parent, View convertView) {
            // The text is replaced with the full multi-line message, so defMsg has no visible
            // effect.
            TextView view = super.getEmptyView(emptyMsg, defMsg, parent, convertView);
            view.setText(emptyMsg);

            return view;
        }

        /**
         * A null or empty array adds no rows but still updates the error and end state. errorMsg
         * is overwritten on every call, so a successful page clears an earlier error.
         */
        public void appendHongbao(DPObject[] shopList, String msg, boolean end) {
            if (shopList != null && shopList.length > 0) {
                dpobjHongbaoList.addAll(Arrays.asList(shopList));
            }
            errorMsg = msg;
            isEnd = end;
            notifyDataSetChanged();
        }

        /**
         * This returns the adapter to its starting state: a single LOADING row, whose rendering
         * fetches again from start 0.
         */
        public void reset() {
            dpobjHongbaoList.clear();
            errorMsg = null;
            isEnd = false;
            notifyDataSetChanged();
        }
    }
}
