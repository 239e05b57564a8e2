/*
 * Stand-in for the OpenInstall attribution SDK, which no registry serves. There is no
 * attribution server here: wake-up data is read from the link's query (channel, data), and the
 * install data comes back empty.
 */
package com.fm.openinstall;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;

public class OpenInstall {
    private static final String TAG = "OpenInstall";

    public static void init(Context context) throws PackageManager.NameNotFoundException {
        String appKey = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("com.openinstall.APP_KEY");
        Log.d(TAG, "init: appKey=" + appKey);
    }

    /** Answers only when the intent carries a link. */
    public static void getWakeUp(Intent intent, AppWakeUpAdapter adapter) {
        Uri link = intent.getData();
        if (link != null) {
            adapter.onWakeUp(new AppData(link.getQueryParameter("channel"), link.getQueryParameter("data")));
        }
    }

    public static void getInstall(final AppInstallAdapter adapter) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adapter.onInstall(new AppData("", ""));
            }
        });
    }
}
