/*
 * Wraps the YSDK guest-platform login and anti-addiction flow behind one process-wide instance.
 * initForLogin registers the user and real-name-window listeners and must run first, because
 * initAntiAddictOnly and guestLogin both return early while it has not succeeded. Login results
 * arrive later in GuestUserListener, which sets the shared mIsLoggedIn and mCurrentOpenId fields;
 * those fields gate logout, setGameStart, setGameEnd and reportGameRole. Anti-addiction
 * instructions arrive in GuestAntiAddictListener, which forwards them to the caller and shows a
 * dialog or web popup on mActivity, with mAntiAddictExecuteState keeping one instruction on screen
 * at a time. Some instructions end the process through forceKillApp.
 */
package com.welribex.ysdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener;
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserListener;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.UserRelationRet;
import com.tencent.ysdk.module.user.WakeupRet;

/**
 * YSDK单机版账号登录助手类
 * 支持单机版账号登录、用户信息获取、防沉迷处理等
 */
public class YSDKGuestLoginHelper {

    private static final String TAG = "YSDKGuestHelper";
    /**
     * Created on the first getInstance call and returned on every later call; it holds all login
     * and anti-addiction state.
     */
    private static YSDKGuestLoginHelper instance;
    
    /**
     * Host for anti-addiction dialogs and popups, set only by initAntiAddictOnly; while it is
     * null, instructions are still forwarded and reported, but nothing is shown.
     */
    private Activity mActivity;
    private GuestLoginCallback mLoginCallback;
    private AntiAddictCallback mAntiAddictCallback;
    /**
     * True while an instruction's dialog or popup is pending; executeInstruction skips new type 1,
     * 2 or 3 instructions until a dialog button or the popup's close button clears it.
     */
    private boolean mAntiAddictExecuteState = false; // 防沉迷执行状态
    
    // 单机版登录状态
    private boolean mIsInitialized = false;
    /**
     * Set to true only by OnLoginNotify on flag 0, and cleared by a failed login or by logout; the
     * game-timing and role-report methods do nothing while it is false.
     */
    private boolean mIsLoggedIn = false;
    /**
     * open_id from the last successful login; it is null before login, after logout, and after a
     * failed login.
     */
    private String mCurrentOpenId;
    
    
    /**
     * Private so that instances come only from getInstance.
     */
    private YSDKGuestLoginHelper() {}
    
    public static YSDKGuestLoginHelper getInstance() {
        if (instance == null) {
            instance = new YSDKGuestLoginHelper();
        }
        return instance;
    }
    
    /**
     * 单机版账号登录回调接口
     */
    public interface GuestLoginCallback {
        /**
         * 登录成功回调
         * @param openId 用户openId
         * @param openKey 用户token
         */
        void onLoginSuccess(String openId, String openKey);
        
        /**
         * 登录失败回调
         * @param message 错误消息
         * @param errorCode 错误码
         */
        void onLoginFailed(String message, int errorCode);
        
        /**
         * 需要实名认证回调
         */
        void onRealNameRequired();
        
        /**
         * 实名认证窗口关闭回调
         */
        void onRealNameWindowClose();
        
        /**
         * 唤醒回调
         * @param openId 用户openId
         */
        void onWakeupNotify(String openId);
    }
    
    /**
     * 防沉迷回调接口
     */
    public interface AntiAddictCallback {
        /**
         * 防沉迷限制回调
         * @param title 标题
         * @param content 内容
         * @param type 指令类型
         */
        void onAntiAddictLimit(String title, String content, int type);
    }
    
    /**
     * 初始化YSDK（单机版登录）
     */
    public void initForLogin(GuestLoginCallback callback) {
        // Stored before the SDK calls so that an init exception can still be reported through
        // onLoginFailed with code -1.
        this.mLoginCallback = callback;
        
        try {
            // 初始化YSDK
            YSDKApi.init();
            
            // 设置用户监听器
            YSDKApi.setUserListener(new GuestUserListener());
            
            // 设置实名认证窗口关闭监听器
            YSDKApi.setAntiRegisterWindowCloseListener(new GuestAntiRegisterWindowCloseListener());
            
            // Reached only if every call above returned normally; on an exception the flag stays
            // false, and guestLogin and initAntiAddictOnly will refuse to run.
            this.mIsInitialized = true;
            Log.d(TAG, "YSDK登录功能初始化成功");
        } catch (Exception e) {
            Log.e(TAG, "YSDK登录功能初始化失败: " + e.getMessage());
            if (this.mLoginCallback != null) {
                this.mLoginCallback.onLoginFailed("YSDK初始化失败: " + e.getMessage(), -1);
            }
        }
    }
    
