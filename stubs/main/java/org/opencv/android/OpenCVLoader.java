/*
 * Stand-in for OpenCV's Android loader: loads the natives served with the desktop OpenCV package
 * (org.openpnp:opencv) once.
 */
package org.opencv.android;

import android.util.Log;

public class OpenCVLoader {
	private static final String TAG = "OpenCVLoader";

	private static boolean mLoaded = false;

	public static synchronized boolean initDebug() {
		if (!mLoaded) {
			try {
				nu.pattern.OpenCV.loadLocally();
				mLoaded = true;
			} catch (Throwable e) {
				Log.e(TAG, "Cannot load OpenCV: " + e);
			}
		}
		return mLoaded;
	}
}
