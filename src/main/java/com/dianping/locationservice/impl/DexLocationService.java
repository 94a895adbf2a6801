/*
 * Forwards every LocationService call to either the built-in LocationService10 or a class loaded
 * from a downloaded dex archive. The target version comes from the locDex5Version config key, read
 * at construction and on each change; a positive version leads to upgradeDex, which reuses an
 * archive already in the private loc5 directory or downloads it, with this object as the HTTP
 * handler. Downloads are written to disk on the Daemon looper, and an immediate update restarts
 * the service on the main looper through dexUpdateNow. Outside listeners are fed by one relay
 * listener attached to each inner service.
 */
package com.dianping.locationservice.impl;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.dianping.accountservice.AccountService;
import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.archive.DPObject;
import com.dianping.configservice.ConfigChangeListener;
import com.dianping.configservice.ConfigService;
import com.dianping.dataservice.StringInputStream;
import com.dianping.dataservice.http.BasicHttpRequest;
import com.dianping.dataservice.http.HttpRequest;
import com.dianping.dataservice.http.HttpRequestHandler;
import com.dianping.dataservice.http.HttpResponse;
import com.dianping.dataservice.http.HttpService;
import com.dianping.dataservice.http.NetworkInfoHelper;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.locationservice.impl10.LocationService10;
import com.dianping.model.GPSCoordinate;
import com.dianping.util.Daemon;
import com.dianping.util.DateUtil;
import com.dianping.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class DexLocationService implements LocationService, HttpRequestHandler {
	/**
	 * Versions at or below this are treated as 0, which selects the built-in service.
	 */
	private static final int MIN_LOC_DEX_VERSION = 0;
	private static final String TAG = "location";
	
	private final Context context;
	private ConfigService config;
	private LocationService service;
	/**
	 * Version of the service currently loaded; start compares it with configVersion to decide
	 * whether to load again.
	 */
	private int serviceVersion;
	private int configVersion;
	/**
	 * Version, class name and update flag of the download in flight; they are reset together when
	 * it ends, fails or is replaced, and upgradeVersion also tags its completion message.
	 */
	private int upgradeVersion;
	private String upgradeClassName;
	private boolean upgradeUpdateNow;
	private HttpRequest upgradeRequest;
	
	public DexLocationService(Context context, ConfigService config) {
		this.context = context;
		this.config = config;
		configVersion = config.getRootInt("locDex5Version", 0);
		if (configVersion <= MIN_LOC_DEX_VERSION) {
			Log.i(TAG, "location dex version " + configVersion + " < " + MIN_LOC_DEX_VERSION + "(MIN)");
			configVersion = 0;
		}
		// The listener rereads all locDex5 keys whenever locDex5Version changes.
		config.addListener("locDex5Version", configListener);
		if (configVersion > 0) {
			String url = config.getRootString("locDex5Url", null);
			String className = config.getRootString("locDex5ClassName", null);
			boolean updateNow = config.getRootBoolean("locDex5UpdateNow", false);
			upgradeDex(url, configVersion, className, updateNow);
		}
	}

	@Override
	public int status() {
		// With no inner service yet, status is 0, which also keeps dexUpdateNow from restarting.
		return service == null ? 0 : service.status();
	}

	@Override
	public boolean hasLocation() {
		return service == null ? false : service.hasLocation();
	}

	@Override
	public DPObject location() {
		return service == null ? null : service.location();
	}

	@Override
	public GPSCoordinate realCoordinate() {
		return service == null ? null : service.realCoordinate();
	}

	@Override
	public GPSCoordinate offsetCoordinate() {
		return service == null ? null : service.offsetCoordinate();
	}

	@Override
	public String address() {
		return service == null ? null : service.address();
	}

	@Override
	public DPObject city() {
		return service == null ? null : service.city();
	}
	
	private Class<?> loadClass(int version) throws Exception {
		File dir = getLocDir();
		// The c<version> file holds the class name and only its first line is used, so contents
		// "a.B\nx" give "a.B"; the buffer is sized by available() and filled by a single read.
		FileInputStream fis = new FileInputStream(new File(dir, "c" + version));
		byte[] bytes = new byte[fis.available()];
		int l = fis.read(bytes);
		fis.close();
		String className = new String(bytes, 0, l, "utf-8");
		l = className.indexOf('\n');
		if (l >= 0) {
			className = className.substring(0, l);
		}
		
		// An archive stored under the bare name v<version> is renamed to v<version>.apk before
		// loading.
		File dexPath = new File(dir, "v" + version + ".apk");
		if (!dexPath.exists()) {
			File oldPath = new File(dir, "v" + version);
			if (oldPath.exists()) {
				oldPath.renameTo(dexPath);	
			}
		}
		
		File dexOutputDir = getDexOutDir(version);
		// DPDexClassLoader checks the archive's signing certificates on the first loadClass and
		// throws ClassNotFoundException when they do not match; optimized output goes to a
		// per-version directory.
		DPDexClassLoader loader = new DPDexClassLoader(dexPath.getAbsolutePath(), dexOutputDir.getAbsolutePath(), null, context.getClassLoader());
		return loader.loadClass(className);
	}

	@Override
    public boolean start() {
		int version = configVersion;
	    
    	if (version != serviceVersion) {
    		if (version == 0) {
    			// For version 0 an existing LocationService10 is kept, while a dex service is
    			// dropped so that the fallback below creates the built-in one.
    			if (!(service instanceof LocationService10)) {
    				service = null;
    				serviceVersion = version;
    			}
    		} else {
    			try {
    				Class<?> c = loadClass(version);
    				// The loaded class must implement LocationService and have a public
    				// constructor taking a Context.
    				service = (LocationService)c.getConstructor(Context.class).newInstance(context);
    				serviceVersion = version;
    				service.addListener(listener);
    				Log.i(TAG, "location dex class loaded, version=" + version);
    			} catch (Exception e) {
    				// service and serviceVersion keep their old values, so the previous service or
    				// the fallback runs, and the next start tries loading again.
    				Log.e(TAG, "location dex class load fail", e);
    				
    				// 当前使用的DEX出现加载问题，上传异常日志
    				uploadDexException(e);
                }
			}
		}
    	
    	if (service == null) {
			service = new LocationService10(context);
			service.addListener(listener);
			Log.i(TAG, "location dex version=0, DefaultLocationService");
		}
    	
	    return service.start();
    }

	@Override
    public void stop() {
	    if (service != null) {
	    	service.stop();
	    }
    }

	@Override
    public boolean refresh() {
	    // Without an inner service, refresh reports true.
	    return service == null ? true : service.refresh();
    }

	@Override
    public void selectCoordinate(int type, GPSCoordinate dp) {
		if (service != null) {
			service.selectCoordinate(type, dp);
		}
    }

	private final ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();

	@Override
    public void addListener(LocationListener l) {
		listeners.add(l);
    }

	@Override
    public void removeListener(LocationListener l) {
		listeners.remove(l);
    }
	
	/**
	 * Attached to each inner service; passes every change to the outside listeners in registration
	 * order, with the inner service as sender.
	 */
	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(LocationService sender) {
			for (LocationListener l : listeners) {
				l.onLocationChanged(sender);
			}			
		}
	};
	
	private final ConfigChangeListener configListener = new ConfigChangeListener() {
		@Override
		public void onConfigChange(String name, Object oldValue, Object newValue) {
			configVersion = config.getRootInt("locDex5Version", 0);;
			if (configVersion <= MIN_LOC_DEX_VERSION) {
				Log.i(TAG, "location dex version "+configVersion+" < "+MIN_LOC_DEX_VERSION+"(MIN)");
				configVersion = 0;
			}
			if (configVersion > 0) {
				String url = config.getRootString("locDex5Url", null);
				String className = config.getRootString("locDex5ClassName", null);
				boolean updateNow = config.getRootBoolean("locDex5UpdateNow", false);
				upgradeDex(url, configVersion, className, updateNow);
			}
		}
	};

	private File getLocDir() {
		File dex = context.getDir("dex", Context.MODE_PRIVATE);
		File loc = new File(dex, "loc5");
		if (!loc.exists()) loc.mkdir();
		return loc;
	}

	private File getDexOutDir(int version) {
		File dexout = context.getDir("dexout", Context.MODE_PRIVATE);
		File loc = new File(dexout, "loc5");
		if (!loc.exists()) loc.mkdir();
		File dir = new File(loc, "v" + version);
		if (!dir.exists()) dir.mkdir();
		return dir;
	}

	private void upgradeDex(String url, int version, String className, boolean updateNow) {
		// Incomplete config cannot be downloaded; with updateNow the service switches back to the
		// built-in one through version 0.
		if (url == null || url.length() == 0 || version <= 0
				|| className == null || className.length() == 0) {
			if (updateNow) {
				dexUpdateNow(0);
			}
			return;
		}

		HttpService http = (HttpService)DPApplication.instance().getService("http");
		
		if (upgradeRequest != null) {
			// A download of the same version already running is left alone; one for another
			// version is aborted and its state cleared.
			if (upgradeVersion == version) return;
			http.abort(upgradeRequest, this, true);
			upgradeVersion = 0;
			upgradeClassName = null;
			upgradeUpdateNow = false;
			upgradeRequest = null;
		}
		
		File f = new File(getLocDir(), "v" + version + ".apk");
		// An archive already on disk is reused and replaces the running service only when
		// updateNow is set.
		if (f.exists()) {
			if (updateNow) {
				dexUpdateNow(version);
			}
			
		} else {
			upgradeVersion = version;
			upgradeClassName = className;
			upgradeUpdateNow = updateNow;
			upgradeRequest = BasicHttpRequest.httpGet(url);
			http.exec(upgradeRequest, this);
		}
	}
	
	private void dexUpdateNow(int version) {
		// Restarts only when a running inner service reports a positive status; configVersion is
		// set first so that start loads the requested version.
		if (status() > 0) {
			Log.i(TAG, "dex update now, version=" + version);
			
			configVersion = version;
			stop();
			start();
		}
	}
	
	@Override
    public void onRequestStart(HttpRequest req) {
	    
    }

	@Override
    public void onRequestProgress(HttpRequest req, int sent, int total) {
	    
    }

	@Override
    public void onRequestFinish(HttpRequest req, HttpResponse resp) {
		upgradeRequest = null;
		// upgradeVersion becomes the message code, which lets the handler drop results of a
		// download that was replaced in the meantime.
		dhandler.sendMessage(dhandler.obtainMessage(upgradeVersion, resp));
    }

	@Override
    public void onRequestFailed(HttpRequest req, HttpResponse resp) {
		Log.w(TAG, "location dex file download fail "+req.url()+" : "+resp.error());
		// Only the current download's state is cleared; failures of aborted requests leave it
		// untouched.
		if (req == upgradeRequest) {
			upgradeVersion = 0;
			upgradeClassName = null;
			upgradeUpdateNow = false;
			upgradeRequest = null;
		}
    }
	
	private final Handler dhandler = new Handler(Daemon.looper()) {
		@Override
		public void handleMessage(Message msg) {
			// A stale message: a newer upgradeDex changed upgradeVersion after this download
			// finished.
			if (msg.what != upgradeVersion) return;
			
			HttpResponse resp = (HttpResponse)msg.obj;
			try {
				byte[] bytes = (byte[])resp.result();
				
				File loc = getLocDir();

				// The archive is written under a temporary name so that v<version>.apk only
				// appears once complete; the suffix is elapsedRealtime modulo 1000, so 123456 ms
				// gives tmp456.
				File tmpf = new File(loc, "tmp" + SystemClock.elapsedRealtime() % 1000);
				try {
					FileOutputStream fos = new FileOutputStream(tmpf);
					try {
						fos.write(bytes);
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					tmpf.delete();
					return;					
				}
				
				// The class-name file is written before the rename, so loadClass finds it whenever
				// the archive exists.
				File cpath = new File(loc, "c" + upgradeVersion);
				FileOutputStream fos = new FileOutputStream(cpath);
				try {
					fos.write(upgradeClassName.getBytes("utf-8"));
				} finally {
					fos.close();
				}
				
				File path = new File(loc, "v" + upgradeVersion + ".apk");
				boolean r = tmpf.renameTo(path);
				// The restart is posted to the main looper instead of running on the Daemon
				// thread.
				if (r && upgradeUpdateNow) {
					mhandler.sendEmptyMessage(upgradeVersion);
				}
				
				Log.i(TAG, "new location dex file downloaded, version="+upgradeVersion);
			} catch (Exception ex) {
				Log.e(TAG, "unable to write dex file to disk", ex);
			} finally {
				// State is reset even when writing fails, so a later config change can start a new
				// download.
				upgradeVersion = 0;
				upgradeClassName = null;
				upgradeUpdateNow = false;
				upgradeRequest = null;
			}
		}
	};
	
	private final Handler mhandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			dexUpdateNow(msg.what);
		}
	};
	
	/**
	 * Builds a plain-text report headed by a random UUID line, with environment, device and
	 * account fields and then the stack trace, and posts it; errors while building are swallowed,
	 * the text written so far is still sent, and the response is ignored.
	 */
	private void uploadDexException(Throwable ex){
		StringWriter sw = new StringWriter();
		try{
			PrintWriter w = new PrintWriter(sw);
	
			w.print("===============================");
			w.print(UUID.randomUUID().toString());
			w.println("============================");
	
			if( Environment.isDebug() )
				w.println("debug=true");
			w.print("addtime=");
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			w.println(fmt.format(new Date(DateUtil.currentTimeMillis())));
			
			w.print("user-agent=");
			w.println(Environment.mapiUserAgent());
			w.print("deviceid=");
			w.println(Environment.deviceId());
			w.print("sessionid=");
			w.println(Environment.sessionId());
			w.print("cityid=");
			w.println(DPApplication.instance().city());
			w.print("token=");
			w.println(accountService().token());
			w.print("network=");
			w.println(new NetworkInfoHelper(DPApplication.instance()).getNetworkInfo());
			w.print("os-version=");
			w.println(Build.VERSION.RELEASE);
			w.print("os-build=");
			w.println(Build.ID);
			w.print("device-brand=");
			w.println(Build.BRAND);
			w.print("device-model=");
			w.println(Build.MODEL);
			w.print("device-fingerprint=");
			w.println(Build.FINGERPRINT);
	
			w.println();
			ex.printStackTrace(w);
			w.println();
			w.println();
			w.close();
		}catch(Exception _e){
		}
		
		HttpRequest req = new BasicHttpRequest("https://stats.example/utm.js?v=androiddexc", "POST", new StringInputStream(sw.toString(), "UTF-8"));
		httpService().exec(req, new HttpRequestHandler() {
			@Override
            public void onRequestStart(HttpRequest req) { }

			@Override
            public void onRequestProgress(HttpRequest req, int sent, int total) { }

			@Override
            public void onRequestFinish(HttpRequest req, HttpResponse resp) { }

			@Override
            public void onRequestFailed(HttpRequest req, HttpResponse resp) { }
		});
	}
	
	/**
	 * Both helpers look the service up by name on the application instance at each call.
	 */
	static HttpService httpService() {
		return (HttpService)DPApplication.instance().getService("http");
	}
	
	static AccountService accountService() {
		return (AccountService)DPApplication.instance().getService("account");
	}
}
