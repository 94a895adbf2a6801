/*
 * Shows the detail of one purchased order and fills a header, a summary table and an action button
 * according to the order's deal type and subtype. The order comes from the launching intent or
 * from saved state; when neither has it, an order request is sent and its result calls setupView.
 * setupView picks one of four layouts (lottery for DealType 3, reservation for DealSubType 1,
 * delivery for DealType 2, otherwise a coupon list) and starts the requests that layout needs.
 * Every request reports to this activity's onRequestFinish or onRequestFailed, which match the
 * response against the field holding the request and clear that field so the same kind of request
 * can start again. The refund flow checks refundability, loads refund info, opens the refund
 * screen for a result, and on success runs refundCallback to reload the list.
 */
package com.dianping.t.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.adapter.BasicAdapter;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.ui.fragment.OrderLogisticsFragment;
import com.dianping.t.util.Utils;
import com.dianping.t.widget.NetworkThumbView;
import com.dianping.t.widget.TableView;
import com.dianping.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 
 * 订单详情页面
 * 
 */
public class OrderDetailActivity extends BaseNovaActivity implements MApiRequestHandler {

    /**
     * Request code passed to startActivityForResult in handleOrderRefund; onActivityResult runs
     * refundCallback only when this code comes back with RESULT_OK.
     */
    private final static int  CODE_REFUND          = 100;

    /**
     * Log tag for the messages written when a request of the same kind is already running.
     */
    private final String      TAG                  = OrderDetailActivity.class.getSimpleName();

    private ViewGroup         headerView;
    private ViewGroup         headerExtraView;
    private ViewGroup         summaryHeaderView;
    private TableView         summaryTable;
    private View              orderActionView;

    /**
     * Each in-flight request is kept in its own field. A non-null field means that request is
     * running, so the matching load method will not start a second one. The request callbacks tell
     * responses apart by comparing against these fields.
     */
    private MApiRequest       loadOrderInfoRequest;
    private MApiRequest       loadCouponListRequest;
    private MApiRequest       loadRefundInfoRequest;
    private MApiRequest       isOrderRefundableRequest;
    private MApiRequest       loadReserveRefundRequest;

    /**
     * The order being shown. setupView and every request URL read it, so it must be set before
     * setupView or any load method runs. It is saved in onSaveInstanceState under the key order.
     */
    private DPObject          dpbojOrder;

    /**
     * Set by setupView only for reservation and default coupon orders. It hides the summary and
     * action views and reloads the refund or coupon list after a successful refund. Lottery and
     * delivery orders leave it null, so a refund result changes nothing on screen for them.
     */
    private Runnable          refundCallback;

