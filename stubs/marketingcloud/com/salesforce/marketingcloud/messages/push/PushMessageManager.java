// Stand-in for Salesforce Marketing Cloud's PushMessageManager: keeps the push token; with no
// Marketing Cloud behind it, no message is one of its pushes.
package com.salesforce.marketingcloud.messages.push;

import com.google.firebase.messaging.RemoteMessage;

public class PushMessageManager {

    private String pushToken;

    public static boolean isMarketingCloudPush(RemoteMessage message) {
        return false;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public void handleMessage(RemoteMessage message) {
    }
}
