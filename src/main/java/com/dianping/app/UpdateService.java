/*
 * Downloads an update APK in a background service and resumes interrupted downloads, then checks
 * the file by reading it as a zip archive and opens the system package installer. The byte count
 * already written is kept in the app's SharedPreferences, and each retry asks the server for the
 * remaining bytes with an HTTP Range header. serviceStart stores the URL and version code and
 * sends a start intent, and onStartCommand passes it to start or stop. start runs a DownloadThread
 * next to a progress thread, which refreshes one notification every second until the download
 * finishes and then stops the service. While there is no network the download thread waits on a
 * lock, and a connectivity receiver wakes it.
 */
package com.dianping.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.RemoteViews;

import com.dianping.dataservice.http.NetworkInfoHelper;
import com.dianping.nova.R;
import com.dianping.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A started service that handles two custom actions, one to start and one to stop; onBind returns
 * a Binder with default behaviour.
 */
public class UpdateService extends Service {

    private static final String TAG = UpdateService.class.getSimpleName();

    private static final String ACTION_STOP = "com.dianping.app.UpdateService.STOP";
    private static final String ACTION_STRAT = "com.dianping.app.UpdateService.STRAT";

    /**
     * The layout resource id is used both as the notification id and as the RemoteViews layout, so
     * every update replaces the same notification.
     */
    private static final int UPDATE_NOTIFICATION = R.layout.notify;

    /**
     * SharedPreferences keys for a resumable download: the version being downloaded, the bytes
     * written so far, and whether that count equals the full content length.
     */
    public static final String UPDATE_FILE_VERSIONCODE = "updateTemFileVersionCode";
    public static final String UPDATE_FILE_LENGTH = "updateTemFileLength";
    public static final String UPDATE_FILE_OK = "updatefileok";

    /**
     * For the TEST version code only this length is saved; the version and OK keys are left
     * untouched.
     */
    private static final String TEST_UPDATE_FILE_LENGTH = "testupdatefilelength";

    /**
     * Version code 0 marks a test download written to "0.apk". 0 is also the default when no
     * version is saved, so reset treats it as nothing stored.
     */
    public static final int TEST = 0;

    public static boolean hasNewUpdate;

    /**
     * Static copies set by serviceStart; the failed-check notification uses them to rebuild the
     * start intent that the user taps to retry.
     */
    private static String urlStr;

    private static int versionCode;


    /**
     * At most one download thread per started session; stop drops the reference, and the progress
     * thread exits once it sees null.
     */
    private DownloadThread downloadThread;

    /**
     * Blocks repeated start intents while a download runs. stop clears it, and so does the
     * progress thread's finally block when it ends.
     */
    private boolean serviceStarted;

    /**
     * Registered only while the download thread waits for a network. On a connected event it calls
     * the overridden interrupt, which notifies the lock instead of setting the thread's interrupt
     * flag.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                boolean connected = (info != null && info.isConnected());
                if (connected && downloadThread != null) {
                    downloadThread.interrupt();
                }
            }
        }
    };

    /**
     * A null URL is ignored and no intent is sent.
     */
    public static void serviceStart(Context ctx, String urlStr, int versionCode) {
        if (urlStr != null) {
            ctx.getFilesDir();
            // Kept in static fields as well as in the extras, because the failure notification
            // builds its retry intent from these fields.
            UpdateService.urlStr = urlStr;
            UpdateService.versionCode = versionCode;
            Intent intent = new Intent(ctx, UpdateService.class);
            intent.setAction(ACTION_STRAT);
            intent.putExtra("url", urlStr);
            intent.putExtra("versioncode", versionCode);
            ctx.startService(intent);
        }
    }

    /**
     * Goes through startService rather than stopService, so onStartCommand can cancel the download
     * thread and remove the notification first.
     */
    public static void serviceStop(Context ctx) {
        Intent intent = new Intent(ctx, UpdateService.class);
        intent.setAction(ACTION_STOP);
        ctx.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        serviceStarted = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled the same as an explicit stop.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stop();
        } else if (ACTION_STRAT.equals(intent.getAction())) {
            start(intent);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Also runs stop, so a service destroyed by the system still cancels its download thread.
        stop();
    }

