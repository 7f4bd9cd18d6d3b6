/*
 * Turns an SHHttpMethod into an executed SHRequest. execute picks an HTTP client, then copies
 * headers, cookies, URL, verb, either the parameters or a body, and credentials onto a new request
 * before running it; the caller reads the response from the returned request. getClient uses a
 * keystore stream only if setSSLKeystoreFile was called first, while the two factory methods
 * assemble clients with HTTP/1.1, UTF-8 content, plain http on 80 and https on 443 through
 * MySSLSocketFactory. The httpMethod field is overwritten on each call, so concurrent calls on one
 * instance would overwrite each other's value.
 */
package se.cytatia.bim.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

import se.cytatia.bim.util.AnalyticsTracker;

public class SHExecutor {

	protected static final String TAG = SHExecutor.class.getSimpleName();
	protected static final String HEADER_USER_AGENT = "User-Agent";
	protected static final String HEADER_X_CMCC = "X-CMCC";
	protected static final String HEADER_X_CMNC = "X-CMNC";
	protected static final String HEADER_X_LC = "X-LC";
	protected static final String HEADER_X_SDK_VER = "X_SDK_VER";
	protected static final String HEADER_X_MCC = "X-MCC";
	protected static final String HEADER_X_MNC = "X-MNC";
	protected static final String HEADER_X_MANUFACTURER = "X-MANUFACTURER";
	protected static final String HEADER_X_DEVICE_MODEL = "X-DEVICE-MODEL";
	protected static final String HEADER_CACHE_CONTROL = "Cache-Control";
	protected static final String HEADER_CACHE_CONTROL_VALUE = "no-transform";

	private SHHttpMethod httpMethod;
	private static final boolean DEBUG = false;
	/**
	 * Null until setSSLKeystoreFile; when set, getClient builds a DefaultHttpClientSSL from it.
	 */
	private InputStream mKeyStore = null;

	/**
	 * Empty hook called first when building a request; subclasses may override it to add headers.
	 */
	protected void addCommonHeaders(SHRequest shRequest) {
	}

	/**
	 * Cookies arrive as ready-made Header objects and go into the request's Header list; a null
	 * list adds nothing.
	 */
	protected void addCookiesFromMethod(SHRequest shRequest, SHHttpMethod shHttpMethod) {
		if (shHttpMethod.getCookies() != null) {
			List<Header> cookies = shHttpMethod.getCookies();
			for (int i = 0; i < cookies.size(); i++) {
				shRequest.addHeader(cookies.get(i));
			}
		}
	}

	/**
	 * Name-value headers go into the request's name-value list, which SHRequest adds before its
	 * Header list.
	 */
	protected void addHeadersFromMethod(SHRequest shRequest, SHHttpMethod shHttpMethod) {
		if (shHttpMethod.getHeaders() != null) {
			for (int i = 0; i < shHttpMethod.getHeaders().size(); i++) {
				NameValuePair nvp = shHttpMethod.getHeaders().get(i);
				shRequest.addHeader(nvp.getName(), nvp.getValue());
			}
		}
	}

	public SHRequest execute(SHHttpMethod shHttpMethod, boolean fixHostVerification) throws IOException {
		this.httpMethod = shHttpMethod;
		SHRequest r = null;
		
		if(this.httpMethod.getUrl() == null){
		    throw new IllegalArgumentException("The URL in hbHttpMethod is null!");
		}
		
		if(fixHostVerification){
		    r = new SHRequest(getDefaultHttpClentWithHostVerification());
		} else {
		    r = new SHRequest(getClient());
		}
		
		addCommonHeaders(r);
		addHeadersFromMethod(r, httpMethod);
		addCookiesFromMethod(r, httpMethod);
		
		log("requestUrl:" + httpMethod.getUrl());
		r.setUrl(httpMethod.getUrl());
		r.setMethod(httpMethod.getMethod());
		
		log("method: " + httpMethod.getMethod());
		List<NameValuePair> nvps = httpMethod.getParams();
		// Parameters take priority: when a parameter list exists neither body is copied, and a
		// POST body wins over a PUT body when both are set. Example: params null with post and put
		// bodies set calls only setPostBody.
		if(nvps != null) {
			log("params" + nvps);
			r.addParams(nvps);
		} else {
			if(httpMethod.getPostBody() != null) {
				r.setPostBody(httpMethod.getPostBody());
			} else if(httpMethod.getPutBody() != null) {
				r.setPutBody(httpMethod.getPutBody());
			}
		}
		
		// The request applies the credentials, if any, to its client before executing.
		r.addCredentials(httpMethod.getUsernamePasswordCredentials());
		
		// IOException and unchecked exceptions propagate unchanged; an AssertionError is reported
		// to analytics and the method returns null instead of the request, so callers must check
		// for null.
		try {
			r.execute();
		} catch (Exception e) {
			throw e;
		} catch (AssertionError e) {
			Exception exception = new Exception(e);
			AnalyticsTracker.getInstance().reportException(exception);
			r = null;
		}

		return r;
	}

