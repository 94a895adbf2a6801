/*
 * Drives the shop-photo and dish-photo screens through Robolectric, starting from a shop's info
 * page and from a deal's detail page. Each next screen is opened with follow() on the intent the
 * previous one started, and settle() runs after every action so the server's replies land before
 * the assertions. The grid and fling helpers reach into the gallery's pager fragments and simulate
 * a horizontal swipe; listOf, rows and all come from ShopsTest. One test turns off images on
 * mobile networks and sets a null active network to reach the text-only dish fragment.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static com.dianping.t.ui.activity.ShopsTest.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;

import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.ui.fragment.DishTextFragment;
import com.dianping.t.ui.fragment.ShopPhotoGalleryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A shop's photo gallery and a photo's detail, dish photos, and the deal's image gallery. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class PhotosTest {
	/**
	 * Finds the pager fragment for a tab by the tag FragmentPagerAdapter gives its fragments
	 * ("android:switcher:" + pager id + ":" + position). It then builds the last item's view, as a
	 * scroll to the end would, and settles so any load this triggers finishes before the count is
	 * read.
	 */
	private static GridView grid(ShopPhotoGalleryActivity gallery, int tab) {
		Fragment f = gallery.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
		assertTrue(f instanceof ShopPhotoGalleryFragment);
		GridView g = (GridView) f.getView();
		g.getAdapter().getView(g.getAdapter().getCount() - 1, null, g);
		settle();
		return g;
	}

	@Test
	public void aShopsPhotosAreShownByKindAndOneInDetail() throws Exception {
		ShopInfoActivity shop = open("dptuan://shopinfo?shopId=1010");
		tap(listOf(shop).getAdapter().getView(0, null, listOf(shop)).findViewById(android.R.id.icon));
		ShopPhotoGalleryActivity gallery = follow();
		// For shop 1010 the server's data is expected to give 7 photos on the first tab and 4 on
		// the second, which is reached by tapping its tab view.
		assertEquals(7, grid(gallery, 0).getCount());
		tap(gallery.mTabHost.getTabWidget().getChildTabViewAt(1));
		GridView dishes = grid(gallery, 1);
		assertEquals(4, dishes.getCount());

		// The clicked position, 2, is the index the detail pager is expected to open on; the view
		// argument is passed as null.
		dishes.performItemClick(null, 2, 2);
		ShopPhotoDetailActivity detail = follow();
		ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
		assertEquals(2, pager.getCurrentItem());
		// A second settle lets the pager's pages fill in before their texts are gathered.
		settle();
		String texts = all(pager);
		assertTrue(texts, texts.contains("手切鲜羊肉") && texts.contains("老王") && texts.contains("价格：￥48"));
		// Exactly one fetch of 703.jpg is expected across the grid and detail screens together.
		assertEquals(1, DebugTuanApplication.server().calls("703.jpg"));
	}

	/**
	 * Sends a down, a midway move and an up, 10 ms apart, along y = 100. For example, a swipe from
	 * 300 to 50 passes through x = 175. A fromX larger than toX swipes left, and the test expects
	 * that to move to the next photo; the reverse goes back.
	 */
	private static void fling(View v, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
		settle();
	}

	@Test
	public void aDishsPhotosAreFlippedThrough() throws Exception {
		ShopInfoActivity shop = open("dptuan://shopinfo?shopId=1010");
		// Row 1 of the shop's list opens the dish section in place rather than in a new activity,
		// so the grid is read from the same activity after settling.
		listOf(shop).performItemClick(listOf(shop).getAdapter().getView(1, null, listOf(shop)), 1, 1);
		settle();
		GridView dishes = (GridView) shop.findViewById(R.id.gallery_gridview);
		String texts = rows(dishes);
		assertTrue(texts, texts.contains("羔羊肉卷") && texts.contains("蔬菜拼盘"));
		dishes.performItemClick(dishes.getAdapter().getView(0, null, dishes), 0, 0);
		ShowDishPhotoActivity photos = follow();
		View flipper = photos.findViewById(android.R.id.content);
		assertTrue(all(flipper), all(flipper).contains("吃货阿飞"));
		// The test expects a second left swipe past the last photo to leave that photo shown, and
		// a right swipe to return to the first.
		fling(flipper, 300, 50);
		assertTrue(all(flipper), all(flipper).contains("小鹿"));
		fling(flipper, 300, 50);
		assertTrue(all(flipper).contains("小鹿"));
		fling(flipper, 50, 300);
		assertTrue(all(flipper).contains("吃货阿飞"));
	}

	@Test
	public void withoutImagesOnTheMobileNetworkDishesAreText() throws Exception {
		// commit() writes synchronously, so the preference is set before the shop opens. Together
		// with no active network, this is what leads to the text-only DishTextFragment instead of
		// the grid.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.dianping.t", Context.MODE_PRIVATE).edit().putBoolean("show_image_in_mobile_network", false).commit();
		org.robolectric.Shadows.shadowOf(((android.net.ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService("connectivity")))
				.setActiveNetworkInfo(null);
		ShopInfoActivity shop = open("dptuan://shopinfo?shopId=1010");
		listOf(shop).performItemClick(listOf(shop).getAdapter().getView(1, null, listOf(shop)), 1, 1);
		settle();
		// The dish section puts a fragment into android.R.id.content, so the fragment's type shows
		// which mode was chosen.
		Fragment f = shop.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertTrue(f instanceof DishTextFragment);
		assertTrue(all(f.getView()), all(f.getView()).contains("羔羊肉卷  320人推荐"));
	}

	@Test
	public void aDealsDetailImageOpensTheGallery() throws Exception {
		DealDetailInfoActivity deal = open("dptuan://tuandeal?id=101");
		// Item 2 of the deal's detail list holds the link to more about the deal; the page it
		// opens is a fragment in android.R.id.content.
		tap(DealDetailTest.item(deal, 2).findViewById(R.id.more_about_deal));
		android.widget.ListView more = (android.widget.ListView) deal.getSupportFragmentManager().findFragmentById(android.R.id.content).getView()
				.findViewById(android.R.id.list);
		// Each row is built through the adapter rather than read from laid-out children, and every
		// row that has an icon is tapped; follow() then opens the gallery that a tap started.
		for (int i = 0; i < more.getCount(); i++) {
			View row = more.getAdapter().getView(i, null, more);
			if (row.findViewById(android.R.id.icon) != null)
				tap(row.findViewById(android.R.id.icon));
		}
		TuanGalleryActivity gallery = follow();
		// With the deal's single image, the gallery's counter is expected to read 1/1.
		assertTrue(texts(gallery), texts(gallery).contains("1/1"));
	}
}
