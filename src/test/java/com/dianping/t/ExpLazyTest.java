package com.dianping.t;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.mapi.MApiDebugAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExpLazyTest {
	@Test
	public void t() throws Exception {
		Context sys = ((android.app.ActivityThread) android.app.ActivityThread.currentActivityThread()).getSystemContext();
		System.out.println("sys " + sys);
		Context pkg = sys.createPackageContext("com.dianping.t", 0);
		System.out.println("pkgctx " + pkg + " dataDir " + pkg.getApplicationInfo().dataDir + " flags " + Integer.toHexString(pkg.getApplicationInfo().flags));
		pkg.getSharedPreferences("com.dianping.t.mapidebugagent", 0).edit().putString("setSwitchDomain", "http://127.0.0.1:1/").commit();
		DPApplication app = (DPApplication) RuntimeEnvironment.getApplication();
		System.out.println("app " + app + " debuggable " + ((app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0));
		System.out.println("domain " + ((MApiDebugAgent) app.getService("mapi_debug")).switchDomain());
		System.out.println("pref " + app.getSharedPreferences("com.dianping.t.mapidebugagent", 0).getString("setSwitchDomain", null));
	}
}
