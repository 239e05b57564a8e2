/*
 * Hosts the Cocos2d-x game as the Android activity and connects it to CCPaySdk (login, payment,
 * floating ball), OpenInstall, AppsFlyerSDK, GleeCore and LogHelper. onCreate stores the static
 * instance and, only when the activity is the task root, builds the Cocos view, initializes the
 * SDKs and logs guide step 1. Static callbacks log hot-update steps 2 to 4 and forward loading
 * progress and completion to the instance on the UI thread. submitRoleInfo and pay share
 * mRoleInfo: pay sends whatever role was last submitted, or null right after a new login. Pay
 * results return through a GleeBridgeCallback on the GL thread, and lifecycle events are forwarded
 * to GleeCore and CCPaySdk.
 */
package com.dravitia.gleesdk;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fm.openinstall.OpenInstall;
import com.fm.openinstall.listener.AppInstallAdapter;
import com.fm.openinstall.listener.AppWakeUpAdapter;
import com.fm.openinstall.model.AppData;
import com.dravitia.core.GleeCore;
import com.dravitia.core.LogHelper;
import com.dravitia.gleesdk.apiwrapper.login.Login;
import com.garnorio.ccpay.bean.PlayUserInfo;
import com.garnorio.ccpay.sdk.CCPaySdk;
import com.garnorio.ccsdk.SdkExitAppListener;
import com.garnorio.ccsdk.SdkLoginListener;
import com.garnorio.ccsdk.SdkLogoutListener;
import com.garnorio.ccsdk.SdkPayListener;
import com.garnorio.ccsdk.SdkUser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxHelper;
import org.cocos2dx.lib.GleeBridge;
import org.cocos2dx.lib.GleeBridgeCallback;

public class GleeActivity extends Cocos2dxActivity {
    /**
     * Set at the start of onCreate and cleared in onDestroy only while it still points to that
     * activity; the static callbacks silently do nothing while it is null.
     */
    public static GleeActivity instance = null;
    /**
     * Last role sent to CCPaySdk by submitRoleInfo; it is reset to null on each SDK login so the
     * next submission counts as a login, and pay passes it as the paying role.
     */
    public PlayUserInfo mRoleInfo = null;

    public static void onFileListDownloadCompleteCallback() {
        LogHelper.commitGuide(3, "新文件列表下载完成");
    }

    /**
     * Besides logging guide step 2, this starts the online loop that onPause stops and onResume
     * restarts once Cocos exists.
     */
    public static void onCheckUpdateCallback() {
        LogHelper.commitGuide(2, "热更新检查完成");
        LogHelper.startOnlineLoop();
    }

    /**
     * Logs step 4, then hops to the UI thread because onLoadingComplete may touch views.
     */
    public static void onLoadingCompleteCallback() {
        LogHelper.commitGuide(4, "热更新完成");
        if (GleeActivity.instance != null) {
            instance.runOnUiThreadSafe(new Runnable() {
                @Override
                public void run() {
                    GleeActivity.instance.onLoadingComplete();
                }
            });
        }
    }
    /**
     * Optional splash view that covers the game; onCreate adds it only if it is already set when
     * that point is reached, so a subclass must call setLaunchingView before super.onCreate.
     */
    protected View mLaunchingView;

    protected void setLaunchingView(View view) {
        mLaunchingView = view;
    }

    /**
     * Empty hook for subclasses, always run on the UI thread through onLoadingCompleteCallback.
     */
    protected void onLoadingComplete() {
    }

    /**
     * Fades the view out over 250 ms, then hides it and drops the reference once the same 250 ms
     * have passed, so it no longer takes touches or layout space.
     */
    public void hideLaunchingView() {
        if (mLaunchingView != null) {
            mLaunchingView.animate().alpha(0.0f).setDuration(250).start();
            // Handler() binds to the calling thread's looper, so this must run on a looper thread
            // such as the UI thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again because an earlier call's delayed runnable may already have
                    // cleared the view, for example when this method runs twice within 250 ms.
                    if (mLaunchingView != null) {
                        mLaunchingView.setVisibility(View.GONE);
                        mLaunchingView = null;
                    }
                }
            }, 250);
        }
    }

    /**
     * Runs the hook on the UI thread; progress and total are passed through unchanged, for example
     * 30 of 120 files.
     */
    public static void onLoadingProgressCallback(final int progress, final int total) {
        if (GleeActivity.instance != null) {
            instance.runOnUiThreadSafe(new Runnable() {
                @Override
                public void run() {
                    GleeActivity.instance.onLoadingProgress(progress, total);
                }
            });

        }
    }

    /**
     * Empty hook for subclasses that draw their own progress on the launching view.
     */
    protected void onLoadingProgress(int progress, int total) {
    }


