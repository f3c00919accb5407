/*
 * updateGpsLocation starts a round by registering one listener on each enabled provider. Each fix
 * updates the round's best and mLocation. After getGpsSamples fixes the listener is removed, and
 * while tagging is enabled the next round is posted to the main looper getGpsInterval minutes
 * later. mIsListening keeps rounds from overlapping, and stopGpsLocator cancels both the pending
 * round and the listener but keeps mLocation. addGpsLocation writes the latest mLocation into a
 * file's EXIF as degree, minute and second rationals.
 */
package com.telnonex.dashboard.lib.helper;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Keeps a current location for tagging pictures. A round listens to the GPS and network providers
 * until the preferred number of fixes came in and keeps the most accurate; rounds repeat after the
 * preferred interval while GPS tagging is enabled.
 */
public class GpsLocationHelper {
	private static final String TAG = "GpsLocationHelper";

	private LocationManager mLocationManager;
	private PreferencesHelper mPrefs;
	/**
	 * The next round is scheduled on this main-looper handler.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * The location handed out for tagging, kept across rounds until disableGpsLocation clears it.
	 */
	private Location mLocation = null;
	/**
	 * The best fix of the running round, reset when each round starts.
	 */
	private Location mRoundBest = null;
	private int mSampleCount = 0;
	private boolean mIsListening = false;

	public GpsLocationHelper(Context context, PreferencesHelper prefs) {
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		mPrefs = prefs;
	}

	private LocationListener mLocationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			Log.d(TAG, "Location fix: " + location);
			// Fixes from both providers come through this one listener and compete by
			// isBetterLocation.
			if (mRoundBest == null || isBetterLocation(location, mRoundBest))
				mRoundBest = location;
			// mLocation follows the round's best from the first fix on, not only at the end of the
			// round.
			mLocation = mRoundBest;
			mSampleCount++;
			// Fixes from all providers are counted together; e.g. with 3 samples, two GPS fixes
			// and one network fix end the round.
			if (mSampleCount >= mPrefs.getGpsSamples()) {
				removeUpdates();
				// The interval is in minutes, and 60000L keeps the product long; with tagging
				// disabled no further round is scheduled.
				if (mPrefs.getIsGpsInfoEnabled())
					mHandler.postDelayed(mUpdateRunnable, mPrefs.getGpsInterval() * 60000L);
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "Provider " + provider + " status " + status);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Log.d(TAG, "Provider enabled: " + provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			Log.d(TAG, "Provider disabled: " + provider);
		}
	};

	private Runnable mUpdateRunnable = new Runnable() {
		@Override
		public void run() {
			updateGpsLocation();
		}
	};

	/**
	 * A fix with accuracy beats one without, then the smaller accuracy radius wins, and on a tie
	 * the newer fix wins; e.g. 8 m beats 20 m whatever their times.
	 */
	private static boolean isBetterLocation(Location location, Location best) {
		if (location.hasAccuracy() != best.hasAccuracy())
			return location.hasAccuracy();
		if (location.getAccuracy() != best.getAccuracy())
			return location.getAccuracy() < best.getAccuracy();
		return location.getTime() > best.getTime();
	}

	/** Starts a round of location fixes unless one is running. */
	public void updateGpsLocation() {
		// Returns at once while a round runs, so a call during a round does not restart it.
		if (mIsListening || mLocationManager == null)
			return;
		// A call between rounds drops the scheduled round, so the round starts now and does not
		// run twice.
		mHandler.removeCallbacks(mUpdateRunnable);
		mRoundBest = null;
		mSampleCount = 0;
		try {
			for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
				if (mLocationManager.isProviderEnabled(provider)) {
					mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
					// Set only when a provider was registered; with both providers off no round
					// runs and nothing is rescheduled, so only a later call starts one.
					mIsListening = true;
				}
			}
		} catch (SecurityException e) {
			// A missing permission ends the loop; a provider registered before it keeps listening.
			Log.w(TAG, "No location permission: " + e.getMessage());
		}
		Log.d(TAG, "Location round started: " + mIsListening);
	}

	private void removeUpdates() {
		if (mIsListening) {
			mLocationManager.removeUpdates(mLocationListener);
			mIsListening = false;
		}
	}

	/** GPS tagging was switched off: stops listening and forgets the location. */
	public void disableGpsLocation() {
		stopGpsLocator();
		mLocation = null;
	}

	public void stopGpsLocator() {
		mHandler.removeCallbacks(mUpdateRunnable);
		removeUpdates();
	}

	/**
	 * Degrees and minutes become whole numbers and seconds are given in thousandths, with the sign
	 * dropped because the REF tag carries it; e.g. -33.8675 gives 33/1,52/1,3000/1000.
	 */
	private static String toRational(double value) {
		value = Math.abs(value);
		int degrees = (int) value;
		value = (value - degrees) * 60;
		int minutes = (int) value;
		int seconds = (int) Math.round((value - minutes) * 60 * 1000);
		// Locale.US keeps ASCII digits in the EXIF text whatever the device language.
		return String.format(Locale.US, "%d/1,%d/1,%d/1000", degrees, minutes, seconds);
	}

	/** Writes the last location into the picture's EXIF; nothing happens without a location. */
	public void addGpsLocation(File file) {
		// Read once into a local, so every tag uses the same fix.
		Location location = mLocation;
		if (location == null || file == null)
			return;
		try {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(location.getLatitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(location.getLongitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
			if (location.hasAltitude()) {
				// Altitude is written in hundredths of a metre as an absolute value, with ref 1
				// for below sea level; e.g. -12.34 m gives 1234/100 and ref 1.
				exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, String.format(Locale.US, "%d/100", Math.round(Math.abs(location.getAltitude()) * 100)));
				exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, location.getAltitude() < 0 ? "1" : "0");
			}
			// Nothing reaches the file until saveAttributes rewrites it.
			exif.saveAttributes();
			Log.d(TAG, "GPS location added to " + file.getName());
		} catch (IOException e) {
			Log.w(TAG, "Cannot tag " + file.getName() + ": " + e.getMessage());
		}
	}
}
