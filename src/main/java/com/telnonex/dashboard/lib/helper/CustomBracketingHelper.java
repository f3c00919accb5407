package com.telnonex.dashboard.lib.helper;

import java.util.ArrayList;

/**
 * A custom bracketing series over one property: shutter speed (isShutterSpeed) or exposure
 * compensation. The vendor fills propertyCode, currentValue, currentIndex and values (one entry
 * per value the camera offers, mValue in seconds for shutter speeds, in EV or for PTP 0x5010 in
 * thousandths of EV for compensation); the bracketing dialog sets the EV step and the counts.
 */
public class CustomBracketingHelper {
	// how far (in EV) a value may be from a step and still count as that step
	private static final double EV_TOLERANCE = 0.15;

	public boolean isShutterSpeed = true;
	public int propertyCode = 0;
	public Object currentValue = null;
	public int currentIndex = -1;
	public ArrayList<PtpPropertyHelper> values = null;
	public double current = 0.0;
	public double iso = 100.0;
	public double aperture = 8.0;

	/** Step between two shots of the series, in EV (a third is 1.0 / 3). */
	public double evStep = 1.0;
	public int underCount = 1;
	public int overCount = 1;
	public boolean focusFirst = false;

	public class PtpPropertyHelper {
		public Object mPropertyValue;
		public double mValue;
		public String mDisplayValue;
	}

	private double getEv(PtpPropertyHelper helper) {
		if (isShutterSpeed)
			return Math.log(helper.mValue) / Math.log(2);
		if (propertyCode == 0x5010)
			return helper.mValue / 1000;
		return helper.mValue;
	}

	private void addStep(ArrayList<Object> series, double ev) {
		PtpPropertyHelper best = null;
		double bestDiff = EV_TOLERANCE;
		for (PtpPropertyHelper helper : values) {
			double diff = Math.abs(getEv(helper) - ev);
			if (diff < bestDiff) {
				bestDiff = diff;
				best = helper;
			}
		}
		if (best != null && !series.contains(best.mPropertyValue))
			series.add(best.mPropertyValue);
	}

	/**
	 * The property values of the series: the under exposures (the darkest first), the current
	 * value, then the over exposures. A step the camera has no value for is left out.
	 */
	public ArrayList<Object> getBracketingValues() {
		ArrayList<Object> series = new ArrayList<Object>();
		if (values == null || currentIndex < 0 || currentIndex >= values.size())
			return series;
		double ev = getEv(values.get(currentIndex));
		for (int i = underCount; i > 0; i--)
			addStep(series, ev - i * evStep);
		series.add(values.get(currentIndex).mPropertyValue);
		for (int i = 1; i <= overCount; i++)
			addStep(series, ev + i * evStep);
		return series;
	}
}
