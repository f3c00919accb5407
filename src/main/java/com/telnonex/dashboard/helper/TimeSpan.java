/*
 * Holds a duration as one millisecond count, built either from day-to-millisecond parts or from a
 * raw count, and splits it back into hours, minutes, seconds and milliseconds.
 */
package com.telnonex.dashboard.helper;

/**
 * A length of time in days, hours, minutes, seconds and milliseconds.
 */
public class TimeSpan {
	private final long mMilliseconds;

	public TimeSpan(int days, int hours, int minutes, int seconds, int milliseconds) {
		// The 24L makes the whole chain long arithmetic, so large day counts do not overflow int;
		// e.g. 1 day 2 h 3 min 4 s 5 ms gives ((26*60+3)*60+4)*1000+5 = 93784005.
		mMilliseconds = (((days * 24L + hours) * 60 + minutes) * 60 + seconds) * 1000 + milliseconds;
	}

	private TimeSpan(long milliseconds) {
		mMilliseconds = milliseconds;
	}

	public static TimeSpan FromMilliseconds(long milliseconds) {
		return new TimeSpan(milliseconds);
	}

	public double TotalMilliseconds() {
		return mMilliseconds;
	}

	public int getHours() {
		// These are total hours, not wrapped at 24, so 93784005 ms gives 26.
		return (int) (mMilliseconds / 3600000);
	}

	public int getMinutes() {
		return (int) (mMilliseconds / 60000 % 60);
	}

	public int getSeconds() {
		return (int) (mMilliseconds / 1000 % 60);
	}

	public int getMilliseconds() {
		return (int) (mMilliseconds % 1000);
	}
}
