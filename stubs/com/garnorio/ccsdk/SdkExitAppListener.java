/*
 * Stand-in for the payment and login SDK's listener of the exit dialog's answer, which no registry serves.
 */
package com.garnorio.ccsdk;

public interface SdkExitAppListener {
    void onExitApp();
}
