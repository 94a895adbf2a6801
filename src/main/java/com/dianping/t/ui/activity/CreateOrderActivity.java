/*
 * A checkout screen for a group-buy deal. It starts from either a deal passed in the intent or an
 * existing order, which may be loaded by id. The user picks a quantity, a bound phone, and, for
 * delivery deals, an address and a delivery type. The screen then posts an order or a lottery
 * entry to the API. Each network call has its own request field: a non-null field means the call
 * is in flight and blocks a duplicate, and onRequestFinish/onRequestFailed match the returned
 * request by identity and clear that field. A created order hands control to a payment or
 * confirmation screen through a dptuan URI.
 */
package com.dianping.t.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.model.SimpleMsg;
import com.dianping.t.R;
import com.dianping.t.ui.business.AliWallet;
import com.dianping.t.ui.fragment.BindPhoneFragment;
import com.dianping.t.ui.fragment.ChangePhoneFragment;
import com.dianping.t.ui.fragment.ChangePhoneWithBalanceFragment;
import com.dianping.t.ui.fragment.DeliveryListFragment;
import com.dianping.t.ui.fragment.SubmitLotterySuccessfulWithRecommandFragment;
import com.dianping.t.util.DealUtils;
import com.dianping.t.widget.RefundSupport;
import com.dianping.t.widget.TableView;
import com.dianping.util.Log;
import com.dianping.util.device.DeviceUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CreateOrderActivity extends BaseActivity implements View.OnClickListener, RequestHandler<MApiRequest, MApiResponse>,
        CompoundButton.OnCheckedChangeListener, BindPhoneFragment.OnPhoneBindListener, DeliveryListFragment.OnDeliverySelectedListener {

    private static final String TAG = CreateOrderActivity.class.getSimpleName();
    /**
     * Prints at most three decimals and drops trailing zeros, so 12.5 × 2 shows as "25" and 9.9 ×
     * 3 is rounded to three places before display.
     */
    private static final DecimalFormat PRICE_DF = new DecimalFormat("#.###");
    private DPObject dpDeal;
    /**
     * The chosen option within the deal; it is taken from the intent, or else the first entry of
     * the deal's DealSelectList, and its ID is sent as dealid.
     */
    private DPObject dpDealSelect;
    private DPObject dpOrder;
    private DPObject dpSelectedDelivery;
    /**
     * The selected delivery type; it must be non-null for deal type 2 before createOrder will send
     * anything.
     */
    private DPObject dpDeliveryTypePair;
    /**
     * Each of these request fields is non-null only while its call is pending; the starter methods
     * return early when it is set, and the callbacks reset it.
     */
    private MApiRequest createOrderRequest;
    private MApiRequest submitLotteryRequest;
    private MApiRequest orderReqest;
    private MApiRequest getDeliveryRequest;
    private MApiRequest cancelOrderReqest;
    private MApiRequest dealRequest;
    /**
     * The current quantity, kept between buyMixCount and the deal's BuyLimit by the +/- buttons.
     */
    private int buyCount;
    /**
     * Minimum purchase quantity; it stays 1 until setupView reads BuyMixCount from the deal.
     */
    private int buyMixCount = 1;
    private int dealType;
    private String errorMsg;
    private String bindPhoneNo;
    /**
     * The selected address ID as a string; an empty value means no address, and createOrder
     * rejects delivery orders in that state.
     */
    private String deliveryid;
    private TextView dealTitleView;
    private TextView amountView;
    private TextView countView;
    private TextView bindPhoneView;
    private TextView receiptView;
    private TextView addressView;
    private TextView receiverView;
    private TextView deliveryTypeView;
    /**
     * Set once a profile arrives; until then clicks on the phone row do nothing, because the
     * rebind rules are unknown.
     */
    private boolean tuanProfileUpdated;
    private double paymentamount;
    /**
     * Rebind mode from the profile: 0 hides the tip and locks the row, and 2 routes phone changes
     * to the balance-aware fragment.
     */
    private int isRebindEnabled;

    /**
     * The delivery-type picker, built once in showDeliveryListDialog and reused afterwards.
     */
    private AlertDialog dialog;
    /**
     * Saved addresses shown by DeliveryListFragment; they are filled from the delivery list
     * response and replaced whenever the fragment closes.
     */
    private ArrayList<DPObject> deliveryList = new ArrayList<DPObject>();
    private boolean enableNewPay;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Config switch, on by default, that picks between the payorder flow and the confirmorder
        // flow after an order is created.
        enableNewPay=configService().getRootBoolean("enableNewPay", true);

        dpDeal = (DPObject) getIntent().getParcelableExtra("deal");
        dpOrder = (DPObject) getIntent().getParcelableExtra("order");
        // Falls back to plain extras. The order is a stub holding only ID and DealType (default
        // 1), and fetchOrder loads the rest.
        if (dpDeal == null && dpOrder == null) {
            int orderId = getIntParam("orderid", 0);
            int dealType = getIntParam("dealtype", 1);

            if (orderId > 0) {
                dpOrder = new DPObject("Order").edit().putInt("ID", orderId).putInt("DealType", dealType).generate();
            }
        }
        // With neither a deal nor an order id there is nothing to show, so the screen closes
        // before inflating a layout.
        if (dpDeal == null && dpOrder == null) {
            finish();
            return;
        }

        setContentView(R.layout.create_order_layout);

        // Order path: the layout is shaped by the order's DealType, then the full order is
        // fetched; setupView runs later, once the response carries RelativeDeal.
        if (dpOrder != null) {
            dealType = dpOrder.getInt("DealType");
            if (dealType == 1) {
                findViewById(R.id.delivery_info_layout).setVisibility(View.GONE);
            }
            if (dealType == 2) {
                ((CompoundButton) findViewById(R.id.toggle_switch)).setOnCheckedChangeListener(this);
                findViewById(R.id.address_layout).setOnClickListener(this);
                findViewById(R.id.delivery_type_layer).setOnClickListener(this);
                deliveryTypeView = (TextView) findViewById(R.id.delivery_type);
                findViewById(R.id.delivery_info_layout).setVisibility(View.VISIBLE);
            }
            if (dealType == 3) {
                findViewById(R.id.buy_info_layout).setVisibility(View.GONE);
                findViewById(R.id.delivery_info_layout).setVisibility(View.GONE);
            }

            fetchOrder(dpOrder);

        } else if (dpDeal != null) {
            dealType = dpDeal.getInt("DealType");
            dpDealSelect = (DPObject) getIntent().getParcelableExtra("dealSelect");

            // The length check keeps index 0 valid; without any option the screen cannot price or
            // submit, so it closes.
            if (dpDealSelect == null && dpDeal.getArray("DealSelectList") != null && dpDeal.getArray("DealSelectList").length > 0) {
                dpDealSelect = dpDeal.getArray("DealSelectList")[0];
            }
            if (dpDealSelect == null) {
                finish();
                return;
            }
            if (dealType == 1) {
                findViewById(R.id.delivery_info_layout).setVisibility(View.GONE);
            }
            // Delivery deals start two requests at once: saved addresses, and the full deal whose
            // DeliveryType array fills the type picker.
            if (dealType == 2) {
                ((CompoundButton) findViewById(R.id.toggle_switch)).setOnCheckedChangeListener(this);
                getDeliveryList();
                // 下载配送方式
                getDeal(dpDeal.getInt("ID"));
                findViewById(R.id.address_layout).setOnClickListener(this);
                findViewById(R.id.delivery_type_layer).setOnClickListener(this);
                deliveryTypeView = (TextView) findViewById(R.id.delivery_type);
                findViewById(R.id.delivery_info_layout).setVisibility(View.VISIBLE);
            }
            if (dealType == 3) {
                findViewById(R.id.buy_info_layout).setVisibility(View.GONE);
                findViewById(R.id.delivery_info_layout).setVisibility(View.GONE);
            }
        }
        // 抽奖团是实线，其他虚线
        findViewById(R.id.divider_dot_line).setVisibility(dealType == 3 ? View.GONE : View.VISIBLE);
        findViewById(R.id.divider_gray_line).setVisibility(dealType == 3 ? View.VISIBLE : View.GONE);
        ((TableView) findViewById(R.id.buy_info_layout)).setDividerOfGroupEnd(R.drawable.origin_horizontal_line);

        dealTitleView = (TextView) findViewById(R.id.deal_title);
        amountView = (TextView) findViewById(R.id.sum);
        countView = (TextView) findViewById(R.id.edit_num);
        bindPhoneView = (TextView) findViewById(R.id.phone);

        // The row gets a listener but stays unclickable until onUpdateTuanProfile decides whether
        // rebinding is allowed.
        findViewById(R.id.bind_phone_layout).setOnClickListener(this);
        findViewById(R.id.bind_phone_layout).setClickable(false);

        // Pre-fills the phone from the cached account, so the order can be submitted before the
        // profile arrives; onUpdateTuanProfile may overwrite it.
        if (isLogined()) {
            if (!TextUtils.isEmpty(getAccount().phone())) {
                bindPhoneNo = getAccount().phone();
                bindPhoneView.setText(getAccount().phoneMasked());
            }
        }

        receiptView = (TextView) findViewById(R.id.edit_receipt);
        addressView = (TextView) findViewById(R.id.address);
        if (addressView != null) {
            addressView.setHint("请输入收货地址");
        }

        receiverView = (TextView) findViewById(R.id.receiver);
        if (receiverView != null) {
            receiverView.setHint("请输入收货人");
        }

        findViewById(R.id.btn_add).setOnClickListener(this);
        findViewById(R.id.btn_subtraction).setOnClickListener(this);
        findViewById(R.id.submit).setOnClickListener(this);

        // In the order path dpDeal is still null here, which makes this call a no-op until the
        // order response arrives.
        setupView(dpDeal);
        updateAcount();
        updateTuanProfile();
    }

    /**
     * Applies the server profile. The rebind flag sets the tip and clickability, a server phone
     * replaces the cached one, and a missing phone forces the row clickable whatever the flag
     * says, so the user can always bind one.
     */
    @Override
    protected void onUpdateTuanProfile(DPObject profile) {
        if (profile != null) {
            tuanProfileUpdated = true;

            isRebindEnabled = profile.getInt("IsRebindEnabled");
            if (isRebindEnabled == 0) { // 不允许换绑
                findViewById(R.id.bind_phone_tip).setVisibility(View.GONE);
                findViewById(R.id.bind_phone_layout).setClickable(false);
            } else {
                findViewById(R.id.bind_phone_tip).setVisibility(View.VISIBLE);
                findViewById(R.id.bind_phone_layout).setClickable(true);
            }

            if (!TextUtils.isEmpty(profile.getString("MobilePhone"))) {
                bindPhoneNo = profile.getString("MobilePhone");
                // Writes the phone back into the stored account profile, so later reads of
                // getAccount().phone() agree with the server.
                accountService().update(accountService().profile().edit().putString("Phone", bindPhoneNo).generate());
                bindPhoneView.setText(profile.getString("MobilePhoneMasked"));
            } else {
                bindPhoneNo = null;
                bindPhoneView.setText("为保障账户安全，请绑定手机号");
                findViewById(R.id.bind_phone_tip).setVisibility(View.VISIBLE);
                findViewById(R.id.bind_phone_layout).setClickable(true);
            }
        }
    }

    /**
     * Fetches saved delivery addresses once per pending call; the account token travels in the
     * query string and caching is off.
     */
    private void getDeliveryList() {
        if (getDeliveryRequest == null) {
            getDeliveryRequest = BasicMApiRequest.mapiGet("https://api.groupbuy.example/deliverylistgn.bin?token=" + accountService().token(),
                    CacheType.DISABLED);
            mapiService().exec(getDeliveryRequest, CreateOrderActivity.this);
            showProgressDialog("正在获取配送地址...");
        }
    }

    /**
     * Fetches the full deal for the current city; its response supplies the DeliveryType list and
     * the preselected type.
     */
    private void getDeal(int dealid) {
        if (dealRequest == null) {
            dealRequest = BasicMApiRequest.mapiGet("https://api.groupbuy.example/dealgn.bin?token=" + accountService().token() + "&cityid=" + city().id()
                    + "&id=" + dealid, CacheType.DISABLED);
            mapiService().exec(dealRequest, CreateOrderActivity.this);
            showProgressDialog("正在获取订单详情...");
        }
    }

    /**
     * Fills the deal section: title, unit price, receipt row, quantity and total, button states
     * from Status, refund label and purchase tip. For example, price "12.5" with BuyMixCount 2 and
     * no order gives buyCount 2 and the total "¥25".
     */
    private void setupView(DPObject deal) {
        if (deal != null) {
            this.dpDeal = deal;
            if (dpDealSelect == null && dpDeal.getArray("DealSelectList") != null) {
                dpDealSelect = dpDeal.getArray("DealSelectList")[0];
            }
            if (dpDealSelect != null) {
                String smarttitle = dpDealSelect.getString("Title");
                String shorttitle = dpDeal.getString("ShortTitle");
                // The option's own title wins; the deal's ShortTitle is used only when that title
                // is empty.
                dealTitleView.setText(TextUtils.isEmpty(smarttitle) ? shorttitle : smarttitle);
                ((TextView) findViewById(R.id.price)).setText("¥" + dpDealSelect.getString("Price"));
                if (dpDealSelect.getInt("DealType") == 2) {
                    if (dpDeal.getBoolean("HasReceipt")) {
                        findViewById(R.id.receipt_layout).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.receipt_layout).setVisibility(View.GONE);
                    }
                }

                buyMixCount = dpDeal.getInt("BuyMixCount");
                // For an existing order, the count and total come from the order's stored Count
                // and TotalPrice rather than from price × minimum.
                if (dpOrder != null) {
                    buyCount = dpOrder.getInt("Count");
                    amountView.setText("¥" + PRICE_DF.format(Double.valueOf(dpOrder.getString("TotalPrice"))));
                    countView.setText("" + buyCount);
                } else {
                    buyCount = buyMixCount;
                    amountView.setText("¥" + PRICE_DF.format(Double.valueOf(dpDealSelect.getString("Price")) * buyCount));
                    countView.setText("" + buyCount);
                }

                // Status is read as bit flags: bit 2 gives the sold-out text and bit 4 the ended
                // text. Status 6 has both, and the sold-out branch wins because it is tested
                // first.
                int status = dpDeal.getInt("Status");
                if ((status & 2) != 0) {
                    ((Button) findViewById(R.id.submit)).setText("该团购已卖光");
                    ((Button) findViewById(R.id.submit)).setEnabled(false);
                    findViewById(R.id.btn_subtraction).setEnabled(false);
                    findViewById(R.id.btn_add).setEnabled(false);
                    findViewById(R.id.bind_phone_layout).setEnabled(false);
                    if (findViewById(R.id.address_layout) != null) {
                        findViewById(R.id.address_layout).setClickable(false);
                    }
                } else if ((status & 4) != 0) {
                    ((Button) findViewById(R.id.submit)).setText("该团购已结束");
                    ((Button) findViewById(R.id.submit)).setEnabled(false);
                    findViewById(R.id.btn_subtraction).setEnabled(false);
                    findViewById(R.id.btn_add).setEnabled(false);
                    findViewById(R.id.bind_phone_layout).setEnabled(false);
                    if (findViewById(R.id.address_layout) != null) {
                        findViewById(R.id.address_layout).setClickable(false);
                    }
                } else {
                    // Minus works only above the minimum and plus only below BuyLimit; with
                    // minimum 1, limit 5 and count 1, minus is disabled and plus enabled.
                    findViewById(R.id.btn_subtraction).setEnabled(buyCount > buyMixCount);
                    findViewById(R.id.btn_add).setEnabled(buyCount < dpDeal.getInt("BuyLimit"));
                }
                // 退款标签
                RefundSupport refundSupport = (RefundSupport) findViewById(R.id.refund_support);
                // The label follows the screen's dealType field, while the tag value always comes
                // from the deal's Tag.
                if (dealType == 4) { // 预付款
                    refundSupport.setType(RefundSupport.Type.PREPAID, dpDeal.getInt("Tag"));
                } else if (dealType == 3) { // 抽奖
                    refundSupport.setType(RefundSupport.Type.LOTTERY, dpDeal.getInt("Tag"));
                } else if (dealType == 2) { // 配送
                    refundSupport.setType(RefundSupport.Type.DELIVERY, dpDeal.getInt("Tag"));
                } else { // 普通优惠券
                    refundSupport.setType(RefundSupport.Type.COMMON, dpDeal.getInt("Tag"));
                }
                // 购买说明
                StringBuffer sb = new StringBuffer();
                if (buyMixCount > 1) {
                    sb.append("至少买" + buyMixCount + "份");
                }
                if (dpDeal.getBoolean("IsLimitPerUser")) {
                    if (sb.length() > 0) {
                        sb.append(",最多买" + dpDeal.getInt("BuyLimit") + "份");
                    } else {
                        sb.append("最多买" + dpDeal.getInt("BuyLimit") + "份");
                    }
                }
                // The hint is hidden for lottery deals and whenever neither rule applies.
                if (dpDeal.getInt("DealType") != 3 && sb.length() > 0) {
                    findViewById(R.id.deal_buy_tip).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.deal_buy_tip)).setText(sb.toString());
                } else {
                    findViewById(R.id.deal_buy_tip).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Only delivery orders carry Delivery and DeliveryType. Copying them into the current
     * selection lets an unpaid order be resubmitted without choosing an address and type again.
     */
    private void setupViewByOrder(DPObject order) {
        if (order != null && order.getInt("DealType") == 2) {
            this.dpSelectedDelivery = order.getObject("Delivery");
            this.deliveryid = dpSelectedDelivery.getInt("ID") + "";
            this.dpDeliveryTypePair = order.getObject("DeliveryType");
            addressView.setText(dpSelectedDelivery.getString("ShowAddress"));
            receiverView.setText(dpSelectedDelivery.getString("Receiver"));
            deliveryTypeView.setText(dpDeliveryTypePair.getString("Name"));
        }
    }

    /**
     * A null delivery clears the selection and sets deliveryid to "", which createOrder treats as
     * "no address".
     */
    private void setupAddressView(DPObject delivery) {
        if (delivery == null) {
            this.dpSelectedDelivery = null;
            this.deliveryid = "";
            addressView.setText("");
            addressView.setHint("请输入收货地址");
            receiverView.setText("");
            receiverView.setHint("请输入收货人");
        } else {
            this.dpSelectedDelivery = delivery;
            this.deliveryid = dpSelectedDelivery.getInt("ID") + "";
            addressView.setText(dpSelectedDelivery.getString("ShowAddress"));
            receiverView.setText(dpSelectedDelivery.getString("Receiver"));
        }
    }

    /**
     * Builds the order URL by hand. orderid is added only when positive, and cityid and token are
     * each joined with "&" only when present, so a null token is left out entirely.
     */
    private void fetchOrder(DPObject dporder) {
        if (orderReqest != null) {
            Log.i(TAG, "already requesting");
            return;
        }
        StringBuilder sb = new StringBuilder("https://api.groupbuy.example/");
        sb.append("ordergn.bin?");

        int orderid = dporder.getInt("ID");
        if (orderid > 0) {
            sb.append("orderid=").append(orderid);
        }

        int cityid = city().id();
        if (cityid > 0) {
            sb.append("&cityid=").append(cityid);
        }

        String token = accountService().token();
        if (token != null) {
            sb.append("&token=").append(token);
        }

        orderReqest = BasicMApiRequest.mapiGet(sb.toString(), CacheType.DISABLED);

        mapiService().exec(orderReqest, this);
        showProgressDialog("正在获取订单信息...");
    }

    /**
     * Validates and posts a new order. The quantity is read back from the count view, the amount
     * is quantity × unit price, and checks run in order: phone, address, then delivery type. The
     * first failure shows a toast and nothing is sent.
     */
    private void createOrder() {
        if (createOrderRequest != null) {
            Log.i(TAG, "already requesting");
            return;
        }

        buyCount = Integer.parseInt(countView.getText().toString());

        if (dpDealSelect != null) {
            // The amount is sent as Double's string form, for example 2 × 12.5 goes out as "25.0".
            paymentamount = buyCount * Double.valueOf(dpDealSelect.getString("Price"));
        } else {
            paymentamount = buyCount * dpDeal.getDouble("Price");
        }
        if (TextUtils.isEmpty(bindPhoneNo)) {
            Toast.makeText(CreateOrderActivity.this, "您还未绑定手机号,请先绑定.", Toast.LENGTH_SHORT).show();
        } else if (dealType == 2 && TextUtils.isEmpty(deliveryid)) {
            Toast.makeText(CreateOrderActivity.this, "请填写收货地址", Toast.LENGTH_SHORT).show();
        } else if (dealType == 2 && dpDeliveryTypePair == null) {
            Toast.makeText(CreateOrderActivity.this, "请选择配送方式", Toast.LENGTH_SHORT).show();
        } else {

            String memo = "";
            String invoicetitle = "";
            if (findViewById(R.id.say_something) != null) {
                memo = ((EditText) findViewById(R.id.say_something)).getText().toString();
            }
            if (findViewById(R.id.edit_receipt) != null) {
                invoicetitle = ((EditText) findViewById(R.id.edit_receipt)).getText().toString();
            }
            // orderId "0" marks a new order, otherwise the existing order's ID is resent. An empty
            // deliverytype means none was chosen, and isalipay mirrors whether the wallet is
            // authorized.
            createOrderRequest = BasicMApiRequest.mapiPost("https://api.groupbuy.example/createordergn.bin", "groupid", dpDeal.getInt("ID") + "", "dealid", dpDealSelect.getInt("ID")
                    + "", "token", accountService().token(), "cityid", city().id() + "", "phoneNo", bindPhoneNo, "count",
                    countView.getText().toString(), "paymentamount", paymentamount + "", "callid", callId, "deliveryid", deliveryid, "deliverytype",
                    dpDeliveryTypePair == null ? "" : dpDeliveryTypePair.getString("ID"), "orderId", dpOrder == null ? "0" : dpOrder.getInt("ID") + ""
                    , "memo", memo, "invoicetitle", invoicetitle, "isalipay", AliWallet.instance().authorized() ? "1" : "0"
                    , "cx", DeviceUtil.cxInfo("createorder"));
            mapiService().exec(createOrderRequest, CreateOrderActivity.this);
            showProgressDialog("正在生成订单...");
        }
    }

    /**
     * Without a loaded order there is nothing to cancel, so the screen just closes. On success,
     * onRequestFinish toasts the server text, sets RESULT_OK and finishes.
     */
    private void cancelOrder() {
        if (cancelOrderReqest != null) {
            Log.i(TAG, "already requesting");
            return;
        } else if (dpOrder == null) {
            finish();
            return;
        }

        StringBuilder sb = new StringBuilder("https://api.groupbuy.example/");
        sb.append("cancelordergn.bin");

        cancelOrderReqest = BasicMApiRequest.mapiPost(sb.toString(), "orderid", dpOrder.getInt("ID") + "", "token", accountService().token());

        mapiService().exec(cancelOrderReqest, this);
        showProgressDialog("正在取消订单...");
        statisticsEvent("order", "order_unpay_delete", "", 0);
    }

    /**
     * Posts a lottery entry for the selected option; it needs no phone, address or amount checks,
     * unlike createOrder.
     */
    private void submitLottery() {
        if (submitLotteryRequest != null) {
            Log.i(TAG, "already requesting");
            return;
        }

        submitLotteryRequest = BasicMApiRequest.mapiPost("https://api.groupbuy.example/submitLotterygn.bin", "groupid", dpDeal.getInt("ID") + "", "dealid",
                dpDealSelect.getInt("ID") + "", "token", accountService().token(), "cityid", city().id() + "", "callid", callId);
        mapiService().exec(submitLotteryRequest, CreateOrderActivity.this);
        showProgressDialog("正在提交...");

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit:

                // Ignores taps until both the deal and an option are loaded, since the submit
                // paths dereference both.
                if (dpDeal == null || dpDealSelect == null) {
                    return;
                }
                // The choice reads the deal object's DealType, not the dealType field; type 3
                // enters the lottery instead of creating an order.
                if (dpDeal.getInt("DealType") == 3) {
                    statisticsEvent("lottery", "lottery_order", "", 0);
                    submitLottery();
                } else {
                    statisticsEvent("deal", "deal_order", "", 0);
                    createOrder();
                }
                break;
            case R.id.address_layout:
                DeliveryListFragment.newInstance(CreateOrderActivity.this, deliveryList, dpSelectedDelivery);
                break;

            case R.id.btn_subtraction:
                if (dpDeal == null || dpDealSelect == null) {
                    return;
                }
                // Clamps at the minimum: with minimum 2, count 2 becomes 1 and is reset to 2, so
                // the total stays the same.
                buyCount--;
                if (buyCount <= buyMixCount) {
                    buyCount = buyMixCount;
                }
                findViewById(R.id.btn_subtraction).setEnabled(buyCount > buyMixCount);
                findViewById(R.id.btn_add).setEnabled(buyCount < dpDeal.getInt("BuyLimit"));
                paymentamount = buyCount * Double.valueOf(dpDealSelect.getString("Price"));
                countView.setText("" + buyCount);
                amountView.setText("¥" + PRICE_DF.format(paymentamount));
                break;
            case R.id.btn_add:
                if (dpDeal == null || dpDealSelect == null) {
                    return;
                }
                // Clamps at BuyLimit: with limit 5, count 5 becomes 6 and is reset to 5.
                buyCount++;
                if (buyCount >= dpDeal.getInt("BuyLimit")) {
                    buyCount = dpDeal.getInt("BuyLimit");
                }
                findViewById(R.id.btn_subtraction).setEnabled(buyCount > buyMixCount);
                findViewById(R.id.btn_add).setEnabled(buyCount < dpDeal.getInt("BuyLimit"));
                paymentamount = buyCount * Double.valueOf(dpDealSelect.getString("Price"));
                countView.setText("" + buyCount);
                amountView.setText("¥" + PRICE_DF.format(paymentamount));
                break;
            // Acts only after the profile has loaded. No phone opens binding, rebind mode 2 opens
            // the balance variant, and any other mode opens the plain change-phone screen.
            case R.id.bind_phone_layout:
                if (tuanProfileUpdated) {
                    if (TextUtils.isEmpty(bindPhoneNo)) {
                        BindPhoneFragment.newInstance(CreateOrderActivity.this, "OTHER");
                    } else if (isRebindEnabled == 2) {
                        ChangePhoneWithBalanceFragment.newInstance(CreateOrderActivity.this);
                    } else {
                        ChangePhoneFragment.newInstance(CreateOrderActivity.this);
                    }
                    statisticsEvent("deal", "deal_tomodifyphone", "", 0);
                }
                break;

            case R.id.delivery_type_layer:

                if (dpDeal != null) {
                    // The local array shadows the field of the same name; the field is set only
                    // when the user picks an item.
                    DPObject[] dpDeliveryTypePair = dpDeal.getArray("DeliveryType");
                    showDeliveryListDialog(dpDeliveryTypePair);
                }
                break;
        }
    }

    @Override
    public void onRequestStart(MApiRequest request) {
    }

    @Override
    public void onRequestProgress(MApiRequest request, int value, int total) {
    }

    /**
     * Dismisses the progress dialog, then handles only DPObject results, choosing the branch by
     * which request field the response matches.
     */
    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {

        dismissProgressDialog();

        if (response.result() instanceof DPObject) {
            DPObject result = (DPObject) response.result();
            try {
                if (request == submitLotteryRequest) {

                    SubmitLotterySuccessfulWithRecommandFragment.newInstance(CreateOrderActivity.this, dpDeal);

                    submitLotteryRequest = null;
                } else if (request == createOrderRequest) {
                    // The new payment flow wraps the option and deal in a PayProduct and passes it
                    // with the created order ID. Member-card deals force product type 5 in place
                    // of the value DealUtils gives.
                    if(enableNewPay){
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://payorder"));
                        String title = dpDealSelect.getString("Title");
                        if (TextUtils.isEmpty(title)){
                            title = dpDeal.getString("ShortTitle");
                        }
                        int productType = DealUtils.getProductTypeByDealType(dpDeal.getInt("DealType"));
                        if (dpDeal.getBoolean("IsMemberCard")) {
                            productType = 5;
                        }
                        DPObject payProduct = new DPObject("PayProduct").edit().putInt("ProductID", dpDealSelect.getInt("ID"))
                                .putInt("ProductGroupID", dpDeal.getInt("ID")).putInt("ProductType", productType)
                                .putBoolean("CanUseBalance",dpDeal.getBoolean("CanUseBalance"))
                                .putBoolean("CanUseDiscount",dpDeal.getBoolean("CanUseDiscount"))
                                .putString("Title", title).putObject("RelativeObject", dpDeal).generate();
                        intent.putExtra("payproduct", payProduct);
                        intent.putExtra("orderid", result.getInt("ID"));
                        if (AliWallet.instance().authorized()) {
                            intent.putExtra("eventchanel", "1");
                        }
                        startActivity(intent);

                        createOrderRequest = null;
                    }else{
                        // The older flow forwards the raw result and every piece of selection
                        // state to the confirmation screen; SINGLE_TOP keeps an existing top
                        // instance.
                        Intent orderIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://confirmorder"));
                        orderIntent.putExtra("payment_info", result);
                        orderIntent.putExtra("deal", dpDeal);
                        orderIntent.putExtra("dealSelect", dpDealSelect);
                        orderIntent.putExtra("buy_count", buyCount);
                        orderIntent.putExtra("paymentamount", paymentamount);
                        orderIntent.putExtra("delivery", dpSelectedDelivery);
                        orderIntent.putExtra("delivery_type", dpDeliveryTypePair);
                        orderIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(orderIntent);

                        createOrderRequest = null;
                    }
                } else if (request == orderReqest) {
                    // Replaces the stub order with the full one, restores the delivery selection,
                    // then lays out the deal embedded as RelativeDeal.
                    dpOrder = result;
                    setupViewByOrder(dpOrder);
                    dpDeal = dpOrder.getObject("RelativeDeal");
                    if (dpDeal != null) {
                        setupView(dpDeal);
                    }
                    orderReqest = null;
                } else if (request == getDeliveryRequest) {
                    getDeliveryRequest = null;
                    DPObject deliverylist = (DPObject) response.result();
                    if (deliverylist.getArray("List") != null && deliverylist.getArray("List").length > 0) {
                        // Addresses are appended to the list and the first one is preselected as
                        // the shipping address.
                        this.deliveryList.addAll(Arrays.asList(deliverylist.getArray("List")));
                        setupAddressView(deliverylist.getArray("List")[0]);
                    }
                } else if (request == cancelOrderReqest) {
                    cancelOrderReqest = null;
                    Toast.makeText(CreateOrderActivity.this, result.getString("Content"), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else if (request == dealRequest) {
                    dealRequest = null;
                    // The fetched deal replaces the intent's copy, and its first delivery type
                    // becomes the default selection.
                    dpDeal = (DPObject) response.result();
                    dpDeliveryTypePair = dpDeal.getArray("DeliveryType")[0];
                    deliveryTypeView.setText(dpDeliveryTypePair.getString("Name"));
                }
            } catch (Exception e) {
                Log.e(TAG, e.getLocalizedMessage());
                if (request == createOrderRequest) {
                    createOrderRequest = null;
                } else if (request == submitLotteryRequest) {
                    submitLotteryRequest = null;
                } else if (request == orderReqest) {
                    orderReqest = null;
                }
            }
        }
    }

    /**
     * Clears the matching request field so the call can be retried. A message with flag 1 shows an
     * uncancelable dialog whose OK opens the home screen; any other flag shows a toast.
     */
    @Override
    public void onRequestFailed(MApiRequest request, MApiResponse response) {

        if (request == createOrderRequest) {
            createOrderRequest = null;
        } else if (request == submitLotteryRequest) {
            submitLotteryRequest = null;
        } else if (getDeliveryRequest == request) {
            getDeliveryRequest = null;
        } else if (orderReqest == request) {
            orderReqest = null;
        } else if (cancelOrderReqest == request) {
            cancelOrderReqest = null;
        } else if (dealRequest == request) {
            dealRequest = null;
        }
        dismissProgressDialog();

        SimpleMsg simpleMsg = response.message();
        errorMsg = simpleMsg.content();
        if (simpleMsg.flag() == 1) {
            new AlertDialog.Builder(this).setTitle(simpleMsg.title()).setMessage(simpleMsg.content())
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://home"));
                            startActivity(intent);
                        }
                    }).setCancelable(false).show();
        } else {
            Toast.makeText(CreateOrderActivity.this.getApplicationContext(), errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A cancelled progress dialog aborts pending calls. Aborting the order fetch also closes the
     * screen, because nothing usable has been loaded yet.
     */
    @Override
    protected void onProgressDialogCancel() {
        if (orderReqest != null) {
            mapiService().abort(orderReqest, this, true);
            orderReqest = null;
            finish();
        }

        if (createOrderRequest != null) {
            mapiService().abort(createOrderRequest, this, true);
            createOrderRequest = null;
        }
        if (submitLotteryRequest != null) {
            mapiService().abort(submitLotteryRequest, this, true);
            submitLotteryRequest = null;
        }
        if (cancelOrderReqest != null) {
            mapiService().abort(cancelOrderReqest, this, true);
            cancelOrderReqest = null;
        }
        if (getDeliveryRequest != null) {
            mapiService().abort(getDeliveryRequest, this, true);
            getDeliveryRequest = null;
        }

    }

    /**
     * The switch shows or hides the invoice-title field and its divider; createOrder reads that
     * field either way.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            receiptView.setVisibility(View.VISIBLE);
            findViewById(R.id.edit_receipt_divider).setVisibility(View.VISIBLE);
        } else {
            receiptView.setVisibility(View.GONE);
            findViewById(R.id.edit_receipt_divider).setVisibility(View.GONE);
        }
    }

    /**
     * Stores the newly bound phone for createOrder and masks 11-digit numbers, for example
     * "12345678901" shows as "123****8901"; other lengths are shown as given.
     */
    @Override
    public void onBind(String targetPhone) {
        if (!TextUtils.isEmpty(targetPhone)) {
            this.bindPhoneNo = targetPhone;
            if (targetPhone.length() == 11) {
                bindPhoneView.setText(targetPhone.substring(0, 3) + "****" + targetPhone.substring(7));
            } else {
                bindPhoneView.setText(targetPhone);
            }
        }
    }

    @Override
    public void onBindCancel() {
    }

    /**
     * The dialog is created only on the first call, so its item names and the array its listener
     * indexes come from that first call's argument.
     */
    private void showDeliveryListDialog(final DPObject[] dpDeliveryTypePairs) {
        if (dpDeliveryTypePairs != null) {
            final String[] arrName = new String[dpDeliveryTypePairs.length];
            for (int i = 0; i < dpDeliveryTypePairs.length; i++) {
                arrName[i] = dpDeliveryTypePairs[i].getString("Name");
            }

            if (dialog == null) {
                dialog = new AlertDialog.Builder(CreateOrderActivity.this).setTitle("请选择您配送的时间").setItems(arrName, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deliveryTypeView.setText(dpDeliveryTypePairs[which].getString("Name"));
                        dpDeliveryTypePair = dpDeliveryTypePairs[which];
                    }
                }).create();
            }

            // Dismissing before show() keeps a second tap from stacking the same dialog.
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog.show();
        }
    }

    /**
     * The fragment's list becomes the new address list, since it may have been edited; a null
     * selection clears the address fields.
     */
    @Override
    public void onDeliveryListFragmentDismissed(DPObject selectedDelivery, List<DPObject> deliveries) {
        this.deliveryList.clear();
        this.deliveryList.addAll(deliveries);
        setupAddressView(selectedDelivery);
    }

    /**
     * Replaces any dialog already showing with an uncancelable one: "取消订单" runs the caller's
     * listener and "返回" only closes the dialog.
     */
    @Override
    public void showAlertDialog(String message, DialogInterface.OnClickListener onPositiveButtonClickListener) {

        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setCancelable(false).setPositiveButton("取消订单", onPositiveButtonClickListener)
                .setNegativeButton("返回", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog = builder.create();
        alertDialog.show();
    }

}