    private MApiDebugAgent mApiDebugAgent;
    /**
     * Shared date formats: full date and time for the order time and the default reservation row,
     * date only for reservation and validity dates, and the weekday name in the Chinese locale,
     * which is appended after dates.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm");
    private static final SimpleDateFormat sdf_notime = new SimpleDateFormat(
    "yyyy-MM-dd");
    private static final SimpleDateFormat sdf_week = new SimpleDateFormat(
    "EEEE", Locale.CHINESE);

    /**
     * Takes the order from the intent extra on a fresh start or from the bundle after recreation.
     * If neither has one, the orderid and ordertype params are used to fetch it, with ordertype
     * defaulting to 1, and setupView runs only when that response arrives. An orderid of 0 shows a
     * toast and finishes the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail);
        if (savedInstanceState == null) {
            dpbojOrder = (DPObject) getIntent().getParcelableExtra("order");
        } else {
            dpbojOrder = (DPObject) savedInstanceState.getParcelable("order");
        }

        // Fetched before any branch because the lottery button's click handler reads it to choose
        // the host for the result page.
        mApiDebugAgent = (MApiDebugAgent) getService("mapi_debug");

        if (dpbojOrder == null) {
            int orderId = getIntParam("orderid", 0);
            int dealType = getIntParam("ordertype", 1);
            if (orderId == 0) {
                Toast.makeText(this, "订单信息为空", Toast.LENGTH_LONG).show();
                finish();
            } else {
                loadOrderInfo(orderId, dealType);
            }
        } else {
            setupView();
        }
    }

    /**
     * Binds the views and fills them from dpbojOrder. DealType 3 is tested first, so a lottery
     * order never reaches the subtype test. Inside the other branch, DealSubType 1 is checked
     * before DealType 2, so an order of type 2 with subtype 1 is laid out as a reservation.
     * DealSubType is 0 when there is no RelativeDeal. Only the non-lottery branches fill price,
     * quantity, order id and time. Every branch sets the icon, the title and the header click.
     */
    private void setupView() {

        headerView = (ViewGroup) findViewById(R.id.order_header);
        headerExtraView = (ViewGroup) findViewById(R.id.order_header_extra);
        summaryHeaderView = (ViewGroup) findViewById(R.id.order_summary_header);
        summaryTable = (TableView) findViewById(R.id.order_summary);
        orderActionView = findViewById(R.id.order_action);

        int dealType = dpbojOrder.getInt("DealType");
        DPObject dpDeal = dpbojOrder.getObject("RelativeDeal");
        int dealSubType = dpDeal == null ? 0 : dpDeal.getInt("DealSubType");
        // The refund button is reused as a link to the lottery result page, and the price and the
        // extra header are hidden.
        if (dealType == 3) {
            headerView.findViewById(R.id.price).setVisibility(View.GONE);
            headerExtraView.setVisibility(View.GONE);
            ((TextView)orderActionView.findViewById(R.id.coupon_refund)).setText("抽奖结果");
            orderActionView.setVisibility(View.VISIBLE);
            orderActionView.findViewById(R.id.coupon_refund).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                    // An empty domain from the debug agent selects the fixed host, otherwise the
                    // switched domain is used. The page opens through the app's tuanweb scheme,
                    // with the whole address passed as its url parameter.
                    String url = (TextUtils.isEmpty(mApiDebugAgent.switchDomain())?
                            "http://app.example/":
                                mApiDebugAgent.switchDomain())+"lotteryresult?orderid="+dpbojOrder.getInt("ID");
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("dptuan://tuanweb?url="+url));
                    startActivity(i);
                    statisticsEvent("tuan5", "tuan5_myorder_viewlottery", "", 0);
                }
            });
            TextView status = (TextView) headerView.findViewById(R.id.status);
            if (dpDeal != null) {
                // Bit value 4 of the deal's Status marks an ended deal. For example, Status 6 has
                // that bit set and shows ended, while Status 3 does not and shows ongoing. Without
                // a RelativeDeal the status text keeps whatever the layout sets.
                if ((dpDeal.getInt("Status") & 4) != 0) {
                    status.setText("已结束");
                } else {
                    status.setText("正在进行");
                }
            }

            summaryHeaderView.setVisibility(View.GONE);
            // The table is hidden when there are no lottery numbers; otherwise LotteryAdapter
            // shows them all in one row.
            if( dpbojOrder.getArray("Extra") == null||dpbojOrder.getArray("Extra").length == 0 ) {
                summaryTable.setVisibility(View.GONE);
            } else {
                summaryTable.setAdapter(new LotteryAdapter(dpbojOrder.getArray("Extra")));
            }
        } else {
            // When the order already has a RefundStatus, the refund record is fetched first and
            // the table appears only after it returns. Otherwise ReservationAdapter renders
            // straight from the order's reservation.
            if (dealSubType == 1) {// 预约
                summaryHeaderView.setVisibility(View.GONE);
                if (dpbojOrder.getInt("RefundStatus") != 0) {
                    loadReserveRefund();
                } else {
                    summaryTable.setVisibility(View.VISIBLE);
                    summaryTable.setAdapter(new ReservationAdapter());
                }
                // The refundable check runs in every non-lottery branch; its result only decides
                // whether the refund button is shown.
                sendOrderRefundableRequest();
                // After a refund, everything is hidden and the refund record is reloaded, so the
                // reservation row turns into the refund-detail row.
                refundCallback = new Runnable() {
                    @Override
                    public void run() {
                        summaryHeaderView.setVisibility(View.GONE);
                        summaryTable.setVisibility(View.GONE);
                        orderActionView.setVisibility(View.GONE);
                        loadReserveRefund();
                    }
                };

            } else if (dealType == 2) {// 实物
                ((TextView) summaryHeaderView.findViewById(R.id.label1)).setText("配送信息");
                ((TextView) summaryHeaderView.findViewById(R.id.label3)).setText(dpbojOrder.getString("Shipment"));
                // label2 in the summary header becomes the logistics link, shown only while
                // canViewLogistics allows it.
                TextView viewLogistics = (TextView) summaryHeaderView.findViewById(R.id.label2);
                viewLogistics.setText("查看物流");
                viewLogistics.setVisibility(canViewLogistics() ? View.VISIBLE : View.GONE);
                viewLogistics.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the logistics fragment; its back-stack entry is what the listener
                        // below reacts to.
                        OrderLogisticsFragment.newInstance(OrderDetailActivity.this, dpbojOrder);
                        statisticsEvent("tuan5", "tuan5_myorder_delivery", "", 0);
                    }
                });
                // Hides the title button while any fragment is on the back stack, for example
                // while the logistics view is open, and shows it again once the stack is empty.
                getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                            titleButton.setVisibility(View.GONE);
                        } else {
                            titleButton.setVisibility(View.VISIBLE);
                        }
                    }
                });

                // The summary header and the delivery table are shown only when there are extras;
                // the adapter adds one final row for the delivery method.
                DPObject[] extras = dpbojOrder.getArray("Extra");
                if (extras != null && extras.length > 0) {
                    summaryHeaderView.setVisibility(View.VISIBLE);
                    summaryTable.setAdapter(new DeliveryAdapter(extras));
                }

                sendOrderRefundableRequest();
            } else {
                // The coupon list fills the table once it loads. label2 is hidden here, and the
                // adapter may later put the validity date in label3.
                summaryTable.setDividerOfGroupEnd(R.drawable.origin_horizontal_line);
                summaryHeaderView.findViewById(R.id.label2).setVisibility(View.GONE);
                loadCouponList();
                sendOrderRefundableRequest();
                refundCallback = new Runnable() {
                    @Override
                    public void run() {
                        summaryHeaderView.setVisibility(View.GONE);
                        summaryTable.setVisibility(View.GONE);
                        orderActionView.setVisibility(View.GONE);
                        loadCouponList();
                    }
                };
            }

            // Sums the Price strings in DiscountList; each must parse as a double. For example,
            // prices 5 and 2.5 give 7.5, which then appears as the included discount after the
            // total.
            double discount = 0;
            DPObject[] discountList = dpbojOrder.getArray("DiscountList");
            if (discountList != null) {
                for (DPObject obj : discountList) {
                    double price = Double.valueOf(obj.getString("Price"));
                    discount += price;
                }
            }

            ((TextView) headerView.findViewById(R.id.status)).setText("数量:" + "  " + dpbojOrder.getInt("Count"));
            
            // Only a positive discount reformats the total through Utils.formatPrice. If
            // TotalPrice does not parse, the catch keeps the raw string so the header still shows
            // it.
            if(discount>0) {
                String discountStr = Utils.formatPrice(discount);
                String priceStr = dpbojOrder.getString("TotalPrice");
                try {
                    priceStr = Utils.formatPrice(Double.valueOf(priceStr));
                } catch(Exception e) {
                    e.printStackTrace();
                }
                ((TextView) headerView.findViewById(R.id.price)).setText("总价:" + "  ￥" +
                        priceStr +
                        " (含优惠金额￥"+discountStr+")");
            } else {
                ((TextView) headerView.findViewById(R.id.price)).setText("总价:" + "  ￥" + dpbojOrder.getString("TotalPrice"));
            }
            
            ((TextView) headerExtraView.findViewById(R.id.order_id)).setText(dpbojOrder.getInt("ID") + "");
            ((TextView) headerExtraView.findViewById(R.id.order_time)).setText(sdf.format(new Date(
                    dpbojOrder.getTime("Time"))));
        }

        // The icon and title are set for every deal type, after the branch-specific fields.
        NetworkThumbView icon = (NetworkThumbView) headerView.findViewById(android.R.id.icon);
        icon.setImage(dpbojOrder.getString("Photo"));
        ((TextView) headerView.findViewById(android.R.id.title)).setText(dpbojOrder.getString("Title"));
        
        // Tapping the header opens the related deal when there is one and logs the event with a
        // lottery or paid label chosen by DealType. Without a RelativeDeal the tap does nothing.
        headerView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(dpbojOrder.getObject("RelativeDeal")!=null) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://tuandeal"));
                    intent.putExtra("deal", dpbojOrder.getObject("RelativeDeal"));
                    startActivity(intent);
                    if( dpbojOrder.getInt("DealType")==3 ) {
                        statisticsEvent("tuan", "tuan_orderdetail", "抽奖单", 0);
                    } else {
                        statisticsEvent("tuan", "tuan_orderdetail", "已付款", 0);
                    }
                }
            }
            
        });
    }

    /**
     * Aborts each request still held in a field, with this activity as handler, and clears the
     * field before the superclass teardown.
     */
    @Override
    public void onDestroy() {
        if (isOrderRefundableRequest != null) {
            mapiService().abort(isOrderRefundableRequest, this, true);
            isOrderRefundableRequest = null;
        }

        if (loadRefundInfoRequest != null) {
            mapiService().abort(loadRefundInfoRequest, this, true);
            loadRefundInfoRequest = null;
        }

        if (loadOrderInfoRequest != null) {
            mapiService().abort(loadOrderInfoRequest, this, true);
            loadOrderInfoRequest = null;
        }

        if (loadCouponListRequest != null) {
            mapiService().abort(loadCouponListRequest, this, true);
            loadCouponListRequest = null;
        }

        if (loadReserveRefundRequest != null) {
            mapiService().abort(loadReserveRefundRequest, this, true);
            loadReserveRefundRequest = null;
        }
        super.onDestroy();
    }

    /**
     * Saving the order lets onCreate rebuild the page from the bundle without a new order request.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("order", dpbojOrder);
    }

    /**
     * Logistics can be viewed only for DealType 2 orders whose RefundStatus is not 1, 2 or 3. For
     * example, RefundStatus 0 allows it and 2 hides the link. Any other deal type returns false.
     */
    private boolean canViewLogistics() {
        int dealType = dpbojOrder.getInt("DealType");
        if (dealType == 2) {
            int refundStatus = dpbojOrder.getInt("RefundStatus");
            return !(refundStatus == 1 || refundStatus == 2 || refundStatus == 3);
        }
        return false;
    }

    // 调用API，判断订单是否可进行退款处理
    private void sendOrderRefundableRequest() {
        // A pending request is only logged, so repeated calls never stack requests. The field is
        // cleared in the request callbacks or in onDestroy.
        if (isOrderRefundableRequest != null) {
            Log.i(TAG, "isOrderRefundableRequest is running");
        } else {
            // The token and order id form the query, and caching is disabled so the refundable
            // flag is fetched fresh each time.
            String token = "?token=" + accountService().token();
            String orderId = "&orderid=" + dpbojOrder.getInt("ID");
            String url = "https://app.example/isorderrefundablegn.bin" + token + orderId;
            isOrderRefundableRequest = BasicMApiRequest.mapiGet(url, CacheType.DISABLED);
            mapiService().exec(isOrderRefundableRequest, this);
        }
    }

    // 预约订单的退款信息，调用API => couponlistbyorderidgn.bin
    private void loadReserveRefund() {
        // Same endpoint and parameters as loadCouponList but a separate request field, so
        // onRequestFinish routes the result to the reservation table instead of the coupon list.
        if (loadReserveRefundRequest != null) {
            Log.i(TAG, "loadReserveRefundRequest is running");
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("https://app.example/couponlistbyorderidgn.bin?");
            String token = accountService().token();
            builder.append("token=").append(token);
            builder.append("&orderid=").append(dpbojOrder.getInt("ID"));
            String url = builder.toString();
            loadReserveRefundRequest = BasicMApiRequest.mapiGet(url, CacheType.DISABLED);
            mapiService().exec(loadReserveRefundRequest, this);
        }
    }

    // 调用API：couponlistbyorderidgn.bin，优惠券列表
    private void loadCouponList() {
        // The response's List array feeds DefaultAdapter; a null List leaves the summary hidden.
        if (loadCouponListRequest != null) {
            Log.i(TAG, "loadCouponListRequest is running");
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("https://app.example/couponlistbyorderidgn.bin?");
            String token = accountService().token();
            builder.append("token=").append(token);
            builder.append("&orderid=").append(dpbojOrder.getInt("ID"));
            String url = builder.toString();
            loadCouponListRequest = BasicMApiRequest.mapiGet(url, CacheType.DISABLED);
            mapiService().exec(loadCouponListRequest, this);
        }
    }

    // 调用API，加载退款信息
    private void loadRefundInfo() {
        // Shows a progress dialog while the refund info loads; both the finish and the failure
        // callbacks for this request dismiss it.
        if (loadRefundInfoRequest != null) {
            Log.i(TAG, "loadRefundInfoRequest is running");
        } else {
            String token = "?token=" + accountService().token();
            String orderId = "&orderid=" + dpbojOrder.getInt("ID");
            String url = "https://app.example/refundgn.bin" + token + orderId;
            loadRefundInfoRequest = BasicMApiRequest.mapiGet(url, CacheType.DISABLED);
            mapiService().exec(loadRefundInfoRequest, this);
            showProgressDialog("正在获取退款信息...");
        }
    }

    /**
     * Builds the order query from token, order id, city and deal type. The token is appended only
     * when non-null, and the city only when its id is positive; for example, city 1 adds cityid=1
     * and city 0 adds nothing.
     */
    private void loadOrderInfo(final int orderId, final int dealType) {
        if (loadOrderInfoRequest != null) {
            Log.i(TAG, "loadOrderInfoRequest is running");
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("https://app.example/ordergn.bin?");
            String token = accountService().token();
            if (token != null) {
                builder.append("token=").append(token);
            }
            builder.append("&orderid=").append(orderId);
            int cityId = city().id();
            if (cityId > 0) {
                builder.append("&cityid=").append(cityId);
            }
            builder.append("&dealtype=").append(dealType);
            String url = builder.toString();
            loadOrderInfoRequest = BasicMApiRequest.mapiGet(url, CacheType.DISABLED);
            mapiService().exec(loadOrderInfoRequest, this);

        }
    }

    /**
     * Start and progress events need no handling; the page reacts only to finish and failure.
     */
    @Override
    public void onRequestStart(MApiRequest req) {
    }

    @Override
    public void onRequestProgress(MApiRequest req, int cur, int count) {
    }

    /**
     * Routes each response by identity against the request fields. Every branch clears its field
     * first, so a later call can issue a fresh request even when the result is ignored.
     */
    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        Object obj = resp.result();
        if (req == isOrderRefundableRequest) {
            isOrderRefundableRequest = null;
            // A result that Utils.isDPObjectof does not accept as an OrderRefundableResult is
            // dropped without a message.
            if (!Utils.isDPObjectof(obj, "OrderRefundableResult")) {
                return;
            }
            handleOrderRefundableResult((DPObject) obj);
        } else if (req == loadRefundInfoRequest) {
            dismissDialog();
            loadRefundInfoRequest = null;
            if (!Utils.isDPObjectof(obj, "RefundInfo")) {
                return;
            }
            handleOrderRefund((DPObject) obj);
        } else if (req == loadOrderInfoRequest) {
            loadOrderInfoRequest = null;
            if (!Utils.isDPObjectof(obj, "Order")) {
                return;
            }
            // A freshly loaded order replaces the field and builds the page, which in turn starts
            // the requests for its deal type.
            dpbojOrder = (DPObject) obj;
            setupView();
        } else if (req == loadCouponListRequest) {
            loadCouponListRequest = null;
            // The table and its header are shown only when List is present; the same
            // DefaultAdapter also handles item clicks.
            DPObject[] list = ((DPObject) obj).getArray("List");
            if (list != null) {
                summaryHeaderView.setVisibility(View.VISIBLE);
                ((TextView) summaryHeaderView.findViewById(R.id.label1)).setText("团购券");
                summaryTable.setVisibility(View.VISIBLE);
                DefaultAdapter adapter = new DefaultAdapter(list);
                summaryTable.setAdapter(adapter);
                summaryTable.setOnItemClickListener(adapter);
            }
        } else if (req == loadReserveRefundRequest) {
            loadReserveRefundRequest = null;
            // Only the first record in the list becomes the refund object, which turns the single
            // reservation row into the refund-detail row.
            DPObject[] list = ((DPObject) obj).getArray("List");
            if (list != null && list.length > 0) {
                summaryTable.setVisibility(View.VISIBLE);
                ReservationAdapter adapter = new ReservationAdapter();
                adapter.setRefundObject(list[0]);
                summaryTable.setAdapter(adapter);
            }
        }

    }

    /**
     * A failure clears the matching field so the request can be retried. Refund info, order and
     * coupon list failures toast the server message, while the refundable check and the reserve
     * refund fail silently.
     */
    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {
        SimpleMsg msg = resp.message();
        if (req == isOrderRefundableRequest) {
            dismissDialog();
            isOrderRefundableRequest = null;
        } else if (req == loadRefundInfoRequest) {
            dismissDialog();
            loadRefundInfoRequest = null;
            Toast.makeText(this, msg.content(), Toast.LENGTH_LONG).show();
        } else if (req == loadOrderInfoRequest) {
            dismissDialog();
            loadOrderInfoRequest = null;
            Toast.makeText(this, msg.content(), Toast.LENGTH_LONG).show();
        } else if (req == loadCouponListRequest) {
            dismissDialog();
            loadCouponListRequest = null;
            Toast.makeText(this, msg.content(), Toast.LENGTH_LONG).show();
        } else if (req == loadReserveRefundRequest) {
            loadReserveRefundRequest = null;
        }
    }

    /**
     * refundCallback runs only for the refund screen's OK result, and only if setupView set one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CODE_REFUND && resultCode == RESULT_OK && refundCallback != null) {
            refundCallback.run();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A refundable order shows the action view and wires its button to load refund info. A
     * non-refundable result leaves the view as it was.
     */
    private void handleOrderRefundableResult(DPObject dpOrderRefundableResult) {
        boolean refundable = dpOrderRefundableResult.getBoolean("IsRefundable");
        if (refundable) {
            orderActionView.setVisibility(View.VISIBLE);
            orderActionView.findViewById(R.id.coupon_refund).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    statisticsEvent("tuan", "tuan_orderdeatil_refund", dpbojOrder.getInt("ID") + "", 0);
                    loadRefundInfo();
                }
            });
        }
    }

    /**
     * Passes the order and the refund info to the refund screen and waits for its result under
     * CODE_REFUND.
     */
    private void handleOrderRefund(DPObject dpRefundInfo) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("order", dpbojOrder);
        bundle.putParcelable("refundInfo", dpRefundInfo);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://dealrefund"));
        intent.putExtras(bundle);
        startActivityForResult(intent, CODE_REFUND);
    }

    /**
     * Keeps the text before the first asterisk. For example, 1234*99 gives 1234, and text without
     * an asterisk is returned whole.
     */
    private String parseCouponCode(String string) {
        int pos = string.indexOf("*");
        return pos > -1 ? string.substring(0, pos) : string;
    }

    /**
     * Splits a code pair into display parts. A null pair or null name gives one empty part, and a
     * Type other than 3 gives the whole name. For Type 3 the name is split at the first asterisk,
     * so 1234*5678 gives 1234 and 5678, while 1234* gives only 1234. DefaultAdapter uses only the
     * first part.
     */
    private String[] parseCouponCode(DPObject dpCodePair) {
        String[] items = null;
        if (dpCodePair == null || dpCodePair.getString("Name") == null) {
            items = new String[] { "" };
        } else {
            int type = dpCodePair.getInt("Type");
            String name = dpCodePair.getString("Name");
            if (type != 3) {
                items = new String[] { name };
            } else {
                int pos = name.indexOf("*");
                if (pos > -1) {
                    String code = name.substring(0, pos);
                    // pwd still starts with the asterisk, so a length of 1 means nothing follows
                    // it.
                    String pwd = name.substring(pos, name.length());
                    if (pwd.length() > 1)
                        items = new String[] { code, pwd.substring(1) };
                    else
                        items = new String[] { code };
                } else {
                    items = new String[] { name };
                }
            }
        }
        return items;
    }

    /**
     * Inserts a space before every group of four characters, including the first. For example,
     * 12345678 becomes a leading space, 1234, a space, then 5678. An empty code gives an empty
     * string.
     */
    protected String formateCode(String code) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            if (i % 4 == 0) {
                sb.append(" ");
            }
            sb.append(code.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Shows all lottery numbers from the order's Extra array in a single row, joined by commas.
     */
    class LotteryAdapter extends BasicAdapter {

        private DPObject[] lotteryNumbers;

        public LotteryAdapter(DPObject[] numbers) {
            lotteryNumbers = numbers;
        }

        @Override
        public int getCount() {
            // Always one row, however many numbers there are.
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout v = (LinearLayout)convertView;
            if (v == null) {
                v = (LinearLayout) LayoutInflater.from(OrderDetailActivity.this).inflate(
                        R.layout.order_extra_item_2, parent, false);
            }
            v.setGravity(Gravity.TOP|Gravity.LEFT);
            TextView tv1 = ((TextView) v.findViewById(android.R.id.text1));
            tv1.setGravity(Gravity.TOP);
            tv1.setText("抽奖号");
            String extraString = "";
            // Each ID is prefixed with a comma and a space, and the first two characters are cut
            // afterwards. For example, IDs 7 and 9 build ", 7, 9", which becomes "7, 9". An empty
            // array leaves the text empty.
            for (int i = 0; i < lotteryNumbers.length; i++) {
                DPObject extra = lotteryNumbers[i];
                extraString += ", "+extra.getString("ID");
            }
            if(!"".equals(extraString)) {
                extraString = extraString.substring(2);
            }
            ((TextView) v.findViewById(android.R.id.text2)).setText(extraString);
            return v;
        }
    }

    /**
     * Lists each delivery extra as an ID and Name row, then one last row for the order's
     * DeliveryType, so the count is the number of extras plus one.
     */
    class DeliveryAdapter extends BasicAdapter {

        private DPObject[] deliveryInfo;

        public DeliveryAdapter(DPObject[] info) {
            deliveryInfo = info;
        }

        @Override
        public int getCount() {
            return deliveryInfo.length + 1;
        }

        @Override
        public Object getItem(int position) {
            // Positions past the extras map to the order's DeliveryType object. With 2 extras,
            // positions 0 and 1 are extras and position 2 is the delivery type.
            return position < deliveryInfo.length ? deliveryInfo[position] : dpbojOrder.getObject("DeliveryType");
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.order_extra_item, parent, false);
            }
            DPObject pair = (DPObject) getItem(position);
            // The last row uses a fixed label instead of the ID; every row shows the pair's Name.
            if (position == getCount() - 1) {
                ((TextView) v.findViewById(android.R.id.text1)).setText("配送方式");
            } else {
                ((TextView) v.findViewById(android.R.id.text1)).setText(pair.getString("ID"));
            }
            ((TextView) v.findViewById(android.R.id.text2)).setText(pair.getString("Name"));
            return v;
        }
    }

    /**
     * Renders the reservation rows. With no refund object, it draws from the RelativeDeal's
     * Reservation and the order Status, which requires both RelativeDeal and Reservation to be
     * present. Once setRefundObject has a record, the table shows one refund row instead.
     */
    class ReservationAdapter extends BasicAdapter {

        /**
         * Set only from the reserve-refund response; null means the order's own reservation state
         * is shown.
         */
        DPObject refund;

        public void setRefundObject(DPObject refund) {
            this.refund = refund;
        }

        @Override
        public int getCount() {
            // A second row, for sending the entry-pass SMS, is added only when there is no refund
            // object, the order Status is 11 and the reservation allows SMS. getView draws that
            // row at position 1 under reservation status 3.
            int count = 1;
            if (refund == null
                    && dpbojOrder.getInt("Status") == 11
                    && dpbojOrder.getObject("RelativeDeal").getObject("Reservation")
                            .getBoolean("CanSendSms")) {
                count++;
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A fresh view is inflated on every call because the layout differs from case to case.
            View view = null;
            int status = dpbojOrder.getInt("Status");
            if (refund != null) {
                int refundStatus = refund.getInt("Status");
                view = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.table_view_button, parent, false);
                // Refund status 4 shows as refunded and 5 or 6 as in progress, and these rows open
                // the refund detail with the record's RefundInfo.
                if (refundStatus == 6 || refundStatus == 5 || refundStatus == 4) {
                    ((TextView) view.findViewById(R.id.title)).setText("查看退款详情");
                    ((TextView) view.findViewById(R.id.subtitle)).setText(refundStatus == 4 ? "已退款" : "退款中");
                    view.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse("dptuan://refunddetail"));
                            intent.putExtra("refundinfo", refund.getObject("RefundInfo"));
                            startActivity(intent);
                        }
                    });
                }
            } else {
                DPObject dpReservation = dpbojOrder.getObject("RelativeDeal").getObject("Reservation");
                // Order statuses 9, 10 and 11 follow the reservation's own Status. Any other order
                // status shows the travel date, marked as used when the order Status is 5.
                if (status == 9 || status == 10 || status == 11) {
                    int reserveStatus = dpReservation.getInt("Status");
                    switch (reserveStatus) {
                    // Reservation status 1 offers online booking, shown as valid until the
                    // reservation's EndDate.
                    case 1:
                        view = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.table_view_button, parent, false);
                        ((TextView) view.findViewById(R.id.title)).setText("在线预约");
                        ((TextView) view.findViewById(R.id.subtitle)).setText("有效期至" + sdf_notime.format(new Date(dpReservation.getTime("EndDate"))));
                        view.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startActivity("dptuan://tuanticketreservation?orderid=" + dpbojOrder.getInt("ID"));
                            }
                        });
                        break;
                    // Status 2 shows the requested date with its weekday and a label saying it
                    // awaits confirmation.
                    case 2:
                        view = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.reserve_status_layout, parent, false);
                        ((TextView) view.findViewById(R.id.title)).setText("预约日期");
                        Date reserveDate =  new Date(dpReservation.getTime("Date"));
                        ((TextView) view.findViewById(R.id.time)).setText(sdf_notime.format(reserveDate)+" "+sdf_week.format(reserveDate));
                        ((TextView) view.findViewById(R.id.status)).setText("等待确认");
                        break;
                    // Status 3 shows the confirmed travel date at position 0. Position 1 exists
                    // only when getCount added the SMS row.
                    case 3:
                        if (position == 0) {
                            view = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.reserve_status_layout, parent, false);
                            ((TextView) view.findViewById(R.id.title)).setText("出游日期");
                            Date goDate = new Date(dpReservation.getTime("Date"));
                            ((TextView) view.findViewById(R.id.time)).setText(sdf_notime.format(goDate)+" "+sdf_week.format(goDate));
                            ((TextView) view.findViewById(R.id.status)).setText("预约完成");
                        } else {
                            view = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.table_view_button, parent, false);
                            ((TextView) view.findViewById(R.id.title)).setText("发送入园凭证短信");
                            view.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("dptuan://sendtripticketmsg?orderid="
                                                    + dpbojOrder.getInt("ID")));
                                    intent.putExtra("deal", dpbojOrder.getObject("RelativeDeal"));
                                    startActivity(intent);
                                }
                            });
                        }
                        break;
                    // Other statuses show the date and time in the full format, followed directly
                    // by the weekday, with no status text.
                    default:
                        view = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.reserve_status_layout, parent, false);
                        ((TextView) view.findViewById(R.id.title)).setText("预约日期");
                        Date goDate = new Date(dpReservation.getTime("Date"));
                        ((TextView) view.findViewById(R.id.time)).setText(sdf.format(goDate) +sdf_week.format(goDate));
                    }
                } else {
                    view = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.reserve_status_layout, parent, false);
                    ((TextView) view.findViewById(R.id.title)).setText("出游日期");
                    Date goDate = new Date(dpReservation.getTime("Date"));
                    ((TextView) view.findViewById(R.id.time)).setText(sdf_notime.format(goDate)+" "+sdf_week.format(goDate));
                    if (status == 5) {
                        ((TextView) view.findViewById(R.id.status)).setText("已使用");
                    }
                }
            }
            return view;
        }
    }

    /**
     * Lists the order's coupons, one table item per coupon, and numbers individual receipts across
     * items. A refunded or refunding coupon may expand to several receipt rows from its
     * RefundInfo's ReceiptList, while any other coupon adds exactly one. It also tracks the
     * validity date of unconsumed coupons and writes it into the summary header when the last item
     * is drawn.
     */
    class DefaultAdapter extends BasicAdapter implements com.dianping.t.widget.TableView.OnItemClickListener {

        private DPObject [] couponList;

        /**
         * Running receipt number kept across getView calls. It is reset at position 0, so the
         * numbering depends on items being drawn in order from the first. expiredTime holds the
         * Date of the last unconsumed coupon drawn.
         */
        int receiptCount;
        long expiredTime = 0 ;
        public DefaultAdapter(DPObject [] list) {
            this.couponList = list;
        }
        @Override
        public int getCount() {
            return couponList.length;
        }

        @Override
        public Object getItem(int position) {
            return couponList[position];
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = LayoutInflater.from(OrderDetailActivity.this).inflate(R.layout.order_default_extra_item,
                        parent, false);
            }
            if (position == 0) {
                receiptCount = 1;
            }
            DPObject coupon = (DPObject) getItem(position);
            int status = coupon.getInt("Status");
            if (status == 6 || status == 5 || status == 4) {// 4 => 已退款, 5/6 => 退款中
                
                // Items in these statuses are clickable; onItemClick opens their refund detail.
                DPObject receiptRefundInfo = coupon.getObject("RefundInfo");
                
                itemView.setClickable(true);
                TextView statusView = (TextView) itemView.findViewById(R.id.status_view);
                statusView.setTextColor(getResources().getColor(R.color.text_color_gray));
                statusView.setText(status == 4 ? "已退款" : "退款中");
                statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0);
                if (receiptRefundInfo != null) {
                    // ReceiptList is split on commas, and each code is cut at its asterisk and
                    // grouped by four. For example, with receiptCount 1 and the list
                    // 11112222*x,33334444, the rows are numbered 1 and 2 and receiptCount becomes
                    // 3.
                    String[] lists = receiptRefundInfo.getString("ReceiptList").split(",");
                    LinearLayout content = (LinearLayout) itemView.findViewById(R.id.content_view);
        
                    for (int i = 0; i < lists.length; i++) {
                        View v = View.inflate(OrderDetailActivity.this, R.layout.order_extra_item_2, null);
                        v.setPadding(0, 0, 0, 0);
                        ((TextView) v.findViewById(android.R.id.text1)).setText("团购券" + (receiptCount + i));
                        ((TextView) v.findViewById(android.R.id.text2)).setText(formateCode(parseCouponCode(lists[i])));
                        content.addView(v);
                    }
        
                    receiptCount += lists.length;
                }
    
            } else {
                itemView.setClickable(false);
                TextView statusView = (TextView) itemView.findViewById(R.id.status_view);
    
                // A non-refund coupon adds one row with its number and the first part of its Code,
                // which for Type 3 codes is the part before the asterisk.
                View v = View.inflate(OrderDetailActivity.this, R.layout.order_extra_item_2, null);
                v.setPadding(0, 0, 0, 0);
                LinearLayout content = (LinearLayout) itemView.findViewById(R.id.content_view);
                content.addView(v);
                ((TextView) v.findViewById(android.R.id.text1)).setText("团购券" + receiptCount);
                ((TextView) v.findViewById(android.R.id.text2)).setText(formateCode(parseCouponCode(coupon.getObject("Code"))[0]));
                
                if (status == 1) {// 1 => 未消费
                    statusView.setTextColor(getResources().getColor(R.color.text_color_orange));
                    statusView.setText("未消费");
                    // Only unconsumed coupons set the validity time, so a list without any leaves
                    // expiredTime at 0 and the header untouched.
                    expiredTime = coupon.getTime("Date");
                } else if (status == 2) {// 2 => 已消费
                    statusView.setTextColor(getResources().getColor(R.color.text_color_gray));
                    statusView.setText("已消费");
                } else if (status == 3) {// 3 => 已过期
                    statusView.setTextColor(getResources().getColor(R.color.text_color_gray));
                    statusView.setText("已过期");
                } 
                receiptCount++;
            }
            // When the last item is drawn and an unconsumed coupon supplied a date, the header's
            // link label is hidden and label3 shows that date formatted for GMT+8.
            if (position == getCount() - 1 && expiredTime > 0) {
                summaryHeaderView.findViewById(R.id.label2).setVisibility(View.GONE);
                ((TextView) summaryHeaderView.findViewById(R.id.label3)).setText("有效期至 "
                        + Utils.formatDate2TimeZone(expiredTime, "yyyy-MM-dd", "GMT+8"));
            }
            return itemView;
        }
        
        /**
         * Only coupons with status 4, 5 or 6 react to taps: they open the refund detail with the
         * coupon's RefundInfo and log the event.
         */
        @Override
        public void onItemClick(TableView parent, View view, int position, long id) {
            DPObject coupon = (DPObject) getItem(position);
            int status = coupon.getInt("Status");
            if(status == 6 || status == 5 || status == 4) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("dptuan://refunddetail"));
                intent.putExtra("refundinfo",coupon.getObject("RefundInfo"));
                startActivity(intent);
                statisticsEvent("tuan5", "tuan5_myorder_viewrefund", "", 0);
            }
        }
    }

}
