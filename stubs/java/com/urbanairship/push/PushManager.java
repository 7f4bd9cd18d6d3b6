/*
 * Stand-in for Urban Airship's PushManager: enablePush() enables push, e() (real name unknown) is
 * the end of the set-up, shared() is the shared instance and getAPID() its APID (this
 * installation's push id: a random id made once and kept in the app's preferences). Needs
 * UAirship.takeOff first.
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final PushManager shared = new PushManager();
    private static boolean enabled;

    public static void enablePush() {
        enabled = true;
    }

    public static void e() {
    }

    public static PushManager shared() {
        return shared;
    }

    public String getAPID() {
        if (!enabled || com.urbanairship.UAirship.application == null) {
            return null;
        }
        SharedPreferences prefs = com.urbanairship.UAirship.application
                .getSharedPreferences("urbanairship", Context.MODE_PRIVATE);
        String apid = prefs.getString("apid", null);
        if (apid == null) {
            apid = UUID.randomUUID().toString();
            prefs.edit().putString("apid", apid).commit();
        }
        return apid;
    }
}
