/*
 * Shows the connected camera's device info and some lens properties in two text views. They
 * refresh on resume, on an active device change and when one of three lens property codes changes.
 * Without a device or its info, a placeholder is shown instead. Save writes the exact text of both
 * views to a file named after the model in the SDRAM saving location, and reports the path or the
 * error in a toast.
 */
package com.telnonex.dashboard.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.helper.DslrHelper;
import com.telnonex.dashboard.lib.ptp.PtpDeviceInfo;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The camera info screen: what the camera says about itself and its lens, and a button that saves
 * it to a file in the saving folder.
 */
public class CameraInfoFragment extends DslrFragmentBase {
	private TextView mDeviceInfo;
	private TextView mLensInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_camera_info, container, false);
		mDeviceInfo = (TextView) view.findViewById(R.id.txt_deviceinfo);
		mLensInfo = (TextView) view.findViewById(R.id.txt_lensinfo);
		view.findViewById(R.id.btn_save_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveInfo();
			}
		});
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		showInfo();
	}

	private void showInfo() {
		// info stays null without a device, and the early return that follows keeps the later
		// mPtpDevice calls from running.
		PtpDeviceInfo info = mPtpDevice != null ? mPtpDevice.getDeviceInfo() : null;
		if (info == null) {
			mDeviceInfo.setText("No camera connected");
			mLensInfo.setText("");
			return;
		}
		// The vendor and product ids print as four hex digits each, so 0x1 and 0x2a show as
		// 0001:002a.
		mDeviceInfo.setText(String.format("Manufacturer: %s\nModel: %s\nVersion: %s\nSerial number: %s\nUSB id: %04x:%04x\nConnection: %s",
				info.manufacturer, info.model, info.deviceVersion, info.serialNumber, mPtpDevice.getVendorId(), mPtpDevice.getProductId(),
				mPtpDevice.getIsNetworkDevice() ? "network" : "USB"));
		StringBuilder lens = new StringBuilder();
		PtpProperty focalLength = mPtpDevice.getPtpProperty(20488);
		if (focalLength != null)
			lens.append(String.format("Focal length: %.1f mm\n", ((Number) focalLength.getValue()).longValue() / 100.0));
		// Vendor id 1193 reads code 0xd101, shown through DslrHelper.getDslrTxt; other vendors
		// read 20487 as hundredths, so 560 shows as F5.6.
		PtpProperty aperture = mPtpDevice.getPtpProperty(mPtpDevice.getVendorId() == 1193 ? 0xd101 : 20487);
		if (aperture != null)
			lens.append("Aperture: ").append(mPtpDevice.getVendorId() == 1193
					? DslrHelper.getDslrTxt(getResources(), mPtpDevice, aperture, aperture.getValue())
					: String.format("F%.1f", ((Number) aperture.getValue()).intValue() / 100.0));
		// The fallback message appears only when neither property exists.
		mLensInfo.setText(lens.length() > 0 ? lens.toString() : "No lens information");
	}

	private void saveInfo() {
		// Nothing is saved in the cases where showInfo shows the placeholder.
		if (mPtpDevice == null || mPtpDevice.getDeviceInfo() == null)
			return;
		File file = new File(mPtpDevice.getPreferences().getSdramSavingLocation(),
				String.format("camera_info_%s.txt", mPtpDevice.getDeviceInfo().model.replaceAll("[^A-Za-z0-9]+", "_")));
		try {
			FileWriter writer = new FileWriter(file);
			// The file holds what the views show, so it matches the screen at the moment of
			// saving.
			writer.write(mDeviceInfo.getText() + "\n\n" + mLensInfo.getText() + "\n");
			writer.close();
			Toast.makeText(getActivity(), "Saved to " + file.getAbsolutePath(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(getActivity(), "Unable to save: " + e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	protected void onPtpServiceEvent(PtpServiceEvent event, Object data) {
		if (event == PtpServiceEvent.ActivePtpDeviceChanged)
			showInfo();
	}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent event, Object data) {
		// the info does not change with the camera's events
	}

	@Override
	protected void onPtpPropertyChanged(PtpProperty property) {
		// Both 20487 and 0xd101 are watched because which one showInfo reads depends on the vendor
		// id.
		if (property.getPropertyCode() == 20488 || property.getPropertyCode() == 20487 || property.getPropertyCode() == 0xd101)
			showInfo();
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