/**
     * 检测Activity是否是透明主题
     */
    private boolean isTranslucentOrFloating() {
        // Defaults to false, so any reflection failure counts the theme as opaque and orientation
        // requests go through normally.
        boolean isTranslucentOrFloating = false;
        try {
            // Reads the hidden Window styleable index array so the theme's window attributes can
            // be resolved against this activity.
            int[] styleableRes = (int[]) Class.forName("com.android.internal.R$styleable")
                    .getField("Window").get(null);
            final TypedArray ta = obtainStyledAttributes(styleableRes);
            // Calls the hidden static ActivityInfo.isTranslucentOrFloating on those attributes, so
            // the result matches what the framework itself checks.
            Method m = ActivityInfo.class.getMethod("isTranslucentOrFloating", TypedArray.class);
            m.setAccessible(true);
            isTranslucentOrFloating = (boolean) m.invoke(null, ta);
            ta.recycle();
            m.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isTranslucentOrFloating;
    }

    /**
     * 处理Android O的Activity方向异常问题
     */
    @Override
    public void setRequestedOrientation(int requestedOrientation) {
        // Only API 26 with a translucent or floating theme drops the request; Android 8.0 throws
        // when such an activity asks for a fixed orientation.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            Log.i("BUG", "avoid calling setRequestedOrientation when Oreo.");
        } else {
            super.setRequestedOrientation(requestedOrientation);
        }
    }

    /**
     * 处理Android O的Activity方向异常问题 修改Activity的方向为'未指定'
     */
    private boolean fixOrientation() {
        boolean result = true;
        try {
            // Changes the activity's own ActivityInfo through reflection, because the declared
            // orientation cannot be changed through public API before super.onCreate reads it.
            Field field = Activity.class.getDeclaredField("mActivityInfo");
            field.setAccessible(true);
            ActivityInfo o = (ActivityInfo) field.get(this);
            o.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
            field.setAccessible(false);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        instance = this;
        // Must run before super.onCreate, which is where API 26 checks the requested orientation
        // against the translucent theme.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && this.isTranslucentOrFloating()) {
            boolean result = fixOrientation();
            Log.i("BUG", "onCreate fixOrientation when Oreo, result = " + result);
        }

        super.onCreate(savedInstanceState);

        // A non-root instance, for example one launched again on top of an existing task, skips
        // every step below, so Cocos and the SDKs are set up only once per task.
        if (isTaskRoot()) {
            if (mLaunchingView != null) {
                addContentView(mLaunchingView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            onCreateCocos();
            GleeCore.getInstance().init(this);

            // If checkSelfPermission returns false the activation report is sent here; otherwise
            // it is sent from onRequestPermissionsResult.
            if (!GleeCore.checkSelfPermission()) {
                LogHelper.commitActive();
            }

            initQuickSDK();

            // Skips OpenInstall in secondary processes, whose names differ from the package name.
            if (isMainProcess()) {
                try {
                    OpenInstall.init(this);
                    // Uses the launch intent so a wake-up link that started the app is reported;
                    // later intents go through onNewIntent.
                    OpenInstall.getWakeUp(getIntent(), wakeUpAdapter);
                    OpenInstall.getInstall(new AppInstallAdapter() {
                        @Override
                        public void onInstall(AppData appData) {
                            //获取渠道数据
                            appData.getChannel();
                            //获取自定义数据
                            appData.getData();

                            Log.d("OpenInstall", "getInstall : installData = " + appData.toString());
                        }
                    });
                } catch (Exception e) {
                    Log.e(getApplicationInfo().packageName, "初始化openinstall失败:", e);
                }
            }
            CCPaySdk.getInstance().onCreate(this);
            // Guide step 1 of 4; steps 2 to 4 come from the static hot-update callbacks.
            LogHelper.commitGuide(1, "启动激活");

            Log.d("DEVICE_ID", GleeCore.getDeviceId() + " " + GleeCore.getGameDeviceId());
        }
    }

    /**
     * Order matters: CCPaySdk.init runs before Login and AppsFlyerSDK are initialized and before
     * the logout listener is set.
     */
    private void initQuickSDK() {
        CCPaySdk.getInstance().init(this);
        Log.d("Test", "xiao7 init success");
        init();
        Login.init();
        AppsFlyerSDK.init();
        CCPaySdk.getInstance().setOnLoginOutListener(new SdkLogoutListener() {
            @Override
            public void onLoginOut() {
                // A logout inside the SDK is forwarded to the script layer as a "logout" event
                // with an empty payload.
                GleeBridge.emit("logout", "");
            }
        });
    }

    /**
     * Parses the role JSON from the game, chooses an event type by comparing it with the previous
     * role, and sends it to CCPaySdk; any parse error is only printed and nothing is sent.
     */
    public void submitRoleInfo(String json) {
        try {
            JSONObject jResult = JSON.parseObject(json);
            PlayUserInfo roleInfo = new PlayUserInfo();
            // Numeric fields arrive as strings; a missing or non-numeric value throws here before
            // mRoleInfo changes, so the previous role is kept.
            roleInfo.setServerID(Integer.valueOf(jResult.getString("serverID")));
            roleInfo.setServerName(jResult.getString("serverName"));
            roleInfo.setRoleName(jResult.getString("gameRoleName"));
            roleInfo.setRoleID(jResult.getString("gameRoleID"));
            roleInfo.setVip(jResult.getString("vipLevel"));
            roleInfo.setMoneyNum(Integer.valueOf(jResult.getString("gameRoleBalance")));
            roleInfo.setRoleLevel(Integer.valueOf(jResult.getString("gameRoleLevel")));
            String pname = jResult.getString("partyName");
            // An empty or missing party name is sent as "无".
            if (pname == null || pname.isEmpty()) pname = "无";
            roleInfo.setPartyName(pname);//工会名称
            // Compared below with the current time in seconds, so the value is read as Unix
            // seconds.
            roleInfo.setRoleCreateTime(Long.valueOf(jResult.getString("roleCreateTime")));
            // Gender "男" maps to 1 and anything else to 0; a missing field throws and aborts the
            // submission.
            roleInfo.setRoleGender(jResult.getString("gameRoleGender").equals("男")?1:0); //性别
            roleInfo.setRoleLevelUpTime(System.currentTimeMillis());

            boolean isLogin = false, isLvup = false;
            // A different role ID, or no role since the last login, counts as a login.
            if (mRoleInfo==null || !roleInfo.getRoleID().equals(mRoleInfo.getRoleID())) {
                isLogin = true;
            }
            // Level-up is only checked for the same role; a level going from 10 to 11 gives type
            // 4, while an unchanged level sets no type.
            if (!isLogin && mRoleInfo.getRoleLevel() < roleInfo.getRoleLevel()) {
                isLvup = true;
            }
            mRoleInfo = roleInfo;

            if (isLogin) {
                long now = System.currentTimeMillis()/1000L;
                long createTime = mRoleInfo.getRoleCreateTime();
                Log.d("Test", "Time:" + now);
                Log.d("Test", "CreateTimeV:" + createTime);
                // A role created within 5 seconds of now counts as new: created at 1000 with now
                // at 1003 gives a difference of 3, so type 2 (create); a difference of 5 or more
                // gives type 3 (login).
                if (Math.abs(createTime-now) < 5) {
                    mRoleInfo.setDataType(2);
                } else {
                    mRoleInfo.setDataType(3);
                }
            } else if (isLvup) {
                mRoleInfo.setDataType(4);
            }

            CCPaySdk.getInstance().submitExtraData(mRoleInfo);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Callback of the payment in progress, invoked on the GL thread by the SDK listener or by the
     * fallback in onResume.
     */
    GleeBridgeCallback mPayCallback = null;
    /**
     * True from starting a payment until a result arrives; onResume uses it to detect a return
     * from payment with no result.
     */
    boolean payFlag = false;
    public void pay(String json,  GleeBridgeCallback result) {
        try {
            JSONObject jResult = JSON.parseObject(json);
            String orderId = jResult.getString("gleeOrderNo");
            String productId = jResult.getString("sku");
            double price = jResult.getDoubleValue("price");
            int count = jResult.getIntValue("count");
            // The payment request is logged to AppsFlyerSDK before the SDK is asked to pay.
            AppsFlyerSDK.logRequestPay(productId, price, count, jResult.getString("currency"));
            String orderName = jResult.getString("title");
            mPayCallback = result;
            payFlag = true;
            String pExtra = jResult.getString("extraStr");
            if (pExtra==null) pExtra = "";
            // Price is sent as a two-decimal string, so 6 becomes "6.00" and 0.995 becomes "0.99"
            // or "1.00" depending on rounding of the double.
            Log.d("Test", "pay param:" + orderId + orderName + String.format("%.2f", price) + pExtra);
            CCPaySdk.getInstance().pay4OLGame(this, orderId, "", orderName, String.format("%.2f", price), pExtra, mRoleInfo, new SdkPayListener() {
                @Override
                public void onPayResult(int resultCode, String resultInfoURL, String extraInfo) {
                    // Cleared first so the delayed check in onResume does not send a second
                    // result.
                    payFlag = false;
                    String logMsg = "";
                    switch (resultCode) {
                        // Codes 200 (success), 201 (failure) and 202 (unknown) all report code 0
                        // to the script; only 203 (cancel) reports code 1, and any other code
                        // reports nothing.
                        case 200:
                            logMsg = "支付成功" + "\n";
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPayCallback.callback("{\"code\":0}");
                                }
                            });
                            break;
                        case 201:
                            logMsg = "支付失败" + "\n";
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPayCallback.callback("{\"code\":0}");
                                }
                            });
                            break;
                        case 203:
                            logMsg = "支付取消" + "\n";
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPayCallback.callback("{\"code\":1}");
                                }
                            });
                            break;
                        case 202:
                            logMsg = "支付结果未知" + "\n";
                            Cocos2dxHelper.runOnGLThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPayCallback.callback("{\"code\":0}");
                                }
                            });
                            break;
                    }
                    Log.d("Test", logMsg);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing mRoleInfo makes the next submitRoleInfo count as a login even for the same role ID;
     * the SDK user's uid, token and name are passed on to Login.login.
     */
    public void onQuickUserLogin(SdkUser info) {
        mRoleInfo = null;
        Log.d("Test", "LoginInfo:" + info.toString());
        Login.login("chongchong", info.getUid(), info.getToken(), info.getUserName(), "", "");
    }
    //悬浮窗权限检查
    public static final int OverLayRequestCode = 7777;
    /**
     * Returns whether the app may draw overlay windows, which the SDK's floating ball relies on.
     */
    public boolean canDrawOverlays() {
        // Before API 23 overlay permission is granted at install time, so no check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return Settings.canDrawOverlays(this);
        } else {
            // On API 23 to 26, Settings.canDrawOverlays can be out of date right after the user
            // grants permission, so a false answer is checked by trying to add a zero-size overlay
            // window.
            if (Settings.canDrawOverlays(this)) {
                return true;
            }
            try {
                WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                if (mgr == null) return false; //getSystemService might return null
                View viewToAdd = new View(this);
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.TRANSPARENT);
                viewToAdd.setLayoutParams(params);
                mgr.addView(viewToAdd, params);
                // Removed at once: the view only tests whether addView throws, which means
                // permission is missing.
                mgr.removeView(viewToAdd);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }

    public void doQuickLogin() {
        // On success the user is passed to onQuickUserLogin and the floating ball is shown; on
        // failure the SDK message is shown as a toast; a cancel does nothing.
        CCPaySdk.getInstance().login(this, true, new SdkLoginListener() {
            @Override
            public void onLoginSuccess(SdkUser sdkUser) {
                onQuickUserLogin(sdkUser);
                CCPaySdk.getInstance().showFloating(GleeActivity.this); //显示悬浮球
            }
            @Override
            public void onLoginFail(String s) {
                Toast.makeText(GleeActivity.this,s,Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLoginCancel() {
            }
        });
    }
    /**
     * Finds this process by pid and treats it as the main process only when its name equals the
     * package name; if the pid is not listed, the result is false.
     */
    public boolean isMainProcess() {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return getApplicationInfo().packageName.equals(appProcess.processName);
            }
        }
        return false;
    }

    @Override
    public Cocos2dxGLSurfaceView onCreateView() {
        Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
        // Requests an RGB565 surface with no alpha, a 16-bit depth buffer and an 8-bit stencil
        // buffer.
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
        return glSurfaceView;
    }

    @Override
    protected void onResume() {
        super.onResume();
        GleeCore.getInstance().onResume();
        AppsFlyerSDK.logOnResume(this);
        // The online loop is restarted only when Cocos was created, which onCreate skips for a
        // non-root instance.
        if (isCocosCreated()) {
            LogHelper.startOnlineLoop();
        }
        CCPaySdk.getInstance().onResume(this);
        // If the user returns from a payment with no SDK result, code 0 is reported after a
        // 1-second grace period, unless a listener result arrives first and clears payFlag.
        if (payFlag) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (payFlag) {
                        payFlag = false;
                        Cocos2dxHelper.runOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                mPayCallback.callback("{\"code\":0}");
                            }
                        });
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void onPause() {
        GleeCore.getInstance().onPause();
        // Stopped before super.onPause, pairing with the restart in onResume.
        LogHelper.stopOnlineLoop();
        super.onPause();
        CCPaySdk.getInstance().onPause(this);


    }

    @Override
    protected void onDestroy() {
        // Exceptions during teardown are logged so that wakeUpAdapter and instance are still
        // cleared.
        try {
            GleeCore.getInstance().onDestroy();
            super.onDestroy();
            CCPaySdk.getInstance().onDestroy(this);
        } catch (Exception e) {
            Log.e("onDestroy", "onDestroy: " + e.toString());
        }
        wakeUpAdapter = null;
        // Only cleared when it still points to this activity, so destroying an older instance does
        // not clear a newer one.
        if (instance == this) instance = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 7777 marks a return from the overlay settings screen, and login is started
        // whatever the result code is.
        if (requestCode==OverLayRequestCode) {
            doQuickLogin();
        }
        GleeCore.getInstance().onActivityResult(requestCode, resultCode, data);
        CCPaySdk.getInstance().onActivityResult(this,requestCode,resultCode,data);
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            OpenInstall.getWakeUp(intent, wakeUpAdapter);
        } catch (Exception e) {
            Log.e(getApplicationInfo().packageName, "OpenInstall.getWakeUp失败", e);
        }
    }

    /**
     * Wake-up data from OpenInstall is only logged; the channel and custom-data getters are called
     * but their results are not used.
     */
    AppWakeUpAdapter wakeUpAdapter = new AppWakeUpAdapter() {
        @Override
        public void onWakeUp(AppData appData) {
            //获取渠道数据
            appData.getChannel();
            //获取绑定数据
            appData.getData();

            Log.d("OpenInstall", "getWakeUp : wakeupData = " + appData.toString());
        }
    };

    @Override
    protected void onRestart() {
        super.onRestart();
        CCPaySdk.getInstance().onRestart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GleeCore.getInstance().onStop();
        CCPaySdk.getInstance().onStop(this);
    }

    @Override
    public void onBackPressed() {
        Log.d("Test", "onBackPressed");
        CCPaySdk.getInstance().exitApp(this, true, new SdkExitAppListener() {
            @Override
            public void onExitApp() {
                CCPaySdk.getInstance().killApp(Cocos2dxHelper.getActivity());
                Cocos2dxHelper.getActivity().finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        GleeCore.getInstance().onStart();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // super is not called; results go only to CCPaySdk, and the activation report is sent
        // after any permission result.
        CCPaySdk.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogHelper.commitActive();
    }
}
