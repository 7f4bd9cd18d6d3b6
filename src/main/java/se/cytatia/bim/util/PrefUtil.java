/*
 * Stores and reads the app's persistent settings, each as an encrypted preference under its own
 * string-resource key, by forwarding every call to EncPrefUtil. Each get/set pair shares one key.
 * Setters turn non-string values into text with String.valueOf, and getters read them back with
 * the matching typed decrypt call (int, long, boolean or string). The class keeps no state of its
 * own, so a value lives only in the preference store and every read goes through decryption again.
 * A few methods combine keys: the temporary transaction ID, the PIN check and the user-agreement
 * version.
 */
package se.cytatia.bim.util;

import android.content.Context;

import se.cytatia.bim.R;

public class PrefUtil {

	private static final String TAG = "BimPrefUtil";
	private static final boolean DEBUG_TIME_PREFS = false;

	/**
	 * Written by clearTempTransactionId in place of a real ID, so a read after clearing returns
	 * "0" instead of the previous transaction ID.
	 */
	public static final String ILLEGAL_TRANSACTION_ID = "0";

	public final static String hexConstant = "0FFEE125ABBACEBE37AB1237235AA";

	/**
	 * The new and the registered phone number use separate keys, so setting one never changes the
	 * other.
	 */
	public static String getNewRegistredPhoneNumber(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_key_application_register_new_phone_number_key);
	}

	public static String getRegistredPhoneNumber(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_key_application_register_phone_number_key);
	}

	public static void setNewRegistredPhoneNumber(Context context, String phoneNumber) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_register_new_phone_number_key, phoneNumber);
	}

	public static void setRegistredPhoneNumber(Context context, String phoneNumber) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_register_phone_number_key, phoneNumber);
	}

	public static String getApplicationAppidPref(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_key_application_register_appid_key);
	}

	public static void setApplicationAppidPref(Context context, String pref) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_register_appid_key, pref);
	}

	public static String getAutheticationPinCode(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_key_autheticaton_pin_code_key);
	}

	public static void setAutheticationPinCode(Context context, String pin) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_autheticaton_pin_code_key, pin);
	}

	/**
	 * The retry count is stored as decimal text and parsed back by decryptIntPref; for example, 3
	 * is saved as "3".
	 */
	public static int getAutheticationPinCodeRetries(Context context) {
		return EncPrefUtil.decryptIntPref(context, R.string.pref_key_autheticaton_pin_code_retries);
	}

	public static void setAutheticationPinCodeRetries(Context context, int retries) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_autheticaton_pin_code_retries, String.valueOf(retries));
	}

	public static String getEmailPref(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_key_email);
	}

	public static void setEmailPref(Context context, String emailPref) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_email, emailPref);
	}

	/**
	 * Returns a boxed Boolean. Passing null to the matching setter stores the text "null", because
	 * String.valueOf(Object) renders null that way.
	 */
	public static Boolean getIsApplicationRegistredAndConfirmedPref(Context context) {
		return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_application_is_registred_and_confirmed_key);
	}

	public static void setIsApplicationRegistredAndConfirmedPref(Context context, Boolean pref) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_is_registred_and_confirmed_key,
				String.valueOf(pref));
	}

	public static String getApplicationLangPref(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_key_application_lang_key);
	}

	public static void setApplicationLangPref(Context context, String pref) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_lang_key, pref);
	}

	public static boolean getClockCanBeTrusted(Context context) {
		return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_can_clock_be_trusted_key);
	}

	public static void setClockCanBeTrusted(Context context, boolean canBeTrusted) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_can_clock_be_trusted_key, String.valueOf(canBeTrusted));
	}

	public static boolean getIsUserDeactivatedUser(Context context) {
		return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_is_user_deactivated);
	}

	public static void setIsUserDeactivatedUser(Context context, boolean deactivated) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_is_user_deactivated, String.valueOf(deactivated));
	}

	public static String getCurrentActionToPref(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_register_activity_current_start_action);
	}

	public static void setCurrentActionToPref(Context context, String pref) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_register_activity_current_start_action, pref);
	}

	public static String getApplicationGuidPref(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_key_application_register_guid_key);
	}

	public static void setApplicationGuidPref(Context context, String pref) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_register_guid_key, pref);
	}

	public static String getStoredLibraryVersionPref(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_key_stored_library_version_key);
	}

	public static void setStoredLibraryVersionPref(Context context, String pref) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_stored_library_version_key, pref);
	}

	/**
	 * As with the registered flag, a null argument is saved as the text "null".
	 */
	public static void setIsInitiated(Context context, Boolean pref) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_init_register_phone_initiated_key, String.valueOf(pref));
	}

	public static Boolean getIsInitiated(Context context) {
		return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_init_register_phone_initiated_key);
	}

	public static String getJtkToPref(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_key_application_ticket_purchase_journey_ticket_key_key);
	}

	public static void setJtkToPref(Context context, String pref) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_application_ticket_purchase_journey_ticket_key_key, pref);
	}

	/**
	 * The long is stored as its decimal text, so 42 is saved as "42" and decryptLongPref turns it
	 * back into a number.
	 */
	public static long getMinimumAllowedServerUtcTime(Context context) {
		return EncPrefUtil.decryptLongPref(context, R.string.pref_key_minimum_allowed_server_utc_time);
	}

	public static void setMinimumAllowedServerUtcTime(Context context, long rt) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_minimum_allowed_server_utc_time, String.valueOf(rt));
	}

	/**
	 * Stores t unchanged as decimal text under its own key; get_rt_Pref reads the same key.
	 */
	public static void set_rt_Pref(Context context, long t) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_rt_key, String.valueOf(t));
	}

	public static void set_rt_utc_Pref(Context context, long t) {
		// The local copy leaves the value as given, so t is stored exactly as passed in.
		long rt_utc = t;
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_rt_utc_key, String.valueOf(rt_utc));

	}

	/**
	 * Uses a key separate from both rt keys; get_st_Pref reads it back.
	 */
	public static void set_st_Pref(Context context, long t) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_st_key, String.valueOf(t));
	}

	public static long get_rt_Pref(Context context) {
		return EncPrefUtil.decryptLongPref(context, R.string.pref_key_rt_key);
	}

	public static long get_rt_utc_Pref(Context context) {
		return EncPrefUtil.decryptLongPref(context, R.string.pref_key_rt_utc_key);
	}

	public static long get_st_Pref(Context context) {
		return EncPrefUtil.decryptLongPref(context, R.string.pref_key_st_key);
	}

	public static long getLastClockSyncRequestDuration(Context context) {
		return EncPrefUtil.decryptLongPref(context, R.string.pref_key_last_synch_duration_key);
	}

	public static void setLastClockSyncRequestDuration(Context context, long duration) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_last_synch_duration_key, String.valueOf(duration));
	}

	public static void setClockSyncNeeded(Context context, boolean needed) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_is_clock_synch_needed_key, String.valueOf(needed));
	}

	public static boolean getClockSyncNeeded(Context context) {
		return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_is_clock_synch_needed_key);
	}

	/**
	 * Shares the sample key with getTimeOfLastSuccessfulSync further down, so the two form one
	 * get/set pair.
	 */
	public static void setTimeOfLastSuccessfulSync(Context context, long time) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_last_synch_time_sample_key, String.valueOf(time));
	}

	public static boolean getShutdownHandled(Context context) {
		return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_shutdown_handled_key);
	}

	public static void setShutdownHandled(Context context, boolean handled) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_shutdown_handled_key, String.valueOf(handled));
	}

	public static long getTimeOfLastSuccessfulSync(Context context) {
		return EncPrefUtil.decryptLongPref(context, R.string.pref_key_last_synch_time_sample_key);
	}

	/**
	 * The payment user token and the API key below each have their own key, and both are stored
	 * encrypted like every other value here.
	 */
	public static String getKlarnaUserToken(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_key_klarna_user_token);
	}

	public static void setKlarnaUserToken(Context context, String token) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_klarna_user_token, token);
	}

	public static String getKlarnaAPIKey(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_key_klarna_api_key);
	}

	public static void setKlarnaAPIKey(Context context, String apiKey) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_klarna_api_key, apiKey);
	}

	/**
	 * Writes the same ID under two keys, the current-payment key first and the stored-card key
	 * second. getTempTransactionId reads only the first key.
	 */
	public static void setTempTransactionId(Context context, String id) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_curent_payment_transaction_id_key, id);
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_curent_payment_transaction_for_storing_credit_card_id_key, id);
	}

	public static String getTempTransactionId(Context context) {
		return EncPrefUtil.decryptStringPref(context, R.string.pref_key_curent_payment_transaction_id_key);
	}

	/**
	 * Only the current-payment key is overwritten with "0". The stored-card copy written by
	 * setTempTransactionId keeps its last value.
	 */
	public static void clearTempTransactionId(Context context) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_curent_payment_transaction_id_key, ILLEGAL_TRANSACTION_ID);
	}

	/**
	 * A PIN counts as present only when the stored text is exactly four characters long: "1234"
	 * gives true, while "123" or "12345" gives false.
	 */
	public static boolean hasPinCode(Context context) {
		String pinCode = getAutheticationPinCode(context);
		return (pinCode.length() == 4);
	}

	public static boolean getHasMigratedToSqlCipher3(Context context) {
		return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_has_migrated_to_sqlcipher_3);
	}

	public static void setHasMigratedToSqlCipher3(Context context, boolean hasMigrted) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_has_migrated_to_sqlcipher_3, String.valueOf(hasMigrted));
	}

	public static boolean hasShownMiniGuide(Context context) {
		return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_has_shown_mini_guide);
	}

	/**
	 * Takes no flag and only ever writes true, so this class offers no way to mark the guide as
	 * not shown.
	 */
	public static void setHasShownMiniGuide(Context context) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_has_shown_mini_guide, String.valueOf(true));
	}

	public static int getLastAcceptedUserAgreementVersion(Context context) {
		return EncPrefUtil.decryptIntPref(context, R.string.pref_key_user_agreement_curent_accepted_version_nbr);
	}

	/**
	 * Saves the version number first and then sets the accepted flag to true, so a single call
	 * records both facts.
	 */
	public static void saveUserAgreementVersion(Context context, int userAgreementVersion) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_user_agreement_curent_accepted_version_nbr,
				String.valueOf(userAgreementVersion));
		saveUserAceptedUserAgreementVersion(context, true);
	}

	public static boolean isUserUserAgreementAcepted(Context context) {
		return EncPrefUtil.decryptBooleanPref(context, R.string.pref_key_user_agreement_accepted);
	}

	/**
	 * Can be called alone, for example with false, to change the accepted flag without touching
	 * the stored version number.
	 */
	public static void saveUserAceptedUserAgreementVersion(Context context, boolean isAccepted) {
		EncPrefUtil.encryptAndSavePref(context, R.string.pref_key_user_agreement_accepted, String.valueOf(isAccepted));
	}
}