    /**
     * Synchronized so that two start intents arriving together cannot both create threads. The
     * DownloadThread takes its URL and version code from the intent extras, not from the static
     * fields.
     */
    private synchronized void start(Intent intent) {
        if (!serviceStarted) {
            serviceStarted = true;
            if (downloadThread == null) {
                Bundle bundle = intent.getExtras();
                downloadThread = new DownloadThread(this, bundle.getString("url"), bundle.getInt("versioncode"));
            }
            if (downloadThread != null && !downloadThread.isAlive()) {
                downloadThread.start();
                Thread progressThread = new Thread() {

                    @Override
                    public void run() {
                        // Each pass sleeps one second, then shows the notification. The loop ends
                        // on the pass after downFinish becomes true, so the final install or
                        // failure notification is shown once.
                        boolean notFinish = true;
                        try {
                            while (notFinish) {
                                try {
                                    Thread.sleep(1 * 1000L);
                                    // Set to false before the null check, so the loop ends once
                                    // stop has cleared downloadThread.
                                    notFinish = false;
                                    if (downloadThread != null) {
                                        notFinish = !downloadThread.downFinish;
                                        downloadThread.showNotification();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        } finally {
                            // Runs however the loop ends, so the service stops and serviceStarted
                            // is cleared, which lets a later start intent begin a new download.
                            stopSelf();
                            serviceStarted = false;
                        }
                    }
                };
                progressThread.start();
            }
        }
    }

    /**
     * Does nothing unless a start is active. cancel sets the thread's stop flag, wakes any offline
     * wait and removes the notification.
     */
    private void stop() {
        if (serviceStarted) {
            if (downloadThread != null) {
                downloadThread.cancel();
                downloadThread = null;
            } else {
                NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNM.cancel(UPDATE_NOTIFICATION);
            }
            stopSelf();
            serviceStarted = false;
        }
    }

    /**
     * Removes only the test download: the "0.apk" file and its saved length.
     */
    public static void clearTest(Context context) {
        File temFile = new File(context.getFilesDir(), "0.apk");
        if (temFile.exists()) {
            temFile.delete();
        }
        SharedPreferences.Editor edit = context.getSharedPreferences(context.getPackageName(),
                Context.MODE_PRIVATE).edit();
        edit.remove(TEST_UPDATE_FILE_LENGTH);
        edit.commit();
    }

    /**
     * Deletes every .apk in the app files directory and all four update keys. If list() returns
     * null, the preferences are left unchanged.
     */
    public static void clear(Context context) {
        File temFile = context.getFilesDir();
        String[] files = temFile.list();
        if (files != null) {
            for (String fileName : files) {
                if(fileName.endsWith(".apk")){ //删除历史文件
                    File file = new File(context.getFilesDir(),fileName);
                    if(file.exists()){
                        file.delete();
                    }
                }
            }
            SharedPreferences.Editor edit = context.getSharedPreferences(context.getPackageName(),
                    Context.MODE_PRIVATE).edit();
            edit.remove(UPDATE_FILE_VERSIONCODE);
            edit.remove(UPDATE_FILE_LENGTH);
            edit.remove(UPDATE_FILE_OK);
            edit.remove(TEST_UPDATE_FILE_LENGTH);
            edit.commit();
        }
    }

    /**
     * The path is built by hand from the package name and version code. It matches the name given
     * to openFileOutput, and the file is written with MODE_WORLD_READABLE so the installer can
     * open it.
     */
    public static void gotoInstall(Context context, int versionCode) {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(android.content.Intent.ACTION_VIEW);
        String type = "application/vnd.android.package-archive";
        intent.setDataAndType(Uri.parse("file:///data/data/" + context.getPackageName() + "/files/" + String.valueOf(versionCode) + ".apk"), type);
        context.startActivity(intent);
    }

    /**
     * Saved version 0 means no download is recorded, so nothing is deleted or cleared. The TEST
     * length key is not touched here.
     */
    public static void reset(DPActivity dpa) {
        SharedPreferences prefs = dpa.preferences();
        int updateFileVersion = prefs.getInt(UPDATE_FILE_VERSIONCODE, 0);
        if (updateFileVersion != 0) {
            deleteApkFile(dpa, updateFileVersion);
            SharedPreferences.Editor edit = prefs.edit();
            edit.remove(UPDATE_FILE_VERSIONCODE);
            edit.remove(UPDATE_FILE_LENGTH);
            edit.remove(UPDATE_FILE_OK);
            edit.commit();
        }
    }

    private static void deleteApkFile(Context context, int existVersionCode) {
        File temFile = new File(context.getFilesDir(), existVersionCode + ".apk");
        if (temFile.exists()) {
            temFile.delete();
        }
    }


    /**
     * Example: version 53, 500 of 1000 bytes saves version 53, length 500 and OK false. Before the
     * content length is known, fileLength is Integer.MAX_VALUE, so OK stays false.
     */
    private void saveLogFile(Context context, int versionCode, int downloadLength, int fileLength) {
        SharedPreferences.Editor edit = preferences(context).edit();
        if (versionCode == TEST) {
            edit.putInt(TEST_UPDATE_FILE_LENGTH, downloadLength);
        } else {
            edit.putInt(UPDATE_FILE_VERSIONCODE, versionCode);
            edit.putInt(UPDATE_FILE_LENGTH, downloadLength);
            edit.putBoolean(UPDATE_FILE_OK, downloadLength == fileLength);
        }
        edit.commit();
    }

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(
                context.getPackageName(),
                Context.MODE_PRIVATE);
    }

    /**
     * Inner class, so it shares the service's receiver, preferences and helpers. It downloads the
     * file in a retry loop and exposes downFinish, downLength and fileLength for the progress
     * notification.
     */
    class DownloadThread extends Thread {

        private static final int BUFFER_SIZE = 1024;
        /**
         * Both timeouts are 15 seconds, applied to the ranged HttpClient request only.
         */
        private static final int NETWORK_CONNECTION_TIMEOUT = 15 * 1000;
        private static final int NETWORK_SO_TIMEOUT = 15 * 1000;
        /**
         * checkStatus starts at 0, which equals CHECK_SUCCESS; the notification treats that as
         * success and installs once downFinish is set.
         */
        private static final int CHECK_FAILED = -1;
        private static final int CHECK_SUCCESS = 0;
        private static final int CHECK_RUNNING = 1;

        private Context context;
        private NotificationManager mNM;
        private String downUrl;
        /**
         * Integer.MAX_VALUE means the content length has not been fetched yet. Until it is, the
         * progress percentage works out to 0.
         */
        private int fileLength = Integer.MAX_VALUE;
        private boolean stop;
        private boolean downFinish;
        private int downLength;
        private int checkStatus;
        private int newestVersionCode;
        private int existTemFileVersionCode;
        private RemoteViews rv;

        /**
         * While set, showNotification skips re-posting the checking notification at 100%.
         */
        private boolean isChecking = false; // 是否正在检查文件
        /**
         * While set, showNotification skips re-posting the preparing notification at 0%.
         */
        private boolean isPercentZeroRunning = false;// 是否正在准备下载

        /**
         * Lock for the offline wait; interrupt notifies it.
         */
        private Object block = new Object();
        private boolean receiverRegistered = false;


        public DownloadThread(Context context, String downUrl, int versionCode) {
            super("DownloadThread");
            this.downUrl = downUrl;
            newestVersionCode = versionCode;
            this.context = context;
            mNM = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            rv = new RemoteViews(context.getPackageName(), UPDATE_NOTIFICATION);
            downFinish = false;
        }

        /**
         * Example: saved version 52, newest 53 deletes 52.apk and saves version 53 with length 0.
         * If the versions match but the file is gone, the length is reset to 0 so the resume
         * offset matches the empty file.
         */
        private void checkTemFile() {
            existTemFileVersionCode = preferences(context).getInt(UPDATE_FILE_VERSIONCODE, 0);
            if (newestVersionCode != existTemFileVersionCode && newestVersionCode != TEST) {
                deleteApkFile(context, existTemFileVersionCode);
                saveLogFile(context, newestVersionCode, 0, fileLength);
            } else {
                File temFile = new File(context.getFilesDir(), newestVersionCode + ".apk");
                if (!temFile.exists()) {
                    saveLogFile(context, newestVersionCode, 0, fileLength);
                }
            }
        }

        @Override
        public void run() {
            // The saved state is brought in line with the file on disk before the loop reads the
            // resume offset from it.
            checkTemFile();
            stop = false;
            while (!downFinish) {
            	Log.i(TAG, "download thread start : while()");
                HttpURLConnection conn = null;
                HttpClient httpClient = null;
                // Reloaded on every pass, so the length saved by the previous pass's catch or
                // finally becomes the new resume point.
                downLength = newestVersionCode == TEST ? preferences(context).getInt(TEST_UPDATE_FILE_LENGTH, 0) : preferences(context).getInt(UPDATE_FILE_LENGTH, 0);
                InputStream input = null;
                FileOutputStream outStream = null;
                try {
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    boolean con = (ni == null ? false : ni.isConnectedOrConnecting());
                    synchronized (block) {
                        // Waits only when there is no connection and no cancel yet. It wakes on
                        // the receiver's connected event or on cancel, then goes on to try the
                        // request either way.
                        if (!con && !stop) {
                            context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                            receiverRegistered = true;
                            try {
                            	Log.i(TAG, "network is not ok : block.wait()");
                                block.wait();
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                    // The content length is fetched once with a plain connection. A non-2xx status
                    // or an unknown length (-1) sleeps 5 seconds and retries. The continue still
                    // runs the finally block, which saves progress and checks stop.
                    if (fileLength == Integer.MAX_VALUE) {
                        URL url = new URL(downUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        if (conn.getResponseCode() / 100 != 2 || conn.getContentLength() == -1) {
                            Thread.sleep(5 * 1000L);
                            Log.i(TAG, "getContentLength failed : retry in 5 second later");
                            conn.disconnect();
                        	continue;
                        }
                        fileLength = conn.getContentLength();
                        Log.i(TAG, "getContentLength == " + fileLength);
                        conn.disconnect();
                    }
                    // If the saved length is larger than the file (for example a stale count after
                    // the file shrank), the download starts over from 0.
                    if (downLength > fileLength) {
                        downLength = 0;
                    }
                    HttpHost proxy;
                    httpClient = new DefaultHttpClient();
                    HttpGet request = new HttpGet(downUrl);
                    // Example: with 4096 bytes saved, the header is "bytes=4096-" and asks only
                    // for the rest of the file.
                    request.addHeader("Range", "bytes=" + downLength + "-");
                    // If everything is already written, no request is sent and the pass goes
                    // straight to the integrity check.
                    if (downLength < fileLength) {
                        proxy = new NetworkInfoHelper(UpdateService.this).getProxy();
                        HttpParams httpParams = request.getParams();
                        HttpConnectionParams.setConnectionTimeout(httpParams, NETWORK_CONNECTION_TIMEOUT);
                        HttpConnectionParams.setSoTimeout(httpParams, NETWORK_SO_TIMEOUT);
                        ConnRouteParams.setDefaultProxy(request.getParams(), proxy);
                        HttpResponse response = httpClient.execute(request);
                        Log.i(TAG, "getContent's response status == " + response.getStatusLine().getStatusCode());
                        // Any status outside 2xx, including 206 Partial Content being absent,
                        // waits 5 seconds and loops; the finally block still saves the current
                        // length.
                        if (response.getStatusLine().getStatusCode() / 100 != 2) {
                            Thread.sleep(5 * 1000L);
                            continue;
                        }
                        input = response.getEntity().getContent();
                        byte buffer[] = new byte[BUFFER_SIZE];
                        int offset;
                        // Appends when resuming and truncates when starting from 0, so the file
                        // length stays equal to downLength.
                        if (downLength > 0) {
                            outStream = context.openFileOutput(newestVersionCode + ".apk", Context.MODE_PRIVATE | Context.MODE_APPEND | MODE_WORLD_READABLE);
                        } else {
                            outStream = context.openFileOutput(newestVersionCode + ".apk", Context.MODE_WORLD_READABLE);
                        }
                        // The stop flag is checked once per 1024-byte read. If the stream ends
                        // early, downLength stays below fileLength and the outer loop resumes from
                        // there.
                        while ((offset = input.read(buffer, 0, BUFFER_SIZE)) != -1) {
                            if (stop) {
                                break;
                            }
                            outStream.write(buffer, 0, offset);
                            downLength += offset;
                        }
                    }
                    // Only an exact match counts as complete. If the zip check fails, the file is
                    // deleted and length 0 is saved; CHECK_FAILED then stops the finally block
                    // from writing the old length back.
                    if (downLength == fileLength) {
                        File apkFile = new File(context.getFilesDir(), newestVersionCode + ".apk");
                        if (isApkFileOK(apkFile)) {
                            checkStatus = CHECK_SUCCESS;
                        } else {
                            deleteApkFile(context, newestVersionCode);
                            saveLogFile(context, existTemFileVersionCode, 0, fileLength);
                            checkStatus = CHECK_FAILED;
                        }
                        downFinish = true;
                    }
                } catch (Exception e) {
                    // Saves the bytes written before the failure so the next pass resumes from
                    // there.
                    saveLogFile(context, newestVersionCode, downLength, fileLength);
                    if (receiverRegistered) {
                        try {
                            context.unregisterReceiver(receiver);
                        } catch (Exception e2) {
                        } finally {
                            receiverRegistered = false;
                        }
                    }
                    // Network or IO errors retry after 5 seconds. After a cancel or a finished
                    // download the thread returns, and the finally block still runs before it
                    // ends.
                    if (!stop && !downFinish) {
                        try {
                            Thread.sleep(5 * 1000L);
                        } catch (InterruptedException e2) {
                        }
                        continue; //下载异常，5秒后继续下载
                    } else {
                        return;//手动停止，或者下载完成，退出线程
                    }
                } finally {
                    // Runs on every pass, including continue and return. It saves progress,
                    // unregisters the receiver if it was registered, closes the streams, shuts
                    // down the client, then ends the thread after a stop or a finished download.
                    if (checkStatus != CHECK_FAILED)
                        saveLogFile(context, newestVersionCode, downLength, fileLength);
                    if (receiverRegistered) {
                        try {
                            context.unregisterReceiver(receiver);
                        } catch (Exception e2) {
                        } finally {
                            receiverRegistered = false;
                        }
                    }
                    try {
                        if (outStream != null) {
                            outStream.close();
                        }
                        if (input != null) {
                            input.close();
                        }
                    } catch (IOException e) {
                    }
                    if (httpClient != null) {
                        httpClient.getConnectionManager().shutdown();
                    }
                    if (stop || downFinish) {
                        return;
                    }
                }
            }
        }

        /**
         * Overrides Thread.interrupt without calling it. Only the offline wait on the lock is
         * woken; sleeps and blocking reads are not interrupted.
         */
        @Override
        public void interrupt() {
            synchronized (block) {
            	Log.i(TAG, "block.notify()");
                block.notify();
            }
        }

        /**
         * The stop flag breaks the read loop and makes run return from its finally block; the
         * notification is removed at once.
         */
        private void cancel() {
            stop = true;
            interrupt();
            mNM.cancel(UPDATE_NOTIFICATION);
        }

        /**
         * Clears isChecking after the check, so the next 100% notification can show the result.
         */
        private boolean isApkFileOK(File file) {
            boolean result = unzip(file);
            isChecking = false;
            return result;
        }

        /**
         * 检查apk完整性
         **/
        private boolean unzip(File unZipFile) {
            // Reading every entry to its end makes ZipInputStream throw an IOException on damaged
            // or truncated data. An archive with no entries also counts as failed.
            boolean succeed = true;
            ZipInputStream zin = null;
            try {
                zin = new ZipInputStream(new FileInputStream(unZipFile));
                ZipEntry entry;
                boolean first = true;
                while ((entry = zin.getNextEntry()) != null) {
                    first = false;
                    if (entry.isDirectory()) {
                        zin.closeEntry();
                    } else {
                        if (!entry.isDirectory()) {
                            byte b[] = new byte[1024];
                            while (zin.read(b) != -1) {
                            }
                            zin.closeEntry();
                        }
                    }
                }
                if (first) {
                    succeed = false;
                }
            } catch (IOException e) {
                succeed = false;
            } finally {
                if (zin != null) {
                    try {
                        zin.close();
                    } catch (IOException e) {
                    }
                }
            }
            return succeed;
        }


        /**
         * Called once per second by the progress thread. Example: 2,500,000 of 10,000,000 bytes
         * gives 0.25, shown as 25. While fileLength is still Integer.MAX_VALUE, the percentage is
         * 0.
         */
        public void showNotification() {
            float result = (float) downLength / (float) fileLength;
            int p = (int) (result * 100);
            // Skips the update when the preparing or checking notification is already showing, so
            // it is not re-posted every second.
            if ((p == 0 && isPercentZeroRunning) || (p == 100 && isChecking)) {//正在运行
            } else {
                if (p != 0) {
                    isPercentZeroRunning = false;
                }
                Notification notification = new Notification(R.drawable.icon, null, 0);
                // At 100% the choice depends on checkStatus. On failure, the notification's tap
                // re-sends the start intent. Otherwise (success, including the initial 0), the
                // notification is removed and the installer opens once downFinish is true.
                if (p == 100) { //正在检查文件
                    if (checkStatus == CHECK_RUNNING) {
                        notification.tickerText = "开始检查下载文件";
                        notification.when = System.currentTimeMillis();
                        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
                        notification.contentView = rv;
                        notification.contentView.setProgressBar(R.id.update_notification_progressbar, 100, p, true);
                        notification.contentView.setTextViewText(R.id.update_notification_title, "正在检查下载文件...");
                        notification.contentIntent = PendingIntent.getActivity(
                                context, 0, null, 0);
                        isChecking = true;
                    } else if (checkStatus == CHECK_FAILED) { //文件校验失败
                        notification.tickerText = "文件验证失败！";
                        notification.when = System.currentTimeMillis();
                        notification.flags |= Notification.FLAG_AUTO_CANCEL;
                        notification.contentView = rv;
                        notification.contentView.setProgressBar(R.id.update_notification_progressbar, 100, p, false);
                        notification.contentView.setTextViewText(R.id.update_notification_title, "文件验证失败，请重新下载");
                        Intent notificationIntent = new Intent(context, UpdateService.class);
                        notificationIntent.putExtra("url", urlStr);
                        notificationIntent.putExtra("versioncode", versionCode);
                        notificationIntent.setAction(ACTION_STRAT);
                        // Tapping restarts the service with the static URL and version, which
                        // starts a new download since the bad file was deleted.
                        notification.contentIntent = PendingIntent.getService(
                                context, 0, notificationIntent, 0);
                    } else { //成功检查完成
                        if (downFinish) {
                            NotificationManager mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                            mNM.cancel(UPDATE_NOTIFICATION);
                            gotoInstall(context, newestVersionCode);
                        }
                        return;
                    }
                } else {
                    // At 0% an indeterminate bar is shown; as in the percentage branch, tapping
                    // sends the stop action.
                    if (p == 0) {
                        notification.tickerText = "准备下载";
                        notification.when = System.currentTimeMillis();
                        Intent notificationIntent = new Intent(context, UpdateService.class);
                        notificationIntent.setAction(ACTION_STOP);
                        notification.flags |= Notification.FLAG_ONGOING_EVENT;
                        notification.contentView = rv;
                        notification.contentView.setProgressBar(R.id.update_notification_progressbar, 100, p, true);
                        notification.contentView.setTextViewText(R.id.update_notification_title, "正在准备下载（点击取消）");
                        notification.contentIntent = PendingIntent.getService(
                                context, 0, notificationIntent, 0);
                        isPercentZeroRunning = true;
                    } else {
                        notification.tickerText = "开始下载";
                        notification.when = System.currentTimeMillis();
                        Intent notificationIntent = new Intent(context, UpdateService.class);
                        notificationIntent.setAction(ACTION_STOP);
                        notification.contentView = rv;
                        notification.flags |= Notification.FLAG_ONGOING_EVENT;
                        notification.contentView.setProgressBar(R.id.update_notification_progressbar, 100, p, false);
                        notification.contentView.setTextViewText(R.id.update_notification_progresstext, p + "%");
                        notification.contentView.setTextViewText(R.id.update_notification_title, "正在下载（点击取消）");
                        notification.contentIntent = PendingIntent.getService(
                                context, 0, notificationIntent, 0);
                    }
                }
                // Posted under the same id each time, so each update replaces the last one.
                mNM.notify(
                        UPDATE_NOTIFICATION,
                        notification);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding returns a Binder that handles no calls of its own.
        return mBinder;
    }

    private final IBinder mBinder = new Binder() {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply,
                                     int flags) throws RemoteException {
            return super.onTransact(code, data, reply, flags);
        }
    };


}
