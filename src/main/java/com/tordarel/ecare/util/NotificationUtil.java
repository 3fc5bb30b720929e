/*
 * Turns a push message's data map into a PendingIntent that opens MainActivity in a fresh task,
 * with chosen keys from the map copied into the intent's extras.
 */
package com.tordarel.ecare.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tordarel.ecare.ui.MainActivity;

import java.util.Map;

public class NotificationUtil {

    public static PendingIntent createPendingIntentFromData(Context context, Map<String, String> data, String title, String body) {
        Bundle bundle = new Bundle();

        // data must not be null. Keys absent from data are simply not copied. The offer extras are
        // added only when openScreen is exactly "offers", and any missing offer key is stored as a
        // null extra.
        if (data.containsKey("openScreen")) {
            Log.d("PUSH", "data has PUSH_NOTIFICATION_OPEN_SCREEN");
            String screen = data.get("openScreen");
            if (screen != null) {
                bundle.putString("openScreen", screen);
                if (screen.equals("offers")){
                    bundle.putString("title", title);
                    bundle.putString("body", body);
                    bundle.putString("offerId", data.get("offerId"));
                    bundle.putString("offerImageUrl", data.get("offerImageUrl"));
                    bundle.putString("offerSelected", data.get("offerSelected"));
                }
            }
        }

        if (data.containsKey("url")) {
            Log.d("PUSH", "data has PUSH_NOTIFICATION_OPEN_SCREEN");
            bundle.putString("url", data.get("url"));
        }

        if (data.containsKey("fcmId")) {
            bundle.putString("fcmId", data.get("fcmId"));
        }

        Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtras(bundle);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every call resolve to the same
        // PendingIntent, so the latest extras replace those of earlier notifications.
        // FLAG_IMMUTABLE stops other apps from changing the wrapped intent.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
