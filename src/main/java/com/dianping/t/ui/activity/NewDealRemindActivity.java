/*
 * Lets the user choose which shops of a multi-shop deal should send new-deal reminders, then
 * submits that choice. The shop list loads page by page when the adapter's loading row is drawn.
 * Shops the server marks as already reminded are pre-added to shopIds, and tapping a row toggles
 * its ShopGroupID in that list. Submit posts the comma-joined IDs, and the reply's Flag becomes
 * the activity result code.
 */
package com.dianping.t.ui.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.util.CollectionUtils;
import com.dianping.t.widget.TwoLineRadio;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

//new deal reminder from the list of shops
public class NewDealRemindActivity extends BaseActivity implements View.OnClickListener, RequestHandler<MApiRequest, MApiResponse> {

    private static final String TAG = NewDealRemindActivity.class.getSimpleName();

    private ListView shopListView;
    private DPObject dpDeal;
    private MApiRequest loadRemindShopListRequest;
    private MApiRequest updateRemindRequest;
    private Adapter adapter;
    /**
     * Selected ShopGroupIDs as decimal strings. Storing strings lets remove(Object) and contains
     * match by equals.
     */
    private ArrayList<String> shopIds = new ArrayList<String>();
    private boolean hasHeaderView = true;

    @SuppressLint("NewApi") @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_deal_remind_layout);

        dpDeal = (DPObject) getIntent().getParcelableExtra("deal");
        // A deal extra is required because every request uses its ID; without one the screen
        // closes at once.
        if (dpDeal == null) {
            finish();
            return;
        }

        shopListView = (ListView) findViewById(R.id.shop_list);
        shopListView.setDivider(getResources().getDrawable(R.drawable.deal_list_divider_right_inset));
        // hasHeaderView starts true, so the header is added. ListView requires headers to be added
        // before setAdapter on older platform versions, which this order satisfies.
        if (hasHeaderView) {
            View headerView = getLayoutInflater().inflate(R.layout.new_deal_remind_shop_list_header, shopListView, false);
            ((TextView) headerView.findViewById(R.id.title)).setText("该团购包含多个商户，请选择要开团提醒的商户");
            shopListView.addHeaderView(headerView);
        }

        findViewById(R.id.submit).setOnClickListener(this);

        adapter = new Adapter();
        shopListView.setAdapter(adapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both pending requests are aborted so their callbacks do not reach the destroyed
        // activity.
        if (loadRemindShopListRequest != null) {
            mapiService().abort(loadRemindShopListRequest, this, true);
            loadRemindShopListRequest = null;
        }
        if (updateRemindRequest != null) {
            mapiService().abort(updateRemindRequest, this, true);
            updateRemindRequest = null;
        }
    }

    @Override
    protected void onProgressDialogCancel() {
        super.onProgressDialogCancel();

        // Only the update request shows a progress dialog, so cancelling it aborts just that
        // request.
        if (updateRemindRequest != null) {
            mapiService().abort(updateRemindRequest, this, true);
            updateRemindRequest = null;
        }
    }

    private void loadRemindShopList() {
        // The offset is the number of shops already held, so repeated calls walk through the
        // pages. A null check keeps one load in flight.
        if (loadRemindShopListRequest == null) {
            loadRemindShopListRequest = BasicMApiRequest.mapiPost("https://api.service.example/remindgn.bin", "token", accountService().token(),
                    "cityid", "" + city().id(), "groupid", "" + dpDeal.getInt("ID"), "start", "" + adapter.dpRemindList.size());
            mapiService().exec(loadRemindShopListRequest, this);
        }
    }

    private void updateRemind() {
        // Before the shop list has loaded, shopIds is empty and would clear the deal's reminders.
        if (updateRemindRequest == null && adapter.isEnd) {
            // IDs are joined with commas, so ["12","34"] is sent as "12,34"; an empty list sends
            // an empty string.
            updateRemindRequest = BasicMApiRequest.mapiPost("https://api.service.example/updateremindgn.bin", "token", accountService().token(),
                    "cityid", "" + city().id(), "groupid", "" + dpDeal.getInt("ID"), "shopids", CollectionUtils.list2Str(shopIds, ","));
            mapiService().exec(updateRemindRequest, this);
            showProgressDialog("正在发送请求...");
            statisticsEvent("deal", "deal_reminder", "修改", 0);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit) {
            updateRemind();
        } else if (v instanceof TwoLineRadio) {
        	TwoLineRadio radio = (TwoLineRadio)v;
            // The check state is toggled here by hand, and the row's tag, set in getView, supplies
            // the shop whose ID is added or removed.
            radio.setChecked(!radio.isChecked());
            if(radio.getTag() != null) {
                DPObject dpRemind = (DPObject)radio.getTag();
                if(radio.isChecked()) {
                    shopIds.add("" + dpRemind.getInt("ShopGroupID"));
                } else {
                    shopIds.remove("" + dpRemind.getInt("ShopGroupID"));
                }

                Log.i(TAG, CollectionUtils.list2Str(shopIds, ","));
            }
        }
    }

    private boolean isSelected(DPObject dpobjRemind) {
        if (dpobjRemind != null) {
            for (String shopid : shopIds) {
                // Compares the shop's ID, turned into a string, against each selected entry,
                // ignoring case.
                if (shopid.equalsIgnoreCase("" + dpobjRemind.getInt("ShopGroupID"))) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public void onRequestStart(MApiRequest request) {
    }

    @Override
    public void onRequestProgress(MApiRequest request, int currentSize, int totalSize) {
    }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        dismissProgressDialog();

        // Only DPObject results are handled; any other result leaves the request fields unchanged.
        if ((response.result() instanceof DPObject)) {
            if (request == updateRemindRequest) {
                updateRemindRequest = null;

                try {
                    // The server's Flag is passed straight through as the result code read by the
                    // caller.
                    setResult(((DPObject)response.result()).getInt("Flag"));
                    finish();
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            } else if (request == loadRemindShopListRequest) {
                loadRemindShopListRequest = null;

                try {
                    DPObject dpRemindList = (DPObject) response.result();
                    adapter.appendRemindShops(dpRemindList, null);
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    // If parsing the page throws, the adapter switches to its error row so the
                    // user can retry.
                    adapter.appendRemindShops(null, "数据加载错误！");
                }
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {
        dismissProgressDialog();

        SimpleMsg msg = response.message();
        if (request == updateRemindRequest) {
            updateRemindRequest = null;
            // Update failures show the server message in a dialog and keep the screen open with
            // the selection intact.
            showMessageDialog(msg);
        } else if (request == loadRemindShopListRequest) {
            loadRemindShopListRequest = null;
            adapter.appendRemindShops(null, msg.content());
        }
    }


    class Adapter extends BasicAdapter {

        private String errorMsg;

        private ArrayList<DPObject> dpRemindList = new ArrayList<DPObject>();

        private boolean isEnd;

        @Override
        public int getCount() {
            // A trailing loading or error row is added unless the list has ended without an error.
            // For example, 3 shops not yet ended gives 4 rows.
            return isEnd && TextUtils.isEmpty(errorMsg) ? dpRemindList.size() : dpRemindList.size() + 1;
        }

        @Override
        public Object getItem(int position) {
            // ListView offsets positions for the header itself, so these positions start at the
            // first shop.
            return position < dpRemindList.size() ? dpRemindList.get(position) : (TextUtils.isEmpty(errorMsg) ? LOADING : ERROR);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            View view = null;
            Object obj = getItem(index);
            if (obj instanceof DPObject) {
                DPObject dpRemindShop = (DPObject) obj;

                // Recycled radios keep their listener and drawable, so only text, tag and check
                // state are rebound below.
                TwoLineRadio radio = (convertView instanceof TwoLineRadio) ? (TwoLineRadio) convertView : null;
                view = radio;
                if (view == null) {
                	radio = new TwoLineRadio(NewDealRemindActivity.this);
                	view = radio;
                	radio.setPadding(0,5,0,5);
                	radio.setOnClickListener(NewDealRemindActivity.this);
                	radio.setRadioButtonDrawable(R.drawable.checkbox_bg);
                }
                radio.setText(dpRemindShop.getString("ShopGroupName"));
                radio.setTag(dpRemindShop);

                // The check state is derived from shopIds on every bind, so a recycled radio never
                // shows another shop's state.
                if (isSelected(dpRemindShop)) {
                    radio.setChecked(true);
                } else {
                    radio.setChecked(false);
                }

            } else if (obj == LOADING) {
                // Drawing the loading row requests the next page, and the null guard in
                // loadRemindShopList prevents duplicates.
                loadRemindShopList();
                view = getLoadingView(parent, convertView);
            } else {
                view = getFailedView(errorMsg, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loadRemindShopList();
					}
                }, parent, convertView);
            }

            return view;
        }


        public void appendRemindShops(DPObject dpReminds, String msg) {
            if (dpReminds != null) {
                DPObject[] newReminds = dpReminds.getArray("List");
                dpRemindList.addAll(Arrays.asList(newReminds));
                isEnd = dpReminds.getBoolean("IsEnd");
                for (DPObject remind : newReminds) {
                    // Shops already flagged for reminders are preselected, each ID added once even
                    // if it appears on several pages.
                    if(remind.getBoolean("IsRemind") && !shopIds.contains("" + remind.getInt("ShopGroupID"))) shopIds.add("" + remind.getInt("ShopGroupID"));
                }
            }

            // A null msg on success clears any earlier error, so the trailing row goes back to
            // loading or is dropped once isEnd is set.
            errorMsg = msg;

            notifyDataSetChanged();
        }
    }
}
