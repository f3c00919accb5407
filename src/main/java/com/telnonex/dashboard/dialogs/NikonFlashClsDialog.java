/*
 * Binds fourteen PTP property codes to views by position: PROPERTIES[i] belongs to VIEWS[i], and
 * onCreateDialog stores each pair in mViews so later callbacks can find a view by its code.
 * Clicking a view opens the flash compensation dialog for the three codes in COMPENSATIONS and
 * createDslrDialog for the rest. onResume and an active device change refill all views from the
 * device's properties, while onPtpPropertyChanged redraws one view per change. The profiles button
 * saves and loads the whole set through the device's flash commander settings under the "flash"
 * profile group.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.helper.DslrHelper;
import com.telnonex.dashboard.lib.helper.ProfilesHelper;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import org.json.JSONObject;

/**
 * The Nikon flash commander (CLS): the built-in flash mode (53607), the repeating flash output,
 * count and frequency, the channel, and mode, compensation and output of the built-in flash and
 * of groups A and B (53712-53724). Each value opens its list; the settings are kept as profiles.
 */
public class NikonFlashClsDialog extends DslrFragmentBase {
	/**
	 * Must keep the same length and order as VIEWS; indexes 6, 9 and 12 hold the compensation
	 * codes, paired with the selfcomp, groupacomp and groupbcomp texts.
	 */
	private static final int[] PROPERTIES = {53607, 53712, 53713, 53714, 53715, 53716, 53717, 53718, 53719, 53720, 53721,
			53722, 53723, 53724};
	private static final int[] VIEWS = {R.id.internalflashmode, R.id.txtflashrptintense, R.id.txtflashrptcout, R.id.txtflashrptinterval,
			R.id.txtflashcommanderchannel, R.id.imginternalflashcommanderself, R.id.txtflashcommanderselfcomp, R.id.txtflashcommanderselfintense,
			R.id.imginternalflashcommandergroupa, R.id.txtflashcommandergroupacomp, R.id.txtflashcommandergroupaintense,
			R.id.imginternalflashcommandergroupb, R.id.txtflashcommandergroupbcomp, R.id.txtflashcommandergroupbintense};
	// the compensations of the built-in flash and groups A and B, in 1/6 EV
	private static final int[] COMPENSATIONS = {53717, 53720, 53723};

	// property code -> its view
	private SparseArray<View> mViews = new SparseArray<View>();

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_nikon_flash_cls, null);
		for (int i = 0; i < PROPERTIES.length; i++) {
			// Copied to a final local so each click listener keeps its own code.
			final int code = PROPERTIES[i];
			View v = view.findViewById(VIEWS[i]);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isCompensation(code))
						DslrHelper.showFlashCompensationDialog(getActivity(), mPtpDevice, code, "Select Flash Compensation");
					else
						createDslrDialog(code, "", null);
				}
			});
			// Filled here and read in initDialog and onPtpPropertyChanged, so those rely on the
			// dialog having been created first.
			mViews.put(code, v);
		}
		view.findViewById(R.id.btn_flash_profiles).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProfilesDialog.showProfilesDialog(getFragmentManager(), mPtpDevice.getProfilesHelper(), "flash", "Flash commander profiles", new ProfilesHelper.ProfileHelperOperation() {
					@Override
					public void onProfileSave(JSONObject profile) {
						mPtpDevice.saveFlashCommanderSettings(profile);
					}

					@Override
					public void onProfileLoad(JSONObject profile) {
						mPtpDevice.loadFlashCommanderSettings(profile);
					}
				});
			}
		});
		return new CustomDialog.Builder(getActivity()).setTitle("Flash commander").setContentView(view).create();
	}

	/**
	 * A linear search over the three compensation codes.
	 */
	private static boolean isCompensation(int code) {
		for (int c : COMPENSATIONS) {
			if (c == code)
				return true;
		}
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		initDialog();
	}

	/** A value the camera lacks is hidden. */
	private void initDialog() {
		// Without a device there is nothing to read, so the views keep what they showed.
		if (mPtpDevice == null)
			return;
		for (int code : PROPERTIES)
			initializePtpPropertyView(mViews.get(code), mPtpDevice.getPtpProperty(code));
	}

	@Override
	protected void onPtpServiceEvent(PtpServiceEvent event, Object data) {
		if (event == PtpServiceEvent.ActivePtpDeviceChanged)
			initDialog();
	}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent event, Object data) {
	}

	@Override
	protected void onPtpPropertyChanged(PtpProperty property) {
		// Codes not in PROPERTIES give a null view; the instanceof tests fail for null, so such
		// changes are ignored, and only the three compensation codes reach the TextView cast.
		View view = mViews.get(property.getPropertyCode());
		// The value counts sixths of an EV: -3 shows as -0.5 EV and 6 as +1.0 EV.
		if (isCompensation(property.getPropertyCode()))
			((TextView) view).setText(String.format("%+.1f EV", ((Number) property.getValue()).intValue() / 6.0));
		else if (view instanceof TextView)
			setDslrTxt((TextView) view, property);
		else if (view instanceof ImageView)
			setDslrImg((ImageView) view, property);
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
