package com.telnonex.dashboard.lib.ptp;

/**
 * The value of Canon property 0xD1CB (the flash settings), kept as the camera sent it. Its first
 * four bytes are the fields: mode, zoom, sync and exposure compensation.
 */
public class PtpCanonFlashInfo {
	public static final int MODE = 0;
	public static final int ZOOM = 1;
	public static final int SYNC = 2;
	public static final int EXP_COMP = 3;

	private final byte[] mData;

	public PtpCanonFlashInfo(PtpBuffer buf, int size) {
		mData = new byte[size];
		System.arraycopy(buf.data(), buf.offset(), mData, 0, size);
		buf.setOffset(buf.offset() + size);
	}

	/** A field (MODE, ZOOM, SYNC or EXP_COMP) as an unsigned byte. */
	public int getField(int field) {
		return mData[field] & 0xff;
	}

	/** The value with one field changed, its offset at the end: what setDevicePropValue writes. */
	public PtpBuffer getValueBuffer(int field, int value) {
		byte[] data = mData.clone();
		data[field] = (byte) value;
		PtpBuffer buf = new PtpBuffer(data);
		buf.setOffset(data.length);
		return buf;
	}

	/** A buffer starting with the given U32 and the settings, its offset at the end for more. */
	public PtpBuffer testBuffer(int header) {
		PtpBuffer buf = new PtpBuffer(new byte[4 + mData.length + 64]);
		buf.put32(header);
		buf.putArray(mData);
		return buf;
	}
}
