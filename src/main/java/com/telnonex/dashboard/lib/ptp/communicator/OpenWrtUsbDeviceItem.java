/*
 * Holds one camera that a bridge server lists: its vendor and product ids, their names, and the
 * address of the host it sits on, all fixed at construction, plus a display label built from them.
 */
package com.telnonex.dashboard.lib.ptp.communicator;

/**
 * A USB camera plugged into a bridge server, as the server lists it.
 */
public class OpenWrtUsbDeviceItem {
	private final int mVendorId;
	private final int mProductId;
	private final String mVendorName;
	private final String mProductName;
	private final String mHostIp;

	/**
	 * For a device listed without a host address; the address is stored as an empty string.
	 */
	public OpenWrtUsbDeviceItem(int vendorId, int productId, String vendorName, String productName) {
		this(vendorId, productId, vendorName, productName, "");
	}

	public OpenWrtUsbDeviceItem(int vendorId, int productId, String vendorName, String productName, String hostIp) {
		mVendorId = vendorId;
		mProductId = productId;
		mVendorName = vendorName;
		mProductName = productName;
		mHostIp = hostIp;
	}

	public int getVendorId() {
		return mVendorId;
	}

	public int getProductId() {
		return mProductId;
	}

	public String getHostIp() {
		return mHostIp;
	}

	@Override
	public String toString() {
		// The label is the vendor name, the product name, then the host address in parentheses.
		return mVendorName + " " + mProductName + " (" + mHostIp + ")";
	}
}
