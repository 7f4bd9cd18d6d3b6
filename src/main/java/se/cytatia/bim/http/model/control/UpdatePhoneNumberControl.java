/*
 * Runs a phone number update off the main thread. doInBackground builds the model, gives it the
 * parameters and the keystore, and sends the request blocking. onPostExecute then reports on the
 * main thread, calling onError when an error is returned and onData with the model's data
 * otherwise.
 */
package se.cytatia.bim.http.model.control;

import android.os.AsyncTask;

import java.io.InputStream;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.UpdatePhoneNumberModel;

public class UpdatePhoneNumberControl extends AsyncTask<Void, Integer, SHError> {

	private OnHttpModelControlListener listener;
	private UpdatePhoneNumberModel model;
	private String[] httpParams;
	private InputStream keystore;

	public UpdatePhoneNumberControl(String[] httpParams, OnHttpModelControlListener listener, InputStream keystore) {
		super();
		this.listener = listener;
		this.httpParams = httpParams;
		this.keystore = keystore;
	}

	@Override
	protected SHError doInBackground(Void... v) {
		model = new UpdatePhoneNumberModel();
		model.addParams(httpParams);
		model.setSSLKeystoreFile(keystore);
		return model.sendMessageBlocking();
	}

	@Override
	protected void onPostExecute(SHError error) {
		if (error != null) {
			listener.onError(error);
		} else {
			// model is assigned at the start of doInBackground, which finishes before
			// onPostExecute runs.
			listener.onData(model.getData(), null);
		}
	}
}
