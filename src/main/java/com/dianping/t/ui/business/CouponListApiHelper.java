/*
 * Fetches one page of the coupon list through the mapi service and hands the result to a callback.
 * For filter 1, only the first page is cached, in a private file tied to the token.
 * asyncFetchCouponList cancels any pending request, checks the cache token and sends a GET. The
 * service then calls onRequestFinish or onRequestFailed, which set errorMsg and deliver either
 * fresh data or the cached first page, marked with IsEnd when there is no network. request,
 * filter, currentStartIndex and the callback are shared between a fetch and its handlers, so each
 * new fetch overwrites the previous one's state.
 */
package com.dianping.t.ui.business;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dianping.accountservice.AccountService;
import com.dianping.app.DPActivity;
import com.dianping.app.DPApplication;
import com.dianping.archive.DPObject;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.mapi.BasicMApiRequest;
import com.dianping.dataservice.mapi.CacheType;
import com.dianping.dataservice.mapi.MApiRequest;
import com.dianping.dataservice.mapi.MApiResponse;
import com.dianping.dataservice.mapi.MApiService;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.util.Utils;
import com.dianping.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CouponListApiHelper implements RequestHandler<MApiRequest, MApiResponse> {
    private static final String TAG = CouponListApiHelper.class.getSimpleName();
    /**
     * Broadcast after a successful load when no callback was set, as with the no-argument fetch.
     */
    public static final String COUPON_LIST_CHANGE = "com.dianping.t.ui.business.CouponList_CHANGE";
    private static CouponListApiHelper instance;
    private MApiService apiService;
    private AccountService accountService;
    private String errorMsg;
    /**
     * Start offset of the latest fetch. The cache file is read or written only when this is 0, so
     * later pages never touch it.
     */
    private int currentStartIndex = 0;
    /**
     * Pending request, reset to null by the completion handlers.
     */
    private MApiRequest request;
    /**
     * Filter of the latest fetch; the value 1 enables both the file cache and CRITICAL caching.
     */
    private int filter;

    public interface OnLoadCouponList {
        void onLoadCouponList(DPObject dpCouponList);
    }

    private OnLoadCouponList onLoadCouponList;
    private Context context;
    private File cache;

    public CouponListApiHelper(Context context) {
        this.context = context;
        cache = context.getFileStreamPath("couponlist_cache_data");

        apiService = DPApplication.instance().mapiService();
        accountService = DPApplication.instance().accountService();
    }

    public String errorMsg() {
        return errorMsg;
    }

    public void abort() {
        if (apiService != null) apiService.abort(request, null, true);
    }

    public void rmCache() {
        // Goes through writeCache, so nothing is cleared while currentStartIndex is not 0.
        writeCache(null);
    }

    private void validateCache(String token) {
        String lastCacheToken = preferences().getString("last_coupon_cache_token", "");
        // A token different from the one saved at the last fetch deletes the file, so coupons
        // cached under another token are not served.
        if (!lastCacheToken.equals(token)) {
            cache.delete();
            preferences().edit().putString("last_coupon_cache_token", token).commit();
        }
    }

    private SharedPreferences preferences() {
        // Looked up again on every call instead of being held in a field.
        return TuanApplication.instance().getSharedPreferences(
                TuanApplication.instance().getPackageName(),
                Context.MODE_PRIVATE);
    }

    public void asyncFetchCouponList(String token, int filter, int start,
            OnLoadCouponList onLoadCouponList) {
        // Cancels a request that is still pending before the fields below are replaced for the new
        // one.
        if (request != null) apiService.abort(request, this, true);
        this.onLoadCouponList = onLoadCouponList;
        this.filter = filter;
        validateCache(token);
        // Only filter 1 allows the service to cache the response; every other filter requests with
        // caching disabled.
        CacheType cacheType = filter == 1 ? CacheType.CRITICAL : CacheType.DISABLED;
        request =
                BasicMApiRequest.mapiGet("https://app.groupbuy.example/couponlistgn.bin?token=" + token
                        + "&filter=" + filter + "&start=" + start, cacheType);
        // Set before exec so that the handlers and the cache methods see this fetch's offset.
        currentStartIndex = start;
        apiService.exec(request, this);
        // A page view is recorded only when the context is a DPActivity, using an http form of the
        // same path and query.
        if (context instanceof DPActivity) ((DPActivity) context)
                .recordPageView("http://app.groupbuy.example/couponlistgn.bin?token=" + token + "&filter="
                        + filter + "&start=" + start);
    }

    public void asyncFetchCouponList() {
        // Does nothing while the token is empty. Otherwise it reloads the first page of filter 1
        // with no callback, so a success is broadcast.
        if (!TextUtils.isEmpty(accountService.token())) {
            asyncFetchCouponList(accountService.token(), 1, 0, null);
        }
    }

    public DPObject getCacheCoupons() {
        if (currentStartIndex != 0) return null;

        DPObject dpOldCouponList = null;
        if (cache.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(cache);
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                dpOldCouponList = new DPObject(buffer, 0, buffer.length);
                fis.close();
            } catch (Exception ex) {
                if (fis != null) try {
                    fis.close();
                } catch (Exception ex2) {
                }
                cache.delete();
            }

            // A cached object whose StartIndex is not 0 is also discarded, so callers only ever
            // get a first page.
            if (dpOldCouponList == null || dpOldCouponList.getInt("StartIndex") != 0) {
                cache.delete();
                dpOldCouponList = null;
            }
        }
        return dpOldCouponList;
    }

    public void writeCache(byte[] bytes) {
        // Writes for later pages are dropped, keeping page 0 in the file.
        if (currentStartIndex != 0) return;
        if (bytes == null || bytes.length == 0) {
            cache.delete();
        } else {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cache);
                fos.write(bytes);
                fos.close();
            } catch (Exception ex) {
                if (fos != null) try {
                    fos.close();
                } catch (Exception ex2) {
                }
                cache.delete();
            }
        }
    }

    @Override
    public void onRequestStart(MApiRequest request) {

    }

    @Override
    public void onRequestProgress(MApiRequest request, int currentProgress, int totalProgress) {

    }

    @Override
    public void onRequestFailed(MApiRequest apiRequest, MApiResponse response) {
        // Cleared so that abort and the next fetch see no finished request.
        request = null;
        errorMsg = response.message().content();
        if (filter == 1) {
            // For filter 1, the cached first page is offered as a fallback; it is null when the
            // current page is not 0 or no valid file exists.
            DPObject dpOldCouponList = getCacheCoupons();
            // Offline with a cached page: the copy gets IsEnd true and the error message is
            // dropped, so the caller receives cached data without an error.
            if (!Utils.hasNetwork(context) && dpOldCouponList != null) {
                dpOldCouponList =
                        dpOldCouponList.edit().putBoolean("IsEnd", true).generate();
                errorMsg = null;
            }
            // Can deliver null, in which case errorMsg still holds the server's message.
            if (onLoadCouponList != null) onLoadCouponList.onLoadCouponList(dpOldCouponList);
        } else {
            onLoadCouponList.onLoadCouponList(null);
        }
    }

    @Override
    public void onRequestFinish(MApiRequest request, MApiResponse response) {
        // A result that is not a DPObject skips delivery; only request is cleared.
        Object obj = response.result();
        if (obj instanceof DPObject) {
            DPObject dpNewCouponList = null;
            try {
                dpNewCouponList = (DPObject) obj;
                errorMsg = null;
            } catch (Exception ex) {
                Log.e(TAG, ex.getLocalizedMessage());
                errorMsg = ex.getLocalizedMessage();
            }

            if (dpNewCouponList != null) {
                // Only filter 1 responses are written, and writeCache ignores them unless the
                // fetch was page 0.
                if (filter == 1) writeCache(dpNewCouponList.toByteArray());
            } else {
                dpNewCouponList = getCacheCoupons();
            }

            // Applies the same offline IsEnd marking as onRequestFailed, whether the data is fresh
            // or cached.
            if (!Utils.hasNetwork(context) && dpNewCouponList != null) {
                dpNewCouponList =
                        dpNewCouponList.edit().putBoolean("IsEnd", true).generate();
                errorMsg = null;
            }

            if (onLoadCouponList != null)
                onLoadCouponList.onLoadCouponList(dpNewCouponList);
            else context.sendBroadcast(new Intent(COUPON_LIST_CHANGE));
        }
        // Runs for every finished response, delivered or not.
        this.request = null;
    }
}
