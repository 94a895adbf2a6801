/*
 * Checks the usable, expired and red envelope voucher screens. Each is read as the ids of its
 * ListView rows through OrdersTest.ids and as its visible texts. Which user is logged in decides
 * the content: user 1001 gets rows, and user 1002 gets the screens' empty messages.
 */
package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.OrdersTest.ids;
import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.ListView;

import com.dianping.t.DebugTuanApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Expired vouchers and red envelopes, each listed, and their empty states. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class VouchersTest {
	private static ExpireDiscountListActivity expired() throws Exception {
		// The expired list is opened with an explicit Intent for its class rather than with an
		// address.
		return open(new Intent(RuntimeEnvironment.getApplication(), ExpireDiscountListActivity.class));
	}

	@Test
	public void usableVouchersAreListedAfterLoginAndLeadToTheExpiredOnes() throws Exception {
		DiscountListActivity d = open("dptuan://discountlist");
		// Opened while logged out, the list starts the login screen first; logging in and settling
		// then fills it.
		assertEquals("dptuan://login", started().getDataString());
		login("token-1001");
		settle();
		assertEquals("[303]", ids((ListView) d.findViewById(android.R.id.list)).toString());
		assertTrue(texts(d).contains("￥5\n新用户抵用券\n2013-01-01 至 "));
		// Usable vouchers carry no expired label, unlike the rows of the expired list.
		assertFalse(texts(d).contains("已过期"));
		tap(withText(d.getWindow().getDecorView(), "查看过期抵用券"));
		ExpireDiscountListActivity e = follow();
		assertEquals("[301, 302]", ids((ListView) e.findViewById(android.R.id.list)).toString());
	}

	@Test
	public void expiredVouchersAndRedEnvelopesAreListedOrSaidToBeNone() throws Exception {
		login("token-1001");
		ExpireDiscountListActivity e = expired();
		assertEquals("[301, 302]", ids((ListView) e.findViewById(android.R.id.list)).toString());
		assertTrue(texts(e).contains("￥10\n满100减10抵用券\n2013-01-01 至 "));
		assertTrue(texts(e).contains("已过期"));
		HongbaoListActivity h = open("dptuan://hongbaolist");
		assertEquals("[401, 402]", ids((ListView) h.findViewById(android.R.id.list)).toString());
		assertTrue(texts(h).contains("￥5\n点评返现：小肥羊双人火锅套餐\n"));

		// Reopening both screens as user 1002 shows their empty messages.
		login("token-1002");
		assertTrue(texts(expired()).contains("暂无过期抵用券"));
		assertTrue(texts(open("dptuan://hongbaolist")).contains("您还没有返现"));
	}
}
