/*
 * Keeps its checked flag in mChecked and adds the platform's checked state to its drawable state,
 * so a state-list background can draw each state. setChecked and toggle refresh that state only
 * when the flag changes.
 */
package com.telnonex.dashboard.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * An image button that stays checked or unchecked; its background shows the state.
 */
public class CheckableImageView extends ImageView implements Checkable {
	private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};
	private boolean mChecked = false;

	public CheckableImageView(Context context) {
		super(context);
	}

	public CheckableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public int[] onCreateDrawableState(int extraSpace) {
		// One extra slot is requested so the checked state fits when it is merged in.
		int[] state = super.onCreateDrawableState(extraSpace + 1);
		if (mChecked)
			mergeDrawableStates(state, CHECKED_STATE_SET);
		return state;
	}

	@Override
	public boolean isChecked() {
		return mChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Setting the same value again skips the drawable refresh.
		if (mChecked != checked) {
			mChecked = checked;
			refreshDrawableState();
		}
	}

	@Override
	public void toggle() {
		setChecked(!mChecked);
	}
}
