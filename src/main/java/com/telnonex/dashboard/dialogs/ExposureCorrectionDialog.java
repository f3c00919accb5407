/*
 * A dialog for viewing and changing the exposure-correction settings kept on mPtpDevice: the
 * enable flag, frame-check count, start-from-current flag, minimum shutter index, EV difference
 * and direction. It also shows the camera's live measured EV, shutter speed and ISO.
 * onCreateDialog inflates the layout and wires each control so it writes one setting through an
 * mPtpDevice setter and then redraws its own label from the getter. onResume calls initFragment to
 * fill every label from the device. onPtpPropertyChanged redraws the three live readouts as their
 * properties change.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.helper.DslrHelper;
import com.telnonex.dashboard.lib.helper.PtpPropertyListItem;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import java.util.ArrayList;

public class ExposureCorrectionDialog extends DslrFragmentBase
{
	private final static String TAG = "ExposureCorrectionDialog";

	private TextView mTxtEvDisplay;
	private CheckBox mChkEnableExposureCorrection;
	private TextView mTxtFramesMinus;
	private TextView mTxtFrames;
	private TextView mTxtFramesPlus;
	private CheckBox mChkUseCurrentAsStart;
	private TextView mTxtShutterMin;
	private TextView mTxtShutterCurrent;
	private TextView mTxtIsoCurrent;
	private TextView mTxtEvDifference;
	private TextView mTxtDirection;

	@SuppressWarnings("unused")
	private float mStartValue = 0f;
	@SuppressWarnings("unused")
	private boolean mDoTest = false;

	/**
	 * Shows the frame-check count as a plain integer read back from the device, so the label
	 * reflects whatever value the setter kept.
	 */
	private void updateFrameCheck()
	{
		mTxtFrames.setText(String.format("%d", mPtpDevice.getLrtEcFrameCheck()));
	}

	/**
	 * Green text marks correction as on, white as off, and the checkbox is set to match the device
	 * flag.
	 */
	private void updateEvCorrectionEnabled()
	{
		if (mPtpDevice.getIsLrtEcEnabled()) {
			mChkEnableExposureCorrection.setTextColor(getActivity().getResources().getColor(R.color.Green));
			mChkEnableExposureCorrection.setChecked(true);
		} else {
			mChkEnableExposureCorrection.setTextColor(getActivity().getResources().getColor(R.color.White));
			mChkEnableExposureCorrection.setChecked(false);
		}
	}

	/**
	 * Turns a stored index into text by taking that entry of the shutter property's enumeration.
	 * For example, index 3 picks the fourth enumerated value, which DslrHelper then formats. The
	 * label is left unchanged when the camera has no such property.
	 */
	private void updateNikonShutterSpeed(TextView textView, int shutterValueIndex)
	{
		PtpProperty shutterSpeedMinProperty = mPtpDevice.getPtpProperty(0xD100);// shutter speed
		// -1 is a minimum not chosen, which has no entry
		if (shutterSpeedMinProperty != null && shutterValueIndex != -1) {
			textView.setText(DslrHelper.getNikonShutterSpeed((Long) shutterSpeedMinProperty.getEnumeration().get(shutterValueIndex)));
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// Inflated with a null root because the view becomes the custom dialog's content rather
		// than part of a parent layout.
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_exposure_correction, null);
		
		mTxtEvDisplay = (TextView) view.findViewById(R.id.ev_correction_measured);

		mChkEnableExposureCorrection = (CheckBox) view.findViewById(R.id.ev_correction_enable);
		mChkEnableExposureCorrection.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked) {
					mDoTest = false;
				}
				mPtpDevice.setIsLrtEcEnabled(isChecked);
				// Redrawing here does not fire this listener again, because CompoundButton only
				// calls it when the checked state actually changes.
				updateEvCorrectionEnabled();
			}
		});

		mTxtFramesMinus = (TextView) view.findViewById(R.id.ev_correction_frames_minus);
		mTxtFramesMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// There is no bound here; the label reads the count back from the device, so any
				// limit the setter applies shows after the click.
				mPtpDevice.setLrtEcFrameCheck(mPtpDevice.getLrtEcFrameCheck() - 1);
				updateFrameCheck();
			}
		});
		mTxtFrames = (TextView) view.findViewById(R.id.ev_correction_frames);
		mTxtFramesPlus = (TextView) view.findViewById(R.id.ev_correction_frames_plus);
		mTxtFramesPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				mPtpDevice.setLrtEcFrameCheck(mPtpDevice.getLrtEcFrameCheck() + 1);
				updateFrameCheck();
			}
		});

		mChkUseCurrentAsStart = (CheckBox) view.findViewById(R.id.ev_correction_current);
		mChkUseCurrentAsStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mPtpDevice.setLrtEcUseCurrentEvAtStart(isChecked);
			}
		});

		mTxtShutterCurrent = (TextView) view.findViewById(R.id.ev_correction_shutter_current);
		mTxtIsoCurrent = (TextView) view.findViewById(R.id.ev_correction_iso_current);

		mTxtShutterMin = (TextView) view.findViewById(R.id.ev_correction_min_shutter);
		mTxtShutterMin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				// Opens a picker for the shutter property, preselecting the stored minimum index.
				// The chosen position is then stored as the new minimum index.
				DslrHelper.showExposureTimeNikonDialog(getActivity(), mPtpDevice, 0xD100, mPtpDevice.getLrtEcShutterMin(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						PtpProperty shutterSpeedMinProperty = mPtpDevice.getPtpProperty(0xD100);
						// The index is stored only when the shutter property exists, because
						// updateNikonShutterSpeed needs its enumeration to draw the label.
						if (shutterSpeedMinProperty != null) {
							mPtpDevice.setLrtEcShutterMin(which);
							updateNikonShutterSpeed(mTxtShutterMin, mPtpDevice.getLrtEcShutterMin());
						}
					}
				});
			}
		});

		mTxtEvDifference = (TextView) view.findViewById(R.id.ev_correction_min_change);
		mTxtEvDifference.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				float evStep = mPtpDevice.getLrtEcEvStep();
				// A 0.5 EV step offers 4 choices (0.5, 1.0, 1.5 and 2.0 EV). Any other step offers
				// 6 multiples of that step.
				int maxItems = (evStep == 0.5f) ? 4 : 6;
				ArrayList<PtpPropertyListItem> itemList = new ArrayList<PtpPropertyListItem>();

				for (int i = 1; i <= maxItems; i++) {
					PtpPropertyListItem item = new PtpPropertyListItem();
					item.setImage(-1);
					item.setTitle(String.format("%.1f EV", evStep * i));
					// Each stored value is a 1-based multiple of the EV step. The picker position
					// is 0-based, hence the -1 when preselecting and the +1 when storing.
					item.setValue(i);
					itemList.add(item);
				}

				DslrHelper.createDialog(getActivity(), "EV difference", itemList, mPtpDevice.getLrtEcEvDifference() - 1, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						mPtpDevice.setLrtEcEvDifference(which + 1);
						updateEvDifference();
					}
				}, null);
			}
		});

		mTxtDirection = (TextView) view.findViewById(R.id.ev_correction_direction);
		mTxtDirection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				ArrayList<PtpPropertyListItem> itemList = new ArrayList<PtpPropertyListItem>();

				// Positions 0 to 2 equal the direction codes that updateDirection reads, so the
				// picker position is stored unchanged.
				for (int i = 0; i <= 2; i++) {
					PtpPropertyListItem item = new PtpPropertyListItem();
					item.setImage(-1);
					switch (i) {
						case 0 :
							item.setTitle("under exposure only");
							break;
						case 1 :
							item.setTitle("over exposure only");
							break;
						case 2 :
							item.setTitle("both directions");
							break;
					}
					item.setValue(i);
					itemList.add(item);
				}

				DslrHelper.createDialog(getActivity(), "EV correction direction", itemList, mPtpDevice.getLrtEcDirection(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						mPtpDevice.setLrtEcDirection(which);
						updateDirection();
					}
				}, null);
			}
		});

		CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());
		customBuilder.setTitle("Exposure correction").setContentView(view);

		return customBuilder.create();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Clears the window background so only what the custom dialog draws is visible behind the
		// content.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshing on every resume picks up values that were changed while the dialog was
		// hidden.
		initFragment();
	}

	@Override
	protected void onPtpServiceEvent(PtpServiceEvent event, Object object)
	{
	}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent event, Object object)
	{
	}

	@Override
	protected void onPtpPropertyChanged(PtpProperty property)
	{
		// Only these three properties feed the live readouts; changes to any other property are
		// ignored.
		switch (property.getPropertyCode())
		{
			case 0xD1B1 :// measured EV
				updateEvDisplay(property);
				break;
			case 0xD100 :// shutter speed
				updateCurrentShutterSpeed(property);
				break;
			case 0x500F :// PTP_DPC_ExposureIndex
				updateCurrentIso(property);
				break;
		}
	}

	@Override
	public boolean handleKeyLongPressEvent(int keyCode, KeyEvent event)
	{
		// Returning false leaves every key event to other handlers.
		return false;
	}

	@Override
	public boolean handleKeyDownEvent(int keyCode, KeyEvent event)
	{
		return false;
	}

	@Override
	public boolean handleKeyUpEvent(int keyCode, KeyEvent event)
	{
		return false;
	}

	/**
	 * Fills each label from the device, then defaults the minimum shutter speed before drawing it.
	 * The default must be set first so the label shows the defaulted index.
	 */
	private void initFragment()
	{
		updateEvCorrectionEnabled();
		updateFrameCheck();
		updateDirection();
		updateEvDisplay(mPtpDevice.getPtpProperty(0xD1B1));
		updateCurrentShutterSpeed(mPtpDevice.getPtpProperty(0xD100));
		updateCurrentIso(mPtpDevice.getPtpProperty(0x500F));

		mChkUseCurrentAsStart.setChecked(mPtpDevice.getLrtEcUseCurrentEvAtStart());

		// default the minimum shutter speed to the current one
		PtpProperty shutterSpeedMinProperty = mPtpDevice.getPtpProperty(0xD100);
		// A value of -1 means no minimum has been chosen yet. In that case it becomes the index of
		// the current shutter value in the enumeration. If the current value is not enumerated,
		// indexOf gives -1 again and the label stays blank.
		if ((shutterSpeedMinProperty != null) && (mPtpDevice.getLrtEcShutterMin() == -1)) {
			mPtpDevice.setLrtEcShutterMin(shutterSpeedMinProperty.getEnumeration().indexOf(shutterSpeedMinProperty.getValue()));
		}
		updateNikonShutterSpeed(mTxtShutterMin, mPtpDevice.getLrtEcShutterMin());

		updateEvDifference();
	}

	private void updateEvDifference()
	{
		// The stored multiple times the step gives the shown amount, for example 3 × 0.5 = 1.5 EV.
		mTxtEvDifference.setText(String.format("%.1f EV", mPtpDevice.getLrtEcEvDifference() * mPtpDevice.getLrtEcEvStep()));
	}

	private void updateEvDisplay(PtpProperty property)
	{
		// a camera may lack the property
		if (property == null)
			return;
		Integer value = (Integer) property.getValue();
		// The raw value counts sixths of an EV and is shown with its sign, for example -9 gives
		// -1.50 EV.
		mTxtEvDisplay.setText(String.format("%+.2f EV", value.intValue() / 6.0f));
	}

	private void updateDirection()
	{
		// A direction code outside 0 to 2 leaves the previous text in place.
		switch (mPtpDevice.getLrtEcDirection())
		{
			case 0 :
				mTxtDirection.setText("under exposure only");
				break;
			case 1 :
				mTxtDirection.setText("over exposure only");
				break;
			case 2 :
				mTxtDirection.setText("both directions");
				break;
		}
	}

	private void updateCurrentShutterSpeed(PtpProperty property)
	{
		if (property == null)
			return;
		// The raw value is a Long shutter code, which DslrHelper converts into readable text.
		mTxtShutterCurrent.setText(DslrHelper.getNikonShutterSpeed((Long) property.getValue()));
	}

	private void updateCurrentIso(PtpProperty property)
	{
		if (property == null)
			return;
		// ISO is shown as the raw integer value of the property.
		mTxtIsoCurrent.setText(String.format("%d", (Integer) property.getValue()));
	}
}
