/*
 * Apache HttpClient socket factory that creates TLS sockets from its own SSLContext instead of the
 * one the parent builds from the given key store. The key-store constructor fills that context
 * with a trust manager that logs the auth type and then defers every check to the platform's
 * default trust manager. The second constructor uses a context the caller supplies. Both
 * createSocket overrides draw from sslContext, and the layered one also runs the inherited
 * hostname verifier on the new socket.
 */
package com.tordarel.ecare.network;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class MySSLSocketFactory extends SSLSocketFactory {
    /**
     * Source of every socket this factory creates; package-private and set only by the
     * constructors.
     */
    SSLContext sslContext;

    public MySSLSocketFactory(KeyStore truststore)
            throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {

        super(truststore);


        sslContext = SSLContext.getInstance("SSL");

        TrustManagerFactory trustManagerFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null key store loads the platform's default trusted certificates, so the truststore
        // argument only reaches the parent constructor.
        trustManagerFactory.init((KeyStore) null);
        // The first manager is cast to X509TrustManager, so the default algorithm must list an
        // X509 manager first or construction fails with ClassCastException.
        final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

        // set up a TrustManager that logs and delegates to the platform's default trust manager
        TrustManager trustManager = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                Log.d("CERT", authType);
                defaultTrustManager.checkClientTrusted(chain, authType);
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                Log.d("CERT", authType);
                defaultTrustManager.checkServerTrusted(chain, authType);
            }

            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return defaultTrustManager.getAcceptedIssuers();
            }
        };

        // No key managers and the default source of randomness, so this context presents no client
        // certificate.
        sslContext.init(null, new TrustManager[]{trustManager}, null);

    }

    public MySSLSocketFactory(SSLContext context) throws KeyManagementException,
            NoSuchAlgorithmException, KeyStoreException,
            UnrecoverableKeyException {

        super((KeyStore) null);

        this.sslContext = SSLContext.getInstance("SSL");

        this.sslContext = context;

    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
            UnknownHostException {
        SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket,
                host, port, autoClose);
        // verify throws an IOException when the host does not match the certificate, so in that
        // case no socket is returned.
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
