package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

/**
 * The text the camera writes into its images: Nikon's image comment (53392) and its enable flag
 * (53393), Canon's artist (53712) and copyright (53713). Save writes them and closes.
 */
public class CommentDialog extends DslrFragmentBase {

	/**
	 * Views set in onCreateDialog; initDialog and onPtpPropertyChanged use them, so neither may
	 * run before it.
	 */
	private EditText mComment;
	private CheckBox mCommentEnabled;
	private View mCopyrightLayout;
	private EditText mCopyright;
	private CheckBox mCopyrightEnabled;
	private View mArtistLayout;
	private EditText mArtist;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_comment, null);
		mComment = (EditText) view.findViewById(R.id.edit_comment);
		mCommentEnabled = (CheckBox) view.findViewById(R.id.chk_comment_enabled);
		mCopyrightLayout = view.findViewById(R.id.layout_copyright);
		mCopyright = (EditText) view.findViewById(R.id.edit_copyright);
		mCopyrightEnabled = (CheckBox) view.findViewById(R.id.chk_copyright_enabled);
		mArtistLayout = view.findViewById(R.id.layout_artist);
		mArtist = (EditText) view.findViewById(R.id.edit_artist);
		Button save = (Button) view.findViewById(R.id.btn_save_comment);
		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Writes the values, then closes; closing the dialog any other way writes nothing.
				saveComment();
				dismiss();
			}
		});
		return new CustomDialog.Builder(getActivity()).setTitle("Image comment").setContentView(view).create();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refilled on every resume, so unsaved edits are replaced by the camera's values.
		initDialog();
	}

	/** Shows the active vendor's fields with the camera's values. */
	private void initDialog() {
		// Without a device, the views keep whatever they show.
		if (mPtpDevice == null)
			return;
		// Vendor id 1193 is handled as Canon throughout this class; every other id gets the
		// comment fields.
		boolean canon = mPtpDevice.getVendorId() == 1193;
		mComment.setVisibility(canon ? View.GONE : View.VISIBLE);
		mCommentEnabled.setVisibility(canon ? View.GONE : View.VISIBLE);
		mCopyrightLayout.setVisibility(canon ? View.VISIBLE : View.GONE);
		mArtistLayout.setVisibility(canon ? View.VISIBLE : View.GONE);
		if (canon) {
			// Reuses the property handler to fill the views; a missing property comes back null
			// and is skipped there.
			onPtpPropertyChanged(mPtpDevice.getPtpProperty(53712));
			onPtpPropertyChanged(mPtpDevice.getPtpProperty(53713));
		} else {
			onPtpPropertyChanged(mPtpDevice.getPtpProperty(53392));
			onPtpPropertyChanged(mPtpDevice.getPtpProperty(53393));
		}
	}

	/** Canon has no copyright flag: an unchecked copyright is written empty. */
	private void saveComment() {
		// Checks the vendor again at save time, so the properties written match the device active
		// now; mPtpDevice must not be null.
		if (mPtpDevice.getVendorId() == 1193) {
			mPtpDevice.setDevicePropValueCmd(53712, mArtist.getText().toString());
			mPtpDevice.setDevicePropValueCmd(53713, mCopyrightEnabled.isChecked() ? mCopyright.getText().toString() : "");
		} else {
			mPtpDevice.setDevicePropValueCmd(53392, mComment.getText().toString());
			// The flag is written as 1 or 0, matching how onPtpPropertyChanged reads it back.
			mPtpDevice.setDevicePropValueCmd(53393, mCommentEnabled.isChecked() ? 1 : 0);
		}
	}

	private static String getText(PtpProperty property) {
		// Null becomes an empty string and text is trimmed, so a value of only spaces reads as
		// empty.
		return property.getValue() == null ? "" : property.getValue().toString().trim();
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
		if (property == null)
			return;
		switch (property.getPropertyCode()) {
			case 53392:
				mComment.setText(getText(property));
				break;
			case 53393:
				// Only a value of exactly 1 checks the box; the value is cast to Number.
				mCommentEnabled.setChecked(((Number) property.getValue()).intValue() == 1);
				break;
			case 53712:
				mArtist.setText(getText(property));
				break;
			case 53713:
				mCopyright.setText(getText(property));
				mCopyrightEnabled.setChecked(getText(property).length() > 0);
				break;
		}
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
