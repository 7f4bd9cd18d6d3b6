/*
 * Reads and writes string settings in a private SharedPreferences file, sealing each value with
 * AES/CBC before it is stored and opening it on read. Every typed read goes through
 * decryptStringPref and parses its text. The two string methods are synchronized on the class, so
 * a write and a read never overlap. Cipher failures surface as IllegalStateException rather than
 * as a checked exception.
 */
package se.cytatia.bim.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stores the values of PrefUtil in private SharedPreferences, under the key that each string
 * resource names, encrypted with AES under a key made from PrefUtil.hexConstant: the stored text
 * is the Base64 of the IV followed by the cipher text. A missing string reads back as "", missing
 * numbers as 0 and booleans as false.
 */
public class EncPrefUtil {

	private static final String PREFS_NAME = "bim_prefs";

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * The text's UTF-8 bytes are cut or padded to 16, the AES-128 key length.
	 */
	private static final SecretKeySpec KEY = new SecretKeySpec(Arrays.copyOf(PrefUtil.hexConstant.getBytes(UTF8), 16), "AES");

	private static String encrypt(String value) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// No IV is passed, so the cipher makes a fresh one for each value. It is kept as the first
		// 16 bytes of the stored data, which is where decrypt reads it back.
		cipher.init(Cipher.ENCRYPT_MODE, KEY);
		byte[] iv = cipher.getIV();
		byte[] sealed = cipher.doFinal(value.getBytes(UTF8));
		byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
		System.arraycopy(sealed, 0, out, iv.length, sealed.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	private static String decrypt(String stored) throws GeneralSecurityException {
		byte[] in = Base64.decode(stored, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, 16));
		return new String(cipher.doFinal(in, 16, in.length - 16), UTF8);
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized void encryptAndSavePref(Context context, int keyResId, String value) {
		try {
			// commit writes synchronously; a null value removes the entry, which then reads back
			// as "".
			getPrefs(context).edit().putString(context.getString(keyResId), value == null ? null : encrypt(value)).commit();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static synchronized String decryptStringPref(Context context, int keyResId) {
		String value = getPrefs(context).getString(context.getString(keyResId), null);
		try {
			return value == null ? "" : decrypt(value);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean decryptBooleanPref(Context context, int keyResId) {
		// Only text equal to "true", ignoring case, gives true.
		return Boolean.parseBoolean(decryptStringPref(context, keyResId));
	}

	public static int decryptIntPref(Context context, int keyResId) {
		try {
			// Text that isn't an int reads as 0, such as "" or "3000000000", which overflows.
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
