/*
 * Reaches the application object for the shared services and the current city, and reports each
 * lifecycle step to it so it can count live screens. Parameters come first from the query of a
 * hierarchical data address, then from the extras. The numeric getters fall back to a default when
 * the parameter is absent or badly formed. Starts that reach startActivityForResult have their
 * intent rewritten by the application's address rules before launch.
 */
package com.dianping.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import com.dianping.accountservice.AccountService;
import com.dianping.archive.DPObject;
import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.locationservice.LocationService;
import com.dianping.model.City;
import com.dianping.statistics.StatisticsService;
import com.dianping.util.actionbarcompat.ActionBarActivity;

import java.util.UUID;

/**
 * Base of the app's screens: the services, the city, the preferences, and the parameters of the
 * address (dptuan://host?name=value) or extras the screen was started with.
 */
public class DPActivity extends ActionBarActivity {
	/** One id per screen instance, kept across recreation; requests send it as "callid". */
	protected String callId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fresh random id on first creation; after recreation, the saved one, so a screen keeps
		// one callid.
		callId = savedInstanceState == null ? UUID.randomUUID().toString() : savedInstanceState.getString("callid");
		DPApplication.instance().activityOnCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		DPApplication.instance().activityOnResume(this);
	}

	@Override
	protected void onPause() {
		// The application is told before super.onPause, as with onDestroy below.
		DPApplication.instance().activityOnPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Each destroy balances one activityOnCreate; at zero the application stops locating.
		DPApplication.instance().activityOnDestory(this);
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate.
		outState.putString("callid", callId);
	}

	public String callId() {
		return callId;
	}

	public Object getService(String name) {
		return DPApplication.instance().getService(name);
	}

	public AccountService accountService() {
		return (AccountService) getService("account");
	}

	public MApiService mapiService() {
		return (MApiService) getService("mapi");
	}

	public LocationService locationService() {
		return (LocationService) getService("location");
	}

	public ConfigService configService() {
		return (ConfigService) getService("config");
	}

	public CityConfig cityConfig() {
		return DPApplication.instance().cityConfig();
	}

	public City city() {
		return cityConfig().currentCity();
	}

	public void statisticsEvent(String category, String action, String label, int value) {
		DPApplication.instance().statisticsEvent(category, action, label, value);
	}

	public void recordPageView(String url) {
		((StatisticsService) getService("statistics")).pageView(url);
	}

	/** The preferences file named after the package. */
	public SharedPreferences preferences() {
		return preferences(this);
	}

	public static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	/** The address's query parameter, else the extra of that name. */
	public String getStringParam(String name) {
		String v = queryParam(name);
		if (v != null)
			return v;
		// Extras may be of any type; toString lets an Integer extra 5 become "5" for getIntParam.
		Object extra = getIntent().getExtras() == null ? null : getIntent().getExtras().get(name);
		return extra == null ? null : extra.toString();
	}

	public int getIntParam(String name, int defaultValue) {
		String v = getStringParam(name);
		try {
			// trim makes " 12 " parse as 12; "abc" gives defaultValue.
			return v == null ? defaultValue : Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public int getIntParam(String name) {
		return getIntParam(name, 0);
	}

	public double getDoubleParam(String name, double defaultValue) {
		String v = getStringParam(name);
		try {
			return v == null ? defaultValue : Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public double getDoubleParam(String name) {
		return getDoubleParam(name, 0);
	}

	public DPObject getObjectParam(String name) {
		Parcelable p = getIntent().getParcelableExtra(name);
		// A missing extra and one of another type both give null.
		return p instanceof DPObject ? (DPObject) p : null;
	}

	private String queryParam(String name) {
		Uri uri = getIntent().getData();
		// Opaque addresses such as mailto: make getQueryParameter throw, so they count as having
		// no parameter.
		return uri != null && uri.isHierarchical() ? uri.getQueryParameter(name) : null;
	}

	/** Every screen start, also from fragments, goes through the address rules of {@link DPApplication#urlMap()}. */
	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		// mapIntent changes the intent in place before super launches it.
		DPApplication.instance().urlMap().mapIntent(intent);
		super.startActivityForResult(intent, requestCode, options);
	}

	/** Opens an address such as "dptuan://home". */
	public void startActivity(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** Whether the back button in the title may close this screen. */
	public boolean onGoBack() {
		// Subclasses return false to keep the screen open.
		return true;
	}
}
