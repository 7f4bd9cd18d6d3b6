/*
 * Base SAX handler that supplies SOAP element names to subclasses. The names are static, so any
 * construction on platform version 2.1 or older switches every handler to the unprefixed names.
 */
package se.mitara.android.reseplaneraren.helpers;

import org.xml.sax.helpers.DefaultHandler;

public class SoapHandler extends DefaultHandler {
	protected static String envelopeTag = "soap:Envelope";
	protected static String headerTag = "soap:Header";
	protected static String bodyTag = "soap:Body";
	@SuppressWarnings("deprecation")
	public SoapHandler () {
		if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.ECLAIR_MR1){ //older than 2.2
			envelopeTag = "Envelope";
			headerTag = "Header";
			bodyTag = "Body";
		}
	}
}
