package com.tordarel.ecare.network;

import android.content.Context;
import android.net.Uri;

import com.tordarel.ecare.util.Constants;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Iterator;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Builds the clients and requests HttpsAsyncTaskLoader sends. When the system property
 * "ecare.server" is set (e.g. http://127.0.0.1:8080), the scheme and host[:port] of every request
 * URL are replaced by it; path and query stay. Otherwise URLs are used as given.
 */
public final class NetworkUtils {

    private static final String SERVER_PROPERTY = "ecare.server";

    private NetworkUtils() {}

    public static HttpClient createHttpsClient(Context context) {
        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, Constants.SOCKET_TIMEOUT);
        return createHttpsClient(context, params);
    }

    /**
     * Plain http is registered too, for a server given by "ecare.server". https trusts the
     * platform's certificates through MySSLSocketFactory.
     */
    public static HttpClient createHttpsClient(Context context, HttpParams params) {
        HttpConnectionParams.setConnectionTimeout(params, Constants.CONNECTION_TIMEOUT);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        try {
            registry.register(new Scheme("https", new MySSLSocketFactory((KeyStore) null), 443));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return new DefaultHttpClient(new SingleClientConnManager(params, registry), params);
    }

    /**
     * The parameters go as a JSON body; null sends no body.
     */
    public static HttpPost createHttpPost(String requestUrl, JSONObject parameter) {
        HttpPost post = new HttpPost(serverUrl(requestUrl));
        post.setHeader("Content-Type", "application/json; charset=UTF-8");
        post.setHeader("Accept", "application/json");
        if (parameter != null) {
            post.setEntity(new ByteArrayEntity(parameter.toString().getBytes(StandardCharsets.UTF_8)));
        }
        return post;
    }

    /**
     * Each top-level parameter is appended to the query as key=value.
     */
    public static HttpGet createHttpGet(String requestUrl, JSONObject requestParams) {
        String url = serverUrl(requestUrl);
        if (requestParams != null && requestParams.length() > 0) {
            Uri.Builder builder = Uri.parse(url).buildUpon();
            for (Iterator<String> keys = requestParams.keys(); keys.hasNext(); ) {
                String key = keys.next();
                builder.appendQueryParameter(key, requestParams.optString(key));
            }
            url = builder.build().toString();
        }
        HttpGet get = new HttpGet(url);
        get.setHeader("Accept", "application/json");
        return get;
    }

    /**
     * The URL with its scheme and host[:port] replaced by "ecare.server" when that is set.
     */
    public static String serverUrl(String url) {
        String server = System.getProperty(SERVER_PROPERTY);
        int hostStart = url.indexOf("://");
        if (server == null || server.isEmpty() || hostStart < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', hostStart + 3);
        int queryStart = url.indexOf('?', hostStart + 3);
        if (pathStart < 0 || (queryStart >= 0 && queryStart < pathStart)) {
            pathStart = queryStart;
        }
        String rest = pathStart < 0 ? "" : url.substring(pathStart);
        return (server.endsWith("/") ? server.substring(0, server.length() - 1) : server) + rest;
    }
}
