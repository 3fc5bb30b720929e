/*
 * Receives the joined text of an incoming SMS from SmsReceiver.
 */
package com.tordarel.ecare.receivesms;

public interface OnSmsReceiveCallback {

    void onSmsReceiveListener(String message);
}