    /**
     * 初始化防沉迷功能
     * 注意：此方法应该在SDK初始化之后调用
     */
    public void initAntiAddictOnly(Activity activity, AntiAddictCallback callback) {
        // The activity and callback are kept even when the early return below fires, but no
        // listener is registered then, so this must be called again after initForLogin to receive
        // instructions.
        this.mActivity = activity;
        this.mAntiAddictCallback = callback;
        
        if (!this.mIsInitialized) {
            Log.w(TAG, "YSDK尚未初始化，无法设置防沉迷监听");
            return;
        }
        
        try {
            // 只初始化防沉迷功能，不强制登录
            YSDKApi.setAntiAddictListener(new GuestAntiAddictListener());
            Log.d(TAG, "防沉迷监听初始化成功");
        } catch (Exception e) {
            Log.e(TAG, "防沉迷监听初始化失败: " + e.getMessage());
        }
    }
    
    /**
     * 单机版账号登录
     */
    public void guestLogin() {
        // Without a successful init the failure is reported with code -1 and no login is
        // attempted.
        if (!this.mIsInitialized) {
            Log.e(TAG, "YSDK未初始化，请先调用init()");
            if (this.mLoginCallback != null) {
                this.mLoginCallback.onLoginFailed("YSDK未初始化", -1);
            }
            return;
        }
        
        // A repeated call after a successful login is ignored with no callback; logout resets the
        // flag so login can run again.
        if (this.mIsLoggedIn) {
            Log.w(TAG, "已经登录过了");
            return;
        }
        
        try {
            Log.d(TAG, "开始单机账号登录");
            // Only starts the login; success or failure is delivered later to
            // GuestUserListener.OnLoginNotify.
            YSDKApi.login(ePlatform.Guest);
        } catch (Exception e) {
            Log.e(TAG, "单机账号登录失败: " + e.getMessage());
            if (this.mLoginCallback != null) {
                this.mLoginCallback.onLoginFailed("登录失败: " + e.getMessage(), -1);
            }
        }
    }
    
    /**
     * 退出登录
     */
    public void logout() {
        // Does nothing while logged out, so YSDKApi.logout is reached only after a successful
        // login.
        if (this.mIsLoggedIn) {
            YSDKApi.logout();
            this.mIsLoggedIn = false;
            this.mCurrentOpenId = null;
            Log.d(TAG, "已退出登录");
        }
    }
    
    /**
     * 检查是否已登录
     */
    public boolean isLoggedIn() {
        return this.mIsLoggedIn;
    }
    
    /**
     * 获取当前用户openId
     */
    public String getCurrentOpenId() {
        return this.mCurrentOpenId;
    }
    
    /**
     * 处理Activity返回结果
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Relays the activity result to YSDK unchanged.
        YSDKApi.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * 设置防沉迷游戏开始
     */
    public void setGameStart() {
        // Only starts timing while logged in; otherwise a warning is logged and nothing is sent.
        if (this.mIsLoggedIn) {
            YSDKApi.setAntiAddictGameStart();
            Log.d(TAG, "设置防沉迷游戏开始");
        } else {
            Log.w(TAG, "用户未登录，无法开始游戏计时");
        }
    }
    
    /**
     * 设置防沉迷游戏结束
     */
    public void setGameEnd() {
        // Silently ignored while logged out.
        if (this.mIsLoggedIn) {
            YSDKApi.setAntiAddictGameEnd();
            Log.d(TAG, "设置防沉迷游戏结束");
        }
    }
    
    /**
     * 上报游戏角色信息
     */
    public void reportGameRole(String zoneId, String zoneName, String roleId, String roleName) {
        if (this.mIsLoggedIn) {
            // Sent only while logged in; the three numeric arguments are fixed at 1 and the last
            // argument is null.
            YSDKApi.reportGameRoleInfo(zoneId, zoneName, roleId, roleName, 1L, 1L, 1L, null);
            Log.d(TAG, "上报游戏角色信息");
        }
    }
    
