package com.telnonex.dashboard.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in USB camera: a camera body on USB, still image class (interface
 * class 6: bulk OUT, bulk IN, interrupt IN). The host writes a command container and, for a data-out
 * operation, a data container; its first read runs the operation on the body, whose data container
 * and response container then come in as many reads as the host asks for, each container ending
 * its transfer (a zero-length packet after one that fills its last packet). Events the body pushes
 * come on the interrupt endpoint as event containers. Without a body it is a still image device
 * of another make that takes what the host writes and answers nothing.
 */
public class StandInUsbCamera extends StandInUsbDevice implements StandInCamera.EventSink {
	private static final int PACKET = 512;

	private final StandInCamera mCamera;
	private final ByteArrayOutputStream mFromHost = new ByteArrayOutputStream();
	private final LinkedList<byte[]> mToHost = new LinkedList<byte[]>();
	private final LinkedBlockingQueue<byte[]> mEvents = new LinkedBlockingQueue<byte[]>();
	private byte[] mCommand = null;
	private byte[] mDataOut = null;
	private int mSent = 0;

	public StandInUsbCamera(StandInCamera camera) {
		this(camera.vendorId, camera.productId, camera.productName, camera);
		camera.setEventSink(this);
	}

	/** A still image device of another make (e.g. vendor 0x054C) with no body behind it. */
	public StandInUsbCamera(int vendorId, int productId) {
		this(vendorId, productId, "Still camera", null);
	}

	private StandInUsbCamera(int vendorId, int productId, String productName, StandInCamera camera) {
		super(vendorId, productId, productName, usbInterface(0, UsbConstants.USB_CLASS_STILL_IMAGE,
				new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
				new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, PACKET, 0),
				new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 8)));
		mCamera = camera;
	}

	/** Unplugged, the body loses its session. */
	@Override
	public void detach() {
		super.detach();
		if (mCamera != null && mCamera.isSessionOpen())
			mCamera.handle(0x1003, new int[0], null);
	}

	@Override
	public void onEvent(int code, int... params) {
		PtpData payload = new PtpData();
		for (int i = 0; i < Math.min(3, params.length); i++)
			payload.u32(params[i]);
		mEvents.add(PtpData.container(4, code, 0xFFFFFFFF, payload.toBytes()));
	}

	@Override
	protected int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT)
			return event(buffer, offset, length, timeout);
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT)
			return fromHost(buffer, offset, length);
		return toHost(buffer, offset, length);
	}

	private synchronized int fromHost(byte[] buffer, int offset, int length) {
		mFromHost.write(buffer, offset, length);
		byte[] bytes = mFromHost.toByteArray();
		int at = 0;
		while (bytes.length - at >= 12) {
			ByteBuffer b = PtpData.reader(bytes);
			int size = b.getInt(at);
			if (size < 12 || bytes.length - at < size)
				break;
			byte[] container = Arrays.copyOfRange(bytes, at, at + size);
			if (b.getShort(at + 4) == 1) {
				mCommand = container;
				mDataOut = null;
			} else if (b.getShort(at + 4) == 2) {
				mDataOut = Arrays.copyOfRange(container, 12, size);
			}
			at += size;
		}
		mFromHost.reset();
		mFromHost.write(bytes, at, bytes.length - at);
		return length;
	}

	private synchronized int toHost(byte[] buffer, int offset, int length) {
		if (mToHost.isEmpty() && mCommand != null && mCamera != null)
			operation();
		if (mToHost.isEmpty())
			return -1;
		byte[] container = mToHost.getFirst();
		int n = Math.min(length, container.length - mSent);
		System.arraycopy(container, mSent, buffer, offset, n);
		mSent += n;
		if (mSent == container.length) {
			mToHost.removeFirst();
			mSent = 0;
		}
		return n;
	}

	/** Runs the command on the body and queues its data and response containers. */
	private void operation() {
		ByteBuffer b = PtpData.reader(mCommand);
		int code = b.getShort(6) & 0xffff;
		int tid = b.getInt(8);
		int[] params = new int[(mCommand.length - 12) / 4];
		for (int i = 0; i < params.length; i++)
			params[i] = b.getInt(12 + 4 * i);
		StandInCamera.Reply reply = mCamera.handle(code, params, mDataOut);
		mCommand = null;
		mDataOut = null;
		if (reply.data != null)
			queue(PtpData.container(2, code, tid, reply.data));
		PtpData response = new PtpData();
		for (int p : reply.params)
			response.u32(p);
		queue(PtpData.container(3, reply.code, tid, response.toBytes()));
	}

	private void queue(byte[] container) {
		mToHost.add(container);
		if (container.length % PACKET == 0)
			mToHost.add(new byte[0]);
	}

	private int event(byte[] buffer, int offset, int length, int timeout) {
		try {
			byte[] event = mEvents.poll(timeout, TimeUnit.MILLISECONDS);
			if (event == null)
				return -1;
			int n = Math.min(length, event.length);
			System.arraycopy(event, 0, buffer, offset, n);
			return n;
		} catch (InterruptedException e) {
			return -1;
		}
	}
}
