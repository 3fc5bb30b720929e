package com.tordarel.ecare.network;

import com.tordarel.ecare.util.Constants;
import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * A DefaultHttpClient with 60 s connect and read timeouts. It holds the id of a raw BKS resource
 * that contains trusted certificates.
 */
public class HttpsClient extends DefaultHttpClient {

    private final Context mContext;
    private final int mCertificateResourceId;

    public HttpsClient(Context context, int certificateResourceId) {
        super(createParams());
        mContext = context;
        mCertificateResourceId = certificateResourceId;
    }

    private static HttpParams createParams() {

        HttpParams params = new BasicHttpParams();

        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used.
        HttpConnectionParams.setConnectionTimeout(params, Constants.CONNECTION_TIMEOUT);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        HttpConnectionParams.setSoTimeout(params, Constants.SOCKET_TIMEOUT);

        return params;
    }

    /**
     * The resulting factory trusts only the certificates in that keystore. Any failure is rethrown
     * as AssertionError, which is an Error, so callers that catch Exception do not catch it.
     */
    private SSLSocketFactory newSslSocketFactory() {
        try {
            // Get an instance of the Bouncy Castle KeyStore format
            KeyStore trusted = KeyStore.getInstance("BKS");
            // Get the raw resource, which contains the keystore with
            // your trusted certificates (root and any intermediate certs)
            InputStream in = mContext.getResources().openRawResource(mCertificateResourceId);
            try {
                // Initialize the keystore with the provided trusted certificates
                // Also provide the password of the keystore
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                // Closing in finally releases the resource stream even when load throws.
                in.close();
            }
            // Pass the keystore to the SSLSocketFactory. The factory is responsible
            // for the verification of the server certificate.
            SSLSocketFactory factory = new SSLSocketFactory(trusted);
            // Hostname verification from certificate
            factory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return factory;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
