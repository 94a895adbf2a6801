/*
 * Opens the city list by its dptuan address, waits for the citygn.bin rows, then checks search
 * filtering and everything a pick changes. After a switch, the test checks CityConfig's listeners,
 * the stored cityid, the current city and the is_city_selected preference that AppStartTest also
 * checks. The list fills and the screen finishes asynchronously, so open() and the finish check
 * poll the main looper with real sleeps.
 */
package com.dianping.t.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.app.CityConfig;
import com.dianping.app.DPApplication;
import com.dianping.content.CityUtils;
import com.dianping.model.City;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The city choice: the list from citygn.bin, search, and the pick that switches the city. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class CityChoiceTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private CityListActivity screen;
	private ListView list;

	private void open() throws InterruptedException {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://citylist"));
		// Checks that the manifest maps the address to this screen before building the screen
		// directly.
		assertEquals(CityListActivity.class.getName(), app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		screen = Robolectric.buildActivity(CityListActivity.class, intent).setup().get();
		list = (ListView) screen.findViewById(android.R.id.list);
		// Up to 1000 rounds of 10 ms, about 10 s, for the list to grow past three rows.
		for (int i = 0; i < 1000 && list.getAdapter().getCount() <= 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** The rows' texts. */
	private List<String> rows() {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
		return rows;
	}

	private void search(String text) {
		((EditText) screen.findViewById(R.id.search_edit)).setText(text);
	}

	private void pick(int row) {
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
	}

	@Test
	public void pickingASearchedCitySwitchesAndSavesIt() throws Exception {
		open();
		List<String> rows = rows();
		assertEquals("GPS定位城市", rows.get(0));
		// Rows 0 and 1 are skipped. Hot cities come before the full list, so several names appear
		// twice.
		assertEquals("[热门城市, 上海, 北京, 广州, 深圳, 杭州, 成都, 全部城市, 北京, 成都, 重庆, 广州, 杭州, 南京, 上海, 深圳, 天津, 武汉]",
				rows.subList(2, rows.size()).toString());
		// City 17 is known to CityUtils although the list does not show it.
		assertEquals("西安", CityUtils.getCityById(17).name());

		search("s");
		// A search replaces the rows with matches only, without the section headers.
		assertEquals("[上海, 深圳, 苏州]", rows().toString());
		search("杭");
		assertEquals("[杭州]", rows().toString());

		final List<String> heard = new ArrayList<String>();
		DPApplication.instance().cityConfig().addListener(new CityConfig.SwitchListener() {
			@Override
			public void onCitySwitched(City from, City to) {
				heard.add(from.name() + ">" + to.name());
			}
		});
		pick(0);
		// The listener hears the switch from the current city to the picked one.
		assertEquals("[上海>杭州]", heard.toString());
		// The screen finishes after the switch asynchronously, so it is polled in the same way as
		// the list in open().
		for (int i = 0; i < 1000 && !screen.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(screen.isFinishing());
		assertEquals("dptuan://home", shadowOf(app).getNextStartedActivity().getDataString());
		assertEquals(3, DPApplication.instance().configService().getRootInt("cityid", 0));
		// A new CityConfig reads the picked city back rather than relying on the shared instance.
		assertEquals("杭州", new CityConfig(app).currentCity().name());
		assertTrue(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).getBoolean("is_city_selected", false));
	}

	@Test
	public void aCityWithoutGroupBuyIsNotChosen() throws Exception {
		open();
		search("西");
		// The matched city has no group buy, so a toast appears and the current city stays at id
		// 1.
		pick(0);
		assertEquals("该城市暂未开通团购", ShadowToast.getTextOfLatestToast());
		assertEquals(1, DPApplication.instance().city().id());
	}
}
