/*
 * Wraps the context's default SharedPreferences. Each getter reads one key with a fixed default,
 * so an unset key yields that default, and each setter writes one key with commit(). No values are
 * cached here, so every call sees what was last committed. getSdramSavingLocation is the only
 * getter that writes: it stores a default folder and may create that folder on disk.
 */
package com.telnonex.dashboard.lib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;

/**
 * Typed access to the app's default shared preferences. The settings screen stores numbers as
 * strings (list and text preferences), so those are parsed here.
 */
public class PreferencesHelper {
	private static final String TAG = "PreferencesHelper";

	/**
	 * Comes from the constructor and serves every read and write in this class.
	 */
	private SharedPreferences mPrefs;

	public PreferencesHelper(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public SharedPreferences getPreferences() {
		// Gives callers the raw instance, so they can use keys these methods do not cover.
		return mPrefs;
	}

	public boolean getLiveViewAtStart() {
		return mPrefs.getBoolean("pref_key_lv_at_startup", false);
	}

	public boolean getLiveViewReturn() {
		return mPrefs.getBoolean("pref_key_lv_return", true);
	}

	public boolean getLiveViewKeepAspectRatio() {
		return mPrefs.getBoolean("pref_key_lv_aspect_ratio", true);
	}

	public boolean getLiveViewAutoFocus() {
		return mPrefs.getBoolean("pref_key_lv_auto_focus", false);
	}

	/** Live view settings (LiveviewSettingsDialog): the LiveViewGlSurfaceView HISTOGRAM_* and FILTER_* values. */
	public int getLiveViewHistogram() {
		// Histogram and filter are stored as real ints, unlike the numbering and GPS values, so
		// getInt works here; a string stored under this key would make getInt throw
		// ClassCastException.
		return mPrefs.getInt("pref_key_lv_histogram", 0);
	}

	public void setLiveViewHistogram(int value) {
		// commit() writes synchronously and returns whether it succeeded; that result is ignored
		// here and in the other setters.
		mPrefs.edit().putInt("pref_key_lv_histogram", value).commit();
	}

	public int getLiveViewFilter() {
		return mPrefs.getInt("pref_key_lv_filter", 0);
	}

	public void setLiveViewFilter(int value) {
		mPrefs.edit().putInt("pref_key_lv_filter", value).commit();
	}

	public boolean getLiveViewGrid() {
		return mPrefs.getBoolean("pref_key_lv_grid", false);
	}

	public void setLiveViewGrid(boolean value) {
		mPrefs.edit().putBoolean("pref_key_lv_grid", value).commit();
	}

	public boolean getLiveViewFocusPeaking() {
		return mPrefs.getBoolean("pref_key_lv_focus_peaking", false);
	}

	public void setLiveViewFocusPeaking(boolean value) {
		mPrefs.edit().putBoolean("pref_key_lv_focus_peaking", value).commit();
	}

	public boolean getAFBeforeCapture() {
		return mPrefs.getBoolean("pref_key_shooting_af", false);
	}

	public void setAFBeforeCapture(boolean value) {
		mPrefs.edit().putBoolean("pref_key_shooting_af", value).commit();
	}

	public boolean getCaptureToSdram() {
		return mPrefs.getBoolean("pref_key_shooting_sdram", false);
	}

	public boolean getShootingReviewImage() {
		return mPrefs.getBoolean("pref_key_shooting_review_image", true);
	}

	public boolean getShootingReviewRawImage() {
		return mPrefs.getBoolean("pref_key_shooting_review_raw_image", false);
	}

	public boolean getKeepScreenOn() {
		return mPrefs.getBoolean("pref_key_general_keep_screen_on", true);
	}

	public boolean getFullscreen() {
		return mPrefs.getBoolean("pref_key_general_fullscreen", false);
	}

	public boolean getMinimalUi() {
		return mPrefs.getBoolean("pref_key_general_minimal_ui", false);
	}

	/** Patient information is asked for before each capture and written to the camera. */
	public boolean getUsePatientInfo() {
		return mPrefs.getBoolean("pref_key_general_patient_info", false);
	}

	/**
	 * The folder pictures are saved to. An unset location gets the default, which is written back
	 * so the image viewer (which reads the key itself) uses the same folder.
	 */
	public String getSdramSavingLocation() {
		// The default "" stands for an unset key, which the isEmpty check below replaces.
		String location = mPrefs.getString("pref_key_sdram_saving_location", "");
		if (location.isEmpty()) {
			// This resolves to a "DslrDashboard" folder inside the shared public Pictures
			// directory.
			location = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "DslrDashboard").getAbsolutePath();
			mPrefs.edit().putString("pref_key_sdram_saving_location", location).commit();
		}
		File folder = new File(location);
		// A failed mkdirs is only logged, and the path is still returned, so callers can get a
		// folder that does not exist.
		if (!folder.exists() && !folder.mkdirs())
			Log.w(TAG, "Cannot create " + location);
		return location;
	}

	public String getSdramPrefix() {
		return mPrefs.getString("pref_key_sdram_prefix", "dslr");
	}

	public int getSdramNumbering() {
		// parseInt throws NumberFormatException when the stored text is not a whole number, e.g.
		// an empty entry; "1" is used only when the key is absent.
		return Integer.parseInt(mPrefs.getString("pref_key_sdram_numbering", "1"));
	}

	public void setSdramNumbering(int value) {
		// Stored as a string so the string-based getter can read it back; e.g. 42 is saved as
		// "42".
		mPrefs.edit().putString("pref_key_sdram_numbering", String.valueOf(value)).commit();
	}

	public boolean getIsGpsInfoEnabled() {
		return mPrefs.getBoolean("pref_key_gps_enabled", false);
	}

	public int getGpsSamples() {
		// The same parse rule applies; an absent key gives 3 samples.
		return Integer.parseInt(mPrefs.getString("pref_key_gps_samples", "3"));
	}

	/** Minutes between two location rounds. */
	public int getGpsInterval() {
		// An absent key gives "5", which parses to 5 minutes.
		return Integer.parseInt(mPrefs.getString("pref_key_gps_interval", "5"));
	}

	public String getNetServerIp() {
		// An empty string means no server address has been set.
		return mPrefs.getString("pref_key_net_server_ip", "");
	}

	public boolean getLrtDeleteSdcardJpg() {
		return mPrefs.getBoolean("pref_key_lrt_delete_sdcard_jpg", false);
	}

	public boolean getLrtDeleteAndroidJpg() {
		return mPrefs.getBoolean("pref_key_lrt_delete_android_jpg", false);
	}
}
