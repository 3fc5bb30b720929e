/*
 * A ListView that reports each overscroll to one registered listener, passing on no scroll values;
 * a listener must be set before the list can overscroll.
 */
package com.tordarel.ecare.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class OverscrollListView extends ListView {

    public interface OverscrollListener {
        void onOverscrolled();
    }

    private OverscrollListener mListener;

    public OverscrollListView(Context context) {
        super(context);
    }

    public OverscrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OverscrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOverscrollListener(OverscrollListener listener) {
        mListener = listener;
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        // super is not called, so only the listener handles this event.
        mListener.onOverscrolled();
    }
}
