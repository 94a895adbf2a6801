package com.dianping.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dianping.t.BuildConfig;

import java.util.UUID;

/**
 * Facts about this install and run, read from the application's package.
 */
public class Environment {
	private static final String SESSION_ID = UUID.randomUUID().toString();
	private static PackageInfo packageInfo;

	private static Context context() {
		return DPApplication.instance();
	}

	private static PackageInfo packageInfo() {
		if (packageInfo == null) {
			try {
				packageInfo = context().getPackageManager().getPackageInfo(context().getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
		return packageInfo;
	}

	/** True in a debug build: BuildConfig.DEBUG, or a debuggable install. */
	public static boolean isDebug() {
		return BuildConfig.DEBUG || (context().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static String version() {
		return packageInfo().versionName;
	}

	public static int versionCode() {
		return packageInfo().versionCode;
	}

	/** The channel the app was published through: meta-data "source" of the application. */
	public static String source() {
		try {
			ApplicationInfo ai = context().getPackageManager().getApplicationInfo(context().getPackageName(), PackageManager.GET_META_DATA);
			if (ai.metaData != null && ai.metaData.get("source") != null)
				return String.valueOf(ai.metaData.get("source"));
		} catch (PackageManager.NameNotFoundException e) {
		}
		return "";
	}

	public static String deviceId() {
		return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/** One id per process run. */
	public static String sessionId() {
		return SESSION_ID;
	}

	public static String mapiUserAgent() {
		return "MApi 1.0 (" + context().getPackageName() + " " + version() + " " + source() + "; Android " + Build.VERSION.RELEASE + ")";
	}

	/** The SIM's phone number, or null. */
	public static String phone() {
		try {
			return ((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
		} catch (Exception e) {
			return null;
		}
	}
}
