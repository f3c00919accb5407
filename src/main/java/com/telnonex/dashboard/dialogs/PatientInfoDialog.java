/*
 * Collects patient details in a dialog and keeps them in the device's shared PatientInfo object.
 * Id, name and birth date are also written to the connected PTP device as vendor-specific
 * properties, while screening site, vision, hemoglobin and comment live only in PatientInfo. Each
 * resume refills the screening site; once a save has happened, readPatientInfo also refills the
 * other fields from PatientInfo and device properties. While the dialog is open, property change
 * events go to a per-vendor handler that updates the matching text field.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.lib.helper.PatientInfo;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

public class PatientInfoDialog extends DslrFragmentBase{
	
	private EditText mPatientId;
	private EditText mPatientScreeningSite;
	private EditText mPatientBirthDate;
	private EditText mPatientName;
	private EditText mPatientVisionLeft;
	private EditText mPatientVisionRight;
	private EditText mPatientHemoglobin;
	private EditText mPatientComment;
	
	private Button mPatientSave;
	private Button mPatientCancel;
			
	/**
	 * These getters return the live field text, including unsaved edits, and work only after
	 * onCreateDialog has assigned the fields.
	 */
	public String getPatientId(){
		return mPatientId.getText().toString();
	}
	
	public String getPatientBirthDate(){
		return mPatientBirthDate.getText().toString();
	}
	
	public String getPatientName(){
		return mPatientName.getText().toString();
	}
	
	public String getPatientScreeningSite(){
		return mPatientScreeningSite.getText().toString();
	}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	View contentView = getActivity().getLayoutInflater().inflate(R.layout.fragment_patient_info, null);

	    	mPatientId = (EditText)contentView.findViewById(R.id.patient_edit_id);
	    	mPatientBirthDate =  (EditText)contentView.findViewById(R.id.patient_edit_birthdate);
	    	mPatientName = (EditText)contentView.findViewById(R.id.patient_edit_name);
	    	mPatientScreeningSite =  (EditText)contentView.findViewById(R.id.patient_edit_screening_site);
	    	mPatientVisionLeft =  (EditText)contentView.findViewById(R.id.patient_edit_vision_left);
	    	mPatientVisionRight =  (EditText)contentView.findViewById(R.id.patient_edit_vision_right);
	    	mPatientHemoglobin =  (EditText)contentView.findViewById(R.id.patient_edit_hemoglobin);
	    	mPatientComment = (EditText)contentView.findViewById(R.id.patient_edit_comment);
	    	
	    	// Vendor 1193 allows 64 characters in id, name and birth date, while any other vendor
	    	// allows 36. The other five fields get no length filter here.
	    	InputFilter[] FilterArray;
	    	switch(mPtpDevice.getVendorId()){
	    		case 1193:
	    			FilterArray = new InputFilter[1];
	    			FilterArray[0] = new InputFilter.LengthFilter(64);
	    			break;
	    		default:
	    			FilterArray = new InputFilter[1];
	    			FilterArray[0] = new InputFilter.LengthFilter(36);
	    			break;
	    	}
	    	mPatientBirthDate.setFilters(FilterArray);
	    	mPatientId.setFilters(FilterArray);
	    	mPatientName.setFilters(FilterArray);
	    	
	    	mPatientSave = (Button)contentView.findViewById(R.id.patient_btn_save);
	    	mPatientSave.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Vendor 1193 receives the Editable text objects, and vendor 1200 receives
					// Strings plus the value 1 for 53393 and 53331. Other vendors write nothing to
					// the device but still update PatientInfo below.
					switch(mPtpDevice.getVendorId()){
					case 1193:
						mPtpDevice.setDevicePropValue(53525, mPatientId.getText(), true);
						mPtpDevice.setDevicePropValue(53712, mPatientName.getText(), true);
						mPtpDevice.setDevicePropValue(53713, mPatientBirthDate.getText(), true);
						break;
					case 1200:
						mPtpDevice.setDevicePropValue(53392, mPatientId.getText().toString(), true);
						mPtpDevice.setDevicePropValue(53393, 1, true);
						mPtpDevice.setDevicePropValue(53363, mPatientBirthDate.getText().toString(), true);
						mPtpDevice.setDevicePropValue(53331, 1, true);
						mPtpDevice.setDevicePropValue(53362, mPatientName.getText().toString(), true);
						break;
					}
					
					// PatientInfo belongs to the device object, so these values outlive the dialog
					// and are read back on the next resume.
					PatientInfo patientInfo=mPtpDevice.getPatientInfo();  
					patientInfo.mScreeningSite=mPatientScreeningSite.getText().toString();  
					patientInfo.mPatientId=mPatientId.getText().toString();  
					patientInfo.mBirthDate=mPatientBirthDate.getText().toString();  
					patientInfo.mPatientName=mPatientName.getText().toString();  
					patientInfo.mVisionLeft=mPatientVisionLeft.getText().toString();
					patientInfo.mVisionRight=mPatientVisionRight.getText().toString(); 
					patientInfo.mHemoglobin=mPatientHemoglobin.getText().toString();
					patientInfo.mComment=mPatientComment.getText().toString();
					// This flag makes a later onResume take the readPatientInfo path.
					patientInfo.mPatientInfoSaved=true;
					dismiss();
				}
			});
	    	mPatientCancel = (Button)contentView.findViewById(R.id.patient_btn_cancel);
	    	mPatientCancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					dismiss();
				}
			});
	    
	    CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
		customBuilder.setTitle("Patient information").setContentView(contentView);
		return customBuilder.create();
	} 
	
	@Override
	public void onResume() {
		super.onResume();
		// The screening site is refilled on every resume, even before any save, so a site entered
		// once shows again in later sessions.
		mPatientScreeningSite.setText(mPtpDevice.getPatientInfo().mScreeningSite);
		if(mPtpDevice.getPatientInfo().mPatientInfoSaved == true){
			readPatientInfo();
		}	
		// With a known site, focus starts at the id field; otherwise the site field is filled
		// first.
		if(mPtpDevice.getPatientInfo().mScreeningSite.isEmpty() == false){
			mPatientId.requestFocus();
		}else{
			mPatientScreeningSite.requestFocus();
		}
	}
	
	private void readPatientInfo(){
		// Without an initialized device nothing is refilled, and the fields keep their current
		// text.
		if((mPtpDevice != null) && (mPtpDevice.getIsPtpDeviceInitialized())){
			PtpProperty patientIdProperty;
			PtpProperty patientBirthdateProperty;
			PtpProperty patientNameProperty;
			
			PatientInfo patientInfo=mPtpDevice.getPatientInfo();
			mPatientVisionLeft.setText(patientInfo.mVisionLeft);
			mPatientVisionRight.setText(patientInfo.mVisionRight); 
			mPatientHemoglobin.setText(patientInfo.mHemoglobin);
			mPatientComment.setText(patientInfo.mComment); 
	
			// Id, birth date and name are taken from device properties rather than PatientInfo, so
			// the fields show what the device reports.
			switch(mPtpDevice.getVendorId()){
			case 1193:
				patientIdProperty = mPtpDevice.getPtpProperty(53525);
				initializePtpPropertyView(mPatientId, patientIdProperty);
				patientBirthdateProperty = mPtpDevice.getPtpProperty(53713);
				initializePtpPropertyView(mPatientBirthDate, patientBirthdateProperty);
				patientNameProperty = mPtpDevice.getPtpProperty(53712);
				initializePtpPropertyView(mPatientName, patientNameProperty);
				break;
				
			case 1200:	
				patientIdProperty = mPtpDevice.getPtpProperty(53392);
				initializePtpPropertyView(mPatientId, patientIdProperty);
				PtpProperty checkproperty;
				checkproperty= mPtpDevice.getPtpProperty(53363);
				// For vendor 1200 a missing birth date or name property blanks the field. For
				// vendor 1193 the property is passed to initializePtpPropertyView as returned.
				if (checkproperty != null) {
					patientBirthdateProperty = mPtpDevice.getPtpProperty(53363);
					initializePtpPropertyView(mPatientBirthDate, patientBirthdateProperty);
				} else
					mPatientBirthDate.setText(""); 
				checkproperty=mPtpDevice.getPtpProperty(53362);
				if (checkproperty!=null) {
					patientNameProperty = mPtpDevice.getPtpProperty(53362);
					initializePtpPropertyView(mPatientName, patientNameProperty);
				} else
					mPatientName.setText(""); 	
				break;
			default:						
				break;		
			}
		}
	}

	@Override
	protected void onPtpServiceEvent(PtpServiceEvent ptpServiceEvent, Object data) {}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent ptpDeviceEvent, Object data) {}

	@Override
	protected void onPtpPropertyChanged(PtpProperty property) {
		
		// A null property is dropped before any field is touched.
		if (property==null)
			return;
		
		if(mPtpDevice != null) {
			// Vendor ids other than 1193 and 1200 have no handler, so their changes are ignored.
			switch(mPtpDevice.getVendorId()){
			case 1193:
				onCanonPtpPropertyChanged(property);
				break;
			case 1200:
				onNikonPtpPropertyChanged(property);
				break;
			default:
				break;
			}
		}
	}
	
	private void onNikonPtpPropertyChanged(PtpProperty property) {
		switch (property.getPropertyCode()) {	
		case 53362:
			String patientName = (String)property.getValue();
			// A null value shows as an empty field, and device padding is trimmed; for example "
			// AB " shows as "AB".
			if(patientName == null) patientName = "";
			mPatientName.setText(patientName.trim());
			break;
		case 53363:
			String patientDateTime = (String)property.getValue();
			if(patientDateTime == null) patientDateTime = "";
			mPatientBirthDate.setText(patientDateTime.trim());
			break;
		case 53392:
			String patientId = (String)property.getValue();
			if(patientId == null) patientId = "";
			mPatientId.setText(patientId.trim());
			break;
		}
	}
	
	private void onCanonPtpPropertyChanged(PtpProperty property){
	
		switch(property.getPropertyCode()) {
		case 53525:
			// The null checks skip events that arrive before onCreateDialog sets the fields.
			// Unlike the 1200 handler, values here are not trimmed and must be non-null.
			if(mPatientId != null){
				mPatientId.setText(property.getValue().toString());
			}
			break;
		case 53713:
			if(mPatientBirthDate != null){
				mPatientBirthDate.setText(property.getValue().toString());
			}
			break;
		case 53712:
			if(mPatientName != null){
				mPatientName.setText(property.getValue().toString());
			}
			break;
		}
	}
	
	@Override
	public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
	
		// Returning false leaves every key event unhandled by this dialog.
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
