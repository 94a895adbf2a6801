/*
 * Renders one movie ticket order as a list row. setMovieTicket copies the order's movie, cinema,
 * show time and seat count into the views, then reads three status codes to show at most one of
 * five status layers. For an unpaid order that has not yet expired, a main-thread Handler counts
 * down once a second. When the countdown runs out, or when the order is already past expiry at
 * bind time, a TICKET_ORDER_CHANGE broadcast carrying the order is sent. The pay button starts the
 * payment screen from the bound order, so setMovieTicket must be called before any click.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.t.R;
import com.dianping.util.DateUtil;
import com.dianping.utils.DateUtils;
import com.dianping.widget.NetworkImageView;
import com.dianping.movie.constant.MovieConstant;

public class MovieTicketItem extends LinearLayout implements View.OnClickListener {
    /**
     * The order last passed to setMovieTicket; both the timer's expiry broadcast and onClick read
     * it, so it is null until the first bind.
     */
    private DPObject dpMovieTicketOrder;
    private NetworkImageView iconImg;
    private TextView title;
    private TextView shopName;
    private TextView showTime;
    private LinearLayout layer_ticketToBeUsed_orderUnpaid;
    private LinearLayout layer_ticketToBeUsed_orderPaid_buyticketSucc;
    private LinearLayout layer_ticketToBeUsed_orderPaid_buyticketTicketIn;
    private LinearLayout layer_ticketToBeUsed_orderPaid_buyticketFail;
    private LinearLayout layer_ticketClosed;
    private Button payNow;
    private TextView remainingTime;
    private ImageView arrowImg;
    /**
     * Message code for the countdown; setMovieTicket removes pending messages with this code
     * before rebinding, so a reused row never runs two timers.
     */
    private final int MSG_TIMER_TICK = 1;

    public MovieTicketItem(Context context) {
        this(context, null);
    }

    public MovieTicketItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    // timer
    private long remainTime;
    private boolean timerPaused;
    /**
     * Each tick lowers remainTime by exactly 1000 instead of re-reading the clock, and reposts
     * itself while time is left. For example, 2500 ms left becomes 1500 and shows 剩余0分1秒, then 500
     * shows 剩余0分0秒, and the next tick goes to -500 and closes the row.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_TIMER_TICK:
                    remainTime -= 1000;
                    if (remainTime > 0) {
                        remainingTime.setText("剩余" + formateRemainTime(remainTime));
                        mHandler.sendEmptyMessageDelayed(MSG_TIMER_TICK, 1000);
                    } else {
                        // 关闭
                        layer_ticketToBeUsed_orderUnpaid.setVisibility(View.GONE);
                        layer_ticketToBeUsed_orderPaid_buyticketSucc.setVisibility(View.GONE);
                        layer_ticketToBeUsed_orderPaid_buyticketTicketIn.setVisibility(View.GONE);
                        layer_ticketToBeUsed_orderPaid_buyticketFail.setVisibility(View.GONE);
                        layer_ticketClosed.setVisibility(View.VISIBLE);
                        // Dropping any queued tick here keeps the countdown from continuing after
                        // the row has switched to the closed layer.
                        mHandler.removeMessages(MSG_TIMER_TICK);
                        // The broadcast carries the whole bound order as its "order" extra;
                        // setMovieTicket sends the same action when an order is already expired at
                        // bind time.
                        Intent it = new Intent("com.dianping.movie.TICKET_ORDER_CHANGE");
                        it.putExtra("order", dpMovieTicketOrder);
                        getContext().sendBroadcast(it);
                    }
                    break;

                default:
                    break;
            }

            super.handleMessage(msg);
        }

    };

    /**
     * Inflates movie_ticket_item into this layout and caches its child views; this runs from the
     * constructor, so every view field is set before setMovieTicket can be called.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.movie_ticket_item, this, true);
        iconImg = (NetworkImageView) findViewById(R.id.icon_img);
        title = (TextView) findViewById(R.id.title);
        shopName = (TextView) findViewById(R.id.shop_name);
        showTime = (TextView) findViewById(R.id.show_time);
        layer_ticketToBeUsed_orderUnpaid = (LinearLayout) findViewById(R.id.layer_ticketToBeUsed_orderUnpaid);
        layer_ticketToBeUsed_orderPaid_buyticketSucc = (LinearLayout) findViewById(R.id.layer_ticketToBeUsed_orderPaid_buyticketSucc);
        layer_ticketToBeUsed_orderPaid_buyticketTicketIn = (LinearLayout) findViewById(R.id.layer_ticketToBeUsed_orderPaid_buyticketTicketIn);
        layer_ticketToBeUsed_orderPaid_buyticketFail = (LinearLayout) findViewById(R.id.layer_ticketToBeUsed_orderPaid_buyticketFail);
        layer_ticketClosed = (LinearLayout) findViewById(R.id.layer_ticketClosed);
        payNow = (Button) findViewById(R.id.pay_now);
        // Only the pay button routes to onClick; the row itself registers no click listener.
        payNow.setOnClickListener(this);
        remainingTime = (TextView) findViewById(R.id.remaining_time);
        arrowImg = (ImageView) findViewById(R.id.arrow);
    }

    /**
     * Binds an order and resets the row; Movie, MovieShow, SeatNameList and the status fields are
     * used without null checks, so the order must carry all of them.
     */
    public void setMovieTicket(DPObject movieTicketOrder) {
        dpMovieTicketOrder = movieTicketOrder;

        DPObject movie = movieTicketOrder.getObject("Movie");
        DPObject movieShow = movieTicketOrder.getObject("MovieShow");
        String[] seats = movieTicketOrder.getStringArray("SeatNameList");

        iconImg.setImage(movie.getString("Image"));
        // The title is the movie name plus the seat count, e.g. three seat names give "Name: 3张".
        title.setText(movie.getString("Name") + ": " + seats.length + "张");
        shopName.setText(movieTicketOrder.getString("ShopName"));
        // The show time is always formatted in the GMT+8 zone, whatever the device's zone is.
        showTime.setText(DateUtils.formatDate2TimeZone(movieShow.getTime("ShowTime"), "MM月dd日(E) HH:mm", "GMT+8"));

        int ticketStatus = movieTicketOrder.getInt("TicketStatus");
        int orderStatus = movieTicketOrder.getInt("OrderStatus");
        int buyTicketStatus = movieTicketOrder.getInt("BuyTicketStatus");

        // Every timer and layer is reset first, so a row rebound from an earlier order keeps no
        // stale countdown or visible layer; the branches below then turn on at most one layer.
        mHandler.removeMessages(MSG_TIMER_TICK);
        timerPaused = false;
        arrowImg.setVisibility(View.GONE);
        layer_ticketToBeUsed_orderUnpaid.setVisibility(View.GONE);
        layer_ticketToBeUsed_orderPaid_buyticketSucc.setVisibility(View.GONE);
        layer_ticketToBeUsed_orderPaid_buyticketTicketIn.setVisibility(View.GONE);
        layer_ticketToBeUsed_orderPaid_buyticketFail.setVisibility(View.GONE);
        layer_ticketClosed.setVisibility(View.GONE);
        // Status combinations not matched below, such as ticketStatus 1 with an unlisted
        // orderStatus, leave every layer and the arrow hidden.
        if (ticketStatus == MovieConstant.TICKETSTATUS_TOBEUSED) {
            if (orderStatus == MovieConstant.ORDERSTATUS_UNPAID) {

                layer_ticketToBeUsed_orderUnpaid.setVisibility(View.VISIBLE);

                long expireTime = movieTicketOrder.getTime("ExpireDate");
                long curTime = DateUtil.currentTimeMillis();
                // An expiry equal to now still counts as live: remainTime becomes 0, the text
                // shows only 剩余 because formateRemainTime returns an empty string for 0, and the
                // first tick takes it below zero and closes the row.
                if (expireTime >= curTime) {
                    remainTime = expireTime - curTime;
                    remainingTime.setText("剩余" + formateRemainTime(remainTime));
                    mHandler.sendEmptyMessageDelayed(MSG_TIMER_TICK, 1000);
                } else {
                    // 关闭
                    Intent it = new Intent("com.dianping.movie.TICKET_ORDER_CHANGE");
                    // When the order is already past expiry at bind time, no countdown starts and
                    // the order is broadcast at once, and the row shows the closed layer.
                    layer_ticketToBeUsed_orderUnpaid.setVisibility(View.GONE);
                    layer_ticketClosed.setVisibility(View.VISIBLE);
                    remainingTime.setText("");
                    it.putExtra("order", movieTicketOrder);
                    getContext().sendBroadcast(it);
                }

            } else if (orderStatus == MovieConstant.ORDERSTATUS_PAID) {
                if (buyTicketStatus == MovieConstant.BUYTICKETSTATUS_SUCC) {

                    // 出票成功
                    arrowImg.setVisibility(View.VISIBLE);
                    layer_ticketToBeUsed_orderPaid_buyticketSucc.setVisibility(View.VISIBLE);

                } else if (buyTicketStatus == MovieConstant.BUYTICKETSTATUS_TICKETIN) {

                    // 正在出票
                    arrowImg.setVisibility(View.VISIBLE);
                    layer_ticketToBeUsed_orderPaid_buyticketTicketIn.setVisibility(View.VISIBLE);

                } else if (buyTicketStatus == MovieConstant.BUYTICKETSTATUS_FAIL) {

                    // 出票失败
                    arrowImg.setVisibility(View.VISIBLE);
                    layer_ticketToBeUsed_orderPaid_buyticketFail.setVisibility(View.VISIBLE);

                }
            }

        } else if (ticketStatus == MovieConstant.TICKETSTATUS_CLOSED) {

            // 已关闭
            arrowImg.setVisibility(View.VISIBLE);
            layer_ticketClosed.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Converts milliseconds to whole minutes and seconds, truncating any partial second, e.g.
     * 125900 gives 2分5秒; zero or negative input returns an empty string.
     */
    private String formateRemainTime(long remainTime) {
        String s = "";
        if (remainTime > 0) {
            long m = remainTime / 1000 / 60;
            long sec = remainTime / 1000 % 60;
            s = m + "分" + sec + "秒";
        }

        return s;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (timerPaused) {
            timerPaused = false;
            remainTime = dpMovieTicketOrder.getTime("ExpireDate") - DateUtil.currentTimeMillis();
            remainingTime.setText("剩余" + formateRemainTime(remainTime));
            mHandler.sendEmptyMessageDelayed(MSG_TIMER_TICK, 1000);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mHandler.hasMessages(MSG_TIMER_TICK)) {
            mHandler.removeMessages(MSG_TIMER_TICK);
            timerPaused = true;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View view) {
        // Builds a payorder view intent from the bound order. It carries the PayProduct object,
        // the ID as a string under "orderid", the success and failure callback URIs, and a
        // payextra Bundle that repeats ShopID and ID as ints.
        if (view.getId() == R.id.pay_now) {
            DPObject payProduct = dpMovieTicketOrder.getObject("PayProduct");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://payorder"));
            intent.putExtra("payproduct", payProduct);
            intent.putExtra("orderid", dpMovieTicketOrder.getInt("ID") + "");
            intent.putExtra("callbackurl", "dptuan://purchasemovieticketresult");
            intent.putExtra("callbackfailurl", "dptuan://home");
            Bundle bundle = new Bundle();
            bundle.putInt("shopid", dpMovieTicketOrder.getInt("ShopID"));
            bundle.putInt("orderid", dpMovieTicketOrder.getInt("ID"));
            intent.putExtra("payextra", bundle);
            getContext().startActivity(intent);
            // The click event is logged after the activity start has been requested.
            DPApplication.instance().statisticsEvent("movie5", "movie5_ticket_paynow", "", 0);
        }
    }

}
