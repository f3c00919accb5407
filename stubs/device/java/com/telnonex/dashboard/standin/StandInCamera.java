package com.telnonex.dashboard.standin;

import com.telnonex.dashboard.R;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in camera: one PTP responder that answers operations the way a
 * camera body does. This part holds what every body has: sessions, a property table, a card with
 * pictures, the focus drive and the scene it photographs; the vendor bodies add their operations.
 * Tests read and change the body through the public methods; all of them are thread-safe.
 */
public abstract class StandInCamera {
	public static final int OK = 0x2001;
	public static final int GENERAL_ERROR = 0x2002;
	public static final int SESSION_NOT_OPEN = 0x2003;
	public static final int OPERATION_NOT_SUPPORTED = 0x2005;
	public static final int PARAMETER_NOT_SUPPORTED = 0x2006;
	public static final int INVALID_STORAGE_ID = 0x2008;
	public static final int INVALID_OBJECT_HANDLE = 0x2009;
	public static final int DEVICE_PROP_NOT_SUPPORTED = 0x200A;
	public static final int ACCESS_DENIED = 0x200F;
	public static final int DEVICE_BUSY = 0x2019;
	public static final int INVALID_PROP_VALUE = 0x201C;
	public static final int SESSION_ALREADY_OPEN = 0x201E;

	/** The card's storage id; objects with storage 0 are in the body's memory only. */
	public static final int CARD = 0x00010001;
	public static final int FORMAT_JPEG = 0x3801;
	public static final int FOCUS_MAX = 10000;
	/** Where autofocus puts the lens: the subject's distance. */
	public static final int SUBJECT_FOCUS = 6200;

	protected static final int INT8 = 1, UINT8 = 2, INT16 = 3, UINT16 = 4, INT32 = 5, UINT32 = 6;
	protected static final int STRING = 0xFFFF;
	private static final long CAPACITY = 8L << 30;
	private static final long IMAGE_SPACE = 4L << 20;
	private static final int THUMB_W = 160, THUMB_H = 106;
	private static final Pattern TABLE_NAME = Pattern.compile("(canon_)?v0x([0-9a-f]{4})0x([0-9a-f]{4})");
	private static Map<String, List<Object>> sTables;

	/** The answer to one operation: optional data-in payload, response code and parameters. */
	public static class Reply {
		public byte[] data;
		public int code;
		public int[] params;

		public Reply(int code, byte[] data, int... params) {
			this.code = code;
			this.data = data;
			this.params = params;
		}
	}

	/** Receives the events a body pushes through a transport with an event channel. */
	public interface EventSink {
		void onEvent(int code, int... params);
	}

	/** A device property: PTP data type, writability, value and its allowed values or range. */
	protected static class Prop {
		final int code;
		final int type;
		final Object initial;
		boolean writable;
		boolean described = true;
		Object value;
		List<Object> values = new ArrayList<Object>();
		int[] range;

		Prop(int code, int type, boolean writable, Object value) {
			this.code = code;
			this.type = type;
			this.writable = writable;
			this.value = value;
			this.initial = value;
		}
	}

	/** A file the body holds: on the card or in its memory, drawn with an exposure in stops. */
	protected static class StoredObject {
		int handle;
		int storage;
		int format;
		String name;
		String date;
		double stops;
		byte[] data;
		byte[] thumb;
	}

	public final int vendorId;
	public final int productId;
	public final String vendorName;
	public final String productName;
	public final int vendorExtensionId;
	protected int mSessionId = 0;
	protected final Map<Integer, Prop> mProps = new LinkedHashMap<Integer, Prop>();
	protected final Map<Integer, StoredObject> mObjects = new TreeMap<Integer, StoredObject>();
	protected int mFocus = 3000;
	protected long mBusyUntil = 0;
	protected double mSceneEv = 12;
	private final String mFilePrefix;
	private final String mRawExtension;
	private final int mRawFormat;
	private int mNextHandle = 1;
	private int mFileNumber = 1;
	private int mCaptureCount = 0;
	private final List<Double> mCaptureStops = new ArrayList<Double>();
	private byte[] mLastJpeg;
	private volatile EventSink mEventSink;

