/*
 * Stand-in for HockeyApp's crash manager, called under its obfuscated name: a(Context, appId) is
 * register. There is no crash-report service here, so it does nothing.
 */
package net.hockeyapp.android;

import android.content.Context;

public class b_2 {
    public static void a(Context context, String appId) {
    }
}
