/*
 * Builds the timelapse dialog: two StepRow objects hold the interval in milliseconds and the frame
 * count, and a seek bar holds the frame rate. Every change calls updateDisplay, which rewrites all
 * five labels from these three values. Start values come from the device preferences, with
 * defaults of 5000 ms, 100 frames and 25 fps. Start asks the device to begin; the values are saved
 * and the dialog closes only when the device accepts.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.helper.DslrHelper;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

/**
 * Sets up a timelapse: the interval and the frame count (each a row with -, + and a step), the
 * frame rate of the movie; shows how long the capture takes and how long the movie runs, and
 * starts the device's timelapse. The values are kept in the preferences.
 */
public class TimelapseDialog extends DslrFragmentBase {
	private static final String TAG = "TimelapseDialog";

	private TextView mTxtCaptureDuration;
	private TextView mTxtMovieLength;
	private TextView mTxtFrameRate;
	private StepRow mInterval;
	private StepRow mFrameCount;
	/**
	 * Frames per second, kept as the seek bar progress plus one.
	 */
	private int mFrameRate;

	/** A value changed by its row's - and + buttons; the step button goes through the steps. */
	private class StepRow implements View.OnClickListener {
		private final TextView mText;
		private final Button mIncrement;
		private final long[] mSteps;
		private final String[] mStepNames;
		private final long mMin;
		/**
		 * Index into mSteps and mStepNames; both + and - use the step currently selected.
		 */
		private int mStep = 0;
		private long mValue;

		StepRow(TextView text, long value, long min, long[] steps, String[] stepNames) {
			mText = text;
			mValue = value;
			mMin = min;
			mSteps = steps;
			mStepNames = stepNames;
			// The text view's parent is taken as the row, so each row's minus, plus and step
			// buttons must sit in that same parent for findViewById to find that row's own
			// buttons.
			View row = (View) text.getParent();
			row.findViewById(R.id.time_minus).setOnClickListener(this);
			row.findViewById(R.id.time_plus).setOnClickListener(this);
			mIncrement = (Button) row.findViewById(R.id.time_increment);
			mIncrement.setOnClickListener(this);
			mIncrement.setText(mStepNames[0]);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.time_minus:
					// Minus stops at mMin: an interval of 5000 ms with the 10 s step becomes 1000,
					// not -5000. Plus has no upper bound.
					mValue = Math.max(mMin, mValue - mSteps[mStep]);
					break;
				case R.id.time_plus:
					mValue += mSteps[mStep];
					break;
				case R.id.time_increment:
					// Cycles through the steps and wraps; for the interval that is 1 s, 10 s, 1
					// min, 10 min, then 1 s again.
					mStep = (mStep + 1) % mSteps.length;
					mIncrement.setText(mStepNames[mStep]);
					break;
			}
			// Calls the dialog's updateDisplay, so every label reflects the new value.
			updateDisplay();
		}
	}

	private static String formatTime(long ms) {
		// Milliseconds are truncated to whole seconds and hours are not wrapped: 500000 ms gives
		// 00:08:20 and 90061000 ms gives 25:01:01.
		long s = ms / 1000;
		return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_timelapse, null);
		SharedPreferences prefs = mPtpDevice.getPreferences().getPreferences();
		mTxtCaptureDuration = (TextView) view.findViewById(R.id.txtcaptureduration);
		mTxtMovieLength = (TextView) view.findViewById(R.id.txtmovielength);
		mTxtFrameRate = (TextView) view.findViewById(R.id.txtframerate);
		// Minus keeps the interval at 1000 ms or more, but the frame count can reach 0, which
		// startTimelapse reports as an error.
		mInterval = new StepRow((TextView) view.findViewById(R.id.txtinterval),
				prefs.getLong("timelapse_interval", 5000), 1000,
				new long[] { 1000, 10000, 60000, 600000 }, new String[] { "1 s", "10 s", "1 min", "10 min" });
		mFrameCount = new StepRow((TextView) view.findViewById(R.id.txtframecount),
				prefs.getInt("timelapse_frames", 100), 0,
				new long[] { 1, 10, 100 }, new String[] { "1", "10", "100" });
		mFrameRate = prefs.getInt("timelapse_fps", 25);
		SeekBar frameRate = (SeekBar) view.findViewById(R.id.timelapse_framerate);
		// The bar holds fps - 1, so 25 fps is progress 24.
		frameRate.setProgress(mFrameRate - 1);
		frameRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				mFrameRate = progress + 1;
				updateDisplay();
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		view.findViewById(R.id.timelapse_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startTimelapse();
			}
		});
		updateDisplay();

		CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
		customBuilder.setTitle("Timelapse").setContentView(view);
		return customBuilder.create();
	}

	private void updateDisplay() {
		mInterval.mText.setText("Interval: " + formatTime(mInterval.mValue));
		mFrameCount.mText.setText("Frames: " + mFrameCount.mValue);
		mTxtFrameRate.setText("Frame rate: " + mFrameRate + " fps");
		// Interval times frames: 5000 ms and 100 frames give 00:08:20.
		mTxtCaptureDuration.setText("Capture duration: " + formatTime(mInterval.mValue * mFrameCount.mValue));
		// Frames divided by fps, in ms: 100 frames at 25 fps give 4000 ms, shown as 00:00:04.
		mTxtMovieLength.setText("Movie length: " + formatTime(mFrameCount.mValue * 1000 / mFrameRate));
	}

	/** The device refuses no frames and a second timelapse; otherwise the dialog closes. */
	private void startTimelapse() {
		// Narrowed to int for the device call and the preferences.
		int frames = (int) mFrameCount.mValue;
		if (!mPtpDevice.startTimelapse(mInterval.mValue, frames)) {
			// A refusal with fewer than one frame is reported as too few frames, and any other
			// refusal as a timelapse that is already running.
			DslrHelper.displayWarning(getActivity(), "Timelapse",
					frames < 1 ? "Set at least one frame." : "A timelapse is running already.");
			return;
		}
		Log.d(TAG, "Timelapse of " + frames + " frames every " + mInterval.mValue + " ms");
		// Saved only after the device accepts, so a refused start leaves the stored values as they
		// were.
		mPtpDevice.getPreferences().getPreferences().edit().putLong("timelapse_interval", mInterval.mValue)
				.putInt("timelapse_frames", frames).putInt("timelapse_fps", mFrameRate).apply();
		dismiss();
	}

	@Override
	protected void onPtpServiceEvent(PtpServiceEvent event, Object data) {
	}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent event, Object data) {
	}

	@Override
	protected void onPtpPropertyChanged(PtpProperty property) {
	}

	@Override
	public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean handleKeyDownEvent(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean handleKeyLongPressEvent(int keyCode, KeyEvent event) {
		return false;
	}
}
