package com.dianping.t.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Writes the app's style sheet for HTML snippets to its files folder once, and wraps snippets in a
 * page that links it: load them with getCssFilePath() as the base URL.
 */
public class CssStyleManager {

	private static final String CSS = "body{font-size:14px;color:#333333;background:transparent;margin:0;}"
			+ "body.padding{margin:10px;}a{color:#ff6633;}";

	private static CssStyleManager instance;

	private final File dir;

	private CssStyleManager(Context context) {
		dir = context.getFilesDir();
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(new File(dir, "style.css"));
			out.write(CSS.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			com.dianping.util.Log.e("css", "style.css not written", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static synchronized CssStyleManager instance(Context context) {
		if (instance == null) {
			instance = new CssStyleManager(context.getApplicationContext());
		}
		return instance;
	}

	public String getCssFilePath() {
		return "file://" + dir.getAbsolutePath() + "/";
	}

	/** A page holding the HTML body; padding adds a margin round it. */
	public String makeHtml(String body, boolean padding) {
		return "<html><head><meta charset=\"utf-8\"><link rel=\"stylesheet\" href=\"style.css\"></head><body"
				+ (padding ? " class=\"padding\"" : "") + ">" + body + "</body></html>";
	}
}
