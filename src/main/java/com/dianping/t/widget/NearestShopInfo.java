/*
 * Shows one shop tied to a deal or coupon: its name, ShopPower value, address and distance from
 * the user, plus tappable entries that dial the shop, open its detail page or list all branches.
 * The constructor inflates the layout, onFinishInflate binds the child views, and setDealShop then
 * fills them and stores the nested shop object. setDistanceText, onClick and phone all read that
 * stored shop. Distances are rounded to 10 m and turned into labels by getDistanceText. Dialing
 * goes through getFullPhoneNum, which may add the city area code or split off an extension that is
 * shown in a toast.
 */
package com.dianping.t.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.content.CityUtils;
import com.dianping.model.City;
import com.dianping.model.GPSCoordinate;
import com.dianping.t.R;
import com.dianping.t.util.CollectionUtils;

public class NearestShopInfo extends FrameLayout implements View.OnClickListener {
	/**
	 * Nested "Shop" object taken from dpDealShop; it stays null until setDealShop finds one, and
	 * onClick ignores clicks while it is null.
	 */
	private DPObject dpShop;
	private DPObject dpDealShop;
	private TextView shopNameTextView;
	private TextView shopAddressTextView;
	private TextView shopDistanceTextView;
	private ShopPower shopPower;
	private View shopDescTextView;
	private View shopPhoneView;

	private Context mContext;

	private View allShopView;

	/**
	 * Comma-separated shop id string, passed unchanged into the all-branches URI.
	 */
	private String shopIds;
	/**
	 * Numbers from the shop's "PhoneNos"; one entry dials directly, several open a chooser dialog.
	 */
	private String[] phoneNos;
	/**
	 * Picks which statistics event names onClick reports.
	 */
	private boolean isFromDeal;
	private TextView shopNumTextView;
	/**
	 * Multiplier applied to the computed distance; a value of 0 or below makes setDistanceText
	 * hide the distance.
	 */
	private static double DISTANCE_FACTOR = 1;

	/**
	 * Deal id sent along with the branch list URI.
	 */
	private int dealid;

    public NearestShopInfo(Context context) {
        this(context, null);
    }

