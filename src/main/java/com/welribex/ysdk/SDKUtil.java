/*
 * Reads what the game that takes this module in sets for it in the manifest.
 */
package com.welribex.ysdk;

import android.content.Context;
import android.content.pm.PackageManager;

public class SDKUtil {

    /**
     * Class name of the game's main activity, from the application's "main_activity" meta-data.
     */
    public static String getMainActivity(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager()
                .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("main_activity");
    }
}