	protected DefaultHttpClient getClient() {
		if(mKeyStore != null) {
			return new DefaultHttpClientSSL(mKeyStore);
		}
		DefaultHttpClient httpClient = new DefaultHttpClient();
		return httpClient;
	}

	public DefaultHttpClient getDefaultHttpClentWithHostVerification() {

		return getNewHttpClientV2();
	}

	/**
	 * Builds an empty trust store by loading it with nulls, wraps it in MySSLSocketFactory with
	 * browser-compatible hostname checks, and uses a thread-safe connection manager so the client
	 * can be shared across threads. Any failure while building is reported to analytics and yields
	 * a plain DefaultHttpClient instead.
	 */
	public HttpClient getNewHttpClient() {

		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore
					.getDefaultType());
			trustStore.load(null, null);

			SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
                        AnalyticsTracker.getInstance().reportException(e);
			return new DefaultHttpClient();
		}
	}

	/**
	 * Socket factory whose sockets come from its own TLS context rather than from the trust store
	 * given to the parent constructor.
	 */
	public class MySSLSocketFactory extends SSLSocketFactory {
		/**
		 * Initialised before the constructor body runs; getInstance can throw
		 * NoSuchAlgorithmException, which is why the constructor declares it.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore)
				throws NoSuchAlgorithmException, KeyManagementException,
				KeyStoreException, UnrecoverableKeyException {
			super(truststore);

			// Null key managers, trust managers and random source make SSLContext fall back to the
			// installed defaults.
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslContext.getSocketFactory().createSocket();
		}

		/**
		 * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		 * socket also closes that socket.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port,
				boolean autoClose) throws IOException {
			return sslContext.getSocketFactory().createSocket(socket, host,
					port, autoClose);
		}
	}

	/**
	 * Same construction as getNewHttpClient except that the hostname verifier is BimHostVerifier,
	 * so host checks go through its allow-list; the same analytics report and default-client
	 * fallback apply on failure.
	 */
	public DefaultHttpClient getNewHttpClientV2() {

                try {
                        KeyStore trustStore = KeyStore.getInstance(KeyStore
                                        .getDefaultType());
                        trustStore.load(null, null);

                        SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
                        sf.setHostnameVerifier(new BimHostVerifier());

                        HttpParams params = new BasicHttpParams();
                        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

                        SchemeRegistry registry = new SchemeRegistry();
                        registry.register(new Scheme("http", PlainSocketFactory
                                        .getSocketFactory(), 80));
                        registry.register(new Scheme("https", sf, 443));

                        ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                                        params, registry);

                        return new DefaultHttpClient(ccm, params);
                } catch (Exception e) {
                        AnalyticsTracker.getInstance().reportException(e);
                        return new DefaultHttpClient();
                }
        }

	/**
	 * Empty hook for request tracing; subclasses may override it.
	 */
	protected void log(String msg) {
	}

	/**
	 * Must be called before execute to affect the path without host verification; the stream is
	 * only held here until getClient passes it on.
	 */
	public void setSSLKeystoreFile(InputStream is) {
		mKeyStore = is;
	}
	
}
