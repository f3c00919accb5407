/*
 * Opens a Wi-Fi camera over PTP/IP and runs PtpCommands on it. Start-up runs on a background
 * thread. It sets up the command connection, binds the event connection to it with the connection
 * number the camera returns, and sets the vendor id from GetDeviceInfo. Only then is the
 * communicator initialized, the event reader thread started and the listener told. Each command
 * round goes out as PTP/IP packets, and the answers are rebuilt as USB-style containers for
 * newNetworkPacket. Every failure path ends in connectionLost, which closes both sockets and
 * reports the loss at most once.
 */
package com.telnonex.dashboard.lib.ptp.communicator;

import android.os.Build;
import android.util.Log;

import com.telnonex.dashboard.lib.ptp.PtpBuffer;
import com.telnonex.dashboard.lib.ptp.PtpSession;
import com.telnonex.dashboard.lib.ptp.command.PtpCommand;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A Wi-Fi camera over PTP/IP: a command connection and an event connection to the same port.
 * Answers and events are rebuilt as USB-style containers for the commands and the device.
 */
public class PtpIpCommunicator extends PtpCommunicatorBase {
	private static final String TAG = PtpIpCommunicator.class.getSimpleName();

	/**
	 * PTP/IP packet types: the u32 that follows each packet's u32 length.
	 */
	private static final int INIT_COMMAND_REQUEST = 1;
	private static final int INIT_COMMAND_ACK = 2;
	private static final int INIT_EVENT_REQUEST = 3;
	private static final int INIT_EVENT_ACK = 4;
	private static final int OPERATION_REQUEST = 6;
	private static final int OPERATION_RESPONSE = 7;
	private static final int EVENT = 8;
	private static final int START_DATA = 9;
	private static final int DATA = 10;
	private static final int END_DATA = 12;

	/**
	 * In milliseconds, used both as the connect timeout and as each socket's read timeout; the
	 * event socket drops its read timeout once events are being read.
	 */
	private static final int TIMEOUT = 10000;

	private final String mHost;
	private final int mPort;
	private volatile Socket mCommandSocket;
	private volatile Socket mEventSocket;
	private DataInputStream mCommandIn;
	private DataInputStream mEventIn;
	private OutputStream mCommandOut;
	private PtpNetworkCommunicator.PtpNetCommunicatorListener mNetCommunicatorListener = null;
	/**
	 * Set by a deliberate close or by the first reported loss; it limits the closed callback to
	 * one call and makes executeCommand refuse work.
	 */
	private final AtomicBoolean mIsClosed = new AtomicBoolean(false);
	/**
	 * Stays 0 until readVendor recognises the vendor extension, and 0 makes the start fail.
	 */
	private int mVendorId = 0;

	public PtpIpCommunicator(String host, int port, PtpSession session) {
		mHost = host;
		mPort = port;
		mSession = session;
	}

	public void setPtpNetCommunicatorListener(PtpNetworkCommunicator.PtpNetCommunicatorListener listener) {
		mNetCommunicatorListener = listener;
	}

	@Override
	protected void doStartCommunicator() {
		// Connecting can block up to the timeouts, so the whole start-up runs off the caller's
		// thread.
		new Thread(new Runnable() {
			public void run() {
				// The closed check covers a close that came during connecting: connectionLost then
				// finds the flag already set and reports nothing.
				if (connect() && readVendor() && !mIsClosed.get()) {
					mIsInitialized = true;
					new Thread(new Runnable() {
						public void run() {
							readEvents();
						}
					}, TAG + " events").start();
					if (mNetCommunicatorListener != null)
						mNetCommunicatorListener.onPtpNetCommunicatorInitialized();
				} else
					connectionLost();
			}
		}, TAG).start();
	}

