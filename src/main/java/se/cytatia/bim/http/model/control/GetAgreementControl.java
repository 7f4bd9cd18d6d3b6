/*
 * Fetches an agreement text in the background through GetAgreementModel and hands the result to a
 * listener. doInBackground creates the model and blocks on updateDataSynch, and onPostExecute then
 * reports on the UI thread.
 */
package se.cytatia.bim.http.model.control;

import android.os.AsyncTask;

import java.io.InputStream;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.model.GetAgreementModel;

public class GetAgreementControl extends AsyncTask<Void, Integer, SHError>
{
    private OnHttpModelControlListener listener;
    private GetAgreementModel model;
    private InputStream keystore;
    private String url;

    public GetAgreementControl(String url, OnHttpModelControlListener listener, InputStream keystore)
    {
        this.listener = listener;
        this.keystore = keystore;
        this.url = url;
    }

    @Override
    protected SHError doInBackground(Void... params)
    {
        // The keystore is set before updateDataSynch because runTask reads it from the model.
        model = new GetAgreementModel();
        model.setSSLKeystoreFile(keystore);
        return model.updateDataSynch(url);
    }

    @Override
    protected void onPostExecute(SHError error) {
        // listener is called without a null check, so it must be given; success passes the
        // agreement String with a null extra.
        if (error != null) {
            listener.onError(error);
        } else {
            listener.onData(model.getData(), null);
        }
    }
}