	public StandInCamera(int vendorId, int productId, String vendorName, String productName, int vendorExtensionId,
			String filePrefix, String rawExtension, int rawFormat) {
		this.vendorId = vendorId;
		this.productId = productId;
		this.vendorName = vendorName;
		this.productName = productName;
		this.vendorExtensionId = vendorExtensionId;
		mFilePrefix = filePrefix;
		mRawExtension = rawExtension;
		mRawFormat = rawFormat;
		addObject(CARD, 0, false, mFileNumber++, 0);
		addObject(CARD, 0, false, mFileNumber++, -1.2);
		addObject(CARD, 0, true, mFileNumber++, 0.6);
	}

	// ---- test-facing API

	public synchronized boolean isSessionOpen() {
		return mSessionId != 0;
	}

	/** A property value as the host sees it: Integer, Long (Nikon UINT32) or String. */
	public synchronized Object getValue(int code) {
		Prop p = mProps.get(code);
		return p == null ? null : p.value;
	}

	/** A change made on the body (a dial turned): the value is taken and its event queued. */
	public synchronized void setValue(int code, Object value) {
		Prop p = mProps.get(code);
		if (p == null)
			throw new IllegalArgumentException(String.format("no property %#x", code));
		setProp(code, value);
		refresh();
	}

	/** The scene's brightness as EV at ISO 100: 15 is sunlight, 12 an overcast day, 0 night. */
	public synchronized void setSceneBrightness(double ev) {
		mSceneEv = ev;
		refresh();
	}

	/** Exposures taken (a raw and JPEG pair is one). */
	public synchronized int getCaptureCount() {
		return mCaptureCount;
	}

	/** The exposure of each capture, oldest first, in stops from a correct one. */
	public synchronized List<Double> getCaptureStops() {
		return new ArrayList<Double>(mCaptureStops);
	}

	public synchronized byte[] lastCaptureJpeg() {
		return mLastJpeg;
	}

	/** Files on the card. */
	public synchronized int getObjectCount() {
		return cardHandles(0).length;
	}

	public synchronized List<String> getObjectNames() {
		List<String> names = new ArrayList<String>();
		for (int h : cardHandles(0))
			names.add(mObjects.get(h).name);
		return names;
	}

	/** A file copied onto the card from elsewhere (a JPEG); its object handle. */
	public synchronized int putFileOnCard(String name, byte[] jpeg) {
		StoredObject o = addObject(CARD, 0, false, mFileNumber++, 0);
		o.name = name;
		o.data = jpeg;
		return o.handle;
	}

	/** The lens focus position, 0 (nearest) to FOCUS_MAX (infinity); autofocus goes to the subject. */
	public synchronized int getFocusPosition() {
		return mFocus;
	}

	public abstract boolean isLiveViewOn();

	public abstract boolean isMovieRecording();

	public void setEventSink(EventSink sink) {
		mEventSink = sink;
	}

	/** Sends an event through the transport's event channel, if it has one. */
	public void pushEvent(int code, int... params) {
		EventSink sink = mEventSink;
		if (sink != null)
			sink.onEvent(code, params);
	}

	// ---- operations

	/** Operations the body lists in its device info. */
	protected abstract int[] operations();

	protected abstract int[] events();

	/** Properties listed in the device info (loaded by the host with GetDevicePropDesc). */
	protected abstract int[] properties();

	/** Queues the body's own report of a changed property. */
	protected abstract void propertyChanged(int code);

	/** Brings values that follow from others (meter reading, free shots) up to date. */
	protected abstract void refresh();

	/** The exposure the settings give with the shutter open for seconds, as EV at ISO 100. */
	protected abstract double settingsEv(double seconds);

	/** The current shutter time in seconds (for live view when the shutter is bulb). */
	protected abstract double shutterSeconds();

	/** Answers one operation; dataOut is the payload of the host's data phase or null. */
	public synchronized Reply handle(int code, int[] params, byte[] dataOut) {
		Reply reply;
		switch (code) {
			case 0x1001:
				return new Reply(OK, deviceInfo());
			case 0x1002:
				if (params.length < 1 || params[0] == 0)
					return new Reply(PARAMETER_NOT_SUPPORTED, null);
				if (mSessionId != 0)
					return new Reply(SESSION_ALREADY_OPEN, null, mSessionId);
				mSessionId = params[0];
				return new Reply(OK, null);
			case 0x1003:
				if (mSessionId == 0)
					return new Reply(SESSION_NOT_OPEN, null);
				mSessionId = 0;
				return new Reply(OK, null);
			default:
				if (mSessionId == 0)
					return new Reply(SESSION_NOT_OPEN, null);
				reply = handleInSession(code, params, dataOut);
				refresh();
				return reply;
		}
	}

