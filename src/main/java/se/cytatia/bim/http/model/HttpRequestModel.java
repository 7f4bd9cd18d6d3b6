/*
 * Base for the server request models, holding the shared server URL, the keystore, parameter
 * slots, the parsed result and the last error. Subclasses build an SHHttpMethod and pass it to
 * runTask, which executes it on a fresh SHExecutor and switches between two HTTP clients on
 * failure. They then call checkResponse to record an error from the reply, and getError hands that
 * error back, or a generic one when none was stored. getAsJSON and getJSONObject turn a response
 * stream into JSON.
 */
package se.cytatia.bim.http.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import javax.net.ssl.SSLException;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHExecutor;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public abstract class HttpRequestModel
{
    /**
     * Error produced by a subclass's response parser; the base sendMessageBlocking returns it as
     * is, so it is null until a subclass sets it.
     */
    protected SHError bimError;
    private SHError error = null;
    /**
     * The keystore stream that runTask hands to each request; null runs without one.
     */
    private InputStream mKeystoreStream = null;

    private String[] mParams;
    private List<NameValuePair> paramsList;
    protected Object mData;
    protected Object data2;

    /**
     * Static, so every model posts to the same address; it is built once at class load from the
     * configured server URL.
     */
    private static String url = BimConstants.getInstance().getServerUrl() + "Konverter.ashx";

    /**
     * Shared by all models and threads: it picks which client runTask tries first, and a failure
     * flips it for every later request.
     */
    private static volatile boolean useDefaultHttpClient = true;
    private SHExecutor task;

    private void setDefaultErrorMsg() {
        error = new SHError("0", Localizer.getDefaultCommunicationErrorTitle(),Localizer.getDefaultErrorBody());
    }

    /**
     * Call after the configured server URL changes; every model reads the new value on its next
     * getUrl.
     */
    public static void updateUrl() {
        url = BimConstants.getInstance().getServerUrl() + "Konverter.ashx";
    }

    /**
     * Stores the caller's list itself, not a copy, under the same lock that getParamList takes.
     */
    public void addBuilderParams(List<NameValuePair> params) {
        synchronized (this) {
            paramsList = null;
            paramsList = params;
        }
    }

    public void addParams(String... params) {
        synchronized (this) {
            mParams = null;
            mParams = params;
        }
    }

    /**
     * A reply counts as successful only when it has a response stream and no error message; either
     * failure stores an error built from the response code and message and returns false.
     */
    protected boolean checkResponse(SHRequest request) {
        boolean succeeded = false;
        if (request.getResponseStream() == null) {
            // no response from server
            setError(new SHError(String.valueOf(request.getResponseCode()), request.getErrorMessage()));
        } else if (request.getErrorMessage() != null) {
            setError(new SHError(String.valueOf(request.getResponseCode()), request.getErrorMessage()));
        } else {
            succeeded = true;
        }
        return succeeded;
    }

    public abstract Object getData();

    /**
     * Falls back to the generic communication error when no error has been stored.
     */
    public SHError getError() {
        if (error == null) {
            setDefaultErrorMsg();
        }
        return error;
    }

    public JSONArray getAsJSON(InputStream inputStream) throws IOException, JSONException {
        // transform to String
        StringBuilder total = new StringBuilder();
        // readLine drops line terminators, so a multi-line body is joined without separators
        // before parsing; the stream is read with the platform default charset and is left open
        // for the caller to close.
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = r.readLine()) != null) {
            total.append(line);
        }
        // return as JSON Array
        return new JSONArray(total.toString());
    }

    public JSONObject getJSONObject(InputStream inputStream) throws IOException, JSONException {
        // transform to String
        StringBuilder responseString = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = r.readLine()) != null) {
            responseString.append(line);
        }
        // return as JSON Object
        return new JSONObject(responseString.toString());
    }

    public List<NameValuePair> getParamList() {
        synchronized (this) {
            return paramsList;
        }
    }

    public String[] getParams() {
        synchronized (this) {
            return mParams;
        }
    }

    protected String getUrl() {
        return url;
    }

    public SHRequest runTask(SHHttpMethod method) {
        SHRequest response = null;
        // Clearing the error first keeps a failure from an earlier call from being reported for
        // this one.
        error = null;
        // A new executor is made for each call and is given the keystore only when one was set.
        task = new SHExecutor();
        if (mKeystoreStream != null) {
            task.setSSLKeystoreFile(mKeystoreStream);
        }
        boolean useDefault = useDefaultHttpClient;
        try {

            response = task.execute(method, useDefault);
        } catch (Exception ex) {
            // Example: with the flag true, a throwing first attempt sets it false and retries with
            // the other client; if that retry throws SSLException the flag goes back to true, so
            // the next request starts with the first client again.
            useDefault = !useDefault;
            useDefaultHttpClient = useDefault;

            try {
                // Retry once with the other http client.
                response = task.execute(method, useDefault);

            } catch (SSLException sslex) {
                // Next time try the opposite client:
                useDefaultHttpClient = !useDefault;
            } catch (Exception e) {
                // Any other retry failure is reported and leaves the generic communication error;
                // response stays null in every failed case, and an SSL failure stores no error so
                // getError falls back to the same default.
                AnalyticsTracker.getInstance().reportException(e);
                setDefaultErrorMsg();
            }
        }

        return response;
    }

    /**
     * Base version only returns bimError; BimServerQuestion and UpdatePhoneNumberModel override it
     * to send the request.
     */
    public SHError sendMessageBlocking()
    {
        return bimError;
    }

    protected void setError(SHError error)
    {
        this.error = error;
    }

    public void setSSLKeystoreFile(InputStream inputStream)
    {
        mKeystoreStream = inputStream;
    }
}
