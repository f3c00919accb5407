package com.telnonex.dashboard.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

/**
 * Stand-in Wi-Fi camera: a camera body reached by PTP/IP on a loopback
 * port, one client at a time. Packets are u32 length (with these 8 bytes), u32 type, payload,
 * all little-endian. The client opens the command connection (Init_Command_Request), then a
 * second one for events (Init_Event_Request with its connection number); operations run on the
 * first, events the body pushes go out on the second. Closing the command connection closes the
 * camera's session and the event connection.
 */
public class StandInPtpIp implements Runnable {
	private static final int INIT_COMMAND_REQUEST = 1, INIT_COMMAND_ACK = 2, INIT_EVENT_REQUEST = 3;
	private static final int INIT_EVENT_ACK = 4, INIT_FAIL = 5, OPERATION_REQUEST = 6, OPERATION_RESPONSE = 7;
	private static final int EVENT = 8, START_DATA = 9, DATA = 10, END_DATA = 12, PROBE_REQUEST = 13, PROBE_RESPONSE = 14;
	private static final int FAIL_REJECTED = 1, FAIL_BUSY = 2, FAIL_UNSPECIFIED = 3;
	private static final int PIECE = 0x10000;

	private final StandInCamera mCamera;
	private final ServerSocket mServer;
	private final byte[] mGuid;
	private int mConnectionNumber = 0;
	private Socket mCommand;
	private Socket mEvent;
	private final Thread mThread;

	public StandInPtpIp(StandInCamera camera, int port) throws IOException {
		mCamera = camera;
		UUID id = UUID.nameUUIDFromBytes((camera.vendorName + camera.productName).getBytes(StandardCharsets.UTF_8));
		mGuid = ByteBuffer.allocate(16).putLong(id.getMostSignificantBits()).putLong(id.getLeastSignificantBits()).array();
		mServer = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		mThread = new Thread(this, "StandInPtpIp");
		mThread.setDaemon(true);
		mThread.start();
	}

	public int getPort() {
		return mServer.getLocalPort();
	}

