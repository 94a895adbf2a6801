package com.dianping.t;

import android.content.pm.ApplicationInfo;

import com.dianping.t.app.TuanApplication;
import com.dianping.t.server.Server;

import java.io.IOException;
import java.util.TimeZone;

/**
 * The app as a debug install pointed at the server stand-in: before TuanApplication starts, a new
 * stand-in is started, the install is marked debuggable, and its address is put in the debug
 * settings (preferences "com.dianping.t.mapidebugagent", key "setSwitchDomain") that
 * TuanApplication reads in debug builds. The device is in China's zone (Asia/Shanghai), as the
 * app's users are, whatever the host's zone. Tests and the launcher run with
 * {@code @Config(application = DebugTuanApplication.class)}.
 */
public class DebugTuanApplication extends TuanApplication {
	private static Server server;

	/** The stand-in this application talks to. */
	public static Server server() {
		return server;
	}

	@Override
	public void onCreate() {
		if (server != null)
			server.stop();
		server = new Server();
		try {
			server.start(0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
		getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		getSharedPreferences("com.dianping.t.mapidebugagent", MODE_PRIVATE).edit()
				.putString("setSwitchDomain", server.domain()).commit();
		super.onCreate();
	}
}
