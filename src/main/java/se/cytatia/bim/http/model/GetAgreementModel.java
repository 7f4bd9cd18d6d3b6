/*
 * Downloads a text document with a plain GET and keeps it as a String in mData. updateDataSynch
 * runs the request through the inherited runTask and checkResponse, returns null on success or the
 * stored error on failure, and closes the response stream on both paths.
 */
package se.cytatia.bim.http.model;

import java.io.InputStream;

import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.IoUtils;

public class GetAgreementModel extends HttpRequestModel
{
    protected SHHttpMethod createHttpMethod(String url)
    {
        return new SHHttpMethod(url, SHHttpMethod.GET);
    }

    @Override
    public Object getData()
    {
        return mData;
    }

    /**
     * Runs the request on the calling thread; GetAgreementControl calls it from doInBackground.
     */
    public SHError updateDataSynch(String url)
    {
        SHError error = null;
        SHHttpMethod method = createHttpMethod(url);
        if (method == null)
        {
            error = new SHError("", Localizer.getDefaultInternalErrorTitle(), Localizer.getDefaultErrorBody());
        }
        else
        {
            SHRequest request = runTask(method);
            if (request != null && checkResponse(request))
            {
                InputStream inputStream = request.getResponseStream();
                if (inputStream != null)
                {
                    // The whole body is read into one String before the stream is closed below.
                    String agreement = IoUtils.convertStreamToString(inputStream);
                    mData = agreement;
                }
                // Closed even when the stream was null. On failure it is closed in the else branch.
                request.closeResponseStream();
            }
            else
            {
                // On failure the error comes from checkResponse or runTask, or is the generic
                // communication error when neither stored one.
                error = getError();
                if (request != null)
                {
                    request.closeResponseStream();
                }
            }
        }
        return error;
    }

}
