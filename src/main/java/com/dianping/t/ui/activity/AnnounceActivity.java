package com.dianping.t.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dianping.t.R;
import com.dianping.t.titlebar.TitleBar;
import com.dianping.t.util.AnnounceContentManager;

/**
 * 应用公告界面
 * 
 */
public class AnnounceActivity extends TuanWebActivity {

	AnnounceContentManager contentManager;

	/**
	 * False until the first loadUrl call, which is swallowed; later calls reach the superclass.
	 */
	private boolean flag = false;

	/**
	 * 创建完成调用方法
	 * 
	 * @param savedInstanceState 保存的实例状态
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		contentManager = AnnounceContentManager.instance(this);
		contentManager.setOnRequestEndListener(new OnRequestEndListener() {
			@Override
			public void onRequestEnd(byte[] result) {
				// A null result from the manager is treated as a failed download.
				if (result != null) {
					fillData(url, result);
				} else {
					setError(url, "下载失败，请稍后再试");
				}
			}
		});
		if (TextUtils.isEmpty(url)) {
			finish();
		} else if (!url.contains("refresh=1")) {
			loadData();
		}
	}

	/**
	 * 自定义标题栏
	 * 
	 * @return 标题栏
	 */
	@Override
	protected TitleBar initCustomTitle() {
		return TitleBar.build(this, 2);
	}

	/**
	 * 新Intent调用方法
	 * 
	 * @param intent Intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// A url query parameter on the intent data takes precedence over the url extra.
		if (intent.getData() != null){
			url = intent.getData().getQueryParameter("url");
		} else {
			url = intent.getStringExtra("url");
		}

		if (url == null) {
			finish();
		} else if (url != null && url.contains("refresh=1")) {

		} else {
			loadData();
		}
		super.onNewIntent(intent);
	}

	/**
	 * 恢复调用方法
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (url != null && url.contains("refresh=1")) {
			loadData();
		}
	}

	/**
	 * 加载数据
	 */
	protected void loadData() {
		if (url == null || !url.startsWith("http://")) {
			finish();
		} else if (!canLoadCache()) {
			loadUrl(url);
		} else { // 加载本地缓存
			// The cached path shows a loading layout in mask until the manager's callback fills
			// the page or replaces it with an error.
			mask.removeAllViews();
			getLayoutInflater().inflate(R.layout.loading_item, mask, true);
			mask.setVisibility(View.VISIBLE);
			contentManager.get(url);
		}
	}

	/**
	 * 参数
	 * 
	 * @return 是否可接受缓存
	 */
	private boolean canLoadCache() {
		boolean cached = true;
		String parmas = "?agent=*&version=*";
		if(url.endsWith("?")){
			url = url.substring(0, url.length()-1);
		}
		int index = url.indexOf("?");
		boolean hasAsk = index > 0;
		if (hasAsk) {
			String tmp = url.substring(index);
			// 只检验agent,version两个参数
			if (parmas.length() == tmp.length()) {
				cached = true;
			} else {
				cached = false;
			}
		}
		if (!url.contains("&agent=") && !url.contains("?agent=")) {
			url += (hasAsk ? "&" : "?") + "agent=*";
			hasAsk = true;
		}
		if (!url.contains("&version=") && !url.contains("?version=")) {
			url += (hasAsk ? "&" : "?") + "version=*";
		}
		url = processParam(url);
		return cached;
	}

	/**
	 * url 加载
	 * 
	 * @param url
	 */
	@Override
	protected void loadUrl(String url) {
		if (flag) {
			super.loadUrl(url);
		}
		flag = true;
	}

  /* local */

	private void fillData(String url, byte[] bytes) {
		mask.setVisibility(View.INVISIBLE);

		String html = "";
		try {
			html = new String(bytes, "utf-8");
		} catch (Exception e) {
			setError(url, "公告栏编码错误，请稍后再试");
		}

		// 显示
		webView.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);
	}

	private void setError(String url, String msg) {
		mask.removeAllViews();
		getLayoutInflater().inflate(R.layout.error_item, mask, true);
		// The error view offers no retry button.
		mask.findViewById(R.id.btn_retry).setVisibility(View.GONE);
		((TextView) mask.findViewById(android.R.id.text1)).setText(msg);
		mask.setVisibility(View.VISIBLE);
	}

	/**
	 * Callback for the content manager; null bytes mean the fetch failed.
	 */
	public static interface OnRequestEndListener {
		public abstract void onRequestEnd(byte[] bytes);
	}
}
