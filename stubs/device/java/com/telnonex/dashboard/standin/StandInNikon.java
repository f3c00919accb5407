/*
 * Imitates a Nikon body over PTP. The constructor builds the property table; it fills the shutter
 * codes and exposure times in pairs from SHUTTER, with bulb appended to both, so the two lists
 * stay index-aligned and propertyChanged can copy a choice from one to the other. handleInSession
 * answers the vendor operations and passes all other operations to the base class. Captures go
 * either to the card or to the single SDRAM handle, which each new capture replaces. A bulb
 * capture waits in mBulbStart until terminateCapture closes it. Events queue in mEvents until
 * GetEvent empties the queue, and mReadyCode holds the result that the next DeviceReady returns,
 * once the busy time has ended, before it resets to OK.
 */
package com.telnonex.dashboard.standin;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in camera: a Nikon body (USB vendor 0x04B0, PTP vendor
 * extension 0x0A). Standard properties are listed in its device info, its own ones by
 * GetVendorPropCodes; events wait in a queue for GetEvent. Captures go to the card or to the
 * body's memory (SDRAM, handle 0xFFFF0001); DeviceReady tells when it is done.
 */
public class StandInNikon extends StandInCamera {
	public static final int SDRAM_HANDLE = 0xFFFF0001;
	public static final long BULB = 0xFFFFFFFFL;
	private static final int OUT_OF_FOCUS = 0xA002;
	private static final int NOT_LIVE_VIEW = 0xA00B;
	private static final int MF_DRIVE_STEP_END = 0xA00C;
	private static final int BULB_RELEASE_BUSY = 0xA200;
	// live view: frame size and the whole picture's size, in which AF area positions are given
	private static final int LV_W = 640, LV_H = 424, WHOLE_W = 4288, WHOLE_H = 2848;
	private static final double[] ZOOM = {1, 2, 3, 4, 6, 8};
	private static final int[] APERTURE = {280, 320, 350, 400, 450, 500, 560, 630, 710, 800, 900, 1000, 1100, 1300, 1400, 1600, 1800, 2000, 2200};
	// shutter times as numerator, denominator pairs, shortest first
	private static final int[] SHUTTER = {1, 4000, 1, 3200, 1, 2500, 1, 2000, 1, 1600, 1, 1250, 1, 1000, 1, 800, 1, 640,
			1, 500, 1, 400, 1, 320, 1, 250, 1, 200, 1, 160, 1, 125, 1, 100, 1, 80, 1, 60, 1, 50, 1, 40, 1, 30, 1, 25,
			1, 20, 1, 15, 1, 13, 1, 10, 1, 8, 1, 6, 1, 5, 1, 4, 1, 3, 10, 25, 1, 2, 10, 16, 10, 13, 1, 1, 13, 10,
			16, 10, 2, 1, 25, 10, 3, 1, 4, 1, 5, 1, 6, 1, 8, 1, 10, 1, 13, 1, 15, 1, 20, 1, 25, 1, 30, 1};

	private final List<int[]> mEvents = new ArrayList<int[]>();
	private boolean mHostMode = false;
	private int mReadyCode = OK;
	private long mBulbStart = -1;
	private boolean mBulbSdram;
	private boolean mRecording = false;
	private int mAfX = WHOLE_W / 2;
	private int mAfY = WHOLE_H / 2;

