/*
 * Stand-in for the payment and login SDK's listener of the account menu's logout, which no registry serves.
 */
package com.garnorio.ccsdk;

public interface SdkLogoutListener {
    void onLoginOut();
}
