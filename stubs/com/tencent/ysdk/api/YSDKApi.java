/*
 * Stand-in for the YSDK sign-in and anti-addiction SDK, which no registry serves; a sign-in service
 * is not rebuilt here. It keeps the listeners it is given, answers a guest login with a new guest
 * identity, and logs every other call with its values under the tag "YSDKApi", so a run shows
 * what reached the service. The service's other answers reach the app only through the kept
 * listeners.
 */
package com.tencent.ysdk.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;

import java.util.Map;
import java.util.UUID;

public class YSDKApi {

    private static final String TAG = "YSDKApi";

    public static UserListener userListener;
    public static AntiRegisterWindowCloseListener antiRegisterWindowCloseListener;
    public static AntiAddictListener antiAddictListener;

    public static void init() {
        Log.d(TAG, "init");
    }

    public static void setUserListener(UserListener listener) {
        userListener = listener;
    }

    public static void setAntiRegisterWindowCloseListener(AntiRegisterWindowCloseListener listener) {
        antiRegisterWindowCloseListener = listener;
    }

    public static void setAntiAddictListener(AntiAddictListener listener) {
        antiAddictListener = listener;
    }

    /**
     * Answers later on the main thread, as the service does, with flag 0 and a guest identity made
     * for this login.
     */
    public static void login(ePlatform platform) {
        Log.d(TAG, "login " + platform);
        final UserLoginRet ret = new UserLoginRet(0, null, "guest-" + UUID.randomUUID(), UUID.randomUUID().toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                userListener.OnLoginNotify(ret);
            }
        });
    }

    public static void logout() {
        Log.d(TAG, "logout");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
    }

    public static void setAntiAddictGameStart() {
        Log.d(TAG, "setAntiAddictGameStart");
    }

    public static void setAntiAddictGameEnd() {
        Log.d(TAG, "setAntiAddictGameEnd");
    }

    public static void reportGameRoleInfo(String zoneId, String zoneName, String roleId, String roleName,
                                          long roleLevel, long fight, long createTime, Map<String, String> extras) {
        Log.d(TAG, "reportGameRoleInfo " + zoneId + " " + zoneName + " " + roleId + " " + roleName + " "
                + roleLevel + " " + fight + " " + createTime + " " + extras);
    }

    public static void reportAntiAddictExecute(AntiAddictRet ret, long time) {
        Log.d(TAG, "reportAntiAddictExecute " + ret.type + " " + ret.title + " " + time);
    }

    public static void setAntiAddictLogEnable(boolean enable) {
        Log.d(TAG, "setAntiAddictLogEnable " + enable);
    }

    public static void showDebugIcon(Activity activity) {
        Log.d(TAG, "showDebugIcon " + activity);
    }
}
