/*
 * Reaches the application's shared services the way screens do, and adds two lifecycles of its
 * own. A fragment whose locationCare() is true listens for location between onResume and onPause.
 * On resume it gets a known position at once; otherwise it starts locating, and if that fails the
 * user is offered the location settings, whose return triggers onRequestGpsSetting. Requests
 * created with mapiGet are recorded with their handler until onDestroy aborts each one.
 */
package com.dianping.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

import com.dianping.accountservice.AccountService;
import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.cache.CacheService;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.dataservice.mapi.impl.DefaultMApiService;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.City;
import com.dianping.model.Location;
import com.dianping.statistics.StatisticsService;

import org.apache.http.NameValuePair;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's fragments: the services and the city, location updates for fragments that
 * care (locationCare()), and requests made with mapiGet, which are aborted when it is destroyed.
 */
public class DPFragment extends Fragment implements LocationListener {
	/**
	 * Request code that singles out the return from the settings screen in onActivityResult.
	 */
	private static final int REQUEST_GPS_SETTING = 41525;
	private final Map<MApiRequest, RequestHandler<MApiRequest, MApiResponse>> requests = new HashMap<MApiRequest, RequestHandler<MApiRequest, MApiResponse>>();
	/**
	 * Stops a second dialog while one is showing; reset on dismiss.
	 */
	private boolean gpsDialogShown;

	public Object getService(String name) {
		return DPApplication.instance().getService(name);
	}

	public AccountService accountService() {
		return (AccountService) getService("account");
	}

	public MApiService mapiService() {
		return (MApiService) getService("mapi");
	}

	/** The cache of the API answers. */
	public CacheService cacheService() {
		// Cast to DefaultMApiService, the class the application stores under mapi_original.
		return ((DefaultMApiService) getService("mapi_original")).cache();
	}

	public ConfigService configService() {
		return (ConfigService) getService("config");
	}

	public LocationService locationService() {
		return (LocationService) getService("location");
	}

	public CityConfig cityConfig() {
		return DPApplication.instance().cityConfig();
	}

	public City city() {
		return cityConfig().currentCity();
	}

	/** The located position, or null. */
	public Location location() {
		try {
			// Any failure, including a null location or a decode error, gives null.
			return locationService().location().decodeToObject(Location.DECODER);
		} catch (Exception e) {
			return null;
		}
	}

	public void statisticsEvent(String category, String action, String label, int value) {
		statisticsEvent(category, action, label, value, null);
	}

	public void statisticsEvent(String category, String action, String label, int value, List<NameValuePair> extra) {
		((StatisticsService) getService("statistics")).event(category, action, label, value, extra);
	}

	public void recordPageView(String url) {
		((StatisticsService) getService("statistics")).pageView(url);
	}

	public void startActivity(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		return getActivity().registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver) {
		getActivity().unregisterReceiver(receiver);
	}

	/** A GET request that this fragment aborts when destroyed, if still running then. */
	public MApiRequest mapiGet(RequestHandler<MApiRequest, MApiResponse> handler, String url, CacheType type) {
		MApiRequest req = BasicMApiRequest.mapiGet(url, type);
		// Keyed by the request; the handler is kept for the abort call.
		requests.put(req, handler);
		return req;
	}

	/** Whether the back button may pop this fragment. */
	public boolean onGoBack() {
		return true;
	}

	public boolean locationCare() {
		return false;
	}

	public void onLocationChanged(int status, Location location) {
	}

	@Override
	public void onLocationChanged(LocationService sender) {
		// Turns the service callback into the status-and-position form that subclasses override.
		if (locationCare())
			onLocationChanged(sender.status(), location());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (locationCare()) {
			locationService().addListener(this);
			// A known position is delivered at once. Otherwise, when status is 0 or below and
			// start() returns false, the user is asked about settings.
			if (locationService().location() != null)
				onLocationChanged(locationService());
			else if (locationService().status() <= 0 && !locationService().start())
				requestGpsSwitchOn();
		}
	}

	@Override
	public void onPause() {
		// Undoes the registration made in onResume.
		if (locationCare())
			locationService().removeListener(this);
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Each recorded request is aborted with its own handler, then the map is emptied.
		for (Map.Entry<MApiRequest, RequestHandler<MApiRequest, MApiResponse>> e : requests.entrySet())
			mapiService().abort(e.getKey(), e.getValue(), true);
		requests.clear();
		super.onDestroy();
	}

	/** Asks the user to turn location on; back from the settings, onRequestGpsSetting() runs. */
	public void requestGpsSwitchOn() {
		// Does nothing when a dialog is showing or the fragment has no activity.
		if (gpsDialogShown || getActivity() == null)
			return;
		gpsDialogShown = true;
		new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("无法获得您的位置信息，是否打开设置中的位置选项?")
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// If no activity handles the settings action, the tap does nothing.
							startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_GPS_SETTING);
						} catch (ActivityNotFoundException e) {
						}
					}
				}).setNegativeButton(android.R.string.cancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						gpsDialogShown = false;
					}
				}).show();
	}

	protected void onRequestGpsSetting() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the request code is checked; any result code counts.
		if (requestCode == REQUEST_GPS_SETTING)
			onRequestGpsSetting();
		super.onActivityResult(requestCode, resultCode, data);
	}
}
