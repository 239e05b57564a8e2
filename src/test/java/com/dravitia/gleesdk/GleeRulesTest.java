/*
 * Checks the rules behind GleeActivity's jobs. These are which role submissions are passed on,
 * login failure and cancel, a launch that is not the task root, bridge lookups, a game id kept
 * between launches, and reports sent with no log server.
 */
package com.dravitia.gleesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.dravitia.core.GleeCore;
import com.garnorio.ccpay.sdk.CCPaySdk;

import org.cocos2dx.lib.GleeBridge;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules and error paths that the jobs rest on. */
public class GleeRulesTest extends GleeTestCase {
    @Test
    public void roleInfoRules() {
        launch(GleeActivity.class);
        // The first, an existing role created at time 0, goes as dataType 3 with roleGender=1.
        GleeBridge.call("submitRoleInfo", GleeActivityTest.role("r1", 3, 0), 1);
        // The same role and level again goes as dataType 0. Its roleGender=0 tells it apart from
        // the next two, which carry the same gender text as the first.
        GleeBridge.call("submitRoleInfo", GleeActivityTest.role("r1", 3, 0).replace("男", "女"), 2);
        // A missing balance, and below it a non-numeric serverID: neither reaches the payment SDK,
        // so two of the four submissions are logged.
        GleeBridge.call("submitRoleInfo", GleeActivityTest.role("r1", 4, 0).replace("\"gameRoleBalance\":\"10\",", ""), 3);
        GleeBridge.call("submitRoleInfo", GleeActivityTest.role("r1", 4, 0).replace("\"serverID\":\"1\"", "\"serverID\":\"one\""), 4);
        idle(0);
        List<String> submitted = logs("CCPaySdk", "submitExtraData");
        assertEquals(2, submitted.size());
        assertTrue(submitted.get(0), submitted.get(0).contains("roleGender=1,") && submitted.get(0).endsWith("dataType=3}"));
        assertTrue(submitted.get(1), submitted.get(1).contains("roleGender=0,") && submitted.get(1).endsWith("dataType=0}"));
    }

    @Test
    public void loginFailureToastsAndCancelDoesNothing() {
        launch(GleeActivity.class);
        ShadowSettings.setCanDrawOverlays(true);
        // The SDK's failure message is shown as a toast.
        CCPaySdk.getInstance().setLoginFailure("账号已冻结");
        GleeBridge.call("login", "", 1);
        idle(0);
        assertEquals("账号已冻结", ShadowToast.getTextOfLatestToast());

        // A cancel shows no toast, emits nothing and shows no floating button.
        CCPaySdk.getInstance().setLoginCancel(true);
        GleeBridge.call("login", "", 2);
        idle(0);
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(Collections.emptyList(), scripts());
        assertEquals(0, logs("CCPaySdk", "showFloating").size());
    }

    @Test
    public void nonRootLaunchSkipsSetup() throws Exception {
        controller = Robolectric.buildActivity(GleeActivity.class);
        // Not the task root: the engine is not created, no report is sent, and only onResume
        // reaches the payment SDK.
        shadowOf(controller.get()).setIsTaskRoot(false);
        controller.setup();
        idle(0);
        assertFalse(controller.get().isCocosCreated());
        assertEquals(Arrays.asList("onResume"), logs("CCPaySdk", ""));
        assertEquals(Collections.emptyList(), reports(0));
    }

    @Test
    public void bridgeCallsOnlyWhatExistsAndReturnsValues() {
        launch(GleeActivity.class);
        // An unknown name is logged and gets no callback.
        GleeBridge.call("noSuchMethod", "{}", 1);
        idle(0);
        assertEquals(Collections.singletonList("no handler or method for noSuchMethod"), logs("GleeBridge", ""));
        assertEquals(Collections.emptyList(), scripts());

        ShadowSettings.setCanDrawOverlays(true);
        // canDrawOverlays is a public method returning a boolean, so its value comes back as
        // "true".
        GleeBridge.call("canDrawOverlays", "", 2);
        idle(0);
        assertEquals(Collections.singletonList("GleeBridge.callback(2, \"true\")"), scripts());
    }

    @Test
    public void gameDeviceIdKeptAcrossLaunches() throws Exception {
        launch(GleeActivity.class);
        String first = reports(1).get(0).getString("gameDeviceId");
        // Closing and relaunching reads the same id back from preferences, both in reports and
        // from GleeCore.
        controller.close();
        sServer.clear();
        launch(GleeActivity.class);
        assertEquals(first, reports(1).get(0).getString("gameDeviceId"));
        assertEquals(first, GleeCore.getGameDeviceId());
    }

    @Test
    public void reportWithoutLogServerIsDropped() throws Exception {
        sServer.stop();
        // Left null so the next setUp starts a new server.
        sServer = null;
        GleeActivity activity = launch(GleeActivity.class);
        // The three launch reports fail on the sender thread, which idling the looper does not
        // wait for. This polls up to 100 × 50 ms for their failure lines; the launch itself still
        // completes.
        for (int i = 0; i < 100 && logs("LogHelper", "report").size() < 3; i++) {
            Thread.sleep(50);
        }
        for (String type : new String[]{"active", "guide", "online"}) {
            assertEquals(1, logs("LogHelper", "report " + type + " failed").size());
        }
        assertTrue(activity.isCocosCreated());
    }
}
