package com.telnonex.dashboard.lib.ptp.command;

import com.telnonex.dashboard.lib.ptp.PtpObjectInfo;

/**
 * The partial download of Nikon's high-speed operation (handle, piece size, offset): the offset
 * is its third parameter and the piece size stays as given.
 */
public class PtpHighspeedPartialObjectProcessor extends PtpPartialObjectProcessor {

	public PtpHighspeedPartialObjectProcessor(PtpObjectInfo objectInfo, java.io.File saveFile) {
		super(objectInfo.objectCompressedSize, objectInfo.objectCompressedSize, saveFile);
	}

	@Override
	protected void setNextOffset(PtpCommand cmd, int offset, int size) {
		cmd.setParam(2, offset);
	}
}
