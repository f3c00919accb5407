package com.telnonex.dashboard.standin;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stand-in camera: a Canon EOS body (USB vendor 0x04A9, PTP vendor
 * extension 0x0B). Its own properties are set with SetDevicePropValueEx and reported, like
 * everything that happens on it, as records of GetEvent: [u32 size][u32 type][payload], ended by
 * [8][0]. Values are Canon codes in a u32 (exposure compensation a signed byte in 1/8 EV); the
 * image format is an entry list, given to tests as entry 1 | entry 2 << 16, each entry
 * type << 11 | size << 5 | compression. The capture destination 0xD11C has bit 2 for the card
 * and bit 4 for the computer (6: both).
 */
public class StandInCanon extends StandInCamera {
	public static final int BULB = 0x0C;
	private static final int IMAGE_FORMAT = 0xE001;
	private static final int NOT_READY = 0xA102;
	// live view: frame size and the sensor's size, in which zoom positions are given
	private static final int LV_W = 640, LV_H = 424, SENSOR_W = 5184, SENSOR_H = 3456;
	private static final int BOX_W = SENSOR_W / 5, BOX_H = SENSOR_H / 5;
	// image formats: JPEG in sizes and qualities, raw and small raws, raw with JPEG
	private static final int[] FORMATS = {0x0802, 0x0803, 0x0822, 0x0823, 0x0842, 0x0843, 0x09c2, 0x09c3, 0x09e3,
			0x0a03, 0x3004, 0x3024, 0x3044, 0x08023004, 0x08023024, 0x08023044, 0x08033004, 0x08033024, 0x08033044,
			0x08223004, 0x08223024, 0x08223044, 0x08233004, 0x08233024, 0x08233044, 0x08423004, 0x08423024,
			0x08423044, 0x08433004, 0x08433024, 0x08433044};

	private final List<byte[]> mRecords = new ArrayList<byte[]>();
	private int mRemoteMode = 0;
	private int mEventMode = 0;
	private long mBulbStart = -1;
	private boolean mMovieMode = false;
	private int mZoom = 1;
	private int mZoomX = (SENSOR_W - BOX_W) / 2;
	private int mZoomY = (SENSOR_H - BOX_H) / 2;

	public StandInCanon() {
		super(1193, 0x3250, "Canon", "Stand-in Canon EOS", 0x0B, "IMG_", "CR2", 0xB103);
		prop(0x5001, UINT8, false, 80);
		eos(0xD101, INT32, true, 0x30);
		eos(0xD102, INT32, true, 0x70);
		eos(0xD103, INT32, true, 0x48);
		eos(0xD104, INT32, true, 0).values.sort(Comparator.comparingInt(v -> (byte) (int) (Integer) v));
		eos(0xD106, INT32, true, 0);
		eos(0xD107, INT32, true, 3);
		eos(0xD108, INT32, true, 0);
		eos(0xD109, INT32, true, 0);
		eos(0xD110, INT32, true, 0x81);
		eos(0xD115, STRING, true, "");
		eos(0xD11B, INT32, false, 0);
		eos(0xD11C, INT32, true, 2);
		eos(0xD120, IMAGE_FORMAT, true, 0x0803, ints(FORMATS));
		eos(0xD138, INT32, false, 3);
		eos(0xD1B0, INT32, true, 0);
		eos(0xD1B3, INT32, true, 0);
		eos(0xD1B8, INT32, true, 0);
		eos(0xD1BA, INT32, true, 1);
		// flash settings: four bytes (mode, zoom, sync, compensation) the host reads as raw data
		eos(0xD1CB, INT32, true, 0).values.clear();
		eos(0xD1D0, STRING, true, "");
		eos(0xD1D1, STRING, true, "");
		refresh();
		mRecords.clear();
	}

	private Prop eos(int code, int type, boolean writable, Object value, Object... values) {
		Prop p = prop(code, type, writable, value, values);
		p.described = false;
		return p;
	}

	@Override
	public synchronized boolean isLiveViewOn() {
		return intValue(0xD1B0) != 0;
	}

	@Override
	public synchronized boolean isMovieRecording() {
		return intValue(0xD1B8) == 4;
	}

