/*
 * Tracks the device position for listeners by combining platform GPS and network fixes with
 * cell-tower and Wi-Fi readings, sending them to a locate endpoint, then filling in the address
 * with a reverse-geocode request. start() either reuses a recent cached result or creates a
 * Refresh handler on the main looper, which repeatedly handles message 1 to gather cells and
 * Wi-Fi, send cell and Wi-Fi lookups over HTTP, and finally post one locate request. The result
 * fills the outer location, coordinate, address and city fields, while status moves between -1
 * (failed), 0 (idle), 1 (locating) and 2 (located), and dispatchChanged notifies listeners after
 * each change. When the locate response holds several locations, a selection activity is launched
 * and selectCoordinate later feeds the chosen one back into the same Refresh. The outer refresh
 * field marks the one live Refresh, and any other instance stops itself on its next message.
 */
package com.dianping.locationservice.impl10;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.widget.Toast;

import com.dianping.app.DPApplication;
import com.dianping.app.Environment;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.StringInputStream;
import com.dianping.dataservice.http.BasicHttpRequest;
import com.dianping.dataservice.http.HttpRequest;
import com.dianping.dataservice.http.HttpRequestHandler;
import com.dianping.dataservice.http.HttpResponse;
import com.dianping.dataservice.http.HttpService;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiFormInputStream;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiRequestHandler;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.locationservice.LocationListener;
import com.dianping.locationservice.LocationService;
import com.dianping.model.GPSCoordinate;
import com.dianping.statistics.StatisticsService;
import com.dianping.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationService10 implements LocationService, MApiRequestHandler
{
    /**
     * Sent as the impl query parameter of every locate request.
     */
    private static final int IMPL = 10;
    private static final String TAG = "location";
    
    private final ArrayList<LocationListener> listeners = new ArrayList<LocationListener>();
    /**
     * Wall-clock time at which lastLocation was stored; start() reuses lastLocation only while
     * this falls inside the cache window, and refresh() zeroes it so the cache cannot be reused.
     */
    private long lastLocationMillis;
    /**
     * -1 after a failure, 0 when idle, 1 while a Refresh is locating, 2 once location holds a
     * result; start(), stop(), refresh() and the Refresh steps are the only writers.
     */
    private int status;
    /**
     * The current result, cleared by stop() and by each new refresh; hasLocation() reports whether
     * it is set.
     */
    private DPObject location;
    /**
     * Survives stop() so a later start() can serve it as a cached result; only refresh() and a new
     * successful locate replace it.
     */
    private DPObject lastLocation;
    /**
     * Built from the Lat and Lng fields of location; the offset variant below uses OffsetLat and
     * OffsetLng with the same accuracy and source.
     */
    private GPSCoordinate realCoordinate;
    private GPSCoordinate offsetCoordinate;
    private String address;
    private DPObject city;
    private Context context;
    private LocationManager locationManager;
    private CellInfoManager cellInfoManager;
    private WifiInfoManager wifiInfoManager;
    private MApiService mapi;
    private HttpService http;
    private StatisticsService statistics;
    /**
     * The Refresh currently gathering data, or null when none runs; Refresh.handleMessage compares
     * itself with this field to find out whether it is stale.
     */
    private Refresh refresh;
    /**
     * Pending reverse-geocode request; a new one aborts it first, and onRequestFinish accepts a
     * response only when it belongs to this exact request.
     */
    private MApiRequest rgcRequest;
    /**
     * Forwards each Wi-Fi scan broadcast to the live Refresh; Refresh.start registers it and
     * Refresh.stop unregisters it, so it receives nothing while no refresh runs.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction()) && refresh != null)
                refresh.wifiScanResult(wifiInfoManager.getWifiInfos());
        }
    };
    
    /**
     * Looks up a getService(String) method on the context by reflection and asks it for the three
     * services; if the method is missing or any call throws, the rest stay null and start() later
     * reports failure when mapi or http is null.
     */
    public LocationService10(Context context) {
        this.context = context;
        try {
            Method m = context.getClass().getMethod("getService", String.class);
            mapi = (MApiService)m.invoke(context, "mapi");
            http = (HttpService)m.invoke(context, "http");
            statistics = (StatisticsService)m.invoke(context, "statistics");
        } catch (Exception e) {
            Log.e(TAG, "unable to get MApiService or HttpService or StatisticsService", e);
        }
    }
    
    @Override
    public int status() {
        return status;
    }

    @Override
    public boolean hasLocation() {
        return location != null;
    }

    @Override
    public DPObject location() {
        return location;
    }

    @Override
    public GPSCoordinate realCoordinate() {
        return realCoordinate;
    }
    
    @Override
    public GPSCoordinate offsetCoordinate() {
        return offsetCoordinate;
    }

    @Override
    public String address() {
        return address;
    }
    
    @Override
    public DPObject city() {
        return city;
    }
    
    /**
     * Reports a provider as disabled when the query throws, for example when the location
     * permission is missing, so callers treat any error as no provider.
     */
    private boolean isProviderEnabled(LocationManager lm, String name) {
        boolean ret = false;
        try {
            ret = lm.isProviderEnabled(name);
        } catch (Exception e) {}
        return ret;
    }
    
    /**
     * Returns null for a null location; otherwise copies Lat, Lng, Accuracy and Source into a
     * coordinate whose time offset is 0.
     */
    private GPSCoordinate coordinate(DPObject location) {
        return location == null? null : new GPSCoordinate(
                location.getDouble("Lat"), location.getDouble("Lng"), location.getInt("Accuracy"),
                0, location.getString("Source"));
    }
    
    private GPSCoordinate offsetCoordinate(DPObject location) {
        return location == null? null : new GPSCoordinate(
                location.getDouble("OffsetLat"), location.getDouble("OffsetLng"), location.getInt("Accuracy"),
                0, location.getString("Source"));
    }
    
    /**
     * Does nothing without mapi or a location. Builds a GET from the coordinate of location with
     * latitude, longitude, accuracy and source; the response is applied in onRequestFinish only
     * while status is still 2.
     */
    private void requestRgc() {
        if (mapi != null && location != null) {
            if (rgcRequest != null)
                mapi.abort(rgcRequest, this, true);
            GPSCoordinate c = coordinate(location);
            StringBuilder sb = new StringBuilder("http://m.api.citylife.example/rgc.bin?");
            sb.append("lat=").append(c.latitudeString());
            sb.append("&lng=").append(c.longitudeString());
            sb.append("&accuracy=").append(c.accuracy());
            sb.append("&source=").append(c.source());
            rgcRequest = BasicMApiRequest.mapiGet(sb.toString(), CacheType.NORMAL);
            mapi.exec(rgcRequest, this);
        }
    }
    
    @Override
    public boolean start() {
        // Status 1 or 2 means a refresh is running or a result exists; the call succeeds without
        // resetting anything and without notifying listeners.
        if (status > 0) {
            Log.i(TAG, "fail to start, already started");
            return true;
        }
        
        // Without both network services no lookup can run, so the service enters the failed state,
        // notifies listeners and shows an error toast.
        if (mapi == null || http == null) {
            Toast.makeText(context, "无法打开定位服务，应用程序运行环境错误", Toast.LENGTH_SHORT).show();
            status = -1;
            dispatchChanged();
            return false;
        }
        
        // The managers are created once and kept across stop and start; a failure here, such as a
        // missing permission, puts the service into the failed state.
        try {
            if (locationManager == null)
                locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
            if (cellInfoManager == null)
                cellInfoManager = new CellInfoManager(context);
            if (wifiInfoManager == null)
                wifiInfoManager = new WifiInfoManager(context);
        } catch (Exception e) {
            status = -1;
            dispatchChanged();
            Log.e(TAG, "unable to create LocationManager or CellInfoManager or WifiInfoManager", e);
            Toast.makeText(context, "无法打开定位服务，应用程序权限不足", Toast.LENGTH_SHORT).show();
            return false;
        }
        
        // At least one platform provider must be on; the cell and Wi-Fi lookups alone do not allow
        // a start.
        boolean hasGps = isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER);
        boolean hasNetwork = isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER);
        if (hasGps || hasNetwork) {
            status = 1;
            location = null;
            realCoordinate = null;
            offsetCoordinate = null;
            address = null;
            city = null;
            // Cache window: 30 s when Log.LEVEL is below Integer.MAX_VALUE, otherwise 300 s. For a
            // result stored at T, a start at T+20 s reuses it either way, while a start at T+60 s
            // reuses it only in the 300 s case.
            long cachedLocationTimeLimit = Log.LEVEL < Integer.MAX_VALUE ? 30000L : 300000L;
            long nowMillis;
            
            // The first check requires the stored time to be strictly before now, so a clock set
            // back past the store time makes the cached result unusable; nowMillis is assigned
            // inside the condition and is only read here.
            if (lastLocation != null && lastLocationMillis < (nowMillis = System.currentTimeMillis()) &&
                    lastLocationMillis > (nowMillis - cachedLocationTimeLimit)) {
                location = lastLocation;
                realCoordinate = coordinate(location);
                offsetCoordinate = offsetCoordinate(location);
                address = location.getString("Address");
                city = location.getObject("City");
                // A cached location still gets a fresh reverse-geocode request, so its address may
                // change after start() returns.
                requestRgc();
                status = 2;
                Log.i(TAG, "use cached location " + location);
            } else {
                // A non-forced refresh does not wait for a platform fix before locating.
                refresh = new Refresh(false);
                refresh.start();
            }
            
            // Listeners hear status 1 while a refresh runs or status 2 right away when the cache
            // was used.
            dispatchChanged();
            return true;
        } else {
            status = -1;
            dispatchChanged();
            Log.i(TAG, "fail to start, no provider enabled");
            return false;
        }
    }

    @Override
    public void stop() {
        // From the failed state stop only returns to idle; at status 0 it does nothing and
        // notifies no one.
        if (status < 0) {
            status = 0;
            dispatchChanged();
            Log.i(TAG, "stop, fail -> idle");
        } else if (status > 0) {
            // Tears down the live refresh and any reverse-geocode request before clearing results;
            // lastLocation is kept as the cache.
            if (refresh != null) {
                refresh.stop();
                refresh = null;
            }
            if (rgcRequest != null && mapi != null) {
                mapi.abort(rgcRequest, this, true);
                rgcRequest = null;
            }
            location = null;
            realCoordinate = null;
            offsetCoordinate = null;
            address = null;
            city = null;
            status = 0;
            dispatchChanged();
            Log.i(TAG, "stop");
        }
    }

    @Override
    public boolean refresh() {
        // Records a statistics entry with the status and, when known, the current coordinate
        // before anything is reset.
        if (statistics != null) {
            ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(10);
            params.add(new BasicNameValuePair("trainid", "l"));
            params.add(new BasicNameValuePair("refresh", "1"));
            params.add(new BasicNameValuePair("status", String.valueOf(status)));
            if (location != null)
                params.add(new BasicNameValuePair("coord", coordinate(location).toString()));
            statistics.record(params);
            statistics.flush();
        }
        
        // Clearing the cache here makes the start() call below always run a new refresh; when the
        // service is not running, that refresh is the non-forced kind.
        lastLocationMillis = 0L;
        lastLocation = null;
        if (status < 1)
            return start();
        
        status = 1;
        location = null;
        realCoordinate = null;
        offsetCoordinate = null;
        address = null;
        city = null;
        // The old Refresh stops listening; any of its messages still queued return early, because
        // the refresh field no longer points to it.
        if (refresh != null)
            refresh.stop();
        if (rgcRequest != null && mapi != null) {
            mapi.abort(rgcRequest, this, true);
            rgcRequest = null;
        }
        // A forced refresh waits for a platform fix or the total timeout before locating, and
        // shows toasts when Wi-Fi is off or when nothing is found.
        refresh = new Refresh(true);
        refresh.start();
        dispatchChanged();
        return true;
    }

    @Override
    public void addListener(LocationListener l) {
        listeners.add(l);
    }
    
    @Override
    public void removeListener(LocationListener l) {
        listeners.remove(l);
    }
    
    /**
     * Calls every listener synchronously on the caller's thread, in the order they were added,
     * passing this service.
     */
    public void dispatchChanged() {
        for (LocationListener l : listeners)
            l.onLocationChanged(this);
    }

    @Override
    public void selectCoordinate(int which, GPSCoordinate goodCoord) {
        // Acts only while the live Refresh is waiting for a choice; at that point its locateResult
        // is set, because the selection activity is launched only after a result arrived.
        if (refresh != null && refresh.wait4Select) {
            DPObject selected = null;
            if (goodCoord != null) {
                DPObject[] locations = refresh.locateResult.getArray("Locations");
                if (locations != null) {
                    // The loop does not break, so when several locations share goodCoord's source,
                    // the last one wins.
                    for (DPObject l : locations) {
                        String source = l.getString("Source");
                        if (source != null && source.equals(goodCoord.source()))
                            selected = l;
                    }
                }
            }
            
            // Falls back to the first location; if the list is empty, selected stays null and the
            // Refresh keeps waiting.
            if (selected == null) {
                DPObject[] locations = refresh.locateResult.getArray("Locations");
                if (locations != null && locations.length != 0)
                    selected = locations[0];
                else
                    selected = null;
            }
            
            refresh.selected = selected;
            // Only posts message 1; the chosen location is committed later in handleMessage, so
            // refresh is still non-null for the statistics call below.
            refresh.refresh(0);
            
            String sel;
            // which 0 is reported as "default" and -1 as "none"; any other value reports
            // goodCoord's source, or "default" when it is null.
            if (which == 0)
                sel = "default";
            else if (which == -1)
                sel = "none";
            else
                sel = goodCoord == null? "default" : goodCoord.source();
            doStatistics(refresh, sel);
            Log.i(TAG, "select coord, source=" + sel);
        }
    }

    /**
     * Reports every candidate location and the raw cell and Wi-Fi readings of a Refresh. Each
     * coordinate becomes "lat,lng,accuracy,0,source", and entries are joined with '|'; two
     * locations give "lat1,lng1,acc1,0,src1|lat2,lng2,acc2,0,src2".
     */
    private void doStatistics(Refresh r, String sel) {
        if (statistics != null) {
            StringBuilder sbc = new StringBuilder();
            DPObject[] locations = r.locateResult.getArray("Locations");
            if (locations != null) {
                for (DPObject l : locations) {
                    if (sbc.length() > 0)
                        sbc.append('|');
                    GPSCoordinate c = coordinate(l);
                    sbc.append(c.latitudeString());
                    sbc.append(',');
                    sbc.append(c.longitudeString());
                    sbc.append(',');
                    sbc.append(c.accuracy());
                    sbc.append(',');
                    sbc.append('0');
                    sbc.append(',');
                    sbc.append(c.source());
                }
            }
            
            List<NameValuePair> params = new ArrayList<NameValuePair>(10);
            params.add(new BasicNameValuePair("trainid", "l"));
            params.add(new BasicNameValuePair("select", sel));
            if (r.locateResult.getString("UUID") != null)
                params.add(new BasicNameValuePair("uuid", r.locateResult.getString("UUID")));
            params.add(new BasicNameValuePair("coords", sbc.toString()));
            if (r.cells != null)
                params.add(new BasicNameValuePair("cells", r.cells.getInfoString()));
            if (r.cdmaCell != null)
                params.add(new BasicNameValuePair("cdma", r.cdmaCell.getInfoString()));
            if (r.wifis != null)
                params.add(new BasicNameValuePair("wifis", r.wifis.getInfoString()));
            statistics.record(params);
            statistics.flush();
        }
    }
    
    /**
     * Reports locate timings in milliseconds; elapse_pre and elapse_total are left out when zero.
     * Unlike the other statistics methods, this one does not flush.
     */
    private void doStatistics(long elapse, long elapse_pre, long elapse_total) {
        if (statistics != null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>(10);
            params.add(new BasicNameValuePair("trainid", "l"));
            params.add(new BasicNameValuePair("elapse", String.valueOf(elapse)));
            if (elapse_pre != 0)
                params.add(new BasicNameValuePair("elapse_pre", String.valueOf(elapse_pre)));
            if (elapse_total != 0)
                params.add(new BasicNameValuePair("elapse_total", String.valueOf(elapse_total)));
            statistics.record(params);
        }
    }
    
    /**
     * Returns the first valid coordinate whose source equals the given one, formatted as
     * "lat,lng@accuracy,timeOffset", or defaultStr when none matches; source must not be null.
     */
    private String getCoordStr(List<GPSCoordinate> coords, String source, String defaultStr) {
        for (GPSCoordinate c : coords) {
            if (source.equals(c.source()) && c.isValid()) {
                return c.latitudeString() + "," + c.longitudeString() + "@" +
                        c.accuracy() + "," + c.timeOffset();
            }
        }
        return defaultStr;
    }
    
    /**
     * Builds a log line "(lat,lng) address[city name]"; a missing City object only drops the
     * bracketed part, because the exception is swallowed.
     */
    private String getLocationStr(DPObject location) {
        if (location == null) {
            return "null";
        } else {
            GPSCoordinate c = coordinate(location);
            StringBuilder sb = new StringBuilder();
            sb.append('(').append(c.latitudeString()).append(',').append(c.longitudeString()).append(')');
            sb.append(" ").append(location.getString("Address"));
            try {
                sb.append('[').append(location.getObject("City").getString("Name")).append(']');
            } catch (Exception e) {}
            return sb.toString();
        }
    }

    @Override
    public void onRequestStart(MApiRequest req) {}
    
    @Override
    public void onRequestProgress(MApiRequest req, int progress, int total) {}
    
    @Override
    public void onRequestFinish(MApiRequest req, MApiResponse resp) {
        // Responses to superseded requests, or those arriving after stop or a new refresh, are
        // ignored, since status is then no longer 2 or rgcRequest no longer matches.
        if (req == rgcRequest && status == 2 && location != null) {
            if (resp.result() instanceof DPObject) {
                String address = ((DPObject)resp.result()).getString("Address");
                // An empty or missing address keeps the address already taken from the locate
                // result.
                if (address == null || address.length() <= 0) {
                    Log.e(TAG, "rgc.bin Location.Address = null");
                } else {
                    this.address = address;
                    // Rebuilds location with the new Address so that later readers of location()
                    // see it too.
                    location = location.edit()
                            .putString("Address", address).generate();
                    dispatchChanged();
                }
            }
            rgcRequest = null;
        }
    }
    
    @Override
    public void onRequestFailed(MApiRequest req, MApiResponse resp) {}
    
    /**
     * Runs one refresh on the main looper. Message 1 is a gathering step, 4 retries the locate
     * request, 5 delivers a cell lookup result and 6 a Wi-Fi result. It also receives platform
     * location updates and the locate response.
     */
    private class Refresh extends Handler implements android.location.LocationListener, MApiRequestHandler
    {
        /**
         * Timings in ms: GSM cells are sampled every 200 ms during the first 1200 ms, a Wi-Fi scan
         * is awaited up to 8000 ms, and after 12000 ms every missing source counts as unavailable.
         */
        private int INTERVAL_CELL = 200;
        private int TIMEOUT_CELL = 1200;
        private int TIMEOUT_WIFI = 8000;
        private int TIMEOUT_TOTAL = 12000;
        public final boolean isForce;
        
        private boolean isLocationStarted = false;
        /**
         * Zero until the first step has set up cells and Wi-Fi; afterwards it holds the
         * elapsedRealtime from which every elapse is measured.
         */
        private long startUptime = 0;
        /**
         * Elapse at the moment the locate request was first sent, reported with the response
         * timings.
         */
        private long elapsePre = 0;
        
        /**
         * Null means a source has not answered yet, and GPSCoordinate.NULL means it has answered
         * with nothing; locating waits until the cell and Wi-Fi coordinates are both non-null.
         */
        private GPSCoordinate receivedCoord;
        private GPSCoordinate cellCoord;
        private GPSCoordinate wifiCoord;
        
        /**
         * tmpCells collects GSM samples during the sampling window; they move into cells once the
         * window ends, and cells then drives the lookup.
         */
        private GsmCellInfoList cells;
        private GsmCellInfoList tmpCells;
        private WifiInfoList wifis;
        
        private boolean isCdma;
        private CdmaCellInfo cdmaCell;
        
        /**
         * Set once a lookup is sent, so later steps do not send it again.
         */
        private HttpRequest cellRequest;
        private HttpRequest wifiRequest;
        private MApiRequest locateRequest;
        
        /**
         * elapsedRealtime of the first locate response or failure, used as the base for retry
         * timing statistics.
         */
        private long locateRequestFirstFinishTime;
        private int locateRequestRetry;
        private DPObject locateResult;
        /**
         * Set when the locate request has failed three times or returned no locations; the next
         * step then puts the service into the failed state.
         */
        private boolean locateFail;
        
        /**
         * True while the selection activity is open; selected is filled by selectCoordinate and
         * committed on the next step.
         */
        private boolean wait4Select;
        private DPObject selected;
        
        public Refresh(boolean isForce) {
            // The main looper makes every step, toast and listener callback run on the UI thread,
            // whichever thread posts the message.
            super(Looper.getMainLooper());
            this.isForce = isForce;
        }
        
        // LocationListener
        public void onLocationChanged(Location location) {
            // Only the latest fix is kept, so a later network fix replaces an earlier GPS fix and
            // the other way round.
            receivedCoord = new GPSCoordinate(location);
            Log.i(TAG, "refresh location result " + receivedCoord);
            refresh(0);
        }
        
        // LocationListener
        public void onProviderDisabled(String provider) {}
        
        // LocationListener
        public void onProviderEnabled(String provider) {
            // A provider switched on during a refresh is added to the running updates.
            if (isLocationStarted)
                locationManager.requestLocationUpdates(provider, 0, 0, this);
        }
        
        // LocationListener
        public void onStatusChanged(String provider, int status, Bundle extras) {}
        
        /**
         * Registers both platform providers and the Wi-Fi receiver only once per instance; a
         * failing receiver registration is ignored. It always posts a first step.
         */
        public void start() {
            if (!isLocationStarted) {
                if (isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
                if (isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER))
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                try {
                    context.registerReceiver(receiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                } catch (Exception e) {}
                isLocationStarted = true;
            }
            refresh(0);
        }
        
        public void stop() {
            // Pending handler messages are not removed here; they are dropped later because the
            // refresh field no longer names this instance.
            if (isLocationStarted) {
                try {
                    locationManager.removeUpdates(this);
                    context.unregisterReceiver(receiver);
                } catch (Exception e) {}
                isLocationStarted = false;
            }
            if (locateRequest != null && mapi != null) {
                mapi.abort(locateRequest, this, true);
                locateRequest = null;
            }
        }
        
        public void refresh(long delay) {
            // Removing any queued step first keeps at most one step scheduled, so the most recent
            // delay always replaces earlier ones.
            removeMessages(1);
            if (delay > 0)
                sendEmptyMessageDelayed(1, delay);
            else
                sendEmptyMessage(1);
        }
        
        public void retryLocate(long delay) {
            removeMessages(4);
            sendEmptyMessageDelayed(4, delay);
        }
        
        public void wifiScanResult(WifiInfoList wifis) {
            // Only the first scan result is kept; later scans still trigger an extra step.
            if (this.wifis == null) {
                this.wifis = wifis;
                long elapse = SystemClock.elapsedRealtime() - startUptime;
                Log.i(TAG, "wifi scan result in " + elapse + "ms");
            }
            refresh(0);
        }
        
        /**
         * Called from HTTP callbacks; posting a message moves the result onto the handler thread
         * before any field is written. The sender "cell" maps to message 5, and anything else to
         * 6.
         */
        public void postResult(Object sender, GPSCoordinate result) {
            if ("cell".equals(sender)) {
                sendMessage(obtainMessage(5, result));
                Log.i(TAG, "refresh cell result " + result);
            } else {
                sendMessage(obtainMessage(6, result));
                Log.i(TAG, "refresh wifi result " + result);
            }
        }
        
        @Override
        public void handleMessage(Message msg) {
            // A replaced or finished Refresh stops its updates and ignores the message, so only
            // the live instance changes the shared state.
            if (refresh != this) {
                if (isLocationStarted)
                    stop();
                return;
            }
            
            if (msg.what == 5) {
                cellCoord = (GPSCoordinate)msg.obj;
                refresh(0);
            }
            
            else if (msg.what == 6) {
                wifiCoord = (GPSCoordinate)msg.obj;
                refresh(0);
            }
            
            else if (msg.what == 4 && locateRequest != null) {
                mapi.exec(locateRequest, this);
            }
            
            // Messages 4, 5 and 6 either finish here or post a step; only message 1 runs the steps
            // below.
            if (msg.what != 1)
                return;
            
            // First step: pick the radio type. GSM starts sampling and asks for a cell update,
            // CDMA reads its single cell once, and any other type gets an empty cell list, which
            // later yields no cell coordinate.
            if (startUptime == 0) {
                long nextDelay = 0;
                if (cellInfoManager.isGsm()) {
                    tmpCells = new GsmCellInfoList();
                    cells = null;
                    isCdma = false;
                    cdmaCell = null;
                    CellLocation.requestLocationUpdate();
                    nextDelay = INTERVAL_CELL;
                } else if (cellInfoManager.isCdma()) {
                    tmpCells = null;
                    cells = null;
                    isCdma = true;
                    cdmaCell = cellInfoManager.getCdmaCell();
                    nextDelay = INTERVAL_CELL;
                } else {
                    tmpCells = null;
                    cells = new GsmCellInfoList();
                    isCdma = false;
                    cdmaCell = null;
                    Log.w(TAG, "not gsm nor cdma network");
                }
                // When Wi-Fi is off or the scan cannot start, an empty list stands for no access
                // points; a forced refresh with Wi-Fi off shows a toast, naming the switch "WLAN"
                // for the listed Environment.source() values.
                if (!wifiInfoManager.isWifiEnabled() || !wifiInfoManager.startScan()) {
                    wifis = new WifiInfoList();
                    Log.i(TAG, "wifi scan fail");
                    if(isForce && !wifiInfoManager.isWifiEnabled()){
                    	String wifiStr = "Wifi";                        
                        if(Arrays.asList(new String[]{"bbk","sonyericsson","lg","lenovo","lenovo1","lepad7_hd","lenovointel"}).contains(Environment.source())){
                        	wifiStr = "WLAN";
                        }
                    	Toast.makeText(context, "请打开"+wifiStr+"开关以提高定位精度", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    // Null waits for the scan broadcast; without cell sampling the next step is
                    // set at the Wi-Fi timeout, 8000 ms.
                    wifis = null;
                    if (nextDelay == 0)
                        nextDelay = TIMEOUT_WIFI;
                }
                startUptime = SystemClock.elapsedRealtime();
                refresh(nextDelay);
                return;
            }

            long elapse = SystemClock.elapsedRealtime() - startUptime;
            long nextDelay = -1;
            // Inside the GSM sampling window each step merges the current cells and returns early.
            // Steps come at about 200, 400 … 1000 ms, and the first step at or after 1200 ms moves
            // the samples into cells.
            if (elapse < TIMEOUT_CELL) {
                if (cellInfoManager.isGsm() && tmpCells != null) {
                    tmpCells.merge(cellInfoManager.getGsmCells());
                    refresh(INTERVAL_CELL);
                    return;
                }
            } else if (cellInfoManager.isGsm() && cells == null){
            	cells = tmpCells;
            	tmpCells = null;
                if(cells == null)
                    cells = new GsmCellInfoList();
            }
            // Before the Wi-Fi timeout, nextDelay is the time left: at elapse 1300 it is 6700, so
            // the scan gets a last chance at 8000 ms.
            if (elapse >= TIMEOUT_WIFI) {
                if (wifis == null) {
                    wifis = new WifiInfoList();
                    Log.i(TAG, "wifi timeout");
                }
            } else
                nextDelay = TIMEOUT_WIFI - elapse;
            
            // With no GSM towers, the cell coordinate is unavailable at once; otherwise one POST
            // carries the towers to the cell lookup, and its answer comes back through
            // googleHandler as message 5.
            if (cells != null) {
                if (cells.size() == 0) {
                    cellCoord = GPSCoordinate.NULL;
                    Log.i(TAG, "no gsm cells");
                } else if (cellRequest == null) {
                    JSONObject holder = new JSONObject();
                    try {
                        holder.put("version", "1.1.0");
                        holder.put("host", "maps.google.com");
                        holder.put("request_address", false);
                        holder.put("radio_type", "gsm");
                        holder.put("cell_towers", cells.getGoogleLoc());
                    } catch (JSONException e) {}
                    cellRequest = new BasicHttpRequest("http://www.google.com/loc/json",
                            "POST", new StringInputStream(holder.toString(), "UTF-8"));
                    http.exec(cellRequest, googleHandler);
                    Log.i(TAG, "google loc, " + cells.size() + " gsm: " + cells.getInfoString());
                }
            }
            
            // CDMA sends its single cell the same way; a missing cell also marks the cell
            // coordinate as unavailable.
            if(isCdma){
                if (cdmaCell == null) {
                    cellCoord = GPSCoordinate.NULL;
                    Log.i(TAG, "no cdma cell");
                } else if (cellRequest == null) {
                    JSONObject holder = new JSONObject();
                    try {
                        holder.put("version", "1.1.0");
                        holder.put("host", "maps.google.com");
                        holder.put("request_address", false);
                        holder.put("radio_type", "cdma");
                        JSONArray cell_towers = new JSONArray();
                        cell_towers.put(cdmaCell.getGoogleLoc());
                        holder.put("cell_towers", cell_towers);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    
                    cellRequest = new BasicHttpRequest("http://www.google.com/loc/json",
                            "POST", new StringInputStream(holder.toString(), "UTF-8"));
                    http.exec(cellRequest, googleHandler);
                    Log.i(TAG, "google loc, cdma: " + cdmaCell.getInfoString());
                }
            }
            
            // The Wi-Fi lookup waits until the cell data is settled so it can send the towers
            // together with the access points; one access point or none counts as no Wi-Fi.
            if ((cells != null || isCdma) && wifis != null) {
                if (wifis.size() <= 1) {
                    if (wifiCoord == null) {
                        wifiCoord = GPSCoordinate.NULL;
                        Log.i(TAG, "no wifis");
                    }
                } else if (wifiRequest == null) {
                    JSONObject holder = new JSONObject();
                    try {
                        holder.put("version", "1.1.0");
                        holder.put("host", "maps.google.com");
                        holder.put("request_address", false);
                        if (!isCdma && cells != null && cells.size() > 0) {
                            holder.put("radio_type", "gsm");
                            holder.put("cell_towers", cells.getGoogleLoc());
                        } else if(cdmaCell != null){
                            holder.put("radio_type", "cdma");
                            JSONArray cell_towers = new JSONArray();
                            cell_towers.put(cdmaCell.getGoogleLoc());
                            holder.put("cell_towers", cell_towers);
                        }
                        holder.put("wifi_towers", wifis.getGoogleLoc());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    wifiRequest = new BasicHttpRequest("http://www.google.com/loc/json",
                            "POST", new StringInputStream(holder.toString(), "UTF-8"));
                    http.exec(wifiRequest, googleHandler);
                    Log.i(TAG, "google loc, " + wifis.size() + " wifi: " + wifis.getInfoString());
                }
            }
            
            // After 12000 ms every source still unanswered is marked unavailable, so the locate
            // step below can run.
            if (elapse > TIMEOUT_TOTAL) {
                if (cellCoord == null) {
                    cellCoord = GPSCoordinate.NULL;
                    Log.i(TAG, "refresh cell timeout");
                }
                if (wifiCoord == null) {
                    wifiCoord = GPSCoordinate.NULL;
                    Log.i(TAG, "refresh wifi timeout");
                }
                if (receivedCoord == null) {
                    receivedCoord = GPSCoordinate.NULL;
                    Log.i(TAG, "refresh location timeout");
                }
            }
            
            // Locating starts once the cell and Wi-Fi results are known, and a forced refresh also
            // needs a platform fix or the timeout; the null check on locateResult keeps it from
            // running again after a response.
            if (!locateFail && locateResult == null &&
                    cellCoord != null && wifiCoord != null &&
                    (!isForce || receivedCoord != null)) {
                ArrayList<GPSCoordinate> coords = new ArrayList<GPSCoordinate>(4);
                Location ll;
                GPSCoordinate c;
                
                // A received GPS fix is used if valid; otherwise the last known GPS location
                // counts only if it is fresh within 5 minutes, 300000 ms. The network block below
                // does the same, so at most four coordinates are collected.
                if (receivedCoord != null && receivedCoord.isValid() &&
                        LocationManager.GPS_PROVIDER.equals(receivedCoord.source())) {
                    coords.add(receivedCoord);
                } else if (isProviderEnabled(locationManager, LocationManager.GPS_PROVIDER)) {
                    ll = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    if (ll != null) {
                        c = new GPSCoordinate(ll);
                        if (c.isFresh(5 * 60000))
                            coords.add(c);
                    }
                }
                
                if (receivedCoord != null && receivedCoord.isValid() &&
                        LocationManager.NETWORK_PROVIDER.equals(receivedCoord.source())) {
                    coords.add(receivedCoord);
                } else if (isProviderEnabled(locationManager, LocationManager.NETWORK_PROVIDER)) {
                    ll = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    if (ll != null) {
                        c = new GPSCoordinate(ll);
                        if (c.isFresh(5 * 60000))
                            coords.add(c);
                    }
                }
                
                if (cellCoord.isValid())
                    coords.add(cellCoord);
                if (wifiCoord.isValid())
                    coords.add(wifiCoord);
                
                // With no coordinate at all, the refresh fails. It returns without rescheduling,
                // so this handler posts no more steps.
                if (coords.size() == 0) {
                    if(isForce){
                    	Toast.makeText(context, "刷新失败", Toast.LENGTH_SHORT).show();
                    }
                    stop();
                    refresh = null;
                    status = -1;
                    location = null;
                    realCoordinate = null;
                    offsetCoordinate = null;
                    address = null;
                    city = null;
                    dispatchChanged();
                    Log.i(TAG, "refresh failed, 0 result");
                    return;
                } else if (locateRequest == null) {
                    // The action is refresh for forced runs and loc otherwise, and debug=1 is
                    // added while logging is enabled; the form carries city, token, session,
                    // elapse and every reading and coordinate that exists.
                    StringBuilder url = new StringBuilder("https://m.api.citylife.example/locate.bin?");
                    url.append(isForce? "action=refresh" : "action=loc");
                    url.append("&impl=").append(IMPL);
                    if (Log.LEVEL < Integer.MAX_VALUE)
                        url.append("&debug=1");
                    ArrayList<NameValuePair> forms = new ArrayList<NameValuePair>();
                    forms.add(new BasicNameValuePair("cityid", String.valueOf(DPApplication.instance().city().id())));
                    forms.add(new BasicNameValuePair("token", DPApplication.instance().accountService().token()));
                    forms.add(new BasicNameValuePair("session", Environment.sessionId()));
                    forms.add(new BasicNameValuePair("elapse", String.valueOf(elapse)));
                    if (cells != null && cells.size() > 0)
                        forms.add(new BasicNameValuePair("gsm", cells.getInfoString()));
                    if (cdmaCell != null)
                        forms.add(new BasicNameValuePair("cdma", cdmaCell.getInfoString()));
                    if (wifis != null && wifis.size() > 0)
                        forms.add(new BasicNameValuePair("wifi", wifis.getInfoString()));
                    String t;
                    if ((t = getCoordStr(coords, LocationManager.GPS_PROVIDER, null)) != null)
                        forms.add(new BasicNameValuePair("coord_gps", t));
                    if ((t = getCoordStr(coords, LocationManager.NETWORK_PROVIDER, null)) != null)
                        forms.add(new BasicNameValuePair("coord_network", t));
                    if ((t = getCoordStr(coords, "cell", null)) != null)
                        forms.add(new BasicNameValuePair("coord_cell", t));
                    if ((t = getCoordStr(coords, "wifi", null)) != null)
                        forms.add(new BasicNameValuePair("coord_wifi", t));
                    
                    locateRequest = new BasicMApiRequest(url.toString(), "POST",
                            new MApiFormInputStream(forms), CacheType.DISABLED, false, null);
                    // Each new locate request starts with a fresh retry count; elapsePre records
                    // when it was sent.
                    locateRequestRetry = 0;
                    elapsePre = elapse;
                    mapi.exec(locateRequest, this);
                }
            }
            
            if (!locateFail && locateResult != null && !wait4Select) {
                // A response without locations counts as a failure.
                DPObject[] ls = locateResult.getArray("Locations");
                if (ls == null || ls.length == 0)
                    locateFail = true;
            }
            
            if (locateFail || (locateResult != null && !wait4Select)) {
                if (locateFail) {
                    location = null;
                    realCoordinate = null;
                    offsetCoordinate = null;
                    address = null;
                    city = null;
                    status = -1;
                    Log.i(TAG, "locate fail");
                    dispatchChanged();
                    stop();
                    refresh = null;
                } else {
                    DPObject[] locations = locateResult.getArray("Locations");
                    int n = locations == null? 0 : locations.length;
                    // Several locations open the selection activity and leave the result pending;
                    // if the activity cannot start, n becomes 1 and the first location is used. n
                    // cannot be 0 here, since an empty list set locateFail above.
                    if (n > 1) {
                        ArrayList<GPSCoordinate> coords = new ArrayList<GPSCoordinate>();
                        for (DPObject l : locations)
                            coords.add(coordinate(l));
                        Intent i = new Intent("com.dianping.action.SELECT_COORDINATE");
                        i.setPackage(context.getPackageName());
                        i.putParcelableArrayListExtra("coordinates", coords);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        try {
                            context.startActivity(i);
                            Log.i(TAG, "result contains " + coords.size() + " results, select");
                            wait4Select = true;
                        } catch (Exception e) {
                            Log.w(TAG, "fail to start activity " +
                                    "com.dianping.action.SELECT_COORDINATE, just use the default coordinate");
                            wait4Select = false;
                            n = 1;
                        }
                    }
                    if (n == 1) {
                        // Commits the single result, stores it as the cache, starts the reverse
                        // geocode, notifies listeners and retires this Refresh.
                        lastLocationMillis = System.currentTimeMillis();
                        lastLocation = location = locations[0];
                        realCoordinate = coordinate(location);
                        offsetCoordinate = offsetCoordinate(location);
                        address = location.getString("Address");
                        city = location.getObject("City");
                        status = 2;
                        Log.i(TAG, "result contains 1 results, " + getLocationStr(location));
                        requestRgc();
                        dispatchChanged();
                        stop();
                        refresh = null;
                    }
                }   
            }
            
            // Commits the location chosen through selectCoordinate the same way as a single
            // result.
            if (wait4Select && selected != null) {
                lastLocationMillis = System.currentTimeMillis();
                lastLocation = location = selected;
                realCoordinate = coordinate(location);
                offsetCoordinate = offsetCoordinate(location);
                address = location.getString("Address");
                city = location.getObject("City");
                status = 2;
                requestRgc();
                dispatchChanged();
                stop();
                refresh = null;
            }
            
            // Reschedules with the Wi-Fi wait if one is set, otherwise until the total timeout,
            // and after that every 2400 ms (12000/5); at elapse 9000 the next step comes after
            // 3000 ms. A retired instance drops that message on arrival.
            if (nextDelay >= 0)
                refresh(nextDelay);
            else if (elapse < TIMEOUT_TOTAL)
                refresh(TIMEOUT_TOTAL - elapse);
            else
                refresh(TIMEOUT_TOTAL / 5);
        }
        
        /**
         * Handles both cell and Wi-Fi lookups and tells them apart only by comparing the request
         * with wifiRequest. A non-2xx status, a missing location field or bad JSON all give
         * GPSCoordinate.NULL; a status of 204 gives 2 after dividing by 100 and passes the check.
         */
        private final HttpRequestHandler googleHandler = new HttpRequestHandler() {
            
            @Override
            public void onRequestStart(HttpRequest req) {}
            
            @Override
            public void onRequestProgress(HttpRequest req, int progress, int total) {}
            
            @Override
            public void onRequestFinish(HttpRequest req, HttpResponse resp) {
                GPSCoordinate result = GPSCoordinate.NULL;
                String source = req == wifiRequest? "wifi" : "cell";
                try {
                    if (resp.statusCode() / 100 == 2) {
                        byte[] bytes = (byte[])resp.result();
                        JSONObject json = new JSONObject(new String(bytes, "utf-8"));
                        double lat = json.getJSONObject("location").getDouble("latitude");
                        double lng = json.getJSONObject("location").getDouble("longitude");
                        int accuracy = json.getJSONObject("location").getInt("accuracy");
                        result = new GPSCoordinate(lat, lng, accuracy, 0, source);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "http://www.google.com/loc/json response malformed", e);
                }
                postResult(source, result);
            }

            @Override
            public void onRequestFailed(HttpRequest req, HttpResponse resp) {
                // A failed transport gives the unavailable coordinate, so the lookup still counts
                // as answered.
                postResult(req == wifiRequest? "wifi" : "cell", GPSCoordinate.NULL);
            }
        };

        // MApiRequestHandler
        public void onRequestStart(MApiRequest req) {}
        
        // MApiRequestHandler
        public void onRequestProgress(MApiRequest req, int progress, int total) {}
        
        // MApiRequestHandler
        public void onRequestFinish(MApiRequest req, MApiResponse resp) {
            // elapse1 is when the first response or failure arrived, and elapse2 is now, both
            // measured from startUptime; if they lie less than 100 ms apart, elapse2 is dropped. A
            // first failure at 3000 and a retry success at 8200 report 3000 and 8200.
            if (locateRequestFirstFinishTime == 0)
                locateRequestFirstFinishTime = SystemClock.elapsedRealtime();
            if (startUptime != 0) {
                long elapse1 = locateRequestFirstFinishTime - startUptime;
                long elapse2 = SystemClock.elapsedRealtime() - startUptime;
                if (elapse2 - elapse1 < 100)
                    elapse2 = 0;
                doStatistics(elapse1, elapsePre, elapse2);
            }
            // A result that is not a DPObject counts as a failure and goes through the retry path.
            if (!(resp.result() instanceof DPObject)) {
                onRequestFailed(req, resp);
                return;
            }
            // Stores the response and posts a step, which then decides between failure, a single
            // result and a selection.
            refresh.locateResult = resp.result() instanceof DPObject? (DPObject)resp.result() : null;
            refresh.refresh(0);
        }
        
        // MApiRequestHandler
        public void onRequestFailed(MApiRequest req, MApiResponse resp) {
            if (locateRequestFirstFinishTime == 0)
                locateRequestFirstFinishTime = SystemClock.elapsedRealtime();
            Log.i(TAG, "locate.bin request failed, " + resp.error());
            // Each failure raises the counter: the first two are retried after 5000 ms, and the
            // third sets locateFail, so the request is sent three times at most.
            if (++locateRequestRetry < 3) {
                Log.i(TAG, "retry " + locateRequestRetry + "/3");
                retryLocate(5000);
            } else {
                locateFail = true;
                refresh(0);
            }
        }
    }
}
