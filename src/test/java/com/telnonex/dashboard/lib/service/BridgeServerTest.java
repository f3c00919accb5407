/*
 * Runs a PtpService against a StandInBridge on port 4757 that holds a StandInCanon and then a
 * StandInNikon, with TestSupport.Events recording the service's events and, later, a device's.
 * serverAnswered calls the private fetchWrtDeviceList by reflection, the step the search takes
 * once a server has answered, so its events hold the listed devices or a connection error. One
 * test connects to the listed Nikon and captures through it; the other closes the bridge first and
 * expects both the listing and a direct connect to report an error.
 */
package com.telnonex.dashboard.lib.service;

import static com.telnonex.dashboard.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.lib.ptp.communicator.OpenWrtUsbDeviceItem;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.standin.StandInBridge;
import com.telnonex.dashboard.standin.StandInCamera;
import com.telnonex.dashboard.standin.StandInCanon;
import com.telnonex.dashboard.standin.StandInNikon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The bridge server (stand-in on 127.0.0.1:4757): its device list, a camera behind it, a refused link. */
@RunWith(RobolectricTestRunner.class)
public class BridgeServerTest {
	private final StandInNikon mNikon = new StandInNikon();
	private StandInBridge mBridge;
	private PtpService mService;
	private final TestSupport.Events mEvents = new TestSupport.Events();

	@Before
	public void start() throws Exception {
		// The Canon is listed first and the Nikon second, so items.get(1) below is the camera
		// whose capture count is checked.
		mBridge = new StandInBridge(Arrays.<StandInCamera>asList(new StandInCanon(), mNikon), 4757);
		mService = Robolectric.setupService(PtpService.class);
		mService.registerPtpServiceListener(mEvents);
	}

	@After
	public void stop() throws Exception {
		mBridge.close();
		mService.onDestroy();
	}

	/** What the search does for a server that answered (the multicast itself is not run here). */
	private void serverAnswered(String ip) throws Exception {
		// Found by name at run time, so renaming the private method breaks this test only when it
		// runs.
		Method fetch = PtpService.class.getDeclaredMethod("fetchWrtDeviceList", String.class);
		fetch.setAccessible(true);
		fetch.invoke(mService, ip);
	}

	@Test
	public void aListedCameraConnectsAndCaptures() throws Exception {
		serverAnswered("127.0.0.1");
		@SuppressWarnings("unchecked")
		List<OpenWrtUsbDeviceItem> items = (List<OpenWrtUsbDeviceItem>) mEvents.last(PtpServiceEvent.OpenWrtUsbDeviceList);
		assertEquals(2, items.size());
		OpenWrtUsbDeviceItem item = items.get(1);
		assertEquals("127.0.0.1", item.getHostIp());
		mService.connectOpenWrtServer(item);
		// The device is read right after this and used at once, so the wait needs both the event
		// and a non-null device.
		await("the device", () -> mEvents.has(PtpServiceEvent.PtpDeviceInitialized) && mService.getPtpDevice() != null);
		PtpDeviceBase device = mService.getPtpDevice();
		assertEquals(1200, device.getVendorId());
		assertTrue(device.getIsNetworkDevice());
		device.addPtpDeviceListener(mEvents);
		device.initiateCaptureCmd();
		await("ObjectAdded", () -> mEvents.has(PtpDeviceEvent.ObjectAdded));
		// The count on this Nikon shows the capture went through the bridge to that camera.
		assertEquals(1, mNikon.getCaptureCount());
	}

	@Test
	public void aRefusedConnectionIsReported() throws Exception {
		mBridge.close();
		serverAnswered("127.0.0.1");
		// No wait is needed: the error is already recorded when the reflective call returns.
		assertEquals("Unable to connect (IO exception) Host: 127.0.0.1", mEvents.last(PtpServiceEvent.OpenWrtConnectionError));
		// Cleared so the wait below can only be met by an error from the direct connect.
		mEvents.clear();
		mService.connectOpenWrtServer("127.0.0.1", 1200, 0x0421);
		await("OpenWrtConnectionError", () -> mEvents.has(PtpServiceEvent.OpenWrtConnectionError));
		// A refused connect leaves the service with no devices.
		assertTrue(mService.getPtpDevices().isEmpty());
	}
}
