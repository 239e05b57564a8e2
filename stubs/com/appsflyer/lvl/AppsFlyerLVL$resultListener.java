/*
 * Stand-in for the result listener of AppsFlyer's optional licence-verification library, which
 * AppsFlyer's classes name and no registry serves; without it AppsFlyer's init dies with
 * NoClassDefFoundError. There is no AppsFlyerLVL class: AppsFlyer skips that optional check.
 */
package com.appsflyer.lvl;

public interface AppsFlyerLVL$resultListener {
    void onLvlResult(String result, String signature);

    void onLvlFailure(Exception exception);
}
