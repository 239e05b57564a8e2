/*
 * Stand-in for the payment and login SDK's listener of the login answer, which no registry serves.
 */
package com.garnorio.ccsdk;

public interface SdkLoginListener {
    void onLoginSuccess(SdkUser sdkUser);
    void onLoginFail(String message);
    void onLoginCancel();
}
