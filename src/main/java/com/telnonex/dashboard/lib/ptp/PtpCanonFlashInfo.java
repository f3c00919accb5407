package com.telnonex.dashboard.lib.ptp;

/**
 * The value of Canon property 0xD1CB (the flash settings), kept as the camera sent it.
 */
public class PtpCanonFlashInfo {
	private final byte[] mData;

	public PtpCanonFlashInfo(PtpBuffer buf, int size) {
		mData = new byte[size];
		System.arraycopy(buf.data(), buf.offset(), mData, 0, size);
		buf.setOffset(buf.offset() + size);
	}

	/** A buffer starting with the given U32 and the settings, its offset at the end for more. */
	public PtpBuffer testBuffer(int header) {
		PtpBuffer buf = new PtpBuffer(new byte[4 + mData.length + 64]);
		buf.put32(header);
		buf.putArray(mData);
		return buf;
	}
}
