package com.telnonex.dashboard.standin;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in camera: the little-endian writer and reader its answers and
 * requests are made with.
 */
public class PtpData {
	private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();

	public PtpData u8(int v) {
		mOut.write(v);
		return this;
	}

	public PtpData u16(int v) {
		return u8(v).u8(v >> 8);
	}

	public PtpData u32(int v) {
		return u16(v).u16(v >> 16);
	}

	public PtpData u64(long v) {
		return u32((int) v).u32((int) (v >> 32));
	}

	public PtpData bytes(byte[] b) {
		mOut.write(b, 0, b.length);
		return this;
	}

	/** A PTP string: a count with the NUL, then UTF-16LE. */
	public PtpData string(String s) {
		if (s.isEmpty())
			return u8(0);
		u8(s.length() + 1);
		bytes(s.getBytes(StandardCharsets.UTF_16LE));
		return u16(0);
	}

	/** UTF-16LE ended by a NUL character. */
	public PtpData utf16z(String s) {
		return bytes(s.getBytes(StandardCharsets.UTF_16LE)).u16(0);
	}

	/** An 8-bit string ended by a NUL. */
	public PtpData cString(String s) {
		return bytes(s.getBytes(StandardCharsets.ISO_8859_1)).u8(0);
	}

	public PtpData u16Array(int[] values) {
		u32(values.length);
		for (int v : values)
			u16(v);
		return this;
	}

	public PtpData u32Array(int[] values) {
		u32(values.length);
		for (int v : values)
			u32(v);
		return this;
	}

	public int size() {
		return mOut.size();
	}

	public byte[] toBytes() {
		return mOut.toByteArray();
	}

	/** A whole USB-style container: length, type, code, transaction id, payload. */
	public static byte[] container(int type, int code, int tid, byte[] payload) {
		return new PtpData().u32(12 + payload.length).u16(type).u16(code).u32(tid).bytes(payload).toBytes();
	}

	public static ByteBuffer reader(byte[] data) {
		return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
	}
}
