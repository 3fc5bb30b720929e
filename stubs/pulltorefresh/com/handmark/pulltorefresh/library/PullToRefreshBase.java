// Stand-in for the pull-to-refresh library fork the app was built with (not served by any
// registry; the served 2.1.1 lacks setTopRefreshingViewHidden and scrollToTop).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout of a loading row, the refreshable view and another loading row. Refreshing
 * shows the row of the mode's end and calls the listener afterwards; onRefreshComplete hides it again.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout implements ILoadingLayout {

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    private final T mRefreshableView;
    private final TextView mHeader;
    private final TextView mFooter;
    private Mode mMode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> mListener;
    private boolean mRefreshing;
    private CharSequence mPullLabel = "";
    private CharSequence mRefreshingLabel = "";

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mHeader = new TextView(context);
        mFooter = new TextView(context);
        mRefreshableView = createRefreshableView(context, attrs);
        addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        addView(mFooter, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mHeader.setVisibility(GONE);
        mFooter.setVisibility(GONE);
    }

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public T getRefreshableView() {
        return mRefreshableView;
    }

    public void setMode(Mode mode) {
        mMode = mode;
    }

    public Mode getMode() {
        return mMode;
    }

    public void setOnRefreshListener(OnRefreshListener<T> listener) {
        mListener = listener;
    }

    public ILoadingLayout getLoadingLayoutProxy() {
        return this;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /** A pull from an end the mode allows: refreshes as a full pull would. */
    protected void onPulled(boolean fromEnd) {
        boolean allowed = mMode == Mode.BOTH || mMode == (fromEnd ? Mode.PULL_FROM_END : Mode.PULL_FROM_START);
        if (allowed && !mRefreshing) {
            setRefreshing();
        }
    }

    public void setRefreshing() {
        mRefreshing = true;
        TextView row = mMode == Mode.PULL_FROM_END ? mFooter : mHeader;
        row.setText(mRefreshingLabel);
        row.setVisibility(VISIBLE);
        if (mListener != null) {
            post(() -> mListener.onRefresh(this)); // the library calls it once its scroll ends
        }
    }

    public void onRefreshComplete() {
        mRefreshing = false;
        mHeader.setVisibility(GONE);
        mFooter.setVisibility(GONE);
        mHeader.setText(mPullLabel);
        mFooter.setText(mPullLabel);
    }

    public void setTopRefreshingViewHidden() {
        mHeader.setVisibility(GONE);
    }

    @Override
    public void setPullLabel(CharSequence pullLabel) {
        mPullLabel = pullLabel;
    }

    @Override
    public void setReleaseLabel(CharSequence releaseLabel) {
        // no drag here, so the release text is never shown
    }

    @Override
    public void setRefreshingLabel(CharSequence refreshingLabel) {
        mRefreshingLabel = refreshingLabel;
    }
}
