package com.telnonex.dashboard.lib.helper;

import android.content.res.Resources;
import android.util.Log;

import com.telnonex.dashboard.R;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The value table of a camera property, collected by name from the app's resources: integers
 * [canon_]v0x<prop><value> (strings v0x5003<W>x<H>) are the values, strings [canon_]p0x<prop> the
 * title and [canon_]p0x<prop><value> the value labels, drawables [canon_]i0x<prop><value> the value
 * icons (i0xd0a0<value>_<product> per product, i0x5003size_<l, m or s> by size). Entries keep the
 * resources' order.
 */
public class DslrProperty {
	private static final String TAG = "DslrProperty";
	private static final int CANON_VENDOR_ID = 1193;
	// a value in a name: 0x and 4 hex digits (5 in a few misspelt names, 8 for Canon format pairs)
	private static final Pattern VALUE_NAME = Pattern.compile("_?0x([0-9a-f]{4,8})");
	private static final HashMap<String, DslrProperty> mCache = new HashMap<String, DslrProperty>();

	private Resources mResources;
	private int mPropertyCode;
	private int mTitleId = 0;
	private Vector<Object> mValues = new Vector<Object>();
	private LinkedHashMap<Object, Integer> mLabels = new LinkedHashMap<Object, Integer>();
	private LinkedHashMap<Object, Integer> mImages = new LinkedHashMap<Object, Integer>();

	private DslrProperty(Resources res, int propertyCode) {
		mResources = res;
		mPropertyCode = propertyCode;
	}

	/** The table of a property for a vendor and product, or null when it has none. */
	public static synchronized DslrProperty getDslrProperty(Resources res, int propertyCode, int vendorId, int productId) {
		String key = propertyCode + "/" + vendorId + "/" + productId;
		if (!mCache.containsKey(key)) {
			DslrProperty prop = new DslrProperty(res, propertyCode);
			prop.collect(vendorId, productId);
			mCache.put(key, prop.mValues.isEmpty() && prop.mTitleId == 0 ? null : prop);
		}
		return mCache.get(key);
	}

	/** The fields of an R class whose names start with prefix: the rest of each name by id. */
	private static TreeMap<Integer, String> getFields(Class<?> type, String prefix) {
		TreeMap<Integer, String> fields = new TreeMap<Integer, String>();
		for (Field field : type.getFields()) {
			if (field.getName().startsWith(prefix)) {
				try {
					fields.put(field.getInt(null), field.getName().substring(prefix.length()));
				} catch (IllegalAccessException e) {
					Log.w(TAG, e.getMessage());
				}
			}
		}
		return fields;
	}

	/** The value a name ends in, or null for a name outside the table. */
	private Object getKey(String rest) {
		if (mPropertyCode == 0x5003)
			return rest.matches("\\d+x\\d+|size_[lms]") ? rest : null;
		Matcher m = VALUE_NAME.matcher(rest);
		return m.matches() ? Integer.valueOf((int) Long.parseLong(m.group(1), 16)) : null;
	}

	private void collect(int vendorId, int productId) {
		String code = String.format("0x%04x", mPropertyCode);
		// standard PTP properties (below 0xd000, e.g. the battery) have one table for both vendors
		boolean canon = vendorId == CANON_VENDOR_ID && mPropertyCode >= 0xd000;
		String vendor = canon ? "canon_" : "";
		// v0xd164_<n> are named by index
		for (Map.Entry<Integer, String> e : getFields(R.integer.class, vendor + "v" + code).entrySet()) {
			if (getKey(e.getValue()) != null || e.getValue().matches("_\\d+"))
				mValues.add(mResources.getInteger(e.getKey()));
		}
		for (Map.Entry<Integer, String> e : getFields(R.string.class, vendor + "v" + code).entrySet()) {
			if (getKey(e.getValue()) != null)
				mValues.add(mResources.getString(e.getKey()));
		}
		TreeMap<Integer, String> labels = getFields(R.string.class, vendor + "p" + code);
		if (canon)
			labels.putAll(getFields(R.string.class, "pcanon" + code));
		for (Map.Entry<Integer, String> e : labels.entrySet()) {
			Object key = getKey(e.getValue());
			if (e.getValue().isEmpty())
				mTitleId = e.getKey();
			else if (key != null)
				mLabels.put(key, e.getKey());
		}
		String product = String.format("_0x%04x", productId);
		for (Map.Entry<Integer, String> e : getFields(R.drawable.class, vendor + "i" + code).entrySet()) {
			String rest = e.getValue();
			if (rest.endsWith(product))
				rest = rest.substring(0, rest.length() - product.length());
			Object key = getKey(rest);
			if (key != null)
				mImages.put(key, e.getKey());
		}
		if (canon && mPropertyCode == 0xd120) {
			HashMap<String, Integer> icons = new HashMap<String, Integer>();
			for (Map.Entry<Integer, String> e : getFields(R.drawable.class, "i0xd120_").entrySet())
				icons.put(e.getValue(), e.getKey());
			for (Object value : mLabels.keySet()) {
				Integer id = icons.get(getCanonImageFormatIcon((Integer) value));
				if (id != null)
					mImages.put(value, id);
			}
		}
		// a table of labels or icons only takes its values from them
		if (mValues.isEmpty())
			mValues.addAll(mLabels.isEmpty() ? mImages.keySet() : mLabels.keySet());
		Log.d(TAG, String.format("%s vendor %d product %#06x: %d values, %d labels, %d icons", code, vendorId, productId, mValues.size(), mLabels.size(), mImages.size()));
	}

	/** One Canon image format (type << 11 | size << 5 | compression) as its icon name part. */
	private static String getCanonFormatName(int format) {
		int size = (format >> 5) & 0x3f;
		if ((format >> 11) == 6)
			return size == 0 ? "raw" : "sraw" + size;
		String name = size < 3 ? "lms".substring(size, size + 1) : "s" + (size - 13);
		return size > 14 ? name : name + ((format & 0x1f) == 3 ? "f" : "l");
	}

	/** Canon 0xd120 holds one format, or two with the second in the high 16 bits; RAW comes first. */
	private static String getCanonImageFormatIcon(int value) {
		String first = getCanonFormatName(value & 0xffff);
		if ((value >>> 16) == 0)
			return first;
		String second = getCanonFormatName(value >>> 16);
		return first.contains("raw") ? first + "_" + second : second + "_" + first;
	}

	private static Object toKey(Object value) {
		return value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : value;
	}

	public Vector<Object> getPropertyValues() {
		return mValues;
	}

	public String getPropertyTitle() {
		return mTitleId == 0 ? null : mResources.getString(mTitleId);
	}

	public String getValueLabel(Object value) {
		Integer id = mLabels.get(toKey(value));
		return id == null ? null : mResources.getString(id);
	}

	public int getValueImage(Object value) {
		return getValueImage(value, 0);
	}

	/** The icon of value + offset (the movie sizes of some products are offset by 16). */
	public int getValueImage(Object value, int offset) {
		Object key = value instanceof Number ? Integer.valueOf(((Number) value).intValue() + offset) : value;
		Integer id = mImages.get(key);
		return id == null ? -1 : id;
	}
}
