/*
 * Binds one deal to a list row: thumbnail and status badge, short title, subtitle, current and
 * struck-out original price, up to two colored event tags, a sales count or new-deal label,
 * distance from the user, and a checkbox that shows only in edit mode. onFinishInflate looks up
 * the child views and hides the checkbox. setDeal stores the deal and fills everything, and
 * refreshDistance later recomputes only the distance from that stored deal. calculateDistance
 * scales GPSCoordinate.distanceTo by a configured factor, rounds it to 10 m and passes it to
 * getDistanceText for formatting.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.model.GPSCoordinate;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.util.DPUtils;
import com.dianping.widget.ColorBorderTextView;

/**
 * 单个团购项，包括图片、标题、副标题、价格、event、人数, 和CheckBox。
 */
public class DealListItem extends FrameLayout {

    /**
     * Yuan sign put in front of both prices.
     */
    public static final String RMB = "￥";

    private View iconFrame;

    private ImageView statusView;
    private ImageView statusNoPic;
    private NetworkThumbView thumbImage;

    /** title */
    private TextView titleView;

    /** subtitle */
    private TextView subtitleView;

    private TextView priceView;
    private TextView originalPriceView;

    private LinearLayout eventsView;

    /** 正在团购的人数 */
    private TextView newdealView;

    private TextView bottomStatus;
    private RelativeLayout dealinfoRl;

    private TextView distanceView;
    private CheckBox checkBox;

    private TextView saleCountHint;

    /**
     * Last deal given to setDeal. calculateDistance reads its coordinates, and refreshDistance
     * does nothing while it is still null.
     */
    private DPObject dpDeal;

    public DealListItem(Context context) {
        super(context);
    }

