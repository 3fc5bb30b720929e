// Stand-in for Salesforce Marketing Cloud's PushMessageManager: keeps the push token; a message
// is one of its pushes when its data carries _sid=SFMC, as the SDK's own check reads it.
package com.salesforce.marketingcloud.messages.push;

import com.google.firebase.messaging.RemoteMessage;

public class PushMessageManager {

    private String pushToken;

    public static boolean isMarketingCloudPush(RemoteMessage message) {
        return "SFMC".equals(message.getData().get("_sid"));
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
