package com.dianping.t.ui.activity;

import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.Server;
import com.dianping.t.server.UserRoutes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Sharing a deal to the user's bound networks (dptuan://thirdshare), a web page to Weibo (dptuan://weiboshare). */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class ShareTest {
	private final Server server = DebugTuanApplication.server();
	/**
	 * The content is Uri.encode'd so the text and its punctuation stay one query parameter; the
	 * screen must show it decoded in the content field.
	 */
	private static final String ADDRESS = "dptuan://thirdshare?content=" + Uri.encode("点评团这单不错，快来看看：小肥羊双人火锅套餐") + "&type=4&id=101";

	@Test
	public void aDealIsSharedToTheCheckedBoundNetworks() throws Exception {
		// FeedFlag 1 | 32 is 33, which makes both the chk_sina and chk_qq_number boxes start
		// checked; it is set on the server before login.
		UserRoutes.user(server, "token-1001").put("FeedFlag", 1 | 32);
		login("token-1001");
		ThirdShareActivity a = open(ADDRESS);
		assertEquals("点评团这单不错，快来看看：小肥羊双人火锅套餐", ((EditText) a.findViewById(R.id.content)).getText().toString());
		CheckBox sina = (CheckBox) a.findViewById(R.id.chk_sina), qq = (CheckBox) a.findViewById(R.id.chk_qq_number);
		assertTrue(sina.isChecked() && qq.isChecked());
		// Unchecking qq drops bit 32, so the network bits go from 33 to 1, and the recorded
		// entry's third field is 1.
		tap(qq);
		tap(a.findViewById(R.id.submit));
		assertEquals("分享成功", toast());
		List<String[]> shares = server.state("shares", null);
		// The newest entry is the one this submit added.
		String[] last = shares.get(shares.size() - 1);
		assertEquals("1001|点评团这单不错，快来看看：小肥羊双人火锅套餐|1|4|101|", String.join("|", last));
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aWebPageIsSharedToWeiboWithItsLink() throws Exception {
		UserRoutes.user(server, "token-1001").put("FeedFlag", 1 | 32);
		login("token-1001");
		TuanWebActivity web = open("dptuan://tuanweb?url=" + Uri.encode("http://m.t.site.example/"));
		WebTest.share(web, "{\"desc\":\"双人火锅套餐\",\"url\":\"http://m.t.site.example/deal/101\",\"image\":\"http://img.deals.example/deal/101.jpg\"}");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
		// Row 5 of the channel dialog opened by WebTest.share leads to ThirdShareActivity; a
		// change in that dialog's row order breaks this index.
		ThirdShareActivity a = follow();
		assertEquals("双人火锅套餐", ((EditText) a.findViewById(R.id.content)).getText().toString());
		assertTrue(((CheckBox) a.findViewById(R.id.chk_sina)).isChecked());
		assertFalse(((CheckBox) a.findViewById(R.id.chk_qq_number)).isChecked());
		tap(a.findViewById(R.id.submit));
		assertEquals("分享成功", toast());
		List<String[]> shares = server.state("shares", null);
		// For a web page, type and id are 0 and the page's url fills the last field, while a deal
		// share leaves that field empty.
		assertEquals("1001|双人火锅套餐|1|0|0|http://m.t.site.example/deal/101", String.join("|", shares.get(shares.size() - 1)));
	}

	@Test
	public void anUnboundNetworkGoesToBindingAndNoNetworkIsRefused() throws Exception {
		// With FeedFlag 0 no network is bound, so no box starts checked and submit is refused
		// before any thirdsharegn.bin request is made.
		UserRoutes.user(server, "token-1001").put("FeedFlag", 0);
		login("token-1001");
		ThirdShareActivity a = open(ADDRESS);
		tap(a.findViewById(R.id.submit));
		assertEquals("请选择要分享到的网站", toast());
		assertEquals(0, server.calls("thirdsharegn.bin"));

		CheckBox renren = (CheckBox) a.findViewById(R.id.chk_renren);
		// Tapping an unbound network does not check it but starts the thirdlogin address with type
		// 8; only an OK result delivered back checks the box.
		tap(renren);
		Intent bind = started();
		assertEquals("dptuan://thirdlogin", bind.getDataString());
		assertEquals(8, bind.getIntExtra("type", 0));
		assertFalse(renren.isChecked());
		shadowOf(a).receiveResult(bind, Activity.RESULT_OK, new Intent());
		assertTrue(renren.isChecked());
	}
}
