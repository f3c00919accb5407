package com.telnonex.dashboard.lib.helper;

/**
 * One EXIF entry of a picture: the tag's name (as android.media.ExifInterface names it) and its
 * value as text.
 */
public class ExifDataHelper {
	private final String mTagName;
	private final String mValue;

	public ExifDataHelper(String tagName, String value) {
		mTagName = tagName;
		mValue = value;
	}

	public String getTagName() {
		return mTagName;
	}

	public String getValue() {
		return mValue;
	}
}
