/*
 * Covers new-deal reminders for a logged-in user against the test server, whose stored reminders
 * reminded() reads back as shop group ids for user 1001. One test chooses shops from a deal's list
 * of TwoLineRadio rows and submits them. It then checks that submitting before the list has loaded
 * keeps the reminders, and that a list longer than one page repeats no shop. Another test walks
 * the settings screen's channel and time radios, then removes a city's shops through a confirming
 * dialog. The last checks that picking SMS without a bound phone sends no config update.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import com.dianping.archive.DPObject;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.DealRoutes;
import com.dianping.t.server.RemindRoutes;
import com.dianping.t.server.Server;
import com.dianping.t.widget.TwoLineRadio;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

/** New-deal reminders: choosing a deal's shops, the channel and time, and removing shops. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class RemindTest {
	/**
	 * This is the same server instance the app uses, so routes edited here are what the screens
	 * load.
	 */
	private final Server server = DebugTuanApplication.server();

	/**
	 * Keeps the server's stored order, so the assertions compare order as well as membership.
	 */
	private List<Integer> reminded() throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (JSONObject r : RemindRoutes.reminds(server, 1001))
			ids.add(r.getInt("ShopGroupID"));
		return ids;
	}

	/**
	 * Scans only laid-out children, so rows scrolled off screen are missed, and it filters out
	 * children of other view types by class.
	 */
	private static List<View> rows(ListView l, Class<?> type) {
		List<View> out = new ArrayList<View>();
		for (int i = 0; i < l.getChildCount(); i++) {
			if (type.isInstance(l.getChildAt(i)))
				out.add(l.getChildAt(i));
		}
		return out;
	}

	@Test
	public void theShopsOfADealAreChosenForReminders() throws Exception {
		login("token-1001");
		// Giving deal 101 three shops makes the list show three radio rows.
		DealRoutes.deal(server, 101).put("ShopIDs", "1010,1011,1012");
		// The deal is passed as a DPObject extra that carries only its ID.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("dptuan://newdealremind")).putExtra("deal", new DPObject("Deal").edit().putInt("ID", 101).generate());
		NewDealRemindActivity a = open(i);
		List<View> radios = rows((ListView) a.findViewById(R.id.shop_list), TwoLineRadio.class);
		assertEquals(3, radios.size());
		assertTrue(texts(a).contains("小肥羊(南京东路店)"));
		// Rows 0 and 2 pick shops 1010 and 1012, which are expected after the user's existing
		// reminders 1020 and 2010.
		tap(radios.get(0));
		tap(radios.get(2));
		tap(a.findViewById(R.id.submit));
		assertEquals("[1020, 2010, 1010, 1012]", reminded().toString());
		// The screen is expected to finish with result code 3 after saving.
		assertEquals(3, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		// 确定 while the shops are still loading keeps the reminders.
		NewDealRemindActivity again = Robolectric.buildActivity(NewDealRemindActivity.class, i).create().get();
		tap(again.findViewById(R.id.submit));
		settle();
		assertEquals("[1020, 2010, 1010, 1012]", reminded().toString());
		// A deal with more shops than one page lists each shop once.
		DealRoutes.deal(server, 101).put("ShopIDs", "1010,1011,1012,1013,1014,1015,1016,1017,1018,1019,1020,1021");
		ListView l = (ListView) open(i).findViewById(R.id.shop_list);
		// Selecting the last row builds it, which asks for the next page; settle lets that page
		// arrive.
		l.setSelection(l.getCount() - 1);
		settle();
		// The count is twelve shop rows plus one other row, with no shop repeated across pages.
		assertEquals(1 + 12, l.getCount());
	}

	@Test
	public void channelTimeAndTheCitysShopsAreSetAndShopsRemoved() throws Exception {
		login("token-1001");
		// setup() runs create through resume, so the menu's views can be tapped.
		SettingAllActivity menu = Robolectric.buildActivity(SettingAllActivity.class).setup().get();
		tap(menu.findViewById(R.id.new_deal_remind));
		NewDealRemindSettingActivity s = follow();
		// Email is expected as the starting channel, and the time choice stays hidden until SMS is
		// picked.
		assertTrue(((RadioButton) s.findViewById(R.id.email_remind)).isChecked());
		assertEquals(View.GONE, s.findViewById(R.id.remind_time_layer).getVisibility());
		String shown = texts(s);
		assertTrue(shown, shown.contains("上海商户\n1家") && shown.contains("北京商户\n1家"));

		tap(s.findViewById(R.id.sms_remind));
		// Each channel change is saved at once and confirmed by a toast.
		assertEquals("提醒设置已保存", toast());
		assertEquals(View.VISIBLE, s.findViewById(R.id.remind_time_layer).getVisibility());
		tap(s.findViewById(R.id.midnight_remind));
		assertTrue(((RadioButton) s.findViewById(R.id.sms_remind)).isChecked() && ((RadioButton) s.findViewById(R.id.midnight_remind)).isChecked());

		ListView list = (ListView) ((android.view.ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
		// Position 1 of the settings list opens a city's shop list; the view argument is passed as
		// null.
		list.performItemClick(null, 1, 1);
		RemindSettingShopListActivity shops = follow();
		assertTrue(texts(shops).contains("金钱豹(南京东路店)"));
		shops.onOptionsItemSelected(new RoboMenuItem());
		ListView l = (ListView) shops.findViewById(R.id.shop_list);
		// Child 1 of the list is clicked; submit then asks for confirmation, and the dialog's
		// positive button carries out the deletion.
		l.performItemClick(l.getChildAt(1), 1, 1);
		tap(shops.findViewById(R.id.submit));
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("已删除1家商户的开团提醒", toast());
		// Only 2010 remains, so 1020 was removed and that city's list is empty.
		assertEquals("[2010]", reminded().toString());
		assertTrue(texts(shops).contains("已删除所有上海开团提醒商户"));
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(shops).getResultCode());
	}

	@Test
	public void smsRemindersWithoutABoundPhoneAskForThePhoneAndSendNothing() throws Exception {
		login("token-1002");
		NewDealRemindSettingActivity s = open("dptuan://newdealremindsetting");
		// The count is taken before the tap, so the check compares before and after rather than
		// testing an absolute number.
		int sent = server.calls("updateremindconfiggn.bin");
		tap(s.findViewById(R.id.sms_remind));
		assertEquals(sent, server.calls("updateremindconfiggn.bin"));
		// A fragment is expected in android.R.id.content in place of a sent update.
		assertNotNull(s.getSupportFragmentManager().findFragmentById(android.R.id.content));
	}
}
