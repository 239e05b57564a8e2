/*
 * Builds JSON reports about the app and device and POSTs them to the log URL that GleeCore read
 * from the manifest. Each report is built on the caller's thread from GleeCore's activity and ids,
 * then queued on one background thread. Sends therefore go out one at a time, in the order
 * committed, with no retry. A repeating "online" report runs on the main looper between
 * startOnlineLoop and stopOnlineLoop, and its sOnline flag is guarded by the class lock.
 */
package com.dravitia.core;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LogHelper {
    private static final String TAG = "LogHelper";
    private static final long ONLINE_INTERVAL = 60 * 1000L;
    /**
     * Applied separately to connecting and to reading the response, so one send can hold the
     * single sender thread for about 20 s and delay every report queued behind it.
     */
    private static final int TIMEOUT = 10 * 1000;
    // Reports are sent one after another, off the UI thread.
    private static final ExecutorService sSender = Executors.newSingleThreadExecutor();
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    private static boolean sOnline = false;

    private static final Runnable sOnlineReport = new Runnable() {
        @Override
        public void run() {
            // Takes the same lock as stopOnlineLoop, so once stop has returned, a run already
            // dequeued sees sOnline false and neither sends nor reposts itself.
            synchronized (LogHelper.class) {
                if (sOnline) {
                    commit(newReport("online"));
                    // Reposted only after the send is queued. For example, started at t=0, reports
                    // go at 0, 60 000 and 120 000 ms for as long as the flag stays true.
                    sHandler.postDelayed(this, ONLINE_INTERVAL);
                }
            }
        }
    };

    public static void commitGuide(int step, String desc) {
        JSONObject report = newReport("guide");
        // newReport gives null when there is no activity; the step and description are then
        // skipped along with the report.
        if (report != null) {
            report.put("step", step);
            report.put("desc", desc);
            commit(report);
        }
    }

    public static void commitActive() {
        commit(newReport("active"));
    }

    /** An "online" report now and then every 60 s; a loop that already runs is left alone. */
    public static synchronized void startOnlineLoop() {
        if (!sOnline) {
            sOnline = true;
            // post rather than postDelayed, so the first online report goes out on the next turn
            // of the main loop instead of a minute later.
            sHandler.post(sOnlineReport);
        }
    }

    public static synchronized void stopOnlineLoop() {
        sOnline = false;
        // Also removes a pending repost, so a later startOnlineLoop cannot leave two loops running
        // side by side.
        sHandler.removeCallbacks(sOnlineReport);
    }

    private static JSONObject newReport(String type) {
        Activity activity = GleeCore.getInstance().getActivity();
        // The id lookups below dereference GleeCore's activity, so this check has to come before
        // them.
        if (activity == null) {
            Log.w(TAG, "no activity, report dropped: " + type);
            return null;
        }
        JSONObject report = new JSONObject();
        report.put("type", type);
        report.put("deviceId", GleeCore.getDeviceId());
        report.put("gameDeviceId", GleeCore.getGameDeviceId());
        report.put("packageName", activity.getPackageName());
        report.put("time", System.currentTimeMillis());
        return report;
    }

    private static void commit(final JSONObject report) {
        if (report == null) {
            return;
        }
        // The URL is taken when the report is committed, not when the sender thread gets to it.
        final String url = GleeCore.getInstance().getLogUrl();
        sSender.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(TIMEOUT);
                    connection.setReadTimeout(TIMEOUT);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    OutputStream out = connection.getOutputStream();
                    out.write(report.toJSONString().getBytes(StandardCharsets.UTF_8));
                    out.close();
                    // Reading the code completes the request. Any status other than 200, other 2xx
                    // codes included, is logged as refused.
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        Log.w(TAG, "report " + report.getString("type") + " refused: " + code);
                    }
                } catch (Exception e) {
                    // Timeouts, refused connections and a bad or missing URL all end here. The
                    // report is logged as failed and dropped.
                    Log.w(TAG, "report " + report.getString("type") + " failed: " + e);
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }
}
