/*
 * Runs each test twice, once against a StandInNikon and once against a StandInCanon, each served
 * by StandInPtpIp on port 15740. Before every test, a fresh body and server are created. A
 * Robolectric PtpService then connects through TestSupport.connectPtpIp, which hands back the
 * device and feeds mEvents. After every test, the server is closed and the service destroyed, so
 * the next run starts with no device. The tests follow one device from creation through a property
 * set, a capture and download, live view, and a dropped connection.
 */
package com.telnonex.dashboard.lib.service;

import static com.telnonex.dashboard.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.lib.helper.ImageObjectHelper;
import com.telnonex.dashboard.lib.ptp.PtpObjectInfo;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.command.PtpCommand;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.standin.StandInCamera;
import com.telnonex.dashboard.standin.StandInCanon;
import com.telnonex.dashboard.standin.StandInNikon;
import com.telnonex.dashboard.standin.StandInPtpIp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

import javax.imageio.ImageIO;

/** A Wi-Fi camera through the service: a stand-in Nikon and Canon on 127.0.0.1:15740. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PtpIpDeviceTest {
	/**
	 * Decides both which body is built and which vendor's property codes apartureCode and the ISO
	 * test use.
	 */
	private final boolean mNikon;
	private StandInCamera mCamera;
	private StandInPtpIp mServer;
	private PtpService mService;
	private PtpDeviceBase mDevice;
	/**
	 * Tests clear this before an action, so that has and last only see what followed it.
	 */
	private final TestSupport.Events mEvents = new TestSupport.Events();

	/**
	 * The name pattern puts the vendor string into each test's name, so failures show which body
	 * ran.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> vendors() {
		// Each array is one set of constructor arguments, which gives two runs of every test.
		return Arrays.asList(new Object[] {"nikon"}, new Object[] {"canon"});
	}

	public PtpIpDeviceTest(String vendor) {
		// Any string other than "nikon" selects the Canon body.
		mNikon = vendor.equals("nikon");
	}

	@Before
	public void connect() throws Exception {
		// A new body per test keeps counters such as getCaptureCount at zero at the start; the
		// capture test relies on exactly 1.
		mCamera = mNikon ? new StandInNikon() : new StandInCanon();
		mServer = new StandInPtpIp(mCamera, 15740);
		mService = Robolectric.setupService(PtpService.class);
		mDevice = TestSupport.connectPtpIp(mService, mEvents);
	}

	@After
	public void close() throws Exception {
		mServer.close();
		mService.onDestroy();
	}

	private int apertureCode() {
		// The aperture property has a different code on each vendor; 20487 is 0x5007 in hex.
		return mNikon ? 20487 : 0xd101;
	}

	@Test
	public void createsAnInitializedDeviceWithTheCamerasProperties() {
		// 1193 is also the vendor id that StandInCamera.prop checks to pick the "canon_" value
		// tables.
		assertEquals(mNikon ? 1200 : 1193, mDevice.getVendorId());
		assertTrue(mDevice.getIsPtpDeviceInitialized());
		assertEquals(mCamera.getValue(apertureCode()), mDevice.getPtpProperty(apertureCode()).getValue());
		assertEquals(1, mService.getPtpDevicesCount());
	}

	@Test
	public void aPropertySetReachesTheCameraAndComesBack() {
		int code = mNikon ? 20495 : 0xd103;
		PtpProperty iso = mDevice.getPtpProperty(code);
		Vector<?> values = iso.getEnumeration();
		// Moves three places along the enumeration and wraps. With 10 values and the current one
		// at index 8, (8 + 3) % 10 = 1.
		Object other = values.get((values.indexOf(iso.getValue()) + 3) % values.size());
		mEvents.clear();
		mDevice.setDevicePropValueCmd(code, other);
		// Waits on both sides: the body must take the value, and the service must report the
		// change back.
		await("the camera's ISO", () -> other.equals(mCamera.getValue(code)));
		await("the property change", () -> other.equals(mEvents.last(code)));
		assertEquals(other, mDevice.getPtpProperty(code).getValue());
	}

	@Test
	public void aCaptureAddsAnObjectThatDownloadsAsAJpeg() throws Exception {
		mDevice.initiateCaptureCmd();
		await("ObjectAdded", () -> mEvents.has(PtpDeviceEvent.ObjectAdded));
		PtpObjectInfo info = (PtpObjectInfo) mEvents.last(PtpDeviceEvent.ObjectAdded);
		assertEquals(1, mCamera.getCaptureCount());
		ImageObjectHelper helper = new ImageObjectHelper(info);
		// The file is checked right after this call, so the download has to be complete when it
		// returns.
		mDevice.getObjectFromCamera(helper, null);
		assertEquals(info.objectCompressedSize, helper.file.length());
		assertEquals(640, ImageIO.read(helper.file).getWidth());
		assertTrue(mEvents.has(PtpDeviceEvent.GetObjectFromCameraFinished));
	}

	@Test
	public void liveViewStartsAndAFrameArrives() throws Exception {
		mDevice.startLiveViewCmd();
		await("LiveviewStart", () -> mEvents.has(PtpDeviceEvent.LiveviewStart));
		assertTrue(mCamera.isLiveViewOn());
		// Fetches one frame. Its payload holds a header before the JPEG.
		PtpCommand frame = mDevice.GetLiveViewCommand();
		assertTrue(frame.isDataOk());
		byte[] data = frame.incomingData().data();
		// Scans from byte 12 for the JPEG start marker FF D8. If no marker is found, the index
		// runs off the array and the test fails with an exception.
		int jpeg = 12;
		while (!(data[jpeg] == (byte) 0xff && data[jpeg + 1] == (byte) 0xd8))
			jpeg++;
		assertNotNull(ImageIO.read(new ByteArrayInputStream(data, jpeg, data.length - jpeg)));
	}

	@Test
	public void closingTheConnectionRemovesTheDevice() throws Exception {
		// The connection is dropped from the camera's end. The service has to notice, report
		// PtpIpConnectionFailed and forget the device.
		mServer.close();
		await("the device to go", () -> mService.getPtpDevicesCount() == 0);
		assertTrue(mEvents.has(PtpServiceEvent.PtpIpConnectionFailed));
		assertNull(mService.getPtpDevice());
	}
}
