package com.mivovik.islamicringtonemp3offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself from its drawable's aspect ratio, optionally capped by a fraction of
 * a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
		
	// Whether the width follows the drawable's aspect ratio
	private final boolean adjustWidth;
	// Whether the height follows the drawable's aspect ratio
	private final boolean adjustHeight;
	// The resource id of the parent whose max width/height we should respect.
	private final int parentId;
	// The proportion of the parent's width that this should be.
	private final double widthRatio;
	// The proportion of the parent's height that this should be.
	private final double heightRatio;
	
	public AspectRatioImageView(final Context context,
			final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		// Custom attrs
		final TypedArray array = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 1 sets adjustWidth and bit 2 sets adjustHeight, so 3 sets both and 0 leaves
		// measuring to ImageView.
		final int adjustMode = array.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		this.adjustWidth = (adjustMode & 1) == 1;
		this.adjustHeight = (adjustMode & 2) == 2;
		// -1 means no ancestor cap. Both ratios default to 1, and the cap is only looked up when
		// one of them differs from 1.
		this.parentId = array.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		this.widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		this.heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		array.recycle();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		final int paddingX = getPaddingLeft() + getPaddingRight();
		final int paddingY = getPaddingTop() + getPaddingBottom();

		// Spec size minus padding; large padding can make this negative. An unspecified side, as
		// in a scrolling container, is limited only by an ancestor's cap.
		double maxAvailableWidth = widthMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
				: (double) widthSize - paddingX;
		double maxAvailableHeight = heightMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY
				: (double) heightSize - paddingY;

		// Walk up the view ancestors looking for the parent to respect
		if (this.parentId != -1
				&& (this.widthRatio != 1.0 || this.heightRatio != 1.0))
			for (View view = getParent() instanceof View ? (View) getParent()
					: null; view != null; view = view.getParent() instanceof View
					? (View) view.getParent() : null)
				if (view.getId() == this.parentId) {
					final ViewGroup.LayoutParams parentParams = view.getLayoutParams();
					if (parentParams != null) {
						final double maxParentWidth, maxParentHeight;
						// A fixed layout size wins. MATCH_PARENT and WRAP_CONTENT are negative, so
						// they fall back to the ancestor's last measured size. Example: width 400,
						// ratio 0.5, padding 20 gives a cap of 180.
						if (parentParams.width > 0)
							maxParentWidth = parentParams.width * this.widthRatio - paddingX;
						else
							maxParentWidth = view.getMeasuredWidth() * this.widthRatio - paddingX;
						if (parentParams.height > 0)
							maxParentHeight = parentParams.height * this.heightRatio - paddingY;
						else
							maxParentHeight = view.getMeasuredHeight() * this.heightRatio - paddingY;
						// The cap can only shrink the available size. A cap of zero or less, as
						// from an ancestor not yet measured, is ignored.
						if (maxParentWidth > 0
								&& maxAvailableWidth > maxParentWidth)
							maxAvailableWidth = maxParentWidth;
						if (maxParentHeight > 0
								&& maxAvailableHeight > maxParentHeight)
							maxAvailableHeight = maxParentHeight;

					}
					// Stop at the first ancestor with the id, even when its layout params are
					// null.
					break;
				}
		final Drawable d = getDrawable();
		if (d != null) {
			// Parent determines size but we select size based on aspect ratio
			if (this.adjustWidth && this.adjustHeight) {
				// Width and height
				double intrinsicDrawableWidth = d.getIntrinsicWidth();
				double intrinsicDrawableHeight = d.getIntrinsicHeight();
				// Drawables without an intrinsic size report -1 and fall through to default
				// measuring.
				if (intrinsicDrawableWidth > 0.0
						&& intrinsicDrawableHeight > 0.0) {
					// Work out the scale ratio
					final double scaleX = Math.abs(maxAvailableWidth
							/ intrinsicDrawableWidth);
					final double scaleY = Math.abs(maxAvailableHeight
							/ intrinsicDrawableHeight);
					// The smaller scale keeps the image inside both limits. Example: a 200x100
					// drawable in 300x300 gives scales 1.5 and 3, so it uses 1.5 and sizes to
					// 300x150 plus padding.
					// With neither side limited, the drawable keeps its own size.
					final double scaleToUse = Double.isInfinite(Math.min(scaleX, scaleY)) ? 1.0
							: Math.min(scaleX, scaleY);
					// Work out the desired size
					final int finalWidth = (int) ((intrinsicDrawableWidth
							* scaleToUse) + .5) + paddingX;
					final int finalHeight = (int) ((intrinsicDrawableHeight
							* scaleToUse) + .5) + paddingY;
					// Define the spec's width and height
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(finalWidth,
							MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(finalHeight,
							MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else
					// Take initial
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);

			} else if (this.adjustWidth) {
				double intrinsicDrawableWidth = d.getIntrinsicWidth();
				if (intrinsicDrawableWidth > 0.0) {
					// Work out the desired height. ImageView gives an unlimited width the
					// drawable's own.
					final int finalHeight = (int) ((Double.isInfinite(maxAvailableWidth)
							? intrinsicDrawableWidth : maxAvailableWidth)
							* d.getIntrinsicHeight() / intrinsicDrawableWidth + .5)
							+ paddingY;
					// Define the spec's height
					final int heightSpec = MeasureSpec.makeMeasureSpec(
							finalHeight, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightSpec);
				} else
					// Take initial
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			} else if (this.adjustHeight) {
				double intrinsicDrawableHeight = d.getIntrinsicHeight();
				if (intrinsicDrawableHeight > 0.0) {
					// Work out the desired width. ImageView gives an unlimited height the
					// drawable's own.
					final int finalWidth = (int) (d.getIntrinsicWidth()
							* (Double.isInfinite(maxAvailableHeight) ? intrinsicDrawableHeight
							: maxAvailableHeight) / intrinsicDrawableHeight + .5)
							+ paddingX;
					// Define the spec's width
					final int widthSpec = MeasureSpec.makeMeasureSpec(
							finalWidth, MeasureSpec.EXACTLY);
					super.onMeasure(widthSpec, heightMeasureSpec);
				} else
					// Take initial
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			// Take initial
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else
			// Take initial
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
