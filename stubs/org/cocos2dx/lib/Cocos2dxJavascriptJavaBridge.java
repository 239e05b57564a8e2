/*
 * Stand-in for the Cocos2d-x engine's script bridge (org.cocos2dx.lib), which no registry
 * serves. There is no script engine: each script line that Java evaluates is logged.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.d("Cocos2dxJavascriptJavaBridge", "evalString: " + value);
    }
}