	public StandInNikon() {
		super(1200, 0x0421, "Nikon", "Stand-in Nikon DSLR", 0x0A, "DSC_", "NEF", 0x3000);
		List<Object> shutter = new ArrayList<Object>();
		List<Object> exposure = new ArrayList<Object>();
		for (int i = 0; i < SHUTTER.length; i += 2) {
			shutter.add((long) SHUTTER[i] << 16 | SHUTTER[i + 1]);
			exposure.add((long) SHUTTER[i] * 10000 / SHUTTER[i + 1]);
		}
		Object[] movieShutter = shutter.toArray();
		shutter.add(BULB);
		exposure.add(BULB);
		Object[] ev = new Object[31];
		for (int i = 0; i < ev.length; i++)
			ev[i] = (int) Math.round((i - 15) * 1000 / 3.0);
		Object[] flashEv = new Object[19];
		for (int i = 0; i < flashEv.length; i++)
			flashEv[i] = i * 2 - 18;

		prop(0x5001, UINT8, false, 80);
		prop(0x5003, STRING, true, "4288x2848", "4288x2848", "3216x2136", "2144x1424");
		prop(0x5004, UINT8, true, 2);
		prop(0x5007, UINT16, true, 560, ints(APERTURE));
		prop(0x5008, UINT32, false, 5000);
		prop(0x500D, UINT32, true, 80, exposure.toArray());
		prop(0x500E, UINT16, false, 1);
		prop(0x500F, UINT16, true, 100);
		prop(0x5010, INT16, true, 0, ev);
		prop(0x5013, UINT16, false, 1);
		range(0x5018, UINT16, 1, 1, 100, 1);
		prop(0xD053, UINT8, true, 0, ints(0, 1));
		prop(0xD072, STRING, true, "");
		prop(0xD073, STRING, true, "");
		prop(0xD078, UINT8, true, 1);
		prop(0xD08D, UINT8, true, 0, ints(0, 1, 2, 3));
		prop(0xD090, STRING, true, "");
		prop(0xD091, UINT8, true, 0, ints(0, 1));
		prop(0xD0A4, UINT32, false, 0);
		prop(0xD100, UINT32, true, 1 << 16 | 125, shutter.toArray());
		prop(0xD105, UINT8, false, 0);
		prop(0xD108, UINT8, true, 0, ints(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10));
		prop(0xD124, INT8, true, 0, flashEv);
		prop(0xD126, INT8, true, 0, flashEv);
		prop(0xD1A2, UINT8, false, 0);
		prop(0xD1A3, UINT8, true, 0, ints(0, 1, 2, 3, 4, 5));
		prop(0xD1A4, UINT32, false, 0);
		prop(0xD1A6, UINT8, true, 0, ints(0, 1));
		prop(0xD1A8, UINT32, true, 1 << 16 | 60, movieShutter);
		prop(0xD1A9, UINT16, true, 560, ints(APERTURE));
		prop(0xD1AA, UINT32, true, 100, table("", 0x500F).toArray());
		prop(0xD1AB, INT16, true, 0, ev);
		prop(0xD1B1, INT8, false, 0);
		prop(0xD1C0, UINT8, false, 0);
		prop(0xD1C1, UINT8, false, 0);
		// flash commander: repeating flash output, count, frequency and channel, then mode,
		// compensation (1/6 EV) and output of the built-in flash and of groups A and B
		prop(0xD1D0, UINT8, true, 0, ints(0, 1, 2, 3, 4, 5));
		range(0xD1D1, UINT8, 2, 2, 10, 1);
		range(0xD1D2, UINT8, 10, 1, 50, 1);
		prop(0xD1D3, UINT8, true, 0, ints(0, 1, 2, 3));
		for (int code = 0xD1D4; code <= 0xD1DA; code += 3) {
			prop(code, UINT8, true, 0, ints(0, 1, 2, 3));
			prop(code + 1, INT8, true, 0, flashEv);
			prop(code + 2, UINT8, true, 0, ints(0, 1, 2, 3, 4, 5, 6, 7));
		}
		prop(0xD1F0, UINT8, true, 0, ints(0, 1));
		prop(0xD200, UINT8, true, 1, ints(1, 2, 3, 4, 5, 6));
		for (int code : tableCodes("")) {
			if (!mProps.containsKey(code))
				prop(code, code < 0xD000 ? UINT16 : UINT8, true, table("", code).get(0));
		}
		refresh();
		mEvents.clear();
	}

	@Override
	public synchronized boolean isLiveViewOn() {
		return intValue(0xD1A2) == 1;
	}

	@Override
	public synchronized boolean isMovieRecording() {
		return mRecording;
	}

	@Override
	protected int[] operations() {
		return new int[] {0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009, 0x100A, 0x100B, 0x100E,
				0x1014, 0x1015, 0x1016, 0x101B, 0x90C0, 0x90C1, 0x90C2, 0x90C4, 0x90C7, 0x90C8, 0x90CA, 0x90CB,
				0x9201, 0x9202, 0x9203, 0x9204, 0x9205, 0x9206, 0x9207, 0x9209, 0x920A, 0x920B, 0x920C, 0x9400};
	}

	@Override
	protected int[] events() {
		return new int[] {0x4002, 0x4004, 0x4005, 0x4006, 0x400C, 0x400D, 0xC101, 0xC102};
	}

	@Override
	protected int[] properties() {
		return codes(false);
	}

