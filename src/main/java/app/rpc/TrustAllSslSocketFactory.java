/*
 * Supplies the HTTPS socket layer for an Apache HttpClient connection setup and creates sockets
 * from its own TLS SSLContext instead of the parent factory's. newHttpClient builds a new factory
 * over an empty key store and registers it for https on 443 beside plain http on 80. Both schemes
 * go into a thread-safe connection manager. createSocket(Socket, ...) layers TLS over an existing
 * socket and then runs the hostname verifier.
 */
package app.rpc;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class TrustAllSslSocketFactory extends SSLSocketFactory {
	private SSLContext sslContext = SSLContext.getInstance("TLS");

	public TrustAllSslSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException,
			NoSuchAlgorithmException, UnrecoverableKeyException {
		super(truststore);

		// Null arguments make the context use the JSSE default key managers, trust managers and
		// random source.
		sslContext.init(null, null, null);
	}

	public HttpClient newHttpClient(int timeout, int soTimeout) {
		try {
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// A KeyStore must be loaded before use; a null stream and password create an empty
			// one.
			trustStore.load(null, null);

			SSLSocketFactory sf = new TrustAllSslSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");

			// Zero or negative timeouts leave the library defaults in place.
			if (timeout > 0) {
				HttpConnectionParams.setConnectionTimeout(params, timeout);
			}
			if (soTimeout > 0) {
				HttpConnectionParams.setSoTimeout(params, soTimeout);
			}

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, registry);

			return new DefaultHttpClient(ccm, params);
		} catch (Exception e) {
			return new DefaultHttpClient();
		}
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		Socket s = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		// Verification runs only on an SSLSocket; on a host mismatch verify throws IOException,
		// which reaches the caller.
		if (s instanceof SSLSocket) {
			getHostnameVerifier().verify(host, (SSLSocket) s);
		}
		return s;
	}

}
