package com.telnonex.dashboard.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Stand-in bridge server: the small server on a router that the USB
 * cameras plug into. Every message is a u32 total that counts itself, then whole PTP containers.
 * It greets each connection, lists its cameras (command 2), opens one (command 1) and hands every
 * other operation to the opened camera.
 */
public class StandInBridge implements Runnable {
	private final List<StandInCamera> mCameras;
	private final ServerSocket mServer;
	private final Thread mThread;

	public StandInBridge(List<StandInCamera> cameras, int port) throws IOException {
		mCameras = cameras;
		mServer = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		mThread = new Thread(this, "StandInBridge");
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
				}, "StandInBridgeClient");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				return;
			}
		}
	}

	private void serve(Socket client) {
		StandInCamera camera = null;
		try {
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			byte[] body = new PtpData().u16(1).u16(0).cString("Stand-in bridge").toBytes();
			out.write(new PtpData().u32(4 + body.length).bytes(body).toBytes());
			out.flush();
			while (true) {
				byte[] message = readMessage(in);
				if (message == null)
					break;
				ByteBuffer b = PtpData.reader(message);
				int cmdLength = b.getInt(0);
				int code = b.getShort(6) & 0xffff;
				int tid = b.getInt(8);
				int[] params = new int[(cmdLength - 12) / 4];
				for (int i = 0; i < params.length; i++)
					params[i] = b.getInt(12 + 4 * i);
				byte[] dataOut = null;
				if (message.length > cmdLength) {
					int dataLength = b.getInt(cmdLength);
					dataOut = new byte[dataLength - 12];
					System.arraycopy(message, cmdLength + 12, dataOut, 0, dataOut.length);
				}
				StandInCamera.Reply reply;
				if (code == 2) {
					reply = deviceList();
				} else if (code == 1) {
					camera = find(params[0], params[1]);
					reply = camera == null
							? new StandInCamera.Reply(StandInCamera.GENERAL_ERROR, null)
							: new StandInCamera.Reply(StandInCamera.OK,
									params[0] == 0 || params[1] == 0 ? new PtpData().u16(camera.vendorId).u16(camera.productId).toBytes() : null);
				} else if (camera == null) {
					reply = new StandInCamera.Reply(StandInCamera.SESSION_NOT_OPEN, null);
				} else {
					reply = camera.handle(code, params, dataOut);
				}
				writeReply(out, code, tid, reply);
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

	private StandInCamera.Reply deviceList() {
		PtpData list = new PtpData().u16(mCameras.size());
		for (StandInCamera c : mCameras)
			list.u16(c.vendorId).u16(c.productId).cString(c.vendorName).cString(c.productName);
		return new StandInCamera.Reply(StandInCamera.OK, list.toBytes());
	}

	private StandInCamera find(int vendorId, int productId) {
		for (StandInCamera c : mCameras) {
			if ((vendorId == 0 || vendorId == c.vendorId) && (productId == 0 || productId == c.productId))
				return c;
		}
		return null;
	}

	/** A whole message without its leading total, or null at the end of the stream. */
	static byte[] readMessage(InputStream in) throws IOException {
		DataInputStream din = new DataInputStream(in);
		byte[] head = new byte[4];
		try {
			din.readFully(head);
		} catch (java.io.EOFException e) {
			return null;
		}
		int total = PtpData.reader(head).getInt();
		byte[] message = new byte[total - 4];
		din.readFully(message);
		return message;
	}

	static void writeReply(OutputStream out, int code, int tid, StandInCamera.Reply reply) throws IOException {
		PtpData packets = new PtpData();
		if (reply.data != null)
			packets.bytes(PtpData.container(2, code, tid, reply.data));
		PtpData response = new PtpData();
		for (int p : reply.params)
			response.u32(p);
		packets.bytes(PtpData.container(3, reply.code, tid, response.toBytes()));
		out.write(new PtpData().u32(4 + packets.size()).bytes(packets.toBytes()).toBytes());
		out.flush();
	}
}
