/*
 * A TextView that sets the application's light typeface, from App.getApplication().getLightFont(),
 * in each of its three constructors, so the font applies whether the view is built in code or
 * inflated from XML; drawing is left to TextView.
 */
package com.tordarel.ecare.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tordarel.ecare.App;

public class LightTextView extends TextView {


    public LightTextView(Context context) {
        super(context);

        setTypeface(App.getApplication().getLightFont());
    }
    public LightTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(App.getApplication().getLightFont());
    }

    public LightTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTypeface(App.getApplication().getLightFont());
    }
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

    }
}
