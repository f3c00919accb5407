// Stand-in for the old usb-serial-for-android API: finds a CDC-ACM serial device.
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

public class UsbSerialProber {

	/** The first attached device with a CDC data interface that can be opened, or null. */
	public static UsbSerialDriver acquire(UsbManager usbManager) {
		// Devices are matched only by their CDC interface classes, while the library's prober also
		// handles other USB serial chips such as FTDI ones.
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			UsbInterface controlInterface = null;
			UsbInterface dataInterface = null;
			UsbEndpoint readEndpoint = null;
			UsbEndpoint writeEndpoint = null;
			for (int i = 0; i < device.getInterfaceCount(); i++) {
				UsbInterface iface = device.getInterface(i);
				if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlInterface == null)
					controlInterface = iface;
				if (iface.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA && dataInterface == null) {
					for (int e = 0; e < iface.getEndpointCount(); e++) {
						UsbEndpoint endpoint = iface.getEndpoint(e);
						if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
							continue;
						if (endpoint.getDirection() == UsbConstants.USB_DIR_IN)
							readEndpoint = endpoint;
						else
							writeEndpoint = endpoint;
					}
					if (readEndpoint != null && writeEndpoint != null)
						dataInterface = iface;
				}
			}
			if (dataInterface == null)
				continue;
			UsbDeviceConnection connection = usbManager.openDevice(device);
			if (connection != null)
				return new UsbSerialDriver(device, connection, controlInterface, dataInterface, readEndpoint, writeEndpoint);
		}
		return null;
	}
}
