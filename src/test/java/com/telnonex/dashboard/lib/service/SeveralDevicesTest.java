/*
 * Puts two StandInNikon bodies on one PtpService: one over StandInPtpIp on 15740, the other listed
 * by StandInBridge on 4757. Setup connects the Wi-Fi one first (mFirst), then the bridge, and
 * waits until the bridge device is active (mSecond). The tests switch the active device, make one
 * device master so the other follows its exposure settings, and remove the master. They also
 * trigger sync shooting on both and check what stopPtpService leaves behind with and without
 * devices.
 */
package com.telnonex.dashboard.lib.service;

import static com.telnonex.dashboard.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;

import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.standin.StandInBridge;
import com.telnonex.dashboard.standin.StandInCamera;
import com.telnonex.dashboard.standin.StandInNikon;
import com.telnonex.dashboard.standin.StandInPtpIp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.Vector;

/** Two Nikons on one service, one over PTP/IP and one behind the bridge: switching, master and slave, sync shooting. */
@RunWith(RobolectricTestRunner.class)
public class SeveralDevicesTest {
	private final StandInNikon mWifiNikon = new StandInNikon();
	private final StandInNikon mBridgeNikon = new StandInNikon();
	private StandInPtpIp mWifi;
	private StandInBridge mBridge;
	private PtpService mService;
	private PtpDeviceBase mFirst;
	private PtpDeviceBase mSecond;
	private final TestSupport.Events mEvents = new TestSupport.Events();

	@Before
	public void connectBoth() throws Exception {
		mWifi = new StandInPtpIp(mWifiNikon, 15740);
		// The bridge offers a single body, so the device it yields can only be mBridgeNikon.
		mBridge = new StandInBridge(Arrays.<StandInCamera>asList(mBridgeNikon), 4757);
		mService = Robolectric.setupService(PtpService.class);
		mFirst = TestSupport.connectPtpIp(mService, mEvents);
		// 1200 is the Nikon vendor id asserted in PtpIpDeviceTest.
		mService.connectOpenWrtServer("127.0.0.1", 1200, 0x0421);
		// Waits for two devices, and also for the active one to no longer be mFirst. That shows
		// the newly connected device became active.
		await("the second device", () -> mService.getPtpDevicesCount() == 2 && mService.getPtpDevice() != mFirst);
		mSecond = mService.getPtpDevice();
	}

	@After
	public void close() throws Exception {
		mWifi.close();
		mBridge.close();
		mService.onDestroy();
	}

	@Test
	public void switchingAnnouncesTheOldAndTheNewDevice() {
		mEvents.clear();
		// Switching from mSecond to mFirst: the Changing event carries the old device, and the
		// Changed event carries the new one.
		mService.switchToPtpDevice(mFirst);
		assertSame(mSecond, mEvents.last(PtpServiceEvent.ActivePtpDeviceChanging));
		assertSame(mFirst, mEvents.last(PtpServiceEvent.ActivePtpDeviceChanged));
		assertSame(mFirst, mService.getPtpDevice());
		mEvents.clear();
		// Switching to the device that is already active must announce nothing.
		mService.switchToPtpDevice(mFirst);
		assertTrue(mEvents.all.isEmpty());
	}

	private static Object another(PtpDeviceBase device, int code) {
		Vector<?> values = device.getPtpProperty(code).getEnumeration();
		// Moves two places along the enumeration and wraps. With 5 values and the current one at
		// index 4, (4 + 2) % 5 = 1.
		return values.get((values.indexOf(device.getPtpProperty(code).getValue()) + 2) % values.size());
	}

	@Test
	public void theSlaveFollowsTheMastersApertureShutterAndIso() {
		// First moves each setting on the master's body and waits until mFirst reads it. This way
		// the slave body starts out differing.
		for (int code : new int[] {20487, 53504, 20495}) {
			Object value = another(mFirst, code);
			mWifiNikon.setValue(code, value);
			await("the master's " + code, () -> value.equals(mFirst.getPtpProperty(code).getValue()));
		}
		mService.setAsMasterDevice(mFirst);
		for (int code : new int[] {20487, 53504, 20495})
			assertEquals(mWifiNikon.getValue(code), mBridgeNikon.getValue(code));
		Object aperture = another(mFirst, 20487);
		mFirst.setDevicePropValueCmd(20487, aperture);
		await("the slave's aperture", () -> aperture.equals(mBridgeNikon.getValue(20487)));
		// Turns the slave body's own dial; the master's value has to be restored on it.
		mBridgeNikon.setValue(20487, another(mSecond, 20487));
		await("the slave back at the master's aperture", () -> aperture.equals(mBridgeNikon.getValue(20487)));
	}

	@Test
	public void removingTheMasterLeavesTheOtherActiveAndNoMaster() {
		mService.setAsMasterDevice(mSecond);
		// Stops the active device, which is mSecond, the master.
		mService.stopActivePtpDevice();
		assertNull(mService.getMasterDevice());
		assertSame(mFirst, mService.getPtpDevice());
		mService.setAsMasterDevice(mFirst);
		// With a single device left, no master is expected to be set.
		assertNull(mService.getMasterDevice());
	}

	@Test
	public void syncShootingMakesEveryCameraCapture() {
		// One call must make both bodies, on different transports, take a picture.
		mService.performSyncShooting();
		await("both captures", () -> mWifiNikon.getCaptureCount() == 1 && mBridgeNikon.getCaptureCount() == 1);
	}

	@Test
	public void leavingTheAppWithADeviceKeepsTheServiceWithANotification() {
		// Registers the activity class so the service can resolve it when it is given on the next
		// line.
		shadowOf(mService.getPackageManager()).addActivityIfNotPresent(new ComponentName(mService, Activity.class));
		mService.setMainActivityClass(Activity.class);
		// With devices still connected, the service stays. It shows notification 1, which cannot
		// be cleared, holds a wake lock and does not stop itself.
		mService.stopPtpService(true);
		NotificationManager manager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(manager).getNotification(1);
		assertNotNull(note);
		assertTrue((note.flags & Notification.FLAG_NO_CLEAR) != 0);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertFalse(shadowOf(mService).isStoppedBySelf());
	}

	@Test
	public void leavingTheAppWithoutADeviceStopsTheService() {
		// A separate service with no device stops itself. mService is still destroyed in close.
		PtpService idle = Robolectric.setupService(PtpService.class);
		idle.stopPtpService(true);
		assertTrue(shadowOf(idle).isStoppedBySelf());
		idle.onDestroy();
	}
}
