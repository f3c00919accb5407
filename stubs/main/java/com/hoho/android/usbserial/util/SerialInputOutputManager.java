// Stand-in for the old usb-serial-for-android API: reads a serial driver on an executor thread.
package com.hoho.android.usbserial.util;

import android.util.Log;

import com.hoho.android.usbserial.driver.UsbSerialDriver;

import java.util.Arrays;

/**
 * This stub only reads, while the library's manager also sends the data queued with writeAsync.
 */
public class SerialInputOutputManager implements Runnable {
	private static final String TAG = SerialInputOutputManager.class.getSimpleName();
	private static final int READ_TIMEOUT_MILLIS = 200;

	public interface Listener {
		void onNewData(byte[] data);

		void onRunError(Exception e);
	}

	private final UsbSerialDriver mDriver;
	private final Listener mListener;
	private final byte[] mReadBuffer = new byte[4096];
	private volatile boolean mIsRunning = true;

	public SerialInputOutputManager(UsbSerialDriver driver, Listener listener) {
		mDriver = driver;
		mListener = listener;
	}

	public void stop() {
		mIsRunning = false;
	}

	@Override
	public void run() {
		Log.i(TAG, "Running");
		try {
			while (mIsRunning) {
				int len = mDriver.read(mReadBuffer, READ_TIMEOUT_MILLIS);
				if (len > 0)
					mListener.onNewData(Arrays.copyOf(mReadBuffer, len));
			}
			Log.i(TAG, "Stopped");
		} catch (Exception e) {
			Log.w(TAG, "Run ending: " + e.getMessage());
			mListener.onRunError(e);
		}
	}
}
