/*
 * Starts the guide pager only on the first call, using a boolean flag in the default shared
 * preferences that defaults to true.
 */
package se.cytatia.bim.bimguide;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BimGuide {
    private static final String FIRST_LAUNCH = "fl";

    public static void showIfFirstLaunch(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean firstLaunch = preferences.getBoolean(FIRST_LAUNCH, true);
        if (firstLaunch) {
            // commit() writes synchronously, so the flag is already false before the guide opens.
            preferences.edit().putBoolean(FIRST_LAUNCH, false).commit();
            context.startActivity(new Intent(context, GuidePagerActivity.class));
        }
    }
}
