package com.dianping.t.ui.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.t.R;
import com.dianping.web.js.BaseJsHandler;
import com.dianping.web.js.JsHandlerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Base of the app's web screens: a WebView (JavaScript on) under a mask that shows load errors.
 * Pages call the app through "js://_?method=&args=&callbackId=" addresses, which
 * JsHandlerFactory turns into handlers; "dptuan://" and other non-web addresses open their screen.
 * With a switch domain set (MApiDebugAgent), the app's own pages are fetched from it.
 */
public class NovaWebActivity extends BaseNovaActivity {
	protected WebView webView;
	protected ViewGroup mask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupView();
		webView = (WebView) findViewById(R.id.web);
		mask = (ViewGroup) findViewById(R.id.mask);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(createWebViewClient());
	}

	protected void setupView() {
		setContentView(R.layout.tuan_web);
	}

	protected WebViewClient createWebViewClient() {
		return new DPWebViewClient();
	}

	/** Whether the address is one of the app's own sites (all under ".example" hosts, or the switch domain). */
	public boolean isFromDP(String url) {
		Uri uri = Uri.parse(url);
		String host = uri.getHost();
		if (host == null || !("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())))
			return false;
		String domain = ((MApiDebugAgent) getService("mapi_debug")).switchDomain();
		return host.endsWith(".example") || (!TextUtils.isEmpty(domain) && host.equals(Uri.parse(domain).getHost()));
	}

	/** The screen size in pixels, "480x800", for the pages' "screen" parameter. */
	protected String screen() {
		return getResources().getDisplayMetrics().widthPixels + "x" + getResources().getDisplayMetrics().heightPixels;
	}

	protected void openExternalUrl(String url) {
		try {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		} catch (Exception e) {
		}
	}

	/** The back button goes back in the page history first. */
	@Override
	public boolean onGoBack() {
		if (webView != null && webView.canGoBack()) {
			webView.goBack();
			return false;
		}
		return super.onGoBack();
	}

	public class DPWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			mask.setVisibility(View.GONE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			String title = getStringParam("title");
			if (TextUtils.isEmpty(title))
				title = view.getTitle();
			if (!TextUtils.isEmpty(title))
				setTitle(title);
		}

		/** Handles js:// calls and non-web addresses; web addresses are left to the caller. */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("js://")) {
				BaseJsHandler handler = JsHandlerFactory.createJsHandler(NovaWebActivity.this, url, view);
				if (handler != null && view.getUrl() != null && (view.getUrl().startsWith("javascript:") || isFromDP(view.getUrl())))
					handler.doExec();
				return true;
			}
			if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("about:"))
				return false;
			openExternalUrl(url);
			return true;
		}

		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
			mask.removeAllViews();
			getLayoutInflater().inflate(R.layout.error_item, mask, true);
			((TextView) mask.findViewById(android.R.id.text1)).setText(description);
			mask.findViewById(R.id.btn_retry).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					view.loadUrl(failingUrl);
				}
			});
			mask.setVisibility(View.VISIBLE);
		}

		/** With a switch domain, the app's own pages come from it. */
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			MApiDebugAgent agent = (MApiDebugAgent) getService("mapi_debug");
			if (TextUtils.isEmpty(agent.switchDomain()) || !isFromDP(url))
				return null;
			HttpURLConnection c = null;
			try {
				c = (HttpURLConnection) new URL(agent.switchUrl(url)).openConnection();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				if (c.getResponseCode() >= 400) {
					out.write("<html><body>页面加载失败</body></html>".getBytes("UTF-8"));
				} else {
					InputStream in = c.getInputStream();
					byte[] buf = new byte[8192];
					try {
						for (int n; (n = in.read(buf)) > 0;)
							out.write(buf, 0, n);
					} finally {
						in.close();
					}
				}
				String type = c.getContentType() == null ? "text/html" : c.getContentType().split(";")[0];
				return new WebResourceResponse(type, "utf-8", new ByteArrayInputStream(out.toByteArray()));
			} catch (Exception e) {
				return null;
			} finally {
				if (c != null)
					c.disconnect();
			}
		}
	}
}