	protected Reply handleInSession(int code, int[] params, byte[] dataOut) {
		StoredObject o = mObjects.get(param(params, 0));
		switch (code) {
			case 0x1004:
				return new Reply(OK, new PtpData().u32Array(new int[] {CARD}).toBytes());
			case 0x1005:
				if (param(params, 0) != CARD)
					return new Reply(INVALID_STORAGE_ID, null);
				return new Reply(OK, storageInfo());
			case 0x1007: {
				int storage = param(params, 0);
				if (storage != CARD && storage != 0xFFFFFFFF)
					return new Reply(INVALID_STORAGE_ID, null);
				return new Reply(OK, new PtpData().u32Array(cardHandles(param(params, 1))).toBytes());
			}
			case 0x1008:
				return o == null ? new Reply(INVALID_OBJECT_HANDLE, null) : new Reply(OK, objectInfo(o));
			case 0x1009:
				return o == null ? new Reply(INVALID_OBJECT_HANDLE, null) : new Reply(OK, o.data);
			case 0x100A:
				return o == null ? new Reply(INVALID_OBJECT_HANDLE, null) : new Reply(OK, o.thumb);
			case 0x100B:
				if (o == null || o.storage == 0)
					return new Reply(INVALID_OBJECT_HANDLE, null);
				mObjects.remove(o.handle);
				return new Reply(OK, null);
			case 0x1014:
			case 0x1015:
			case 0x1016:
				return property(code, param(params, 0), dataOut);
			case 0x101B:
				return piece(o, param(params, 1), param(params, 2));
			default:
				return new Reply(OPERATION_NOT_SUPPORTED, null);
		}
	}

	protected static int param(int[] params, int i) {
		return i < params.length ? params[i] : 0;
	}

	/** Bytes of an object from offset, at most maxBytes. */
	protected Reply piece(StoredObject o, int offset, int maxBytes) {
		if (o == null)
			return new Reply(INVALID_OBJECT_HANDLE, null);
		if (offset < 0 || offset > o.data.length)
			return new Reply(PARAMETER_NOT_SUPPORTED, null);
		int n = Math.min(maxBytes, o.data.length - offset);
		return new Reply(OK, Arrays.copyOfRange(o.data, offset, offset + n), n);
	}

	protected byte[] deviceInfo() {
		return new PtpData()
				.u16(100)
				.u32(vendorExtensionId)
				.u16(100)
				.string("")
				.u16(0)
				.u16Array(operations())
				.u16Array(events())
				.u16Array(properties())
				.u16Array(new int[] {FORMAT_JPEG, mRawFormat})
				.u16Array(new int[] {FORMAT_JPEG, mRawFormat})
				.string(vendorName)
				.string(productName)
				.string("1.00")
				.string(String.format("%08d", productId))
				.toBytes();
	}

	private byte[] storageInfo() {
		long free = CAPACITY - usedBytes();
		return new PtpData().u16(4).u16(3).u16(0).u64(CAPACITY).u64(free).u32((int) (free / IMAGE_SPACE))
				.string("SD card").string(productName).toBytes();
	}

	private long usedBytes() {
		long used = 0;
		for (int h : cardHandles(0))
			used += mObjects.get(h).data.length;
		return used;
	}

	/** Shots the card still has room for. */
	protected int freeImages() {
		return (int) ((CAPACITY - usedBytes()) / IMAGE_SPACE);
	}