    public NearestShopInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        // Inflating with this as root attaches the layout's children directly under this
        // FrameLayout.
        inflate(context, R.layout.nearest_shop_info, this);
    }
    
    /**
     * Also looked up lazily by setTitleVisibility if it is still null.
     */
    private View titleText;

    @Override
    protected void onFinishInflate() {
    	super.onFinishInflate();
        shopDescTextView = findViewById(R.id.shop_desc);
        shopNameTextView = (TextView) findViewById(R.id.shop_name);
        shopAddressTextView = (TextView) findViewById(R.id.shop_address);
        shopDistanceTextView = (TextView) findViewById(R.id.shop_distance);
        shopPower = (ShopPower) findViewById(R.id.shop_power);
        shopPhoneView = findViewById(R.id.shop_phone);
        shopPhoneView.setOnClickListener(this);
        allShopView = findViewById(R.id.all_shop);
        allShopView.setOnClickListener(this);
        shopNumTextView = (TextView) findViewById(R.id.shop_num);
        titleText = findViewById(R.id.shop_item_title_text);
        
        findViewById(R.id.shop_info_layer).setOnClickListener(this);
    }
    
    public void setShopIds(String shopIds) {
    	// Null or empty input is ignored, which leaves the previous ids and the all-branches entry
    	// unchanged. For "1,2,3" the count is 3, so the entry is shown with that number; a single
    	// id hides it.
    	if(!TextUtils.isEmpty(shopIds)) {
    		this.shopIds = shopIds;
    		int shopNum = CollectionUtils.str2Array(shopIds, ",").length;
    		if(shopNum <= 1) {
    			allShopView.setVisibility(View.GONE);
    		} else {
    			allShopView.setVisibility(View.VISIBLE);
    			shopNumTextView.setText("查看全部" + shopNum + "家分店");
    		}
    	}
    }
    
    /** A used coupon's shop: its phone entry is hidden, as there is nothing left to book. */
    public void setUsed(boolean used) {
        if (used) {
            shopPhoneView.setVisibility(View.GONE);
            findViewById(R.id.shop_phone_divider).setVisibility(View.GONE);
        }
    }

    public void setDealid(int dealid) {
		this.dealid = dealid;
	}

	/**
	 * Overload that keeps the phone entry allowed; it is still hidden if the shop has no phone
	 * numbers.
	 */
	public boolean setDealShop(DPObject dpDealShop, double curLat, double curLng, boolean isFromDeal) {
		return setDealShop(dpDealShop, curLat, curLng, isFromDeal, true);
	}
	
    /**
     * Returns true only when both the deal-shop object and its nested "Shop" are present. A null
     * argument changes nothing, while a deal shop without "Shop" still replaces dpDealShop and
     * leaves dpShop null. The phone entry and its divider are only ever hidden here, so a hidden
     * state carries over to later calls.
     */
    public boolean setDealShop(DPObject dpDealShop, double curLat, double curLng, boolean isFromDeal, boolean showPhone) {
    	boolean result = false;
        if(dpDealShop != null) {
        	this.dpDealShop = dpDealShop;
            dpShop = dpDealShop.getObject("Shop");
            if (dpShop != null) {
            	if(!showPhone) {
            		shopPhoneView.setVisibility(View.GONE);
            		findViewById(R.id.shop_phone_divider).setVisibility(View.GONE);
            	}
            	
            	this.isFromDeal = isFromDeal;
            	
            	phoneNos = dpShop.getStringArray("PhoneNos");
            	if(phoneNos == null || phoneNos.length == 0) {
            		shopPhoneView.setVisibility(View.GONE);
            	}
                // The IsNearest flag is read from the deal shop, not the shop, and decides whether
                // the description view appears.
                if(this.dpDealShop.getBoolean("IsNearest")) {
                	shopDescTextView.setVisibility(View.VISIBLE);
                } else {
                	shopDescTextView.setVisibility(View.GONE);
                }
                
                String branchName = dpShop.getString("BranchName");
                // The view shows the branch name alone when present, else the shop name.
                if(!TextUtils.isEmpty(branchName)) {
                	shopNameTextView.setText(branchName);
                } else {
                	shopNameTextView.setText(dpShop.getString("Name"));
                }
                
                shopPower.setPower(dpShop.getInt("ShopPower"));
                // Must follow the dpShop assignment above, since setDistanceText reads the shop's
                // coordinates.
                setDistanceText(curLat, curLng);
                shopAddressTextView.setText(dpShop.getString("Address"));
                // A cross road, when present, is added in parentheses after the address text.
                if(!TextUtils.isEmpty(dpShop.getString("CrossRoad"))) {
                	shopAddressTextView.append("(" + dpShop.getString("CrossRoad") + ")");
                }
                
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Requires dpShop to be set. The distance is made INVISIBLE, keeping its space, when the
     * factor is not positive, when either user coordinate is exactly 0, when the shop has no
     * coordinates, or when the distance is NaN or not positive.
     */
    public void setDistanceText(double curLat, double curLng) {
    	double dist = 0;
		String distanceText = null;
		if(DISTANCE_FACTOR <= 0 || curLat == 0 || curLng == 0 || (dpShop.getDouble("Latitude") == 0 && dpShop.getDouble("Longitude") == 0)) {
		} else {
			 GPSCoordinate mygps = new GPSCoordinate(curLat, curLng);
			 GPSCoordinate shopgps = new GPSCoordinate(dpShop.getDouble("Latitude"), dpShop.getDouble("Longitude"));
			 dist = mygps.distanceTo(shopgps) * DISTANCE_FACTOR;
		     if(!Double.isNaN(dist) && dist > 0) {  
		    	 // Rounds to the nearest 10 m. For 1234.4 m, round(123.44)=123, giving 1230, which
		    	 // shows as "1.2km"; for 95 m, round(9.5)=10, giving 100, which shows as "<100m".
		    	 int dist10m = (int)Math.round(dist / 10) * 10;  // 四舍五入
		    	 distanceText = getDistanceText(dist10m);
			 }
		}
		if(TextUtils.isEmpty(distanceText)) {
			shopDistanceTextView.setVisibility(View.INVISIBLE);
	    } else {
	    	shopDistanceTextView.setVisibility(View.VISIBLE);
	    	shopDistanceTextView.setText(distanceText);
	    }
    }
    
    /**
     * Maps metres to a label: up to 100 gives "<100m", 101 to 999 stays in metres, 1000 to 9999
     * gets one truncated decimal in km, 10000 to 99999 gives whole km (23450 gives "23km"), and
     * anything larger gives ">100km". Returns an empty string when the shop has no coordinates,
     * which the caller treats as hidden.
     */
    private String getDistanceText(long dist) {
    	String distanceText = "";
    	if(dpShop.getDouble("Latitude") == 0 && dpShop.getDouble("Longitude") == 0) {
    	} else if(dist <= 100) {
    		 distanceText = "<100m";
		 } else if(dist < 1000) {
		     distanceText = dist + "m";
		 } else if(dist < 10000) {
		     // Whole hundreds of metres: 1250 gives 12, printed as 12/10 and 12%10, i.e. "1.2km";
		     // the second decimal is dropped, not rounded.
		     long distx = dist / 100; 
		     distanceText = (distx / 10) + "." + (distx % 10) + "km";  // 只保留1位小数
		 } else if(dist < 100000){
			 distanceText = (dist / 1000) + "km";
		 } else {
			 distanceText = ">100km";
		 }
    	return distanceText;
    }

	@Override
    public void onClick(View v) {
    	// Every branch below reads the shop, so clicks do nothing until setDealShop has supplied
    	// one.
    	if(dpShop == null) {
			return;
		}
    	if(v.getId() == R.id.shop_phone) {
        	if(phoneNos == null || phoneNos.length == 0) {
        	} else if(phoneNos.length == 1) {
                phone(dpShop, phoneNos[0]);
        	} else {
        		// Each dialog row shows a prefix plus the number at that position; picking a row
        		// dials the raw number from phoneNos, not the displayed text.
        		new AlertDialog.Builder(mContext).setTitle("联系商户").setAdapter(new ArrayAdapter<String>(
        				mContext, R.layout.simple_list_item_1, android.R.id.text1, phoneNos) { 
        			@Override
        			public String getItem(int position) {
        				return "拨打电话：" + phoneNos[position];
        			}
        		}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						phone(dpShop, phoneNos[which]);
					}
				}).show();
        	}
        	// The event is recorded whenever numbers exist, even if the dialog is dismissed
        	// without dialing.
        	if(phoneNos == null || phoneNos.length == 0) {
        	} else {
        		if(isFromDeal) {
        			DPApplication.instance().statisticsEvent("tuan", "tuan_deal_shoptel", dpShop.getInt("ID") + "|" + dpShop.getString("Name"), 0);
        		} else {
        			DPApplication.instance().statisticsEvent("tuan", "tuan_mycoupon_shoptel", dpShop.getInt("ID") + "|" + dpShop.getString("Name"), 0);
        		}
        	}
        } else if(v.getId() == R.id.shop_info_layer) {
        	// Opens the shop detail page through the dptuan scheme, using the shop's ID.
        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://shopinfo?shopId=" + dpShop.getInt("ID")));
			mContext.startActivity(intent);
				if(isFromDeal) {
					DPApplication.instance().statisticsEvent("tuan", "tuan_deal_bestshop", "shopid", dpShop.getInt("ID"));
				} else {
					DPApplication.instance().statisticsEvent("tuan", "tuan_mycoupon_bestshop", "shopid", dpShop.getInt("ID"));
				}
        } else if(v.getId() == R.id.all_shop) {
        	Intent intent = new Intent(Intent.ACTION_VIEW);
			// Passes the stored id string and the deal id to the branch list page.
			intent.setData(Uri.parse("dptuan://shopidlist?ids=" + shopIds + "&dealid=" + dealid));
			mContext.startActivity(intent);
			DPApplication.instance().statisticsEvent("tuan", "tuan_deal_shoplist", "", 0);
        }
    }
   
    /**
     * Returns false for a null or empty number, or when the dialer cannot start (a toast is shown
     * instead); returns true once the dial intent is sent. The area code comes from the app's
     * current city, or from the shop's own city when its CityID differs. If that city is null,
     * getFullPhoneNum adds no prefix.
     */
    private boolean phone(DPObject shop, String phoneNo) {
    	boolean result = false;
    	if(phoneNo == null || phoneNo.length() == 0) {
    		return result;
    	}
    	City shopCity = DPApplication.instance().city();
        if(shop.getInt("CityID") != DPApplication.instance().cityId()) {
        	shopCity = CityUtils.getCityById(shop.getInt("CityID"));
        }
        Intent dialIntent = new Intent(Intent.ACTION_DIAL);
        try {
            // ACTION_DIAL opens the dialer with the number filled in; it does not place the call.
            dialIntent.setData(Uri.parse("tel:" + getFullPhoneNum(shopCity, phoneNo)));
            mContext.startActivity(dialIntent);
            result = true;
        } catch (Exception e) {
            Toast.makeText(getContext(), "无法启动拨号程序", Toast.LENGTH_SHORT).show();
        }
        return result;
    }
    
 // 获取完整电话号码
    public String getFullPhoneNum(City city, String phoneNo) {
        // Adds the city area code only to numbers longer than 6 characters that are neither 11
        // characters starting with 1 nor start with 400 or 800. With area code "021", "12345678"
        // becomes "02112345678". A number such as "4001234567-89" is cut to "4001234567", and "89"
        // is shown in a toast as the extension.
        String phone = phoneNo;
        boolean createPhone = true;
        // Throws if phoneNo is null; phone() filters null and empty input before calling here.
        if (phone.length() <= 6) {
            createPhone = false;
        } else if (phone.length() == 11 && phone.startsWith("1")) {
            createPhone = false;
        } else if(phone.startsWith("400") || phone.startsWith("800")){
            createPhone = false; 
            String extNo = "";
            if(phoneNo.contains("-")) {
            	int SeparatIndex = phoneNo.indexOf("-");
            	phone = phoneNo.substring(0, SeparatIndex);
            	extNo = phoneNo.substring(SeparatIndex + 1);
            }
            showExtNoToast(extNo); // toast提示
        }
        StringBuilder sb = new StringBuilder()
                .append((createPhone && city != null && !TextUtils.isEmpty(city.areaCode()))
                        ? city.areaCode() : "").append(phone);
        return sb.toString();
    }
    
    /**
     * Does nothing for an empty extension. The message text is enlarged only when the toast's
     * default view is a LinearLayout whose first child is a TextView; otherwise the toast shows
     * unchanged.
     */
    private void showExtNoToast(String extNo) {
    	if(!TextUtils.isEmpty(extNo)) {
    		Toast toast = Toast.makeText(getContext(), "拨打电话的时候请手动加拨分机号" + extNo + "哦", Toast.LENGTH_LONG);
    		toast.setGravity(Gravity.CENTER, 0, 0);
    		if(toast.getView() instanceof LinearLayout) {
				LinearLayout tView = (LinearLayout) toast.getView();
				if(tView.getChildAt(0) instanceof TextView) {
					((TextView)tView.getChildAt(0)).setTextSize(TypedValue.COMPLEX_UNIT_PX , getResources().getDimension(R.dimen.text_large));
				}
    		}
    		toast.show();
    	}
    }
   
	public void setTitleVisibility(int visibility) {
		// Looks the title up again if onFinishInflate has not bound it yet.
		if(titleText == null) {
			titleText = findViewById(R.id.shop_item_title_text);
		}
		titleText.setVisibility(visibility);
	}
}
