/*
 * Keeps the current wallet authorization record in a singleton, along with a history of auth codes
 * already seen. The history is stored in a private app file so that it survives restarts. The
 * constructor loads the history from that file. init accepts an "AliWallet" object only if its
 * user id and auth code are non-empty and the code is not yet in the history. It then adds the
 * accepted code to the history and writes the history to the file on a background thread. The
 * accessors read fields from the held record and return null when no record is held.
 */
package com.dianping.t.ui.business;

import android.text.TextUtils;

import com.dianping.archive.DPObject;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.util.CollectionUtils;
import com.dianping.t.util.Utils;
import com.dianping.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class AliWallet {
    private static AliWallet _instance;
    private DPObject dpAliWallet;
    /**
     * In-memory history in insertion order, oldest at index 0; init checks it to reject reuse, and
     * saveAuthCode persists it.
     */
    private ArrayList<String> authcodeList = new ArrayList<String>();
    /**
     * Holds the history as codes joined by ";". It is resolved when the instance is built, so
     * TuanApplication.instance() must already exist by then.
     */
    private File cache =
            TuanApplication.instance().getFileStreamPath("ADC31DYU4501IKMND098XS");

    private AliWallet() {
        // Loading here puts the stored history in memory before any init call checks against it.
        loadAuthCode();
    }

    public static AliWallet instance() {
        if (_instance == null) {
            synchronized (AliWallet.class) {
                // The second null check, made under the lock, stops two threads that both saw null
                // from building two instances.
                if (_instance == null) _instance = new AliWallet();
            }
        }
        return _instance;
    }

    public synchronized void init(DPObject dpAliWallet) {
        // An object of another type leaves the currently held record as it is.
        if (Utils.isDPObjectof(dpAliWallet, "AliWallet")) {
            String userId = dpAliWallet.getString("UserId");
            String authcode = dpAliWallet.getString("AuthCode");
            // A code already in the history, whether from this run or loaded from the file, clears
            // any held record, so authorized() becomes false.
            if (TextUtils.isEmpty(userId)
                    || TextUtils.isEmpty(authcode)
                    || authcodeList.contains(authcode)) {
                this.dpAliWallet = null;
                Log.i("aliwallet", "authcode used");
            } else {
                // Holds a copy rebuilt from the serialized bytes rather than the caller's object.
                byte[] bytes = dpAliWallet.toByteArray();
                this.dpAliWallet = new DPObject(bytes, 0, bytes.length);
            }
        }
        // Records the newly held code. After a rejection or an unchanged record, saveAuthCode
        // returns early because the code is empty or already listed.
        saveAuthCode();
        Log.i("aliwallet", "authorized=" + authorized());
    }

    public void clear() {
        // Only the record is dropped; its code stays in the history, so passing the same object to
        // init again is rejected.
        dpAliWallet = null;
    }

    public boolean authorized() {
        return dpAliWallet != null;
    }

    private String getValue(String key) {
        return dpAliWallet == null ? null : dpAliWallet.getString(key);
    }

    public String userId() {
        return getValue("UserId");
    }

    public String authCode() {
        return getValue("AuthCode");
    }

    public String appId() {
        return getValue("AppId");
    }

    public String version() {
        return getValue("Version");
    }

    public String clientVersion() {
        return getValue("ClientVersion");
    }

    @Override
    public String toString() {
        return "userId="
                + userId()
                + ";authCode="
                + authCode()
                + ";appId="
                + appId()
                + ";version="
                + version()
                + ";clientVersion="
                + clientVersion();
    }

    private void saveAuthCode() {
        // Also keeps duplicates out of the list.
        if (TextUtils.isEmpty(authCode()) || authcodeList.contains(authCode())) return;
        // Drops the oldest code once the size exceeds 20: with 21 entries, one is removed and the
        // append brings the list back to 21.
        if (authcodeList.size() > 20) authcodeList.remove(0);
        authcodeList.add(authCode());
        // The writer thread joins its own copy, so later init calls changing authcodeList do not
        // affect the iteration in list2Str.
        final ArrayList<String> snapshot = new ArrayList<String>(authcodeList);
        new Thread() {
            @Override
            public void run() {
                String authcodes = CollectionUtils.list2Str(snapshot, ";");
                if (TextUtils.isEmpty(authcodes)) {
                    cache.delete();
                } else {
                    FileOutputStream fos = null;
                    try {
                        fos = new FileOutputStream(cache);
                        fos.write(authcodes.getBytes());
                        fos.close();
                    } catch (Exception ex) {
                        // A failed write deletes the file rather than leaving partial contents to
                        // be read back.
                        cache.delete();
                        if (fos != null) try {
                            fos.close();
                        } catch (Exception ex2) {
                        }
                    }
                }
            }
        }.start();
    }

    private void loadAuthCode() {
        if (cache.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(cache);
                // Sizes the buffer from available() and reads the file in a single call.
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                String authcodes = new String(buffer);
                authcodeList.addAll(CollectionUtils.str2ArrayList(authcodes, ";"));
                fis.close();
            } catch (Exception ex) {
                // On failure the file is deleted, and the history keeps whatever was added before
                // the error.
                cache.delete();
                if (fis != null) try {
                    fis.close();
                } catch (Exception ex2) {
                }
            }
            Log.i("aliwallet authcodes", String.valueOf(authcodeList.size()));
        }
    }
}
