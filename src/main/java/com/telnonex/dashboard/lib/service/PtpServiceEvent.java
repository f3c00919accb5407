/*
 * Defines fourteen enum constants as event labels; ordinal() and compareTo follow declaration
 * order, so reordering them changes both.
 */
package com.telnonex.dashboard.lib.service;

public enum PtpServiceEvent {
	UsbDeviceFound,
	UsbDeviceInitialized,
	UsbDeviceRemoved,
	PtpDeviceCreated,
	SharedPrefsChanged,
	ActivePtpDeviceChanging,
	ActivePtpDeviceChanged,
	PtpDeviceInitialized,
	PtpDevicesChanged,
	NetworkServerStarted,
	NetworkServerStoped,
	PtpIpConnectionFailed,
	OpenWrtUsbDeviceList,
	OpenWrtConnectionError,
}
