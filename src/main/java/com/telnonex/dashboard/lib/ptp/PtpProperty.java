package com.telnonex.dashboard.lib.ptp;

import android.util.Log;

import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Vector;

/**
 * One device property: its code, data type, whether it can be set, its current value and the
 * values it may take. Standard properties come from a DevicePropDesc dataset, Canon EOS ones from
 * the records of the Canon event poll. Values are Integer for 8 to 32-bit signed and 8/16-bit
 * unsigned types, Long for unsigned 32 and 64-bit types, String for strings.
 */
public class PtpProperty {
	private static final String TAG = "PtpProperty";

	public static final int TYPE_INT8 = 1;
	public static final int TYPE_UINT8 = 2;
	public static final int TYPE_INT16 = 3;
	public static final int TYPE_UINT16 = 4;
	public static final int TYPE_INT32 = 5;
	public static final int TYPE_UINT32 = 6;
	public static final int TYPE_INT64 = 7;
	public static final int TYPE_UINT64 = 8;
	public static final int TYPE_STRING = 0xffff;
	// Canon EOS values, see createCanonProperty
	public static final int TYPE_CANON_IMAGE_FORMAT = 0xe001;
	public static final int TYPE_CANON_BUFFER = 0xe002;
	public static final int TYPE_CANON_STRING = 0xfffe;

	// the Canon device code reads these two as Long
	private static final int CANON_AVAILABLE_SHOTS = 0xd11b;
	private static final int CANON_LV_AF_SYSTEM = 0xd1ba;

	private final PtpDeviceBase mDevice;
	private int mPropertyCode = 0;
	private int mDataType = 0;
	private boolean mIsWritable = false;
	private Object mValue = null;
	private Vector<Object> mEnumeration = null;

	public PtpProperty(PtpDeviceBase device) {
		mDevice = device;
	}

	public int getPropertyCode() {
		return mPropertyCode;
	}

	public int getDataType() {
		return mDataType;
	}

	public boolean getIsWritable() {
		return mIsWritable;
	}

	public Object getValue() {
		return mValue;
	}

	public Vector<?> getEnumeration() {
		return mEnumeration;
	}

	/** Reads a DevicePropDesc dataset from a whole data container. */
	public void parseDescriptor(PtpBuffer buf) {
		buf.parse();
		mPropertyCode = buf.nextU16();
		mDataType = buf.nextU16();
		mIsWritable = buf.nextU8() == 1;
		nextValue(buf); // factory default
		mValue = nextValue(buf);
		switch (buf.nextU8()) {
			case 1: // range: listed when it is short enough to pick from
				long min = toLong(nextValue(buf));
				long max = toLong(nextValue(buf));
				long step = toLong(nextValue(buf));
				mEnumeration = null;
				if (step > 0 && (max - min) / step < 256) {
					mEnumeration = new Vector<Object>();
					for (long v = min; v <= max; v += step)
						mEnumeration.add(box(v));
				}
				break;
			case 2:
				int count = buf.nextU16();
				mEnumeration = new Vector<Object>();
				for (int i = 0; i < count; i++)
					mEnumeration.add(nextValue(buf));
				break;
			default:
				mEnumeration = null;
				break;
		}
	}

	private Object nextValue(PtpBuffer buf) {
		switch (mDataType) {
			case TYPE_INT8:
				return buf.nextS8();
			case TYPE_UINT8:
				return buf.nextU8();
			case TYPE_INT16:
				return (int) (short) buf.nextU16();
			case TYPE_UINT16:
				return buf.nextU16();
			case TYPE_INT32:
				return buf.nextS32();
			case TYPE_UINT32:
				return buf.nextU32() & 0xffffffffL;
			case TYPE_INT64:
			case TYPE_UINT64:
				return buf.nextU64();
			case TYPE_STRING:
				return buf.nextString();
			default:
				Log.d(TAG, String.format("%s: unknown data type %#x of %#x", mDevice, mDataType, mPropertyCode));
				return null;
		}
	}

	private static long toLong(Object value) {
		return ((Number) value).longValue();
	}

	private Object box(long value) {
		switch (mDataType) {
			case TYPE_UINT32:
			case TYPE_INT64:
			case TYPE_UINT64:
				return value;
			default:
				return (int) value;
		}
	}

