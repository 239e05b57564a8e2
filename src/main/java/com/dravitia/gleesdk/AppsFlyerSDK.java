/*
 * Forwards to the AppsFlyer SDK: init with the dev key from manifest meta-data, start on each
 * activity, and an initiated-checkout event for a payment request. init and logRequestPay read
 * GleeActivity.instance, so it must be set before they run.
 */
package com.dravitia.gleesdk;

import android.app.Activity;
import android.util.Log;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.dravitia.core.GleeCore;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerSDK {
    private static final String TAG = "AppsFlyerSDK";

    public static void init() {
        String devKey = GleeCore.getMetaData(GleeActivity.instance, "appsflyer.dev_key");
        Log.d(TAG, "init: devKey=" + devKey);
        // A null devKey from missing meta-data is passed on as it is. No conversion listener is
        // given, so no attribution data comes back through this call.
        AppsFlyerLib.getInstance().init(devKey, null, GleeActivity.instance.getApplication());
    }

    public static void logOnResume(Activity activity) {
        Log.d(TAG, "start: " + activity.getClass().getName());
        AppsFlyerLib.getInstance().start(activity);
    }

    public static void logRequestPay(String productId, double price, int count, String currency) {
        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put(AFInAppEventParameterName.CONTENT_ID, productId);
        // price is boxed as a Double, so a price of 6 is logged as af_price=6.0, while a count of
        // 2 shows as af_quantity=2.
        eventValues.put(AFInAppEventParameterName.PRICE, price);
        eventValues.put(AFInAppEventParameterName.QUANTITY, count);
        eventValues.put(AFInAppEventParameterName.CURRENCY, currency);
        Log.d(TAG, "logEvent: " + AFInAppEventType.INITIATED_CHECKOUT + " " + eventValues);
        AppsFlyerLib.getInstance().logEvent(GleeActivity.instance, AFInAppEventType.INITIATED_CHECKOUT, eventValues);
    }
}
