package com.dravitia.gleesdk.apiwrapper.login;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.dravitia.gleesdk.GleeActivity;

import org.cocos2dx.lib.GleeBridge;
import org.cocos2dx.lib.GleeBridgeCallback;

public class Login {
    /**
     * Registers the scripts' "login". Without the overlay permission the system's overlay screen
     * opens first; GleeActivity.onActivityResult logs in on return, whatever the answer.
     */
    public static void init() {
        GleeBridge.register("login", new GleeBridge.Handler() {
            @Override
            public void handle(String args, GleeBridgeCallback callback) {
                GleeActivity activity = GleeActivity.instance;
                if (activity.canDrawOverlays()) {
                    activity.doQuickLogin();
                } else {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                            Uri.parse("package:" + activity.getPackageName()));
                    activity.startActivityForResult(intent, GleeActivity.OverLayRequestCode);
                }
            }
        });
    }

    /** Sends the logged-in account to the scripts as the "login" event. */
    public static void login(String platform, String uid, String token, String userName,
                             String extra, String ext) {
        JSONObject data = new JSONObject();
        data.put("platform", platform);
        data.put("uid", uid);
        data.put("token", token);
        data.put("userName", userName);
        data.put("extra", extra);
        data.put("ext", ext);
        GleeBridge.emit("login", data.toJSONString());
    }
}
