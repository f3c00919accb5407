/*
 * Draws an exposure reading as seven ticks from -3 to +3 EV and a bar from the centre tick to the
 * reading; processValue stores the reading and asks for a redraw.
 */
package com.telnonex.dashboard.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The camera's exposure meter: a scale from -3 to +3 EV with a bar from 0 to the reading.
 */
public class ExposureIndicatorDisplay extends View {
	private static final float RANGE = 3f;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float mValue = 0;

	public ExposureIndicatorDisplay(Context context) {
		super(context);
	}

	public ExposureIndicatorDisplay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The reading in EV. */
	public void processValue(float ev) {
		mValue = ev;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		float centre = w / 2;
		mPaint.setColor(Color.WHITE);
		for (int ev = -3; ev <= 3; ev++) {
			// Ticks are spread over w - 4 pixels around the centre; for w = 204, EV +3 lands at
			// 102 + 3 * 200 / 6 = 202.
			float x = centre + ev * (w - 4) / (2 * RANGE);
			// The zero tick runs the full height and the others only the lower half.
			canvas.drawRect(x - 1, ev == 0 ? 0 : h / 2, x + 1, h, mPaint);
		}
		// Readings beyond ±3 are clamped so the bar stays on the scale.
		float value = Math.max(-RANGE, Math.min(RANGE, mValue));
		mPaint.setColor(value == 0 ? Color.GREEN : Color.rgb(255, 128, 0));
		float end = centre + value * (w - 4) / (2 * RANGE);
		// min and max let the bar grow left for negative readings, and the +1 keeps a zero reading
		// visible as a one pixel bar.
		canvas.drawRect(Math.min(centre, end), h / 4, Math.max(centre, end) + 1, h * 3 / 4, mPaint);
	}
}
