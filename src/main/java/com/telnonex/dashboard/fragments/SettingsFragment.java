package com.telnonex.dashboard.fragments;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.telnonex.dashboard.R;

/**
 * The settings screen; PreferencesHelper reads what is set here.
 */
public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
