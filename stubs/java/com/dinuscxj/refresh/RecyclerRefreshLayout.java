/*
 * A FrameLayout that takes over downward drags beyond the touch slop, starting while its first
 * non-refresh child cannot scroll up. It reports the pull to the refresh view as a distance and as
 * a fraction of 72 dp. Lifting at 72 dp or more sets refreshing and calls the listener, while a
 * shorter release hides the view again. setRefreshing(false) hides the view and resets its status.
 */
package com.dinuscxj.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Local replacement for the pull-to-refresh layout library (not served by any registry here),
 * with only the members the app calls. Pulling the list down while it is at its top reports the
 * pull to the refresh view; releasing past the trigger distance starts a refresh and calls the
 * listener. setRefreshing(false) ends it.
 */
public class RecyclerRefreshLayout extends FrameLayout {

    public enum RefreshStyle { NORMAL, PINNED, FLOAT }

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final int touchSlop;
    private final float triggerDistance;
    private View refreshView;
    private IRefreshStatus refreshStatus;
    private OnRefreshListener listener;
    private RefreshStyle refreshStyle = RefreshStyle.NORMAL;
    private boolean refreshing;
    private boolean dragging;
    private float downY;
    private float pull;

    public RecyclerRefreshLayout(Context context) {
        this(context, null);
    }

    public RecyclerRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 72 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshStyle(RefreshStyle refreshStyle) {
        this.refreshStyle = refreshStyle;
    }

    public void setRefreshView(View view, ViewGroup.LayoutParams params) {
        if (refreshView != null) removeView(refreshView);
        refreshView = view;
        refreshStatus = view instanceof IRefreshStatus ? (IRefreshStatus) view : null;
        addView(view, new LayoutParams(params.width, params.height, android.view.Gravity.CENTER_HORIZONTAL));
        view.setVisibility(GONE);
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        if (this.refreshing == refreshing) return;
        this.refreshing = refreshing;
        if (refreshView != null) refreshView.setVisibility(refreshing ? VISIBLE : GONE);
        if (refreshStatus != null) {
            if (refreshing) {
                refreshStatus.refreshing();
            } else {
                refreshStatus.refreshComplete();
                refreshStatus.reset();
            }
        }
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) != refreshView) return getChildAt(i);
        }
        return null;
    }

    private boolean targetAtTop() {
        View target = target();
        return target == null || !target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || refreshing || !targetAtTop()) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getY() - downY > touchSlop) dragging = true;
                break;
            default:
                dragging = false;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                pull = Math.max(0, ev.getY() - downY);
                if (refreshView != null && pull > 0) refreshView.setVisibility(VISIBLE);
                if (refreshStatus != null) {
                    refreshStatus.pullProgress(pull, pull / triggerDistance);
                    if (pull >= triggerDistance) refreshStatus.releaseToRefresh();
                    else refreshStatus.pullToRefresh();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (pull >= triggerDistance && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    setRefreshing(true);
                    if (listener != null) listener.onRefresh();
                } else if (!refreshing) {
                    if (refreshView != null) refreshView.setVisibility(GONE);
                    if (refreshStatus != null) refreshStatus.reset();
                }
                pull = 0;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
