package com.telnonex.dashboard.lib.ptp.communicator;

import com.telnonex.dashboard.lib.ptp.PtpSession;
import com.telnonex.dashboard.lib.ptp.command.PtpCommand;

import java.util.UUID;

/**
 * The link to one camera: it runs PtpCommands as whole transactions. Its id is also the id of the
 * device built on it.
 */
public abstract class PtpCommunicatorBase {
	protected PtpSession mSession;
	protected boolean mIsInitialized = false;
	private final UUID mCommunicatorId = UUID.randomUUID();

	public UUID getCommunicatorId() {
		return mCommunicatorId;
	}

	public void startCommunicator() {
		doStartCommunicator();
	}

	public void closeCommunicator() {
		doCloseCommunicator();
	}

	protected abstract void doStartCommunicator();

	protected abstract void doCloseCommunicator();

	public abstract boolean getIsNetworkCommunicator();

	public abstract int getWriteEpMaxPacketSize();

	public abstract int getVendorId();

	public abstract int getProductId();

	/** Runs one transaction; true when its response arrived. */
	public abstract boolean executeCommand(PtpCommand cmd);
}
