/*
 * Reports pull-to-refresh progress as events rather than drawing it. The refresh library calls the
 * IRefreshStatus callbacks, and pullProgress turns the drag fraction into a swipe angle from 0 to
 * 360 degrees. Each redraw posts a Refresh event with the tag and that angle on the default
 * EventBus. A full 360 latches the refreshing state, which stops further angle updates until reset
 * clears it.
 */
package ru.syvitro.dark.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.dinuscxj.refresh.IRefreshStatus;

import org.greenrobot.eventbus.EventBus;

import ru.syvitro.dark.model.Refresh;

public class RefreshView extends View implements IRefreshStatus {
	public final static int MAX_PROGRESS = 360;
	/**
	 * Copied into every posted Refresh event so that receivers can tell which view sent it.
	 */
	private final String tag;

	private boolean mHasTriggeredRefresh;
	private float mSwipeDegrees = 0f;

	public RefreshView(Context context, AttributeSet attrs, int defStyleAttr, String tag) {
		super(context, attrs, defStyleAttr);
		this.tag = tag;
	}

	public RefreshView(Context context, String tag) {
		this(context, null, tag);
	}

	public RefreshView(Context context, AttributeSet attrs, String tag) {
		this(context, attrs, 0, tag);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The angle is truncated to an int, so 179.9 degrees is posted as 179.
		EventBus.getDefault().post(new Refresh(tag, (int) mSwipeDegrees, null, null));
	}
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void setSwipeDegrees(float degrees) {
		mSwipeDegrees = degrees;
		// Redrawing runs onDraw, which is where the event is posted, so each angle change reaches
		// subscribers on the next draw.
		postInvalidate();
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * 重置，这里是整个下拉刷新的初始状态
	 */
	@Override
	public void reset() {
		mHasTriggeredRefresh = false;
		mSwipeDegrees = 0f;
	}

	/**
	 * 准备刷新，通常是指下拉的高度刚好达到刷新的位置
	 */
	@Override
	public void pullToRefresh() {
	}

	/**
	 * 正在刷新
	 */
	@Override
	public void refreshing() {
		mHasTriggeredRefresh = true;
		mSwipeDegrees = 360f;
	}

	/**
	 * 释放刷新，下拉的高度大于刷新位置，当手指放开的时候会执行此方法
	 */
	@Override
	public void releaseToRefresh() {
	}

	/**
	 * 下拉过程中的进度回调，dragPercent表示滑动到最大距离的百分比
	 *
	 * @param dragPercent
	 */
	@Override
	public void pullProgress(float moveYDistance, float dragPercent) {
		float progress;

		if (!mHasTriggeredRefresh) {
			// 根据滑动到最大距离的百分比dragPercent计算mSwipeDegrees
			progress = Math.min(1f, dragPercent);
			setSwipeDegrees(progress * 360f);
		} else {
			progress = 0f;
		}

		// Only a clamped full pull gives exactly 360: dragPercent 1.3 clamps to 1 and triggers
		// refreshing, while 0.5 gives 180 and does not. Once triggered, progress is forced to 0,
		// so this check cannot fire again before reset.
		if (progress * 360f == 360) {
			refreshing();
		}
	}

	@Override
	public void refreshComplete() {
	}
}
