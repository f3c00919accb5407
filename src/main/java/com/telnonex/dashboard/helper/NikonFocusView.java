/*
 * Draws focus points as small squares inside a grey border, and fills in red the point whose value
 * equals the selected one. On release a touch picks the point closest to it, marks it selected and
 * passes its value to the listener. Points hold fractions of the view's size, so they are placed
 * in pixels only when drawn or hit.
 */
package com.telnonex.dashboard.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The viewfinder's focus points; the selected one is filled. A tap selects the nearest point and
 * reports its value.
 */
public class NikonFocusView extends View {
	private static final String TAG = "NikonFocusView";

	public interface NikonFocusChangedListener {
		void onFocusValueChanged(int nikonFocusValue);
	}

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ArrayList<NikonFocusPoint> mFocusPoints = new ArrayList<NikonFocusPoint>();
	/**
	 * -1 matches no point from getFocusPoints, whose values start at 0, so nothing is filled until
	 * a value is set.
	 */
	private int mSelectedValue = -1;
	private NikonFocusChangedListener mListener = null;

	public NikonFocusView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setStrokeWidth(2);
	}

	public void setNikonFocusChangedListener(NikonFocusChangedListener listener) {
		mListener = listener;
	}

	public void init(ArrayList<NikonFocusPoint> focusPoints) {
		mFocusPoints = focusPoints;
		invalidate();
	}

	public void setSelectedFocusPoint(int value) {
		mSelectedValue = value;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Taking the down is what makes the view receive the up that follows.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		// With no points the up gets the default handling.
		if (event.getAction() == MotionEvent.ACTION_UP && !mFocusPoints.isEmpty()) {
			NikonFocusPoint nearest = null;
			float best = Float.MAX_VALUE;
			for (NikonFocusPoint point : mFocusPoints) {
				// Distances are compared squared in view pixels; with strict < the first of
				// equally close points wins.
				float dx = point.mX * getWidth() - event.getX();
				float dy = point.mY * getHeight() - event.getY();
				if (dx * dx + dy * dy < best) {
					best = dx * dx + dy * dy;
					nearest = point;
				}
			}
			Log.d(TAG, "Focus point selected: " + nearest.mValue);
			setSelectedFocusPoint(nearest.mValue);
			if (mListener != null)
				mListener.onFocusValueChanged(nearest.mValue);
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		// Squares are a fifteenth of the shorter side across; a 270 pixel side gives 18 pixel
		// squares.
		float size = Math.min(w, h) / 30;
		mPaint.setColor(Color.GRAY);
		mPaint.setStyle(Paint.Style.STROKE);
		// The border is inset one pixel so its stroke stays inside the view.
		canvas.drawRect(1, 1, w - 1, h - 1, mPaint);
		for (NikonFocusPoint point : mFocusPoints) {
			boolean selected = point.mValue == mSelectedValue;
			mPaint.setColor(selected ? Color.RED : Color.WHITE);
			mPaint.setStyle(selected ? Paint.Style.FILL : Paint.Style.STROKE);
			canvas.drawRect(point.mX * w - size, point.mY * h - size, point.mX * w + size, point.mY * h + size, mPaint);
		}
	}
}
