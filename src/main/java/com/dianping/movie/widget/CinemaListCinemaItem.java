/*
 * Binds one cinema record (a DPObject) into a list row that was inflated from XML, filling the
 * name, flag icons, movie info, a minimum price chosen by filter, up to two discount labels, the
 * region and the distance. onFinishInflate looks up the child views once, so setCinema can only be
 * called after inflation. setCinema stores the record in dpCinema so the three price helpers can
 * read it, and it passes the distance text to showDistanceText. A row may be bound again with new
 * data, so each branch sets both text and visibility instead of relying on layout defaults. Icon
 * widths are measured once and kept in static fields that all rows share.
 */
package com.dianping.movie.widget;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.model.GPSCoordinate;
import com.dianping.t.R;
import com.dianping.t.util.Utils;
import com.dianping.widget.ColorBorderTextView;
import com.dianping.movie.constant.MovieConstant;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 影院列表Item
 */
public class CinemaListCinemaItem extends LinearLayout {


    private final String RMB = "￥";
    private ImageView ivCinemaFlagTuan;
    private ImageView ivCinemaFlagSeat;
    private ImageView ivCinameFootprint;
    private TextView tvCinemaName;
    private TextView tvMovieOnInfo;
    private LinearLayout layerMinPrice;
    private TextView tvMinPriceContent;
    private LinearLayout layerDiscountLabel;
    private TextView tvCinemaRegion;
    private TextView tvCinemaDistance;
    private DPObject dpCinema;
    private Context context;

    /** 缓存的团购标志宽度（含2dp间距） */
    private static int CINEMA_FLAG_TUAN_PADDING = 0;
    /** 缓存的座位标志宽度（含2dp间距） */
    private static int CINEMA_FLAG_SEAT_PADDING = 0;

    public CinemaListCinemaItem(Context context) {
        this(context, null);
    }

    public CinemaListCinemaItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Every view looked up here must exist in the inflated layout, because setCinema uses them
        // without null checks.
        tvCinemaName = (TextView) findViewById(R.id.cinema_name);
        ivCinemaFlagTuan = (ImageView) findViewById(R.id.cinema_flag_tuan);
        ivCinemaFlagSeat = (ImageView) findViewById(R.id.cinema_flag_seat);
        ivCinameFootprint = (ImageView) findViewById(R.id.cinema_footprint);
        tvMovieOnInfo = (TextView) findViewById(R.id.movieon_info);
        layerMinPrice = (LinearLayout) findViewById(R.id.layer_minprice);
        tvMinPriceContent = (TextView) findViewById(R.id.minprice_content);
        layerDiscountLabel = (LinearLayout) findViewById(R.id.layer_discountlabel);

