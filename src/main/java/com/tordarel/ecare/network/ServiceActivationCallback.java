/*
 * Sends a request to switch one service option on or off and turns the server's reply into a
 * single listener call. A LoaderManager uses this object as its callbacks: onCreateLoader reads
 * the option details from the loader args and posts them, built by createOptionStatusParams, to
 * the setOptionStatus endpoint through HttpsAsyncTaskLoader. onLoadFinished reads the return info,
 * can log a Firebase event, picks a display message and error type, calls the listener and
 * destroys the loader. The option id reported back is the one captured in onCreateLoader, so each
 * load must pass through onCreateLoader first.
 */
package com.tordarel.ecare.network;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.tordarel.ecare.App;
import com.tordarel.ecare.util.FirebaseLogHelper;
import com.tordarel.ecare.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceActivationCallback implements LoaderManager.LoaderCallbacks<JSONObject> {

    private final FragmentActivity mActivity;
    private final ServiceActivationListener mListener;
    private final LoaderManager mLoader;
    /**
     * Both are set in onCreateLoader from the loader args; mOptionId is handed back to the
     * listener when the reply arrives, so it always belongs to the most recently created loader.
     */
    private String mOptionId;
    private boolean mStatus;
    /**
     * When true, a reply with return code 200 logs a success event and any other parsed code logs
     * a failure event, both tagged with type; a reply that cannot be parsed logs nothing.
     */
    private final boolean sendActivationEvents;
    private final FirebaseLogHelper.PurchasingOfServicesType type;

    /**
     * errorType is "mcare" unless the reply carried return code 410, in which case it is
     * "collision_product_dependancy_found"; reason is empty when the reply could not be parsed.
     */
    public interface ServiceActivationListener {
        void serviceActivationMessage(boolean success, String optionId, String reason, String message, String errorType);
    }

    public ServiceActivationCallback(FragmentActivity activity, LoaderManager loader,
                                     ServiceActivationListener listener, boolean sendActivationEvents,
                                     FirebaseLogHelper.PurchasingOfServicesType type) {
        Log.d("Swap_P", "ServiceActivationCallback:" + activity.getClass());
        this.mActivity = activity;
        this.mListener = listener;
        this.mLoader = loader;
        this.sendActivationEvents = sendActivationEvents;
        this.type = type;
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        // args must not be null here: every value, including the option id kept for the reply, is
        // read from it without a check.
        mOptionId = args.getString("optionID");
        mStatus = args.getBoolean("status");
        String type = args.getString("type");
        boolean charge = args.getBoolean("charge");
        String email = args.getString("email");
        boolean shouldEnable = args.getBoolean("shouldEnable");
        String optionName = args.getString("optionName");

        // Use the localized option name when the string table has one
        if (optionName != null && !App.getApplication().getString(optionName).contains("missing"))
            optionName = App.getApplication().getString(optionName);

        boolean isOffer = args.getBoolean("isOffer");
        String offerId = args.getString("offerId");
        String isSwapPromo = args.getString("isSwapPromo");

        return new HttpsAsyncTaskLoader(mActivity, "https://www.ecare.example/mcarev3/api/api/ecare/setOptionStatus",
                createOptionStatusParams(mOptionId, mStatus, type, charge, optionName, email, shouldEnable, isOffer, offerId, isSwapPromo));
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        Log.d("Swap_P", "ServiceActivationCallback response:" + data);

        String statusMessage = null;
        boolean successful = false;
        ReturnInfo returnInfo = null;
        try {
            returnInfo = JsonUtils.extractReturnInfo(data);
            statusMessage = returnInfo.mDescription;
            if (returnInfo.mReturnCode == 200) {
                successful = true;
                if (sendActivationEvents) {
                    FirebaseLogHelper.logFirebaseOnServiceActivationSuccessful(type);
                }
            } else if (sendActivationEvents) {
                FirebaseLogHelper.logFirebaseOnServiceActivationUnsuccessful(type);
            }
        } catch (JsonUtils.InvalidDataException e) {
            // If the reply can't be parsed, returnInfo stays null and the code below still reports
            // a failure: success false, empty reason, the looked-up
            // "service_activation_request_failed" text and error type "mcare".
            e.printStackTrace();
        }

        String returnCodeErrorType = "mcare";
        // For 409 and every other code except 410, the description is used as a string-table key
        // and looked up; for 410 it reaches the listener as received and only the fallback key is
        // looked up.
        if (returnInfo != null && returnInfo.mReturnCode == 409) {
            if (statusMessage != null)
                statusMessage = App.getApplication().getString(statusMessage);
            else
                statusMessage = App.getApplication().getString("service_activation_request_failed");
        } else if (returnInfo != null && returnInfo.mReturnCode == 410) {
            returnCodeErrorType = "collision_product_dependancy_found";
            if (statusMessage == null)
                statusMessage = App.getApplication().getString("service_activation_request_failed");
        } else
            statusMessage = App.getApplication().getString((statusMessage != null) ? statusMessage : "service_activation_request_failed");

        mListener.serviceActivationMessage(successful, mOptionId, (returnInfo != null) ? returnInfo.mReason : "",
                statusMessage, returnCodeErrorType);

        // Destroying the loader by its id makes the next activation with this id go through
        // onCreateLoader again with fresh args instead of redelivering this reply.
        mLoader.destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {
        Log.d("Swap_P", "ServiceActivationCallback: onLoaderReset");
    }

    /**
     * fromHomeScreen receives the isOffer flag from onCreateLoader; msisdn, language and channel
     * come from the app rather than from the caller.
     */
    public JSONObject createOptionStatusParams(String optionId, boolean status, String type, boolean charge,
                                               String optionName, String email, boolean shouldEnable,
                                               boolean fromHomeScreen, String offerID, String isSwapPromo) {
        App ecareApp = App.getApplication();
        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("optionID", optionId);
            paramsJson.put("status", status);
            paramsJson.put("type", type);
            paramsJson.put("charge", charge);
            paramsJson.put("optionName", optionName);
            paramsJson.put("msisdn", ecareApp.getCurrentMsisdn());
            paramsJson.put("email", email);
            paramsJson.put("language", ecareApp.getLocale());
            paramsJson.put("channel", JsonUtils.CHANNEL);
            // isOffer and offerId are added only for offers; otherwise both keys are left out
            // rather than sent as false.
            if (fromHomeScreen) {
                paramsJson.put("isOffer", fromHomeScreen);
                paramsJson.put("offerId", offerID);
            }

            // shouldEnable is sent with any swap promo, even as false; otherwise it is sent only
            // when true. Example: isSwapPromo null and shouldEnable false gives no shouldEnable
            // key at all.
            if (isSwapPromo != null) {
                paramsJson.put("isSwapPromo", isSwapPromo);
                paramsJson.put("shouldEnable", shouldEnable);
            } else if (shouldEnable) {
                paramsJson.put("shouldEnable", shouldEnable);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d("Swap_P", "ServiceActivationCallback params:" + paramsJson);
        return paramsJson;
    }
}
