/*
 * Runs one HTTP call on a supplied client and keeps its result. execute chooses a builder by the
 * verb string: GET and DELETE append the parameters to the URL, and POST and PUT send the URL as
 * is with their body; every builder adds the name-value headers first, then the Header objects.
 * handleResponse then stores the status code, an error message for non-200 codes, the body stream
 * and its entity, and passes any server Date header to the time keeper. setUrl and setMethod must
 * come before execute, and closeResponseStream should follow reading the stream.
 */
package se.cytatia.bim.http;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BrowserCompatSpec;
import org.apache.http.impl.cookie.CookieSpecBase;
import org.apache.http.message.BasicNameValuePair;

import se.cytatia.bim.constants.BimConstants;

/**
 * A wrapper around DefaultHttpClient that builds and executes GET, POST, PUT
 * and DELETE requests with the given headers, parameters and bodies.
 */
public class SHRequest {

	/**
	 * Only exactly 200 counts as success; 201 or 204 still set errorMessage.
	 */
	private static final int RESPONSE_CODE_OK = 200;

	private DefaultHttpClient httpClient;
	private String errorMessage;
	private String method;
	private String url;
	private List<NameValuePair> params;
	private List<NameValuePair> nvpHeaders;
	private List<Header> headers;
	private List<Cookie> cookies;
	private HttpEntity postBody;
	private HttpEntity putBody;
	/**
	 * Stays 0 if execute never handled a response, such as for an unknown verb.
	 */
	private int responseCode = 0;
	private InputStream responseStream;
	private HttpGet getRequest;
	private HttpPost postRequest;
	private HttpPut putRequest;
	private HttpDelete deleteRequest;
	private HttpEntity responseStreamEntity = null;
	/**
	 * Applied to the client's credentials provider inside execute, not on assignment.
	 */
	private UsernamePasswordCredentials userPassCredentials;

	public SHRequest(DefaultHttpClient httpClient) {
		this.httpClient = httpClient;
		params = new ArrayList<NameValuePair>();
		nvpHeaders = new ArrayList<NameValuePair>();
		headers = new ArrayList<Header>();
	}

	private HttpResponse doDelete() throws IOException {
		deleteRequest = new HttpDelete(getUrlWithParams());
		if (nvpHeaders != null) {
			for (NameValuePair nvp : nvpHeaders) {
				deleteRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				deleteRequest.addHeader(headers.get(i));
			}
		}
		return httpClient.execute(deleteRequest);
	}

	private HttpResponse doGet() throws IOException {
		getRequest = new HttpGet(getUrlWithParams());
		if (nvpHeaders != null) {
			for (NameValuePair nvp : nvpHeaders) {
				getRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				getRequest.addHeader(headers.get(i));
			}
		}
		return httpClient.execute(getRequest);
	}

	private HttpResponse doPost() throws IOException {
		postRequest = new HttpPost(url);
		if (nvpHeaders != null) {
			for (NameValuePair nvp : nvpHeaders) {
				postRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				postRequest.addHeader(headers.get(i));
			}
		}
		if (postBody != null) {
			postRequest.setEntity(postBody);
		}
		return httpClient.execute(postRequest);
	}

	private HttpResponse doPut() throws IOException {
		putRequest = new HttpPut(url);
		if (nvpHeaders != null) {
			for (NameValuePair nvp : nvpHeaders) {
				putRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				putRequest.addHeader(headers.get(i));
			}
		}
		if (putBody != null) {
			putRequest.setEntity(putBody);
		}
		return httpClient.execute(putRequest);
	}

	/**
	 * Formats a single cookie with browser-compatible rules and returns the first header, e.g.
	 * name "sid" and value "abc" give a Cookie header whose value is sid=abc.
	 */
	public static Header getCookieHeader(String name, String value) {
		CookieSpecBase spec = new BrowserCompatSpec();
		List<Cookie> cookies = new ArrayList<Cookie>();
		cookies.add(new BasicClientCookie(name, value));
		return spec.formatCookies(cookies).get(0);
	}

	/**
	 * Names and values are URL encoded as UTF-8. Example: base url "a?x=1" and param y=2 give
	 * "a?x=1&y=2".
	 */
	private String getUrlWithParams() throws IOException {
		StringBuffer s = new StringBuffer();
		s.append(getUrl());

		// Skipped when addParams was given null.
		if (params != null) {
			for (NameValuePair nvp : params) {
				String pair = URLEncoder.encode(nvp.getName(), "UTF-8") + "=" + URLEncoder.encode(nvp.getValue(), "UTF-8");
				// Rechecks the whole buffer each time, so the first pair gets ? unless the base
				// URL already has one, and later pairs get &. URLEncoder turns a space into +, so
				// q = "a b" gives "q=a+b".
				if (s.toString().contains("?")) {
					s.append("&" + pair);
				} else {
					s.append("?" + pair);
				}
			}
		}
		return s.toString();
	}

