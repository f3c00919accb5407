/*
 * Keeps the device's last 100 audio levels in a ring buffer and draws them oldest first as bars
 * against the cut-off line. A self-reposting poll fills the buffer from the time the view is
 * attached until it is detached. The cut-off is read from the device when one is set, and it is
 * written back to the device on every setCutoffDb call, including calls made by touch. The XML
 * attributes sampleRate and cutoffDb set the poll rate and the starting cut-off.
 */
package com.telnonex.dashboard.helper;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;

import java.util.Arrays;

/**
 * The sound level history of the device's audio shooting (polled sampleRate times a second while
 * shown), from -90 dB at the bottom to 0 dB at the top, with the cut-off as a red line. Touching
 * or dragging sets the cut-off.
 */
public class AnalyzeView extends View {
	private static final double MIN_DB = -90;
	private static final int HISTORY = 100;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Levels in dB all start at -90, so an empty history draws bars of zero height.
	 */
	private final double[] mLevels = new double[HISTORY];
	/**
	 * The slot the next level is written to, which is also the slot of the oldest level.
	 */
	private int mNext = 0;
	private int mSampleRate = 10;
	private double mCutoffDb = -20;
	private PtpDeviceBase mPtpDevice = null;

	private final Runnable mPoll = new Runnable() {
		@Override
		public void run() {
			if (mPtpDevice != null) {
				mLevels[mNext] = mPtpDevice.getAudioLevel();
				mNext = (mNext + 1) % HISTORY;
				invalidate();
			}
			// Reposts itself even without a device, so polling resumes once a device is set; 10
			// samples a second gives a delay of 1000 / 10 = 100 ms.
			postDelayed(this, 1000 / mSampleRate);
		}
	};

	public AnalyzeView(Context context) {
		this(context, null);
	}

	public AnalyzeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Arrays.fill(mLevels, MIN_DB);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AnalyzeView);
		// At least 1, so the delay of 1000 / mSampleRate never divides by zero.
		mSampleRate = Math.max(1, a.getInt(R.styleable.AnalyzeView_sampleRate, mSampleRate));
		// The cut-off attribute is read as an integer, so the default of -20 is passed in as an
		// int.
		mCutoffDb = a.getInt(R.styleable.AnalyzeView_cutoffDb, (int) mCutoffDb);
		a.recycle();
	}

	/** The device whose level is shown; the view takes its cut-off. */
	public void setPtpDevice(PtpDeviceBase device) {
		mPtpDevice = device;
		if (device != null)
			mCutoffDb = device.getAudioCutoffDb();
		invalidate();
	}

	public double getCutoffDb() {
		return mCutoffDb;
	}

	/** Sets the cut-off (kept between -90 and 0 dB) here and on the device. */
	public void setCutoffDb(double db) {
		// Clamped to -90..0: -120 becomes -90, and 5 becomes 0.
		mCutoffDb = Math.max(MIN_DB, Math.min(0, db));
		if (mPtpDevice != null)
			mPtpDevice.setAudioCutoffDb(mCutoffDb);
		invalidate();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(mPoll);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Removing the callback ends the poll's chain of reposts.
		removeCallbacks(mPoll);
		super.onDetachedFromWindow();
	}

	private float dbToY(double db) {
		// Maps 0 dB to the top and -90 dB to the bottom: on a 300-pixel view, -30 dB gives 300 *
		// -30 / -90 = 100.
		return (float) (getHeight() * db / MIN_DB);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			// The inverse of dbToY: a touch at 200 of 300 pixels sets -90 * 200 / 300 = -60 dB.
			setCutoffDb(MIN_DB * event.getY() / getHeight());
			return true;
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float w = getWidth();
		float h = getHeight();
		canvas.drawColor(Color.BLACK);
		float bar = w / HISTORY;
		for (int i = 0; i < HISTORY; i++) {
			// Starting at mNext walks the ring from oldest to newest, left to right.
			double db = mLevels[(mNext + i) % HISTORY];
			// Bars above the cut-off are yellow; the rest are green.
			mPaint.setColor(db > mCutoffDb ? Color.YELLOW : Color.GREEN);
			canvas.drawRect(i * bar, dbToY(db), (i + 1) * bar, h, mPaint);
		}
		mPaint.setColor(Color.RED);
		float y = dbToY(mCutoffDb);
		canvas.drawRect(0, y - 1, w, y + 1, mPaint);
		mPaint.setTextSize(h / 10);
		// The label sits above the line unless the line is in the top fifth, where it is drawn
		// below the line so it stays visible.
		canvas.drawText(String.format("%.0f dB", mCutoffDb), 4, y > h / 5 ? y - 4 : y + h / 10, mPaint);
	}
}
