/*
 * A TextView that takes the app-wide bold serif typeface from the App singleton in each of its
 * three constructors, so the font applies whether the view is built in code or inflated from
 * layout XML, with or without a default style attribute.
 */
package com.tordarel.ecare.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tordarel.ecare.App;

public class BoldSerifTextView extends TextView {
    public BoldSerifTextView(Context context) {
        super(context);
        setTypeface(App.getApplication().getBoldSerifFont());
    }

    public BoldSerifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(App.getApplication().getBoldSerifFont());
    }

    public BoldSerifTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(App.getApplication().getBoldSerifFont());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }
}
