/*
 * Recomputes the depth of field whenever a text field or spinner changes. calculate parses the
 * fields, converts the focus distance to mm using the unit spinner, and divides the sensor
 * diagonal by the number after '/' in the chosen formula to get the circle of confusion. It then
 * validates the inputs and shows the results converted back into the unit. calculateDof does the
 * optics in mm. loadCameraValues fills the f-number and focal length from the device's properties
 * while the checkbox is on and disables the fields it filled; changes to those properties reload
 * them.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Depth of field calculator: from the sensor size (which gives the circle of confusion, the
 * diagonal divided by the chosen N), f-number, focal length and focus distance it shows the
 * hyperfocal distance, the near and far limits of sharpness and the depth of field. With camera
 * values the f-number (and on Nikon the focal length) come from the camera.
 */
public class DofCalculatorDialog extends DslrFragmentBase {
	private static final String TAG = "DofCalculatorDialog";

	// millimetres per unit of R.array.length_units
	private static final double[] UNIT_MM = { 1000, 304.8 };
	/**
	 * Pulls width and height out of spinner items shaped like "23.6 x 15.7 mm"; items without this
	 * pattern leave the fields alone.
	 */
	private static final Pattern SENSOR_SIZE = Pattern.compile("([\\d.]+) x ([\\d.]+) mm");

