/*
 * Posts a phone number update request whose form carries fixed identification pairs, device model,
 * OS version and four caller values set beforehand through addParams. sendMessageBlocking runs it
 * via the inherited runTask and checkResponse. UpdatePhoneNumberParser then reads the reply and
 * either yields an error or fills mData.
 */
package se.cytatia.bim.http.model;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;
import se.cytatia.bim.http.SHError;
import se.cytatia.bim.http.SHHttpMethod;
import se.cytatia.bim.http.SHRequest;
import se.cytatia.bim.http.model.parser.UpdatePhoneNumberParser;
import se.cytatia.bim.language.Localizer;
import se.cytatia.bim.util.AnalyticsTracker;

public class UpdatePhoneNumberModel extends HttpRequestModel {

	protected SHHttpMethod createHttpMethod() {
        // getParams must hold at least four values, read as p0 to p3; with fewer, or none set, the
        // exception is caught below and the method goes out without a post body.
        String[] params = getParams();
        StringBuffer url = new StringBuffer().append(getUrl());
        SHHttpMethod method = new SHHttpMethod(url.toString(), SHHttpMethod.POST);
		try {
			List<NameValuePair> mParams = new ArrayList<NameValuePair>(2);
			mParams.add(new BasicNameValuePair("m", "sw28"));
            mParams.add(new BasicNameValuePair("z", String.valueOf(22)));
            mParams.add(new BasicNameValuePair("l", Localizer.getLanguage()));
            mParams.add(new BasicNameValuePair("a", "A"));
            mParams.add(new BasicNameValuePair("v", "6.0.5"));
			mParams.add(new BasicNameValuePair("u",BimConstants.PHONE_MODEL));
			mParams.add(new BasicNameValuePair("o",BimConstants.OS_VERSION));
			mParams.add(new BasicNameValuePair("p0",params[0]));
			mParams.add(new BasicNameValuePair("p1",params[1]));
			mParams.add(new BasicNameValuePair("p2",params[2]));
			mParams.add(new BasicNameValuePair("p3",params[3]));
			
			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(mParams);
			method.setPostBody(entity);
		} catch (Exception e) {
            // Any failure while building the form is only reported, so the request is still sent.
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
        SHRequest response = runTask(createHttpMethod());

        if (response != null && checkResponse(response)) {
        	UpdatePhoneNumberParser parser = new UpdatePhoneNumberParser(response.getResponseStream());
            // The parser reads the stream given at construction and also sees the HTTP response
            // code; a non-null result is returned as this call's error.
            bimError = parser.parseData(response.getResponseCode());
            
            if (bimError != null)
            {
            	error = bimError;
            	response.closeResponseStream();
            }
            else
            {
            	mData = parser.getData();
            	// The stream is closed once the parser has finished.
            	response.closeResponseStream();
            }
        } 
        else 
        {
            // Falls back to the generic communication error when runTask or checkResponse stored
            // none.
            error = getError();
        }
        
        return error;
    }
}
