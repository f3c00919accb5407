package com.telnonex.dashboard.lib.ptp.communicator;

import android.util.Log;

import com.telnonex.dashboard.lib.ptp.PtpBuffer;
import com.telnonex.dashboard.lib.ptp.command.PtpCommand;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The client side of the phone-to-phone link: it connects to the server phone and lends it this
 * phone's camera. It speaks the bridge server's framing: a welcome, then for each request (a u32
 * total, the command container and maybe a data container) the answer (a u32 total, maybe a data
 * container, the response container). Command 1 gets the camera's vendor and product; every other
 * command runs on the camera's communicator.
 */
public class NetworkClientThread extends Thread {
	private static final String TAG = "NetworkClientThread";

	/** Told when the link fails or the server ends it, not when this phone stops it. */
	public interface NetworkClientListener {
		void onNetworkClientClosed(NetworkClientThread client);
	}

	private final String mServerIp;
	private final int mPort;
	private PtpCommunicatorBase mCommunicator = null;
	private Socket mSocket = null;
	private volatile boolean mIsRunning = true;
	private NetworkClientListener mListener = null;

	public NetworkClientThread(String serverIp, int port) {
		super("NetworkClientThread");
		mServerIp = serverIp;
		mPort = port;
	}

	public void setCommunicator(PtpCommunicatorBase communicator) {
		mCommunicator = communicator;
	}

	public void setNetworkClientListener(NetworkClientListener listener) {
		mListener = listener;
	}

	public void stopClientCommunicator() {
		mIsRunning = false;
		try {
			if (mSocket != null)
				mSocket.close();
		} catch (IOException e) {
			Log.d(TAG, "close: " + e.getMessage());
		}
	}

	@Override
	public void run() {
		try {
			mSocket = new Socket();
			mSocket.connect(new InetSocketAddress(mServerIp, mPort), 2000);
			DataInputStream in = new DataInputStream(mSocket.getInputStream());
			OutputStream out = mSocket.getOutputStream();
			PtpBuffer welcome = new PtpBuffer(new byte[64]);
			welcome.put32(0);
			welcome.put16(1);
			welcome.put16(0);
			welcome.putStringNullTerminated("DslrDashboard client");
			int length = welcome.offset();
			welcome.setOffset(0);
			welcome.put32(length);
			welcome.setOffset(length);
			out.write(welcome.getOffsetArray());
			out.flush();
			while (mIsRunning) {
				byte[] head = new byte[4];
				in.readFully(head);
				byte[] request = new byte[new PtpBuffer(head).getU32(0, false) - 4];
				in.readFully(request);
				out.write(answer(new PtpBuffer(request)));
				out.flush();
			}
		} catch (IOException e) {
			Log.d(TAG, "Link to the server ended: " + e.getMessage());
		} finally {
			boolean lost = mIsRunning;
			stopClientCommunicator();
			if (lost && mListener != null)
				mListener.onNetworkClientClosed(this);
		}
	}

	private byte[] answer(PtpBuffer request) {
		int commandLength = request.getPacketLength();
		int code = request.getPacketCode();
		int transactionId = request.getU32(8, false);
		PtpCommand cmd = new PtpCommand(mCommunicator, code);
		request.setOffset(12);
		while (request.offset() < commandLength)
			cmd.addParam(request.nextU32());
		byte[] data = null;
		int responseCode;
		int[] responseParams;
		if (code == 1) {
			PtpBuffer ids = new PtpBuffer(new byte[16]);
			ids.setOffset(12);
			ids.put16(mCommunicator.getVendorId());
			ids.put16(mCommunicator.getProductId());
			data = ids.getOffsetArray();
			responseCode = PtpCommand.RESPONSE_OK;
			responseParams = new int[0];
		} else if (code == 0x1003) {
			// the server's device ends; the session stays open for this phone's own device
			responseCode = PtpCommand.RESPONSE_OK;
			responseParams = new int[0];
		} else {
			if (request.length() > commandLength) {
				byte[] payload = new byte[request.getU32(commandLength, false) - 12];
				System.arraycopy(request.data(), commandLength + 12, payload, 0, payload.length);
				cmd.setCommandData(payload);
			}
			cmd.execute();
			if (cmd.incomingData() != null)
				data = cmd.incomingData().data();
			responseCode = cmd.getIsExecuteSuccess() ? cmd.getResponseCode() : 0x2002;
			responseParams = cmd.getResponseParams();
		}
		int dataLength = data != null ? data.length : 0;
		int responseLength = 12 + 4 * responseParams.length;
		PtpBuffer reply = new PtpBuffer(new byte[4 + dataLength + responseLength]);
		reply.put32(reply.length());
		if (data != null) {
			int start = reply.offset();
			reply.putArray(data);
			putHeader(reply, start, dataLength, 2, code, transactionId);
		}
		int start = reply.offset();
		reply.setOffset(start + 12);
		for (int param : responseParams)
			reply.put32(param);
		putHeader(reply, start, responseLength, 3, responseCode, transactionId);
		return reply.data();
	}

	private static void putHeader(PtpBuffer buf, int start, int length, int type, int code, int transactionId) {
		int end = buf.offset();
		buf.setOffset(start);
		buf.put32(length);
		buf.put16(type);
		buf.put16(code);
		buf.put32(transactionId);
		buf.setOffset(end);
	}
}
