package com.dianping.t.ui.activity;

import static com.dianping.t.Until.until;
import static com.dianping.t.ui.activity.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dianping.app.DPApplication;
import com.dianping.locationservice.LocationServiceTest;
import com.dianping.t.DebugTuanApplication;
import com.dianping.t.R;
import com.dianping.t.server.Server;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.Callable;

/** Web pages (placeholders, the stand-in's pages, the JS handlers, links) and announcements. */
@RunWith(RobolectricTestRunner.class)
@Config(application = DebugTuanApplication.class)
public class WebTest {
	static ShadowWebView web(NovaWebActivity a) {
		// The shadow records what the WebView loaded and holds the client it was given.
		return shadowOf((WebView) a.findViewById(R.id.web));
	}

	/** The page's script asks the app to share args (JSON), as a page's share button does; true when the app takes it. */
	static boolean share(NovaWebActivity a, String args) {
		// Built like a page's bridge call: args is the JSON, Uri.encode'd, and callbackId 1 names
		// the answer. settle lets any dialog or screen it opens appear.
		boolean taken = web(a).getWebViewClient().shouldOverrideUrlLoading((WebView) a.findViewById(R.id.web),
				"js://_?method=share&args=" + Uri.encode(args) + "&callbackId=1");
		settle();
		return taken;
	}

	private static String read(WebResourceResponse r) throws Exception {
		InputStream in = r.getData();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads byte by byte until read returns -1, then decodes the whole buffer as UTF-8 so
		// multi-byte characters are never split.
		for (int b; (b = in.read()) >= 0;)
			out.write(b);
		return out.toString("UTF-8");
	}

	@Test
	public void aPageGetsItsPlaceholdersFilledComesFromTheStandInAndTakesItsTitle() throws Exception {
		TuanWebActivity a = open("dptuan://web?title=%E5%B8%AE%E5%8A%A9&url=" + Uri.encode("http://m.t.site.example/help.htm?cityid=*"));
		ShadowWebView web = web(a);
		String url = web.getLastLoadedUrl();
		// cityid=* is filled with the current city id 1, and agent and version are appended.
		assertEquals("http://m.t.site.example/help.htm?cityid=1&agent=android-tuan&version=1.0", url);
		WebViewClient client = web.getWebViewClient();
		assertTrue(read(client.shouldInterceptRequest((WebView) a.findViewById(R.id.web), url)).contains("新手帮助"));
		// The app does not serve this other URL: null leaves the WebView to load it normally.
		assertNull(client.shouldInterceptRequest((WebView) a.findViewById(R.id.web), "http://weixin.qq.com/m"));
		client.onPageFinished((WebView) a.findViewById(R.id.web), url);
		// After onPageFinished the title bar shows the address's title parameter, decoded.
		assertEquals("帮助", ((TextView) a.getTitleBar().findViewById(android.R.id.title)).getText().toString());

		assertTrue(client.shouldOverrideUrlLoading((WebView) a.findViewById(R.id.web), "dptuan://feedback"));
		assertEquals("dptuan://feedback", started().getDataString());
	}

	@Test
	public void aPageNeedingTheTokenWaitsForTheLogin() throws Exception {
		// token=! marks a page needing the token: nothing is loaded and login starts. After login
		// and onLoginSuccess, the ! becomes the token.
		TuanWebActivity a = open("dptuan://tuanweb?url=" + Uri.encode("http://m.t.site.example/receipt/list?token=!"));
		assertEquals("dptuan://login", started().getDataString());
		assertNull(web(a).getLastLoadedUrl());
		login("token-1001");
		a.onLoginSuccess(a.accountService());
		assertEquals("http://m.t.site.example/receipt/list?token=token-1001&agent=android-tuan&version=1.0", web(a).getLastLoadedUrl());
	}

	@Test
	public void theShareHandlerOffersTheChannelsAndTheCxHandlerAnswersThePage() throws Exception {
		TuanWebActivity a = open("dptuan://tuanweb?url=" + Uri.encode("http://m.t.site.example/"));
		WebView view = (WebView) a.findViewById(R.id.web);
		WebViewClient client = web(a).getWebViewClient();
		assertTrue(share(a, "{\"title\":\"小肥羊\",\"desc\":\"双人火锅套餐\",\"url\":\"http://m.t.site.example/deal/101\"}"));
		// The client answers the script by loading a did_handle_callback call.
		assertEquals("javascript:window.DPApp.did_handle_callback()", web(a).getLastLoadedUrl());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialogTexts().contains("分享给QQ好友"));
		// Row 2's app is not installed under Robolectric, so a toast is shown instead of starting
		// it.
		d.getListView().performItemClick(null, 2, 2);
		settle();
		assertEquals("您的设备还未安装QQ", toast());
		// A second page's share sends that page's text.
		TuanWebActivity b = open("dptuan://tuanweb?url=" + Uri.encode("http://m.t.site.example/help.htm"));
		share(b, "{\"title\":\"帮助\",\"desc\":\"新手指南\",\"url\":\"http://m.t.site.example/help.htm\"}");
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
		Intent sms;
		// Skips any other intents started earlier until the SENDTO one.
		while (!Intent.ACTION_SENDTO.equals((sms = started()).getAction()))
			;
		// The SMS body is the desc, a blank line, then the url.
		assertEquals("新手指南\n\nhttp://m.t.site.example/help.htm", sms.getStringExtra("sms_body"));

		// The cx method is answered the same way, through a loaded did_handle_callback call.
		client.shouldOverrideUrlLoading(view, "js://_?method=cx&args=" + Uri.encode("{\"business\":\"pay\"}") + "&callbackId=7");
		settle();
		assertTrue(web(a).getLastLoadedUrl().startsWith("javascript:window.DPApp.did_handle_callback()"));
	}

	@Test
	public void anAnnouncementIsFetchedFromTheStandInOnceAndThenShownFromTheCache() throws Exception {
		String address = "dptuan://announce?title=%E5%85%AC%E5%91%8A&url=" + Uri.encode("http://m.api.example/announce.html");
		Server server = DebugTuanApplication.server();
		AnnounceActivity a = open(address);
		assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("春节期间部分商户暂停营业"));
		// The first open fetches announce.html once; the second shows the same text while the
		// count stays 1.
		assertEquals(1, server.calls("announce.html"));
		a = open(address);
		assertTrue(web(a).getLastLoadDataWithBaseURL().data.contains("春节期间部分商户暂停营业"));
		assertEquals(1, server.calls("announce.html"));

		// A URL the server cannot serve leaves the mask showing the failure text.
		a = open("dptuan://announce?url=" + Uri.encode("http://m.api.example/gone.html"));
		assertTrue(texts(a.findViewById(R.id.mask)).contains("下载失败，请稍后再试"));
	}

	@Test
	public void aPageThatNeedsTheLocationLoadsOnceTheDeviceIsLocated() throws Exception {
		// Locating failed while the device had no position source; then the network one is on.
		LocationManager positions = (LocationManager) DPApplication.instance().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(positions).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(positions).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		DPApplication.instance().locationService().start();
		new LocationServiceTest().device();
		// latitude=! and longitude=! hold the page until a position is known. locate supplies one,
		// and until polls until the loaded URL carries latitude 31.2.
		final TuanWebActivity a = open("dptuan://tuanweb?url=" + Uri.encode("http://m.t.site.example/nearby?latitude=!&longitude=!"));
		LocationServiceTest.locate(a);
		until("the page", new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return web(a).getLastLoadedUrl() != null && web(a).getLastLoadedUrl().contains("latitude=31.2");
			}
		});
	}
}
