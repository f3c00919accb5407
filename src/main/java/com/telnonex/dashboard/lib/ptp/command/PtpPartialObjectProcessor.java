package com.telnonex.dashboard.lib.ptp.command;

import android.util.Log;

import com.telnonex.dashboard.lib.ptp.PtpBuffer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Downloads an object in pieces: each round's data is appended to the save file and the command
 * is sent again with the offset (parameter 2) moved on, until the whole size has arrived.
 */
public class PtpPartialObjectProcessor implements PtpCommand.PtpCommandFinalProcessor {
	private static final String TAG = "PtpPartialObjectProcessor";

	public interface PtpPartialObjectProgressListener {
		void onProgress(int progress);
	}

	private final int mTotalSize;
	private final int mMaxSize;
	private final File mSaveFile;
	private OutputStream mStream = null;
	private int mReceived = 0;
	private PtpPartialObjectProgressListener mProgressListener = null;

	public PtpPartialObjectProcessor(int totalSize, int maxSize, File saveFile) {
		mTotalSize = totalSize;
		mMaxSize = maxSize;
		mSaveFile = saveFile;
	}

	public void setProgressListener(PtpPartialObjectProgressListener listener) {
		mProgressListener = listener;
	}

	@Override
	public boolean doFinalProcessing(PtpCommand cmd) {
		PtpBuffer data = cmd.incomingData();
		int length = data == null ? 0 : data.length() - 12;
		try {
			if (mStream == null)
				mStream = new BufferedOutputStream(new FileOutputStream(mSaveFile));
			if (length > 0)
				mStream.write(data.data(), 12, length);
			mReceived += length;
			if (mProgressListener != null)
				mProgressListener.onProgress(mReceived);
			if (length > 0 && mReceived < mTotalSize) {
				setNextOffset(cmd, mReceived, Math.min(mMaxSize, mTotalSize - mReceived));
				return true;
			}
			mStream.close();
		} catch (IOException e) {
			Log.e(TAG, "Error writing " + mSaveFile + ": " + e.getMessage());
		}
		return false;
	}

	/** The next round asks for size bytes at offset. */
	protected void setNextOffset(PtpCommand cmd, int offset, int size) {
		cmd.setParam(1, offset);
		cmd.setParam(2, size);
	}
}
