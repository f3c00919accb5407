/*
 * Builds a Dialog from the time_picker layout with five NumberPickers whose ranges and start
 * values come from the TimeSpan passed in. In 12 hour mode the hour picker shows 1..12 and a
 * visible AM/PM picker carries the half of the day; in 24 hour mode that picker is hidden. Set
 * converts the hour back to 0..23, passes the four values to the listener and dismisses the
 * dialog.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.TimeSpan;

/**
 * Picks a time of hours, minutes, seconds and milliseconds (e.g. a bulb duration); Set reports it.
 * Without 24 hour mode the hours go 1..12 with AM/PM.
 */
public class TimePickerDialog extends Dialog {
	private static final String TAG = "TimePickerDialog";

	public interface OnTimeSetListener {
		void onTimeSet(int hourOfDay, int minute, int second, int milliseconds);
	}

	private final NumberPicker mHour, mMinute, mSecond, mMillisecond, mAmPm;

	public TimePickerDialog(Context context, String title, TimeSpan init, final boolean is24Hour, final OnTimeSetListener listener) {
		super(context, R.style.Dialog);
		setContentView(R.layout.time_picker);
		((TextView) findViewById(R.id.picker_text)).setText(title);
		// Hours above 23 are capped, so a span of 30 hours starts at 23.
		int hours = Math.min(init.getHours(), 23);
		// In 12 hour mode, (hours + 11) % 12 + 1 maps 0 to 12, 13 to 1 and 12 to 12; the AM/PM
		// picker below gets PM from 12 on.
		mHour = initPicker(R.id.picker_hour, is24Hour ? 0 : 1, is24Hour ? 23 : 12, is24Hour ? hours : (hours + 11) % 12 + 1);
		mMinute = initPicker(R.id.picker_minute, 0, 59, init.getMinutes());
		mSecond = initPicker(R.id.picker_second, 0, 59, init.getSeconds());
		mMillisecond = initPicker(R.id.picker_milisecond, 0, 999, init.getMilliseconds());
		mAmPm = initPicker(R.id.picker_am_pm, 0, 1, hours >= 12 ? 1 : 0);
		mAmPm.setDisplayedValues(new String[] { "AM", "PM" });
		findViewById(R.id.picker_am_pm_layout).setVisibility(is24Hour ? View.GONE : View.VISIBLE);
		findViewById(R.id.positiveButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int hour = mHour.getValue();
				if (!is24Hour)
					hour = hour % 12 + (mAmPm.getValue() == 1 ? 12 : 0);
				Log.d(TAG, String.format("Time set: %02d:%02d:%02d.%03d", hour, mMinute.getValue(), mSecond.getValue(), mMillisecond.getValue()));
				// listener is called without a null check, so callers must pass one.
				listener.onTimeSet(hour, mMinute.getValue(), mSecond.getValue(), mMillisecond.getValue());
				dismiss();
			}
		});
	}

	private NumberPicker initPicker(int id, int min, int max, int value) {
		NumberPicker picker = (NumberPicker) findViewById(id);
		picker.setMinValue(min);
		picker.setMaxValue(max);
		picker.setValue(value);
		return picker;
	}
}
