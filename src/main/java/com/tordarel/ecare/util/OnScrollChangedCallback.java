/*
 * Callback through which a listener receives a ViewGroup's new scroll offsets.
 */
package com.tordarel.ecare.util;

import android.view.ViewGroup;

public interface OnScrollChangedCallback {
    void onScrollListener(ViewGroup v, int scrollX, int scrollY);
}
