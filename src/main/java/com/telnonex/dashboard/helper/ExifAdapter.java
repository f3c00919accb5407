/*
 * Shows a list of ExifDataHelper entries, one exif_item row per entry, with the entry's tag name
 * and value in the row's two text views.
 */
package com.telnonex.dashboard.helper;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.lib.helper.ExifDataHelper;

import java.util.ArrayList;

/**
 * The review's EXIF list: one exif_item row (tag, value) per entry.
 */
public class ExifAdapter extends ArrayAdapter<ExifDataHelper> {

	public ExifAdapter(Context context, ArrayList<ExifDataHelper> items) {
		super(context, R.layout.exif_item, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused, so a row is inflated only when the list has none to offer; it
		// is not attached to the parent because the list adds it itself.
		View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.exif_item, parent, false);
		ExifDataHelper item = getItem(position);
		((TextView) view.findViewById(R.id.txtexifdescription)).setText(item.getTagName());
		((TextView) view.findViewById(R.id.txtexifvalue)).setText(item.getValue());
		return view;
	}
}
