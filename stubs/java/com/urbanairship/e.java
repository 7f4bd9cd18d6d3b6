/*
 * Stand-in for Urban Airship's logger, called under its obfuscated name: d(String) logs a line.
 */
package com.urbanairship;

import android.util.Log;

public class e {
    public static void d(String message) {
        Log.d("UrbanAirship", String.valueOf(message));
    }
}
