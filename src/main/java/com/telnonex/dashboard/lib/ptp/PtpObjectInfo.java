package com.telnonex.dashboard.lib.ptp;

/**
 * The ObjectInfo dataset of one object on the camera (GetObjectInfo).
 */
public class PtpObjectInfo {
	public static final int FORMAT_EXIF_JPEG = 0x3801;

	public int objectId = 0;
	public int storageId = 0;
	public int objectFormatCode = 0;
	public int objectCompressedSize = 0;
	public String filename = "";
	// PTP date strings (YYYYMMDDThhmmss) sort in time order
	public String captureDate = "";

	public PtpObjectInfo() {
	}

	/** Reads the dataset from a whole data container. */
	public PtpObjectInfo(int objectId, PtpBuffer buf) {
		this.objectId = objectId;
		buf.parse();
		storageId = buf.nextU32();
		objectFormatCode = buf.nextU16();
		buf.nextU16(); // protection status
		objectCompressedSize = buf.nextU32();
		buf.nextU16(); // thumb format
		buf.nextU32(); // thumb size
		buf.nextU32(); // thumb width
		buf.nextU32(); // thumb height
		buf.nextU32(); // image width
		buf.nextU32(); // image height
		buf.nextU32(); // bit depth
		buf.nextU32(); // parent object
		buf.nextU16(); // association type
		buf.nextU32(); // association description
		buf.nextU32(); // sequence number
		filename = buf.nextString();
		captureDate = buf.nextString();
	}

	public boolean isJpg() {
		return objectFormatCode == FORMAT_EXIF_JPEG;
	}
}
