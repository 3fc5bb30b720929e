/*
 * Handles incoming push messages and token refreshes for the app. Pushes recognised as Marketing
 * Cloud messages are handed to that SDK; any other push that carries a notification payload is
 * shown as a local notification, with a picture downloaded from the "picture" data entry when one
 * is given. A refreshed token is given to the Marketing Cloud SDK and then passed to
 * sendRegistrationToServer.
 */
package com.tordarel.ecare.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.salesforce.marketingcloud.MarketingCloudSdk;
import com.salesforce.marketingcloud.messages.push.PushMessageManager;
import com.tordarel.ecare.R;
import com.tordarel.ecare.util.NotificationUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

public class EcareFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Data key whose value, when present and not empty, is fetched as a URL and shown as the big
     * picture.
     */
    public static final String FCM_PARAM = "picture";
    private static final String CHANNEL_NAME = "FCM";
    private static final String CHANNEL_DESC = "Firebase Cloud Messaging";

    /**
     * Counts notifications posted by this service instance and is shown as the notification
     * number; setNumber pre-increments it, so the first notification shows 1 and the third shows
     * 3, and it starts again at zero when the service object is recreated.
     */
    private int numMessages = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("Salesforce", "push onMessageReceived: FIREBASE SERVIXE");

        if (PushMessageManager.isMarketingCloudPush(remoteMessage)) {
            Log.d("Salesforce", "push onMessageReceived: isMarketingCloudPush");

            // The lambda hands the message over once the SDK instance is available, so handling
            // can happen after this method returns.
            MarketingCloudSdk.requestSdk(sdk -> {
                // handle the push message
                sdk.getPushMessageManager().handleMessage(remoteMessage);
            });

        } else {

            Log.d("Salesforce", "push onMessageReceived: NOT SALESDOECW OTHER MESSAGE");

            // Not an SFMC message, handle it here.
            // Check if message contains a notification payload.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            Map<String, String> data = remoteMessage.getData();

            Log.d("FROM", "push " + remoteMessage.getFrom());

            // A message with only a data payload and no notification part is not shown by this
            // branch.
            if (notification != null) {
                sendNotification(notification, data);
            }
        }
    }

    @Override
    public void onNewToken(String refreshedToken) {
        Log.d("Firebase", "push Refreshed token: " + refreshedToken);
        Log.d("Salesforce", "push Firebase Refreshed token: " + refreshedToken);

        MarketingCloudSdk.requestSdk(sdk -> sdk.getPushMessageManager().setPushToken(refreshedToken));
        sendRegistrationToServer(refreshedToken);
    }

    private void sendRegistrationToServer(String token) {
    }

    private void sendNotification(RemoteMessage.Notification notification, Map<String, String> data) {
        Log.d("PUSH", "push Salesforce data " + data);

        // The data map, title and body are passed to NotificationUtil to build the intent fired
        // when the notification is tapped.
        PendingIntent pendingIntent = NotificationUtil.createPendingIntentFromData(this,
                data, notification.getTitle(), notification.getBody());

        // The channel id is the app_name string, the same id used for the channel created below on
        // Android O and later, so the two must stay in step.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.app_name))
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pendingIntent)
                .setContentInfo("Hello")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
                .setColor(getResources().getColor(R.color.lava_red))
                .setLights(getResources().getColor(R.color.lava_red), 1000, 300)
                .setDefaults(NotificationCompat.DEFAULT_VIBRATE)
                .setNumber(++numMessages)
                .setSmallIcon(R.drawable.ic_support);
        try {
            String picture = data.get(FCM_PARAM);

            Log.d("PUSH", "push notification big pic picture " + picture);

            // A missing or empty picture value skips the download and leaves the default style.
            if (picture != null && !"".equals(picture)) {
                URL url = new URL(picture);

                Log.d("PUSH", "push notification url created ");

                // Wrapping the connection lets Firebase Performance record this request; the cast
                // keeps the plain URLConnection type for the code below.
                URLConnection connection = (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                Bitmap bigPicture;
                // try-with-resources closes the stream, and the finally block then disconnects an
                // HTTP connection, even when decoding throws.
                try (InputStream in = connection.getInputStream()) {
                    bigPicture = BitmapFactory.decodeStream(in);
                } finally {
                    if (connection instanceof HttpURLConnection) {
                        ((HttpURLConnection) connection).disconnect();
                    }
                }

                Log.d("PUSH", "push notification bitmap created ");

                notificationBuilder.setStyle(
                        new NotificationCompat.BigPictureStyle()
                                .bigPicture(bigPicture)
                                .setSummaryText(notification.getBody()));
                Log.d("PUSH", "push notification notificationBuilder.setStyle ");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists is allowed and does not reset settings
            // the user changed, so this runs for every notification.
            NotificationChannel channel = new NotificationChannel(getString(R.string.app_name),
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(CHANNEL_DESC);
            channel.setShowBadge(true);
            channel.canShowBadge();
            channel.enableLights(true);
            channel.setLightColor(getResources().getColor(R.color.lava_red));
            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});
            Log.d("PUSH", "push notification createNotificationChannel ");
            notificationManager.createNotificationChannel(channel);
        }

        Log.d("PUSH", "push notification was pushed ");
        // Notification id 0 is reused, so each new push replaces the one on screen instead of
        // adding another; only the number from numMessages grows.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
