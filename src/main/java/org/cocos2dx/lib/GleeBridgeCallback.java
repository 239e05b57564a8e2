/*
 * One-method callback through which a bridged Java call hands its string result back to the
 * scripts.
 */
package org.cocos2dx.lib;

public interface GleeBridgeCallback {
    void callback(String result);
}
