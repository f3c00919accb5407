package com.telnonex.dashboard.standin;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in USB device: a device plugged into the phone inside Robolectric.
 * attach() lists it with the UsbManager and sends the attach broadcast, detach() unplugs it and
 * sends the detach broadcast. Its connection's transfers reach the device through the shadow
 * Connection; the shadow Manager answers requestPermission as the system does after the user
 * allows it, and the shadow Device gives each device the id the system derives from its name.
 * Tests and runs enable the three with @Config(shadows = ...).
 */
public abstract class StandInUsbDevice {
	private static final Map<String, StandInUsbDevice> sDevices = new ConcurrentHashMap<String, StandInUsbDevice>();
	private static int sNextAddress = 2;

	protected final UsbDevice mUsbDevice;
	private volatile boolean mAttached = false;
	private volatile boolean mOpen = false;
	private volatile int mConnections = 0;

	protected StandInUsbDevice(int vendorId, int productId, String productName, UsbInterface... interfaces) {
		UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 250);
		configuration.setInterfaces(interfaces);
		String name;
		synchronized (StandInUsbDevice.class) {
			name = String.format("/dev/bus/usb/001/%03d", sNextAddress++);
		}
		mUsbDevice = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Stand-in", productName, "1.00",
				new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
	}

	protected static UsbInterface usbInterface(int id, int interfaceClass, UsbEndpoint... endpoints) {
		UsbInterface usbInterface = new UsbInterface(id, 0, "", interfaceClass, 0, 0);
		usbInterface.setEndpoints(endpoints);
		return usbInterface;
	}

	public UsbDevice getUsbDevice() {
		return mUsbDevice;
	}

	/** Whether the host holds an open connection to the device. */
	public boolean isOpen() {
		return mOpen;
	}

	/** How many connections the host has opened to the device. */
	public int getConnectionCount() {
		return mConnections;
	}

	/** Plugs the device in: the UsbManager lists it (no permission yet) and the system broadcasts it. */
	public void attach() {
		sDevices.put(mUsbDevice.getDeviceName(), this);
		mAttached = true;
		systemUsb(UsbManager.ACTION_USB_DEVICE_ATTACHED).addOrUpdateUsbDevice(mUsbDevice, false);
	}

	/** Pulls the cable: transfers fail from now on and the system broadcasts the detach. */
	public void detach() {
		mAttached = false;
		sDevices.remove(mUsbDevice.getDeviceName());
		systemUsb(UsbManager.ACTION_USB_DEVICE_DETACHED).removeUsbDevice(mUsbDevice);
	}

	/** Broadcasts the action for this device, with the UsbManager to change its list. */
	private ShadowUsbManager systemUsb(String action) {
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, mUsbDevice));
		return Shadow.extract(context.getSystemService(Context.USB_SERVICE));
	}

	/** One transfer on an endpoint of the device: bytes moved, or -1 as on a stall or timeout. */
	protected abstract int transfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout);

	/** A control request on endpoint 0; a request the device does not know stalls (-1). */
	protected int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
		return -1;
	}

	/** The device's connection: claims, control and bulk/interrupt transfers go to the stand-in. */
	@Implements(UsbDeviceConnection.class)
	public static class Connection {
		private StandInUsbDevice mDevice;

		@Implementation
		protected void __constructor__(UsbDevice device) {
			mDevice = sDevices.get(device.getDeviceName());
			mDevice.mOpen = true;
			mDevice.mConnections++;
		}

		@Implementation
		protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
			return mDevice.mAttached && mDevice.mOpen;
		}

		@Implementation
		protected boolean releaseInterface(UsbInterface usbInterface) {
			return mDevice.mAttached && mDevice.mOpen;
		}

		@Implementation
		protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
			if (!mDevice.mAttached || !mDevice.mOpen)
				return -1;
			return mDevice.control(requestType, request, value, index, buffer, length);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
			return bulkTransfer(endpoint, buffer, 0, length, timeout);
		}

		@Implementation
		protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
			if (!mDevice.mAttached || !mDevice.mOpen)
				return -1;
			return mDevice.transfer(endpoint, buffer, offset, length, timeout);
		}

		@Implementation
		protected void close() {
			mDevice.mOpen = false;
		}
	}

	/** The system's permission dialog, with the user allowing: granted, then the reply broadcast. */
	@Implements(UsbManager.class)
	public static class Manager extends ShadowUsbManager {
		@Implementation
		protected void requestPermission(UsbDevice device, PendingIntent pi) {
			grantPermission(device);
			try {
				pi.send(RuntimeEnvironment.getApplication(), 0, new Intent()
						.putExtra(UsbManager.EXTRA_DEVICE, device)
						.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
			} catch (PendingIntent.CanceledException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** The device id the system gives a device node /dev/bus/usb/BBB/DDD: BBB * 1000 + DDD. */
	@Implements(UsbDevice.class)
	public static class Device {
		@Implementation
		protected static int native_get_device_id(String name) {
			String[] parts = name.split("/");
			return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
		}
	}
}
