/*
 * Shows a focus-point picker for the connected PTP device and keeps it in step with the device's
 * focus point property 53512. onCreateDialog builds the NikonFocusView and sends each user pick to
 * the device. onResume calls initFragment, which loads the point set for property 53389 and the
 * product id, then marks the selected point. Later 53512 changes arrive through
 * onPtpPropertyChanged and move the selection.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.helper.NikonFocusPoint;
import com.telnonex.dashboard.helper.NikonFocusView;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

public class NikonFocusDialog extends DslrFragmentBase {
	
	private NikonFocusView mFocusView;
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_nikon_focus, null);
	    	mFocusView  = (NikonFocusView) contentView.findViewById(R.id.nikon_focus);
	    	// A pick reaches the device only while a device exists and is initialized; otherwise
	    	// it changes the view alone.
	    	mFocusView.setNikonFocusChangedListener(new NikonFocusView.NikonFocusChangedListener() {
	    		
				@Override
				public void onFocusValueChanged(int nikonFocusValue){
					if(mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized()){
						// 53512: focus point property
						mPtpDevice.setDevicePropValueCmd(53512, nikonFocusValue);
					}
				}
				
			});
	    	
	    	
	    	CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
		customBuilder.setTitle("Focus point selection").setContentView(contentView);
		return customBuilder.create();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sets the dialog window background to transparent, so the window itself draws no fill
		// behind the custom dialog content.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	
	@Override
	public void onResume() {
		super.onResume();
		// Reloads points and selection on every resume, so the view matches the device's current
		// properties.
		initFragment();
	}
	
	protected void initFragment(){
		if((mPtpDevice != null) && (mPtpDevice.getIsPtpDeviceInitialized())){
			// When property 53389 is absent, 0 is passed to getFocusPoints as the mode.
			int afModeValue = 0;
			PtpProperty afModeProperty = mPtpDevice.getPtpProperty(53389);
			if(afModeProperty != null){
				afModeValue = (Integer)afModeProperty.getValue();
			}
			// init af area modes values
			mFocusView.init(NikonFocusPoint.getFocusPoints(afModeValue, mPtpDevice.getProductId()));
			
			// Selection comes after init so it is applied to the newly loaded point set.
			setSelectedFocusArea(mPtpDevice.getPtpProperty(53512));
		}
	}
	
	private void setSelectedFocusArea(PtpProperty focusPointProperty){
		// A null property leaves the current selection as it was.
		if(focusPointProperty != null){
			int focusPointValue = (Integer)focusPointProperty.getValue();
			mFocusView.setSelectedFocusPoint(focusPointValue);
		}
	}

	
	@Override
	protected void onPtpServiceEvent(PtpServiceEvent ptpServiceEvent, Object data) {}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent ptpDeviceEvent, Object data) {}

	@Override
	protected void onPtpPropertyChanged(PtpProperty property) {
		// Only focus point changes matter here; all other property codes are ignored.
		switch (property.getPropertyCode()){
		case 53512:
			setSelectedFocusArea(property);
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
	
		// Returning false reports the key as not handled by this dialog.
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
