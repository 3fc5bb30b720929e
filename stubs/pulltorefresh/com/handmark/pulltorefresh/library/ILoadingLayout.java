// Stand-in for the pull-to-refresh library fork the app was built with (not served by any
// registry; the served 2.1.1 lacks setTopRefreshingViewHidden and scrollToTop).
package com.handmark.pulltorefresh.library;

/** The texts the loading row shows while pulling, on release and while refreshing. */
public interface ILoadingLayout {

    void setPullLabel(CharSequence pullLabel);

    void setReleaseLabel(CharSequence releaseLabel);

    void setRefreshingLabel(CharSequence refreshingLabel);
}
