/*
 * Connects the game's scripts to Java in both directions. A script call names a target and passes
 * its arguments as a string, plus a numeric callback id. On the UI thread the target is looked up
 * first among registered handlers, then among the activity's public methods by reflection. Results
 * and events go back by evaluating script text built with fastjson, so each string is quoted and
 * escaped as a script literal.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * The scripts' way into Java (call) and Java's way back into the scripts (emit, callbacks).
 */
public class GleeBridge {
    private static final String TAG = "GleeBridge";
    /**
     * Guarded by its own lock, since registration and lookup may run on different threads;
     * registering a name again replaces the earlier handler.
     */
    private static final Map<String, Handler> sHandlers = new HashMap<String, Handler>();

    public interface Handler {
        void handle(String args, GleeBridgeCallback callback);
    }

    public static void register(String name, Handler handler) {
        synchronized (sHandlers) {
            sHandlers.put(name, handler);
        }
    }

    /** Sends an event to the scripts, on the GL thread. */
    public static void emit(final String event, final String data) {
        Cocos2dxHelper.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                // For the event "logout" with empty data, the evaluated line is
                // GleeBridge.emit("logout", "").
                Cocos2dxJavascriptJavaBridge.evalString("GleeBridge.emit(" + JSON.toJSONString(event)
                        + ", " + JSON.toJSONString(data) + ")");
            }
        });
    }

    /**
     * Runs, on the UI thread, the handler registered under the name, else the activity's public
     * method of that name taking (String, GleeBridgeCallback), (String) or nothing. A value that
     * the method returns goes to the callback.
     */
    public static void call(final String name, final String args, final int callbackId) {
        // Evaluates on whichever thread calls it; only the return-value path below first posts to
        // the GL thread.
        final GleeBridgeCallback callback = new GleeBridgeCallback() {
            @Override
            public void callback(String result) {
                Cocos2dxJavascriptJavaBridge.evalString("GleeBridge.callback(" + callbackId + ", "
                        + JSON.toJSONString(result) + ")");
            }
        };
        final Activity activity = Cocos2dxHelper.getActivity();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler handler;
                synchronized (sHandlers) {
                    handler = sHandlers.get(name);
                }
                // A registered handler wins over an activity method of the same name, and its own
                // use of the callback is the only reply.
                if (handler != null) {
                    handler.handle(args, callback);
                    return;
                }
                try {
                    final Object result = invoke(activity, name, args, callback);
                    // Void methods and null results send no callback. Other values go through
                    // String.valueOf, so a boolean true arrives as "true".
                    if (result != null) {
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.callback(String.valueOf(result));
                            }
                        });
                    }
                } catch (NoSuchMethodException e) {
                    // Only the last, no-argument lookup lets this exception escape invoke; the
                    // script then gets no reply.
                    Log.w(TAG, "no handler or method for " + name);
                } catch (Exception e) {
                    // Exceptions thrown inside the method arrive wrapped in
                    // InvocationTargetException and are logged here, again with no reply to the
                    // script.
                    Log.e(TAG, "call " + name + " failed", e);
                }
            }
        });
    }

    private static Object invoke(Activity activity, String name, String args, GleeBridgeCallback callback)
            throws Exception {
        // getMethod sees public methods only, inherited ones included. The fullest signature is
        // tried first, so with overloads the (String, GleeBridgeCallback) form is the one run.
        Class<?> type = activity.getClass();
        try {
            Method method = type.getMethod(name, String.class, GleeBridgeCallback.class);
            return method.invoke(activity, args, callback);
        } catch (NoSuchMethodException e) {
            // tries the shorter forms below
        }
        try {
            Method method = type.getMethod(name, String.class);
            return method.invoke(activity, args);
        } catch (NoSuchMethodException e) {
            return type.getMethod(name).invoke(activity);
        }
    }
}
