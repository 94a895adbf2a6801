/*
 * Holds the process-wide services, created lazily by name and cached, along with the current city,
 * the address rules and a count of live screens. getService builds a missing service on demand,
 * fetching its dependencies through itself. mapi and mapi_original always end up as one object.
 * urlMap subscribes to config changes once and loads the current rules at once. The screen
 * callbacks keep the live count, and location stops when the last screen is destroyed.
 */
package com.dianping.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.dianping.accountservice.AccountService;
import com.dianping.accountservice.impl.DefaultAccountService;
import com.dianping.configservice.ConfigChangeListener;
import com.dianping.configservice.ConfigService;
import com.dianping.configservice.impl.DefaultConfigService;
import com.dianping.dataservice.http.HttpService;
import com.dianping.dataservice.image.ImageService;
import com.dianping.dataservice.mapi.MApiDebugAgent;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.dataservice.mapi.impl.DefaultMApiService;
import com.dianping.locationservice.LocationService;
import com.dianping.locationservice.impl.DexLocationService;
import com.dianping.model.City;
import com.dianping.statistics.StatisticsService;
import com.dianping.statistics.impl.GAStatisticsService;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * The application: it holds the app's services, created on first use and found by name through
 * {@link #getService(String)}, and the current city.
 */
public class DPApplication extends Application {
	/**
	 * Set in both the constructor and onCreate, so instance() works from the moment the
	 * application object exists.
	 */
	private static DPApplication instance;

	private final HashMap<String, Object> services = new HashMap<String, Object>();
	private CityConfig cityConfig;
	private Intent intentAfterBuy;
	/**
	 * Raised by activityOnCreate, lowered by activityOnDestory.
	 */
	private int liveActivities;
	private UrlMap urlMap;

	public DPApplication() {
		instance = this;
	}

	public static DPApplication instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		instance = this;
		super.onCreate();
	}

	/**
	 * mapi, mapi_original (the same DefaultMApiService), mapi_debug, http, image, image_cahce (the
	 * image cache), account, location, config, statistics, push_statistics; null for other names.
	 */
	public synchronized Object getService(String name) {
		// The lock is reentrant, so the nested getService calls below run under it.
		Object s = services.get(name);
		if (s != null)
			return s;
		// Dependencies come through getService and are cached as well; asking for http first also
		// creates and stores mapi_debug.
		if ("mapi_debug".equals(name))
			s = new MApiDebugAgent();
		else if ("mapi".equals(name) || "mapi_original".equals(name))
			s = services.containsKey("mapi_original") ? services.get("mapi_original")
					: new DefaultMApiService(this, (MApiDebugAgent) getService("mapi_debug"));
		else if ("http".equals(name))
			s = new HttpService((MApiDebugAgent) getService("mapi_debug"));
		else if ("image".equals(name))
			s = new ImageService(this, (MApiDebugAgent) getService("mapi_debug"));
		else if ("image_cahce".equals(name))
			s = ((ImageService) getService("image")).cache();
		else if ("account".equals(name))
			s = new DefaultAccountService(this);
		else if ("config".equals(name))
			s = new DefaultConfigService(this, (MApiService) getService("mapi"));
		else if ("location".equals(name))
			s = new DexLocationService(this, configService());
		else if ("statistics".equals(name) || "push_statistics".equals(name))
			s = new GAStatisticsService(this);
		// An unknown name gives null and stores nothing.
		if (s != null) {
			services.put(name, s);
			// Also stores the object under the other mapi name, so either lookup returns it.
			if ("mapi".equals(name) || "mapi_original".equals(name))
				services.put("mapi".equals(name) ? "mapi_original" : "mapi", s);
		}
		return s;
	}

	public MApiService mapiService() {
		return (MApiService) getService("mapi");
	}

	public HttpService httpService() {
		return (HttpService) getService("http");
	}

	public AccountService accountService() {
		return (AccountService) getService("account");
	}

	public LocationService locationService() {
		return (LocationService) getService("location");
	}

	public ConfigService configService() {
		return (ConfigService) getService("config");
	}

	public StatisticsService statisticsService() {
		return (StatisticsService) getService("statistics");
	}

	/**
	 * Created on first call; synchronized so concurrent callers share one instance.
	 */
	public synchronized CityConfig cityConfig() {
		if (cityConfig == null)
			cityConfig = new CityConfig(this);
		return cityConfig;
	}

	public City city() {
		return cityConfig().currentCity();
	}

	public int cityId() {
		return city().id();
	}

	public void statisticsEvent(String category, String action, String label, int value) {
		statisticsService().event(category, action, label, value, null);
	}

	/** The screen to return to once a purchase is done. */
	public void setIntentAfterBuy(Intent intent) {
		intentAfterBuy = intent;
	}

	public Intent getIntentAfterBuy() {
		return intentAfterBuy;
	}

	public void activityOnCreate(Activity a) {
		liveActivities++;
	}

	public void activityOnResume(Activity a) {
	}

	public void activityOnPause(Activity a) {
	}

	/** When the last screen is gone, locating stops. */
	public void activityOnDestory(Activity a) {
		// Stops only a location service already created; none is built just to stop it.
		if (--liveActivities == 0 && services.containsKey("location"))
			locationService().stop();
	}

	/** The address rules that screen starts go through: the config's "urlMap" (regex to replacement), taken again on each change. */
	public synchronized UrlMap urlMap() {
		if (urlMap == null) {
			urlMap = new UrlMap(this);
			ConfigChangeListener rules = new ConfigChangeListener() {
				@Override
				public void onConfigChange(String key, Object from, Object to) {
					// Rules are read from the whole config dump, not from the from/to values, so
					// the null call at setup works.
					JSONObject o = configService().dump().optJSONObject("urlMap");
					HashMap<String, String> map = new HashMap<String, String>();
					for (Iterator<String> i = o == null ? null : o.keys(); i != null && i.hasNext();) {
						String k = i.next();
						map.put(k, o.optString(k));
					}
					// An absent or empty urlMap keeps the previous rules.
					if (!map.isEmpty())
						urlMap.setMapRules(map);
				}
			};
			configService().addListener("urlMap", rules);
			// Loads the current rules now rather than waiting for the first change.
			rules.onConfigChange("urlMap", null, null);
		}
		return urlMap;
	}
}
