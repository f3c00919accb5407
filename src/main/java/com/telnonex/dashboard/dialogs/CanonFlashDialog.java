/*
 * Shows the four flash fields of the Canon property 53707. Each byte is shown as the label found
 * in the string resources, or as hex, and all fields are disabled and show "n/a" when the property
 * is missing. Tapping a field builds a pick list from that field's integer resources and
 * preselects the current byte; a pick sends the changed value through setDevicePropValueCmd. The
 * fields are read again on resume, on a new active device and whenever property 53707 changes.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.helper.DslrHelper;
import com.telnonex.dashboard.lib.helper.PtpPropertyListItem;
import com.telnonex.dashboard.lib.ptp.PtpCanonFlashInfo;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The Canon flash settings of property 53707 (0xD1CB): mode, zoom, sync and exposure
 * compensation, each a byte of the value. A pick writes the value back with that byte changed.
 */
public class CanonFlashDialog extends DslrFragmentBase {
	private static final String TAG = "CanonFlashDialog";
	// field names in the value tables, by field index (PtpCanonFlashInfo.MODE ... EXP_COMP)
	private static final String[] FIELDS = {"mode", "zoom", "sync", "expcomp"};
	/**
	 * Text views and dialog titles, in the same field order as FIELDS.
	 */
	private static final int[] VIEWS = {R.id.txt_canon_flash_mode, R.id.txt_canon_flash_zoom, R.id.txt_canon_flash_sync, R.id.txt_canon_flash_exp_comp};
	private static final int[] TITLES = {R.string.canon_p0xd1cb_mode, R.string.canon_p0xd1cb_zoom, R.string.canon_p0xd1cb_sync, R.string.canon_p0xd1cb_expcomp};

	/**
	 * Filled in onCreateDialog; updateFields reads these views, so it must run after that, as it
	 * does from onResume.
	 */
	private TextView[] mFieldViews = new TextView[FIELDS.length];

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_canon_flash, null);
		for (int i = 0; i < FIELDS.length; i++) {
			final int field = i;
			mFieldViews[i] = (TextView) view.findViewById(VIEWS[i]);
			mFieldViews[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFieldDialog(field);
				}
			});
		}
		return new CustomDialog.Builder(getActivity()).setTitle("Canon flash").setContentView(view).create();
	}

	@Override
	public void onResume() {
		super.onResume();
		updateFields();
	}

	private PtpCanonFlashInfo getFlashInfo() {
		// Null when there is no device or the device lacks the property; the value is cast to
		// PtpCanonFlashInfo.
		PtpProperty property = mPtpDevice != null ? mPtpDevice.getPtpProperty(53707) : null;
		return property != null ? (PtpCanonFlashInfo) property.getValue() : null;
	}

	/** The label of a field's value, or its number when the table has none. */
	private String getLabel(int field, int value) {
		// Looks up a string resource by a built name: field 2 with value 0x1f gives
		// canon_p0xd1cb_sync_1f. getIdentifier returns 0 when no such resource exists.
		int id = getResources().getIdentifier(String.format("canon_p0xd1cb_%s_%02x", FIELDS[field], value), "string", getActivity().getPackageName());
		// %#04x pads to four characters including the 0x prefix, so 5 becomes 0x05.
		return id != 0 ? getString(id) : String.format("%#04x", value);
	}

	private void updateFields() {
		PtpCanonFlashInfo info = getFlashInfo();
		for (int i = 0; i < FIELDS.length; i++) {
			// Without flash info every field shows "n/a" and is disabled, so none can open a list.
			mFieldViews[i].setText(info != null ? getLabel(i, info.getField(i)) : "n/a");
			mFieldViews[i].setEnabled(info != null);
		}
	}

	/** The values of a field: the integers canon_v0xd1cb_<field>_<hex> in the order of R. */
	private ArrayList<Integer> getFieldValues(int field) {
		String prefix = "canon_v0xd1cb_" + FIELDS[field] + "_";
		TreeMap<Integer, Integer> values = new TreeMap<Integer, Integer>();
		// Scans the generated R.integer class by reflection for fields named with the prefix;
		// because the fields are static, getInt(null) returns the resource id.
		for (Field f : R.integer.class.getFields()) {
			if (f.getName().startsWith(prefix)) {
				try {
					int id = f.getInt(null);
					// The TreeMap is keyed by resource id, while the value stored is the integer
					// resource's content, not the id.
					values.put(id, getResources().getInteger(id));
				} catch (IllegalAccessException e) {
					Log.w(TAG, e.getMessage());
				}
			}
		}
		return new ArrayList<Integer>(values.values());
	}

	private void showFieldDialog(final int field) {
		final PtpCanonFlashInfo info = getFlashInfo();
		// Does nothing without flash info, for example when the device lacks the property.
		if (info == null)
			return;
		final ArrayList<Integer> values = getFieldValues(field);
		ArrayList<PtpPropertyListItem> items = new ArrayList<PtpPropertyListItem>();
		for (Integer value : values) {
			PtpPropertyListItem item = new PtpPropertyListItem();
			item.setTitle(getLabel(field, value));
			item.setValue(value);
			items.add(item);
		}
		// indexOf returns -1 when the current byte is not among the listed values, so no item
		// matches it.
		DslrHelper.createDialog(getActivity(), getString(TITLES[field]), items, values.indexOf(info.getField(field)), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Builds the new value from info as it was read when the list opened, not from a
				// fresh read of the property.
				mPtpDevice.setDevicePropValueCmd(53707, info.getValueBuffer(field, values.get(which)));
			}
		}, null);
	}

	@Override
	protected void onPtpServiceEvent(PtpServiceEvent event, Object data) {
		if (event == PtpServiceEvent.ActivePtpDeviceChanged)
			updateFields();
	}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent event, Object data) {
	}

	@Override
	protected void onPtpPropertyChanged(PtpProperty property) {
		// Only the flash property refreshes the views.
		if (property.getPropertyCode() == 53707)
			updateFields();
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