        tvCinemaRegion = (TextView) findViewById(R.id.cinema_region);
        tvCinemaDistance = (TextView) findViewById(R.id.cinema_distance);
    }

    /**
     * 设置影院列表中影院对象
     * 
     * @param dpCinema 影院对象
     * @param myLatitude 用户位置纬度
     * @param myLongitude 用户位置经度
     * @param filterId 影院列表筛选器的同，显示相应的最低价格信息
     */
    public void setCinema(DPObject dpCinema, double myLatitude, double myLongitude, int filterId) {

        this.dpCinema = dpCinema;

        // Shop is used directly, so a record without it fails here and again at each later dpShop
        // call.
        DPObject dpShop = dpCinema.getObject("Shop");
        // INVISIBLE rather than GONE keeps the footprint icon's space reserved whether or not it
        // shows.
        ivCinameFootprint.setVisibility(dpCinema.getBoolean("LastConsumed") ? View.VISIBLE : View.INVISIBLE);

        // Shows the name alone when there is no branch name; otherwise shows "Name(BranchName)",
        // so Name "A" with BranchName "B" gives "A(B)".
        if (TextUtils.isEmpty(dpShop.getString("BranchName"))) {
            tvCinemaName.setText(dpShop.getString("Name"));
        } else {
            tvCinemaName.setText(dpShop.getString("Name") + "(" + dpShop.getString("BranchName") + ")");
        }

        int cinemaNamePadding = 0;
        int cinemaFlagTuanPadding = 0;
        int cinemaFlagSeatPadding = 0;

        boolean shouldShowCinemaFlagTuan = dpCinema.getBoolean("HasDealGroup");
        boolean shouldShowCinemaFlagSeat = dpCinema.getBoolean("HasMovieShow");

        // The zero sentinel means each icon bitmap is decoded only on the first bind in the
        // process; later rows reuse the cached width through the static fields.
        if (CINEMA_FLAG_TUAN_PADDING == 0) {
            CINEMA_FLAG_TUAN_PADDING = BitmapFactory.decodeResource(getResources(), R.drawable.detail_grouponicon)
                    .getWidth();
            // Adds a 2dp gap converted to pixels and truncated; at density 2.0 this adds 4px, so a
            // 30px icon is cached as 34.
            CINEMA_FLAG_TUAN_PADDING += (int) (2.0f * getResources().getDisplayMetrics().density);
        }
        if (CINEMA_FLAG_SEAT_PADDING == 0) {
            CINEMA_FLAG_SEAT_PADDING = BitmapFactory.decodeResource(getResources(), R.drawable.detail_movie_seat)
                    .getWidth();
            CINEMA_FLAG_SEAT_PADDING += (int) (2.0f * getResources().getDisplayMetrics().density);
        }

        // The name's right padding reserves room for every visible icon. For example, with a tuan
        // width of 34 and a seat width of 32, both flags give name padding 66, and the tuan icon
        // gets right padding 32 so it sits clear of the seat icon.
        if (shouldShowCinemaFlagTuan) {
            cinemaNamePadding += CINEMA_FLAG_TUAN_PADDING;
        }

        if (shouldShowCinemaFlagSeat) {
            cinemaNamePadding += CINEMA_FLAG_SEAT_PADDING;
            cinemaFlagTuanPadding += CINEMA_FLAG_SEAT_PADDING;
        }

        // Every padding is recomputed on each bind so values from an earlier record don't carry
        // over; the seat icon's right padding is always set to 0.
        ivCinemaFlagTuan.setPadding(ivCinemaFlagTuan.getPaddingLeft(), ivCinemaFlagTuan.getPaddingTop(),
                cinemaFlagTuanPadding, ivCinemaFlagTuan.getPaddingBottom());
        ivCinemaFlagSeat.setPadding(ivCinemaFlagSeat.getPaddingLeft(), ivCinemaFlagSeat.getPaddingTop(),
                cinemaFlagSeatPadding, ivCinemaFlagSeat.getPaddingBottom());
        tvCinemaName.setPadding(tvCinemaName.getPaddingLeft(), tvCinemaName.getPaddingTop(), cinemaNamePadding,
                tvCinemaName.getPaddingBottom());

        ivCinemaFlagTuan.setVisibility(shouldShowCinemaFlagTuan ? View.VISIBLE : View.GONE);
        ivCinemaFlagSeat.setVisibility(shouldShowCinemaFlagSeat ? View.VISIBLE : View.GONE);

        // Forces a new measure so the changed padding takes effect on a row that is already laid
        // out.
        tvCinemaName.requestLayout();

        String movieOnInfo = dpCinema.getString("Info");
        // An empty or null Info clears text left over from a previous binding.
        if (!TextUtils.isEmpty(movieOnInfo)) {
            tvMovieOnInfo.setText(movieOnInfo);
        } else {
            tvMovieOnInfo.setText("");
        }

        // 0 compares seat and deal prices, 1 uses only the deal price, and 2 uses only the seat
        // price; any other id leaves the price area as the last bind left it.
        switch (filterId) {
            case MovieConstant.FILTERID_ALLCINEMA:
                showAllCinemaMinPrice();
                break;
            case MovieConstant.FILTERID_DEAL:
                showDealMinPrice();
                break;
            case MovieConstant.FILTERID_SEAT:
                showSeatMinPrice();
                break;
            default:
                break;
        }

        // When the array is absent, the label row is only hidden; old label views are removed only
        // when a non-empty list arrives.
        if (dpCinema.getArray("DiscountDescList") != null) {
            ArrayList<DPObject> discountDescList = new ArrayList<DPObject>();
            discountDescList.addAll(Arrays.asList(dpCinema.getArray("DiscountDescList")));
            if (discountDescList != null && discountDescList.size() > 0) {
                LayoutParams lps = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // The margin and the padding below are raw pixels, not dp.
                lps.setMargins(5, 0, 0, 0);
                layerDiscountLabel.removeAllViews();
                // Shows at most the first two entries; entries with an empty Label are skipped but
                // still count toward the two.
                for (int i = 0; i < discountDescList.size() && i < 2; i++) {
                    String discountDescLabel = discountDescList.get(i).getString("Label");
                    if (!TextUtils.isEmpty(discountDescLabel)) {
                        ColorBorderTextView colorBorderTextView = new ColorBorderTextView(context);
                        colorBorderTextView.setTextColor(getResources().getColor(R.color.light_red));
                        colorBorderTextView.setBorderColor(getResources().getColor(R.color.light_red));
                        colorBorderTextView.setText(discountDescLabel);
                        colorBorderTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                                getResources().getDimensionPixelSize(R.dimen.text_size_12));
                        colorBorderTextView.setSingleLine();
                        colorBorderTextView.setEllipsize(TextUtils.TruncateAt.END);
                        colorBorderTextView.setPadding(3, 3, 3, 3);
                        layerDiscountLabel.addView(colorBorderTextView, lps);
                    }
                }
                // The row becomes visible even if every label was empty and no view was added.
                layerDiscountLabel.setVisibility(View.VISIBLE);
            } else {
                layerDiscountLabel.setVisibility(View.GONE);
            }
        } else {
            layerDiscountLabel.setVisibility(View.GONE);
        }

        showDistanceText(dpShop, myLatitude, myLongitude);
        String cinemaRegionName = dpShop.getString("RegionName");
        if (!TextUtils.isEmpty(cinemaRegionName)) {
            tvCinemaRegion.setText(cinemaRegionName);
            tvCinemaRegion.setVisibility(View.VISIBLE);
        } else {
            tvCinemaRegion.setVisibility(View.GONE);
        }

    }

    /** 全部影院模式下的最低价格 */
    private void showAllCinemaMinPrice() {
        // Both prices arrive as strings and are compared numerically, but the original string is
        // shown so its formatting is kept.
        String strSeatMinPrice = dpCinema.getString("MinMovieShowPrice");
        String strDealMinPrice = dpCinema.getString("MinDealGroupPrice");
        // With no price at all, the price layer keeps a fixed 65dp width while invisible, so the
        // row keeps the same slot as rows that show a price.
        if (TextUtils.isEmpty(strSeatMinPrice) && TextUtils.isEmpty(strDealMinPrice)) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.dip2px(getContext(), 65),
                    LayoutParams.WRAP_CONTENT);
            layerMinPrice.setLayoutParams(lp);
            layerMinPrice.setVisibility(View.INVISIBLE);
        } else {
            // MAX_VALUE stands for a missing price, so it loses every comparison and the other
            // price is shown.
            Double dSeatMinPrice = Double.MAX_VALUE;
            Double dDealMinPrice = Double.MAX_VALUE;
            if (!TextUtils.isEmpty(strSeatMinPrice)) {
                // Double.valueOf throws NumberFormatException for a non-numeric string.
                dSeatMinPrice = Double.valueOf(strSeatMinPrice);
            }
            if (!TextUtils.isEmpty(strDealMinPrice)) {
                dDealMinPrice = Double.valueOf(strDealMinPrice);
            }
            // Seat "35" and deal "29.9" give 35 < 29.9 false, so "￥29.9" is shown; on a tie the
            // deal price wins.
            if (dSeatMinPrice < dDealMinPrice) {
                tvMinPriceContent.setText(RMB + strSeatMinPrice);
            } else {
                tvMinPriceContent.setText(RMB + strDealMinPrice);
            }
            // Layout params are replaced on every bind, so a row that was shrunk to the 65dp
            // placeholder grows back to fit its content.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layerMinPrice.setLayoutParams(lp);
            layerMinPrice.setVisibility(View.VISIBLE);
        }
    }

    /** 仅团购模式下的最低价格 */
    private void showDealMinPrice() {
        // Same placeholder rule as the all-cinema mode, but only MinDealGroupPrice is considered.
        String strDealMinPrice = dpCinema.getString("MinDealGroupPrice");
        if (!TextUtils.isEmpty(strDealMinPrice)) {
            tvMinPriceContent.setText(RMB + strDealMinPrice);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layerMinPrice.setLayoutParams(lp);
            layerMinPrice.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.dip2px(getContext(), 65),
                    LayoutParams.WRAP_CONTENT);
            layerMinPrice.setLayoutParams(lp);
            layerMinPrice.setVisibility(View.INVISIBLE);
        }
    }

    /** 仅选座模式下的最低价格 */
    private void showSeatMinPrice() {
        // Mirrors showDealMinPrice using MinMovieShowPrice instead.
        String strSeatMinPrice = dpCinema.getString("MinMovieShowPrice");
        if (!TextUtils.isEmpty(strSeatMinPrice)) {
            tvMinPriceContent.setText(RMB + strSeatMinPrice);

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            layerMinPrice.setLayoutParams(lp);
            layerMinPrice.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Utils.dip2px(getContext(), 65),
                    LayoutParams.WRAP_CONTENT);
            layerMinPrice.setLayoutParams(lp);
            layerMinPrice.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 计算两点之间的距离
     * 
     * @param dpShop 店铺信息
     * @param myLatitude 用户位置纬度
     * @param myLongitude 用户位置经度
     */
    private void showDistanceText(DPObject dpShop, double myLatitude, double myLongitude) {
        double distance;
        int roundedDistance;
        String distanceText = null;
        // A scale factor from remote config, 1.0 by default; a value of zero or less turns
        // distance display off.
        double distanceFactor = DPApplication.instance().configService().getRootDouble("configDistanceFactor", 1.0d);
        // A zero latitude or longitude, for the user or the shop, is treated as unknown, and no
        // distance is shown.
        if (!(distanceFactor <= 0.0d || myLatitude == 0.0d || myLongitude == 0.0d || dpShop
                .getDouble("Latitude") == 0.0d || dpShop.getDouble("Longitude") == 0.0d)) {
            GPSCoordinate mygps, shopgps;
            mygps = new GPSCoordinate(myLatitude, myLongitude);
            shopgps = new GPSCoordinate(dpShop.getDouble("Latitude"), dpShop.getDouble("Longitude"));

            // The straight-line distance is scaled by the configured factor before it is
            // formatted.
            distance = mygps.distanceTo(shopgps) * distanceFactor;
            if (!(Double.isNaN(distance) || distance <= 0.0d)) {
                // Rounds to the nearest 10 metres, so 1234.5 becomes round(123.45)=123, then 1230.
                roundedDistance = (int) Math.round(distance / 10.0d) * 10;
                // Buckets: up to 100 gives "<100m", above 100000 gives ">100km", 10000 and up
                // gives whole km (56790 gives "56km"), under 1000 gives metres (450 gives "450m"),
                // and the rest gives one decimal km.
                if (roundedDistance <= 100) {
                    distanceText = "<100m";
                } else if (roundedDistance > 100000) {
                    distanceText = ">100km";
                } else if (roundedDistance >= 10000) {
                    distanceText = (roundedDistance / 1000) + "km";
                } else if (roundedDistance < 1000) {
                    distanceText = roundedDistance + "m";
                } else {
                    // 1230 becomes 12 hundreds, printed as 12/10 "." 12%10, that is "1.2km"; the
                    // digit is truncated, not rounded.
                    roundedDistance /= 100;
                    distanceText = (roundedDistance / 10) + "." + (roundedDistance % 10) + "km";
                }
            }
        }
        // A skipped or non-positive distance leaves distanceText null, which clears the text and
        // hides the view while keeping its space.
        tvCinemaDistance.setText(distanceText);
        tvCinemaDistance.setVisibility(!TextUtils.isEmpty(distanceText) ? View.VISIBLE : View.INVISIBLE);
    }
}
