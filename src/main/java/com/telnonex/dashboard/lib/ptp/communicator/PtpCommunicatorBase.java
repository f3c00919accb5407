package com.telnonex.dashboard.lib.ptp.communicator;

import com.telnonex.dashboard.lib.ptp.PtpSession;
import com.telnonex.dashboard.lib.ptp.command.PtpCommand;

import java.util.UUID;

/**
 * The link to one camera: it runs PtpCommands as whole transactions. Its id is also the id of the
 * device built on it.
 */
public abstract class PtpCommunicatorBase {
	/** Receives the event containers that arrive outside transactions (USB interrupt, PTP/IP events). */
	public interface PtpEventListener {
		void onPtpEvent(byte[] eventContainer);
	}

	protected PtpSession mSession;
	protected boolean mIsInitialized = false;
	private final UUID mCommunicatorId = UUID.randomUUID();
	private PtpEventListener mEventListener = null;

	public void setPtpEventListener(PtpEventListener listener) {
		mEventListener = listener;
	}

	/** Hands an event, as a USB-style container (type 4), to the device. */
	protected void sendPtpEvent(byte[] eventContainer) {
		PtpEventListener listener = mEventListener;
		if (listener != null)
			listener.onPtpEvent(eventContainer);
	}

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
