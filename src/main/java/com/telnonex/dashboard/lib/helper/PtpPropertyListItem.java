package com.telnonex.dashboard.lib.helper;

/**
 * One row of a value list: an icon (-1 for none), a title and the value it stands for.
 */
public class PtpPropertyListItem {
	private int mImage = -1;
	private String mTitle = "";
	private Object mValue = null;

	public int getImage() {
		return mImage;
	}

	public void setImage(int image) {
		mImage = image;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public Object getValue() {
		return mValue;
	}

	public void setValue(Object value) {
		mValue = value;
	}
}
