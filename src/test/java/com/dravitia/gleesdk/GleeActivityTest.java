/*
 * Drives GleeActivity, and a subclass with a launching view, through Robolectric and checks each
 * of its jobs from the outside. The checks cover reports reaching the log server, lines logged by
 * the payment, attribution and install SDKs, and script lines that Java evaluated. Bridge calls
 * are queued to the main looper, so each test idles it before asserting. GleeTestCase supplies
 * launching, idling and the readers of reports and logs.
 */
package com.dravitia.gleesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSONObject;
import com.dravitia.core.GleeCore;
import com.dravitia.core.LogHelper;
import com.garnorio.ccpay.bean.PlayUserInfo;
import com.garnorio.ccpay.sdk.CCPaySdk;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.GleeBridge;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** One test for each job of GleeActivity, through the app as it is joined. */
public class GleeActivityTest extends GleeTestCase {
    /**
     * With price 6 and count 2, the tests expect af_price=6.0 and af_quantity=2 at AppsFlyer. The
     * payment SDK should get order G1, named from the title, with price 6.00 and extra s1.
     */
    static final String PAY = "{\"gleeOrderNo\":\"G1\",\"sku\":\"gem_60\",\"price\":6,\"count\":2,"
            + "\"currency\":\"USD\",\"title\":\"60 gems\",\"extraStr\":\"s1\"}";

    /** A game's activity with a launching view, noting the loading callbacks. */
    public static class GameActivity extends GleeActivity {
        /**
         * Filled by the hot-update callbacks in call order, as "progress/total" and then
         * "complete".
         */
        final List<String> loading = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // Set before super.onCreate so the view already exists when the content is built; the
            // fade test expects it as the child above the GL view.
            setLaunchingView(new View(this));
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void onLoadingProgress(int progress, int total) {
            loading.add(progress + "/" + total);
        }

        @Override
        protected void onLoadingComplete() {
            loading.add("complete");
        }
    }

    /**
     * All values are strings. createTime is in seconds, since the tests pass currentTimeMillis /
     * 1000, and the role tests tell new roles from older ones by it.
     */
    static String role(String id, int level, long createTime) {
        return "{\"serverID\":\"1\",\"serverName\":\"S1\",\"gameRoleName\":\"Hero\",\"gameRoleID\":\"" + id
                + "\",\"vipLevel\":\"0\",\"gameRoleBalance\":\"10\",\"gameRoleLevel\":\"" + level
                + "\",\"roleCreateTime\":\"" + createTime + "\",\"gameRoleGender\":\"男\"}";
    }

    @Test
    public void launchSetsUpEngineCoreAndSdk() throws Exception {
        GleeActivity activity = launch(GleeActivity.class);

        // A launch sends exactly three reports in this order, each with ANDROID_ID as deviceId,
        // the stored game id and the package name.
        List<JSONObject> reports = reports(3);
        assertEquals(Arrays.asList("active", "guide1", "online"), kinds(3));
        for (JSONObject report : reports) {
            assertEquals(ANDROID_ID, report.getString("deviceId"));
            assertEquals(GleeCore.getGameDeviceId(), report.getString("gameDeviceId"));
            assertEquals("com.garnorio.pay.sdk.lion.demo", report.getString("packageName"));
        }
        assertTrue(activity.isCocosCreated());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // Only these three lifecycle steps reach the payment SDK during setup.
        assertEquals(Arrays.asList("init", "onCreate", "onResume"), logs("CCPaySdk", ""));
        assertEquals(Collections.singletonList("init: devKey=PLACEHOLDER_DEV_KEY"), logs("AppsFlyerSDK", "init"));
        assertEquals(Collections.singletonList("getInstall : installData = AppData{channel='', data=''}"), logs("OpenInstall", "getInstall"));
        assertEquals(Collections.singletonList(ANDROID_ID + " " + GleeCore.getGameDeviceId()), logs("DEVICE_ID", ""));

        // A logout coming from the SDK is emitted to the scripts with empty data once the main
        // looper runs.
        CCPaySdk.getInstance().logout();
        idle(0);
        assertEquals(Collections.singletonList("GleeBridge.emit(\"logout\", \"\")"), scripts());
    }

    @Test
    public void activationWaitsForPermissionAnswer() throws Exception {
        // Denied here, after setUp granted it, so the launch has to ask.
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        GleeActivity activity = launch(GleeActivity.class);
        // Without the permission the active report is held back, while guide1 and online still go
        // out.
        assertEquals(Arrays.asList("guide1", "online"), kinds(2));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);

