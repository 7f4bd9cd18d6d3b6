/*
 * Mutable description of one HTTP call: URL, verb, lazily created lists of parameters, headers and
 * cookies, plus optional bodies, credentials and auth scope. SHExecutor reads it through the
 * getters to fill an SHRequest.
 */
package se.cytatia.bim.http;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.message.BasicNameValuePair;

public class SHHttpMethod {
	/**
	 * Verb names that SHRequest matches case-insensitively.
	 */
	public static String POST = "POST";
	public static String GET = "GET";
	public static String PUT = "PUT";
	public static String DELETE = "DELETE";

	/**
	 * Lists stay null until the first add call, so getters return null rather than an empty list
	 * before that.
	 */
	private String url = null;
	private String method = null;
	private List<NameValuePair> params = null;
	private List<NameValuePair> headers = null;
	private List<Header> cookies = null;
	private HttpEntity postBody = null;
	private HttpEntity putBody = null;
	private UsernamePasswordCredentials mCredentials = null;
	private AuthScope mAuthScope = null;

	public SHHttpMethod(String url, String method) {
		this.url = url;
		this.method = method;
	}

	/**
	 * Each add call appends, so a repeated name gives repeated entries rather than replacing the
	 * earlier one.
	 */
	public void addCookies(Header header) {
		if (cookies == null) {
			cookies = new ArrayList<Header>();
		}
		cookies.add(header);
	}

	public void addHeaders(String name, String value) {
		if (headers == null) {
			headers = new ArrayList<NameValuePair>();
		}
		headers.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Example: addParam("a", "1") twice sends a=1&a=1 on a GET.
	 */
	public void addParam(String nvpName, String nvpValue) {
		if (params == null) {
			params = new ArrayList<NameValuePair>();
		}
		params.add(new BasicNameValuePair(nvpName, nvpValue));
	}

  public AuthScope getAuthScope() {
    return mAuthScope;
  }

	/**
	 * Returns the internal list itself, so changes made by the caller affect this method.
	 */
	public List<Header> getCookies() {
		return cookies;
	}

	public List<NameValuePair> getHeaders() {
		return headers;
	}

	public String getMethod() {
		return method;
	}

	public List<NameValuePair> getParams() {
		return params;
	}

	public HttpEntity getPostBody() {
		return postBody;
	}
	
	public HttpEntity getPutBody() {
		return putBody;
	}

	public String getUrl() {
		return url;
	}

	public UsernamePasswordCredentials getUsernamePasswordCredentials() {
		return mCredentials;
	}
  
  public void setAuthScope(String host, int port) {
    mAuthScope = new AuthScope(host, port);
  }

	/**
	 * Stores the caller's list itself, replacing anything added before.
	 */
	public void setCookies(List<Header> cookies) {
		this.cookies = cookies;
	}

	public void setHeaders(List<NameValuePair> headers) {
		this.headers = headers;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setParams(List<NameValuePair> params) {
		this.params = params;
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

	/**
	 * Built immediately; the last call wins.
	 */
	public void setUsernamePasswordCredentials(String u, String p) {
		mCredentials = new UsernamePasswordCredentials(u, p);
	}

	/**
	 * Lists URL and verb, then each set body, parameter, header and cookie as name: value;
	 * credentials are not printed. Example: GET on "u" with param a=1 gives "hbHttpMethod{u, GET,
	 * a: 1, }" after a newline.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\nhbHttpMethod{");
		sb.append(url + ", " + method + ", ");
		if (postBody != null) {
			sb.append(postBody+ ", ");
		}
		if (putBody != null) {
			sb.append(putBody + ", ");
		}
		if (params != null) {
			for (NameValuePair p : params) {
				sb.append(p.getName() + ": " + p.getValue() + ", ");
			}
		}
		if (headers != null) {
			for (NameValuePair p : headers) {
				sb.append(p.getName() + ": " + p.getValue() + ", ");
			}
		}
		if (cookies != null) {
			for (Header p : cookies) {
				sb.append(p.getName() + ": " + p.getValue() + ", ");
			}
		}
		sb.append("}");
		return sb.toString();
	}

}