    public DealListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DealListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        iconFrame = findViewById(R.id.deal_item_icon_frame);
        statusView = (ImageView) findViewById(R.id.deal_item_status);
        statusNoPic = (ImageView) findViewById(R.id.deal_item_status_nopic);
        thumbImage = (NetworkThumbView) findViewById(R.id.deal_item_icon);
        titleView = (TextView) findViewById(R.id.deal_item_title);
        priceView = (TextView) findViewById(R.id.deal_item_price);
        originalPriceView = (TextView) findViewById(R.id.deal_item_origin_price);
        eventsView = (LinearLayout) findViewById(R.id.deal_item_tags);
        distanceView = (TextView) findViewById(R.id.deal_item_distance);
        checkBox = (CheckBox) findViewById(R.id.deal_item_checkbox);
        subtitleView = (TextView) findViewById(R.id.deal_item_subtitle);
        newdealView = (TextView) findViewById(R.id.deal_item_salecount_text);
        saleCountHint = (TextView) findViewById(R.id.deal_item_salecount_hint);
        dealinfoRl = (RelativeLayout) findViewById(R.id.deal_item_info);
        bottomStatus = (TextView) findViewById(R.id.deal_item_bottom_status);
        // Rows start without the checkbox until a caller turns edit mode on.
        setEditable(false);
    }

    public void setDeal(DPObject deal, double userLat, double userLng, boolean isDisplayImage, int flag) {
        // Stored before calculateDistance runs below, since that method reads the coordinates from
        // this field.
        this.dpDeal = deal;

        String text = deal.getString("ShortTitle");
        titleView.setText(text);

        String dealTitlePrefix = deal.getString("DealTitlePrefix");

        // The prefix is joined to DealTitle with no separator, so a prefix "A" and a title "B"
        // show "AB".
        if (dealTitlePrefix == null || "".equals(dealTitlePrefix)) {
            subtitleView.setText(deal.getString("DealTitle"));
        } else {
            subtitleView.setText(dealTitlePrefix + deal.getString("DealTitle"));
        }

        priceView.setText(RMB + Utils.formatPrice(deal.getDouble("Price")));

        SpannableString ss = new SpannableString(RMB + Utils.formatPrice(deal.getDouble("OriginalPrice")));
        ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        originalPriceView.setText(ss);

        // text is reused for the distance, and the visibility set later in the normal-status
        // branch checks it again.
        text = calculateDistance(userLat, userLng);
        if (!TextUtils.isEmpty(text)) {
            distanceView.setText(text);
            distanceView.setVisibility(View.VISIBLE);
        } else {
            distanceView.setVisibility(View.GONE);
        }

        // 0 means no badge, and setImageResource(0) clears both badge views. DealType 3 is tested
        // before Tag bit 1, so a deal with both gets the lottery badge.
        int statusImageId = 0;
        int dealtype = deal.getInt("DealType");
        int dealStatus = deal.getInt("Status");

        // 目前支持中签
        if (dealtype == 3) {
            statusImageId = R.drawable.deal_list_item_status_lottery;
            // 支持新订单到店类
        } else if ((deal.getInt("Tag") & 1) != 0) {
            statusImageId = R.drawable.deal_list_item_status_reservation;
        }
        statusView.setImageResource(statusImageId);
        statusNoPic.setImageResource(statusImageId);

        // With images, the badge overlays the thumbnail. Without them, the thumbnail frame is
        // hidden and statusNoPic shows the badge instead.
        if (isDisplayImage) {
            iconFrame.setVisibility(View.VISIBLE);
            thumbImage.setImage(deal.getString("Photo"));
            statusView.setVisibility(statusImageId == 0 ? View.GONE : View.VISIBLE);
            statusNoPic.setVisibility(View.GONE);
        } else {
            iconFrame.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
            // Top padding is added only when a status icon exists; otherwise the layout's left padding is restored.
            if (statusImageId != 0) {
                dealinfoRl.setPadding(0, DPUtils.dip2px(getContext(), 15f), 0, 0);
            } else {
                dealinfoRl.setPadding(DPUtils.dip2px(getContext(), 8f), 0, 0, 0);
            }
            statusNoPic.setVisibility(statusImageId == 0 ? View.GONE : View.VISIBLE);
        }

        String bottomStatusString = "";
        // Bit 4 is tested before bit 2, so a status with both shows "已结束". Either label replaces
        // the price, tags, sales count and distance.
        if ((dealStatus & 4) != 0) {
            bottomStatusString = "已结束";
        } else if ((dealStatus & 2) != 0) {
            bottomStatusString = "已售完";
        }

        if (!"".equals(bottomStatusString)) {
            bottomStatus.setText(bottomStatusString);
            bottomStatus.setVisibility(View.VISIBLE);
            priceView.setVisibility(View.GONE);
            originalPriceView.setVisibility(View.GONE);
            eventsView.setVisibility(View.GONE);
            newdealView.setVisibility(View.GONE);
            saleCountHint.setVisibility(View.GONE);
            distanceView.setVisibility(View.GONE);
        } else {
            bottomStatus.setVisibility(View.GONE);
            priceView.setVisibility(View.VISIBLE);
            originalPriceView.setVisibility(View.VISIBLE);
            eventsView.setVisibility(View.VISIBLE);
            newdealView.setVisibility(View.VISIBLE);
            // Distance is shown only if calculateDistance returned text above.
            distanceView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            saleCountHint.setVisibility(View.VISIBLE);
            int leftCount = deal.getInt("Count");

            // Status bit 1 shows the green "今日新单" label. Otherwise a positive Count is shown in
            // gray with its hint, and a zero or negative Count hides both. Each branch sets size,
            // color and visibility itself, so nothing from a previous deal in this row remains.
            if ((dealStatus & 1) != 0) {
                saleCountHint.setVisibility(View.GONE);
                newdealView.setText("今日新单");
                newdealView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_14));
                newdealView.setTextColor(getResources().getColor(R.color.text_color_green));
            } else if (leftCount > 0) {
                saleCountHint.setVisibility(View.VISIBLE);
                newdealView.setVisibility(View.VISIBLE);
                newdealView.setText(String.valueOf(leftCount));
                newdealView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        getResources().getDimensionPixelSize(R.dimen.text_size_12));
                newdealView.setTextColor(getResources().getColor(R.color.text_color_gray));
            } else {
                saleCountHint.setVisibility(View.GONE);
                newdealView.setVisibility(View.GONE);
            }

            DPObject[] eventList = deal.getArray("EventList");
            // When events exist, the old tags are removed and at most two are added, so three
            // events give two tags. The original price is hidden while tags show.
            if (!Utils.isArrayEmpty(eventList)) {
                eventsView.removeAllViews();
                eventsView.setVisibility(View.VISIBLE);
                originalPriceView.setVisibility(View.GONE);
                int len = Math.min(2, eventList.length);
                LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                // The 5 px left margin applies to every tag, including the first. Margins and
                // padding here are raw pixels, not dp.
                lps.setMargins(5, 0, 0, 0);
                for (int i = 0; i < len; i++) {
                    ColorBorderTextView tv = new ColorBorderTextView(getContext());
                    tv.setTextColor(eventList[i].getString("Color"));
                    tv.setBorderColor(eventList[i].getString("Color"));
                    tv.setText(eventList[i].getString("ShortTitle"));
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.text_size_12));
                    tv.setSingleLine();
                    tv.setEllipsize(TextUtils.TruncateAt.END);
                    tv.setPadding(3, 3, 3, 3);
                    eventsView.addView(tv, lps);
                }
            } else {
                eventsView.setVisibility(View.GONE);
                originalPriceView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setEditable(boolean editable) {
        checkBox.setVisibility(editable ? View.VISIBLE : View.GONE);
    }

    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
    }

    /**
     * Lets the caller update only the distance, for example after a new location fix, without
     * binding the whole deal again. It touches just the distance view.
     */
    public void refreshDistance(double userLat, double userLng) {
        if (dpDeal == null) {
            return;
        }

        String text = calculateDistance(userLat, userLng);
        if (!TextUtils.isEmpty(text)) {
            distanceView.setText(text);
            distanceView.setVisibility(View.VISIBLE);
        } else {
            distanceView.setVisibility(View.GONE);
        }
    }

    private String calculateDistance(double userLat, double userLng) {
        String distanceText = null;
        // The factor comes from config, with a default of 1. The test !(distanceFactor <= 0) lets
        // a NaN factor through, but the distance then becomes NaN and is rejected below. Any
        // coordinate that is exactly 0, user or deal, counts as unknown and yields null.
        double distanceFactor = DPApplication.instance().configService().getRootDouble("configDistanceFactor", 1);
        if (!(distanceFactor <= 0) && userLat != 0 && userLng != 0 && //
                dpDeal.getDouble("Latitude") != 0 && dpDeal.getDouble("Longitude") != 0) {
            GPSCoordinate mygps = new GPSCoordinate(userLat, userLng);
            GPSCoordinate shopgps = new GPSCoordinate(dpDeal.getDouble("Latitude"), dpDeal.getDouble("Longitude"));
            double distance = mygps.distanceTo(shopgps) * distanceFactor;
            if (!Double.isNaN(distance) && distance > 0) {
                // Rounds to the nearest 10 m: a scaled distance of 1234.6 gives 123.46, which
                // rounds to 123, so 1230 m.
                int metres = (int) Math.round(distance / 10) * 10;
                distanceText = getDistanceText(metres);
            }
        }

        return distanceText;
    }

    /**
     * 距离文字，<=100m<1km<10km<100km
     */
    private String getDistanceText(long metres) {
        String distanceText = "";
        if (dpDeal.getDouble("Latitude") != 0 || dpDeal.getDouble("Longitude") != 0) {
            // Example: 100 gives "<100m" and 870 gives "870m". 1230 gives 12 hundreds and so
            // "1.2km", with tenths cut rather than rounded, and 45670 gives "45km". 100000 or more
            // leaves the empty string, which makes the caller hide the distance.
            if (metres <= 100) {
                distanceText = "<100m";
            } else if (metres < 1000) {
                distanceText = metres + "m";
            } else if (metres < 10000) {
                long distanceTemp = metres / 100;
                distanceText = (distanceTemp / 10) + "." + (distanceTemp % 10) + "km";
            } else if (metres < 100000) {
                distanceText = metres / 1000 + "km";
            }
        }
        return distanceText;
    }
}
