/*
 * Starts the app as its Android host would, in Robolectric: the package's launch intent, its
 * activity started, Android's log printed, then what the screen shows.
 * Run with: mvn -q test -Dtest=LaunchApp
 */
package com.welribex.ysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();

        Button login = activity.findViewById(R.id.but_login);
        System.out.println("status: " + ((TextView) activity.findViewById(R.id.login_status_text)).getText());
        System.out.println("button: " + login.getText() + (login.isEnabled() ? " (enabled)" : " (disabled)"));
        System.out.println("links: " + ((TextView) activity.findViewById(R.id.YinSi)).getText()
                + " " + ((TextView) activity.findViewById(R.id.YongHu)).getText());
    }
}
