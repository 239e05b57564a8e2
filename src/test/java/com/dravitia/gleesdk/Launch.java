package com.dravitia.gleesdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.dravitia.core.GleeCore;
import com.dravitia.logserver.LogServer;

import org.cocos2dx.lib.GleeBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The start: Robolectric is the host. Launches GleeActivity as the manifest declares it, then
 * runs each line `name args` of the file given by -Dscript: a static method of GleeActivity is
 * called as the engine's native code would, any other name goes to GleeBridge.call as the
 * scripts would. Run: mvn -q test -Dtest=Launch -Dscript=examples/session.txt
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        LogServer server = new LogServer(URI.create(GleeCore.getMetaData(app, "glee.log_url")).getPort());
        try {
            // Robolectric's device has no ANDROID_ID of its own.
            Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity activity = Robolectric.buildActivity(GleeActivity.class, launch).create().start().resume().get();
            // The user grants the permission that the activity asks for, on the screen it opened.
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            if (request != null) {
                shadowOf(activity).getNextStartedActivityForResult();
                shadowOf(app).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
            List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script")));
            for (int i = 0; i < lines.size(); i++) {
                String line = lines.get(i).trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] parts = line.split("\\s+", 2);
                String args = parts.length > 1 ? parts[1] : "";
                System.out.println("> " + line);
                Method callback = engineCallback(parts[0]);
                if (callback != null) {
                    Object[] values = args.isEmpty() ? new Object[0] : Arrays.stream(args.split("\\s+")).map(Integer::valueOf).toArray();
                    callback.invoke(null, values);
                } else {
                    GleeBridge.call(parts[0], args, i + 1);
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                // A screen opened for a result (the overlay permission) is left with back.
                ShadowActivity.IntentForResult opened = shadowOf(activity).getNextStartedActivityForResult();
                if (opened != null) {
                    shadowOf(activity).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                }
            }
            server.await(Integer.MAX_VALUE, 2000);
        } finally {
            server.stop();
        }
    }

    private static Method engineCallback(String name) {
        for (Method method : GleeActivity.class.getMethods()) {
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }
}
