/*
 * Holds the one shared GleeCore, which keeps the current activity and the log URL read from
 * manifest meta-data. It also offers static helpers for meta-data, the phone-state permission and
 * two device ids. init must run before checkSelfPermission, getDeviceId or getGameDeviceId,
 * because they read the activity from the shared instance. onDestroy clears that activity, after
 * which LogHelper drops its reports; the other lifecycle hooks do nothing.
 */
package com.dravitia.core;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.UUID;

public class GleeCore {
    private static final String TAG = "GleeCore";
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static final String PREFS_NAME = "glee_core";
    private static final String KEY_GAME_DEVICE_ID = "game_device_id";
    private static final GleeCore sInstance = new GleeCore();

    private Activity mActivity = null;
    private String mLogUrl = null;

    public static GleeCore getInstance() {
        return sInstance;
    }

    public void init(Activity activity) {
        mActivity = activity;
        // Read once here and read again by LogHelper for each report; a missing key leaves it
        // null, and each send then ends in LogHelper's catch and is logged as failed.
        mLogUrl = getMetaData(activity, "glee.log_url");
    }

    Activity getActivity() {
        return mActivity;
    }

    String getLogUrl() {
        return mLogUrl;
    }

    /** A value of the manifest's meta-data, or null when it is missing. */
    public static String getMetaData(Context context, String name) {
        try {
            // A missing key gives null from Bundle.getString without an exception. An app with no
            // meta-data at all has a null bundle, and the resulting exception lands in the catch
            // below.
            return context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString(name);
        } catch (Exception e) {
            Log.e(TAG, "meta-data " + name + " not found", e);
            return null;
        }
    }

    /**
     * Asks for READ_PHONE_STATE (the device id needs it) when it is not granted yet. Returns true
     * when that request was started.
     */
    public static boolean checkSelfPermission() {
        Activity activity = sInstance.mActivity;
        // Below API 23 permissions are granted at install, so nothing is asked and false comes
        // back; the activity is only dereferenced past that version check. The answer arrives in
        // the activity's onRequestPermissionsResult with code 1001.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, PERMISSION_REQUEST_CODE);
            return true;
        }
        return false;
    }

    /** The IMEI where it is granted and Android still gives it (below API 29), else ANDROID_ID. */
    @SuppressWarnings("deprecation")
    public static String getDeviceId() {
        Activity activity = sInstance.mActivity;
        // From API 29 the IMEI is not read at all; below it, a granted permission with a null IMEI
        // still falls through to ANDROID_ID.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && activity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = telephony.getDeviceId();
            if (imei != null) {
                return imei;
            }
        }
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** A random id made on first use and kept, the same on every later call and launch. */
    public static synchronized String getGameDeviceId() {
        // synchronized keeps two first calls from each making and storing a different UUID.
        // apply() writes to disk later, but the in-memory preferences hold the new id at once, so
        // the next call reads it back.
        SharedPreferences prefs = sInstance.mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_GAME_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_GAME_DEVICE_ID, id).apply();
        }
        return id;
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
        // Drops the reference so the finished activity is not held; from here on
        // LogHelper.newReport sees null and drops its reports.
        mActivity = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
