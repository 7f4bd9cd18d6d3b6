/*
 * Debug helpers for network requests and ticket patterns. logNetworkTraffic collects a request's
 * parameters, taken from the POST body or from the GET parameters plus the URL, and builds a text
 * trace of them. debugRemovePrintTemplatesUtcTime reads a ticket pattern's end time and its first
 * two colour-list entries using a UTC formatter. Neither method returns anything.
 */
package se.cytatia.bim.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimNetworkMessages;
import se.cytatia.bim.domain.model.TicketPattern;
import se.cytatia.bim.http.SHHttpMethod;

/**
 * Debug functionality
 * 
 */

public class PrintUtil {

	private static final boolean DEBUG = false;

	/**
	 * Any other method name leaves pairs null, so the method returns before building the trace.
	 */
	public static void logNetworkTraffic(String POST_GET, SHHttpMethod request) {

		List<NameValuePair> pairs = null;
		// Any exception while reading the request ends the method quietly, so logging can never
		// break the request path.
		try {
			if (POST_GET != null && POST_GET.equals(SHHttpMethod.POST)) {
				pairs = URLEncodedUtils.parse(request.getPostBody());
			} else if (POST_GET != null && POST_GET.equals(SHHttpMethod.GET)) {
				pairs = request.getParams();
				if (pairs == null) {
					pairs = new ArrayList<NameValuePair>();
				}
				pairs.add(new BasicNameValuePair("url", request.getUrl()));
			}

		} catch (Exception e) {
			return; // could not read url
		}

		// This check also keeps a null POST_GET away from the StringBuilder constructor, which
		// would throw on null.
		if (pairs == null) {
			return;
		}

		// The trace is built but not written anywhere
		StringBuilder tmp = new StringBuilder(POST_GET);
		tmp.append(" ");
		// Only the leading pairs named "m" are added to the trace. The first pair with any other
		// name stops the loop.
		for (NameValuePair pair : pairs) {
			if (pair.getName().equals("m")) {
				tmp.append(pair.getName());
				tmp.append("( ").append(BimNetworkMessages.getPrettyName(pair.getValue())).append(" ) ")
						.append(pair.getValue()).append("\n");
			} else {
				break;
			}
		}

	}

	/**
	 * Builds a "yyyy-MM-dd HH:mm" formatter fixed to UTC. It then reads the valid-time end in
	 * milliseconds and takes the first two colour-list entries as minutes and hours.
	 */
	public static void debugRemovePrintTemplatesUtcTime(String printTemplateName, TicketPattern ticketPattern) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		long validTimeMillis = ticketPattern.getValidTime().getEnd();

		// Entry 0 is read as minutes and entry 1 as hours, so the colour list needs at least two
		// entries.
		int expirationPeriodMinutes = ticketPattern.getColorList().get(0);
		int expirationPeriodHours = ticketPattern.getColorList().get(1);
	}

}