	@Override
	protected int[] operations() {
		return new int[] {0x1001, 0x1002, 0x1003, 0x1004, 0x1005, 0x1007, 0x1008, 0x1009, 0x100A, 0x100B, 0x1014,
				0x1015, 0x101B, 0x9107, 0x9108, 0x910F, 0x9110, 0x9114, 0x9115, 0x9116, 0x9117, 0x9118, 0x911A,
				0x911B, 0x911C, 0x9125, 0x9126, 0x9127, 0x9128, 0x9129, 0x9133, 0x9134, 0x913D, 0x913F, 0x9153,
				0x9154, 0x9155, 0x9158, 0x9159, 0x9160, 0xA1E8};
	}

	@Override
	protected int[] events() {
		return new int[] {0xC181, 0xC182, 0xC185, 0xC186, 0xC189, 0xC18A, 0xC18B};
	}

	@Override
	protected int[] properties() {
		return new int[] {0x5001};
	}

	private void record(int type, PtpData payload) {
		byte[] p = payload.toBytes();
		mRecords.add(new PtpData().u32(8 + p.length).u32(type).bytes(p).toBytes());
	}

	@Override
	protected void propertyChanged(int code) {
		record(0xC189, value(code));
	}

	/** A PropValueChanged payload: the code, then the value in the property's form. */
	private PtpData value(int code) {
		Prop p = mProps.get(code);
		return put(new PtpData().u32(code), p, p.value);
	}

	/** One value in the property's form; an image format is its list of entries. */
	private PtpData put(PtpData d, Prop p, Object value) {
		if (p.type == STRING)
			return d.cString((String) value);
		int v = (Integer) value;
		if (p.type != IMAGE_FORMAT)
			return d.u32(v);
		d.u32(v >>> 16 != 0 ? 2 : 1);
		for (int e = v; e != 0; e >>>= 16)
			d.u32(16).u32((e >> 11) & 0x1f).u32((e >> 5) & 0x3f).u32(e & 0x1f);
		return d;
	}

	/** What the first GetEvent after SetEventMode(1) tells: every value and every list. */
	private void reportAll() {
		for (Prop p : mProps.values()) {
			if (p.described)
				continue;
			record(0xC189, value(p.code));
			if (!p.values.isEmpty()) {
				PtpData d = new PtpData().u32(p.code).u32(3).u32(p.values.size());
				for (Object v : p.values)
					put(d, p, v);
				record(0xC18A, d);
			}
		}
	}

	@Override
	protected void refresh() {
		setProp(0xD11B, freeImages());
	}

	@Override
	protected double settingsEv(double seconds) {
		// APEX: aperture value (log2 of N squared) from the code, then the time
		double ev = (intValue(0xD101) - 8) / 8.0 - log2(seconds);
		int iso = intValue(0xD103);
		// auto ISO picks the sensitivity that exposes the scene right, from 100 to 12800
		double sv = iso == 0 ? Math.max(0, Math.min(7, ev - mSceneEv)) : (iso - 0x48) / 8.0;
		return ev - sv - (byte) intValue(0xD104) / 8.0;
	}

	@Override
	protected double shutterSeconds() {
		int code = intValue(0xD102);
		return code == BULB ? 1 / 30.0 : Math.pow(2, -(code - 56) / 8.0);
	}

