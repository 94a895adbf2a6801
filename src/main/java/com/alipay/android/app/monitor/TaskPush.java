/*
 * Push task that, when stopped, deletes a downloaded installer package from the app cache
 * directory and from the download folder on external storage. Its execute step compares the time
 * since the last recorded download with a five-hour interval and reads the shared tag.
 */
package com.alipay.android.app.monitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.alipay.android.app.util.LogUtils;

import java.io.File;

/**
 * 推送任务
 */
final class TaskPush extends SystemTimeTask {

	protected TaskPush(Context context) {
		super(context);
	}

	// 5小时
	private static final long	MIN_PUSH_INTERVAL	= 5 * 60 * 60 * 1000;
	

	@Override
	public void onException(Throwable e) {

	}

	@Override
	protected void stop() {
		// Any exception while deleting the files is swallowed.
		try {
			File cacheFile = new File(getContext().getCacheDir()
					+ File.separator + "支付宝.apk");
			File externalFile = new File(Environment
					.getExternalStorageDirectory().getPath()
					+ File.separator + "download" + File.separator + "支付宝.apk");
			if (cacheFile.exists()) {
				cacheFile.delete();
			}
			if (externalFile.exists()) {
				externalFile.delete();
			}
			
			LogUtils.debug("stop push");
		} catch (Exception e) {
		}
	}

	@Override
	protected void execute() {
		SharedPreferences sp = getContext().getSharedPreferences(
				"push_history", Context.MODE_PRIVATE);
		// Defaults to 0 when nothing is stored, so the interval check passes on the first run.
		long lastDownloaded = sp.getLong("last_time", 0);

		if (System.currentTimeMillis() - lastDownloaded >= MIN_PUSH_INTERVAL) {
			String tag = TaskManager.getInstance().getTag();
			if (!isSuspended() && !TextUtils.isEmpty(tag)) {
			}
		}
	}

	@Override
	protected boolean isRemovable() {
		// Returning false makes TaskManager.removeTask keep this task in its map.
		return false;
	}

}
