// Stand-in for the old usb-serial-for-android API: CDC-ACM serial over android.hardware.usb.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

/**
 * One concrete class stands in for the library's per-chip drivers, and it has no call for setting
 * the baud rate or line coding.
 */
public class UsbSerialDriver {
	private static final int SET_CONTROL_LINE_STATE = 0x22;

	private final UsbDevice mDevice;
	private final UsbDeviceConnection mConnection;
	private final UsbInterface mControlInterface;
	private final UsbInterface mDataInterface;
	private final UsbEndpoint mReadEndpoint;
	private final UsbEndpoint mWriteEndpoint;
	private volatile boolean mIsClosed = false;

	UsbSerialDriver(UsbDevice device, UsbDeviceConnection connection, UsbInterface controlInterface,
			UsbInterface dataInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
		mDevice = device;
		mConnection = connection;
		mControlInterface = controlInterface;
		mDataInterface = dataInterface;
		mReadEndpoint = readEndpoint;
		mWriteEndpoint = writeEndpoint;
	}

	public void open() throws IOException {
		if (mControlInterface != null && !mConnection.claimInterface(mControlInterface, true))
			throw new IOException("Could not claim the control interface");
		if (!mConnection.claimInterface(mDataInterface, true))
			throw new IOException("Could not claim the data interface");
	}

	public void close() throws IOException {
		mIsClosed = true;
		if (mControlInterface != null)
			mConnection.releaseInterface(mControlInterface);
		mConnection.releaseInterface(mDataInterface);
		mConnection.close();
	}

	/** CDC SET_CONTROL_LINE_STATE: bit 0 DTR, bit 1 RTS (left off). */
	public void setDTR(boolean value) throws IOException {
		int lineState = value ? 1 : 0;
		int index = (mControlInterface != null ? mControlInterface : mDataInterface).getId();
		if (mConnection.controlTransfer(0x21, SET_CONTROL_LINE_STATE, lineState, index, null, 0, 5000) < 0)
			throw new IOException("Setting DTR failed");
	}

	public int write(byte[] src, int timeoutMillis) throws IOException {
		// One bulk transfer may send fewer bytes than given and returns that count, while the
		// library's driver loops over chunks until all bytes are written.
		int written = mConnection.bulkTransfer(mWriteEndpoint, src, src.length, timeoutMillis);
		if (written < 0)
			throw new IOException("Write failed, " + src.length + " bytes");
		return written;
	}

	/** The bytes read, 0 when none came within the timeout. */
	public int read(byte[] dest, int timeoutMillis) throws IOException {
		if (mIsClosed)
			throw new IOException("Device closed");
		int read = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
		return read < 0 ? 0 : read;
	}

	@Override
	public String toString() {
		return "CDC serial " + mDevice.getDeviceName();
	}
}
