/*
 * Stand-in for HockeyApp crash reporting (net.hockeyapp.android.CrashManager), a retired service:
 * register only logs the app id it was given; no crash reports are sent.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
    public static void register(Context context, String appIdentifier) {
        System.out.println("CrashManager.register " + appIdentifier);
    }
}
