/*
 * Exercises the phone binding and phone change screens, the delivery address fragments and logout,
 * each after logging in with a token the server knows. Verification codes are not typed from a
 * fixed value. The code helper reads the one the server recorded for that phone through
 * AccountRoutes.codes, so a test must request a code before typing it. Results are checked on
 * screen (toasts, item sub titles, fragment texts) and also in the server's user record or the
 * app's AccountService.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.dianping.accountservice.AccountService;
import com.dianping.app.DPApplication;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.AccountRoutes;
import com.dianping.t.server.Server;
import com.dianping.t.server.UserRoutes;
import com.dianping.t.ui.fragment.AddDeliveryFragment;
import com.dianping.t.ui.fragment.DeliveryListFragment;
import com.dianping.t.widget.BasicSingleItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The account settings: the phone (bind, change), the delivery addresses (list, add, edit) and logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class UserInfoSettingTest {
	private final Server server = DebugTuanApplication.server();
	/**
	 * The app-wide AccountService; login and logout in a test change what every screen sees.
	 */
	private final AccountService account = DPApplication.instance().accountService();

	private static void type(android.view.View root, int id, String text) {
		((TextView) root.findViewById(id)).setText(text);
	}

	private static String subTitle(UserInfoSettingActivity a, int id) {
		// Gives the item's visible texts joined with newlines, title first and then value, as the
		// asserts show.
		return texts(a.findViewById(id));
	}

	/** The latest list dialog's item of this name, tapped. */
	private static void pick(String name) {
		// The adapter item itself is compared with the name, so this works only when the dialog's
		// items are strings. A match is clicked through the dialog's shadow, which runs its item
		// listener, and no match fails the test.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = d.getListView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(list.getAdapter().getItem(i))) {
				shadowOf(d).clickOnItem(i);
				return;
			}
		}
		fail(name + " is not offered");
	}

	private String code(String phone) {
		// Looks up the code the server keeps for that phone number.
		return AccountRoutes.codes(server).get(phone);
	}

	@Test
	public void phoneIsBoundWithTheCodeSentToIt() throws Exception {
		login("token-1002");
		PhoneBindingActivity a = open("dptuan://phonebinding");
		type(a.getWindow().getDecorView(), R.id.edit_phone, "13900000002");
		tap(a.findViewById(R.id.btn_submit));
		// Submitting the phone asks the server to send a code, and the toast names the number.
		assertEquals("验证码已发送到13900000002，请查收短信", toast());
		type(a.getWindow().getDecorView(), R.id.edit_verify, code("13900000002"));
		tap(a.findViewById(R.id.btn_bind));
		assertEquals("手机号绑定成功", toast());
		assertTrue(a.isFinishing());
		assertEquals("13900000002", account.profile().getString("Phone"));
		// The server keeps a masked form, with the first three and last four digits kept:
		// 13900000002 becomes 139****0002.
		assertEquals("139****0002", UserRoutes.user(server, "token-1002").getString("PhoneMasked"));
	}

	@Test
	public void phoneWithBalanceChangesAfterTheOldOneIsVerifiedAndAWrongCodeShowsTheServersMessage() throws Exception {
		login("token-1001");
		UserInfoSettingActivity a = open("dptuan://userinfosetting");
		// The phone item shows the masked phone of user 1001 as its sub title.
		assertEquals("手机号\n138****0001\n", subTitle(a, R.id.phone_item));
		tap(a.findViewById(R.id.phone_item));
		type(a.getWindow().getDecorView(), R.id.phone_edit, "13800000001");
		tap(a.findViewById(R.id.btn_verify_code));
		// The positive button of the dialog raised by the code request is pressed before the code
		// is typed.
		press(DialogInterface.BUTTON_POSITIVE);
		// Types a code sure to differ from the real one: 000000, or 111111 if the real code
		// happens to be 000000.
		type(a.getWindow().getDecorView(), R.id.verify_code_edit, "000000".equals(code("13800000001")) ? "111111" : "000000");
		tap(a.findViewById(R.id.btn_submit));
		assertEquals("验证码错误，请重新输入", toast());
		type(a.getWindow().getDecorView(), R.id.verify_code_edit, code("13800000001"));
		tap(a.findViewById(R.id.btn_submit));
		// Once the old phone is verified, the same screen turns to the new phone, as the
		// phone_desc label shows.
		assertEquals("新手机号", ((TextView) a.findViewById(R.id.phone_desc)).getText().toString());
		type(a.getWindow().getDecorView(), R.id.phone_edit, "13700000007");
		tap(a.findViewById(R.id.btn_verify_code));
		press(DialogInterface.BUTTON_POSITIVE);
		type(a.getWindow().getDecorView(), R.id.verify_code_edit, code("13700000007"));
		tap(a.findViewById(R.id.btn_submit));
		assertEquals("手机号修改成功", toast());
		assertEquals("13700000007", UserRoutes.user(server, "token-1001").getString("Phone"));
		assertEquals("手机号\n137****0007\n", subTitle(a, R.id.phone_item));
	}

	@Test
	public void addressesAreListedAddedAndEdited() throws Exception {
		login("token-1001");
		UserInfoSettingActivity a = open("dptuan://userinfosetting");
		assertEquals("收货地址\n1个地址\n", subTitle(a, R.id.address_item));
		tap(a.findViewById(R.id.address_item));
		DeliveryListFragment list = (DeliveryListFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("小明  13800000001\n北京北京市海淀区中关村大街1号\n", texts(list.getView().findViewById(android.R.id.list)));
		tap(list.getView().findViewById(R.id.add_delivery));
		AddDeliveryFragment add = (AddDeliveryFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		tap(add.getView().findViewById(R.id.edit_province));
		pick("广东");
		tap(add.getView().findViewById(R.id.edit_city));
		pick("深圳市");
		tap(add.getView().findViewById(R.id.edit_county));
		pick("福田区");
		type(add.getView(), R.id.edit_receiver, "小丽");
		type(add.getView(), R.id.edit_adress, "深南大道2号");
		type(add.getView(), R.id.edit_postcode, "518000");
		type(add.getView(), R.id.edit_phone, "13600000006");
		tap(add.getView().findViewById(R.id.submit));
		assertEquals("收货地址已添加", toast());
		// The new address follows the existing one. Each row is receiver, two spaces and phone,
		// then province, city, county and street run together.
		assertEquals("小明  13800000001\n北京北京市海淀区中关村大街1号\n小丽  13600000006\n广东深圳市福田区深南大道2号\n",
				texts(list.getView().findViewById(android.R.id.list)));
		ListView rows = (ListView) list.getView().findViewById(android.R.id.list);
		// Tapping row 0 opens the edit fragment, and settle lets it fill in before the county
		// field is read.
		rows.performItemClick(rows.getChildAt(0), 0, 0);
		settle();
		AddDeliveryFragment edit = (AddDeliveryFragment) a.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertEquals("海淀区", ((TextView) edit.getView().findViewById(R.id.edit_county)).getText().toString());
		type(edit.getView(), R.id.edit_adress, "中关村大街3号");
		tap(edit.getView().findViewById(R.id.submit));
		assertEquals("收货地址已修改", toast());
		// The edit replaces the first address in place, so its row keeps its position with the new
		// street.
		assertTrue(texts(rows).startsWith("小明  13800000001\n北京北京市海淀区中关村大街3号\n"));
		// Popping back to the settings screen and settling updates the address count from 1 to 2.
		a.getSupportFragmentManager().popBackStackImmediate();
		settle();
		assertEquals("收货地址\n2个地址\n", subTitle(a, R.id.address_item));
	}

	@Test
	public void logoutAsksFirst() throws Exception {
		login("token-1001");
		UserInfoSettingActivity a = open("dptuan://userinfosetting");
		tap(a.findViewById(R.id.logout));
		// The tap alone only raises a dialog, and user 1001 is still logged in; the positive
		// button then clears the id to 0 and the token.
		assertEquals(1001, account.id());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, account.id());
		assertNull(account.token());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aTokenTheServerDismissedLogsOut() throws Exception {
		login("token-1001");
		// dismissToken makes the server reject the token. Opening the settings screen then logs
		// the account out, starts home and shows a toast.
		server.dismissToken("token-1001");
		open("dptuan://userinfosetting");
		assertEquals(0, account.id());
		assertEquals("dptuan://home", started().getDataString());
		assertEquals("你的账户异常，请重新登陆", toast());
	}
}
