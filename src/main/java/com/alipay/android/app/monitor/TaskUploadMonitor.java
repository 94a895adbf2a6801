/*
 * Scans the log directory's subfolders, skipping the one named after today's date. Each log file
 * at or above the configured upload threshold has its lines loaded into a JSON log envelope. The
 * file is then deleted if that step reports success or if the whole log tree exceeds 1 MiB. Day
 * folders left empty are removed, and every deletion runs rm through a shell process. After each
 * folder the loop returns early if stop was called, the task is suspended or canExecute fails.
 */
package com.alipay.android.app.monitor;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.alipay.android.app.json.JSONArray;
import com.alipay.android.app.json.JSONException;
import com.alipay.android.app.json.JSONObject;
import com.alipay.android.app.sys.GlobalContext;
import com.alipay.android.app.util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;

final class TaskUploadMonitor extends SystemTimeTask {

	TaskUploadMonitor(Context context) {
		super(context);
	}

	/**
	 * Set by stop and cleared at the start of execute; it is checked only between day folders, so
	 * a stop takes effect after the current folder.
	 */
	private boolean	stopped;

	@Override
	public void onException(Throwable e) {

	}

	@Override
	protected boolean isRemovable() {
		return true;
	}

	/**
	 * Sums file lengths recursively; a null listing counts as 0.
	 */
	private static long dirSize(File dir) {
		long size = 0;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				size += f.isDirectory() ? dirSize(f) : f.length();
			}
		}
		return size;
	}

	// 通过shell删除文件或目录
	private void deleteFile(File file) {
		String shellString = null;
		// Plain files get rm, other existing absolute paths get rm -rf, and anything else leaves
		// the command null so no shell is started.
		if (file.exists() && file.isFile()) {
			shellString = "rm " + file.getAbsolutePath();
		} else if (file.exists() && file.isAbsolute()) {
			shellString = "rm -rf " + file.getAbsolutePath();
		}
		if (!TextUtils.isEmpty(shellString)) {
			OutputStream out = null;
			try {
				Process p = Runtime.getRuntime().exec("sh");
				out = p.getOutputStream();
				// The trailing exit ends the shell after its single command; the process is not
				// waited on.
				out.write((shellString + "\nexit\n").getBytes());
				out.flush();
			} catch (IOException e) {

			} finally {
				try {
					out.close();
				} catch (Exception e) {

				}
			}
			LogUtils.debugWithTag("msp", file.getAbsolutePath());
		}
	}

	@Override
	protected void stop() {
		stopped = true;
	}

	/**
	 * Always returns false, so execute deletes a qualifying file only through the size check.
	 */
	private boolean processLogFile(File file) {

		JSONObject log = new JSONObject();
		JSONArray data = new JSONArray();

		JSONObject header = new JSONObject();
		try {
			header.b("namespace", "com.alipay.logs");
			header.b("api_name", "log");
			header.b("api_version", "1.0.0");
			header.b("device", Build.MODEL);
			header.a("logs", data);
			log.a("data", header);
		} catch (JSONException e) {
			LogUtils.printException(e);
		}
		loadLogLines(file, data);

		return false;
	}

	private static void loadLogLines(File file, JSONArray data) {
		if (!file.canRead()) {
			return;
		}
		BufferedReader buf = null;
		try {
			buf = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = buf.readLine()) != null) {
				// Each line must parse as one JSON object; the first line that fails ends the
				// reading, and the objects already added stay in data.
				data.a(new JSONObject(line));
			}
			buf.close();
		} catch (Exception e) {
			// neglect
		} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	protected void execute() {
		stopped = false;
		if (isSuspended()) {
			return;
		}

		if (!canExecute()) {
			return;
		}

		try {
			String path = GlobalContext.getInstance().getLogSetting().getLogDir();
			File logRoot = new File(path);
			if (logRoot.exists()) {
				// 遍历除当天以外的日志目录，处理达到大小的日志文件
				File[] contents = logRoot.listFiles();
				for (int i = 0; i < contents.length; i++) {
					File content = contents[i];
					String today = PointProcessor.formatCurrentTime("yyyy-MM-dd");
					String name = content.getName();
					if (TextUtils.equals(name, today)) {
						continue;
					}
					File[] logs = content.listFiles();
					for (int j = 0; j < logs.length; j++) {
						File logFile = logs[j];
						try {
							if (logFile.length() >= GlobalContext.getInstance()
									.getLogSetting().getUploadThreshold()) {
								boolean res = processLogFile(logFile);
								if (res) {
									deleteFile(logFile);
								} else {
									// 1024 * 1024 = 1,048,576 bytes, measured again over the
									// entire log root for each qualifying file.
									if (dirSize(logRoot) > 1024 * 1024) {
										deleteFile(logFile);
									}
								}
							}
						} catch (Exception e) {
						}
					}
					File[] subs = content.listFiles();
					// A day folder whose files have all been deleted is removed as well.
					if (subs == null || subs.length == 0) {
						deleteFile(content);
					}
					if (stopped || isSuspended() || !canExecute()) {
						return;
					}
				}
			}
		} catch (Exception e) {
			LogUtils.printException(e);
		}
	}

}
