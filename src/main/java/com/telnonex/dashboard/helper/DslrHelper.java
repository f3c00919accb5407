/*
 * Turns property values into labels and icons through the DslrProperty table for the camera's
 * vendor and product. When the table has no label, a Canon's own value names are tried, and then
 * the raw value is used. Every value dialog goes through showValueDialog. It reads the property's
 * enumeration and builds one list item per value, using either a format's text or the table's
 * label and icon. It then hands the list to createDialog, which shows it in a CustomDialog. When
 * no listener is given, the pick is sent to the camera with setDevicePropValueCmd;
 * UpDownPtpProperty sends a neighbouring value the same way, without a dialog.
 */
package com.telnonex.dashboard.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.lib.helper.DslrProperty;
import com.telnonex.dashboard.lib.helper.PtpPropertyListItem;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceCanon;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Shows property values as text and icons, and the dialogs that pick a property's value.
 */
public class DslrHelper {

	/** The text shown for a value of a property. */
	private interface ValueFormat {
		String format(Object value);
	}

	// ------------------------------------------------------------------ values as text and icons
	/** The value's label from the property's table, or the value itself. */
	public static String getDslrTxt(Resources res, PtpDeviceBase device, PtpProperty property, Object value) {
		// A null value gives an empty label.
		if (value == null)
			return "";
		// Tables are looked up by property code, vendor id and product id.
		DslrProperty table = DslrProperty.getDslrProperty(res, property.getPropertyCode(), device.getVendorId(), device.getProductId());
		String label = table != null ? table.getValueLabel(value) : null;
		// R has no labels for a Canon's apertures and slow shutter speeds: the camera's own names
		if (label == null && device instanceof PtpDeviceCanon)
			label = ((PtpDeviceCanon) device).getValueName(property.getPropertyCode(), value);
		return label != null ? label : value.toString();
	}

	/** Shows the icon of the property's value; offset picks another set (movie sizes). */
	public static void setDslrImg(Resources res, PtpDeviceBase device, ImageView view, int offset, PtpProperty property) {
		if (property == null)
			return;
		DslrProperty table = DslrProperty.getDslrProperty(res, property.getPropertyCode(), device.getVendorId(), device.getProductId());
		// -1 means there is no image for the key, and the view is then cleared rather than left
		// showing an old icon.
		int image = table != null ? table.getValueImage(getImageKey(property, property.getValue()), offset) : -1;
		if (image != -1)
			view.setImageResource(image);
		else
			view.setImageDrawable(null);
	}

	/** Image sizes (0x5003) have icons by their place among the camera's sizes: large, medium, small. */
	private static Object getImageKey(PtpProperty property, Object value) {
		int index = property.getPropertyCode() == 0x5003 && property.getEnumeration() != null ? property.getEnumeration().indexOf(value) : -1;
		// With an enumeration [A, B, C, D], B gives size_m, and D at index 3 is capped to 2 and
		// gives size_s; a value not in the list is its own key.
		return index < 0 ? value : "size_" + "lms".charAt(Math.min(index, 2));
	}

	public static String getNikonShutterSpeed(long value) {
		if (value == 0xFFFFFFFFL)
			return "Bulb";
		if (value == 0xFFFFFFFEL)
			return "Time";
		if (value == 0xFFFFFFFDL)
			return "x";
		// The top 16 bits hold the numerator and the low 16 bits the denominator: 1/250 is
		// 0x000100FA.
		int numerator = (int) (value >> 16);
		int denominator = (int) (value & 0xFFFF);
		// A zero denominator would divide by zero, so the raw number is shown instead.
		if (denominator == 0)
			return Long.toString(value);
		// Examples: 10/10 gives 1.0 " and 25/10 gives 2.5 "; 10/25 gives 1/2.5; 1/250 stays 1/250.
		if (numerator >= denominator)
			return String.format("%.1f \"", (float) numerator / denominator);
		if (numerator > 1)
			return String.format("1/%.1f", (float) denominator / numerator);
		return String.format("%d/%d", numerator, denominator);
	}

	/** An exposure time in 1/10000 s. */
	private static String getExposureTime(long value) {
		if (value == 0xFFFFFFFFL)
			return "Bulb";
		// Example: 40 gives 0.004 s, shown as 1/250, and 25000 gives 2.5 ".
		double seconds = value / 10000.0;
		// Zero falls into this branch and is shown as 0.0 ", so it never reaches 1 / seconds.
		if (seconds >= 1 || seconds <= 0)
			return String.format("%.1f \"", seconds);
		return String.format("1/%d", Math.round(1 / seconds));
	}

	public static void updateNikonApertureTextView(TextView view, PtpProperty property) {
		// The aperture is stored in hundredths: 560 shows as F5.6.
		view.setText(property != null ? String.format("F%.1f", ((Number) property.getValue()).intValue() / 100.0) : "");
	}

