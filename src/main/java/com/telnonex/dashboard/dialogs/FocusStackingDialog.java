/*
 * Builds the focus stacking dialog and fills it from the last used settings, which are kept as
 * JSON under PREF_LAST in the device preferences. The two seek bars hold one less than the value
 * shown, so onProfileSave adds one and onProfileLoad subtracts one. Both use the keys imageCount,
 * focusStep, direction and focusFirst. Start writes the current settings through onProfileSave,
 * stores them as the last settings, hands the same values to startFocusStacking and closes. The
 * profiles button passes the dialog itself to ProfilesDialog, which calls back into the same save
 * and load methods.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.lib.helper.ProfilesHelper;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets up a focus stack: the image count, the focus step between the images (Canon lenses drive
 * in steps 1 to 3), the direction and autofocus first, and starts it on the device. The settings
 * are kept as a profile JSON in the preferences and in the "focus_stacking" profiles.
 */
public class FocusStackingDialog extends DslrFragmentBase implements ProfilesHelper.ProfileHelperOperation {
	private static final String TAG = "FocusStackingDialog";
	/**
	 * Key of the settings last started, stored as a JSON string and read again each time the
	 * dialog is created.
	 */
	private static final String PREF_LAST = "focus_stacking_last";

	private TextView mTxtImageCount;
	private TextView mTxtFocusStep;
	private SeekBar mImageCount;
	private SeekBar mFocusStep;
	private RadioGroup mDirection;
	private CheckBox mFocusFirst;

	/**
	 * Serves both bars; any change, from the user or from setProgress, rewrites both labels.
	 */
	private final SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			updateDisplay();
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_focus_stacking, null);
		mTxtImageCount = (TextView) view.findViewById(R.id.focus_stacking_Number);
		mTxtFocusStep = (TextView) view.findViewById(R.id.focus_stacking_Step);
		mImageCount = (SeekBar) view.findViewById(R.id.seek_image_count);
		mFocusStep = (SeekBar) view.findViewById(R.id.seek_focus_step);
		// The range is set before the saved settings load, because SeekBar keeps progress within
		// 0..max. For vendor id 1193 the bar holds 0..2, shown as steps 1 to 3, so a saved step of
		// 5 comes back as 3. Other vendors get steps 1 to 1000.
		mFocusStep.setMax(mPtpDevice.getVendorId() == 1193 ? 2 : 999);
		mDirection = (RadioGroup) view.findViewById(R.id.focus_stacking_RadioGroup);
		mFocusFirst = (CheckBox) view.findViewById(R.id.focus_stacking_focus_first);
		mImageCount.setOnSeekBarChangeListener(mSeekListener);
		mFocusStep.setOnSeekBarChangeListener(mSeekListener);
		// A missing key reads as "{}", so onProfileLoad applies all its defaults; a stored string
		// that is not valid JSON is logged and the bars keep their layout values.
		try {
			onProfileLoad(new JSONObject(mPtpDevice.getPreferences().getPreferences().getString(PREF_LAST, "{}")));
		} catch (JSONException e) {
			Log.w(TAG, "Last settings: " + e.getMessage());
		}
		view.findViewById(R.id.focus_stacking_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The values are read back from the JSON just built, so the stack that starts and
				// the one remembered are the same; if a put failed, optInt gives 0 for that key.
				JSONObject last = new JSONObject();
				onProfileSave(last);
				mPtpDevice.getPreferences().getPreferences().edit().putString(PREF_LAST, last.toString()).apply();
				mPtpDevice.startFocusStacking(last.optInt("imageCount"), last.optInt("focusStep"), last.optInt("direction"),
						last.optBoolean("focusFirst"));
				dismiss();
			}
		});
		view.findViewById(R.id.btn_focus_profiles).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfilesDialog.showProfilesDialog(getFragmentManager(), mPtpDevice.getProfilesHelper(), "focus_stacking", "Focus stacking profiles",
						FocusStackingDialog.this);
			}
		});

		CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
		customBuilder.setTitle("Focus stacking").setContentView(view);
		return customBuilder.create();
	}

	private void updateDisplay() {
		// Progress 4 shows as Images: 5.
		mTxtImageCount.setText("Images: " + (mImageCount.getProgress() + 1));
		mTxtFocusStep.setText("Focus step: " + (mFocusStep.getProgress() + 1));
	}

	@Override
	public void onProfileSave(JSONObject json) {
		try {
			json.put("imageCount", mImageCount.getProgress() + 1);
			json.put("focusStep", mFocusStep.getProgress() + 1);
			// Down is stored as 1; any other checked button, or none, is stored as 2.
			json.put("direction", mDirection.getCheckedRadioButtonId() == R.id.focus_stacking_RadioDown ? 1 : 2);
			json.put("focusFirst", mFocusFirst.isChecked());
		} catch (JSONException e) {
			Log.w(TAG, "Save settings: " + e.getMessage());
		}
	}

	/** Missing values take the defaults: 5 images, step 1, farther, no autofocus. */
	@Override
	public void onProfileLoad(JSONObject json) {
		// A saved imageCount of 5 sets progress 4.
		mImageCount.setProgress(json.optInt("imageCount", 5) - 1);
		mFocusStep.setProgress(json.optInt("focusStep", 1) - 1);
		// Any direction but 1 selects the up button, matching the 2 that onProfileSave writes.
		mDirection.check(json.optInt("direction", 2) == 1 ? R.id.focus_stacking_RadioDown : R.id.focus_stacking_RadioUp);
		mFocusFirst.setChecked(json.optBoolean("focusFirst", false));
		updateDisplay();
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
