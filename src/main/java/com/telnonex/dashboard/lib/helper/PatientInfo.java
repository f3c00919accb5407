package com.telnonex.dashboard.lib.helper;

/**
 * The patient details entered before a capture; mPatientInfoSaved is set once they are saved.
 */
public class PatientInfo {
	public String mScreeningSite = "";
	public String mPatientId = "";
	public String mBirthDate = "";
	public String mPatientName = "";
	public String mVisionLeft = "";
	public String mVisionRight = "";
	public String mHemoglobin = "";
	public String mComment = "";
	public boolean mPatientInfoSaved = false;
}
