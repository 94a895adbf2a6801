/*
 * Opens a screen on request from a remote caller, launching it from the auth task's activity. The
 * caller's pid is added to the extras as "CallingPid". Before launching, isLaunchable looks up
 * which activity the intent reaches. An activity of this app's own package that is not exported is
 * turned away; an intent that reaches nothing is let through. asBinder gives null.
 */
package com.alipay.android.app.pay;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.alipay.android.app.util.LogUtils;

class AuthTaskCallback implements IAlixPayCallback {
	AuthTaskCallback(AuthTask authTask) {
		this.authTask = authTask;
	}

	@Override
	public IBinder asBinder() {
		return null;
	}

	@Override
	public void startActivity(String packageName, String className,
			int callingPid, Bundle bundle) throws RemoteException {
		LogUtils.info((new StringBuilder()).append("startActivity, className = ")
				.append(className).append(", callingPid = ").append(callingPid)
				.toString());
		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		// A null bundle is replaced so the pid can always be added.
		if (bundle == null)
			bundle = new Bundle();

		try {
			bundle.putInt("CallingPid", callingPid);
			intent.putExtras(bundle);
		} catch (Exception e) {
			LogUtils.printException(e);
		}

		intent.setClassName(packageName, className);
		// Nothing is started once the auth task has no activity.
		if (authTask.activity != null && isLaunchable(intent))
			authTask.activity.startActivity(intent);

	}

	private boolean isLaunchable(Intent intent) {
		ResolveInfo info = authTask.activity.getPackageManager()
				.resolveActivity(intent, 0);
		// An intent that resolves to nothing counts as launchable, and startActivity itself then
		// decides.
		if (info == null || info.activityInfo == null)
			return true;
		ActivityInfo target = info.activityInfo;
		if (authTask.activity.getPackageName().equals(target.packageName)
				&& !target.exported) {
			LogUtils.info("startActivity refused, className = " + target.name);
			return false;
		}
		return true;
	}

	final AuthTask authTask;
}
