package com.tordarel.ecare.receivesms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsReceiver extends BroadcastReceiver {

    OnSmsReceiveCallback callback;

    /**
     * Holds one callback. A later registration replaces the earlier one.
     */
    public void registerCallback(OnSmsReceiveCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