	private int[] codes(boolean vendor) {
		List<Integer> codes = new ArrayList<Integer>();
		for (int code : mProps.keySet()) {
			if ((code >= 0xD000) == vendor)
				codes.add(code);
		}
		int[] result = new int[codes.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = codes.get(i);
		return result;
	}

	private void event(int code, int param) {
		mEvents.add(new int[] {code, param});
	}

	@Override
	protected void propertyChanged(int code) {
		event(0x4006, code);
		// the two shutter properties are one setting
		if (code == 0xD100 || code == 0x500D) {
			Prop from = mProps.get(code);
			Prop to = mProps.get(code == 0xD100 ? 0x500D : 0xD100);
			int i = from.values.indexOf(from.value);
			if (i >= 0)
				setProp(to.code, to.values.get(i));
		}
	}

	@Override
	protected void refresh() {
		setProp(0xD1B1, (int) Math.max(-30, Math.min(30, Math.round(6 * stops(shutterSeconds())))));
		setProp(0xD0A4, (mRecording ? 0x400 : 0) | (intValue(0xD1A6) != 1 ? 0x2000 : 0) | (intValue(0xD1F0) != 1 ? 0x4000 : 0));
	}

	@Override
	protected double settingsEv(double seconds) {
		double n = intValue(0x5007) / 100.0;
		return log2(n * n / seconds) - log2(intValue(0x500F) / 100.0) - intValue(0x5010) / 1000.0;
	}

	@Override
	protected double shutterSeconds() {
		long v = (Long) mProps.get(0xD100).value;
		return v == BULB ? 1 / 30.0 : (double) (v >> 16) / (v & 0xffff);
	}

	@Override
	protected Reply handleInSession(int code, int[] params, byte[] dataOut) {
		switch (code) {
			case 0x100E:
				return capture(intValue(0xD10B) == 1, false);
			case 0x90C0:
				return capture(true, false);
			case 0x90CB:
				return capture(true, true);
			case 0x9207:
				return capture(param(params, 1) == 1, param(params, 0) == 0xFFFFFFFE);
			case 0x920C:
				return terminateCapture();
			case 0x90C8:
				return deviceReady();
			case 0x90C7: {
				PtpData d = new PtpData().u16(mEvents.size());
				for (int[] e : mEvents)
					d.u16(e[0]).u32(e[1]);
				mEvents.clear();
				return new Reply(OK, d.toBytes());
			}
			case 0x90CA:
				return new Reply(OK, new PtpData().u16Array(codes(true)).toBytes());
			case 0x90C2: {
				int mode = param(params, 0);
				if (mode != 0 && mode != 1)
					return new Reply(PARAMETER_NOT_SUPPORTED, null);
				mHostMode = mode == 1;
				for (int c : new int[] {0x500E, 0x5013}) {
					mProps.get(c).writable = mHostMode;
					event(0x4006, c);
				}
				return new Reply(OK, null);
			}
			case 0x90C4: {
				StoredObject o = mObjects.get(param(params, 0));
				if (o == null)
					return new Reply(INVALID_OBJECT_HANDLE, null);
				return new Reply(OK, StandInPicture.jpeg(o.stops, StandInPicture.WIDTH, StandInPicture.HEIGHT, 1, 0.5, 0.5));
			}
			case 0x90C1:
				if (isBusy() || mBulbStart >= 0)
					return new Reply(DEVICE_BUSY, null);
				busyFor(30);
				mReadyCode = intValue(0xD161) == 4 ? OUT_OF_FOCUS : OK;
				if (mReadyCode == OK)
					autofocus();
				return new Reply(OK, null);
			case 0x9206:
				mBusyUntil = 0;
				return new Reply(OK, null);
			case 0x9204:
				return mfDrive(param(params, 0), param(params, 1));
			case 0x9201:
				setProp(0xD1A2, 1);
				busyFor(50);
				return new Reply(OK, null);
			case 0x9202:
				if (!isLiveViewOn())
					return new Reply(NOT_LIVE_VIEW, null);
				mRecording = false;
				setProp(0xD1A3, 0);
				setProp(0xD1A2, 0);
				return new Reply(OK, null);
			case 0x9203:
				if (!isLiveViewOn())
					return new Reply(NOT_LIVE_VIEW, null);
				return new Reply(OK, liveView());
			case 0x9205:
				if (!isLiveViewOn())
					return new Reply(NOT_LIVE_VIEW, null);
				mAfX = Math.max(0, Math.min(WHOLE_W, param(params, 0)));
				mAfY = Math.max(0, Math.min(WHOLE_H, param(params, 1)));
				return new Reply(OK, null);
			case 0x920A:
				if (!isLiveViewOn())
					return new Reply(NOT_LIVE_VIEW, null);
				if (mRecording || ((Long) getValue(0xD0A4) & ~0x400L) != 0)
					return new Reply(ACCESS_DENIED, null);
				mRecording = true;
				return new Reply(OK, null);
			case 0x920B:
				if (!mRecording)
					return new Reply(GENERAL_ERROR, null);
				mRecording = false;
				return new Reply(OK, null);
			case 0x9209:
				return super.handleInSession(0x1004, params, dataOut);
			case 0x9400:
				return piece(mObjects.get(param(params, 0)), param(params, 2), param(params, 1));
			default:
				return super.handleInSession(code, params, dataOut);
		}
	}

	private Reply capture(boolean sdram, boolean af) {
		if (isBusy() || mBulbStart >= 0)
			return new Reply(DEVICE_BUSY, null);
		mReadyCode = OK;
		if (af && intValue(0xD161) != 4)
			autofocus();
		if ((Long) getValue(0xD100) == BULB) {
			mBulbStart = System.currentTimeMillis();
			mBulbSdram = sdram;
		} else {
			expose(shutterSeconds(), sdram);
		}
		return new Reply(OK, null);
	}

	private Reply terminateCapture() {
		if (mBulbStart < 0)
			return new Reply(GENERAL_ERROR, null);
		double seconds = Math.max(1, System.currentTimeMillis() - mBulbStart) / 1000.0;
		mBulbStart = -1;
		expose(seconds, mBulbSdram);
		return new Reply(OK, null);
	}

	/** The picture is taken: its files are stored and reported. */
	private void expose(double seconds, boolean sdram) {
		int compression = intValue(0x5004);
		if (sdram) {
			mObjects.remove(SDRAM_HANDLE);
			takePicture(seconds, 0, SDRAM_HANDLE, compression == 4, compression != 4);
			event(0xC101, SDRAM_HANDLE);
			event(0xC102, 0);
		} else {
			for (StoredObject o : takePicture(seconds, CARD, 0, compression >= 4, compression != 4))
				event(0x4002, o.handle);
			event(0x400D, 0);
		}
		busyFor(50);
	}

	private Reply deviceReady() {
		if (mBulbStart >= 0)
			return new Reply(BULB_RELEASE_BUSY, null);
		if (isBusy())
			return new Reply(DEVICE_BUSY, null);
		int code = mReadyCode;
		mReadyCode = OK;
		return new Reply(code, null);
	}

	/** Manual focus in live view: direction 1 nearer, 2 farther; the end shows in DeviceReady. */
	private Reply mfDrive(int direction, int amount) {
		if (!isLiveViewOn())
			return new Reply(NOT_LIVE_VIEW, null);
		if (isBusy())
			return new Reply(DEVICE_BUSY, null);
		if (direction != 1 && direction != 2)
			return new Reply(PARAMETER_NOT_SUPPORTED, null);
		boolean end = driveFocus(direction == 1 ? -amount : amount);
		mReadyCode = end ? MF_DRIVE_STEP_END : OK;
		busyFor(20);
		return new Reply(OK, null);
	}

	/** The live view header (big-endian sizes and display area) and the frame. */
	private byte[] liveView() {
		double zoom = ZOOM[intValue(0xD1A3)];
		int dispW = (int) (WHOLE_W / zoom);
		int dispH = (int) (WHOLE_H / zoom);
		int centreX = Math.max(dispW / 2, Math.min(WHOLE_W - dispW / 2, mAfX));
		int centreY = Math.max(dispH / 2, Math.min(WHOLE_H - dispH / 2, mAfY));
		PtpData d = new PtpData();
		for (int v : new int[] {LV_W, LV_H, WHOLE_W, WHOLE_H, dispW, dispH, centreX, centreY})
			d.u8(v >> 8).u8(v);
		return d.bytes(liveViewFrame(LV_W, LV_H, zoom, (double) centreX / WHOLE_W, (double) centreY / WHOLE_H)).toBytes();
	}
}
