/*
 * Stand-in for the debug logger called under its obfuscated name (TravelAppWidgetProvider):
 * a(String) hands on to debug.log.DebugLog.
 */
package d.a;

import debug.log.DebugLog;

public class a_2 {
    public static void a(String message) {
        DebugLog.log(message);
    }
}
