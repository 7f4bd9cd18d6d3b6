/*
 * Sends one form-encoded POST question to the shared server URL and turns the reply into data
 * through a supplied BimParser. The constructor appends fixed identification pairs to the caller's
 * parameter list and hands the keystore to the base class. sendMessageBlocking then builds the
 * request and runs it through the inherited runTask and checkResponse. The parser either returns
 * an error or supplies data that is stored in mData, which getData hands out afterwards.
 */
package se.cytatia.bim.http.model;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.http.model.parser.BimParser;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class BimServerQuestion extends HttpRequestModel
{
    private BimParser mResponseParser;
    private List<NameValuePair> mParams;

    public BimServerQuestion(BimParser responseParser, List<NameValuePair> params, InputStream keystore)
    {
        mResponseParser = responseParser;
        mParams = params;
        setSSLKeystoreFile(keystore);

        // The five pairs are appended to the caller's own list, so it must be modifiable, and
        // passing the same list to a second question posts them twice.
        mParams.add(new BasicNameValuePair("i", BimConstants.APP_ID));
        mParams.add(new BasicNameValuePair("z", String.valueOf(22)));
        mParams.add(new BasicNameValuePair("l", Localizer.getLanguage()));
        mParams.add(new BasicNameValuePair("a", "A"));
        mParams.add(new BasicNameValuePair("v", "6.0.5"));
    }

    private SHHttpMethod createHttpMethod() {
        StringBuffer url = new StringBuffer().append(getUrl());
        SHHttpMethod method = new SHHttpMethod(url.toString(), SHHttpMethod.POST);

        try
        {
            method.setPostBody(new UrlEncodedFormEntity(mParams));
        }
        catch (UnsupportedEncodingException e)
        {
            // On an encoding failure the exception is reported and the method is still returned,
            // but without a post body.
            AnalyticsTracker.getInstance().reportException(e);
        }

        return method;
    }

    @Override
    public Object getData() {
        return mData;
    }

    @Override
    public SHError sendMessageBlocking()
    {
        SHError error = null;
        SHHttpMethod method = createHttpMethod();
        if (method == null)
        {
            error = new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }
        else
        {
            SHRequest request = runTask(method);
            if (request != null && checkResponse(request))
            {
                // The parser reads the whole response; a non-null result is a server-side error
                // that becomes this call's return value, and only a null result makes the parsed
                // data available.
                bimError = mResponseParser.parseData(request.getResponseStream());
                if (bimError != null)
                {
                    error = bimError;
                    request.closeResponseStream();
                }
                else
                {
                    mData = mResponseParser.getData();
                    // The stream is closed on success here and on a parse error above.
                    request.closeResponseStream();
                }
            }
            else
            {
                // getError returns the error stored by checkResponse or runTask, or the generic
                // communication error when none was stored.
                error = getError();
            }
        }
        return error;
    }

}
