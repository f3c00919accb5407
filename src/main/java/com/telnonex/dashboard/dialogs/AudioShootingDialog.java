/*
 * Dialog for sound triggered shooting on the active device. The toggle writes and shows the
 * device's enabled flag, and the graph view is bound to the device so its cut-off can be moved. A
 * new active device rebinds the graph, and a status change event updates the toggle. All three key
 * handlers return false.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ToggleButton;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.AnalyzeView;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

/**
 * Sound triggered shooting: the toggle turns it on or off, the graph shows the sound level with
 * the cut-off (set by touch, or lowered and raised by 1 dB with the two buttons).
 */
public class AudioShootingDialog extends DslrFragmentBase {
	private ToggleButton mToggle;
	private AnalyzeView mGraph;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_audio_shooting, null);
		mToggle = (ToggleButton) view.findViewById(R.id.audio_shooting_toggle);
		// Shows the device's current setting; mPtpDevice must already be set when the dialog is
		// created.
		mToggle.setChecked(mPtpDevice.getIsAudioShootingEnabled());
		mToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The toggle is read after the click has already flipped it.
				mPtpDevice.setIsAudioShootingEnabled(mToggle.isChecked());
			}
		});
		mGraph = (AnalyzeView) view.findViewById(R.id.audio_graph);
		mGraph.setPtpDevice(mPtpDevice);
		view.findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves the cut-off down by 1 dB from the graph's current value, for example from
				// -30 to -31.
				mGraph.setCutoffDb(mGraph.getCutoffDb() - 1);
			}
		});
		view.findViewById(R.id.button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mGraph.setCutoffDb(mGraph.getCutoffDb() + 1);
			}
		});

		CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
		customBuilder.setTitle("Sound triggered shooting").setContentView(view);
		return customBuilder.create();
	}

	@Override
	protected void onPtpServiceEvent(PtpServiceEvent event, Object data) {
		if (event == PtpServiceEvent.ActivePtpDeviceChanged)
			mGraph.setPtpDevice(mPtpDevice);
	}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent event, Object data) {
		if (event == PtpDeviceEvent.AudioShootingStatusChanged)
			mToggle.setChecked(mPtpDevice.getIsAudioShootingEnabled());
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
