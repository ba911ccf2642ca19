/*
 * Robolectric tests of YSDKGuestLoginHelper against YSDKApi, which keeps each listener it is given
 * in a public static and logs calls under the "YSDKApi" tag. setUp clears the singleton and starts
 * a new one. It then registers a login callback and an anti-addiction callback, each of which
 * writes every event it gets into events as one string. The tests fire the kept listeners
 * directly, then compare events, the log, and the dialogs or popups shown. The static methods near
 * the top also serve LoginGameActivityTest.
 */
package com.welribex.ysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet;
import com.tencent.ysdk.module.user.UserLoginRet;
import com.tencent.ysdk.module.user.WakeupRet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YSDKGuestLoginHelperTest {

    private final List<String> events = new ArrayList<>();
    private YSDKGuestLoginHelper helper;
    private Activity activity;

    /** The helper is one per process, and Robolectric keeps statics between tests: start anew. */
    static void resetHelper() throws Exception {
        // getDeclaredField throws NoSuchFieldException unless the helper has a field with exactly
        // this name, and that exception fails setUp.
        Field instance = YSDKGuestLoginHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** What was logged under the tag, one message a line. */
    static String log(String tag) {
        StringBuilder messages = new StringBuilder();
        // Each message is followed by a newline, so callers can match whole lines or count
        // occurrences.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.append(item.msg).append('\n');
        }
        return messages.toString();
    }

    /** What reached the stand-in SDK, one call a line. */
    static String sdkCalls() {
        return log("YSDKApi");
    }

    /** Runs the action and tells whether it tried to end the process, without ending the test run. */
    static boolean endsProcess(Runnable action) {
        // A one-element array lets the anonymous SecurityManager set the flag from inside
        // checkExit.
        final boolean[] exited = {false};
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // Throwing stops Runtime.exit before the JVM halts; the exception is swallowed
                // below, and the flag alone records that exit was attempted.
                exited[0] = true;
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
        } catch (SecurityException ignored) {
        } finally {
            // Restoring in finally keeps the exit block from outliving this call, even when the
            // action throws something else.
            System.setSecurityManager(previous);
        }
        return exited[0];
    }

    @Before
    public void setUp() throws Exception {
        resetHelper();
        helper = YSDKGuestLoginHelper.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each callback writes one line whose fields are separated by spaces, so a test can
        // compare the whole sequence through events.toString().
        helper.initForLogin(new YSDKGuestLoginHelper.GuestLoginCallback() {
            @Override
            public void onLoginSuccess(String openId, String openKey) {
                events.add("success " + openId + " " + openKey);
            }

            @Override
            public void onLoginFailed(String message, int errorCode) {
                events.add("failed " + message + " " + errorCode);
            }

            @Override
            public void onRealNameRequired() {
                events.add("realName");
            }

            @Override
            public void onRealNameWindowClose() {
                events.add("windowClose");
            }

            @Override
            public void onWakeupNotify(String openId) {
                events.add("wakeup " + openId);
            }
        });
        helper.initAntiAddictOnly(activity, new YSDKGuestLoginHelper.AntiAddictCallback() {
            @Override
            public void onAntiAddictLimit(String title, String content, int type) {
                events.add("limit " + title + " " + content + " " + type);
            }
        });
    }

    /**
     * Idling after guestLogin delivers the flag 0 answer that YSDKApi.login posts to the main
     * looper.
     */
    private void login() {
        helper.guestLogin();
        ShadowLooper.idleMainLooper();
    }

    private static AntiAddictRet instruction(int type, int modal) {
        return new AntiAddictRet(0, type, "title" + type, "content" + type, modal, "https://example.com/" + type);
    }

    /**
     * Idling runs any work the button click leaves on the main looper, so the dialog's handling
     * has finished before the next step.
     */
    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void promptInstructionShowsDialogWhoseButtonFreesTheNext() {
        YSDKApi.antiAddictListener.onLoginLimitNotify(instruction(1, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("title1", shadowOf(dialog).getTitle().toString());
        assertEquals("content1", shadowOf(dialog).getMessage().toString());
        assertEquals("limit title1 content1 1", events.get(0));
        assertTrue(sdkCalls().contains("reportAntiAddictExecute 1 title1"));

        // While it shows, the next one is passed on but neither shown nor reported.
        YSDKApi.antiAddictListener.onTimeLimitNotify(instruction(1, 0));
        // Two events means the callback still received the second instruction even though it was
        // neither shown nor reported.
        assertEquals(2, events.size());
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
        // With limit -1, split keeps trailing empty strings, so the piece count is the number of
        // occurrences plus one. One report gives two pieces, hence 1.
        assertEquals(1, sdkCalls().split("reportAntiAddictExecute", -1).length - 1);

        clickPositive(dialog);
        YSDKApi.antiAddictListener.onTimeLimitNotify(instruction(1, 0));
        // Once the first dialog's button has been clicked, a new instruction is shown again, so
        // the lock has been freed.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != dialog);
    }

    @Test
    public void exitInstructionShowsDialogWhoseButtonEndsTheProcess() {
        YSDKApi.antiAddictListener.onTimeLimitNotify(instruction(2, 0));
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("title2", shadowOf(dialog).getTitle().toString());
        assertEquals("limit title2 content2 2", events.get(0));
        assertTrue(sdkCalls().contains("reportAntiAddictExecute 2 title2"));
        assertTrue(endsProcess(() -> clickPositive(dialog)));
    }

    @Test
    public void webInstructionLoadsItsUrlAndClosesOrEndsTheProcess() {
        YSDKApi.antiAddictListener.onLoginLimitNotify(instruction(3, 0));
        // The popup is found through the application's shadow, which tracks the latest PopupWindow
        // shown.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        WebView webView = popup.getContentView().findViewById(R.id.pop_window_webview);
        assertEquals("https://example.com/3", shadowOf(webView).getLastLoadedUrl());
        assertEquals("limit title3 content3 3", events.get(0));
        assertTrue(sdkCalls().contains("reportAntiAddictExecute 3 title3"));

        popup.getContentView().findViewById(R.id.pop_window_close).performClick();
        // Closing a modal 0 page only dismisses it; the process keeps running.
        assertFalse(popup.isShowing());

        // Closed, the next one shows; modal 1 ends the process on close.
        YSDKApi.antiAddictListener.onLoginLimitNotify(instruction(3, 1));
        final PopupWindow modal = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(modal != popup);
        assertTrue(endsProcess(() -> modal.getContentView().findViewById(R.id.pop_window_close).performClick()));
    }

    @Test
    public void instructionsWithNonZeroRetOrUnknownTypeAreNotExecuted() {
        // An instruction with ret 1 is dropped before the callback: events stays empty.
        YSDKApi.antiAddictListener.onLoginLimitNotify(new AntiAddictRet(1, 1, "t", "c", 0, null));
        assertTrue(events.isEmpty());
        // With ret 0 but type 9, the callback still gets the instruction, yet nothing is shown and
        // nothing is reported.
        YSDKApi.antiAddictListener.onTimeLimitNotify(new AntiAddictRet(0, 9, "t", "c", 0, null));
        assertEquals("limit t c 9", events.get(0));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(sdkCalls().contains("reportAntiAddictExecute"));
        // Neither left the lock set.
        YSDKApi.antiAddictListener.onTimeLimitNotify(instruction(1, 0));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void realNameWindowCloseAndWakeupReachTheCallback() {
        // Both listeners are fired directly, in order, and each should map to exactly one callback
        // event.
        YSDKApi.antiRegisterWindowCloseListener.onWindowClose();
        YSDKApi.userListener.OnWakeupNotify(new WakeupRet("woken"));
        assertEquals("[windowClose, wakeup woken]", events.toString());
    }

    @Test
    public void gameCallsReachTheSdkOnlyWhileLoggedIn() {
        helper.logout();
        helper.setGameStart();
        helper.setGameEnd();
        helper.reportGameRole("z", "zone", "r", "role");
        // Removing setUp's init line leaves nothing, so calls made without a login, logout
        // included, must not reach the SDK.
        assertEquals("", sdkCalls().replace("init\n", ""));

        login();
        // Clearing the log limits the comparison to the calls made while logged in.
        ShadowLog.reset();
        helper.setGameStart();
        helper.setGameEnd();
        helper.reportGameRole("z", "zone", "r", "role");
        helper.logout();
        // The expected line shows reportGameRole sending level, fight and create time as 1, with
        // null extras.
        assertEquals("setAntiAddictGameStart\nsetAntiAddictGameEnd\n"
                + "reportGameRoleInfo z zone r role 1 1 1 null\nlogout\n", sdkCalls());
        assertFalse(helper.isLoggedIn());
        assertNull(helper.getCurrentOpenId());

        // After logout a new guest login runs.
        login();
        assertTrue(helper.isLoggedIn());
        // Two events means one success for each login.
        assertEquals(2, events.size());
    }

    @Test
    public void showYSDKEnablesTheLogAndShowsTheIconOnTheGivenActivity() {
        helper.showYSDK(activity);
        // The log must show the log switch first, then the icon placed on the given activity,
        // identified by its toString.
        assertEquals("setAntiAddictLogEnable true\nshowDebugIcon " + activity + "\n",
                sdkCalls().replace("init\n", ""));
    }

    @Test
    public void eachLoginFlagGivesItsMessageAndCode() {
        // The two arrays pair up by index. Flag 42 carries an SDK message, which should pass
        // through unchanged. Flag 43 has none, so the unknown-error text is expected. Flags 3101
        // and 3103 each give a real-name event before their failure.
        int[] flags = {3100, 3104, 3101, 3103, 42, 43};
        String[] msgs = {null, null, null, null, "sdk says", null};
        for (int i = 0; i < flags.length; i++) {
            YSDKApi.userListener.OnLoginNotify(new UserLoginRet(flags[i], msgs[i], null, null));
        }
        assertEquals("[failed 登录令牌无效，请重新登录 3100, failed 免登录校验失败，请重启重试 3104, "
                + "realName, failed 需要实名认证，请完成实名认证后重试 3101, "
                + "realName, failed 需要实名认证，请完成实名认证后重试 3103, "
                + "failed sdk says 42, failed 未知错误 43]", events.toString());
        // Across all six flags exactly one logout is expected; the other test class shows that it
        // comes from 3101.
        assertEquals(1, sdkCalls().split("logout", -1).length - 1);
    }

    @Test
    public void failedLoginClearsTheLogin() {
        login();
        // A failure after a successful login must clear the login state.
        YSDKApi.userListener.OnLoginNotify(new UserLoginRet(3100, null, null, null));
        assertFalse(helper.isLoggedIn());
        assertNull(helper.getCurrentOpenId());
    }

    @Test
    public void guestLoginBeforeInitForLoginIsRefused() throws Exception {
        // Clearing again after setUp leaves a helper that never had initForLogin called, so
        // guestLogin must not reach YSDKApi.login.
        resetHelper();
        YSDKGuestLoginHelper.getInstance().guestLogin();
        ShadowLooper.idleMainLooper();
        assertFalse(sdkCalls().contains("login"));
        assertFalse(YSDKGuestLoginHelper.getInstance().isLoggedIn());
    }

    @Test
    public void secondGuestLoginWhileLoggedInDoesNothing() {
        login();
        String openId = helper.getCurrentOpenId();
        // With the log cleared, an empty log shows the second login made no SDK call at all.
        ShadowLog.reset();
        login();
        assertEquals("", sdkCalls());
        assertEquals(openId, helper.getCurrentOpenId());
        assertEquals(1, events.size());
    }
}
