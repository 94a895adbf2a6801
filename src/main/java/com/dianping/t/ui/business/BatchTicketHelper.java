/*
 * Caches one serialized "BatchTicket" object in a private file, tied both to the signed-in
 * account's token and to a time window. A read first compares the current token with the one saved
 * in shared preferences and deletes the file if they differ. It then parses the file and returns
 * the object only while its validity window is still open. A write stores the bytes of a
 * BatchTicket; a null object or empty bytes delete the file instead.
 */
package com.dianping.t.ui.business;

import android.content.Context;
import android.content.SharedPreferences;

import com.dianping.accountservice.AccountService;
import com.dianping.archive.DPObject;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;

public class BatchTicketHelper {

    private Context mContext;
    private File cache;
    private SharedPreferences preferences;
    private AccountService accountService;

    public BatchTicketHelper(Context context) {
        this.mContext = context;
        // The file name is fixed, so every instance shares the same cached ticket.
        cache = mContext.getFileStreamPath("batch_ticket_cache_data");
        preferences =
                mContext.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public DPObject getCacheBatchTicket() {
        // Must run before the read, so that a ticket cached under a different token is deleted
        // first.
        validateCache();

        DPObject dpBatchTicket = null;
        if (cache.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(cache);
                // Sizes the buffer from available() and reads the whole file in one call.
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                dpBatchTicket = new DPObject(buffer, 0, buffer.length);
                fis.close();
            } catch (Exception ex) {
                // Any read or parse failure discards the file and leads to a null result.
                cache.delete();
                if (fis != null) try {
                    fis.close();
                } catch (Exception ex2) {
                }
            }

            if (dpBatchTicket == null) cache.delete();
            // An expired or mistyped ticket is returned as null, but the file is kept until the
            // next write or token change.
            if (!isValidate(dpBatchTicket)) dpBatchTicket = null;
        }
        return dpBatchTicket;
    }

    public void writeCache(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            cache.delete();
        } else {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cache);
                fos.write(bytes);
                fos.close();
            } catch (Exception ex) {
                cache.delete();
                if (fos != null) try {
                    fos.close();
                } catch (Exception ex2) {
                }
            }
        }
    }

    public void writeCache(DPObject dpObject) {
        // Objects of any other non-null type are ignored and the file is left as is; null goes
        // through the empty-bytes branch and deletes it.
        if (Utils.isDPObjectof(dpObject, "BatchTicket")) writeCache(dpObject.toByteArray());
        else if (dpObject == null) writeCache(new byte[0]);
    }

    public boolean isValidate(DPObject dpBatchTicket) {
        if (Utils.isDPObjectof(dpBatchTicket, "BatchTicket")) {
            // valid for 15 minutes plus 10 seconds after local generation
            Date validTime =
                    new Date(dpBatchTicket.getTime("generate_time_local")
                            + 900000L + 10000L);
            Date currentTime = new Date();
            // A generate_time_local of t ms gives an expiry of t + 910000 ms. after() is strict,
            // so the ticket already counts as expired at exactly t + 910000.
            return validTime.after(currentTime);
        }
        return false;
    }

    private void validateCache() {
        String token = accountService().token();
        // The empty default means a first read clears the file unless the token is also empty.
        String lastCacheToken = preferences.getString("last_batch_ticket_cache_token_adf86bdf", "");
        if (!lastCacheToken.equals(token)) {
            cache.delete();
            // commit() writes synchronously, so the new token is stored before the read continues.
            preferences.edit().putString("last_batch_ticket_cache_token_adf86bdf", token).commit();
        }
    }

    public AccountService accountService() {
        // Looked up from the application's "account" service on first use and then reused.
        if (accountService == null)
            accountService = (AccountService) TuanApplication.instance().getService("account");
        return accountService;
    }
}
