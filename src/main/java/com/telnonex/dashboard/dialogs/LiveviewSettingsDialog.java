/*
 * Shows three radio groups and a check box whose state is read from PreferencesHelper and written
 * straight back on every change; there is no confirm button. Radio button ids map to stored
 * integers by their position in HISTOGRAM_IDS and FILTER_IDS. That position is read by array
 * indexing when the dialog is filled and found with indexOf when a choice is saved. A single
 * listener serves all three groups and tells them apart by group id.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.lib.helper.PreferencesHelper;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

/**
 * Histogram, filter, grid and focus peaking of the live view. The choices go to the preferences,
 * where LiveViewGlSurfaceView reads them for every frame.
 */
public class LiveviewSettingsDialog extends DslrFragmentBase {
	private static final String TAG = "LiveviewSettingsDialog";

	// indexed by LiveViewGlSurfaceView's HISTOGRAM_* and FILTER_* values
	private static final int[] HISTOGRAM_IDS = { R.id.histogramdisabled, R.id.histogramseparate, R.id.histogramrgb };
	/**
	 * The position is the stored value: a stored filter of 2 selects filteredge, and checking
	 * filtersobel stores 3, so reordering the array changes what existing stored values mean.
	 */
	private static final int[] FILTER_IDS = { R.id.filternormal, R.id.filtergray, R.id.filteredge, R.id.filtersobel,
			R.id.filtercontour, R.id.filterlaplacian, R.id.filtersepia, R.id.filterinvert, R.id.filterfast };

	/**
	 * Created anew in each onCreateDialog.
	 */
	private PreferencesHelper mPrefs;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mPrefs = new PreferencesHelper(getActivity());
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_liveview_settings, null);

		RadioGroup.OnCheckedChangeListener listener = new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any group other than histogram and filter is taken as the grid group; gridon
				// stores true and any other button stores false.
				switch (group.getId()) {
				case R.id.histogramradiogroup:
					mPrefs.setLiveViewHistogram(indexOf(HISTOGRAM_IDS, checkedId));
					break;
				case R.id.filterradiogroup:
					mPrefs.setLiveViewFilter(indexOf(FILTER_IDS, checkedId));
					break;
				default:
					mPrefs.setLiveViewGrid(checkedId == R.id.gridon);
					break;
				}
				Log.d(TAG, String.format("Histogram %d filter %d grid %b", mPrefs.getLiveViewHistogram(), mPrefs.getLiveViewFilter(),
						mPrefs.getLiveViewGrid()));
			}
		};
		// Each group is checked before its listener is attached, so filling the dialog writes
		// nothing back to the preferences.
		initRadioGroup(view, R.id.histogramradiogroup, HISTOGRAM_IDS[mPrefs.getLiveViewHistogram()], listener);
		initRadioGroup(view, R.id.filterradiogroup, FILTER_IDS[mPrefs.getLiveViewFilter()], listener);
		initRadioGroup(view, R.id.gridradiogroup, mPrefs.getLiveViewGrid() ? R.id.gridon : R.id.gridoff, listener);

		CheckBox focusPeaking = (CheckBox) view.findViewById(R.id.focuspeeking);
		// Set before the listener for the same reason, so the initial state is not written back.
		focusPeaking.setChecked(mPrefs.getLiveViewFocusPeaking());
		focusPeaking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mPrefs.setLiveViewFocusPeaking(isChecked);
			}
		});

		CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
		customBuilder.setTitle("Live view settings").setContentView(view);
		return customBuilder.create();
	}

	private void initRadioGroup(View view, int id, int checkedId, RadioGroup.OnCheckedChangeListener listener) {
		RadioGroup group = (RadioGroup) view.findViewById(id);
		group.check(checkedId);
		group.setOnCheckedChangeListener(listener);
	}

	/**
	 * Returns the position of id in ids, or 0 when it is absent, so an unknown button falls back
	 * to the first entry, histogramdisabled or filternormal.
	 */
	private static int indexOf(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] == id)
				return i;
		}
		return 0;
	}

	@Override
	protected void onPtpServiceEvent(PtpServiceEvent ptpServiceEvent, Object data) {}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent ptpDeviceEvent, Object data) {}

	@Override
	protected void onPtpPropertyChanged(PtpProperty property) {}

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
