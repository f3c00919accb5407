/*
 * A Dialog themed with R.style.Dialog, built by its Builder. The Builder collects a title, a
 * message, a content view and one positive button; create then inflates custom_dialog and fills in
 * only the parts that were set. The positive button calls its listener with BUTTON_POSITIVE and
 * then dismisses the dialog. Without button text, the footer is left as the layout has it.
 */
package com.telnonex.dashboard.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telnonex.dashboard.R;

/**
 * The app's dialog frame: a title bar, the content (a view or a message) and an optional button.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		super(context, R.style.Dialog);
	}

	public static class Builder {
		private final Context mContext;
		/**
		 * The title defaults to empty, so a dialog built without setTitle shows a blank title bar.
		 */
		private String mTitle = "";
		private String mMessage = null;
		private View mContentView = null;
		private String mPositiveText = null;
		private OnClickListener mPositiveListener = null;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setTitle(String title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(String message) {
			mMessage = message;
			return this;
		}

		public Builder setContentView(View view) {
			mContentView = view;
			return this;
		}

		public Builder setPositiveButton(String text, OnClickListener listener) {
			mPositiveText = text;
			mPositiveListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(mContext);
			View layout = LayoutInflater.from(mContext).inflate(R.layout.custom_dialog, null);
			((TextView) layout.findViewById(R.id.title)).setText(mTitle);
			// The message view is made visible only when a message was set.
			if (mMessage != null) {
				TextView message = (TextView) layout.findViewById(R.id.message);
				message.setText(mMessage);
				message.setVisibility(View.VISIBLE);
			}
			// A content view is added at full width and at its own height.
			if (mContentView != null)
				((LinearLayout) layout.findViewById(R.id.content)).addView(mContentView,
						new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			if (mPositiveText != null) {
				layout.findViewById(R.id.dialog_footer).setVisibility(View.VISIBLE);
				Button button = (Button) layout.findViewById(R.id.positiveButton);
				button.setText(mPositiveText);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener may be null, as with displayWarning's OK button; the dialog
						// is dismissed either way, after the listener runs.
						if (mPositiveListener != null)
							mPositiveListener.onClick(dialog, BUTTON_POSITIVE);
						dialog.dismiss();
					}
				});
			}
			dialog.setContentView(layout);
			return dialog;
		}
	}
}
