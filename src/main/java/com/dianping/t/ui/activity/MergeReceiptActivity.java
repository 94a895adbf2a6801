/*
 * Lets the user pick one of their group-buy tickets and a quantity, then requests a batch
 * verification code for them. Ticket pages load on demand: the adapter's trailing loading row
 * calls loadTicketList, and each reply is appended through appendTickets. Selection lives in
 * dpTicketSelected, and per-deal quantities live in ticketSelectedCountMap, keyed by DealSelectID.
 * Pressing submit sends the create request. On success the returned batch ticket is stamped with
 * the count and local time, cached through BatchTicketHelper and returned as the activity result.
 * A cached batch ticket is shown as the list's first row and hides the instructions text.
 */
package com.dianping.t.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.ui.business.BatchTicketHelper;
import com.dianping.t.widget.BatchTicketInfo;
import com.dianping.t.widget.TicketListItem;
import com.dianping.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class MergeReceiptActivity extends BaseNovaActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener, TicketListItem.OnNumberChangeListener, MApiRequestHandler {
    private DPObject dpTicketSelected;
    private TicketListAdapter ticketListAdapter;
    private ListView ticketList;
    private ArrayList<DPObject> dpTicketList = new ArrayList<DPObject>();
    private MApiRequest loadTicketRequest;
    private MApiRequest createRequest;
    private int selectedCount;
    private DPObject dpBatchTicket;
    private View confirmBtnLayer;
    private Button confirmBtn;
    private double latitude;
    private double longtitude;
    private TextView descTextView;
    /**
     * Quantity chosen per deal, keyed by DealSelectID. getView fills in each ticket's default
     * count on first render, and createBatchTicket reads it back, so a ticket must have been
     * rendered before it can be submitted.
     */
    private HashMap<Integer, Integer> ticketSelectedCountMap = new HashMap<Integer, Integer>();
    private BatchTicketHelper batchTicketHelper;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.merge_receipt_layout);
        batchTicketHelper = new BatchTicketHelper(this);
        dpBatchTicket = batchTicketHelper.getCacheBatchTicket();//读缓存
        descTextView = (TextView) findViewById(R.id.desc);
        descTextView.setText("•请先咨询商户是否支持批量验券" + '\n');
        descTextView.append("•选择套餐和数量，点击\"立即生成\"获取验证码" + '\n');
        // The span covers indices 1 to 5, which is the time-limit text after the leading bullet;
        // the end index 6 is exclusive.
        SpannableString ss2 = new SpannableString("•15分钟内出示此验证码给商户，完成批量验证");

        ss2.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_orange)), 1, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        descTextView.append(ss2);
        // The instructions are shown only when no batch ticket was found in the cache.
        if (dpBatchTicket == null)
            descTextView.setVisibility(View.VISIBLE);
        else
            descTextView.setVisibility(View.GONE);
        confirmBtnLayer = findViewById(R.id.mr_btn_layout);
        confirmBtn = (Button) findViewById(R.id.mr_submit);
        confirmBtn.setOnClickListener(this);
        ticketList = (ListView) findViewById(R.id.mr_list);
        ticketList.setSelector(new ColorDrawable(Color.TRANSPARENT));
        ticketList.setOnItemClickListener(this);
        ticketListAdapter = new TicketListAdapter();
        ticketList.setAdapter(ticketListAdapter);
        // If no location is available, both coordinates stay 0.0, which makes loadTicketList leave
        // them out of the query.
        if (location() != null) {
            latitude = location().latitude();
            longtitude = location().longitude();
        }
        // The list is still empty here, so the confirm bar starts hidden until appendTickets
        // reports the first page.
        updateView();

    }

    private void updateView() {
        // The confirm bar shows only once at least one ticket is loaded; appendTickets calls this
        // again only for the page with StartIndex 0.
        if (dpTicketList.size() > 0) {
            confirmBtnLayer.setVisibility(View.VISIBLE);
        } else {
            confirmBtnLayer.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.mr_submit && dpTicketSelected != null) {
            createBatchTicket();
        }
    }

    public void createBatchTicket() {
        // Only one create request runs at a time; a repeat tap while one is pending is just
        // logged.
        if (createRequest != null) {
            Log.i(MergeReceiptActivity.class.getSimpleName(), "createRequest is running");
            return;
        }

        selectedCount = ticketSelectedCountMap.get(dpTicketSelected.getInt("DealSelectID"));
        StringBuffer url = new StringBuffer("https://api.service.example/createbatchticketgn.bin?");

        url.append("token=" + accountService().token());
        url.append("&dealselectid=" + dpTicketSelected.getInt("DealSelectID"));
        url.append("&count=" + selectedCount);
        createRequest = BasicMApiRequest.mapiGet(url.toString(), CacheType.DISABLED);
        mapiService().exec(createRequest, this);
        showProgressDialog("正在生成批量验证码...");
        // The event label is list size, 1-based selected index, and minus the unselected
        // remainder. For example, 3 tickets, the second selected, Count 5 and 2 chosen gives
        // "3,2,-3".
        statisticsEvent("coupon", "coupon_batch", dpTicketList.size() + "," + this.indexOfSelected() + ",-" + (dpTicketSelected.getInt("Count") - ticketSelectedCountMap.get(dpTicketSelected.getInt("DealSelectID"))), 0);

    }


    @Override
    protected void onProgressDialogCancel() {
        // Only the create request shows a progress dialog, so cancelling aborts that one and
        // leaves any list load running.
        if (createRequest != null) {
            mapiService().abort(createRequest, this, true);
            createRequest = null;
        }
        super.onProgressDialogCancel();
    }

    public void loadTicketList() {
        if (loadTicketRequest != null) {
            Log.i(MergeReceiptActivity.class.getSimpleName(), "loadTicketRequest is running");
            return;
        }

        StringBuffer url = new StringBuffer("https://api.service.example/getticketlistgn.bin?");

        url.append("token=" + accountService().token());
        // Paging offset is the number of tickets already held, so each call asks for the next
        // page. After reset it asks for 0 again.
        url.append("&start=" + dpTicketList.size());
        // Coordinates are sent only when both are non-zero, so an unavailable location adds no
        // lat/lng parameters.
        if (latitude != 0.0 && longtitude != 0.0) {
            url.append("&lat=" + latitude);
            url.append("&lng=" + longtitude);
        }
        loadTicketRequest = BasicMApiRequest.mapiGet(url.toString(),
                CacheType.DISABLED);
        mapiService().exec(loadTicketRequest, this);
    }

    /**
     * Returns a 1-based position for statistics, or -1 when the selection is not in the list.
     */
    private int indexOfSelected() {
        int i = dpTicketList.indexOf(dpTicketSelected);
        if (i >= 0) i++;
        return i;
    }

    @Override
    public void onNumberChanged(TicketListItem item, int number) {
        // The number is stored under the currently selected ticket's DealSelectID, while the
        // button label uses the count reported by the changed item.
        ticketSelectedCountMap.put(dpTicketSelected.getInt("DealSelectID"), number);
        confirmBtn.setText("立即生成(" + item.getSelectedCount() + ")");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object o = parent.getItemAtPosition(position);

        // Only ticket rows change the selection. Redrawing lets getView expand the new selection
        // and collapse the old one.
        if (isDPObjectof(o, "Ticket")) {
            DPObject ticket = (DPObject) o;

            if (dpTicketSelected != ticket) {
                dpTicketSelected = (DPObject) o;
                ticketListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onRequestStart(MApiRequest request) {

    }

    @Override
    public void onRequestProgress(MApiRequest request, int currentSize, int totalSize) {

    }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        this.dismissProgressDialog();
        Object result = response.result();

        // For a result that is not a DPObject, only the matching request field is cleared, so a
        // later call can send again; nothing else changes.
        if (!isDPObjectof(result)) {
            if (loadTicketRequest == request) {
                loadTicketRequest = null;
            } else if (createRequest == request) {
                createRequest = null;
            }
            return;
        }
        DPObject dpResult = (DPObject) result;
        if (loadTicketRequest == request) {
            loadTicketRequest = null;
            ticketListAdapter.appendTickets(dpResult, null);
        } else if (createRequest == request) {
            Toast.makeText(this, "成功生成批量验证码!", Toast.LENGTH_SHORT).show();
            createRequest = null;
            // The reply is copied with the submitted count and the local creation time added. It
            // is cached before finishing so that the next opening shows it as the header row.
            dpBatchTicket = dpResult;
            dpBatchTicket = dpBatchTicket.edit()
                    .putInt("contain_coupou_count", selectedCount)
                    .putTime("generate_time_local", System.currentTimeMillis())
                    .generate();
            batchTicketHelper.writeCache(dpBatchTicket);
            Intent intent = new Intent();
            intent.putExtra("batchticket", dpBatchTicket);
            setResult(Activity.RESULT_OK, intent);
            finish();
            return;
        }

    }

    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {
        this.dismissProgressDialog();
        if (loadTicketRequest == request) {
            loadTicketRequest = null;
            // A null result plus the server message switches the adapter's trailing row to the
            // error view with a retry button.
            ticketListAdapter.appendTickets(null, response.message().content());
        } else if (createRequest == request) {
            createRequest = null;
            SimpleMsg msg = response.message();

            // A flag of 1 gets a non-cancellable dialog. Its OK button clears the list, and the
            // loading row then refetches from offset 0; the selection and stored counts are kept.
            if (msg.flag() == 1) {
                new AlertDialog.Builder(this).setMessage(msg.content())
                        .setPositiveButton("确定",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ticketListAdapter.reset();
                                    }
                                }).setCancelable(false).show();
            } else {
                Toast.makeText(this, response.message().content(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private class TicketListAdapter extends BasicAdapter {
        private boolean isEnd;

        private String errorMsg;

        @Override
        public int getCount() {
            // Rows are the tickets, plus one header row when a batch ticket exists, plus one
            // trailing row. The trailing row is EMPTY when the list ended with no tickets, or
            // LOADING/ERROR while more can load or after an error. For example, a batch ticket, 2
            // tickets and not ended gives 4.
            int rows = dpTicketList.size();

            if (dpBatchTicket != null) rows += 1;
            if (isEnd && dpTicketList.size() == 0) {
                rows += 1;
            } else if (!isEnd || !TextUtils.isEmpty(errorMsg)) {
                rows += 1;
            }
            return rows;
        }

        @Override
        public Object getItem(int position) {
            // With a batch ticket, position 0 is the header and positions 1 to size map to tickets
            // shifted by one. Later positions fall through to the trailing-row expression, where
            // position is at least size, so a ticket is never returned twice.
            if (dpBatchTicket != null) {
                if (position == 0) {
                    return dpBatchTicket;
                } else if (position < dpTicketList.size() + 1) {
                    return dpTicketList.get(position - 1);
                }
            }

            return (isEnd && dpTicketList.size() == 0) ? EMPTY :
                    (position < dpTicketList.size()) ? dpTicketList.get(position) : (TextUtils.isEmpty(errorMsg) ? LOADING : ERROR);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            Object o = getItem(position);

            // The batch header and the empty-state row cannot be clicked; ticket, loading and
            // error rows can.
            return !isDPObjectof(o, "BatchTicket") && o != BasicAdapter.EMPTY;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            Object obj = getItem(position);

            // Loading, empty and error rows share type 2; BasicAdapter's helper views receive the
            // recycled view for that type.
            return isDPObjectof(obj, "BatchTicket") ? 0 : isDPObjectof(obj, "Ticket") ? 1 : 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = null;
            Object o = getItem(position);

            if (isDPObjectof(o, "BatchTicket")) {
                // The batch header is inflated fresh each time rather than reusing convertView.
                BatchTicketInfo info = (BatchTicketInfo) LayoutInflater.from(MergeReceiptActivity.this)
                        .inflate(R.layout.batch_ticket_info, parent, false);
                info.setBatchTicket((DPObject) o);
                info.setMode(2);
                v = info;
            } else if (isDPObjectof(o, "Ticket")) {
                DPObject dpTicket = (DPObject) o;
                TicketListItem listItem = (convertView instanceof TicketListItem) ? (TicketListItem) convertView : null;

                if (listItem == null) {
                    listItem = (TicketListItem) LayoutInflater.from(MergeReceiptActivity.this)
                            .inflate(R.layout.merge_receipt_list_item, parent, false);
                    listItem.setOnNumberChangeListener(MergeReceiptActivity.this);
                }
                listItem.setTicketData(dpTicket);
                // When nothing is selected yet, the first ticket rendered becomes the selection
                // with its default count. This is what lets submit work without a tap.
                if (dpTicketSelected == null) {
                    dpTicketSelected = dpTicket;
                    ticketSelectedCountMap.put(dpTicket.getInt("DealSelectID"), listItem.getSelectedCount());
                }

                // A stored count is restored onto recycled item views. Otherwise the item's
                // default count is recorded so that createBatchTicket finds an entry.
                if (ticketSelectedCountMap.containsKey(dpTicket.getInt("DealSelectID"))) {
                    listItem.setSelectedCount(ticketSelectedCountMap.get(dpTicket.getInt("DealSelectID")));
                } else {
                    ticketSelectedCountMap.put(dpTicket.getInt("DealSelectID"), listItem.getSelectedCount());
                }

                if (dpTicketSelected == dpTicket) {
                    listItem.expand(true);
                    confirmBtn.setText("立即生成(" + listItem.getSelectedCount() + ")");
                } else {
                    listItem.expand(false);
                }
                v = listItem;
            } else if (o == LOADING) {
                // Rendering the loading row starts the next page load; loadTicketList's in-flight
                // guard stops repeated redraws from sending duplicates.
                loadTicketList();
                v = getLoadingView(parent, convertView);
            } else if (o == EMPTY) {
                v = getEmptyView("您还没有团购券可以使用此功能，购买多张即可体验", "", parent, convertView);
            } else {
                v = getFailedView(errorMsg, new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        loadTicketList();
                    }
                }, parent, convertView);
            }
            return v;
        }

        public void appendTickets(DPObject dpTicketResult, String msg) {
            if (dpTicketResult != null) {
                DPObject[] ticketList = dpTicketResult.getArray("List");
                dpTicketList.addAll(Arrays.asList(ticketList));
                isEnd = dpTicketResult.getBoolean("IsEnd");
                if (dpTicketResult.getInt("StartIndex") == 0)
                    updateView();
            }
            // Passing null for msg on success clears any earlier error, so the trailing row
            // returns to loading or disappears.
            errorMsg = msg;
            notifyDataSetChanged();
        }

        /**
         * isEnd is reset to false so that getCount again adds a loading row, which triggers a
         * fresh first-page request when drawn.
         */
        public void reset() {
            isEnd = false;
            errorMsg = null;
            dpTicketList.clear();
            notifyDataSetChanged();
        }
    }
}
