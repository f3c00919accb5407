/*
 * Turns a held touch into repeated performClick calls: one on press, the first repeat 400 ms
 * later, and more until the touch is lifted or cancelled.
 */
package com.telnonex.dashboard.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An image button that clicks once when pressed and again every 100 ms while it is held.
 */
public class AutoRepeatImageView extends ImageView {
	private static final int REPEAT_DELAY = 400;
	private static final int REPEAT_INTERVAL = 100;

	private final Runnable mRepeat = new Runnable() {
		@Override
		public void run() {
			performClick();
			// Each run reposts itself, so repeats go on until the up or cancel case removes the
			// callback.
			postDelayed(this, REPEAT_INTERVAL);
		}
	};

	public AutoRepeatImageView(Context context) {
		super(context);
	}

	public AutoRepeatImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled view does not consume the touch and never clicks.
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				setPressed(true);
				performClick();
				postDelayed(mRepeat, REPEAT_DELAY);
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				setPressed(false);
				removeCallbacks(mRepeat);
				return true;
			default:
				// Moves and other actions are consumed without stopping the repeat; only up or
				// cancel stops it.
				return true;
		}
	}
}
