package com.telnonex.dashboard.lib.ptp;

/**
 * The transaction counter of one connection: each command gets the next transaction id.
 */
public class PtpSession {
	private int mTransactionId = 0;

	public synchronized int getNextTransactionId() {
		mTransactionId++;
		// 0 and 0xFFFFFFFF are reserved transaction ids
		if (mTransactionId == 0 || mTransactionId == 0xFFFFFFFF)
			mTransactionId = 1;
		return mTransactionId;
	}
}
