package com.telnonex.dashboard.lib.ptp.command;

import com.telnonex.dashboard.lib.ptp.PtpBuffer;
import com.telnonex.dashboard.lib.ptp.communicator.PtpCommunicatorBase;

import java.util.ArrayList;

/**
 * One PTP transaction: the operation with its parameters, an optional data-out phase, and what
 * came back (the data container, the response code and its parameters). Communicators turn it
 * into their own packets and feed the answers back through newNetworkPacket as USB-style
 * containers.
 */
public class PtpCommand {
	public static final int RESPONSE_OK = 0x2001;

	/** Takes over the result of each round; commands that move data in pieces use one. */
	public interface PtpCommandFinalProcessor {
		/** Returns true when the command must be sent again with the parameters it set. */
		boolean doFinalProcessing(PtpCommand cmd);
	}

	private PtpCommunicatorBase mCommunicator = null;
	private int mCommandCode;
	private ArrayList<Integer> mParams = new ArrayList<Integer>();
	private byte[] mCommandData = null;
	private int mTransactionId = 0;
	private PtpCommandFinalProcessor mFinalProcessor = null;

	private boolean mIsExecuteSuccess = false;
	private PtpBuffer mIncomingData = null;
	private boolean mHasResponse = false;
	private int mResponseCode = 0;
	private int[] mResponseParams = new int[0];

	public PtpCommand(int commandCode) {
		mCommandCode = commandCode;
	}

	public PtpCommand(PtpCommunicatorBase communicator, int commandCode) {
		this(commandCode);
		mCommunicator = communicator;
	}

	public int getCommandCode() {
		return mCommandCode;
	}

	public PtpCommand addParam(int param) {
		mParams.add(param);
		return this;
	}

	public int getParam(int index) {
		return mParams.get(index);
	}

	public void setParam(int index, int param) {
		mParams.set(index, param);
	}

	public PtpCommand setCommandData(byte[] data) {
		mCommandData = data;
		return this;
	}

	public PtpCommand setFinalProcessor(PtpCommandFinalProcessor processor) {
		mFinalProcessor = processor;
		return this;
	}

	/** Runs the transaction on the communicator, one command at a time per communicator. */
	public PtpCommand execute() {
		if (mCommunicator != null) {
			synchronized (mCommunicator) {
				mIncomingData = null;
				mHasResponse = false;
				mIsExecuteSuccess = mCommunicator.executeCommand(this);
			}
		}
		return this;
	}

	public boolean getIsExecuteSuccess() {
		return mIsExecuteSuccess;
	}

	// the outgoing containers
	public int getCommandPacketLength() {
		return 12 + 4 * mParams.size();
	}

	public byte[] getCommandPacket(int transactionId) {
		mTransactionId = transactionId;
		PtpBuffer buf = new PtpBuffer(new byte[getCommandPacketLength()]);
		putHeader(buf, getCommandPacketLength(), 1);
		for (int param : mParams)
			buf.put32(param);
		return buf.data();
	}

	public boolean getHasSendData() {
		return mCommandData != null;
	}

	public int getDataPacketLength() {
		return mCommandData == null ? 0 : 12 + mCommandData.length;
	}

	public byte[] getCommandDataPacket() {
		PtpBuffer buf = new PtpBuffer(new byte[getDataPacketLength()]);
		putHeader(buf, getDataPacketLength(), 2);
		buf.putArray(mCommandData);
		return buf.data();
	}

	private void putHeader(PtpBuffer buf, int length, int type) {
		buf.put32(length);
		buf.put16(type);
		buf.put16(mCommandCode);
		buf.put32(mTransactionId);
	}

	/**
	 * Takes one whole incoming container. A data container is kept; a response ends the
	 * transaction and returns true.
	 */
	public boolean newNetworkPacket(byte[] packet, int length) {
		PtpBuffer buf = new PtpBuffer(packet);
		switch (buf.getPacketType()) {
			case 2:
				byte[] data = new byte[length];
				System.arraycopy(packet, 0, data, 0, length);
				mIncomingData = new PtpBuffer(data);
				return false;
			case 3:
				mResponseCode = buf.getPacketCode();
				mResponseParams = new int[(length - 12) / 4];
				buf.parse();
				for (int i = 0; i < mResponseParams.length; i++)
					mResponseParams[i] = buf.nextU32();
				mHasResponse = true;
				return true;
			default:
				return false;
		}
	}

	/** True when the final processor wants another round; the communicator then resends. */
	public boolean needsAnotherRound() {
		if (mFinalProcessor != null && mHasResponse && isResponseOk()) {
			if (mFinalProcessor.doFinalProcessing(this)) {
				mIncomingData = null;
				mHasResponse = false;
				return true;
			}
		}
		return false;
	}

	// results
	public PtpBuffer incomingData() {
		return mIncomingData;
	}

	public boolean hasResponse() {
		return mHasResponse;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public boolean isResponseOk() {
		return mHasResponse && mResponseCode == RESPONSE_OK;
	}

	public boolean hasResponseParam() {
		return mResponseParams.length > 0;
	}

	public int[] getResponseParams() {
		return mResponseParams;
	}

	public int getResponseParam() {
		return mResponseParams.length > 0 ? mResponseParams[0] : 0;
	}

	public boolean isDataOk() {
		return mIncomingData != null && isResponseOk();
	}
}