	/** The value as the data of a SetDevicePropValue; numbers may come as Number or String. */
	public byte[] encodeValue(Object value) {
		if (mDataType == TYPE_STRING) {
			String s = value.toString();
			PtpBuffer buf = new PtpBuffer(new byte[1 + 2 * (s.length() + 1)]);
			buf.putString(s);
			return buf.getOffsetArray();
		}
		long v = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
		PtpBuffer buf = new PtpBuffer(new byte[8]);
		switch (mDataType) {
			case TYPE_INT8:
			case TYPE_UINT8:
				buf.put8((int) v);
				break;
			case TYPE_INT16:
			case TYPE_UINT16:
				buf.put16((int) v);
				break;
			case TYPE_INT64:
			case TYPE_UINT64:
				buf.put32((int) v);
				buf.put32((int) (v >> 32));
				break;
			default:
				buf.put32((int) v);
				break;
		}
		return buf.getOffsetArray();
	}

	/** Parses a value given in the property's Java type, as a string or JSON value. */
	public Object parseValue(Object value) {
		if (mDataType == TYPE_STRING || mDataType == TYPE_CANON_STRING)
			return value.toString();
		long v = value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
		// a Canon keeps its u32 values as int, as the property holds them
		if (mDataType == TYPE_CANON_IMAGE_FORMAT || mDataType == 0 || mValue instanceof Integer)
			return (int) v;
		return box(v);
	}

	/** Stores the value under the code as lower-case hex, e.g. "0x500e". */
	public void saveToJson(JSONObject json) {
		try {
			json.put(String.format("%#04x", mPropertyCode), mValue);
		} catch (JSONException e) {
			Log.e(TAG, "saveToJson: " + e.getMessage());
		}
	}

	/**
	 * Reads a value record of the Canon event poll: buf stands at the value, which takes valueSize
	 * bytes.
	 */
	public void createCanonProperty(int propertyCode, int valueSize, PtpBuffer buf, boolean isUpdate) {
		mPropertyCode = propertyCode;
		mIsWritable = true;
		switch (propertyCode) {
			case 0xd120:
				mDataType = TYPE_CANON_IMAGE_FORMAT;
				mValue = nextCanonImageFormat(buf);
				break;
			case 0xd115:
			case 0xd1d0:
			case 0xd1d1:
				mDataType = TYPE_CANON_STRING;
				mValue = buf.nextStringNullTerminated(valueSize);
				break;
			case 0xd1cb:
				mDataType = TYPE_CANON_BUFFER;
				mValue = new PtpCanonFlashInfo(buf, valueSize);
				break;
			default:
				mDataType = TYPE_UINT32;
				mValue = nextCanonU32(buf);
				break;
		}
		if (!isUpdate)
			Log.d(TAG, String.format("%s: Canon property %#x: %s", mDevice, propertyCode, mValue));
	}

	/** Reads the values a Canon property may take (a list record of the event poll). */
	public void canonUpdateEnum(int size, int type, int count, PtpBuffer buf) {
		Vector<Object> values = new Vector<Object>();
		for (int i = 0; i < count && size > 0; i++)
			values.add(mPropertyCode == 0xd120 ? nextCanonImageFormat(buf) : nextCanonU32(buf));
		mEnumeration = values;
	}

	private Object nextCanonU32(PtpBuffer buf) {
		int v = buf.nextU32();
		if (mPropertyCode == CANON_AVAILABLE_SHOTS || mPropertyCode == CANON_LV_AF_SYSTEM)
			return v & 0xffffffffL;
		return v;
	}

	/** A count and per entry (16, type, size, compression): entry 1 low 16 bits, entry 2 high. */
	private Integer nextCanonImageFormat(PtpBuffer buf) {
		int count = buf.nextU32();
		int value = 0;
		for (int i = 0; i < count; i++) {
			buf.nextU32(); // entry size
			int type = buf.nextU32();
			int size = buf.nextU32();
			int compression = buf.nextU32();
			value |= ((type << 11) | (size << 5) | compression) << (16 * i);
		}
		return value;
	}

	@Override
	public String toString() {
		return String.format("%#06x %s", mPropertyCode, mValue);
	}
}