    /**
     * 用户监听器
     */
    private class GuestUserListener implements UserListener {
        @Override
        public void OnLoginNotify(UserLoginRet ret) {
            Log.d(TAG, "登录回调: " + ret.toString());
            
            // flag 0 is the only success value; any other value clears the login state and is
            // mapped to a message. Example: flag 3104 gives onLoginFailed with the restart message
            // and errorCode 3104.
            if (ret.flag == 0) {
                // 登录成功
                mIsLoggedIn = true;
                mCurrentOpenId = ret.open_id;
                
                // 设置防沉迷游戏开始
                YSDKApi.setAntiAddictGameStart();
                
                // 通知回调
                if (mLoginCallback != null) {
                    mLoginCallback.onLoginSuccess(ret.open_id, ret.getAccessToken());
                }
                
                Log.d(TAG, "单机账号登录成功，openId: " + ret.open_id);
            } else {
                // 登录失败
                mIsLoggedIn = false;
                mCurrentOpenId = null;
                
                String errorMsg;
                switch (ret.flag) {
                    case 3100:
                        errorMsg = "登录令牌无效，请重新登录";
                        break;
                    case 3104:
                        errorMsg = "免登录校验失败，请重启重试";
                        break;
                    // 3101 also logs out of YSDK before notifying; both 3101 and 3103 call
                    // onRealNameRequired and then still fall through to onLoginFailed below, so
                    // the caller gets two callbacks for these codes.
                    case 3101:
                        // 用户未进行实名认证，需要强制登出
                        Log.d(TAG, "用户未进行实名认证，强制登出");
                        YSDKApi.logout();
                        if (mLoginCallback != null) {
                            mLoginCallback.onRealNameRequired();
                        }
                        errorMsg = "需要实名认证，请完成实名认证后重试";
                        break;
                    case 3103:
                        Log.d(TAG, "需要实名认证，错误码: " + ret.flag);
                        if (mLoginCallback != null) {
                            mLoginCallback.onRealNameRequired();
                        }
                        errorMsg = "需要实名认证，请完成实名认证后重试";
                        break;
                    default:
                        // Other codes use the SDK's msg, and fall back to a fixed text when msg is
                        // null.
                        errorMsg = ret.msg != null ? ret.msg : "未知错误";
                        break;
                }
                
                // Every failure path, including the real-name cases, ends here with ret.flag
                // passed as errorCode.
                if (mLoginCallback != null) {
                    mLoginCallback.onLoginFailed(errorMsg, ret.flag);
                }
                
                Log.e(TAG, "单机账号登录失败: " + errorMsg + " (flag: " + ret.flag + ")");
            }
        }
        
        @Override
        public void OnWakeupNotify(WakeupRet ret) {
            Log.d(TAG, "唤醒回调: " + ret.toString());
            if (mLoginCallback != null) {
                // Forwards only the open_id; login state and mCurrentOpenId are left unchanged.
                mLoginCallback.onWakeupNotify(ret.open_id);
            }
        }
        
        @Override
        public void OnRelationNotify(UserRelationRet relationRet) {
            // Relation results are logged only.
            Log.d(TAG, "用户关系回调: " + relationRet.toString());
        }
    }
    
    /**
     * 防沉迷监听器
     */
    private class GuestAntiAddictListener implements AntiAddictListener {
        @Override
        public void onLoginLimitNotify(AntiAddictRet ret) {
            Log.d(TAG, "防沉迷登录限制: " + ret.toString());
            
            // Only instructions whose ret is 0 are executed; any other value is just logged.
            if (ret.ret == 0) {
                executeInstruction(ret);
            }
        }
        
        @Override
        public void onTimeLimitNotify(AntiAddictRet ret) {
            Log.d(TAG, "防沉迷时间限制: " + ret.toString());
            
            if (ret.ret == 0) {
                executeInstruction(ret);
            }
        }
        
        private void executeInstruction(AntiAddictRet ret) {
            // The caller's callback is notified first, even when the instruction is then skipped
            // because another one is pending or its type is unknown.
            Log.d(TAG, "收到防沉迷指令，类型: " + ret.type + ", 标题: " + ret.title + ", 内容: " + ret.content);
            
            // 通知回调
            if (mAntiAddictCallback != null) {
                mAntiAddictCallback.onAntiAddictLimit(ret.title, ret.content, ret.type);
            }
            
            // 执行防沉迷指令
            final int modal = ret.modal; // 1时关闭弹窗即退出程序
            
            // Type 2 shows a dialog whose button exits the process, type 1 shows a dialog whose
            // button clears the pending flag, and type 3 shows ret.url in a web popup. In each
            // case the report to YSDK is sent right after the UI work is posted, not when the user
            // reacts.
            switch (ret.type) {
                case 2:
                    // 提示后强制退出
                    if (!mAntiAddictExecuteState) {
                        // Set before the dialog is posted, so an instruction arriving before the
                        // dialog appears is already skipped.
                        mAntiAddictExecuteState = true;
                        
                        if (mActivity != null) {
                            // runOnUiThread moves the dialog creation onto the UI thread, where
                            // Android requires views to be built.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(mActivity)
                                        .setTitle(ret.title)
                                        .setMessage(ret.content)
                                        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The flag is never cleared on this path because the
                                                // process ends.
                                                forceKillApp();
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                                }
                            });
                        }
                        
