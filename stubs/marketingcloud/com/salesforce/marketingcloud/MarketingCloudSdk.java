// Stand-in for Salesforce Marketing Cloud's com.salesforce.marketingcloud.MarketingCloudSdk (no
// marketing service here): always ready, and its managers only keep what they are given.
package com.salesforce.marketingcloud;

import com.salesforce.marketingcloud.messages.iam.InAppMessageManager;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.salesforce.marketingcloud.registration.RegistrationManager;

import org.json.JSONObject;

public class MarketingCloudSdk {

    private static final MarketingCloudSdk instance = new MarketingCloudSdk();

    private final PushMessageManager pushMessageManager = new PushMessageManager();
    private final RegistrationManager registrationManager = new RegistrationManager();
    private final InAppMessageManager inAppMessageManager = new InAppMessageManager();

    private MarketingCloudSdk() {
    }

    /** The listener runs at once, on the calling thread. */
    public static void requestSdk(WhenReadyListener listener) {
        listener.ready(instance);
    }

    public JSONObject getSdkState() {
        return new JSONObject();
    }

    public PushMessageManager getPushMessageManager() {
        return pushMessageManager;
    }

    public RegistrationManager getRegistrationManager() {
        return registrationManager;
    }

    public InAppMessageManager getInAppMessageManager() {
        return inAppMessageManager;
    }

    public interface WhenReadyListener {
        void ready(MarketingCloudSdk sdk);
    }
}
