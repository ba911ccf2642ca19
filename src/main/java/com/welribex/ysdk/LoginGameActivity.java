/*
 * Shows a login screen for a guest login through `YSDKGuestLoginHelper` and, once login succeeds,
 * opens the main activity whose class name `SDKUtil.getMainActivity` supplies. `initYSDK`
 * registers a callback with the shared helper, and the login button then calls `guestLogin`. The
 * `isLoggingIn` flag and the disabled button block a second start until a failure or real-name
 * callback resets both on the UI thread. Activity results go on to the helper. Two back presses
 * within two seconds end the whole process.
 */
package com.welribex.ysdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

/**
 * 游客登录Activity
 * 只包含登录功能，不包含支付和数据上报
 */
public class LoginGameActivity extends Activity {
    
    /**
     * Tag used by every log call in this activity.
     */
    private static final String TAG = "YSDKGuestHelper";
    
    /**
     * Shared instance from `getInstance`, assigned in `initYSDK`. Until then it is null, which is
     * why `onActivityResult` checks it.
     */
    private YSDKGuestLoginHelper loginHelper;
    private Button loginButton;
    private TextView statusText;
    
    // 登录状态
    private boolean isLoggingIn = false;
    
    // 双击返回退出
    private long lastBackPressTime = 0;
    /**
     * Time in milliseconds within which a second back press counts as the exit press.
     */
    private static final long EXIT_INTERVAL = 2000; // 2秒
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: 初始化登录页面");
        
