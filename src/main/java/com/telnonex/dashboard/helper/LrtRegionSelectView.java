package com.telnonex.dashboard.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telnonex.dashboard.imgzoom.GlImageViewer;

/**
 * Lies over the LRTimelapse picture and lets the user drag a rectangle (move it, or pull a corner)
 * that picks the histogram region. The picture is fitted as the viewer shows it after reset();
 * the region is kept in picture pixels with inclusive right and bottom.
 */
public class LrtRegionSelectView extends View {
	private static final int LEFT = 1;
	private static final int TOP = 2;
	private static final int RIGHT = 4;
	private static final int BOTTOM = 8;
	private static final int MOVE = LEFT | TOP | RIGHT | BOTTOM;
	private static final float MIN_SIZE = 8;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mHandleSize;
	private int mImageWidth = 0;
	private int mImageHeight = 0;
	private RectF mRegion = new RectF();
	private boolean mIsSelecting = false;
	private int mDrag = 0;
	private float mLastX;
	private float mLastY;

	public LrtRegionSelectView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHandleSize = 24 * getResources().getDisplayMetrics().density;
	}

	/** The picture's size and the region offered, in picture pixels. */
	public void setImageSize(int width, int height, RectF selection) {
		mImageWidth = width;
		mImageHeight = height;
		mRegion = new RectF(selection);
		invalidate();
	}

	public void toggleSelectionMode(boolean on) {
		mIsSelecting = on;
		mDrag = 0;
		invalidate();
	}

	/** The region in whole picture pixels, right and bottom inclusive. */
	public RectF getHistogramRegion() {
		return new RectF(Math.round(mRegion.left), Math.round(mRegion.top), Math.round(mRegion.right), Math.round(mRegion.bottom));
	}

	private float getScale() {
		return GlImageViewer.getFitRect(getWidth(), getHeight(), mImageWidth, mImageHeight).width() / mImageWidth;
	}

	/** The region in view pixels. */
	public RectF getSelectionRect() {
		RectF fit = GlImageViewer.getFitRect(getWidth(), getHeight(), mImageWidth, mImageHeight);
		float s = getScale();
		return new RectF(fit.left + mRegion.left * s, fit.top + mRegion.top * s,
				fit.left + (mRegion.right + 1) * s, fit.top + (mRegion.bottom + 1) * s);
	}

	/** What a touch at x, y takes hold of: a corner, the whole region or nothing. */
	private int hitTest(float x, float y) {
		RectF r = getSelectionRect();
		int result = 0;
		if (Math.abs(x - r.left) < mHandleSize)
			result |= LEFT;
		else if (Math.abs(x - r.right) < mHandleSize)
			result |= RIGHT;
		if (Math.abs(y - r.top) < mHandleSize)
			result |= TOP;
		else if (Math.abs(y - r.bottom) < mHandleSize)
			result |= BOTTOM;
		if ((result & (LEFT | RIGHT)) != 0 && (result & (TOP | BOTTOM)) != 0)
			return result;
		return r.contains(x, y) ? MOVE : 0;
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/** Drags what was taken hold of by dx, dy picture pixels, inside the picture. */
	private void drag(float dx, float dy) {
		if (mDrag == MOVE) {
			mRegion.offset(clamp(dx, -mRegion.left, mImageWidth - 1 - mRegion.right),
					clamp(dy, -mRegion.top, mImageHeight - 1 - mRegion.bottom));
		} else {
			if ((mDrag & LEFT) != 0)
				mRegion.left = clamp(mRegion.left + dx, 0, mRegion.right - MIN_SIZE);
			if ((mDrag & RIGHT) != 0)
				mRegion.right = clamp(mRegion.right + dx, mRegion.left + MIN_SIZE, mImageWidth - 1);
			if ((mDrag & TOP) != 0)
				mRegion.top = clamp(mRegion.top + dy, 0, mRegion.bottom - MIN_SIZE);
			if ((mDrag & BOTTOM) != 0)
				mRegion.bottom = clamp(mRegion.bottom + dy, mRegion.top + MIN_SIZE, mImageHeight - 1);
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!mIsSelecting || mImageWidth == 0)
			return false;
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDrag = hitTest(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDrag != 0) {
					float s = getScale();
					drag((event.getX() - mLastX) / s, (event.getY() - mLastY) / s);
				}
				break;
			default:
				mDrag = 0;
				break;
		}
		mLastX = event.getX();
		mLastY = event.getY();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!mIsSelecting || mImageWidth == 0)
			return;
		RectF r = getSelectionRect();
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0x80000000);
		canvas.drawRect(0, 0, getWidth(), r.top, mPaint);
		canvas.drawRect(0, r.bottom, getWidth(), getHeight(), mPaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, mPaint);
		canvas.drawRect(r.right, r.top, getWidth(), r.bottom, mPaint);
		mPaint.setColor(0xFF33B5E5);
		float h = mHandleSize / 4;
		for (float x : new float[] { r.left, r.right }) {
			for (float y : new float[] { r.top, r.bottom })
				canvas.drawRect(x - h, y - h, x + h, y + h, mPaint);
		}
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(h / 2);
		canvas.drawRect(r, mPaint);
	}
}
