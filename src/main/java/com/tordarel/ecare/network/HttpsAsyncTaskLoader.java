/*
 * Sends one JSON request as a POST, or as a GET when asked, on a background thread and returns the
 * parsed JSON reply, caching it for later starts. loadInBackground checks connectivity, builds the
 * request with a bearer token for most endpoints, reads the reply and checks its return code
 * through JsonUtils.extractReturnInfo. A session-expired code triggers one login call through
 * renewSession, which stores the new session in App and writes the new token into the request
 * parameters before the loop resends. An unauthorized code or a failed renewal sends a local
 * logout broadcast and yields null.
 */
package com.tordarel.ecare.network;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.loader.content.AsyncTaskLoader;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.perf.network.FirebasePerfHttpClient;
import com.tordarel.ecare.App;
import com.tordarel.ecare.util.Constants;
import com.tordarel.ecare.util.JsonUtils;
import com.tordarel.ecare.util.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpsAsyncTaskLoader extends AsyncTaskLoader<JSONObject> {

    private final String mRequestUrl;
    private final JSONObject mRequestParams;
    private final Bundle mUserData;
    /**
     * Last usable reply, or the no-connection object; set only inside loadInBackground and reused
     * by onStartLoading.
     */
    private JSONObject mResponse;
    private final Application mApplication;
	/**
	 * True sends the parameters through createHttpGet; both shorter constructors leave it false,
	 * so they always POST.
	 */
	private final boolean mIsGet;

    /**
     * How many times a session-expired reply may trigger renewSession before the loader gives up;
     * with 1, a request is sent at most twice.
     */
    private static final int SESSION_RENEWAL_RETRY_COUNT = 1;
    public HttpsAsyncTaskLoader(Activity activity, String requestUrl, JSONObject requestParams) {
        this(activity, requestUrl, requestParams, null);
    }

    public HttpsAsyncTaskLoader(Activity activity, String requestUrl, JSONObject requestParams, Bundle userData) {
        super(activity);
        mRequestUrl = requestUrl;
        mRequestParams = requestParams;
        mApplication = activity.getApplication();
        mUserData = userData;
		mIsGet = false;
    }

	public HttpsAsyncTaskLoader(Activity activity, String requestUrl, JSONObject requestParams, Bundle userData, boolean isGet) {
        super(activity);
        mRequestUrl = requestUrl;
        mRequestParams = requestParams;
        mApplication = activity.getApplication();
        mUserData = userData;
        mIsGet = isGet;
    }

    /**
     * Returns the caller's bundle as given, so whoever receives the result can tell which request
     * it answered; it may be null.
     */
    public Bundle getUserData() {
        return mUserData;
    }

    @Override
    protected void onStartLoading() {
        // A cached reply is handed back directly, so reattaching after a configuration change does
        // not resend the request; otherwise forceLoad runs loadInBackground.
        if (mResponse != null) {
            deliverResult(mResponse);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    /**
     * Logs in again with the stored credentials that JsonUtils.addLoginObjectToJsonObject adds,
     * and returns true only if the reply code is OK and all five session fields are present. Any
     * exception, including a missing field, is reported and yields false, and the finally block
     * shuts the client down on every path.
     */
    private boolean renewSession() {
        HttpClient httpClient = null;
        try {
            httpClient = NetworkUtils.createHttpsClient(getContext());

            JSONObject parameter = new JSONObject();
            JsonUtils.addLoginObjectToJsonObject(mApplication, parameter);

            Log.d("REQUEST", "logIn");

            HttpPost post = NetworkUtils.createHttpPost("https://ecare-api.example/mcarev3/api/api/ecare/logIn", parameter);
            post.setHeader("Connection", "keep-alive");

            HttpEntity resEntity = FirebasePerfHttpClient.execute(httpClient, post).getEntity();
            if (resEntity == null) {
                return false;
            }
            String json_string = EntityUtils.toString(resEntity, "UTF-8"); // String representation
            httpClient.getConnectionManager().closeExpiredConnections();
            httpClient.getConnectionManager().shutdown();
            Log.d("RESPONSE", "logIn response received");
            JSONObject jsonResponse = new JSONObject(json_string);

            ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonResponse);
            if (returnInfo.mReturnCode != ReturnInfo.RETURN_CODE_OK) {
                return false;
            } else {
                final String userToken = jsonResponse.getString("userToken");
                final String msisdn = jsonResponse.getString("msisdn");
				String banId = jsonResponse.getString("banID");
				String benId = jsonResponse.getString("benID");
				String role = jsonResponse.getString("role");

				((App)mApplication).setSessionData(userToken, role, msisdn, banId, benId);

                // Only requests that already carry a token get the renewed one
                try {
                    mRequestParams.getJSONObject("Credentials").getString("userToken");
                    // mRequestParams is changed in place, so the resent request in
                    // loadInBackground carries the new token in its body.
                    mRequestParams.getJSONObject("Credentials").put("userToken", userToken);
                } catch (JSONException e) {

                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            App app = App.getApplication();
            Utils.sendException(getContext(), app.getDefaultTracker(), e);
            return false;
        } finally {
            if (httpClient != null) {
                httpClient.getConnectionManager().shutdown();
            }
        }
    }

    @Override
    public JSONObject loadInBackground() {

        // Without a connection no request is made; the reply is a locally built no-connection
        // object from JsonUtils, which is cached like a real reply.
        if (ConnectionHelper.isConnectedToInternet(getContext())) {

            int numRetries = SESSION_RENEWAL_RETRY_COUNT;

            try {
                // Each pass builds a fresh request and client because the previous client was shut
                // down; the loop ends by returning, by break on a usable reply, or goes round
                // again through continue after a successful renewal.
                while (true) {

                    if (mRequestParams != null) {
                        Log.d("HttpsRequest", mRequestUrl + ": " + mRequestParams.toString());
                    }

                    // Only the read timeout goes into these params, which are handed to
                    // NetworkUtils.createHttpsClient for this pass.
                    BasicHttpParams params = new BasicHttpParams();
                    HttpConnectionParams.setSoTimeout(params, Constants.SOCKET_TIMEOUT);
                    HttpRequestBase httpQuery;

					if(mIsGet) {
						httpQuery = NetworkUtils.createHttpGet(mRequestUrl, mRequestParams);
					} else {
						httpQuery = NetworkUtils.createHttpPost(mRequestUrl, mRequestParams);
						httpQuery.setHeader("Connection", "keep-alive");
					}

                    // Resource, menu-version and store lookups go out without an Authorization
                    // header, as does every request while the stored token is null or empty. The
                    // checks use contains, so any URL that includes one of these names is exempted
                    // too.
                    if (!mRequestUrl.contains("getResourceByLanguage")
                            && !mRequestUrl.contains("getResourceByLanguageVersion")
                            && !mRequestUrl.contains("getMenuVersion")
                            && !mRequestUrl.contains("getStores") && App.getApplication().getUserToken() != null
							&& !App.getApplication().getUserToken().isEmpty()) {
                        httpQuery.setHeader("Authorization", "Bearer " + App.getApplication().getUserToken());
                    }

					HttpClient httpClient = NetworkUtils.createHttpsClient(getContext(), params);

                    String json_string;
                    try {
                        HttpEntity resEntity = FirebasePerfHttpClient.execute(httpClient, httpQuery).getEntity();
                        // A reply without a body ends the load with null, without caching and
                        // without any logout broadcast; the finally below still runs.
                        if (resEntity == null) {
                            return null;
                        }
                        json_string = EntityUtils.toString(resEntity, "UTF-8"); // String representation
                        httpClient.getConnectionManager().closeExpiredConnections();
                    } finally {
                        // Runs on the early null return and on a read failure as well, so each
                        // pass releases its connection manager.
                        httpClient.getConnectionManager().shutdown();
                    }
                    Log.d("HttpsRequestResponse", json_string);
                    // A body that is not valid JSON throws JSONException, which the outer catch
                    // reports and turns into null.
                    JSONObject jsonResponse = new JSONObject(json_string);

                    ReturnInfo returnInfo = JsonUtils.extractReturnInfo(jsonResponse);
                    // Example with one retry: a first reply of 205 drops numRetries to 0 and calls
                    // renewSession; if that succeeds the loop resends, and a second 205 skips
                    // renewal and broadcasts logout with sessionExpired true.
                    if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_UNAUTHORIZED) {
                        broadcastLogoutRequest(false);
                        return null;
                    } else if (returnInfo.mReturnCode == ReturnInfo.RETURN_CODE_SESSION_EXPIRED) {
                        if (numRetries > 0) {
                            --numRetries;
                            if (renewSession()) {
                                continue;
                            }
                        }
                        broadcastLogoutRequest(true);
                        return null;
                    }
                    // Any other code, including errors other than these two, is returned as it
                    // stands for the caller to check.
                    mResponse = jsonResponse;
                    break;
                }
                return mResponse;

            } catch (Exception e) {

                App app = App.getApplication();
                Utils.sendException(getContext(), app.getDefaultTracker(), e);
                e.printStackTrace();
                return null;
            }
        } else {

            mResponse = JsonUtils.addNoConnectionObjectToJsonObject(App.getApplication());
            return mResponse;
        }
    }

    /**
     * Sends a local broadcast with action logout_request; the boolean extra tells the receiver
     * whether the session expired (true) or the request was refused as unauthorized (false).
     */
    private void broadcastLogoutRequest(boolean sessionExpired) {
        Intent intent = new Intent("logout_request");
        intent.putExtra("logout_request_session_expired", sessionExpired);
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
    }
}
