package com.telnonex.dashboard.helper;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonex.dashboard.MainActivity;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpService;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

/**
 * Base of the screens and dialogs: it holds the service and the active device, and MainActivity
 * hands it the service and device events on the UI thread while it is started.
 */
public abstract class DslrFragmentBase extends DialogFragment {
	protected MainActivity mMainActivity;
	protected PtpService mPtpService;
	protected PtpDeviceBase mPtpDevice;

	protected abstract void onPtpServiceEvent(PtpServiceEvent event, Object data);

	protected abstract void onPtpDeviceEvent(PtpDeviceEvent event, Object data);

	protected abstract void onPtpPropertyChanged(PtpProperty property);

	public abstract boolean handleKeyUpEvent(int keyCode, KeyEvent event);

	public abstract boolean handleKeyDownEvent(int keyCode, KeyEvent event);

	public abstract boolean handleKeyLongPressEvent(int keyCode, KeyEvent event);

	/** False lets the activity handle the back key. */
	public boolean handleBackKey() {
		return false;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mMainActivity = (MainActivity) activity;
		mPtpService = mMainActivity.getPtpService();
		mPtpDevice = mPtpService != null ? mPtpService.getPtpDevice() : null;
	}

	@Override
	public void onStart() {
		super.onStart();
		mMainActivity.addDslrFragment(this);
	}

	@Override
	public void onStop() {
		mMainActivity.removeDslrFragment(this);
		super.onStop();
	}

	/** A service event; the new active device is taken before the screen sees its change. */
	public void ptpServiceEvent(PtpServiceEvent event, Object data) {
		if (event == PtpServiceEvent.ActivePtpDeviceChanged)
			mPtpDevice = (PtpDeviceBase) data;
		onPtpServiceEvent(event, data);
	}

	public void ptpDeviceEvent(PtpDeviceEvent event, Object data) {
		onPtpDeviceEvent(event, data);
	}

	public void ptpPropertyChanged(PtpProperty property) {
		onPtpPropertyChanged(property);
	}

	protected void createDslrDialog(int propertyCode, String title, DialogInterface.OnClickListener listener) {
		DslrHelper.createDslrDialog(getActivity(), mPtpDevice, propertyCode, title, listener);
	}

	protected void setDslrImg(ImageView view, PtpProperty property) {
		DslrHelper.setDslrImg(getResources(), mPtpDevice, view, 0, property);
	}

	protected void setDslrTxt(TextView view, PtpProperty property) {
		view.setText(DslrHelper.getDslrTxt(getResources(), mPtpDevice, property, property.getValue()));
	}

	/** A view of a property the camera lacks is hidden; otherwise it shows the value. */
	protected void initializePtpPropertyView(View view, PtpProperty property) {
		if (property == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			onPtpPropertyChanged(property);
		}
	}
}
