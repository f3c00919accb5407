/*
 * Edits the active device's CustomBracketingHelper field by field: each control writes its field
 * as soon as it changes. showSettings pushes the helper's values back into the controls after
 * creation and after a profile load. The enable checkbox instead goes through
 * setIsCustomBracketingEnabled and follows CustomBracketingStatusChanged events. updateDisplay
 * renders the series from the under and over counts and the step. Profiles are stored as JSON
 * through ProfilesDialog, which calls back onProfileSave and onProfileLoad.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.lib.helper.CustomBracketingHelper;
import com.telnonex.dashboard.lib.helper.ProfilesHelper;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the device's custom bracketing (its CustomBracketingHelper): shutter speed or exposure
 * compensation, the EV step, how many shots under and over, autofocus first; the series is shown
 * as EV offsets, and the checkbox turns custom bracketing on or off. Profiles: "custom_bracketing".
 */
public class CustomBracketingDialog extends DslrFragmentBase implements ProfilesHelper.ProfileHelperOperation {
	private static final String TAG = "CustomBracketingDialog";
	/**
	 * Parallel to EV_STEP_NAMES: spinner position i means EV_STEPS[i].
	 */
	private static final double[] EV_STEPS = { 1.0 / 3, 0.5, 2.0 / 3, 1, 2, 3 };
	private static final String[] EV_STEP_NAMES = { "1/3 EV", "1/2 EV", "2/3 EV", "1 EV", "2 EV", "3 EV" };

	/**
	 * Its fields are written directly by the controls; no separate save call is made.
	 */
	private CustomBracketingHelper mHelper;
	private RadioButton mShutterSpeed;
	private RadioButton mExposureCompensation;
	private Spinner mEvStep;
	private SeekBar mUnderCount;
	private SeekBar mOverCount;
	private TextView mDisplay;
	private CheckBox mFocusFirst;
	private CheckBox mEnable;