	private boolean connect() {
		try {
			mCommandSocket = openSocket();
			mCommandIn = new DataInputStream(new BufferedInputStream(mCommandSocket.getInputStream()));
			mCommandOut = new BufferedOutputStream(mCommandSocket.getOutputStream());

			// The request payload is a 16-byte random GUID, the phone model as a null-terminated
			// UTF-16LE name, and a u32 version field.
			byte[] name = (Build.MODEL + "\0").getBytes(Charset.forName("UTF-16LE"));
			PtpBuffer buf = newPacket(INIT_COMMAND_REQUEST, 16 + name.length + 4);
			UUID guid = UUID.randomUUID();
			putU64(buf, guid.getMostSignificantBits());
			putU64(buf, guid.getLeastSignificantBits());
			buf.putArray(name);
			buf.put32(0x00010000);
			mCommandOut.write(buf.data());
			mCommandOut.flush();

			byte[] ack = readPacket(mCommandIn);
			PtpBuffer ackBuf = new PtpBuffer(ack);
			if (ackBuf.getU32(4, false) != INIT_COMMAND_ACK) {
				// Init_Fail (5) carries its reason where the ack has the connection number
				Log.e(TAG, "Init command failed, type: " + ackBuf.getU32(4, false) + " reason: " + ackBuf.getU32(8, false));
				return false;
			}
			// The event request must echo this connection number so the camera can pair the two
			// sockets.
			int connectionNumber = ackBuf.getU32(8, false);
			Log.d(TAG, "Command connection: " + connectionNumber);

			mEventSocket = openSocket();
			buf = newPacket(INIT_EVENT_REQUEST, 4);
			buf.put32(connectionNumber);
			// The event socket's raw output stream is written only this once, unbuffered.
			mEventSocket.getOutputStream().write(buf.data());
			mEventIn = new DataInputStream(new BufferedInputStream(mEventSocket.getInputStream()));
			int type = new PtpBuffer(readPacket(mEventIn)).getU32(4, false);
			if (type != INIT_EVENT_ACK) {
				Log.e(TAG, "Init event failed, type: " + type);
				return false;
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "PTP/IP connect to " + mHost + ":" + mPort + " failed: " + e.getMessage());
			return false;
		}
	}