	public static void updateNikonExposureTimeTextView(TextView view, PtpProperty property) {
		if (property == null)
			view.setText("");
		else if (property.getPropertyCode() == 20493)
			view.setText(getExposureTime((Long) property.getValue()));
		else
			view.setText(getNikonShutterSpeed((Long) property.getValue()));
	}

	// ------------------------------------------------------------------ list dialogs
	/** A list to pick from; the listener gets the position picked. */
	public static void createDialog(Activity activity, String title, final ArrayList<PtpPropertyListItem> items, final int selected,
			final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		ListView list = new ListView(activity);
		// Layout resource 0 is never inflated, because getView builds or reuses a TextView row
		// itself.
		list.setAdapter(new ArrayAdapter<PtpPropertyListItem>(activity, 0, items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = convertView != null ? (TextView) convertView : new TextView(getContext());
				PtpPropertyListItem item = getItem(position);
				row.setTextAppearance(getContext(), R.style.ListItemStyle);
				row.setPadding(16, 12, 16, 12);
				row.setCompoundDrawablePadding(16);
				row.setText(item.getTitle());
				row.setCompoundDrawablesWithIntrinsicBounds(item.getImage() != -1 ? item.getImage() : 0, 0, 0, 0);
				// The row at position selected is highlighted; -1 highlights none.
				row.setBackgroundResource(position == selected ? R.color.HoloBlueDark : android.R.color.transparent);
				return row;
			}
		});
		final CustomDialog dialog = new CustomDialog.Builder(activity).setTitle(title).setContentView(list).create();
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The dialog is dismissed before the listener runs, and the listener gets the
				// clicked position.
				dialog.dismiss();
				if (listener != null)
					listener.onClick(dialog, position);
			}
		});
		// Only a position above 0 is scrolled to: row 0 is already at the top, and -1 means none.
		if (selected > 0)
			list.setSelection(selected);
		dialog.setOnCancelListener(cancelListener);
		dialog.show();
	}

	/** The values of a property to pick from; without a listener the pick is set on the camera. */
	private static void showValueDialog(Activity activity, final PtpDeviceBase device, final int propertyCode, int offset, String title,
			ValueFormat format, int selected, DialogInterface.OnClickListener listener) {
		// Nothing is shown without a device, without the property, or when the property has no
		// list of allowed values.
		PtpProperty property = device != null ? device.getPtpProperty(propertyCode) : null;
		if (property == null || property.getEnumeration() == null)
			return;
		final Vector<?> values = property.getEnumeration();
		DslrProperty table = DslrProperty.getDslrProperty(activity.getResources(), propertyCode, device.getVendorId(), device.getProductId());
		ArrayList<PtpPropertyListItem> items = new ArrayList<PtpPropertyListItem>();
		for (Object value : values) {
			PtpPropertyListItem item = new PtpPropertyListItem();
			item.setValue(value);
			// With a format, the text comes from the format and no icon is set; without one, the
			// label and icon come from the table.
			item.setTitle(format != null ? format.format(value) : getDslrTxt(activity.getResources(), device, property, value));
			item.setImage(format == null && table != null ? table.getValueImage(getImageKey(property, value), offset) : -1);
			items.add(item);
		}
		if (title == null || title.length() == 0)
			title = table != null && table.getPropertyTitle() != null ? table.getPropertyTitle() : String.format("Property %#06x", propertyCode);
		if (listener == null) {
			// Items were built in enumeration order, so the picked position is the index of the
			// value to send.
			listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					device.setDevicePropValueCmd(propertyCode, values.get(which));
				}
			};
		}
		// A given selected value wins; otherwise the current value's index is used, which is -1
		// when the value is not listed.
		createDialog(activity, title, items, selected >= 0 ? selected : values.indexOf(property.getValue()), listener, null);
	}

	public static void createDslrDialog(Activity activity, PtpDeviceBase device, int propertyCode, String title, DialogInterface.OnClickListener listener) {
		// Offset 0 and selected -1 mean the default icon set, with the current value highlighted.
		createDslrDialog(activity, device, propertyCode, 0, title, listener, -1);
	}

	public static void createDslrDialog(Activity activity, PtpDeviceBase device, int propertyCode, int offset, String title,
			DialogInterface.OnClickListener listener, int selected) {
		showValueDialog(activity, device, propertyCode, offset, title, null, selected, listener);
	}

	public static void showExposureIndexDialog(Activity activity, PtpDeviceBase device, int propertyCode) {
		// Without a listener, the picked ISO is set on the camera.
		showExposureIndexDialog(activity, device, propertyCode, "Select ISO", null, -1);
	}

	public static void showExposureIndexDialog(Activity activity, PtpDeviceBase device, int propertyCode, String title,
			DialogInterface.OnClickListener listener, int selected) {
		showValueDialog(activity, device, propertyCode, 0, title, new ValueFormat() {
			@Override
			public String format(Object value) {
				return "ISO " + value;
			}
		}, selected, listener);
	}

	public static void showExposureCompensationDialog(Activity activity, PtpDeviceBase device, int propertyCode) {
		showValueDialog(activity, device, propertyCode, 0, "Select Exposure Compensation", new ValueFormat() {
			@Override
			public String format(Object value) {
				// Thousandths of EV: 1300 shows as +1.3 EV, and -700 as -0.7 EV.
				return String.format("%+.1f EV", ((Number) value).intValue() / 1000.0);
			}
		}, -1, null);
	}

	public static void showApertureDialog(Activity activity, PtpDeviceBase device, int propertyCode) {
		showValueDialog(activity, device, propertyCode, 0, "Select Aperture", new ValueFormat() {
			@Override
			public String format(Object value) {
				// The same hundredths as the aperture text: 800 shows as F8.0.
				return String.format("F%.1f", ((Number) value).intValue() / 100.0);
			}
		}, -1, null);
	}

	public static void showBurstNumberDialog(Activity activity, PtpDeviceBase device, int propertyCode) {
		showValueDialog(activity, device, propertyCode, 0, "Select Burst Number", new ValueFormat() {
			@Override
			public String format(Object value) {
				return value.toString();
			}
		}, -1, null);
	}

	public static void showExposureTimeDialog(Activity activity, PtpDeviceBase device) {
		// The same code and units as in updateNikonExposureTimeTextView.
		showValueDialog(activity, device, 20493, 0, "Select Shutter Speed", new ValueFormat() {
			@Override
			public String format(Object value) {
				return getExposureTime((Long) value);
			}
		}, -1, null);
	}

	public static void showExposureTimeNikonDialog(Activity activity, PtpDeviceBase device, int propertyCode) {
		showExposureTimeNikonDialog(activity, device, propertyCode, -1, null);
	}

	public static void showExposureTimeNikonDialog(Activity activity, PtpDeviceBase device, int propertyCode, int selected,
			DialogInterface.OnClickListener listener) {
		showValueDialog(activity, device, propertyCode, 0, "Select Shutter Speed", new ValueFormat() {
			@Override
			public String format(Object value) {
				return getNikonShutterSpeed((Long) value);
			}
		}, selected, listener);
	}

	public static void showInternalFlashCompensationDialog(Activity activity, PtpDeviceBase device) {
		showFlashCompensationDialog(activity, device, 53542, "Select Internal Flash Compensation");
	}

	/** Flash compensation in sixths of EV. */
	public static void showFlashCompensationDialog(Activity activity, PtpDeviceBase device, int propertyCode, String title) {
		showValueDialog(activity, device, propertyCode, 0, title, new ValueFormat() {
			@Override
			public String format(Object value) {
				// 3 shows as +0.5 EV, and -6 as -1.0 EV.
				return String.format("%+.1f EV", ((Number) value).intValue() / 6.0);
			}
		}, -1, null);
	}

	/** Sets the next (up) or previous value of the property. */
	public static void UpDownPtpProperty(Activity activity, PtpDeviceBase device, int propertyCode, boolean up) {
		UpDownPtpProperty(activity, device, propertyCode, up, 1);
	}

	public static void UpDownPtpProperty(Activity activity, PtpDeviceBase device, int propertyCode, boolean up, int steps) {
		PtpProperty property = device.getPtpProperty(propertyCode);
		if (property == null || property.getEnumeration() == null)
			return;
		Vector<?> values = property.getEnumeration();
		// indexOf gives -1 for a value not in the list, so one step up then lands on the first
		// value.
		int index = values.indexOf(property.getValue()) + (up ? steps : -steps);
		// Clamped to the list: with five values, index 3 plus two steps up gives 5, which is kept
		// at 4.
		index = Math.max(0, Math.min(values.size() - 1, index));
		// Nothing is sent when clamping leaves the value unchanged, as at either end of the list.
		if (!values.get(index).equals(property.getValue()))
			device.setDevicePropValueCmd(propertyCode, values.get(index));
	}

	// ------------------------------------------------------------------ messages and views
	public static void displayWarning(Activity activity, String title, String message) {
		// The OK button has no listener, so it only dismisses the dialog.
		new CustomDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).create().show();
	}

	public static void liveViewProhibitionMessage(Activity activity, long condition) {
		// The condition is shown as eight hex digits: 18 gives 0x00000012.
		displayWarning(activity, "Live view", String.format("The camera does not allow live view now (condition %#010x).", condition));
	}

	/** Enables or disables a layout and every control in it. */
	public static void enableDisableControls(ViewGroup layout, boolean enable) {
		layout.setEnabled(enable);
		for (int i = 0; i < layout.getChildCount(); i++) {
			View child = layout.getChildAt(i);
			// Nested groups are walked recursively, so every descendant view is set, not just the
			// direct children.
			if (child instanceof ViewGroup)
				enableDisableControls((ViewGroup) child, enable);
			else
				child.setEnabled(enable);
		}
	}
}
