/*
 * Shows a list of shops as pins on a Google map, together with the device's position, and opens a
 * shop's details when its info tip is tapped. onCreate builds five overlays and passes the
 * intent's shop list to refreshMapLayout. That method fills parallel arrays via getShopData, marks
 * shops stacked on one point via fetchSomeShop, adds the pins and zooms to their bounding box. A
 * tap on a shop pin in OverItemT clears the other overlays, then adds a text tip
 * (TipItemizedOverlay) and a red focus pin (FouceItemizedOverlay); a tap on the position pin adds
 * a LocationTipItemizedOverlay tip. The inner classes read the activity's fields, so shopList and
 * the arrays must be filled before any pin is tapped.
 */
package com.dianping.t.ui.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dianping.app.DPApplication;
import com.dianping.archive.ArchiveException;
import com.dianping.archive.DPObject;
import com.dianping.model.Location;
import com.dianping.t.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class ShopShowInGoogleMapActivity extends MapActivity implements View.OnClickListener {
	
	private static final int PAGENUM = 10;	//每页条数
	private int currentPage = 0;			//当前页
	/**
	 * Shops whose exact latitude and longitude match another shop's, filled by fetchSomeShop;
	 * TipItemizedOverlay uses it to step through stacked shops on repeated taps.
	 */
	private ArrayList<DPObject> someLatLntShopList = new ArrayList<DPObject>();
	
	int cityId = 0;
	int shopId = 0;
	int categoryId = 0;
	int regionId = 0;
	int shopSize = 0;
	int range = 0;
	/**
	 * Bounding box of the shops with a position, in microdegrees, ordered min latitude, max
	 * latitude, min longitude, max longitude, as returned by getShopData.
	 */
	int[] zoomToSpan;
	/**
	 * The arrays below run parallel to shopList, index for index, and are rebuilt by each
	 * getShopData call.
	 */
	int[] shopIdList;
	String[] addressList;
	double[] latitudeList;
	double[] longitudeList;
	String[] shopNameList;
	
	MapView mMapView;
	MapController mMapController;
	/**
	 * Static so that OverItemT.onTap can tell the shop-pin instance from the position-pin instance
	 * by comparing its own drawable to these two fields.
	 */
	static Drawable marker;
	Drawable focusMarker;
	OverItemT mOverItemT;
	OverItemT myLocationItem;
	GeoPoint point;
	ProgressDialog progressDialog;

	LocationTipItemizedOverlay mLocationTipItemizedOverlay;
	
	boolean setZoomSpan;

	String keyword; // 搜索关键字
	String fid;
	String action;

	static Drawable myLocation;
	boolean flag = false;
	boolean end;
	ArrayList<DPObject> shopList = new ArrayList<DPObject>();
	TipItemizedOverlay mTipItemizedOverlay;
	FouceItemizedOverlay mFouceItemizedOverlay;
	Drawable mTipBackground;
    DPObject dpCategory;
	double lat = 0.0d;
	double lng = 0.0d;
	private Location location;
	
	private String queryid;
	
	private TextView titleTextView;
	
	private TextView txtShopNums;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Must run before any findViewById call, because it picks which layout becomes the content
		// view.
		setupView();
		
		// The selected layout may not contain this view, in which case txtShopNums is null.
		txtShopNums = (TextView)(findViewById(android.R.id.text1));

		Intent intent = getIntent();
		cityId = intent.getIntExtra("cityId", 0);
		shopId = intent.getIntExtra("shopId", 0);
		categoryId = intent.getIntExtra("categoryId", 0);
		regionId = intent.getIntExtra("regionId", 0);
		range = intent.getIntExtra("region", 0);
		keyword = intent.getStringExtra("keyword");
		fid = intent.getStringExtra("fid");
		action = intent.getStringExtra("action");
		mMapView = (MapView) findViewById(R.id.shop_show_googlemap_view);
		mMapView.setBuiltInZoomControls(false);
		mMapController = mMapView.getController();

		// The location is decoded here for centring. If decoding throws, location stays null and
		// the map is not centred.
		DPObject objectLocation = DPApplication.instance().locationService().location();
		if (null != objectLocation) {
			try {
				location = objectLocation.decodeToObject(Location.DECODER);
			} catch (ArchiveException e) {
				e.printStackTrace();
			}
			if (location != null) {
				// GeoPoint takes integer microdegrees, so degrees are scaled by 1E6 and truncated,
				// e.g. 31.2304567 becomes 31230456.
				point = new GeoPoint((int) (location.offsetLatitude() * 1E6), (int) (location.offsetLongitude() * 1E6));
				mMapController.setCenter(point);
			}
		}
		// Starts three levels below the maximum zoom; refreshMapLayout replaces this with a span
		// fitted to the shops when any have a position.
		mMapController.setZoom(mMapView.getMaxZoomLevel() - 3);

		// Overlays are drawn in the order they are added to the list, so the position pin lies
		// under the shop pins, and the tips and the focus pin are drawn above both.
		myLocation = getResources().getDrawable(R.drawable.current_position);
		myLocation.setBounds(0, 0, myLocation.getIntrinsicWidth(), myLocation.getIntrinsicHeight());
		// Two OverItemT instances share one class; the drawable passed here is what onTap later
		// checks to decide which kind of pin was tapped.
		myLocationItem = new OverItemT(myLocation, this);
		mMapView.getOverlays().add(myLocationItem);

		marker = getResources().getDrawable(R.drawable.pin_green);
		marker.setBounds(0, 0, marker.getIntrinsicWidth(), marker.getIntrinsicHeight());
		mOverItemT = new OverItemT(marker, this);
		mMapView.getOverlays().add(mOverItemT);


		mTipBackground = getResources().getDrawable(R.drawable.tip_pointer_button_top);
		mTipItemizedOverlay = new TipItemizedOverlay(this, mTipBackground);
		mMapView.getOverlays().add(mTipItemizedOverlay);

		mLocationTipItemizedOverlay = new LocationTipItemizedOverlay(this, mTipBackground);
		mMapView.getOverlays().add(mLocationTipItemizedOverlay);
		
		// The position pin is added before the shop list is loaded; refreshMapLayout clears it and
		// adds it again only when the shop list is non-empty.
		if (location != null) {
			myLocationItem.addOverlay(location.offsetLatitude(), location.offsetLongitude());
		}
		
		focusMarker = getResources().getDrawable(R.drawable.pin_red);
		focusMarker.setBounds(0, 0, focusMarker.getIntrinsicWidth(), focusMarker.getIntrinsicHeight());
		mFouceItemizedOverlay = new FouceItemizedOverlay(this, focusMarker);
		mMapView.getOverlays().add(mFouceItemizedOverlay);

		// This local variable hides the field of the same name; refreshMapLayout stores the list
		// into the field.
		ArrayList<DPObject> shopList = getIntent().getParcelableArrayListExtra("shop_list");
		// Without a shop_list extra there is nothing to show, so the activity closes.
		if (null == shopList) {
			finish();
		} else {
			refreshMapLayout(shopList);
		}
	}
	
	/**
	 * Picks the layout from the package signatures: if any signature's hash string equals the
	 * fixed hex value, shop_show_googlemap is used; no signatures, no match or any exception gives
	 * shop_show_googlemap_debug. The title text and back button are wired only if the chosen
	 * layout contains them.
	 */
	public void setupView() {
		boolean isRelease = false;
		try {
			PackageManager pm = this.getPackageManager();
			Signature[] s = pm.getPackageInfo(this.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
			if (s == null || s.length == 0) {
				setContentView(R.layout.shop_show_googlemap_debug);
			} else {
				for (Signature signature : s) {
					// The hash is the Java String hashCode of the signature's character form,
					// written as lowercase hex without leading zeros and compared ignoring case.
					String myHash = Integer.toHexString(signature.toCharsString().hashCode());
					if ("ac6fc3fe".equalsIgnoreCase(myHash)) {
						isRelease = true;
					}
				}
				if (isRelease) {
					setContentView(R.layout.shop_show_googlemap);
				} else {
					setContentView(R.layout.shop_show_googlemap_debug);
				}
			}
		} catch (Exception e) {
			setContentView(R.layout.shop_show_googlemap_debug);
		}
		titleTextView = (TextView) this.findViewById(android.R.id.title);
		if (titleTextView != null) {
			titleTextView.setText(this.getTitle());
		}
		View goBack = this.findViewById(R.id.go_back);
		if (goBack != null) {
			goBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShopShowInGoogleMapActivity.this.finish();
				}
			});
		}
	}

	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * Copies ID, Latitude, Longitude, Name and Address of each shop into the parallel arrays and
	 * sets shopSize as a side effect. It returns the bounding box of shops whose coordinates are
	 * both non-zero, scaled to microdegrees.
	 */
	public int[] getShopData(ArrayList<DPObject> shops) {
		shopSize = shops.size();
		shopIdList = new int[shopSize];
		latitudeList = new double[shopSize];
		longitudeList = new double[shopSize];
		shopNameList = new String[shopSize];
		addressList = new String[shopSize];
		int[] zoomToSpan = { 0, 0, 0, 0 };
		// Starting values: min at 1000 and max at 0, so the first shop with a position replaces
		// all four.
		double tmpmaxlat = 0;
		double tmpminlat = 1000;
		double tmpmaxlng = 0;
		double tmpminlng = 1000;
		for (int i = 0; i < shopSize; i++) {
			DPObject shop = shops.get(i);
			shopIdList[i] = shop.getInt("ID");
			latitudeList[i] = shop.getDouble("Latitude");
			longitudeList[i] = shop.getDouble("Longitude");
			shopNameList[i] = shop.getString("Name");
			addressList[i] = shop.getString("Address");
			// A zero latitude or longitude means no position: the shop stays in the arrays but is
			// left out of the box, and OverItemT and shopIndexOfPin skip it the same way.
			if (shop.getDouble("Latitude") == 0d || shop.getDouble("Longitude") == 0d) {
				continue;
			} else {
				if (tmpminlat > latitudeList[i]) {
					tmpminlat = latitudeList[i];
				}
				if (tmpmaxlat < latitudeList[i]) {
					tmpmaxlat = latitudeList[i];
				}
				if (tmpminlng > longitudeList[i]) {
					tmpminlng = longitudeList[i];
				}
				if (tmpmaxlng < longitudeList[i]) {
					tmpmaxlng = longitudeList[i];
				}
			}
		}
		// If no shop has a position, min latitude stays 1000 and max stays 0, giving 1000000000
		// and 0, so zoomToSpan[0] > zoomToSpan[1] and refreshMapLayout skips zooming.
		zoomToSpan[0] = (int) (tmpminlat * 1E6);
		zoomToSpan[1] = (int) (tmpmaxlat * 1E6);
		zoomToSpan[2] = (int) (tmpminlng * 1E6);
		zoomToSpan[3] = (int) (tmpmaxlng * 1E6);
		return zoomToSpan;
	}


	public void displayToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Draws one info tip above the tapped shop pin: addOverlay measures the shop's lines to size
	 * the tip background, and draw paints the text over it. Tapping the tip opens that shop.
	 */
	class TipItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable marker = null;
		private Rect mTipRect;

		private final static int TITLE_FONT_SIZE = 24;
		private final static int ADDRESS_FONT_SIZE = 20;
		/**
		 * Set in the constructor to four fifths of the screen width, e.g. 384 px on a 480 px wide
		 * display; titles are cut to fit it.
		 */
		private int TIP_MAX_WIDTH;

		private DPObject shopToTip;
		/**
		 * Holds the shop chosen from a stack of shared-coordinate shops, or null when the tapped
		 * shop stands alone.
		 */
		private DPObject _shopToTip;
		/**
		 * One counter shared by all stacks; each stacked tap uses it modulo the stack size and
		 * then increments it.
		 */
		private int _index;
		private Paint mPaint;
		private boolean inTheTip = false;

		private Context context;
		
		private ArrayList<String> mTitles = new ArrayList<String>();

		public TipItemizedOverlay(Context context, Drawable defaultMarker) {
			super(defaultMarker);
			this.context = context;
			marker = defaultMarker;
			TIP_MAX_WIDTH = getWindowManager().getDefaultDisplay().getWidth() * 4/5;
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			// populate must be called even while the list is empty so ItemizedOverlay knows the
			// current item count.
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		private int tipIndex;
		/**
		 * index is the position in shopList of the shop behind the tapped pin.
		 */
		public void addOverlay(OverlayItem overlay, int index) {
			if (overlay != null) {
				tipIndex = index;
				// shopIndexOfPin returns shopSize when the pin has no matching shop, which fails
				// this check so no tip is added.
				if (tipIndex <= shopList.size() - 1 ) {
					shopToTip = shopList.get(tipIndex);
					if (someLatLntShopList.contains(shopToTip)) {
						// Each tap on a shared-coordinate pin advances _index. The shop shown is
						// then taken in turn from the shops in someLatLntShopList at that position.
						ArrayList<DPObject> sameShops = new ArrayList<DPObject>();
						for (DPObject s : someLatLntShopList) {
							if (s.getDouble("Latitude") == shopToTip.getDouble("Latitude")
									&& s.getDouble("Longitude") == shopToTip.getDouble("Longitude")) {
								sameShops.add(s);
							}
						}
						// Example: three shops share a point and _index is 4, so the shop at 4 % 3
						// = 1 in sameShops is shown and _index becomes 5.
						shopToTip = sameShops.get(_index++ % sameShops.size());
						_shopToTip = shopToTip;
					} else {
						_shopToTip = null;
					}
					String line1 = shopToTip.getString("Name");
					String line2_price = shopToTip.getString("PriceText");
					if (line2_price == null) {
						line2_price = "";
					}
					// String concatenation turns a null region or category into the text null, and
					// the space means line3 is never empty, so its height is always counted below.
					String line3 = shopToTip.getString("RegionName")+ " "+ shopToTip.getString("CategoryName");
					ShopPowerOverlay power = new ShopPowerOverlay(context);
					int powerDrawableId = power.getPowerDrawable(shopToTip.getInt("ShopPower"));
					Bitmap bmp = BitmapFactory.decodeResource(getResources(), powerDrawableId);
					Bitmap bmp_go = BitmapFactory.decodeResource(getResources(), R.drawable.go_detail);
					
					mPaint.setTextSize(TITLE_FONT_SIZE);
					String title = line1;
					int len = title.length();
					// Tip height is built as a negative offset above the pin: start at -48, minus
					// 24 for the title, minus 20 for the price row when it has text or a badge,
					// minus 20 for line3, minus 10. With all rows that is -122.
					int tipHeight = -48;
					float realTipWidth = 0.0f;
					float wTitle = mPaint.measureText(title, 0, len);
					if (wTitle <= TIP_MAX_WIDTH) {
						mTitles.add(title);
						tipHeight -= TITLE_FONT_SIZE;
					} else {
						// shorten the title until it fits
						while (wTitle > TIP_MAX_WIDTH) {
							len--;
							title = title.substring(0, len);
							wTitle = mPaint.measureText(title, 0, title.length());
						}
						realTipWidth = Math.max(realTipWidth, wTitle);
						mTitles.add(title);
						tipHeight -= TITLE_FONT_SIZE;
						len = title.length();
						wTitle = mPaint.measureText(title, 0, len);
					}

					mPaint.setTextSize(ADDRESS_FONT_SIZE);
					len = line2_price.length();
					float wLine2;
					if (bmp == null) {
						wLine2 = mPaint.measureText(line2_price, 0, len) + 10;
					} else {
						// The price row also holds the power badge, so its width is the text width
						// plus the badge width plus a 10 px gap.
						wLine2 = mPaint.measureText(line2_price, 0, len)+ bmp.getWidth() + 10;
					}
					if (line2_price != null && line2_price.length() > 0
							|| bmp != null)
						tipHeight -= ADDRESS_FONT_SIZE;
					mPaint.setTextSize(ADDRESS_FONT_SIZE);
					len = line3.length();
					float wLine3 = mPaint.measureText(line3, 0, len);
					if (line3 != null && line3.length() > 0)
						tipHeight -= ADDRESS_FONT_SIZE;
					tipHeight -= 10;

					float realTipWidth2;
					if (wTitle < wLine2) {
						realTipWidth2 = wLine2;
					} else {
						realTipWidth2 = wTitle;
					}

					if (realTipWidth2 < wLine3) {
						realTipWidth2 = wLine3;
					}

					// Width is the widest of the title, price row and line3, plus the go_detail
					// arrow and 12 px, with 50 px as the floor. A 200 px line and a 20 px arrow
					// give 232.
					int tipWidth = (int) (realTipWidth2 + bmp_go.getWidth()) + 12;
					if (tipWidth < 50) {
						tipWidth = 50;
					}
					// The rectangle is placed relative to the pin point: horizontally centred with
					// extra margin on the left, its bottom 62 px above the point. For tipHeight
					// -122 the top is -122 - 24 - 38 = -184.
					mTipRect = new Rect(-tipWidth / 2 - 10, tipHeight - TITLE_FONT_SIZE - 38, tipWidth / 2 + 6, -62);
					// All tips share this one drawable, so its bounds are reset on every add and
					// the latest tip's size applies.
					marker.setBounds(mTipRect);
					// Only the pin point is kept from the tapped item; the text drawn later comes
					// from shopToTip, not from the item's title.
					OverlayItem newMarker = new OverlayItem(overlay.getPoint(), "", "");
					newMarker.setMarker(marker);
					mOverlays.add(newMarker);
					populate();
				}
				
			}
		}
		
		/**
		 * index here is the position within this overlay, which holds one tip at a time: the tip
		 * opens the shop it shows.
		 */
		public boolean onTap(int index) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://shopinfo"));
			intent.putExtra("shop", shopToTip);
			context.startActivity(intent);
			DPApplication.instance().statisticsEvent("shoplist", "shoplist_map_shopinfo", "", 0);
			return true;
		}

		/**
		 * Empties the tip and resets focus; setLastFocusedIndex(-1) is needed so ItemizedOverlay
		 * holds no index into the now-empty list.
		 */
		public void clean() {
			mOverlays.clear();
			mTitles.clear();
			setLastFocusedIndex(-1);
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Nothing is drawn until a pin has been tapped, so shopToTip may be unset before this
			// point.
			if (size() == 0) {
				return;
			}
			Projection projection = mapView.getProjection();
			for (OverlayItem marker : mOverlays) {
				try {
					String line1 = shopToTip.getString("Name");
					String line2 = shopToTip.getString("PriceText");
					String line3 = shopToTip.getString("RegionName") + " " + shopToTip.getString("CategoryName");
					Point point = projection.toPixels(marker.getPoint(), null);
					Rect tipBounds = marker.getMarker(0).getBounds();
					// drawAt draws the tip background, whose bounds set in addOverlay already
					// place it above the point. The text then starts 10 px inside its left edge
					// and 8 px below its top.
					drawAt(canvas, marker.getMarker(inTheTip ? 1 : 0), point.x, point.y, false);
					point.x += tipBounds.left + 10;
					point.y += tipBounds.top + 8;
					mPaint.setTextSize(TITLE_FONT_SIZE);
					mPaint.setColor(Color.BLACK);
					point.y += TITLE_FONT_SIZE;
					canvas.drawText(line1, point.x, point.y, mPaint);

					ShopPowerOverlay power = new ShopPowerOverlay(context);
					int powerDrawableId = power.getPowerDrawable(shopToTip.getInt("ShopPower"));
					Bitmap bmp_power = BitmapFactory.decodeResource(getResources(), powerDrawableId);
					// When getPowerDrawable returns -1 no badge is drawn and the price and line3
					// rows simply stack, each ADDRESS_FONT_SIZE + 4 = 24 px lower.
					if (powerDrawableId != -1) {
						point.y += 8;
						canvas.drawBitmap(bmp_power, point.x, point.y, mPaint);

						if (line2 != null && !"".equals(line2)) {
							// With a badge, the price text sits to its right; line3 then moves
							// back to the left edge and 26 px down.
							point.x += bmp_power.getWidth() + 10;
							point.y += 19;
							mPaint.setTextSize(ADDRESS_FONT_SIZE);
							mPaint.setColor(Color.GRAY);
							canvas.drawText(line2, point.x, point.y, mPaint);

							if (line3 != null && !"".equals(line3)) {
								point.x -= bmp_power.getWidth() + 10;
								point.y += 26;
								mPaint.setTextSize(ADDRESS_FONT_SIZE);
								mPaint.setColor(Color.GRAY);
								canvas.drawText(line3, point.x, point.y, mPaint);
							}
						} else {
							if (line3 != null && !"".equals(line3)) {
								point.y += 45;
								mPaint.setTextSize(ADDRESS_FONT_SIZE);
								mPaint.setColor(Color.GRAY);
								canvas.drawText(line3, point.x, point.y, mPaint);
							}
						}
					} else {
						if (line2 != null && !"".equals(line2)) {
							point.y += ADDRESS_FONT_SIZE + 4;
							mPaint.setTextSize(ADDRESS_FONT_SIZE);
							mPaint.setColor(Color.GRAY);
							canvas.drawText(line2, point.x, point.y, mPaint);
						}
						if (line3 != null && !"".equals(line3)) {
							point.y += ADDRESS_FONT_SIZE + 4;
							mPaint.setTextSize(ADDRESS_FONT_SIZE);
							mPaint.setColor(Color.GRAY);
							canvas.drawText(line3, point.x, point.y, mPaint);
						}
					}
					Bitmap bmp_go = BitmapFactory.decodeResource(getResources(), R.drawable.go_detail);
					// The arrow's x is derived from the tip's right bound relative to the current
					// text position, and its y places it about halfway up the tip height.
					float x = point.x + Math.abs(tipBounds.right - 6) * 2 - bmp_go.getWidth() - 2;
					float y = point.y - Math.abs(tipBounds.top - tipBounds.bottom) / 2 + 5;
					canvas.drawBitmap(bmp_go, x, y, mPaint);
					// Only the first marker is drawn; an exception while drawing one skips to the
					// next.
					return;
				} catch (Exception e) {
					continue;
				}
			}
		}
		
		public OverlayItem getCurrentMarker() {
			if (size() > 0) {
				try {
					return mOverlays.get(0);
				} catch (Exception e) {
					return null;
				}
			}
			return null;
		}
		
		public int getTipIndex() {
			return tipIndex;
		}
	}


	/**
	 * Info tip for the position pin. addOverlay wraps the title into lines stored in mTitles and
	 * cuts the snippet with an ellipsis; draw prints the lines inside a background sized to them.
	 */
	class LocationTipItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
		private Drawable marker = null;
		private Rect mTipRect;
		private boolean inTheTip = false;
		private ArrayList<String> mTitles = new ArrayList<String>();
		private Paint callPaint;

		private final static int TITLE_FONT_SIZE = 24;
		private final static int ADDRESS_FONT_SIZE = 18;
		private final static int TIP_MAX_WIDTH = 500;

		private Paint mPaint;

		public LocationTipItemizedOverlay(Context context, Drawable defaultMarker) {
			super(defaultMarker);
			marker = defaultMarker;
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			populate();

			// callPaint is set up with a fill style and colour here.
			callPaint = new Paint();
			callPaint.setStyle(Paint.Style.FILL);
			callPaint.setColor(Color.parseColor("#FEE68D"));
		}

		@Override
		protected OverlayItem createItem(int i) {
			return mOverlays.get(i);
		}

		@Override
		public int size() {
			return mOverlays.size();
		}

		public void addOverlay(OverlayItem overlay) {
			if (overlay != null) {
				inTheTip = false;

				float wTitle = 0.0f;
				String title = overlay.getTitle();
				mPaint.setTextSize(TITLE_FONT_SIZE);
				int len = title.length();
				int tipHeight = -48;
				float realTipWidth;
				wTitle = mPaint.measureText(title, 0, len);
				realTipWidth = wTitle;
				if (wTitle <= TIP_MAX_WIDTH) {
					mTitles.add(title);
					tipHeight -= TITLE_FONT_SIZE;
				} else {
					realTipWidth = 0.0f;
					// temp holds the text not yet placed on a line. Each time a shortened prefix
					// fits, it becomes a line and is removed from temp; the loop then measures the
					// remainder and stops once it fits, so a long title becomes as many lines as
					// needed.
					String temp = title;
					while (wTitle > TIP_MAX_WIDTH) {
						len--;
						title = title.substring(0, len);
						wTitle = mPaint.measureText(title, 0, title.length());
						if (wTitle <= TIP_MAX_WIDTH) {
							realTipWidth = Math.max(realTipWidth, wTitle);
							mTitles.add(title);
							tipHeight -= TITLE_FONT_SIZE;

							temp = temp.substring(title.length());
							title = temp;
							len = title.length();
							wTitle = mPaint.measureText(title, 0, len);
							if (wTitle <= TIP_MAX_WIDTH) {
								realTipWidth = Math.max(realTipWidth, wTitle);
								mTitles.add(title);
								tipHeight -= TITLE_FONT_SIZE;
								break;
							}
						}
					}
				}

				// The snippet is trimmed before measuring. If it is too wide, it is shortened one
				// character at a time with "..." appended until it fits within 500 px.
				String snippet = overlay.getSnippet();
				float wSnippet = 0.0f;
				if (snippet != null) {
					mPaint.setTextSize(ADDRESS_FONT_SIZE);
					snippet = snippet.trim();
					len = snippet.length();
					wSnippet = mPaint.measureText(snippet, 0, len);
					String temp = overlay.getSnippet();
					while (wSnippet > TIP_MAX_WIDTH) {
						len--;
						snippet = temp.substring(0, len) + "...";
						wSnippet = mPaint.measureText(snippet, 0, snippet.length());
					}
				}

				if (snippet != null && snippet.length() > 0) {
					tipHeight -= ADDRESS_FONT_SIZE;
				}
				
				float realTipWidth2;
				if (realTipWidth > wSnippet) {
					realTipWidth2 = realTipWidth;
				} else {
					realTipWidth2 = wSnippet;
				}
				int tipWidth = (int) realTipWidth2 + 12;
				if (tipWidth < 50) {
					tipWidth = 50;
				}
				// Same layout as the shop tip, but with its bottom 44 px above the point and 20 px
				// less top margin; tipHeight already includes 24 px for each title line.
				mTipRect = new Rect(-tipWidth / 2 - 10, tipHeight - TITLE_FONT_SIZE - 20, tipWidth / 2 + 6, -44);
				marker.setBounds(mTipRect);
				
				// The stored item keeps the last title line and the cut snippet, but draw prints
				// the title from mTitles.
				OverlayItem newMarker = new OverlayItem(overlay.getPoint(), title, snippet);
				newMarker.setMarker(marker);
				mOverlays.add(newMarker);
				populate();
			}
		}

		public void clean() {
			mOverlays.clear();
			mTitles.clear();
			setLastFocusedIndex(-1);
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			if (size() == 0) {
				return;
			}
			Projection projection = mapView.getProjection();
			for (OverlayItem marker : mOverlays) {
				try {
					String snippet = marker.getSnippet();
					Point point = projection.toPixels(marker.getPoint(), null);
					Rect tipBounds = marker.getMarker(0).getBounds();
					drawAt(canvas, marker.getMarker(inTheTip ? 1 : 0), point.x, point.y, false);
					point.x += tipBounds.left + 10;
					point.y += tipBounds.top + 8;
					mPaint.setTextSize(TITLE_FONT_SIZE);
					mPaint.setColor(Color.BLACK);
					// Each stored title line moves down one 24 px row before it is drawn, then the
					// snippet takes one more row in grey.
					int titleCount = mTitles.size();
					for (int i = 0; i < titleCount; i++) {
						point.y += TITLE_FONT_SIZE;
						canvas.drawText(mTitles.get(i), point.x, point.y, mPaint);
					}

					if (snippet != null && !"".equals(snippet)) {
						point.y += TITLE_FONT_SIZE;
						mPaint.setTextSize(ADDRESS_FONT_SIZE);
						mPaint.setColor(Color.GRAY);
						canvas.drawText(snippet, point.x, point.y, mPaint);
					}
					return;
				} catch (Exception e) {
					continue;
				}
			}
		}
	}

	@Override
	public void onClick(View view) {
	}

	/**
	 * Maps a pin index in mOverItemT back to its position in shopList by counting only shops with
	 * both coordinates non-zero, which is the same skip rule addOverlays uses. Example: shops
	 * A(0,0), B, C with positions give pin 0 → 1 and pin 1 → 2; a pin past the end gives shopSize.
	 */
	private int shopIndexOfPin(int pin) {
		for (int i = 0; i < shopSize; i++) {
			if (latitudeList[i] == 0d || longitudeList[i] == 0d) {
				continue;
			}
			if (pin-- == 0) {
				return i;
			}
		}
		return shopSize;
	}

	/**
	 * Red pin drawn over the tapped shop pin; it holds at most the one item added by
	 * OverItemT.onTap, since that method clears it first.
	 */
	class FouceItemizedOverlay extends ItemizedOverlay<OverlayItem> {
		private ArrayList<OverlayItem> overlays = new ArrayList<OverlayItem>();

		Context context;

		Drawable marker;

		public FouceItemizedOverlay(Context context, Drawable marker) {
			super(marker);
			this.context = context;
			this.marker = marker;
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return overlays.get(i);
		}

		@Override
		public int size() {
			return overlays.size();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Projection projection = mapView.getProjection();
			for (int i = size() - 1; i >= 0; i--) {
				try {
					OverlayItem overLayItem = getItem(i);
					Point point = projection.toPixels(overLayItem.getPoint(), null);
		            // draw text
		            Paint paintText = new Paint();
		            paintText.setColor(Color.BLACK);
		            paintText.setTextSize(15);
		            // Each item gets an empty string 25 px above its point; the pin itself is
		            // drawn by super.draw below.
		            canvas.drawText("", point.x, point.y - 25, paintText);
		        	continue;
				} catch (Exception e) {
					continue;
				}
			}
			super.draw(canvas, mapView, shadow);
			// boundCenterBottom moves the drawable's bounds so its bottom centre sits on the
			// point; here it only affects later draws.
			boundCenterBottom(marker);
			populate();
		}

		public void addOverlay(OverlayItem overlay) {
			if (overlay != null) {
				OverlayItem newMarker = new OverlayItem(overlay.getPoint(), overlay.getTitle(), overlay.getSnippet());
				newMarker.setMarker(marker);
				overlays.add(newMarker);
				populate();
			}
		}

		public void clean() {
			overlays.clear();
			setLastFocusedIndex(-1);
			populate();
		}
	}

	/**
	 * Collects every shop that shares exact coordinates with a later shop, so that tapping a
	 * stacked pin can cycle through them. Pairs where either shop lacks a position are skipped.
	 */
	private void fetchSomeShop(DPObject[] list) {
		for (int i = 0; i < list.length; i++) {
			DPObject shop1 = list[i];
			for (int j = i + 1; j < list.length; j++) {
				DPObject shop2 = list[j];
				if (shop1.getDouble("Latitude") == 0d || shop1.getDouble("Longitude") == 0d
						|| shop2.getDouble("Latitude") == 0d || shop2.getDouble("Longitude") == 0d) {
					continue;
				} else if (shop1.getDouble("Latitude") == shop2.getDouble("Latitude") && shop1.getDouble("Longitude") == shop2.getDouble("Longitude")) {
					if (!someLatLntShopList.contains(shop1)) {
						someLatLntShopList.add(shop1);
					}
					if (!someLatLntShopList.contains(shop2)) {
						someLatLntShopList.add(shop2);
					}
				}						
			}
		}
	}
	
	/**
	 * Dismisses any open progress dialog, stores the list and rebuilds the arrays. Pins, the
	 * position marker and the zoom are only updated when the list is non-empty.
	 */
	private void refreshMapLayout(ArrayList<DPObject> pageShopList) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		shopList = pageShopList;
		zoomToSpan = getShopData(shopList);
		if (shopSize > 0) {
			fetchSomeShop(shopList.toArray(new DPObject[0]));
			// Only shops with both coordinates non-zero become pins, so pin indices can be lower
			// than shop indices; shopIndexOfPin undoes this.
			mOverItemT.addOverlays(shopSize, latitudeList, longitudeList, shopNameList, addressList);

			// Clears the position overlay and every tip before the position is decoded and added
			// again, so repeat calls keep a single position pin.
			myLocationItem.cleanSelf();
			DPObject objectLocation = DPApplication.instance().locationService().location();
			if (null != objectLocation) {
				try {
					location = objectLocation.decodeToObject(Location.DECODER);
				} catch (ArchiveException e) {
					e.printStackTrace();
				}
			}
			// Unlike onCreate, the position pin is added here only when both offset coordinates
			// are above zero.
			if (location != null && location.offsetLatitude() > 0 && location.offsetLongitude() > 0) {
				myLocationItem.addOverlay(
						location.offsetLatitude(), location.offsetLongitude());
			}
			// Example: shops at latitudes 31.20 and 31.24 give 31200000 and 31240000. The span is
			// 40000 microdegrees and the map animates to the midpoint 31220000.
			if (zoomToSpan[0] <= zoomToSpan[1]) {
				int latSpan = zoomToSpan[1] - zoomToSpan[0];
				int lngSpan = zoomToSpan[3] - zoomToSpan[2];
				setZoomSpan = true;
				mMapController.zoomToSpan(latSpan, lngSpan);
				mMapController.animateTo(new GeoPoint((zoomToSpan[0]+zoomToSpan[1])/2, (zoomToSpan[2]+zoomToSpan[3])/2));
			}
		}
	}
	
	/**
	 * Pin layer used for both the shop pins and the position pin; each instance keeps its own item
	 * list. Taps are routed by which drawable the instance was built with.
	 */
	class OverItemT extends ItemizedOverlay<OverlayItem> {
		private List<OverlayItem> GeoList = new ArrayList<OverlayItem>();

		private Drawable marker;

		public OverItemT(Drawable marker, Context context) {
			// boundCenterBottom anchors the default marker so the bottom centre of the pin touches
			// its point.
			super(boundCenterBottom(marker));
			this.marker = marker;
			populate();
		}

		public void addOverlays(int shopSize, double[] latitudeList, double[] longitudeList, String[] shopNameList, String[] addressList) {
			for (int i = 0; i < shopSize; i++) {
				if (latitudeList[i] == 0d || longitudeList[i] == 0d) {
					continue;
				}
				GeoPoint p = new GeoPoint((int) (latitudeList[i] * 1E6), (int) (longitudeList[i] * 1E6));
				OverlayItem shop = new OverlayItem(p, shopNameList[i], addressList[i]);
				GeoList.add(shop);
			}
			populate();
		}

		/**
		 * Besides adding the pin, this passes the item to mLocationTipItemizedOverlay, so the
		 * position tip appears as soon as the position is added.
		 */
		public void addOverlay(double latitude, double longutude) {
			GeoPoint p = new GeoPoint((int) (latitude * 1E6), (int) (longutude * 1E6));
			OverlayItem myLocation = new OverlayItem(p, "我在这里", "");
			GeoList.add(myLocation);
			mLocationTipItemizedOverlay.addOverlay(myLocation);
			populate();
		}

		@Override
		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			Projection projection = mapView.getProjection();
			for (int i = size() - 1; i >= 0; i--) {
				OverlayItem overLayItem = getItem(i);
				Point point = projection.toPixels(overLayItem.getPoint(), null);
	            // draw text
	            Paint paintText = new Paint();
	            paintText.setColor(Color.BLACK);
	            paintText.setTextSize(15);
	            // An empty string is drawn 25 px above each pin before super.draw paints the pins;
	            // shadow is always passed as false, so no shadow pass is drawn.
	            canvas.drawText("", point.x, point.y - 25, paintText);
			}
			super.draw(canvas, mapView, false);
			boundCenterBottom(marker);
			populate();
		}

		@Override
		protected OverlayItem createItem(int i) {
			return GeoList.get(i);
		}

		@Override
		public int size() {
			return GeoList.size();
		}
		
		@Override
		protected boolean onTap(int index) {
			// Compares object identity with the static drawables set in onCreate, which decides
			// whether a shop pin or the position pin was tapped.
			if (marker == ShopShowInGoogleMapActivity.marker) {
				clean(true);
				setFocus(GeoList.get(index));
				// GeoList index is the pin index, which skips shops without a position;
				// shopIndexOfPin turns it into the shopList index the tip needs.
				mTipItemizedOverlay.addOverlay(GeoList.get(index), shopIndexOfPin(index));
				mFouceItemizedOverlay.addOverlay(GeoList.get(index));
				mMapController.animateTo(GeoList.get(index).getPoint());
			} else if (marker == ShopShowInGoogleMapActivity.myLocation) {
				clean(true);
				setFocus(GeoList.get(index));
				mLocationTipItemizedOverlay.addOverlay(GeoList.get(index));
			} else {
				return false;
			}
			return true;
		}
		
        @Override
        public boolean onTap(GeoPoint pt, MapView mapView) {
			// Any tap on the map first removes the focus pin and the position tip but keeps the
			// shop tip. If the tap hits a pin, super.onTap then calls onTap(int), which clears
			// everything and shows the new tip.
			clean(false);
            return super.onTap(pt, mapView);
        }
		
		public void clean(boolean cleanTip) {
			if (cleanTip) {
				mTipItemizedOverlay.clean();
			}
			mFouceItemizedOverlay.clean();
			mLocationTipItemizedOverlay.clean();
		}

		/**
		 * Besides clearing all tips, this removes this instance's own pins and resets focus;
		 * refreshMapLayout calls it on the position-pin instance before adding the position again.
		 */
		public void cleanSelf() {
			clean(true);
			GeoList.clear();
			setLastFocusedIndex(-1);
			populate();
		}
	}
	
}
