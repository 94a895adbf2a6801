/*
 * Follows a deal's shops from the deal page's nearest-shop cell to the shop list, the map and a
 * shop page, and also opens shop pages by id. Texts are gathered with all and rows. These build
 * each adapter row with getView instead of reading laid-out children, so rows that were never laid
 * out are still seen. Map pins are reached through the MapView's overlays. The helper above turns
 * pixel offsets into a GeoPoint, so one tap selects a pin and a second hits its tip.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.archive.DPObject;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.widget.NearestShopInfo;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

/** A deal's shops, their map, and a shop's page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class ShopsTest {
	/** The texts of the visible views under v, laid out or not. */
	static String all(View v) {
		// Walks depth-first: a VISIBLE TextView adds its text and a newline, and a VISIBLE
		// ViewGroup adds its children's texts in order. Anything not VISIBLE ends the walk for
		// that branch, children included.
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() == View.VISIBLE && v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		for (int i = 0; v.getVisibility() == View.VISIBLE && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			sb.append(all(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** The texts of all rows of a list, laid out or not. */
	static String rows(android.widget.AbsListView l) {
		StringBuilder sb = new StringBuilder();
		// Each row is asked from the adapter with no convertView, so the count and texts do not
		// depend on layout; a null row adds nothing.
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			View v = l.getAdapter().getView(i, null, l);
			sb.append(v == null ? "" : all(v));
		}
		return sb.toString();
	}

	@Test
	public void aDealsShopsAreListedPlacedOnTheMapAndOpened() throws Exception {
		DealDetailInfoActivity deal = open("dptuan://tuandeal?id=101");
		// Row 2 is asked for once, the server's answers are allowed to arrive, and the row is
		// asked for again so the nearest-shop view below holds the loaded shop.
		DealDetailTest.item(deal, 2);
		settle();
		NearestShopInfo nearest = (NearestShopInfo) DealDetailTest.item(deal, 2).findViewById(R.id.nearest_shop);
		assertEquals("人民广场店", ((TextView) nearest.findViewById(R.id.shop_name)).getText().toString());
		assertEquals("查看全部3家分店", ((TextView) nearest.findViewById(R.id.shop_num)).getText().toString());

		tap(nearest.findViewById(R.id.all_shop));
		ShopIdListActivity list = follow();
		ListView shops = (ListView) list.findViewById(R.id.shopList);
		String texts = rows(shops);
		// The failure message carries the row texts and the list's address.
		assertEquals(texts + list.getIntent().getDataString(), 3, shops.getCount());
		assertTrue(texts, texts.contains("南京东路店") && texts.contains("徐家汇店"));

		list.onOptionsItemSelected(new RoboMenuItem(R.id.menu_map));
		ShopShowInGoogleMapActivity map = follow();
		// Overlay 1 holds one pin per shop; overlay 2 is the tip, tapped further down.
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.shop_show_googlemap_view)).getOverlays().get(1);
		assertEquals(3, pins.size());
		// E6 values are degrees times a million: 31239000 is 31.239 and 121480000 is 121.48.
		assertEquals(31239000, pins.getItem(1).getPoint().getLatitudeE6());
		assertEquals(121480000, pins.getItem(1).getPoint().getLongitudeE6());
		// The third pin's tip opens the third shop.
		MapView view = (MapView) map.findViewById(R.id.shop_show_googlemap_view);
		GeoPoint third = pins.getItem(2).getPoint();
		// A tap 5 px above the third pin selects it. The tap 80 px above then hits the tip in
		// overlay 2, which starts the shop screen with that shop's DPObject.
		pins.onTap(above(view, third, 5), view);
		view.getOverlays().get(2).onTap(above(view, third, 80), view);
		assertEquals(map.shopList.get(2).getInt("ID"), ((DPObject) started().getParcelableExtra("shop")).getInt("ID"));

		// Position 1 is the second row, and 1011 is passed as the row id.
		shops.performItemClick(null, 1, 1011);
		ShopInfoActivity shop = follow();
		texts = rows(listOf(shop));
		assertTrue(texts, texts.contains("小肥羊(南京东路店)") && texts.contains("南京东路800号") && texts.contains("点评 (共1条)"));
	}

	/** The position px pixels above that one on the map. */
	private static GeoPoint above(MapView v, GeoPoint g, int px) {
		Projection p = v.getProjection();
		// perE6 is pixels per E6 unit of latitude: the screen y of the point minus that of a point
		// one degree (1000000 E6) north, over 1e6. Screen y grows downward, so the difference is
		// positive. At 200 px per degree, perE6 is 0.0002, and 5 px becomes ceil(5 / 0.0002) =
		// 25000 E6 north.
		double perE6 = (p.toPixels(g, null).y - p.toPixels(new GeoPoint(g.getLatitudeE6() + 1000000, g.getLongitudeE6()), null).y) / 1e6;
		return new GeoPoint(g.getLatitudeE6() + (int) Math.ceil(px / perE6), g.getLongitudeE6());
	}

	static ListView listOf(ShopInfoActivity shop) {
		// The page's list is taken as the first child of the content frame, so it depends on
		// nothing being placed before it.
		return (ListView) ((ViewGroup) shop.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The page's first row: the shop's name, address and phone. */
	private static View header(ShopInfoActivity shop) {
		// The row is built through the adapter, so it exists whether or not the list has laid it
		// out.
		return listOf(shop).getAdapter().getView(0, null, listOf(shop));
	}

	@Test
	public void aShopPageByIdShowsItsDealsRecommendedDishesFirstReviewAndExtras() throws Exception {
		ShopInfoActivity shop = open("dptuan://shopinfo?shopId=1010");
		String texts = rows(listOf(shop));
		assertTrue(texts, texts.contains("小肥羊(人民广场店)") && texts.contains("双人火锅套餐") && texts.contains("羔羊肉卷  手切鲜羊肉  虾滑")
				&& texts.contains("点评 (共12条)") && texts.contains("团购很划算") && texts.contains("营业时间：10:00-22:00"));
		// The phone row starts a tel: address made of the shop's number with no separators.
		tap(header(shop).findViewById(R.id.shop_phone_layout));
		assertEquals("tel:02163501234", started().getDataString());
	}

	@Test
	public void aShopsAddressOpensItOnTheMap() throws Exception {
		ShopInfoActivity shop = open("dptuan://shopinfo?shopId=1010");
		tap(header(shop).findViewById(R.id.shop_address_layout));
		ShopShowInGoogleMapActivity map = follow();
		ItemizedOverlay<?> pins = (ItemizedOverlay<?>) ((MapView) map.findViewById(R.id.shop_show_googlemap_view)).getOverlays().get(1);
		// Opened from one shop's address, the map shows just that shop: one pin, and shopList's
		// first entry has ID 1010.
		assertEquals(1, pins.size());
		assertEquals(1010, map.shopList.get(0).getInt("ID"));
	}

	@Test
	public void anUnknownShopGivesTheServersMessage() throws Exception {
		// The server knows no shop 9999, and its error text becomes the toast.
		open("dptuan://shopinfo?shopId=9999");
		assertEquals("提示:该商户不存在", toast());
	}
}
