/*
 * A TextView that takes the app-wide bold typeface from the App singleton in each of its three
 * constructors, so the font applies whether the view is built in code or inflated from layout XML,
 * with or without a default style attribute.
 */
package com.tordarel.ecare.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tordarel.ecare.App;

public class BoldTextView extends TextView {
    public BoldTextView(Context context) {
        super(context);
        setTypeface(App.getApplication().getBoldFont());
    }

    public BoldTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(App.getApplication().getBoldFont());
    }

    public BoldTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(App.getApplication().getBoldFont());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
