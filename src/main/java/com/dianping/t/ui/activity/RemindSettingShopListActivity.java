/*
 * Shows the reminder shops of one city, passed in the intent as "remindcity", and lets the user
 * delete a chosen set of them. The list loads page by page. The inner Adapter always ends the list
 * with a loading row, and drawing that row requests the next page. Any options menu item toggles
 * edit mode, which shows the checkboxes and the delete bar. Tapping rows in edit mode adds or
 * removes their ShopGroupID strings in shopIds, and the delete button posts those IDs in one
 * request after a confirmation. Responses come back through onRequestFinish and onRequestFailed,
 * which tell the two request kinds apart by comparing against the stored request fields.
 */
package com.dianping.t.ui.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.util.CollectionUtils;
import com.dianping.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;

public class RemindSettingShopListActivity extends BaseActivity implements MApiRequestHandler, View.OnClickListener,
        AdapterView.OnItemClickListener {
    private static final String TAG = RemindSettingShopListActivity.class.getSimpleName();
    /**
     * Formats each reminder's AddDate for the row's description line in getView.
     */
    private static final DateFormat FMT = new SimpleDateFormat("yyyy年MM月dd日");

    /**
     * Holds the page load in flight, or null; callbacks compare the request by identity to route
     * the response, and it is cleared once handled.
     */
    private MApiRequest loadRemindShopListRequest;
    /**
     * Holds the delete request in flight, or null, and is matched by identity in the callbacks
     * like the load request.
     */
    private MApiRequest updateRemindRequest;
    private ListView shopListView;
    private Adapter adapter;
    private Button submitBtn;
    private boolean isEditMode;
    private DPObject dpPairRemindCity;
    private TextView emptyTextView;
    private TextView titleTextView;
    private TextView descTextView;
    /**
     * Selected ShopGroupID values as decimal strings, joined with commas for the delete request;
     * shared by the click handler, isSelected and the submit button label.
     */
    private ArrayList<String> shopIds = new ArrayList<String>();
    /**
     * Loaded Remind objects shown by the adapter; its size is also the start offset of the next
     * page request.
     */
    private ArrayList<DPObject> dpReminds = new ArrayList<DPObject>();

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        setContentView(R.layout.new_deal_remind_layout);
        dpPairRemindCity = getIntent().getParcelableExtra("remindcity");
        // Every later step reads this city object, so without it the screen closes before any view
        // is set up.
        if (dpPairRemindCity == null) {
            finish();
            return;
        }

        View emptyView = findViewById(R.id.empty_view);
        emptyTextView = (TextView) emptyView.findViewById(R.id.empty_textview);
        emptyTextView.setText("已删除所有" + dpPairRemindCity.getString("Name") + "开团提醒商户");

        shopListView = (ListView) findViewById(R.id.shop_list);
        shopListView.setEmptyView(emptyView);
        shopListView.setDivider(getResources().getDrawable(R.drawable.deal_list_divider_right_inset));
        shopListView.setOnItemClickListener(this);

        View headerView = getLayoutInflater().inflate(R.layout.new_deal_remind_shop_list_header, shopListView, false);
        titleTextView = (TextView) headerView.findViewById(R.id.title);
        titleTextView.setText(dpPairRemindCity.getString("Name") + "商户");
        descTextView = (TextView) headerView.findViewById(R.id.desc);
        // The header count first shows the city's Type value and is replaced by RecordCount once a
        // page arrives.
        descTextView.setText(dpPairRemindCity.getInt("Type") + "家");
        shopListView.addHeaderView(headerView);

        View btnLayout = findViewById(R.id.btn_layout);
        // The delete bar stays hidden until edit mode is switched on.
        btnLayout.setVisibility(View.GONE);

        submitBtn = (Button) findViewById(R.id.submit);
        submitBtn.setEnabled(false);
        submitBtn.setOnClickListener(this);
        // With no selection this sets the plain label and keeps the button disabled.
        updateSubmitBtn();

        adapter = new Adapter();
        // Attaching the adapter starts the first load, because the only row is the loading row and
        // drawing it calls loadRemindShopList.
        shopListView.setAdapter(adapter);
    }

    /**
     * Asks for confirmation first; on confirm it aborts any earlier delete, posts the selected IDs
     * and shows a progress dialog that either callback dismisses.
     */
    private void delRemindByShop() {
        showAlertDialog("确定删除选择的商户？", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (updateRemindRequest != null) {
                    mapiService().abort(updateRemindRequest, RemindSettingShopListActivity.this, true);
                }
                updateRemindRequest = BasicMApiRequest
                        .mapiPost("https://api.service.example/delremindbyshopgn.bin", "token", accountService().token(),
                                "shopids", CollectionUtils.list2Str(shopIds, ","));
                mapiService().exec(updateRemindRequest, RemindSettingShopListActivity.this);
                showProgressDialog("正在发送请求...");
                // The statistics label is the city name and the selection count, e.g. "Name|3" for
                // three selected shops.
                statisticsEvent("my", "my_reminder_delete", dpPairRemindCity.getString("Name") + "|"
                        + shopIds.size(), 0);
            }
        });
    }

    /**
     * Runs after a successful delete: clearing the selection and the adapter brings back the
     * loading row, so the list reloads from start 0, and RESULT_OK tells the caller something
     * changed.
     */
    private void callAfterDelRemindByShop() {
        shopIds.clear();
        adapter.reset();
        updateSubmitBtn();
        setResult(RESULT_OK);
    }

    /**
     * For example, three selected shops give the label "删除 (3)" with the button enabled; an empty
     * selection disables it.
     */
    private void updateSubmitBtn() {
        if (shopIds.size() > 0) {
            submitBtn.setText("删除 (" + shopIds.size() + ")");
            submitBtn.setEnabled(true);
        } else {
            submitBtn.setText("删除");
            submitBtn.setEnabled(false);
        }
    }

    private void loadRemindShopList() {
        // The loading row can be drawn again while a request is still pending, so the earlier
        // request is aborted and only one load is in flight.
        if (loadRemindShopListRequest != null) {
            mapiService().abort(loadRemindShopListRequest, this, true);
        }
        loadRemindShopListRequest = BasicMApiRequest.mapiPost("https://api.service.example/remindbycitygn.bin", "token",
                accountService().token(), "cityid", dpPairRemindCity.getString("ID"), "start", "" + dpReminds.size());
        mapiService().exec(loadRemindShopListRequest, this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit) {
            delRemindByShop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (!isEditMode) {
            getMenuInflater().inflate(R.menu.remind_setting_shop_edit_menu, menu);
        } else {
            getMenuInflater().inflate(R.menu.remind_setting_shop_cancel_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item flips the mode. Redrawing the list shows or hides the checkboxes, and
        // invalidating the menu makes onCreateOptionsMenu inflate the other menu.
        isEditMode = !isEditMode;
        View btnLayout = findViewById(R.id.btn_layout);
        btnLayout.setVisibility(isEditMode ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
        invalidateOptionsMenu();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cached in each reminder row's tag so getView and onItemClick can reach the row's views
     * without searching again.
     */
    static class ViewHolder {
        public TextView titleTextView;
        public TextView descTextView;
        public CheckBox checkBox;

        /**
         * Clears a recycled row before it is bound again, so no text or check state carries over
         * from an earlier reminder.
         */
        public void reset() {
            titleTextView.setText("");
            descTextView.setText("");
            checkBox.setChecked(false);
            checkBox.setVisibility(View.GONE);
        }

        public void toggle() {
            checkBox.setChecked(!checkBox.isChecked());
        }
    }

    /**
     * Rows are the loaded reminders followed, unless the list has ended without error, by one
     * loading or error row.
     */
    class Adapter extends BasicAdapter {
        private boolean isEnd;
        private String errorMsg;

        @Override
        public int getCount() {
            // For example, 10 loaded and not at the end give 11 rows, the last being the loading
            // row; an error message adds the trailing row even after the end.
            return isEnd && TextUtils.isEmpty(errorMsg) ? dpReminds.size() : dpReminds.size() + 1;
        }

        public void reset() {
            dpReminds.clear();
            isEnd = false;
            errorMsg = null;
            notifyDataSetChanged();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the loaded data give LOADING when there is no error message and ERROR
            // otherwise.
            return position < dpReminds.size() ? dpReminds.get(position) : TextUtils.isEmpty(errorMsg) ? LOADING
                    : ERROR;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = getItem(position);
            // Type 0 is a reminder row and type 1 a loading or error row, matching the count of
            // two so that recycled reminder views are always item layouts.
            return obj instanceof DPObject && ((DPObject) obj).isClass("Remind") ? 0 : 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View convertView_ = null;
            Object obj = getItem(position);

            if (obj instanceof DPObject && ((DPObject) obj).isClass("Remind")) {
                DPObject dpRemind = (DPObject) obj;
                ViewHolder viewHolder;
                if (convertView == null) {
                    viewHolder = new ViewHolder();
                    convertView = LayoutInflater.from(RemindSettingShopListActivity.this).inflate(
                            R.layout.remind_setting_shop_list_item, parent, false);
                    viewHolder.titleTextView = (TextView) convertView.findViewById(R.id.title);
                    viewHolder.descTextView = (TextView) convertView.findViewById(R.id.desc);
                    viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.enable);
                    convertView.setTag(viewHolder);
                } else {
                    viewHolder = (ViewHolder) convertView.getTag();
                }
                // The check state is rebuilt from shopIds after the reset, so it follows the
                // selection rather than whatever the recycled view showed.
                viewHolder.reset();
                viewHolder.titleTextView.setText(dpRemind.getString("ShopGroupName"));
                viewHolder.descTextView.setText(FMT.format(dpRemind.getTime("AddDate")) + "添加");
                if (isEditMode) {
                    viewHolder.checkBox.setVisibility(View.VISIBLE);
                    if (isSelected(dpRemind)) {
                        viewHolder.checkBox.setChecked(true);
                    }
                }
                convertView_ = convertView;
            } else if (obj == LOADING) {
                // Drawing the loading row is what requests the next page.
                loadRemindShopList();
                convertView_ = getLoadingView(parent, convertView);
            } else {
                // Retrying leaves errorMsg as it is; the error row stays until the new response
                // calls appendRemindShops.
                View.OnClickListener listener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadRemindShopList();
                    }
                };
                convertView_ = getFailedView(errorMsg, listener, parent, convertView);
            }

            return convertView_;
        }

        /**
         * A null list keeps isEnd and only records the error; a list appends its items and takes
         * IsEnd from it; a null errorMsg clears an earlier error.
         */
        public void appendRemindShops(DPObject dpRemindList, String errorMsg) {
            if (dpRemindList != null) {
                if (dpRemindList.getArray("List") != null)
                    dpReminds.addAll(Arrays.asList(dpRemindList.getArray("List")));
                isEnd = dpRemindList.getBoolean("IsEnd");
            }
            this.errorMsg = errorMsg;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> l, View v, int position, long id) {
        if (isEditMode) {
            // getItemAtPosition counts the header row, which returns no DPObject, so header taps
            // fail the check below.
            Object object = shopListView.getItemAtPosition(position);
            if (object instanceof DPObject && ((DPObject) object).isClass("Remind")) {
                DPObject dpRemind = (DPObject) object;
                ViewHolder viewHolder = (ViewHolder) v.getTag();
                viewHolder.toggle();
                // Each tap on a row adds or removes its ID, keeping shopIds in step with the
                // toggled checkbox.
                if (shopIds.contains("" + dpRemind.getInt("ShopGroupID"))) {
                    shopIds.remove("" + dpRemind.getInt("ShopGroupID"));
                } else {
                    shopIds.add("" + dpRemind.getInt("ShopGroupID"));
                }
                updateSubmitBtn();
            }
        }
    }

    /**
     * Compares the row's ShopGroupID, as a string, against each selected ID in turn.
     */
    private boolean isSelected(DPObject dpRemind) {
        boolean isSelected = false;
        if (dpRemind != null) {
            for (String id : shopIds) {
                if (id.equalsIgnoreCase("" + dpRemind.getInt("ShopGroupID"))) {
                    isSelected = true;
                    break;
                }
            }
        }
        return isSelected;
    }

    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int value, int total) {
    }

    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // The dialog is dismissed whichever request finished.
        dismissProgressDialog();
        // A result that is not a DPObject leaves the request fields and the list as they were.
        if (resp.result() instanceof DPObject) {
            if (req == updateRemindRequest) {
                updateRemindRequest = null;
                try {
                    Toast.makeText(this, ((DPObject) resp.result()).getString("Content"), Toast.LENGTH_SHORT).show();
                    // The server's Content text is shown before the selection and list are reset.
                    callAfterDelRemindByShop();
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                }
            } else if (req == loadRemindShopListRequest) {
                loadRemindShopListRequest = null;
                try {
                    DPObject dpRemindList = (DPObject) resp.result();
                    adapter.appendRemindShops(dpRemindList, null);
                    if (dpRemindList != null) {
                        // The header count is updated from the server's RecordCount.
                        descTextView.setText(dpRemindList.getInt("RecordCount") + "家");
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getLocalizedMessage());
                    // If applying the page throws, the trailing row turns into an error row with a
                    // retry action.
                    adapter.appendRemindShops(null, "数据加载错误！");
                }
            }
        }
    }

    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        dismissProgressDialog();
        SimpleMsg msg = resp.message();
        if (req == updateRemindRequest) {
            updateRemindRequest = null;
            // A failed delete keeps the selection, so the user can press delete again.
            showMessageDialog(msg);
        } else if (req == loadRemindShopListRequest) {
            loadRemindShopListRequest = null;
            // A failed load puts the server message into the trailing error row.
            adapter.appendRemindShops(null, msg.content());
        }
    }

}