	private void handleResponse(HttpResponse httpResponse) throws IOException {
		responseCode = httpResponse.getStatusLine().getStatusCode();
		// Example: a 404 stores the status line, such as "HTTP/1.1 404 Not Found", while a 200
		// leaves errorMessage as it was.
		if (responseCode != RESPONSE_CODE_OK) {
			errorMessage = httpResponse.getStatusLine().toString();
		}

		HttpEntity responseEntity = httpResponse.getEntity();
		if (responseEntity != null) {
			responseStream = responseEntity.getContent();
		}
		// Assigned even when null, so closeResponseStream then does nothing.
		responseStreamEntity = responseEntity;

		// sync the local clock with the server's Date header
		for (Header header : httpResponse.getAllHeaders()) {
			// Exact-case name match, and every Date header found is processed. The pattern expects
			// English day and month names with a zone name; a parse failure is printed and
			// ignored, so the response still counts as handled.
			if (header.getName().equals("Date")) {
				String dateFormatPattern = "EEE, dd MMM yyyy HH:mm:ss zzz";
				SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern, new Locale("en"));
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date date;
				try {
					date = sdf.parse(header.getValue());
					// Passes the server time in epoch milliseconds together with the device's time
					// since boot, taken at the same moment.
					BimConstants.getInstance().getTimeKeeper(BimConstants.getInstance().getContext()).onClockSyncSuccess(date.getTime(), SystemClock.elapsedRealtime());
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void addCredentials(UsernamePasswordCredentials creds) {
		this.userPassCredentials = creds;
	}

	public void addHeader(String nvpName, String nvpValue) {
		nvpHeaders.add(new BasicNameValuePair(nvpName, nvpValue));
	}

	public void addHeader(Header header) {
		headers.add(header);
	}

	public void addParam(String nvpName, String nvpValue) {
		params.add(new BasicNameValuePair(nvpName, nvpValue));
	}

	/**
	 * Replaces the parameters with the given list of name-value pairs.
	 * 
	 * @param nvpList
	 *            a list of type NameValuePair
	 */
	public void addParams(List<NameValuePair> nvpList) {
		// Keeps the caller's list itself, so later addParam calls append to it; a null list sends
		// no parameters and makes a later addParam throw NullPointerException.
		this.params = nvpList;
	}

	/**
	 * Needed to release the connection to the underlying HTTP pool since it
	 * isn't available until consumed entirely or closed
	 */
	public void closeResponseStream() {
		// Read failures while draining are swallowed; before execute, or with no entity, this does
		// nothing.
		try {
			if (responseStreamEntity != null) {
				responseStreamEntity.consumeContent();
			}
		} catch (IOException e) {
			// ignore
		}
	}

	public void execute() throws IOException {
		try {
			HttpResponse httpResponse = null;
			if (userPassCredentials != null) {
				URI uri = URI.create(url);
				httpClient.getCredentialsProvider().setCredentials(new AuthScope(uri.getHost(), uri.getPort()), userPassCredentials);
			}
			// Case-insensitive match, so "get" works; a null method throws NullPointerException,
			// and any other verb sends nothing and leaves the response fields unset.
			if (method.compareToIgnoreCase("GET") == 0) {
				httpResponse = doGet();
			} else if (method.compareToIgnoreCase("POST") == 0) {
				httpResponse = doPost();
			} else if (method.compareToIgnoreCase("PUT") == 0) {
				httpResponse = doPut();
			} else if (method.compareToIgnoreCase("DELETE") == 0) {
				httpResponse = doDelete();
			}
			if (httpResponse != null) {
				handleResponse(httpResponse);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	public List<Cookie> getCookies() {
		return cookies;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public List<Header> getHeaders() {
		return headers;
	}

	public String getMethod() {
		return method;
	}

	public HttpEntity getPostBody() {
		return postBody;
	}

	public HttpEntity getPutBody() {
		return putBody;
	}

	public int getResponseCode() {
		return responseCode;
	}

	/**
	 * Null until a response with an entity arrives; reading it fully or calling
	 * closeResponseStream releases the connection.
	 */
	public InputStream getResponseStream() {
		return responseStream;
	}

	public String getUrl() {
		return url;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setPostBody(HttpEntity postBody) {
		this.postBody = postBody;
	}

	public void setPutBody(HttpEntity putBody) {
		this.putBody = putBody;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
