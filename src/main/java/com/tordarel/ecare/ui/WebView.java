/*
 * A thin subclass of the platform WebView whose four constructors only pass their arguments to the
 * matching superclass constructors, so it can stand in for it under this package name, for example
 * in layouts.
 */
package com.tordarel.ecare.ui;

import android.content.Context;
import android.util.AttributeSet;

public class WebView extends android.webkit.WebView {
    public WebView(Context context) {
        super(context);
    }

    public WebView(Context context, AttributeSet as) {
        super(context, as);
    }

    public WebView(Context context, AttributeSet as, int defStyle) {
        super(context, as, defStyle);
    }

    public WebView(Context context, AttributeSet as, int defStyle, int privateBrowsing) {
        super(context, as, defStyle, privateBrowsing);
    }
}
