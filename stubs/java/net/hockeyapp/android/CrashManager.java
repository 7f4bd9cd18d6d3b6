/*
 * Stand-in for HockeyApp's CrashManager. There is no crash-report service here, so register does
 * nothing.
 */
package net.hockeyapp.android;

import android.content.Context;

public class CrashManager {
    public static void register(Context context, String appId) {
    }
}
