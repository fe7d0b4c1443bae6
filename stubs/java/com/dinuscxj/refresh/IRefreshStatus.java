package com.dinuscxj.refresh;

/**
 * Local replacement for the pull-to-refresh library's status callbacks (the library is not served
 * by any registry here). RecyclerRefreshLayout drives the refresh view through these.
 */
public interface IRefreshStatus {
    void reset();

    void refreshing();

    void refreshComplete();

    void pullToRefresh();

    void releaseToRefresh();

    void pullProgress(float pullDistance, float pullProgress);
}
