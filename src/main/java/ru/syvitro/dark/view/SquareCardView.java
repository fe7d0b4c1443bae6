/*
 * Card that forces its content box to the width-to-height ratio in mRatio. onMeasure lets CardView
 * measure first, then shrinks whichever padded-off side is too long for the ratio. It measures
 * again with both sizes exact.
 */
package ru.syvitro.dark.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.cardview.widget.CardView;

public class SquareCardView extends CardView {
	/**
	 * Content width divided by content height; at 1 the card is square.
	 */
	private float mRatio = 1f;

	public SquareCardView(Context context) {
		super(context);
	}

	public SquareCardView(final Context context, AttributeSet attrs) {
		super(context, attrs);

		extractAttrs(context, attrs);
	}

	public SquareCardView(final Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		extractAttrs(context, attrs);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int originalWidth = getMeasuredWidth();
		final int originalHeight = getMeasuredHeight();
		final int originalWidthNoPadding = originalWidth - getPaddingLeft() - getPaddingRight();
		final float heightNoPadding = originalHeight - getPaddingTop() - getPaddingBottom();
		final int calculatedHeight = (int) (heightNoPadding * mRatio);
		final int calculatedWidth = (int) (originalWidthNoPadding / mRatio);
		int measuredWidth;
		int measuredHeight;
		// With a 300x200 result and 10 padding per side, the content is 280x180. Since 280 exceeds
		// 180, the width becomes 180 + 20 = 200, giving 200x200.
		if (originalWidthNoPadding > calculatedHeight) {
			measuredWidth = calculatedHeight + getPaddingLeft() + getPaddingRight();
			measuredHeight = originalHeight;
		} else {
			measuredWidth = originalWidth;
			measuredHeight = calculatedWidth + getPaddingTop() + getPaddingBottom();
		}
		// The second pass with EXACTLY specs makes CardView lay out its children at the corrected
		// size rather than at the first pass's size.
		super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
	}

	private void extractAttrs(final Context context, final AttributeSet attrs) {
	}
}
