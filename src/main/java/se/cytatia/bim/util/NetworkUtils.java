package se.cytatia.bim.util;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Network helpers.
 */
public class NetworkUtils {

	/** Removes the web view cookies, so that a web flow starts without an old session. */
	public static void clearCookies(Context context) {
		CookieManager.getInstance().removeAllCookies(null);
	}
}