	/**
	 * Both connections go to the same host and port; Nagle is turned off so small request packets
	 * leave at once.
	 */
	private Socket openSocket() throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(mHost, mPort), TIMEOUT);
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(TIMEOUT);
		return socket;
	}

	// PTP/IP carries no USB vendor id: the DeviceInfo's VendorExtensionID tells Nikon from Canon
	private boolean readVendor() {
		// Runs as an ordinary command, so the command connection must already be set up; the u16
		// standard version is skipped and the u32 VendorExtensionID that follows is read.
		PtpCommand cmd = new PtpCommand(this, 0x1001).execute();
		if (!cmd.isDataOk())
			return false;
		PtpBuffer buf = cmd.incomingData();
		buf.parse();
		buf.nextU16();
		int vendorExtension = buf.nextU32();
		// Only these two extension ids are recognised; any other leaves mVendorId at 0, so the
		// start fails.
		if (vendorExtension == 0x0A)
			mVendorId = 1200;
		else if (vendorExtension == 0x0B)
			mVendorId = 1193;
		Log.d(TAG, "Vendor extension: " + vendorExtension + " vendorId: " + mVendorId);
		return mVendorId != 0;
	}

	/**
	 * Runs on its own thread until the event socket fails or is closed; only Event packets are
	 * passed on, rebuilt as type 4 containers.
	 */
	private void readEvents() {
		try {
			// events come at any time: no read timeout here
			mEventSocket.setSoTimeout(0);
			while (true) {
				byte[] packet = readPacket(mEventIn);
				if (new PtpBuffer(packet).getU32(4, false) == EVENT)
					sendPtpEvent(toContainer(4, packet));
			}
		} catch (IOException e) {
			Log.d(TAG, "Event connection ended: " + e.getMessage());
			// A deliberate close also ends up here through the closed socket, but the flag is
			// already set, so no loss is reported.
			connectionLost();
		}
	}

	// one whole packet, head included
	private byte[] readPacket(DataInputStream in) throws IOException {
		// The 8-byte head holds the u32 total length, head included, and the u32 type.
		byte[] head = new byte[8];
		in.readFully(head);
		int length = new PtpBuffer(head).getU32(0, false);
		// Lengths below the head size are refused, since the remaining byte count would be
		// negative.
		if (length < 8)
			throw new IOException("Invalid packet length: " + length);
		// copyOf keeps the head and pads to the full length, and the rest is read in behind it; a
		// length of exactly 8 reads nothing more.
		byte[] packet = Arrays.copyOf(head, length);
		in.readFully(packet, 8, length - 8);
		return packet;
	}

	// a PTP/IP packet whose payload starts with u16 code, u32 tid as a USB-style container
	private byte[] toContainer(int type, byte[] packet) {
		// The USB header's u16 type is two bytes shorter than PTP/IP's u32 type, so the payload
		// moves from offset 8 to offset 6. For example, an 18-byte Event packet with one parameter
		// becomes a 16-byte container: length 16, type 4, code, tid, parameter.
		PtpBuffer buf = new PtpBuffer(new byte[packet.length - 2]);
		buf.put32(packet.length - 2);
		buf.put16(type);
		System.arraycopy(packet, 8, buf.data(), 6, packet.length - 8);
		return buf.data();
	}

	/**
	 * Writes the length and type, leaving the buffer positioned at the payload, offset 8.
	 */
	private PtpBuffer newPacket(int type, int payloadLength) {
		PtpBuffer buf = new PtpBuffer(new byte[8 + payloadLength]);
		buf.put32(8 + payloadLength);
		buf.put32(type);
		return buf;
	}

	/**
	 * Writes the low 32 bits first, then the high 32 bits.
	 */
	private void putU64(PtpBuffer buf, long value) {
		buf.put32((int) value);
		buf.put32((int) (value >>> 32));
	}

	/**
	 * Sends one round and reads until the response arrives, returning newNetworkPacket's verdict,
	 * which is true for a response container.
	 */
	private boolean doTransaction(PtpCommand cmd, int tid) throws IOException {
		byte[] request = cmd.getCommandPacket(tid);
		// The Operation_Request payload is a u32 data-phase flag, the u16 code, the u32 tid and
		// the parameters: 10 + 4n bytes, two less than the USB container's 12 + 4n. With two
		// parameters the payload is 18 bytes, and the parameters are copied from container offset
		// 12 to packet offset 18.
		PtpBuffer buf = newPacket(OPERATION_REQUEST, request.length - 2);
		buf.put32(cmd.getHasSendData() ? 2 : 1);
		buf.put16(cmd.getCommandCode());
		buf.put32(tid);
		System.arraycopy(request, 12, buf.data(), buf.offset(), request.length - 12);
		mCommandOut.write(buf.data());

		if (cmd.getHasSendData()) {
			byte[] data = cmd.getCommandDataPacket();
			// Start_Data carries the tid and the u64 payload size, which is the container length
			// minus its 12-byte header.
			buf = newPacket(START_DATA, 12);
			buf.put32(tid);
			putU64(buf, data.length - 12);
			mCommandOut.write(buf.data());
			// End_Data has the data container's length, tid and payload: only the type differs
			buf = new PtpBuffer(data);
			buf.setOffset(4);
			buf.put32(END_DATA);
			// The whole payload goes in a single End_Data, with no Data packets before it.
			mCommandOut.write(data);
		}
		mCommandOut.flush();

		// the data-in phase is collected straight into one container
		byte[] head = new byte[12];
		// head is used for the 8-byte packet head, for the 12-byte Start_Data payload, and for a
		// Data packet's tid at bytes 8 to 12.
		PtpBuffer headBuf = new PtpBuffer(head);
		byte[] data = new byte[12];
		int dataLength = 12;
		while (true) {
			mCommandIn.readFully(head, 0, 8);
			int length = headBuf.getU32(0, false);
			int type = headBuf.getU32(4, false);
			if (length < 8)
				throw new IOException("Invalid packet length: " + length);
			if (type == START_DATA) {
				// The Start_Data payload overwrites head: bytes 0-4 hold the tid and bytes 4-8 the
				// low word of the u64 size, so only that low word, plus 12 for the header, sizes
				// the buffer.
				mCommandIn.readFully(head, 0, 12);
				data = new byte[12 + headBuf.getU32(4, false)];
			} else if (type == DATA || type == END_DATA) {
				mCommandIn.readFully(head, 8, 4);
				// n is the data left after the 8-byte head and the 4-byte tid.
				int n = length - 12;
				// The buffer grows when more data arrives than Start_Data announced, or when no
				// Start_Data came at all.
				if (dataLength + n > data.length)
					data = Arrays.copyOf(data, dataLength + n);
				mCommandIn.readFully(data, dataLength, n);
				dataLength += n;
				if (type == END_DATA) {
					PtpBuffer container = new PtpBuffer(data);
					// The first 12 bytes were left free, so the USB data header is written in
					// place. For example, Start_Data of 1000, then a Data of 512 and an End_Data
					// of 512 carrying 500 bytes each, gives a 1012-byte container.
					container.put32(dataLength);
					container.put16(2);
					container.put16(cmd.getCommandCode());
					container.put32(tid);
					cmd.newNetworkPacket(data, dataLength);
					// Resets the buffer for any further data phase.
					data = new byte[12];
					dataLength = 12;
				}
			} else {
				byte[] packet = Arrays.copyOf(head, length);
				mCommandIn.readFully(packet, 8, length - 8);
				// Only the response ends the loop; any other packet is read in full, which keeps
				// the stream aligned, and then dropped.
				if (type == OPERATION_RESPONSE) {
					byte[] response = toContainer(3, packet);
					return cmd.newNetworkPacket(response, response.length);
				}
				Log.d(TAG, "Ignored packet type: " + type);
			}
		}
	}

	/**
	 * Can be reached from the start-up thread, the event thread and a failing command; getAndSet
	 * lets only the first caller report, and none after doCloseCommunicator.
	 */
	private void connectionLost() {
		closeSockets();
		if (!mIsClosed.getAndSet(true) && mNetCommunicatorListener != null)
			mNetCommunicatorListener.onPtpNetCommunicatorClosed(this);
	}

	private void closeSockets() {
		try {
			if (mCommandSocket != null)
				mCommandSocket.close();
			if (mEventSocket != null)
				mEventSocket.close();
		} catch (IOException e) {
			Log.e(TAG, "Error closing socket: " + e.getMessage());
		}
	}

	@Override
	protected void doCloseCommunicator() {
		// The flag is set before the sockets close, so the event thread's resulting failure is not
		// reported as a loss.
		mIsClosed.set(true);
		closeSockets();
	}

	@Override
	public boolean getIsNetworkCommunicator() {
		return true;
	}

	@Override
	public int getWriteEpMaxPacketSize() {
		return 4096;
	}

	@Override
	public int getVendorId() {
		return mVendorId;
	}

	// PTP/IP has no USB product id
	@Override
	public int getProductId() {
		return 0;
	}

	@Override
	public boolean executeCommand(PtpCommand cmd) {
		// Nothing is sent before connect has made the output stream, or after a close.
		if (mCommandOut == null || mIsClosed.get())
			return false;
		boolean result;
		try {
			do {
				// Each round takes a fresh transaction id from the shared session; a partial
				// download repeats while its final processor asks for another round.
				result = doTransaction(cmd, mSession.getNextTransactionId());
			} while (result && cmd.needsAnotherRound());
		} catch (IOException e) {
			Log.e(TAG, "PTP/IP transaction failed: " + e.getMessage());
			// An I/O error ends the link for good: both sockets close and the listener hears of
			// the loss.
			connectionLost();
			result = false;
		}
		return result;
	}
}
