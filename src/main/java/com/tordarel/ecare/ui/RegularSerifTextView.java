/*
 * A TextView that draws with the app's regular serif typeface whichever constructor creates it.
 */
package com.tordarel.ecare.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tordarel.ecare.App;

public class RegularSerifTextView extends TextView {

    public RegularSerifTextView(Context context) {
        super(context);

        // Set after super, so it replaces any typeface applied from XML attributes or style; the
        // other constructors do the same.
        setTypeface(App.getApplication().getRegularSerifFont());
    }

    public RegularSerifTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTypeface(App.getApplication().getRegularSerifFont());
    }

    public RegularSerifTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setTypeface(App.getApplication().getRegularSerifFont());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