        // The layout must be inflated before `initViews`, because `findViewById` only finds views
        // in the content view.
        setContentView(R.layout.activity_login_game);
        initViews();
        initYSDK();
        // Listeners are attached last, so a login click can't reach `startLogin` before
        // `loginHelper` is assigned.
        setupClickListeners();
    }
    
    /**
     * 初始化视图
     */
    private void initViews() {
        loginButton = findViewById(R.id.but_login);
        statusText = findViewById(R.id.login_status_text);
        
        // 隐私政策（添加下划线）
        TextView yinSi = findViewById(R.id.YinSi);
        // `setPaintFlags` replaces the whole flag set with underline alone, which drops any
        // earlier flags such as anti-aliasing. The next line turns anti-aliasing back on.
        yinSi.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        yinSi.getPaint().setAntiAlias(true);
        
        // 用户协议（添加下划线）
        TextView yongHu = findViewById(R.id.YongHu);
        yongHu.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
        yongHu.getPaint().setAntiAlias(true);
    }
    
    /**
     * 初始化YSDK登录功能
     */
    private void initYSDK() {
        Log.d(TAG, "initYSDK: 初始化YSDK登录功能");
        
        // 获取游客登录助手实例
        loginHelper = YSDKGuestLoginHelper.getInstance();
        
        // 使用YSDK登录初始化方法，并设置回调
        loginHelper.initForLogin(new YSDKGuestLoginHelper.GuestLoginCallback() {
            @Override
            public void onLoginSuccess(String openId, String accessToken) {
                Log.d(TAG, "onLoginSuccess: 登录成功，openId: " + openId);
                // The views and `isLoggingIn` are changed inside this block, so the work is posted
                // to the UI thread. `runOnUiThread` runs it at once when already on that thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        statusText.setText(getString(R.string.login_success));
                        Toast.makeText(LoginGameActivity.this, "登录成功！", Toast.LENGTH_SHORT).show();
                        
                        // 跳转到主Activity
                        jumpToMainActivity();
                    }
                });
            }
            
            @Override
            public void onLoginFailed(String errorMsg, int flag) {
                Log.e(TAG, "onLoginFailed: 登录失败: " + errorMsg + ", flag: " + flag);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the flag and re-enabling the button is what lets the user try
                        // again. The status text shows why login failed.
                        isLoggingIn = false;
                        loginButton.setEnabled(true);
                        statusText.setText(errorMsg);
                    }
                });
            }
            
            @Override
            public void onRealNameRequired() {
                Log.d(TAG, "onRealNameRequired: 需要实名认证");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same reset as on failure, so the user can log in again after finishing
                        // real-name verification.
                        isLoggingIn = false;
                        loginButton.setEnabled(true);
                        statusText.setText(getString(R.string.realname_required));
                        Toast.makeText(LoginGameActivity.this, "需要完成实名认证，请按照提示完成认证后重新登录", Toast.LENGTH_LONG).show();
                    }
                });
            }
            
            @Override
            public void onWakeupNotify(String openId) {
                // Only logged; this screen takes no other action on this event.
                Log.d(TAG, "onWakeupNotify: 唤醒通知: " + openId);
            }
            
            @Override
            public void onRealNameWindowClose() {
                Log.d(TAG, "onRealNameWindowClose: 实名认证弹窗关闭");
            }
        });
        
        // 添加防沉迷设置
        YSDKGuestLoginHelper.getInstance().initAntiAddictOnly(this, new YSDKGuestLoginHelper.AntiAddictCallback() {
            @Override
            public void onAntiAddictLimit(String title, String content, int type) {
            }
        });
    }
    
    /**
     * 设置点击事件监听器
     */
    private void setupClickListeners() {
        // 登录按钮点击事件
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This repeats the disabled-button guard in code, so a click already queued before
                // `setEnabled(false)` can't start a second `guestLogin`.
                if (!isLoggingIn) {
                    // 开始登录流程
                    startLogin();
                }
            }
        });
        
        // 隐私政策点击事件
        findViewById(R.id.YinSi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "点击隐私政策");
            }
        });
        
        // 用户协议点击事件
        findViewById(R.id.YongHu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "点击用户协议");
            }
        });
    }
    
    /**
     * 开始登录流程
     */
    private void startLogin() {
        Log.d(TAG, "startLogin: 开始登录流程");
        
        // The flag and button are set before `guestLogin`, so any callback that clears them always
        // does so after they were set.
        isLoggingIn = true;
        loginButton.setEnabled(false);
        statusText.setText("正在初始化登录，请稍候...");
        
        // 直接使用YSDK登录
        loginHelper.guestLogin();
    }
    
    /**
     * 跳转到主Activity
     */
    private void jumpToMainActivity() {
        try {
            Intent intent = new Intent();
            // The component is built from this app's package name and the class name from
            // `SDKUtil`. If no such activity exists, `startActivity` throws, the catch below logs
            // it, and `finish` is skipped, so the login page stays open.
            intent.setComponent(new ComponentName(getPackageName(), SDKUtil.getMainActivity(this)));
            startActivity(intent);
            // 登录成功后，finish自己，不再留在登录页面
            finish();
        } catch (Exception e) {
            Log.e(TAG, "跳转游戏主Activity失败: " + e.getMessage());
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode=" + requestCode + ", resultCode=" + resultCode);
        
        // 将Activity返回传递给YSDK
        if (loginHelper != null) {
            // Forwards results from screens the helper may have launched, such as verification
            // pages, so the helper can finish its flow.
            loginHelper.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    public void onBackPressed() {
        // 双击返回退出应用
        long currentTime = System.currentTimeMillis();
        // `lastBackPressTime` starts at 0, so the first press always shows the hint. For example,
        // presses at 0 ms and 1500 ms exit, since 1500 is not over 2000. A press at 2500 ms
        // instead resets the timestamp and shows the hint again.
        if (currentTime - lastBackPressTime > EXIT_INTERVAL) {
            // 第一次按返回键，提示用户再按一次退出
            lastBackPressTime = currentTime;
            // Only this branch updates the timestamp, so each hint opens a new two-second window.
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
        } else {
            // 第二次按返回键，完全退出应用
            // 关闭所有Activity
            finishAffinity();
            // 结束进程
            android.os.Process.killProcess(android.os.Process.myPid());
            // 底层完全退出
            System.exit(0);
        }
    }
}
