/*
 * Stand-in for the payment and login SDK's listener of the payment answer, which no registry serves.
 */
package com.garnorio.ccsdk;

public interface SdkPayListener {
    void onPayResult(int resultCode, String resultInfoURL, String extraInfo);
}