	private final SeekBar.OnSeekBarChangeListener mCountListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// One listener serves both bars, and the bar decides which count it sets. It also
			// fires for setProgress called from code when the value changes, so showSettings
			// writes the counts back through it.
			if (seekBar == mUnderCount)
				mHelper.underCount = progress;
			else
				mHelper.overCount = progress;
			updateDisplay();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/** An EV offset in thirds or halves: "0", "+2/3", "-1 1/2". */
	private static String formatEv(double ev) {
		// Works in sixths so that thirds and halves both come out whole. For -1.5 that is 9
		// sixths, part 3 and whole 1, giving "-1 1/2"; for 2/3 it is 4 sixths and part 4, giving
		// "+2/3".
		int sixths = (int) Math.round(Math.abs(ev) * 6);
		if (sixths == 0)
			return "0";
		int part = sixths % 6;
		// Part 3 gives 1/2; parts 2 and 4 give 1/3 and 2/3 through part / 2.
		String fraction = part == 0 ? "" : (part == 3 ? "1/2" : (part / 2) + "/3");
		String whole = sixths >= 6 ? String.valueOf(sixths / 6) : "";
		return (ev < 0 ? "-" : "+") + whole + (!whole.isEmpty() && !fraction.isEmpty() ? " " : "") + fraction;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_custom_bracketing, null);
		// mPtpDevice must be set here; the helper is fetched once per dialog.
		mHelper = mPtpDevice.getCustomBracketingHelper();
		// The radio group is found by tag; its first child stands for shutter speed and its second
		// for exposure compensation.
		RadioGroup type = (RadioGroup) view.findViewWithTag("bkt_type");
		mShutterSpeed = (RadioButton) type.getChildAt(0);
		mExposureCompensation = (RadioButton) type.getChildAt(1);
		mEvStep = (Spinner) view.findViewById(R.id.bracketing_ev_step);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, EV_STEP_NAMES);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mEvStep.setAdapter(adapter);
		mUnderCount = (SeekBar) view.findViewById(R.id.bracketing_under_exposure_count);
		mOverCount = (SeekBar) view.findViewById(R.id.bracketing_over_exposure_count);
		mDisplay = (TextView) view.findViewById(R.id.bracketing_custom_display);
		mFocusFirst = (CheckBox) view.findViewById(R.id.bkt_focus_first);
		mEnable = (CheckBox) view.findViewById(R.id.bkt_enable_bracketing);
		// Fills the controls before the listeners below are attached, so the radio group and seek
		// bars do not write back to the helper while being set here.
		showSettings();

		type.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Only the first button is checked for; anything other than shutter speed means
				// exposure compensation.
				mHelper.isShutterSpeed = mShutterSpeed.isChecked();
			}
		});
		mEvStep.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes EV_STEPS, so the helper gets the exact step value.
				mHelper.evStep = EV_STEPS[position];
				updateDisplay();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		mUnderCount.setOnSeekBarChangeListener(mCountListener);
		mOverCount.setOnSeekBarChangeListener(mCountListener);
		mFocusFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHelper.focusFirst = mFocusFirst.isChecked();
			}
		});
		mEnable.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPtpDevice.setIsCustomBracketingEnabled(mEnable.isChecked());
			}
		});
		view.findViewById(R.id.bkt_profiles).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfilesDialog.showProfilesDialog(getFragmentManager(), mPtpDevice.getProfilesHelper(), "custom_bracketing", "Custom bracketing profiles",
						CustomBracketingDialog.this);
			}
		});

		CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
		customBuilder.setTitle("Custom bracketing").setContentView(view);
		return customBuilder.create();
	}

	/** The controls take the helper's settings. */
	private void showSettings() {
		(mHelper.isShutterSpeed ? mShutterSpeed : mExposureCompensation).setChecked(true);
		// Picks the step nearest the helper's value, so a value from a profile that is not in the
		// table still selects an entry; ties keep the earlier one. For example, 0.4 is nearest 1/3
		// (0.067 off, against 0.1 for 1/2).
		int step = 0;
		for (int i = 1; i < EV_STEPS.length; i++) {
			if (Math.abs(EV_STEPS[i] - mHelper.evStep) < Math.abs(EV_STEPS[step] - mHelper.evStep))
				step = i;
		}
		mEvStep.setSelection(step);
		// When the progress changes, setProgress calls mCountListener, which writes the count back
		// to the helper and redraws the series.
		mUnderCount.setProgress(mHelper.underCount);
		mOverCount.setProgress(mHelper.overCount);
		mFocusFirst.setChecked(mHelper.focusFirst);
		mEnable.setChecked(mPtpDevice.getIsCustomBracketingEnabled());
		updateDisplay();
	}

	/** The series as EV offsets from the current exposure, e.g. "-2/3 0 +2/3". */
	private void updateDisplay() {
		StringBuilder series = new StringBuilder();
		// Runs from -underCount to overCount with 0 included: under 1, over 2 and step 1/3 give
		// "-1/3 0 +1/3 +2/3".
		for (int i = -mHelper.underCount; i <= mHelper.overCount; i++)
			series.append(i == -mHelper.underCount ? "" : " ").append(formatEv(i * mHelper.evStep));
		mDisplay.setText(series.toString());
	}

	@Override
	public void onProfileSave(JSONObject json) {
		try {
			// Only the bracketing settings are saved; the enabled state is not part of a profile.
			json.put("isShutterSpeed", mHelper.isShutterSpeed);
			json.put("evStep", mHelper.evStep);
			json.put("underCount", mHelper.underCount);
			json.put("overCount", mHelper.overCount);
			json.put("focusFirst", mHelper.focusFirst);
		} catch (JSONException e) {
			Log.w(TAG, "Save settings: " + e.getMessage());
		}
	}

	@Override
	public void onProfileLoad(JSONObject json) {
		// Missing keys keep the helper's current values. evStep is taken as is, and showSettings
		// then selects the nearest spinner entry for it.
		mHelper.isShutterSpeed = json.optBoolean("isShutterSpeed", mHelper.isShutterSpeed);
		mHelper.evStep = json.optDouble("evStep", mHelper.evStep);
		mHelper.underCount = json.optInt("underCount", mHelper.underCount);
		mHelper.overCount = json.optInt("overCount", mHelper.overCount);
		mHelper.focusFirst = json.optBoolean("focusFirst", mHelper.focusFirst);
		showSettings();
	}

	@Override
	protected void onPtpServiceEvent(PtpServiceEvent event, Object data) {
	}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent event, Object data) {
		// Keeps the checkbox correct when bracketing is turned on or off elsewhere.
		if (event == PtpDeviceEvent.CustomBracketingStatusChanged)
			mEnable.setChecked(mPtpDevice.getIsCustomBracketingEnabled());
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
