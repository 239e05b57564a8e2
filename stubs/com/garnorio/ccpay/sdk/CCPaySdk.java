/*
 * Stand-in for the payment and login SDK's CCPaySdk, which no registry serves. It shows no UI
 * and reaches no server: each call is logged, and its answers come on the main looper. Login
 * succeeds with a stand-in user, and payment answers unpaid (203, cancel) half a second later,
 * unless a test's own call set another answer.
 */
package com.garnorio.ccpay.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.garnorio.ccpay.bean.PlayUserInfo;
import com.garnorio.ccsdk.SdkExitAppListener;
import com.garnorio.ccsdk.SdkLoginListener;
import com.garnorio.ccsdk.SdkLogoutListener;
import com.garnorio.ccsdk.SdkPayListener;
import com.garnorio.ccsdk.SdkUser;

import java.util.Arrays;
import java.util.UUID;

public class CCPaySdk {
    private static final String TAG = "CCPaySdk";
    private static final CCPaySdk sInstance = new CCPaySdk();
    // How long the stand-in's pay screen stays before it answers.
    private static final long PAY_SCREEN_MILLIS = 500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private SdkLogoutListener mLogoutListener = null;
    private String mLoginFailure = null;
    private boolean mLoginCancel = false;
    private Integer mPayResult = 203;

    public static CCPaySdk getInstance() {
        return sInstance;
    }

    /** For tests: the next logins fail with this message (null: they succeed). */
    public void setLoginFailure(String message) {
        mLoginFailure = message;
    }

    /** For tests: the next logins are cancelled. */
    public void setLoginCancel(boolean cancel) {
        mLoginCancel = cancel;
    }

    /** For tests: the result code of the next payments (203, unpaid, when not set; null: never answered). */
    public void setPayResult(Integer resultCode) {
        mPayResult = resultCode;
    }

    public void init(Activity activity) {
        Log.d(TAG, "init");
    }

    public void setOnLoginOutListener(SdkLogoutListener listener) {
        mLogoutListener = listener;
    }

    /** The account menu's logout. */
    public void logout() {
        Log.d(TAG, "logout");
        if (mLogoutListener != null) {
            mLogoutListener.onLoginOut();
        }
    }

    public void login(Activity activity, boolean autoLogin, final SdkLoginListener listener) {
        Log.d(TAG, "login");
        final String failure = mLoginFailure;
        final boolean cancel = mLoginCancel;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancel) {
                    listener.onLoginCancel();
                } else if (failure != null) {
                    listener.onLoginFail(failure);
                } else {
                    listener.onLoginSuccess(new SdkUser("100001", UUID.randomUUID().toString(), "player100001"));
                }
            }
        });
    }

    public void showFloating(Activity activity) {
        Log.d(TAG, "showFloating");
    }

    public void submitExtraData(PlayUserInfo info) {
        Log.d(TAG, "submitExtraData: " + info);
    }

    public void pay4OLGame(Activity activity, String orderId, String productId, String orderName,
                           String price, String extra, PlayUserInfo role, final SdkPayListener listener) {
        Log.d(TAG, "pay4OLGame: orderId=" + orderId + " productId=" + productId + " orderName="
                + orderName + " price=" + price + " extra=" + extra + " role=" + role);
        final Integer resultCode = mPayResult;
        if (resultCode == null) {
            return;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onPayResult(resultCode, "", "");
            }
        }, PAY_SCREEN_MILLIS);
    }

    public void exitApp(Activity activity, boolean showDialog, final SdkExitAppListener listener) {
        Log.d(TAG, "exitApp");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onExitApp();
            }
        });
    }

    public void killApp(Activity activity) {
        Log.d(TAG, "killApp");
    }

    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate");
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume");
    }

    public void onPause(Activity activity) {
        Log.d(TAG, "onPause");
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop");
    }

    public void onRestart(Activity activity) {
        Log.d(TAG, "onRestart");
    }

    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy");
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: " + requestCode + " " + resultCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult: " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
    }
}