                        YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
                    }
                    break;
                    
                case 1:
                    // 仅提示
                    if (!mAntiAddictExecuteState) {
                        mAntiAddictExecuteState = true;
                        
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    new AlertDialog.Builder(mActivity)
                                        .setTitle(ret.title)
                                        .setMessage(ret.content)
                                        .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Clearing the flag lets the next instruction be
                                                // shown.
                                                changeExecuteState(false);
                                            }
                                        })
                                        .setCancelable(false)
                                        .show();
                                }
                            });
                        }
                        
                        YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
                    }
                    break;
                    
                case 3:
                    if (!mAntiAddictExecuteState) {
                        mAntiAddictExecuteState = true;
                        
                        if (mActivity != null) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // 显示WebView弹窗
                                    View view = View.inflate(mActivity, R.layout.pop_window_web_layout, null);
                                    WebView webView = view.findViewById(R.id.pop_window_webview);
                                    
                                    // JavaScript is enabled for the loaded page, and a plain
                                    // WebViewClient keeps link navigation inside this WebView
                                    // instead of passing it to another app.
                                    webView.getSettings().setJavaScriptEnabled(true);
                                    webView.setWebViewClient(new WebViewClient());
                                    webView.loadUrl(ret.url);
                                    
                                    // Fixed size of 1000 by 1000 pixels; outside touches do not
                                    // dismiss it, so the close button is the only way to close it.
                                    final PopupWindow popupWindow = new PopupWindow(view, 1000, 1000);
                                    popupWindow.setTouchable(true);
                                    popupWindow.setOutsideTouchable(false);
                                    popupWindow.setBackgroundDrawable(new BitmapDrawable());
                                    
                                    Button close = view.findViewById(R.id.pop_window_close);
                                    close.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // modal 1 ends the process; any other value dismisses
                                            // the popup and clears the flag so that the next
                                            // instruction can show.
                                            if (modal == 1) {
                                                forceKillApp();
                                            } else {
                                                popupWindow.dismiss();
                                                changeExecuteState(false);
                                            }
                                        }
                                    });
                                    
                                    popupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
                                }
                            });
                        }
                        
                        YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis());
                    }
                    break;
                    
                default:
                    // An unknown type leaves the flag unchanged and is not reported to YSDK.
                    Log.w(TAG, "未知的防沉迷指令类型: " + ret.type);
                    break;
            }
        }
        
        /**
         * Used by the dialog and popup buttons to release the one-at-a-time lock.
         */
        private void changeExecuteState(boolean state) {
            mAntiAddictExecuteState = state;
        }
    }
    
    /**
     * 强制关闭应用（防沉迷限制）
     */
    private void forceKillApp() {
        Log.d(TAG, "forceKillApp: 防沉迷强制下线，直接杀死程序");
        // System.exit is tried first; the fallbacks run only if it throws, because a successful
        // exit never returns.
        try {
            // 直接调用系统退出，这是最直接的方式
            System.exit(0);
        } catch (Exception e) {
            // 如果system.exit失败，尝试其他方式
            try {
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Exception e2) {
                try {
                    Runtime.getRuntime().exit(0);
                } catch (Exception e3) {
                    Log.e(TAG, "所有强制退出方法都失败了");
                }
            }
        }
    }
    
    /**
     * 实名认证窗口关闭监听器
     */
    private class GuestAntiRegisterWindowCloseListener implements AntiRegisterWindowCloseListener {
        @Override
        public void onWindowClose() {
            // Forwards the real-name window close to the login callback and changes no state.
            Log.d(TAG, "实名认证弹窗关闭");
            if (mLoginCallback != null) {
                mLoginCallback.onRealNameWindowClose();
            }
        }
    }
    
    /**
     * 显示YSDK (用于日志和调试)
     */
    public void showYSDK(Activity activity) {
        // The stored mActivity is not changed. The debug icon goes on the given activity.
        YSDKApi.setAntiAddictLogEnable(true); // 打开防沉迷日志显示
        YSDKApi.showDebugIcon(activity); // 显示YSDK图标
    }
}
