/*
 * Callback that reports the newly selected tab menu position to a listener.
 */
package com.tordarel.ecare.util;

public interface OnTabMenuChangeCallback {
    void onChangeTabMenuListener(int selectedPosition);
}
