package se.cytatia.bim.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stores the values of PrefUtil as text in private SharedPreferences, under the key that each
 * string resource names. A missing string reads back as "", missing numbers as 0 and booleans as
 * false.
 */
public class EncPrefUtil {

	private static final String PREFS_NAME = "bim_prefs";

	private static SharedPreferences getPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized void encryptAndSavePref(Context context, int keyResId, String value) {
		getPrefs(context).edit().putString(context.getString(keyResId), value).commit();
	}

	public static synchronized String decryptStringPref(Context context, int keyResId) {
		String value = getPrefs(context).getString(context.getString(keyResId), null);
		return value == null ? "" : value;
	}

	public static boolean decryptBooleanPref(Context context, int keyResId) {
		return Boolean.parseBoolean(decryptStringPref(context, keyResId));
	}

	public static int decryptIntPref(Context context, int keyResId) {
		try {
			return Integer.parseInt(decryptStringPref(context, keyResId));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static long decryptLongPref(Context context, int keyResId) {
		try {
			return Long.parseLong(decryptStringPref(context, keyResId));
		} catch (NumberFormatException e) {
			return 0L;
		}
	}
}
