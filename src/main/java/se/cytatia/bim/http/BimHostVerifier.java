/*
 * Restricts TLS host checks to a fixed allow-list: a listed host gets the parent class's
 * certificate-name check with strict sub-domain matching, and any other host is rejected with its
 * name as the message.
 */
package se.cytatia.bim.http;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

public class BimHostVerifier extends AbstractVerifier {

	String allowHost[] = { "api.ticket-service.example" };

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts)
			throws SSLException {
		for (int i = 0; i < allowHost.length; i++) {
			if (host.equals(allowHost[i])) {
				verify(host, cns, subjectAlts, true);
				return;
			}
		}
		throw new SSLException(host);
	}

}
