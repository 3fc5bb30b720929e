/*
 * Collects the SMS parts delivered in one broadcast, joins their bodies in order and passes the
 * text to a single registered callback. Until registerCallback is called, or when the intent holds
 * no messages, the broadcast is ignored.
 */
package com.tordarel.ecare.receivesms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * Only one listener is kept; a later registerCallback replaces it.
     */
    OnSmsReceiveCallback callback;

    public void registerCallback(OnSmsReceiveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (callback == null || messages == null || messages.length == 0) {
            return;
        }
        // The parts of one long message arrive together and are joined in order.
        StringBuilder text = new StringBuilder();
        for (SmsMessage message : messages) {
            text.append(message.getMessageBody());
        }
        callback.onSmsReceiveListener(text.toString());
    }
}
