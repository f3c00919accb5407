package com.telnonex.dashboard.lib.ptp;

/**
 * The transaction counter of one connection: each command gets the next transaction id.
 */
public class PtpSession {
	private int mSessionId = 0;

	public synchronized int getNextSessionID() {
		mSessionId++;
		// 0 and 0xFFFFFFFF are reserved transaction ids
		if (mSessionId == 0 || mSessionId == 0xFFFFFFFF)
			mSessionId = 1;
		return mSessionId;
	}
}
