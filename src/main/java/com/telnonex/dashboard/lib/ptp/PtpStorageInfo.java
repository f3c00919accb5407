package com.telnonex.dashboard.lib.ptp;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The StorageInfo dataset of one card slot (GetStorageInfo) and the objects loaded from it. The
 * upper 16 bits of the storage id are the slot, the lower 16 bits the medium; 0 there means the
 * slot holds no card.
 */
public class PtpStorageInfo {
	public int storageId = 0;
	public int freeSpaceInImages = 0;
	public ConcurrentHashMap<Integer, PtpObjectInfo> objects = new ConcurrentHashMap<Integer, PtpObjectInfo>();

	/** Reads the dataset from a whole data container. */
	public PtpStorageInfo(int storageId, PtpBuffer buf) {
		this.storageId = storageId;
		update(buf);
	}

	public void update(PtpBuffer buf) {
		buf.parse();
		buf.nextU16(); // storage type
		buf.nextU16(); // file system type
		buf.nextU16(); // access capability
		buf.nextU64(); // max capacity
		buf.nextU64(); // free space in bytes
		freeSpaceInImages = buf.nextU32();
	}

	public boolean isCardInserted() {
		return (storageId & 0xffff) != 0;
	}
}
