package se.cytatia.bim.http;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

import se.cytatia.bim.util.AnalyticsTracker;

/**
 * Client that trusts the certificates of the given key store for https and carries plain http as
 * well. If the key store can't be read, https falls back to the platform's trusted certificates.
 */
public class DefaultHttpClientSSL extends DefaultHttpClient {

	private final InputStream mKeyStore;

	public DefaultHttpClientSSL(InputStream keyStore) {
		mKeyStore = keyStore;
	}

	@Override
	protected ClientConnectionManager createClientConnectionManager() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", newSslSocketFactory(), 443));
		return new ThreadSafeClientConnManager(getParams(), registry);
	}

	private SSLSocketFactory newSslSocketFactory() {
		try {
			KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
			try {
				trusted.load(mKeyStore, null);
			} finally {
				mKeyStore.close();
			}
			return new SSLSocketFactory(trusted);
		} catch (Exception e) {
			AnalyticsTracker.getInstance().reportException(e);
			return SSLSocketFactory.getSocketFactory();
		}
	}
}