	/** Returns once the port is free: a close ends a blocked accept only when its thread wakes. */
	public void close() throws IOException {
		mServer.close();
		try {
			mThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		Socket command;
		synchronized (this) {
			command = mCommand;
		}
		if (command != null)
			command.close();
	}

	@Override
	public void run() {
		while (!mServer.isClosed()) {
			try {
				final Socket client = mServer.accept();
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						serve(client);
					}
				}, "StandInPtpIpClient");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			byte[] first = readPacket(in);
			int type = first == null ? 0 : PtpData.reader(first).getInt(4);
			if (type == INIT_COMMAND_REQUEST && first.length >= 8 + 16 + 2 + 4) {
				int number;
				synchronized (this) {
					number = mCommand == null ? ++mConnectionNumber : 0;
					if (number != 0)
						mCommand = client;
				}
				if (number == 0) {
					fail(out, FAIL_BUSY);
				} else {
					out.write(packet(INIT_COMMAND_ACK, new PtpData().u32(number).bytes(mGuid).utf16z(mCamera.productName).u32(0x00010000)));
					try {
						commands(in, out);
					} finally {
						endClient();
					}
				}
			} else if (type == INIT_EVENT_REQUEST && first.length >= 12) {
				int number = PtpData.reader(first).getInt(8);
				boolean accepted;
				synchronized (this) {
					accepted = mCommand != null && mEvent == null && number == mConnectionNumber;
					if (accepted)
						mEvent = client;
				}
				if (accepted)
					events(in, out);
				else
					fail(out, FAIL_REJECTED);
			} else {
				fail(out, FAIL_UNSPECIFIED);
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// closed already
			}
		}
	}

	private void commands(InputStream in, OutputStream out) throws IOException {
		byte[] p;
		while ((p = readPacket(in)) != null) {
			ByteBuffer b = PtpData.reader(p);
			switch (b.getInt(4)) {
				case OPERATION_REQUEST:
					operation(b, p.length, in, out);
					break;
				case PROBE_REQUEST:
					out.write(packet(PROBE_RESPONSE, new PtpData()));
					break;
				default:
					return;
			}
		}
	}

	/** One operation: its data-out phase if any, the camera's answer, data-in and response. */
	private void operation(ByteBuffer b, int length, InputStream in, OutputStream out) throws IOException {
		int phase = b.getInt(8);
		int code = b.getShort(12) & 0xffff;
		int tid = b.getInt(14);
		int[] params = new int[(length - 18) / 4];
		for (int i = 0; i < params.length; i++)
			params[i] = b.getInt(18 + 4 * i);
		byte[] dataOut = null;
		if (phase == 2) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] p;
			while ((p = readPacket(in)) != null) {
				int type = PtpData.reader(p).getInt(4);
				if (type == DATA || type == END_DATA)
					data.write(p, 12, p.length - 12);
				if (type == END_DATA)
					break;
			}
			dataOut = data.toByteArray();
		}
		StandInCamera.Reply reply = mCamera.handle(code, params, dataOut);
		PtpData packets = new PtpData();
		if (reply.data != null) {
			packets.bytes(packet(START_DATA, new PtpData().u32(tid).u64(reply.data.length)));
			int at = 0;
			do {
				int n = Math.min(PIECE, reply.data.length - at);
				int type = at + n == reply.data.length ? END_DATA : DATA;
				packets.bytes(packet(type, new PtpData().u32(tid).bytes(Arrays.copyOfRange(reply.data, at, at + n))));
				at += n;
			} while (at < reply.data.length);
		}
		PtpData response = new PtpData().u16(reply.code).u32(tid);
		for (int v : reply.params)
			response.u32(v);
		packets.bytes(packet(OPERATION_RESPONSE, response));
		out.write(packets.toBytes());
		out.flush();
	}

	private void events(InputStream in, final OutputStream out) throws IOException {
		out.write(packet(INIT_EVENT_ACK, new PtpData()));
		mCamera.setEventSink(new StandInCamera.EventSink() {
			@Override
			public void onEvent(int code, int... params) {
				PtpData event = new PtpData().u16(code).u32(0xFFFFFFFF);
				for (int i = 0; i < Math.min(3, params.length); i++)
					event.u32(params[i]);
				try {
					synchronized (out) {
						out.write(packet(EVENT, event));
					}
				} catch (IOException e) {
					// the event connection is gone; the command connection's end cleans up
				}
			}
		});
		byte[] p;
		while ((p = readPacket(in)) != null) {
			if (PtpData.reader(p).getInt(4) == PROBE_REQUEST) {
				synchronized (out) {
					out.write(packet(PROBE_RESPONSE, new PtpData()));
				}
			}
		}
	}

	/** The command connection ended: the session closes and the event connection with it. */
	private void endClient() throws IOException {
		mCamera.setEventSink(null);
		mCamera.handle(0x1003, new int[0], null);
		Socket event;
		synchronized (this) {
			event = mEvent;
			mEvent = null;
			mCommand = null;
		}
		if (event != null)
			event.close();
	}

	private static void fail(OutputStream out, int reason) throws IOException {
		out.write(packet(INIT_FAIL, new PtpData().u32(reason)));
	}

	private static byte[] packet(int type, PtpData payload) {
		return new PtpData().u32(8 + payload.size()).u32(type).bytes(payload.toBytes()).toBytes();
	}

	/** A whole packet with its length and type, or null at the end of the stream. */
	private static byte[] readPacket(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] head = new byte[4];
		try {
			din.readFully(head);
		} catch (EOFException e) {
			return null;
		}
		int length = PtpData.reader(head).getInt();
		if (length < 8)
			throw new IOException("bad packet length " + length);
		byte[] packet = Arrays.copyOf(head, length);
		din.readFully(packet, 4, length - 4);
		return packet;
	}
}