	private int[] cardHandles(int format) {
		List<Integer> handles = new ArrayList<Integer>();
		for (StoredObject o : mObjects.values()) {
			if (o.storage == CARD && (format == 0 || format == o.format))
				handles.add(o.handle);
		}
		int[] result = new int[handles.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = handles.get(i);
		return result;
	}

	private byte[] objectInfo(StoredObject o) {
		return new PtpData().u32(o.storage).u16(o.format).u16(0).u32(o.data.length)
				.u16(FORMAT_JPEG).u32(o.thumb.length).u32(THUMB_W).u32(THUMB_H)
				.u32(StandInPicture.WIDTH).u32(StandInPicture.HEIGHT).u32(0)
				.u32(0).u16(0).u32(0).u32(0)
				.string(o.name).string(o.date).string(o.date).string("").toBytes();
	}

	// ---- properties

	/** Adds a property; without values it takes the ones its R value table names, if any. */
	protected Prop prop(int code, int type, boolean writable, Object value, Object... values) {
		Prop p = new Prop(code, type, writable, norm(type, value));
		List<Object> list = values.length > 0 ? Arrays.asList(values) : table(vendorId == 1193 ? "canon_" : "", code);
		for (Object v : list)
			p.values.add(norm(type, v));
		mProps.put(code, p);
		return p;
	}

	protected void range(int code, int type, int value, int min, int max, int step) {
		prop(code, type, true, value).range = new int[] {min, max, step};
	}

	protected static Object[] ints(int... values) {
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++)
			result[i] = values[i];
		return result;
	}

	/** The values of R's integer table for a property ([canon_]v0x<code>0x<value>), ascending. */
	protected static synchronized List<Object> table(String prefix, int code) {
		if (sTables == null) {
			sTables = new HashMap<String, List<Object>>();
			for (Field f : R.integer.class.getFields()) {
				Matcher m = TABLE_NAME.matcher(f.getName());
				if (!m.matches())
					continue;
				String key = (m.group(1) == null ? "" : m.group(1)) + m.group(2);
				if (!sTables.containsKey(key))
					sTables.put(key, new ArrayList<Object>());
				sTables.get(key).add(Integer.parseInt(m.group(3), 16));
			}
			for (List<Object> list : sTables.values())
				list.sort(null);
		}
		List<Object> list = sTables.get(prefix + String.format("%04x", code));
		return list == null ? new ArrayList<Object>() : new ArrayList<Object>(list);
	}

	/** Codes of all the body's R value tables. */
	protected static synchronized List<Integer> tableCodes(String prefix) {
		table(prefix, 0);
		List<Integer> codes = new ArrayList<Integer>();
		for (String key : sTables.keySet()) {
			if (key.length() == prefix.length() + 4 && key.startsWith(prefix))
				codes.add(Integer.parseInt(key.substring(prefix.length()), 16));
		}
		codes.sort(null);
		return codes;
	}

	protected static Object norm(int type, Object v) {
		if (type == STRING)
			return v.toString();
		if (type == UINT32)
			return ((Number) v).longValue() & 0xFFFFFFFFL;
		return ((Number) v).intValue();
	}

	protected boolean allowed(Prop p, Object v) {
		if (p.range != null) {
			int i = (Integer) v;
			return i >= p.range[0] && i <= p.range[1] && (i - p.range[0]) % p.range[2] == 0;
		}
		return p.values.isEmpty() || p.values.contains(v);
	}

	/** Takes a value; when it differs the body reports the change. */
	protected boolean setProp(int code, Object value) {
		Prop p = mProps.get(code);
		Object v = norm(p.type, value);
		if (v.equals(p.value))
			return false;
		p.value = v;
		propertyChanged(code);
		return true;
	}

	protected int intValue(int code) {
		return ((Number) mProps.get(code).value).intValue();
	}

	/** GetDevicePropDesc, GetDevicePropValue and SetDevicePropValue on a described property. */
	private Reply property(int op, int code, byte[] dataOut) {
		Prop p = mProps.get(code);
		if (p == null || !p.described)
			return new Reply(DEVICE_PROP_NOT_SUPPORTED, null);
		if (op == 0x1015)
			return new Reply(OK, write(new PtpData(), p.type, p.value).toBytes());
		if (op == 0x1014) {
			PtpData d = new PtpData().u16(code).u16(p.type).u8(p.writable ? 1 : 0);
			write(d, p.type, p.initial);
			write(d, p.type, p.value);
			if (p.range != null) {
				d.u8(1);
				for (int v : p.range)
					write(d, p.type, v);
			} else if (!p.values.isEmpty()) {
				d.u8(2).u16(p.values.size());
				for (Object v : p.values)
					write(d, p.type, v);
			} else {
				d.u8(0);
			}
			return new Reply(OK, d.toBytes());
		}
		if (dataOut == null)
			return new Reply(PARAMETER_NOT_SUPPORTED, null);
		if (!p.writable)
			return new Reply(ACCESS_DENIED, null);
		Object v = read(PtpData.reader(dataOut), p.type);
		if (!allowed(p, v))
			return new Reply(INVALID_PROP_VALUE, null);
		setProp(code, v);
		return new Reply(OK, null);
	}

