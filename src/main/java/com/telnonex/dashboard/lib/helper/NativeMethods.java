package com.telnonex.dashboard.lib.helper;

import android.media.ExifInterface;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

/**
 * EXIF reading and copying for the image viewer, done by android.media.ExifInterface.
 */
public class NativeMethods {
	private static final String TAG = "NativeMethods";
	// what a JPG made from a RAW keeps of the RAW's EXIF (not its size or orientation)
	private static final String[] COPIED_TAGS = { "Make", "Model", "DateTime", "DateTimeOriginal", "ExposureTime",
			"FNumber", "ISOSpeedRatings", "ExposureBiasValue", "ExposureProgram", "MeteringMode", "Flash",
			"FocalLength", "FocalLengthIn35mmFilm", "WhiteBalance", "LensModel", "Artist", "Copyright",
			"GPSLatitude", "GPSLatitudeRef", "GPSLongitude", "GPSLongitudeRef", "GPSAltitude", "GPSAltitudeRef",
			"GPSTimeStamp", "GPSDateStamp" };

	private static NativeMethods mInstance = null;

	public static synchronized NativeMethods getInstance() {
		if (mInstance == null)
			mInstance = new NativeMethods();
		return mInstance;
	}

	/** The picture's values of the tags it has, in the order asked; null when it cannot be read. */
	public ArrayList<ExifDataHelper> getImageExif(String[] tags, String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			ArrayList<ExifDataHelper> result = new ArrayList<ExifDataHelper>();
			for (String tag : tags) {
				String value = exif.getAttribute(tag);
				if (value != null)
					result.add(new ExifDataHelper(tag, value));
			}
			return result;
		} catch (IOException e) {
			Log.w(TAG, "Cannot read EXIF of " + path + ": " + e.getMessage());
			return null;
		}
	}

	/** Copies the camera and GPS tags of src into the JPG dst. */
	public boolean copyExifData(String src, String dst) {
		try {
			ExifInterface in = new ExifInterface(src);
			ExifInterface out = new ExifInterface(dst);
			for (String tag : COPIED_TAGS) {
				String value = in.getAttribute(tag);
				if (value != null)
					out.setAttribute(tag, value);
			}
			out.saveAttributes();
			return true;
		} catch (IOException e) {
			Log.w(TAG, "Cannot copy EXIF from " + src + " to " + dst + ": " + e.getMessage());
			return false;
		}
	}
}
