/*
 * Extends the Apache HttpClient SSLSocketFactory so that its sockets come from a TLS context whose
 * only trust manager accepts any server or client certificate chain; the constructor passes the
 * truststore to the parent and then initializes that context, and both createSocket overrides take
 * their sockets from it.
 */
package com.solsafen.bkdroid.network;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * SSL socket factory trusting every server certificate (self-signed, expired...). Only for
 * environments where that is acceptable.
 */
public class SSLSocketFactoryUntrustedCertificate extends SSLSocketFactory {

	private final SSLContext mSslContext = SSLContext.getInstance("TLS");

	public SSLSocketFactoryUntrustedCertificate(KeyStore truststore) throws Exception {
		super(truststore);
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		// Null key managers and a null random source let SSLContext fall back on its defaults,
		// while the trust manager built above replaces the default certificate checks.
		mSslContext.init(null, new TrustManager[] { trustAll }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return mSslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket() throws IOException {
		return mSslContext.getSocketFactory().createSocket();
	}
}
