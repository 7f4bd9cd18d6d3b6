/*
 * Writes debug messages to the Android log under one fixed tag; a null message logs as "null".
 */
package debug.log;

import android.util.Log;

/**
 * The app's debug logger.
 */
public class DebugLog {
    private static final String TAG = "Reseplaneraren";

    public static void log(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
