package com.telnonex.dashboard.standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in Arduino: the serial button box on USB, an Arduino Uno (vendor
 * 0x2341) with a CDC control interface (interrupt IN) and a CDC data interface (bulk OUT, bulk
 * IN). What the box sends comes in one read per send(); what the host writes is kept, and the
 * DTR line follows SET_CONTROL_LINE_STATE.
 */
public class StandInArduino extends StandInUsbDevice {
	private static final int SET_CONTROL_LINE_STATE = 0x22;

	private final LinkedBlockingQueue<byte[]> mToHost = new LinkedBlockingQueue<byte[]>();
	private final ByteArrayOutputStream mFromHost = new ByteArrayOutputStream();
	private volatile boolean mDtr = false;

	public StandInArduino() {
		super(0x2341, 0x0043, "Arduino Uno",
				usbInterface(0, UsbConstants.USB_CLASS_COMM, new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 255)),
				usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA,
						new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
						new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)));
	}

	public boolean isDtr() {
		return mDtr;
	}

	/** The box sends bytes; they arrive at the host as one read. */
	public void send(byte... bytes) {
		mToHost.add(bytes);
	}

	/** The button packet AA 55 06 00 01 00 mLo mHi, sent in one piece or split after splitAt bytes. */
	public void pressButtons(int mask, int splitAt) {
		byte[] packet = new PtpData().u8(0xAA).u8(0x55).u16(6).u16(1).u16(mask).toBytes();
		if (splitAt <= 0) {
			send(packet);
		} else {
			send(Arrays.copyOfRange(packet, 0, splitAt));
			send(Arrays.copyOfRange(packet, splitAt, packet.length));
		}
	}

	/** Everything the host has written. */
	public synchronized byte[] received() {
		return mFromHost.toByteArray();
	}

	@Override
	protected int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
		if (request != SET_CONTROL_LINE_STATE)
			return -1;
		mDtr = (value & 1) != 0;
		return 0;
	}

	@Override
	protected int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			synchronized (this) {
				mFromHost.write(buffer, offset, length);
			}
			return length;
		}
		if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
			return -1;
		try {
			byte[] bytes = mToHost.poll(timeout, TimeUnit.MILLISECONDS);
			if (bytes == null)
				return -1;
			System.arraycopy(bytes, 0, buffer, offset, Math.min(length, bytes.length));
			return Math.min(length, bytes.length);
		} catch (InterruptedException e) {
			return -1;
		}
	}
}
