package com.telnonex.dashboard.lib.ptp;

import android.util.Log;

import java.nio.charset.Charset;

/**
 * A byte array with a read/write offset. Values are little-endian, as PTP sends them, unless a
 * flag asks for big-endian. A PTP container starts with U32 length, U16 type, U16 code and
 * U32 transaction id; parse() moves the offset past that 12-byte header.
 */
public class PtpBuffer {
	private static final Charset ASCII = Charset.forName("ISO-8859-1");
	private static final Charset UTF16 = Charset.forName("UTF-16LE");

	private byte[] mData;
	private int mOffset = 0;

	public PtpBuffer() {
		this(new byte[0]);
	}

	public PtpBuffer(byte[] data) {
		wrap(data);
	}

	public void wrap(byte[] data) {
		mData = data;
		mOffset = 0;
	}

	public byte[] data() {
		return mData;
	}

	public int length() {
		return mData.length;
	}

	public int offset() {
		return mOffset;
	}

	public void setOffset(int offset) {
		mOffset = offset;
	}

	public void parse() {
		mOffset = 12;
	}

	// container header, read in place
	public int getPacketLength() {
		return getU32(0, false);
	}

	public int getPacketType() {
		return getU16(4, false);
	}

	public int getPacketCode() {
		return getU16(6, false);
	}

	public int getU16(int index, boolean bigEndian) {
		int b0 = mData[index] & 0xff;
		int b1 = mData[index + 1] & 0xff;
		return bigEndian ? (b0 << 8) | b1 : (b1 << 8) | b0;
	}

	public int getU32(int index, boolean bigEndian) {
		int lo = getU16(index, bigEndian);
		int hi = getU16(index + 2, bigEndian);
		return bigEndian ? (lo << 16) | hi : (hi << 16) | lo;
	}

	// sequential reads
	public int nextU8() {
		return mData[mOffset++] & 0xff;
	}

	public int nextS8() {
		return mData[mOffset++];
	}

	public int nextU16() {
		return nextU16(false);
	}

	public int nextU16(boolean bigEndian) {
		int value = getU16(mOffset, bigEndian);
		mOffset += 2;
		return value;
	}

	public int nextU32() {
		int value = getU32(mOffset, false);
		mOffset += 4;
		return value;
	}

	public int nextS32() {
		return nextU32();
	}

	public long nextU64() {
		long lo = nextU32() & 0xffffffffL;
		long hi = nextU32() & 0xffffffffL;
		return (hi << 32) | lo;
	}

	public int[] nextU16Array() {
		int count = nextU32();
		int[] values = new int[count];
		for (int i = 0; i < count; i++)
			values[i] = nextU16();
		return values;
	}

	public int[] nextU32Array() {
		int count = nextU32();
		int[] values = new int[count];
		for (int i = 0; i < count; i++)
			values[i] = nextU32();
		return values;
	}

	/** An 8-bit string up to its NUL (which is consumed) or maxLength bytes. */
	public String nextStringNullTerminated(int maxLength) {
		int start = mOffset;
		int end = start;
		while (end < mData.length && end - start < maxLength && mData[end] != 0)
			end++;
		mOffset = end < mData.length && mData[end] == 0 ? end + 1 : end;
		return new String(mData, start, end - start, ASCII);
	}

	/** A PTP string: U8 character count (NUL included) and UTF-16LE characters. */
	public String nextString() {
		int count = nextU8();
		if (count == 0)
			return "";
		String value = new String(mData, mOffset, (count - 1) * 2, UTF16);
		mOffset += count * 2;
		return value;
	}

	// sequential writes
	public void put8(int value) {
		mData[mOffset++] = (byte) value;
	}

	public void put16(int value) {
		put8(value);
		put8(value >> 8);
	}

	public void put32(int value) {
		put16(value);
		put16(value >> 16);
	}

	public void putArray(byte[] values) {
		System.arraycopy(values, 0, mData, mOffset, values.length);
		mOffset += values.length;
	}

	public void putStringNullTerminated(String value) {
		putArray(value.getBytes(ASCII));
		put8(0);
	}

	public void putString(String value) {
		if (value.length() == 0) {
			put8(0);
			return;
		}
		put8(value.length() + 1);
		putArray(value.getBytes(UTF16));
		put16(0);
	}

	/** The bytes written so far, from 0 to the offset. */
	public byte[] getOffsetArray() {
		byte[] result = new byte[mOffset];
		System.arraycopy(mData, 0, result, 0, mOffset);
		return result;
	}

	public void dumpPtpData(String tag, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < length && i < mData.length; i++) {
			if (i % 16 == 0)
				sb.append(String.format("\n%04x:", i));
			sb.append(String.format(" %02x", mData[i] & 0xff));
		}
		Log.d(tag, sb.toString());
	}
}
