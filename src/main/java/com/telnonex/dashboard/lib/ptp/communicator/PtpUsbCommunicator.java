/*
 * Talks to a USB camera through its still image interface. initUsbCommunicator must succeed first:
 * it finds the interface and its endpoints, opens the device and marks it open. startCommunicator
 * then polls the interrupt endpoint for events on a thread of its own. executeCommand writes each
 * round's command and data containers on bulk out and reads containers from bulk in until the
 * response arrives. closeCommunicator ends the polling and releases the interface.
 */
package com.telnonex.dashboard.lib.ptp.communicator;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.telnonex.dashboard.lib.ptp.PtpBuffer;
import com.telnonex.dashboard.lib.ptp.PtpSession;
import com.telnonex.dashboard.lib.ptp.command.PtpCommand;

import java.io.ByteArrayOutputStream;

/**
 * A camera on USB (still image class): containers go out and come in on the bulk endpoints, and
 * the camera's events come on the interrupt endpoint.
 */
public class PtpUsbCommunicator extends PtpCommunicatorBase {
	private static final String TAG = "PtpUsbCommunicator";
	private static final int TIMEOUT = 5000;

	private UsbDevice mUsbDevice = null;
	private UsbDeviceConnection mConnection = null;
	private UsbInterface mInterface = null;
	private UsbEndpoint mWriteEp = null;
	private UsbEndpoint mReadEp = null;
	private UsbEndpoint mInterruptEp = null;
	private Thread mInterruptThread = null;
	/**
	 * Volatile because the interrupt thread polls it to know when to stop.
	 */
	private volatile boolean mIsOpen = false;

	public PtpUsbCommunicator(PtpSession session) {
		mSession = session;
	}

	public UsbDevice getUsbDevice() {
		return mUsbDevice;
	}

	/** Opens the device and claims its still image interface; false when that fails. */
	public boolean initUsbCommunicator(UsbManager usbManager, UsbDevice usbDevice) {
		mUsbDevice = usbDevice;
		// The first interface of the still image class is used.
		for (int i = 0; i < usbDevice.getInterfaceCount() && mInterface == null; i++) {
			if (usbDevice.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE)
				mInterface = usbDevice.getInterface(i);
		}
		if (mInterface == null)
			return false;
		// When a direction has several bulk endpoints the last one wins; the interrupt endpoint is
		// optional.
		for (int i = 0; i < mInterface.getEndpointCount(); i++) {
			UsbEndpoint ep = mInterface.getEndpoint(i);
			if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (ep.getDirection() == UsbConstants.USB_DIR_OUT)
					mWriteEp = ep;
				else
					mReadEp = ep;
			} else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
				mInterruptEp = ep;
			}
		}
		mConnection = usbManager.openDevice(usbDevice);
		// Claiming with force detaches any kernel driver bound to the interface.
		if (mConnection == null || mWriteEp == null || mReadEp == null || !mConnection.claimInterface(mInterface, true)) {
			Log.e(TAG, "Unable to open the USB camera");
			return false;
		}
		mIsOpen = true;
		mIsInitialized = true;
		return true;
	}

	@Override
	protected void doStartCommunicator() {
		// Without an open device or an interrupt endpoint, no event thread runs and no events are
		// delivered.
		if (!mIsOpen || mInterruptEp == null)
			return;
		mInterruptThread = new Thread(new Runnable() {
			@Override
			public void run() {
				readInterrupts();
			}
		}, "PtpUsbInterrupt");
		mInterruptThread.start();
	}

	private void readInterrupts() {
		byte[] buffer = new byte[mInterruptEp.getMaxPacketSize()];
		while (mIsOpen) {
			// The 200 ms timeout lets the loop notice a close within that time; reads shorter than
			// a 12-byte container header, failed ones included, are dropped.
			int read = mConnection.bulkTransfer(mInterruptEp, buffer, buffer.length, 200);
			if (read >= 12) {
				// Copied out because the next read reuses the buffer.
				byte[] event = new byte[read];
				System.arraycopy(buffer, 0, event, 0, read);
				sendPtpEvent(event);
			}
		}
	}

	@Override
	protected void doCloseCommunicator() {
		// A second close, or a close after a failed init, does nothing.
		if (!mIsOpen)
			return;
		mIsOpen = false;
		if (mInterruptThread != null)
			mInterruptThread.interrupt();
		mConnection.releaseInterface(mInterface);
		mConnection.close();
	}

	@Override
	public boolean getIsNetworkCommunicator() {
		return false;
	}

	@Override
	public int getWriteEpMaxPacketSize() {
		// Before init there is no endpoint, so 512 is returned.
		return mWriteEp != null ? mWriteEp.getMaxPacketSize() : 512;
	}

	@Override
	public int getVendorId() {
		return mUsbDevice != null ? mUsbDevice.getVendorId() : 0;
	}

	@Override
	public int getProductId() {
		return mUsbDevice != null ? mUsbDevice.getProductId() : 0;
	}

	@Override
	public boolean executeCommand(PtpCommand cmd) {
		if (!mIsOpen)
			return false;
		boolean result;
		do {
			// each round (a partial object's next piece too) is a transaction of its own
			result = write(cmd.getCommandPacket(mSession.getNextTransactionId()));
			if (result && cmd.getHasSendData())
				result = write(cmd.getCommandDataPacket());
			boolean complete = false;
			// newNetworkPacket stores data containers; the loop ends when it takes the response or
			// when a read fails.
			while (result && !complete) {
				byte[] container = readContainer();
				result = container != null;
				if (result)
					complete = cmd.newNetworkPacket(container, container.length);
			}
		} while (result && cmd.needsAnotherRound());
		return result;
	}

	/** Sends one container, ending it with a zero length packet when it fills the last one. */
	private boolean write(byte[] data) {
		if (mConnection.bulkTransfer(mWriteEp, data, data.length, TIMEOUT) != data.length)
			return false;
		// A container that exactly fills its last packet, such as 1024 bytes with 512-byte
		// packets, needs a zero length packet to mark its end; the result of that transfer is not
		// checked.
		if (data.length % mWriteEp.getMaxPacketSize() == 0)
			mConnection.bulkTransfer(mWriteEp, data, 0, TIMEOUT);
		return true;
	}

	/** Reads one whole container, however many transfers it takes. */
	private byte[] readContainer() {
		// The buffer holds at least 16384 bytes, so large data containers take fewer transfers.
		byte[] buffer = new byte[Math.max(mReadEp.getMaxPacketSize(), 16384)];
		ByteArrayOutputStream container = new ByteArrayOutputStream();
		int length = -1;
		// The length is unknown until 4 bytes have arrived; after that, reads go on until the
		// container holds that many bytes. A 30000-byte container read through a 16384-byte buffer
		// takes two transfers.
		while (length < 0 || container.size() < length) {
			int read = mConnection.bulkTransfer(mReadEp, buffer, buffer.length, TIMEOUT);
			// A failed read returns null, which ends executeCommand with false.
			if (read < 0) {
				Log.e(TAG, "USB read failed");
				return null;
			}
			container.write(buffer, 0, read);
			if (length < 0 && container.size() >= 4)
				length = new PtpBuffer(container.toByteArray()).getU32(0, false);
		}
		return container.toByteArray();
	}
}
