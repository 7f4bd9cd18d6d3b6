/*
 * Keeps the saved username, password and automatic-login flag in memory, mirrored from the app's
 * default shared preferences. The single instance loads the values when it is built.
 * setCredentials writes the fields, saves them and then reloads, so credentialsValid always
 * reflects what was just stored. credentialsValid is true only when both strings are non-empty,
 * and a reload cannot turn a false flag back to true without a save.
 */
package se.mitara.android.reseplaneraren.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Singleton for hiding credentials preferences access
 */
public class LoginPreferences {
	private Context context;
	private String username = "", password = "";
	/**
	 * Starts true so that the first load decides validity from the stored strings alone.
	 */
	private boolean autoLogin, credentialsValid = true;
	private static LoginPreferences instance;

	/**
	 * Returns the singleton, creating it on first use
	 * 
	 * @param context
	 *            The context used to read the preferences
	 */
	public static LoginPreferences getInstance(Context context) {
		// The instance keeps the context from the first call, and later calls ignore their
		// argument.
		if (instance == null)
			instance = new LoginPreferences(context);
		return instance;
	}

	protected LoginPreferences(Context context) {
		this.context = context;
		loadCredentials();
	}

	/**
	 * Loads credentials from the shared preferences service
	 */
	private void loadCredentials() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		username = preferences.getString("username", "");
		password = preferences.getString("password", "");
		autoLogin = preferences.getBoolean("automaticLogin", false);
		// A false flag stays false on reload, and only saveCredentials resets it first. For
		// example, username "a" with password "" gives false.
		if (!credentialsValid || username.equals("") || password.equals(""))
			credentialsValid = false;
		else
			credentialsValid = true;
	}

	/**
	 * Saves credentials to shared preferences service
	 */
	private void saveCredentials() {
		// Reset before the reload so that the check in loadCredentials judges only the new strings
		// and not an earlier failure.
		setCredentialsValid(true);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("username", username);
		editor.putString("password", password);
		editor.putBoolean("automaticLogin", autoLogin);
		editor.commit();
		loadCredentials();
	}

	/**
	 * Removes the saved password
	 */
	public void clearCredentials() {
		// Keeps the current username, stores an empty password and turns automatic login off.
		setCredentials(username, "", false);
		credentialsValid = false;
	}

	/**
	 * Save a username, password and autologin preference
	 * 
	 * @param username
	 *            The desired username
	 * @param password
	 *            The desired password
	 */
	public void setCredentials(String username, String password, boolean autologin) {
		this.username = username;
		this.password = password;
		this.autoLogin = autologin;
		saveCredentials();
	}

	public void setCredentialsValid(boolean valid) {
		credentialsValid = valid;
	}

	public boolean getAutoLogin() {
		return autoLogin;
	}
}