	@Override
	protected Reply handleInSession(int code, int[] params, byte[] dataOut) {
		int p0 = param(params, 0);
		switch (code) {
			case 0x9114:
				mRemoteMode = p0;
				return new Reply(OK, null);
			case 0x9115:
				mEventMode = p0;
				if (p0 == 1)
					reportAll();
				return new Reply(OK, null);
			case 0x9116: {
				PtpData d = new PtpData();
				if (mEventMode != 0) {
					for (byte[] r : mRecords)
						d.bytes(r);
					mRecords.clear();
				}
				return new Reply(OK, d.u32(8).u32(0).toBytes());
			}
			case 0x9108:
				return new Reply(OK, deviceInfoEx());
			case 0x9110:
				return setValueEx(dataOut);
			case 0x9127:
				if (!mProps.containsKey(p0) || mProps.get(p0).described)
					return new Reply(DEVICE_PROP_NOT_SUPPORTED, null);
				record(0xC189, value(p0));
				return new Reply(OK, null);
			case 0x911A:
			case 0x911B:
			case 0x911C:
			case 0x913D:
			case 0x913F:
			case 0xA1E8:
				return new Reply(OK, null);
			case 0x9128:
				return releaseOn(p0, param(params, 1));
			case 0x9129:
				if (p0 == 1 && mBulbStart >= 0)
					endBulb();
				return new Reply(OK, null);
			case 0x910F:
				if (mRemoteMode == 0)
					return new Reply(NOT_READY, null);
				if (isBusy() || mBulbStart >= 0 || intValue(0xD102) == BULB)
					return new Reply(DEVICE_BUSY, null);
				expose();
				return new Reply(OK, null);
			case 0x9125:
				if (mRemoteMode == 0 || intValue(0xD102) != BULB)
					return new Reply(NOT_READY, null);
				if (isBusy() || mBulbStart >= 0)
					return new Reply(DEVICE_BUSY, null);
				expose();
				return new Reply(OK, null);
			case 0x9126:
				if (mBulbStart < 0)
					return new Reply(GENERAL_ERROR, null);
				endBulb();
				return new Reply(OK, null);
			case 0x9107:
				return piece(mObjects.get(p0), param(params, 1), param(params, 2));
			case 0x9117:
			case 0x9118: {
				StoredObject o = mObjects.get(p0);
				if (o == null)
					return new Reply(INVALID_OBJECT_HANDLE, null);
				if (o.storage == 0)
					mObjects.remove(p0);
				else if (code == 0x9118)
					reportAdded(o); // not taken by the host: it stays on the card
				return new Reply(OK, null);
			}
			case 0x9153:
				if (!isLiveViewOn())
					return new Reply(NOT_READY, null);
				return new Reply(OK, liveView());
			case 0x9154:
				if (intValue(0xD108) == 3)
					return new Reply(NOT_READY, null);
				autofocus();
				busyFor(30);
				return new Reply(OK, null);
			case 0x9160:
				mBusyUntil = 0;
				return new Reply(OK, null);
			case 0x9155: {
				int step = p0 & 0x7fff;
				if (step < 1 || step > 3)
					return new Reply(PARAMETER_NOT_SUPPORTED, null);
				if (!isLiveViewOn())
					return new Reply(NOT_READY, null);
				int steps = step == 1 ? 10 : step == 2 ? 100 : 1000;
				driveFocus((p0 & 0x8000) != 0 ? steps : -steps);
				return new Reply(OK, null);
			}
			case 0x9158:
				if (p0 != 1 && p0 != 5 && p0 != 10)
					return new Reply(PARAMETER_NOT_SUPPORTED, null);
				mZoom = p0;
				return new Reply(OK, null);
			case 0x9159:
				mZoomX = Math.max(0, Math.min(SENSOR_W - BOX_W, p0));
				mZoomY = Math.max(0, Math.min(SENSOR_H - BOX_H, param(params, 1)));
				return new Reply(OK, null);
			case 0x9133:
			case 0x9134:
				mMovieMode = code == 0x9133;
				return new Reply(OK, null);
			default:
				return super.handleInSession(code, params, dataOut);
		}
	}

	/** GetDeviceInfoEx: the dataset's length, then events, properties and an empty third list. */
	private byte[] deviceInfoEx() {
		List<Integer> codes = new ArrayList<Integer>();
		for (Prop p : mProps.values()) {
			if (!p.described)
				codes.add(p.code);
		}
		int[] props = new int[codes.size()];
		for (int i = 0; i < props.length; i++)
			props[i] = codes.get(i);
		byte[] lists = new PtpData().u32Array(events()).u32Array(props).u32Array(new int[0]).toBytes();
		return new PtpData().u32(4 + lists.length).bytes(lists).toBytes();
	}

