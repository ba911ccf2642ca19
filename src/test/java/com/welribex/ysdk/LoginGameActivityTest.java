/*
 * Robolectric tests of the login screen. Each test clears the shared helper, builds a new
 * LoginGameActivity, then drives it with clicks, back presses and direct calls on the listeners
 * YSDKApi keeps in public statics. The checks cover status text, toasts, the started intent and
 * the log lines under the "YSDKApi" and "YSDKGuestHelper" tags. The log reading and process-exit
 * checks come from static methods of YSDKGuestLoginHelperTest.
 */
package com.welribex.ysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.widget.Button;
import android.widget.TextView;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.user.UserLoginRet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginGameActivityTest {

    private LoginGameActivity activity;
    private Button login;
    private TextView status;

    @Before
    public void setUp() throws Exception {
        // The helper must be cleared before the activity is built, so the activity gets a new
        // helper rather than one an earlier test left logged in.
        YSDKGuestLoginHelperTest.resetHelper();
        activity = Robolectric.buildActivity(LoginGameActivity.class).setup().get();
        login = activity.findViewById(R.id.but_login);
        status = activity.findViewById(R.id.login_status_text);
    }

    /**
     * Appending the newline means the message must end a logged line, so a prefix of a longer line
     * does not count.
     */
    private static boolean logged(String message) {
        return YSDKGuestLoginHelperTest.log("YSDKGuestHelper").contains(message + "\n");
    }

    @Test
    public void screenOpensWithUnderlinedLinksAndTheSdkReady() {
        assertTrue(login.isEnabled());
        for (int id : new int[] {R.id.YinSi, R.id.YongHu}) {
            TextView link = activity.findViewById(id);
            assertTrue((link.getPaintFlags() & Paint.UNDERLINE_TEXT_FLAG) != 0);
        }
        assertTrue(YSDKGuestLoginHelperTest.sdkCalls().contains("init"));
        assertTrue(logged("防沉迷监听初始化成功"));
    }

    @Test
    public void guestLoginOpensTheGameAndFinishes() throws Exception {
        // The test expects the click to disable the button and show the waiting text before the
        // SDK has answered.
        login.performClick();
        assertFalse(login.isEnabled());
        assertEquals("正在初始化登录，请稍候...", status.getText().toString());

        // YSDKApi.login answers through a runnable posted to the main looper, so the flag 0
        // success only arrives once the looper is idled.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.login_success), status.getText().toString());
        assertEquals("登录成功！", ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The expected class name comes from the "main_activity" meta-data through SDKUtil, the
        // same source the screen is expected to use.
        assertEquals(SDKUtil.getMainActivity(activity), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());

        YSDKGuestLoginHelper helper = YSDKGuestLoginHelper.getInstance();
        assertTrue(helper.isLoggedIn());
        assertTrue(logged("onLoginSuccess: 登录成功，openId: " + helper.getCurrentOpenId()));
    }

    @Test
    public void failedOrRealNameLoginLetsTheUserTryAgain() {
        login.performClick();
        // The looper is never idled in this test, so the success answer posted by the click stays
        // queued and only the failure flags given here reach the screen.
        YSDKApi.userListener.OnLoginNotify(new UserLoginRet(3100, null, null, null));
        assertTrue(login.isEnabled());
        assertEquals("登录令牌无效，请重新登录", status.getText().toString());

        for (int flag : new int[] {3101, 3103}) {
            login.performClick();
            // Clearing the log limits sdkCalls to this pass, so on the 3103 pass a logout logged
            // during the 3101 pass does not count.
            ShadowLog.reset();
            YSDKApi.userListener.OnLoginNotify(new UserLoginRet(flag, null, null, null));
            assertTrue(login.isEnabled());
            // The failure callback follows the real-name one and shows its message.
            assertEquals("需要实名认证，请完成实名认证后重试", status.getText().toString());
            assertEquals("需要完成实名认证，请按照提示完成认证后重新登录", ShadowToast.getTextOfLatestToast());
            // Only flag 3101 is expected to log the user out; 3103 leaves the SDK alone.
            assertEquals(flag == 3101, YSDKGuestLoginHelperTest.sdkCalls().contains("logout"));
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void linksAnswerATap() {
        activity.findViewById(R.id.YinSi).performClick();
        activity.findViewById(R.id.YongHu).performClick();
        assertTrue(logged("点击隐私政策"));
        assertTrue(logged("点击用户协议"));
    }

    @Test
    public void activityResultReachesTheSdk() {
        Intent data = new Intent("result");
        // The logged line holds the intent's toString, so the same Intent object is used to build
        // the expected text.
        activity.onActivityResult(7, 1, data);
        assertTrue(YSDKGuestLoginHelperTest.sdkCalls().contains("onActivityResult 7 1 " + data));
    }

    @Test
    public void secondBackWithinTwoSecondsEndsTheProcess() throws Exception {
        // endsProcess catches the System.exit call, so a press that would end the process returns
        // true instead of stopping the run.
        assertFalse(YSDKGuestLoginHelperTest.endsProcess(activity::onBackPressed));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

        // More than two seconds later it is a first press again.
        Thread.sleep(2100);
        ShadowToast.reset();
        assertFalse(YSDKGuestLoginHelperTest.endsProcess(activity::onBackPressed));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // This press follows the previous one at once, so it falls inside the window.
        assertTrue(YSDKGuestLoginHelperTest.endsProcess(activity::onBackPressed));
        assertTrue(activity.isFinishing());
    }
}
