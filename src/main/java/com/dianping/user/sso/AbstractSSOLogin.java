/*
 * Base for third-party SSO logins. The final ssoLogin records the activity before delegating to
 * sso, so a subclass's later SDK callbacks can reach it through getActivity.
 */
package com.dianping.user.sso;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public abstract class AbstractSSOLogin implements IThirdSSOLogin {
	protected Activity activity;
	@Override
	public final void ssoLogin(String ssoUrl, Activity activity) {
		this.activity = activity;
		sso(ssoUrl,activity);
	}
	
	/**
	 * Opens a preferences file named after the app's package, private to the app.
	 */
	protected SharedPreferences preferences(Context context){
		return context.getSharedPreferences(context.getPackageName(), Activity.MODE_PRIVATE);
	}
	
	public abstract void sso(String ssoUrl, Activity activity);
	
	public Activity getActivity() {
		return activity;
	}
	public void setActivity(Activity activity) {
		this.activity = activity;
	}
}
