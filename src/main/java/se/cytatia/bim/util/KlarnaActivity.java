package se.cytatia.bim.util;

import android.os.Bundle;
import android.text.TextUtils;

import se.cytatia.bim.LocalizableSherlockFragmentActivity;

/**
 * Base of the screens that reach Klarna: hands the stored Klarna API key to the Klarna library,
 * which otherwise only gets it when the key first arrives from the server.
 */
public class KlarnaActivity extends LocalizableSherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String apiKey = PrefUtil.getKlarnaAPIKey(this);
		if (!TextUtils.isEmpty(apiKey)) {
			com.klarna.ondemand.Context.setApiKey(apiKey);
		}
	}
}
