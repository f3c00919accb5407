/*
 * Backs a grid of camera pictures, local pictures and folders held in a list of ImageObjectHelper,
 * and setItems swaps in a new list and refreshes the grid. Each cell shows a folder icon, a
 * decoded thumbnail or an icon chosen by file name. It also shows the name, with a percentage
 * while a download is partway, and the activated state for checked items.
 */
package com.telnonex.dashboard.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.lib.helper.ImageObjectHelper;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The image viewer's gallery: one img_item cell per picture (its thumbnail and name) or folder
 * ("..": the folder above). A checked item is highlighted; a download from the camera shows its
 * progress.
 */
public class ImageGalleryAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private ArrayList<ImageObjectHelper> mItems;

	public ImageGalleryAdapter(Context context, ArrayList<ImageObjectHelper> items) {
		mInflater = LayoutInflater.from(context);
		mItems = items;
	}

	/**
	 * Returns the adapter's own list, so changes made through it are what getCount and getView
	 * read next.
	 */
	public ArrayList<ImageObjectHelper> items() {
		return mItems;
	}

	public void setItems(ArrayList<ImageObjectHelper> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public ImageObjectHelper getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so an item's id changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : mInflater.inflate(R.layout.img_item, parent, false);
		ImageObjectHelper item = mItems.get(position);
		ImageView thumb = (ImageView) view.findViewById(R.id.thumbImage);
		// Camera objects are named by their object info; items without one must have a file.
		String name = item.objectInfo != null ? item.objectInfo.filename : item.file.getName();
		if (item.file != null && item.file.isDirectory()) {
			thumb.setImageResource("..".equals(item.file.getName()) ? R.drawable.folderup : R.drawable.folder);
		} else {
			// A thumbnail is decoded only for items with a local file. When there is none or it
			// can't be decoded, a movie, raw or JPEG icon is picked by the name.
			Bitmap bmp = item.file != null ? BitmapFactory.decodeFile(item.getThumbFile().getAbsolutePath()) : null;
			if (bmp != null)
				thumb.setImageBitmap(bmp);
			else if (ImageObjectHelper.isMovie(name))
				thumb.setImageResource(R.drawable.movierec);
			else
				thumb.setImageResource(ImageObjectHelper.isRawImage(name) ? R.drawable.img_raw : R.drawable.img_jpg);
		}
		// The percentage shows only while 0 < progress < compressed size, and 100L keeps the
		// product in long; 512 of 2048 bytes gives "name 25%".
		if (item.objectInfo != null && item.progress > 0 && item.progress < item.objectInfo.objectCompressedSize)
			name = String.format(Locale.US, "%s %d%%", name, item.progress * 100L / item.objectInfo.objectCompressedSize);
		((TextView) view.findViewById(R.id.imgName)).setText(name);
		// The activated state is what highlights checked items.
		view.setActivated(item.isChecked);
		return view;
	}
}