	/** SetDevicePropValueEx: u32 size, u32 code, then the value in the property's form. */
	private Reply setValueEx(byte[] data) {
		if (data == null || data.length < 8)
			return new Reply(PARAMETER_NOT_SUPPORTED, null);
		ByteBuffer b = PtpData.reader(data);
		Prop p = mProps.get(b.getInt(4));
		if (p == null || p.described)
			return new Reply(DEVICE_PROP_NOT_SUPPORTED, null);
		if (p.type != STRING && data.length < 12)
			return new Reply(PARAMETER_NOT_SUPPORTED, null);
		if (!p.writable)
			return new Reply(ACCESS_DENIED, null);
		Object v;
		if (p.type == STRING) {
			int end = 8;
			while (end < data.length && data[end] != 0)
				end++;
			v = new String(data, 8, end - 8, StandardCharsets.ISO_8859_1);
		} else if (p.type == IMAGE_FORMAT) {
			int format = 0;
			for (int i = 0; i < b.getInt(8) && 28 + 16 * i <= data.length; i++) {
				int at = 12 + 16 * i;
				format |= (b.getInt(at + 4) << 11 | b.getInt(at + 8) << 5 | b.getInt(at + 12)) << (16 * i);
			}
			v = format;
		} else {
			v = b.getInt(8);
		}
		if (!allowed(p, v))
			return new Reply(INVALID_PROP_VALUE, null);
		if (p.code == 0xD1B8 && (Integer) v == 4 && (!mMovieMode || !isLiveViewOn()))
			return new Reply(NOT_READY, null);
		setProp(p.code, v);
		if (p.code == 0xD1B0 && (Integer) v == 0) {
			mZoom = 1;
			setProp(0xD1B8, 0);
		}
		return new Reply(OK, null);
	}

	/** RemoteReleaseOn: 1 presses halfway (focusing unless af is 1), 2 fully (the picture). */
	private Reply releaseOn(int press, int af) {
		if (mRemoteMode == 0)
			return new Reply(NOT_READY, null);
		if (press == 1) {
			if (af == 0 && intValue(0xD108) != 3)
				autofocus();
			return new Reply(OK, null, 0);
		}
		if (press != 2)
			return new Reply(PARAMETER_NOT_SUPPORTED, null);
		if (isBusy() || mBulbStart >= 0)
			return new Reply(DEVICE_BUSY, null);
		expose();
		return new Reply(OK, null, 0);
	}

	/** The shutter opens; it closes at once, or for bulb when the release ends. */
	private void expose() {
		record(0xC18B, new PtpData().u32(1));
		if (intValue(0xD102) == BULB)
			mBulbStart = System.currentTimeMillis();
		else
			store(shutterSeconds());
	}

	private void endBulb() {
		double seconds = Math.max(1, System.currentTimeMillis() - mBulbStart) / 1000.0;
		mBulbStart = -1;
		store(seconds);
	}

	/** Stores the picture's files where the destination says and reports them, then the end. */
	private void store(double seconds) {
		int destination = intValue(0xD11C);
		boolean raw = false;
		boolean jpeg = false;
		for (int e = intValue(0xD120); e != 0; e >>>= 16) {
			if (((e >> 11) & 0x1f) == 6)
				raw = true;
			else
				jpeg = true;
		}
		for (StoredObject o : takePicture(seconds, (destination & 2) != 0 ? CARD : 0, 0, raw, jpeg)) {
			if ((destination & 4) != 0)
				record(0xC186, new PtpData().u32(o.handle).u32(o.format).u32(o.storage).u32(o.data.length).u32(0).cString(o.name));
			else
				reportAdded(o);
		}
		// the end of the capture is reported once the body is ready again
		record(0xC18B, new PtpData().u32(0));
	}

	private void reportAdded(StoredObject o) {
		record(0xC181, new PtpData().u32(o.handle).u32(o.storage).u32(o.format).u32(0).u32(0)
				.u32(o.data.length).u32(0).u32(0).cString(o.name));
	}

	/** GetViewFinderData: a zoom record, the JPEG record, the sensor size (14), the zoom box (13), the end. */
	private byte[] liveView() {
		byte[] jpeg = liveViewFrame(LV_W, LV_H, mZoom, (mZoomX + BOX_W / 2.0) / SENSOR_W, (mZoomY + BOX_H / 2.0) / SENSOR_H);
		return new PtpData().u32(12).u32(4).u32(mZoom)
				.u32(8 + jpeg.length).u32(1).bytes(jpeg)
				.u32(16).u32(14).u32(SENSOR_W).u32(SENSOR_H)
				.u32(24).u32(13).u32(mZoomX).u32(mZoomY).u32(BOX_W).u32(BOX_H)
				.u32(8).u32(0).toBytes();
	}
}
