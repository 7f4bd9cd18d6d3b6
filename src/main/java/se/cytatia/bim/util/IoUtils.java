package se.cytatia.bim.util;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream and Base64 helpers.
 */
public class IoUtils {

	/** Reads the stream to its end as UTF-8 text; null if it can't be read. */
	public static String convertStreamToString(InputStream inputStream) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			while ((read = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			AnalyticsTracker.getInstance().reportException(e);
			return null;
		}
	}

	public static byte[] convertBase64StringToBytes(String base64) {
		return Base64.decode(base64, Base64.DEFAULT);
	}
}
