/*
 * Stand-in for Urban Airship's PushManager, called under obfuscated names: d() enables push, e()
 * is the end of the set-up, b() is the shared instance and k() its APID (this installation's
 * push id: a random id made once and kept in the app's preferences). Needs takeOff (l.a) first.
 */
package com.urbanairship.push;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class e {
    private static final e shared = new e();
    private static boolean enabled;

    public static void d() {
        enabled = true;
    }

    public static void e() {
    }

    public static e b() {
        return shared;
    }

    public String k() {
        if (!enabled || com.urbanairship.l.application == null) {
            return null;
        }
        SharedPreferences prefs = com.urbanairship.l.application
                .getSharedPreferences("urbanairship", Context.MODE_PRIVATE);
        String apid = prefs.getString("apid", null);
        if (apid == null) {
            apid = UUID.randomUUID().toString();
            prefs.edit().putString("apid", apid).commit();
        }
        return apid;
    }
}
