/*
 * Stand-in for an interface of an optional install-referrer library that AppsFlyer's classes
 * name and no registry serves; without it AppsFlyer's init dies with NoClassDefFoundError.
 */
package com.miui.referrer.api;

public interface GetAppsReferrerStateListener {
    void onGetAppsReferrerSetupFinished(int responseCode);

    void onGetAppsServiceDisconnected();
}