        // Granting it through the activity's result sends the held active report third and passes
        // the result on to the payment SDK.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Arrays.asList("guide1", "online", "active"), kinds(3));
        assertEquals(Collections.singletonList("onRequestPermissionsResult: [android.permission.READ_PHONE_STATE] [0]"),
                logs("CCPaySdk", "onRequestPermissionsResult"));
    }

    @Test
    public void hotUpdateCallbacksReportAndReachTheGame() throws Exception {
        GameActivity activity = launch(GameActivity.class);
        reports(3);
        // Stopping the loop and clearing the server leaves only the reports these callbacks cause.
        LogHelper.stopOnlineLoop();
        sServer.clear();

        GleeActivity.onCheckUpdateCallback();
        GleeActivity.onFileListDownloadCompleteCallback();
        GleeActivity.onLoadingProgressCallback(3, 10);
        GleeActivity.onLoadingCompleteCallback();
        idle(0);
        // Steps 2 to 4 arrive as guide reports, and a closing online report shows the loop running
        // again. Progress and completion also reach the subclass's overrides.
        assertEquals(Arrays.asList("guide2", "guide3", "guide4", "online"), kinds(4));
        assertEquals(Arrays.asList("3/10", "complete"), activity.loading);
    }

    @Test
    public void onlineLoopRunsWhileResumedOnly() throws Exception {
        launch(GleeActivity.class);
        idle(0);
        // The loop already runs after launch, so this start adds nothing: after 60 000 ms there
        // are two online reports, not three.
        LogHelper.startOnlineLoop();
        idle(60_000);
        assertEquals(Arrays.asList("active", "guide1", "online", "online"), kinds(4));

        // Pausing stops the loop, so two more minutes add no report.
        controller.pause();
        idle(120_000);
        assertEquals(4, reports(4).size());
        // Resuming starts it again, and the online report comes at once.
        controller.resume();
        idle(0);
        assertEquals("online", kinds(5).get(4));
    }

    @Test
    public void loginFromTheScripts() throws Exception {
        GleeActivity activity = launch(GleeActivity.class);
        // A role set before login must be cleared by it.
        activity.mRoleInfo = new PlayUserInfo();
        ShadowSettings.setCanDrawOverlays(true);
        // With the overlay permission, login goes straight through. It emits one login event with
        // the account's uid, user name and a 36-character token of hex digits and dashes, and the
        // floating button is shown once.
        GleeBridge.call("login", "", 1);
        idle(0);
        assertNull(activity.mRoleInfo);
        String login = scripts().get(0);
        assertTrue(login, login.startsWith("GleeBridge.emit(\"login\", \"{"));
        assertTrue(login, login.contains("\\\"uid\\\":\\\"100001\\\"") && login.contains("\\\"userName\\\":\\\"player100001\\\"")
                && login.matches(".*\\\\\"token\\\\\":\\\\\"[-0-9a-f]{36}\\\\\".*"));
        assertEquals(1, logs("CCPaySdk", "showFloating").size());

        // Without it, the overlay settings screen for this package opens and nothing is emitted
        // yet; a cancelled result still logs in and adds the second script line.
        ShadowSettings.setCanDrawOverlays(false);
        GleeBridge.call("login", "", 2);
        idle(0);
        ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, opened.intent.getAction());
        assertEquals(Uri.parse("package:com.garnorio.pay.sdk.lion.demo"), opened.intent.getData());
        assertEquals(GleeActivity.OverLayRequestCode, opened.requestCode);
        assertEquals(1, scripts().size());
        shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        idle(0);
        assertEquals(2, scripts().size());
    }

    @Test
    public void roleDataTypes() {
        launch(GleeActivity.class);
        long now = System.currentTimeMillis() / 1000L;
        // A role created now goes as dataType 2, the same role at a higher level as 4, and another
        // role created an hour ago as 3.
        GleeBridge.call("submitRoleInfo", role("r1", 1, now), 1);
        GleeBridge.call("submitRoleInfo", role("r1", 2, now), 2);
        GleeBridge.call("submitRoleInfo", role("r2", 5, now - 3600), 3);
        idle(0);
        List<String> submitted = logs("CCPaySdk", "submitExtraData");
        assertTrue(submitted.get(0), submitted.get(0).contains("roleID=r1,") && submitted.get(0).endsWith("dataType=2}"));
        assertTrue(submitted.get(1), submitted.get(1).contains("roleLevel=2,") && submitted.get(1).endsWith("dataType=4}"));
        assertTrue(submitted.get(2), submitted.get(2).contains("roleID=r2,") && submitted.get(2).endsWith("dataType=3}"));
    }

    @Test
    public void paymentFromTheScripts() {
        launch(GleeActivity.class);
        // The payment SDK's default result answers the script with code 1; result 200 below gives
        // code 0.
        GleeBridge.call("pay", PAY, 5);
        idle(500);
        String checkout = logs("AppsFlyerSDK", "logEvent").get(0);
        assertTrue(checkout, checkout.startsWith("logEvent: af_initiated_checkout {") && checkout.contains("af_content_id=gem_60")
                && checkout.contains("af_price=6.0") && checkout.contains("af_quantity=2") && checkout.contains("af_currency=USD"));
        String order = logs("CCPaySdk", "pay4OLGame").get(0);
        // productId is left empty, the sku goes to AppsFlyer as the content id, and the price is
        // formatted with two decimals.
        assertTrue(order, order.startsWith("pay4OLGame: orderId=G1 productId= orderName=60 gems price=6.00 extra=s1 "));
        assertEquals(Collections.singletonList("GleeBridge.callback(5, \"{\\\"code\\\":1}\")"), scripts());

        CCPaySdk.getInstance().setPayResult(200);
        GleeBridge.call("pay", PAY, 6);
        idle(500);
        assertEquals("GleeBridge.callback(6, \"{\\\"code\\\":0}\")", scripts().get(1));
    }

    @Test
    public void paymentFallbackOnResume() {
        launch(GleeActivity.class);
        // A null result means the SDK gives no answer. After a pause and resume, the script gets
        // code 0 exactly 1000 ms later, not at 999.
        CCPaySdk.getInstance().setPayResult(null);
        GleeBridge.call("pay", PAY, 7);
        controller.pause().resume();
        idle(999);
        assertEquals(0, scripts().size());
        idle(1);
        assertEquals(Collections.singletonList("GleeBridge.callback(7, \"{\\\"code\\\":0}\")"), scripts());

        // When the SDK answers 203, its code 1 comes back, and no fallback callback follows within
        // 5000 ms.
        CCPaySdk.getInstance().setPayResult(203);
        GleeBridge.call("pay", PAY, 8);
        controller.pause().resume();
        idle(5000);
        assertEquals(Arrays.asList("GleeBridge.callback(7, \"{\\\"code\\\":0}\")", "GleeBridge.callback(8, \"{\\\"code\\\":1}\")"), scripts());
    }

    @Test
    public void backExitsOnTheSdkAnswer() {
        GleeActivity activity = launch(GleeActivity.class);
        // Back does not finish at once; the activity finishes only after the SDK's killApp answer
        // runs on the looper.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        idle(0);
        assertEquals(1, logs("CCPaySdk", "killApp").size());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wakeUpLinkOnNewIntent() {
        launch(GleeActivity.class);
        // An intent with no data gives no wake-up; the second link's channel and data query values
        // are logged once.
        controller.newIntent(new Intent(Intent.ACTION_VIEW));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://glee.example/w?channel=c1&data=d1")));
        assertEquals(Collections.singletonList("getWakeUp : wakeupData = AppData{channel='c1', data='d1'}"),
                logs("OpenInstall", "getWakeUp"));
    }

    @Test
    public void hideLaunchingViewFades() {
        GameActivity activity = launch(GameActivity.class);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        View launching = content.getChildAt(1);
        assertSame(activity.mLaunchingView, launching);

        // Robolectric runs the clock on to the fade's end: the fade is made instant, the 250 ms stay.
        ValueAnimator.setDurationScale(0);
        GleeBridge.call("hideLaunchingView", "", 1);
        // The view stays visible through 249 ms and is gone at 250.
        idle(249);
        assertEquals(View.VISIBLE, launching.getVisibility());
        idle(1);
        assertEquals(View.GONE, launching.getVisibility());
    }

    @Test
    public void lifecycleReachesCoreAndSdk() throws Exception {
        GleeActivity activity = launch(GleeActivity.class);
        // Each step is logged by the payment SDK, and the expected list has no onStart.
        controller.pause().stop().restart().start().resume();
        assertEquals(Arrays.asList("onCreate", "onResume", "onPause", "onStop", "onRestart", "onResume"), logs("CCPaySdk", "on"));

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        // After destroy GleeCore has no activity, so the guide report from a later callback is
        // dropped with a warning.
        controller.pause().stop().destroy();
        controller = null;
        assertEquals(1, logs("CCPaySdk", "onDestroy").size());
        GleeActivity.onFileListDownloadCompleteCallback();
        assertEquals(Collections.singletonList("no activity, report dropped: guide"), logs("LogHelper", ""));
    }
}
