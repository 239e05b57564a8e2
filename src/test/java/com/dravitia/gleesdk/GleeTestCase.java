/*
 * Base for the GleeActivity tests: runs them under Robolectric and starts one log server on the
 * port of the manifest's log URL. That server is reused across tests, and shared state is reset
 * around each test. Helpers launch the activity from the manifest's launch intent, advance the
 * main looper, and read back reports, logged lines and evaluated script lines.
 */
package com.dravitia.gleesdk;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dravitia.core.GleeCore;
import com.dravitia.core.LogHelper;
import com.dravitia.logserver.LogServer;
import com.garnorio.ccpay.sdk.CCPaySdk;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Launches GleeActivity as the manifest declares it, beside the log-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class GleeTestCase {
    /**
     * Written as the secure ANDROID_ID in setUp; reports are expected to carry it as deviceId.
     */
    static final String ANDROID_ID = "a1b2c3d4e5f60789";
    /**
     * Static, so it outlives single tests and is shared by all subclasses; a test that stops it
     * sets it to null for the next setUp.
     */
    static LogServer sServer;
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<? extends GleeActivity> controller;

    @Before
    public void setUp() throws Exception {
        if (sServer == null) {
            sServer = new LogServer(URI.create(GleeCore.getMetaData(app, "glee.log_url")).getPort());
        }
        // Cleared before each test so report counts start at zero.
        sServer.clear();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        // Granted by default so launches do not stop to ask; a test that wants the request denies
        // it afterwards.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.close();
        }
        // LogHelper's loop and the payment SDK's settings are static and would otherwise carry
        // into the next test.
        LogHelper.stopOnlineLoop();
        CCPaySdk.getInstance().setPayResult(203);
        CCPaySdk.getInstance().setLoginFailure(null);
        CCPaySdk.getInstance().setLoginCancel(false);
    }

    <T extends GleeActivity> T launch(Class<T> type) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launch intent, pointed at the class under test, starts it as the launcher
        // would; setup takes it through create, start and resume.
        ActivityController<T> launched = Robolectric.buildActivity(type, intent.setClass(app, type)).setup();
        controller = launched;
        return launched.get();
    }

    static void idle(long millis) {
        // Advances the main looper's clock and runs what falls due; work on LogHelper's sender
        // thread is not waited for here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The reports that reached the log server, once count of them have (and any one more in flight). */
    static List<JSONObject> reports(int count) throws InterruptedException {
        // Waits up to 5 s for count reports, then up to 300 ms for one more. For example,
        // reports(3) returns four items if an extra report follows, so size checks catch it.
        sServer.await(count, 5000);
        List<JSONObject> reports = new ArrayList<>();
        for (String report : sServer.await(count + 1, 300)) {
            reports.add(JSON.parseObject(report));
        }
        return reports;
    }

    /** Each report as its type, and its step for a guide: "active", "guide1", "online". */
    static List<String> kinds(int count) throws InterruptedException {
        List<String> kinds = new ArrayList<>();
        for (JSONObject report : reports(count)) {
            // A guide with step 1 gives "guide1"; other types have no step.
            kinds.add(report.getString("type") + (report.containsKey("step") ? report.getString("step") : ""));
        }
        return kinds;
    }

    /** What was logged under the tag, starting with the prefix. */
    static List<String> logs(String tag, String prefix) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // An empty prefix matches every message under the tag.
            if (item.msg.startsWith(prefix)) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    /** The script lines that Java evaluated. */
    static List<String> scripts() {
        List<String> lines = new ArrayList<>();
        for (String message : logs("Cocos2dxJavascriptJavaBridge", "")) {
            // The bridge logs each line after "evalString: ", which is cut off here.
            lines.add(message.substring("evalString: ".length()));
        }
        return lines;
    }
}