	private EditText mSensorWidth, mSensorHeight, mFNumber, mFocalLength, mFocusDistance;
	private Spinner mSensorSpinner, mCocSpinner, mUnitSpinner;
	private TextView mCocFormula, mCocValue, mHyperfocal, mNear, mFar, mDof;
	private CheckBox mCameraValues;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_dof_calculator, null);
		mSensorWidth = (EditText) view.findViewById(R.id.sensor_width);
		mSensorHeight = (EditText) view.findViewById(R.id.sensor_height);
		mFNumber = (EditText) view.findViewById(R.id.fnumber);
		mFocalLength = (EditText) view.findViewById(R.id.focallength);
		mFocusDistance = (EditText) view.findViewById(R.id.focus_distance);
		mCocFormula = (TextView) view.findViewById(R.id.coc_formula);
		mCocValue = (TextView) view.findViewById(R.id.coc_value);
		mHyperfocal = (TextView) view.findViewById(R.id.hyperfocal);
		mNear = (TextView) view.findViewById(R.id.hyper_near);
		mFar = (TextView) view.findViewById(R.id.hyper_far);
		mDof = (TextView) view.findViewById(R.id.dof_value);

		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				calculate();
			}
		};
		// Every edit recalculates, including text set from code by loadCameraValues and by the
		// sensor spinner.
		for (EditText edit : new EditText[] { mSensorWidth, mSensorHeight, mFNumber, mFocalLength, mFocusDistance })
			edit.addTextChangedListener(watcher);

		AdapterView.OnItemSelectedListener selected = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				if (parent == mSensorSpinner) {
					Matcher m = SENSOR_SIZE.matcher(parent.getItemAtPosition(position).toString());
					// "Custom" keeps the typed size
					if (m.find()) {
						mSensorWidth.setText(m.group(1));
						mSensorHeight.setText(m.group(2));
					}
				}
				// Any spinner change, including unit and formula, recalculates.
				calculate();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		mSensorSpinner = initSpinner(view, R.id.sensor_spinner, R.array.camera_sensor_array, selected);
		mCocSpinner = initSpinner(view, R.id.coc_formula_spinner, R.array.coc_formula, selected);
		mUnitSpinner = initSpinner(view, R.id.unit_spinner, R.array.length_units, selected);

		mCameraValues = (CheckBox) view.findViewById(R.id.chk_camera_values);
		// Camera values are offered only when the device is initialized, and then start switched
		// on.
		mCameraValues.setEnabled(mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized());
		mCameraValues.setChecked(mCameraValues.isEnabled());
		mCameraValues.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				loadCameraValues();
			}
		});
		// Runs after the spinners exist, because setting a field triggers calculate, which reads
		// them.
		loadCameraValues();

		CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
		customBuilder.setTitle("Depth of field calculator").setContentView(view);
		return customBuilder.create();
	}

	private Spinner initSpinner(View view, int id, int arrayId, AdapterView.OnItemSelectedListener listener) {
		Spinner spinner = (Spinner) view.findViewById(id);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), arrayId, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setOnItemSelectedListener(listener);
		return spinner;
	}

	/** Nikon: f-number 20487 and focal length 20488 in 1/100; Canon: the f-number of aperture code 53505 (APEX in 1/8). */
	private void loadCameraValues() {
		// With the box unchecked or no device, both fields are enabled for typing again and keep
		// their last values.
		boolean useCamera = mCameraValues.isChecked() && mPtpDevice != null;
		PtpProperty aperture = null;
		PtpProperty focalLength = null;
		// Vendor 1200 is read as Nikon here; any other vendor takes the aperture code path.
		if (useCamera && mPtpDevice.getVendorId() == 1200) {
			aperture = mPtpDevice.getPtpProperty(20487);
			focalLength = mPtpDevice.getPtpProperty(20488);
			if (aperture != null)
				mFNumber.setText(String.format(Locale.US, "%.1f", ((Number) aperture.getValue()).doubleValue() / 100));
			if (focalLength != null)
				mFocalLength.setText(String.format(Locale.US, "%.1f", ((Number) focalLength.getValue()).doubleValue() / 100));
		} else if (useCamera) {
			aperture = mPtpDevice.getPtpProperty(53505);
			if (aperture != null)
				mFNumber.setText(String.format(Locale.US, "%.1f", Math.pow(2, (((Number) aperture.getValue()).doubleValue() / 8 - 1) / 2)));
		}
		// A field filled from the camera is disabled, while the focal length stays editable when
		// no focal length property was read.
		mFNumber.setEnabled(aperture == null);
		mFocalLength.setEnabled(focalLength == null);
	}

	/** Distances in mm: {hyperfocal, near limit, far limit (infinite from the hyperfocal distance on)}. */
	static double[] calculateDof(double focalLength, double fNumber, double coc, double distance) {
		// H = f²/(N·c) + f: f 50, N 8 and c 0.03 give 2500/0.24 + 50 ≈ 10467 mm.
		double hyperfocal = focalLength * focalLength / (fNumber * coc) + focalLength;
		// Near limit s(H-f)/(H+s-2f): at s 3000 this is 3000·10416.7/(10466.7+3000-100) ≈ 2338 mm.
		double near = distance * (hyperfocal - focalLength) / (hyperfocal + distance - 2 * focalLength);
		// Far limit s(H-f)/(H-s): at s 3000 this is ≈ 31250000/7466.7 ≈ 4185 mm; at or beyond H
		// the denominator would be zero or negative, so infinity is returned instead.
		double far = distance >= hyperfocal ? Double.POSITIVE_INFINITY : distance * (hyperfocal - focalLength) / (hyperfocal - distance);
		return new double[] { hyperfocal, near, far };
	}

	private void calculate() {
		double width = parse(mSensorWidth);
		double height = parse(mSensorHeight);
		double fNumber = parse(mFNumber);
		double focalLength = parse(mFocalLength);
		// Index 0 is metres (1000 mm) and index 1 is feet (304.8 mm); every result is divided by
		// the same factor to get back into the unit.
		double unit = UNIT_MM[mUnitSpinner.getSelectedItemPosition()];
		double distance = parse(mFocusDistance) * unit;
		boolean sensorOk = width > 0 && height > 0;
		double diagonal = Math.sqrt(width * width + height * height);
		String formula = mCocSpinner.getSelectedItem().toString();
		// The divisor is the text after '/': a formula "d/1500" turns a 43.27 mm diagonal (36 x
		// 24) into 0.029 mm. Without a '/', indexOf gives -1 and the whole string is parsed.
		double coc = diagonal / Double.parseDouble(formula.substring(formula.indexOf('/') + 1));
		// substring(1) drops the formula's first character, so the line reads, for example,
		// "d/1500 = 43.27 mm/1500".
		mCocFormula.setText(sensorOk ? String.format("%s = %.2f mm%s", formula, diagonal, formula.substring(1)) : "");
		mCocValue.setText(sensorOk ? String.format("%.3f mm", coc) : "");
		// Checked in order and only the first failure is shown; the distance must exceed the focal
		// length, both in mm.
		String error = null;
		if (!sensorOk)
			error = "Invalid sensor size";
		else if (fNumber <= 0)
			error = "Invalid f-number";
		else if (focalLength <= 0)
			error = "Invalid focal length";
		else if (distance <= focalLength)
			error = "Invalid focus distance";
		if (error != null) {
			mHyperfocal.setText("");
			mNear.setText("");
			mFar.setText("");
			mDof.setText(error);
			return;
		}
		double[] dof = calculateDof(focalLength, fNumber, coc, distance);
		String unitName = mUnitSpinner.getSelectedItem().toString();
		mHyperfocal.setText(formatDistance(dof[0] / unit, unitName));
		mNear.setText(formatDistance(dof[1] / unit, unitName));
		mFar.setText(formatDistance(dof[2] / unit, unitName));
		// An infinite far limit makes the depth of field infinite too, and it is shown as ∞.
		mDof.setText(formatDistance((dof[2] - dof[1]) / unit, unitName));
		Log.d(TAG, String.format("f %.1f mm N %.1f c %.4f mm s %.0f mm: H %.0f near %.0f far %.0f mm", focalLength, fNumber, coc,
				distance, dof[0], dof[1], dof[2]));
	}

	private static String formatDistance(double value, String unit) {
		return Double.isInfinite(value) ? "\u221e" : String.format("%.2f %s", value, unit);
	}

	/** The field's number, or -1 when it is empty or not a number. */
	private static double parse(TextView view) {
		try {
			return Double.parseDouble(view.getText().toString().trim());
		} catch (NumberFormatException e) {
			// -1 makes the checks in calculate report the field as invalid.
			return -1;
		}
	}

	@Override
	protected void onPtpServiceEvent(PtpServiceEvent ptpServiceEvent, Object data) {}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent ptpDeviceEvent, Object data) {}

	@Override
	protected void onPtpPropertyChanged(PtpProperty property) {
		// Reloads when one of the properties that loadCameraValues reads changes; property must
		// not be null.
		switch (property.getPropertyCode()) {
		case 20487:
		case 20488:
		case 53505:
			loadCameraValues();
			break;
		default:
			break;
		}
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