	private static PtpData write(PtpData d, int type, Object v) {
		switch (type) {
			case INT8:
			case UINT8:
				return d.u8(((Number) v).intValue());
			case INT16:
			case UINT16:
				return d.u16(((Number) v).intValue());
			case STRING:
				return d.string(v.toString());
			default:
				return d.u32(((Number) v).intValue());
		}
	}

	private static Object read(ByteBuffer b, int type) {
		switch (type) {
			case INT8:
				return (int) b.get();
			case UINT8:
				return b.get() & 0xff;
			case INT16:
				return (int) b.getShort();
			case UINT16:
				return b.getShort() & 0xffff;
			case UINT32:
				return b.getInt() & 0xFFFFFFFFL;
			case STRING: {
				int n = b.get() & 0xff;
				byte[] chars = new byte[Math.max(0, n - 1) * 2];
				b.get(chars);
				return new String(chars, StandardCharsets.UTF_16LE);
			}
			default:
				return b.getInt();
		}
	}

	// ---- pictures, focus and busy time

	/** Exposure of a picture taken now, in stops from a correct one. */
	protected double stops(double seconds) {
		return mSceneEv - settingsEv(seconds);
	}

	/** A live view frame of the scene at the current settings. */
	protected byte[] liveViewFrame(int width, int height, double zoom, double centreX, double centreY) {
		return StandInPicture.jpeg(stops(shutterSeconds()), width, height, zoom, centreX, centreY);
	}

	/**
	 * Takes a picture with the shutter open for seconds and stores its files (raw first) on
	 * storage; handle 0 gives each a new handle, any other handle is used for its one file.
	 */
	protected List<StoredObject> takePicture(double seconds, int storage, int handle, boolean raw, boolean jpeg) {
		double stops = stops(seconds);
		int number = mFileNumber++;
		List<StoredObject> files = new ArrayList<StoredObject>();
		if (raw)
			files.add(addObject(storage, handle, true, number, stops));
		if (jpeg)
			files.add(addObject(storage, handle, false, number, stops));
		mCaptureCount++;
		mCaptureStops.add(stops);
		mLastJpeg = StandInPicture.jpeg(stops, StandInPicture.WIDTH, StandInPicture.HEIGHT, 1, 0.5, 0.5);
		return files;
	}

	private StoredObject addObject(int storage, int handle, boolean raw, int number, double stops) {
		StoredObject o = new StoredObject();
		o.handle = handle != 0 ? handle : mNextHandle++;
		o.storage = storage;
		o.format = raw ? mRawFormat : FORMAT_JPEG;
		o.name = String.format("%s%04d.%s", mFilePrefix, number, raw ? mRawExtension : "JPG");
		o.date = new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date());
		o.stops = stops;
		byte[] jpeg = StandInPicture.jpeg(stops, StandInPicture.WIDTH, StandInPicture.HEIGHT, 1, 0.5, 0.5);
		// the raw file: a TIFF-style header, then the picture as its preview
		o.data = raw ? new PtpData().bytes("II*".getBytes(StandardCharsets.US_ASCII)).u8(0).u32(8).bytes(jpeg).toBytes() : jpeg;
		o.thumb = StandInPicture.jpeg(stops, THUMB_W, THUMB_H, 1, 0.5, 0.5);
		mObjects.put(o.handle, o);
		return o;
	}

	protected void autofocus() {
		mFocus = SUBJECT_FOCUS;
	}

	/** Moves the focus by steps (negative: nearer); true when it stopped at an end. */
	protected boolean driveFocus(int steps) {
		int target = mFocus + steps;
		mFocus = Math.max(0, Math.min(FOCUS_MAX, target));
		return mFocus != target;
	}

	protected void busyFor(long millis) {
		mBusyUntil = System.currentTimeMillis() + millis;
	}

	protected boolean isBusy() {
		return System.currentTimeMillis() < mBusyUntil;
	}

	protected static double log2(double v) {
		return Math.log(v) / Math.log(2);
	}
}
