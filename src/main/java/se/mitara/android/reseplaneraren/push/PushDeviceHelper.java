/*
 * Records in a private SharedPreferences file whether the stored push token has been sent with the
 * app's registration id through Utils.changeDeviceToken. updateDevice keeps trying that exchange
 * until it succeeds and then stops. setSavedUrbanAirshipToken stores the token together with a
 * flag saying one was saved. hasUpdatedDevice reads both the flag and the token to decide whether
 * any work remains.
 */
package se.mitara.android.reseplaneraren.push;

import android.content.Context;
import android.content.SharedPreferences;

import debug.log.DebugLog;
import se.mitara.android.reseplaneraren.ReseplanerarenApplication;
import se.mitara.android.reseplaneraren.helpers.Utils;

public class PushDeviceHelper {

	/**
	 * Runs the token change at most once; the flag is stored only when Utils.changeDeviceToken
	 * reports success, so a failed call is retried on the next invocation.
	 */
	public static void updateDevice() {
		DebugLog.log("updateDevice()");
		if (!hasUpdatedDevice()) {
			String token = getUrbanAirshipToken();
			String uuid = ReseplanerarenApplication.getRegistrationId();
			if (Utils.changeDeviceToken(token, uuid))
				setHasUpdatedDevice();
		}
	}
	
	public static boolean hasUpdatedDevice() {
		boolean result;
		// A saved flag with a null token means there is nothing to send, so the update counts as
		// done without reading has_updated_device.
		if (hasSavedUrbanAirshipToken() && getUrbanAirshipToken() == null)
			result = true;
		else
			result = getPreferences().getBoolean("has_updated_device", false);
		DebugLog.log("hasUpdatedDevice() " + result);
		return result;
	}
	
	public static void setHasUpdatedDevice() {
		DebugLog.log("setHasUpdatedDevice()");
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean("has_updated_device", true);
		// apply writes to disk in the background, but the in-memory preferences see the flag at
		// once, so the next hasUpdatedDevice call already returns true.
		editor.apply();
	}

	public static SharedPreferences getPreferences() {
		Context context = ReseplanerarenApplication.getAppContext();
		return context.getSharedPreferences("push_device_update_helper", Context.MODE_PRIVATE);
	}
	
	public static boolean hasSavedUrbanAirshipToken() {
		return getPreferences().getBoolean("has_saved_urban_airship_token", false);
	}
	
	public static void setSavedUrbanAirshipToken(String token) {
		DebugLog.log("setSavedUrbanAirshipToken()");
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean("has_saved_urban_airship_token", true);
		// Saving a null token here still sets the flag, which makes hasUpdatedDevice report true
		// from then on.
		editor.putString("urban_airship_token", token);
		editor.apply();
	}

	public static String getUrbanAirshipToken() {
		return getPreferences().getString("urban_airship_token", null);
	}

}
