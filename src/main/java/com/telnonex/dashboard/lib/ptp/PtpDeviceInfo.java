package com.telnonex.dashboard.lib.ptp;

import java.util.HashSet;

/**
 * The DeviceInfo dataset (GetDeviceInfo): what the camera says it supports, and who it is.
 */
public class PtpDeviceInfo {
	public int vendorExtensionId = 0;
	public String manufacturer = "";
	public String model = "";
	public String deviceVersion = "";
	public String serialNumber = "";
	public int[] propertiesSupported = new int[0];
	private final HashSet<Integer> mOperations = new HashSet<Integer>();

	/** Reads the dataset from a whole data container. */
	public PtpDeviceInfo(PtpBuffer buf) {
		buf.parse();
		buf.nextU16(); // standard version
		vendorExtensionId = buf.nextU32();
		buf.nextU16(); // vendor extension version
		buf.nextString(); // vendor extension description
		buf.nextU16(); // functional mode
		for (int op : buf.nextU16Array())
			mOperations.add(op);
		buf.nextU16Array(); // events
		propertiesSupported = buf.nextU16Array();
		buf.nextU16Array(); // capture formats
		buf.nextU16Array(); // image formats
		manufacturer = buf.nextString();
		model = buf.nextString();
		deviceVersion = buf.nextString();
		serialNumber = buf.nextString();
	}

	public boolean supportsOperation(int operationCode) {
		return mOperations.contains(operationCode);
	}

	/** Counts an operation as supported that the camera does not list. */
	public void addCommand(int operationCode) {
		mOperations.add(operationCode);
	}
}
