/*
 * Stand-in for Urban Airship's Logger: debug(String) logs a line.
 */
package com.urbanairship;

import android.util.Log;

public class Logger {
    public static void debug(String message) {
        Log.d("UrbanAirship", String.valueOf(message));
    }
}
