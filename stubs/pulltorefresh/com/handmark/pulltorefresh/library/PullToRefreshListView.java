// Stand-in for the pull-to-refresh library fork the app was built with (not served by any
// registry; the served 2.1.1 lacks setTopRefreshingViewHidden and scrollToTop).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/** A ListView that refreshes when the user scrolls to and stops at an end the mode allows. */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                int count = view.getCount();
                if (scrollState != SCROLL_STATE_IDLE || count == 0) {
                    return;
                }
                if (view.getLastVisiblePosition() == count - 1) {
                    onPulled(true);
                } else if (view.getFirstVisiblePosition() == 0) {
                    onPulled(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
            }
        });
        return list;
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void scrollToTop() {
        getRefreshableView().setSelection(0);
    }
}
