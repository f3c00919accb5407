/*
 * Drives PtpService against USB cameras. The shadow classes in Config route Android's USB calls to
 * StandInUsbDevice, and StandInUsbCamera exposes a StandInNikon and a StandInCanon body on it.
 * Each test registers mEvents, attaches the cameras and calls searchForUsbCamera. It then waits
 * until the PtpDeviceCreated events in mEvents show both devices. created() gathers those events'
 * devices. device() maps a body to its device by vendor id, which works because the two bodies
 * have different vendors. The tests cover initialization, a capture on each, a multi-packet
 * download, unplugging the active camera, and a device of another vendor.
 */
package com.telnonex.dashboard.lib.service;

import static com.telnonex.dashboard.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.lib.helper.ImageObjectHelper;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.standin.StandInCamera;
import com.telnonex.dashboard.standin.StandInCanon;
import com.telnonex.dashboard.standin.StandInNikon;
import com.telnonex.dashboard.standin.StandInUsbCamera;
import com.telnonex.dashboard.standin.StandInUsbDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/** Cameras on USB through the service: a stand-in Nikon and Canon plugged in together. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbDevice.Connection.class, StandInUsbDevice.Manager.class, StandInUsbDevice.Device.class})
public class UsbCameraTest {
	private final StandInNikon mNikon = new StandInNikon();
	private final StandInCanon mCanon = new StandInCanon();
	private final StandInUsbCamera mNikonUsb = new StandInUsbCamera(mNikon);
	private final StandInUsbCamera mCanonUsb = new StandInUsbCamera(mCanon);
	private final TestSupport.Events mEvents = new TestSupport.Events();
	private PtpService mService;

	@Before
	public void start() {
		mService = Robolectric.setupService(PtpService.class);
		// Registered before anything is attached, so no PtpDeviceCreated event is missed.
		mService.registerPtpServiceListener(mEvents);
	}

	@After
	public void stop() {
		mService.onDestroy();
	}

	private void plugInBoth() {
		mNikonUsb.attach();
		mCanonUsb.attach();
		assertTrue(mService.searchForUsbCamera());
		// Creation runs off the test thread, so it is awaited by counting the reported devices.
		await("both devices", () -> created().size() == 2);
	}

	/** The devices PtpDeviceCreated reported. */
	private List<Object> created() {
		List<Object> devices = new ArrayList<Object>();
		// Reads the all and data lists index by index while holding mEvents' lock: entry i of data
		// belongs to event i of all.
		synchronized (mEvents) {
			for (int i = 0; i < mEvents.all.size(); i++) {
				if (mEvents.all.get(i) == PtpServiceEvent.PtpDeviceCreated)
					devices.add(mEvents.data.get(i));
			}
		}
		return devices;
	}

	private PtpDeviceBase device(StandInCamera camera) {
		for (PtpDeviceBase device : mService.getPtpDevices()) {
			// Returns the first device with the body's vendor id; one Nikon and one Canon keep
			// this unique.
			if (device.getVendorId() == camera.vendorId)
				return device;
		}
		// No match fails the test with the body's name.
		throw new AssertionError("no device for " + camera.productName);
	}

	@Test
	public void bothCamerasAreFoundAndBecomeInitializedDevices() {
		plugInBoth();
		// Every device the service lists must have been announced through PtpDeviceCreated.
		assertTrue(created().containsAll(mService.getPtpDevices()));
		assertTrue(mService.getPtpDevices().contains(mService.getPtpDevice()));
		for (StandInCamera camera : new StandInCamera[] {mNikon, mCanon}) {
			assertTrue(device(camera).getIsPtpDeviceInitialized());
			assertTrue(camera.isSessionOpen());
		}
	}

	@Test
	public void aCaptureOnEachAddsAnObject() {
		plugInBoth();
		for (StandInCamera camera : new StandInCamera[] {mNikon, mCanon}) {
			PtpDeviceBase device = device(camera);
			// A listener on this device alone, so the other camera's ObjectAdded cannot satisfy
			// the wait.
			TestSupport.Events events = new TestSupport.Events();
			device.addPtpDeviceListener(events);
			device.initiateCaptureCmd();
			await("ObjectAdded from " + camera.productName, () -> events.has(PtpDeviceEvent.ObjectAdded));
			// The bodies are fields, created anew for each test, so one capture gives a count of
			// 1.
			assertEquals(1, camera.getCaptureCount());
		}
	}

	@Test
	public void aFileLargerThanOneReadDownloadsWhole() throws Exception {
		plugInBoth();
		BufferedImage noise = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		// The fixed seed draws the same noise every run. Noise barely compresses, which makes a
		// JPEG spanning many reads.
		Random random = new Random(1);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 400; x++)
				noise.setRGB(x, y, random.nextInt());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(noise, "jpg", out);
		// padded so that the data container fills its last packet and a zero-length packet follows
		byte[] jpeg = Arrays.copyOf(out.toByteArray(), (out.size() / 512 + 2) * 512 - 12);
		PtpDeviceBase device = device(mNikon);
		// putFileOnCard returns the new object's handle, and its ObjectInfo tells the helper the
		// size to expect.
		ImageObjectHelper helper = new ImageObjectHelper(device.getObjectInfo(mNikon.putFileOnCard("DSC_0100.JPG", jpeg)));
		device.getObjectFromCamera(helper, null);
		// Compared byte for byte, so any lost or repeated packet shows.
		assertArrayEquals(jpeg, Files.readAllBytes(helper.file.toPath()));
	}

	@Test
	public void unpluggingTheActiveCameraRemovesItAndSwitchesToTheOther() {
		plugInBoth();
		PtpDeviceBase active = mService.getPtpDevice();
		// Finds the USB wrapper of whichever body is active, since the service may have activated
		// either one.
		StandInUsbCamera unplugged = active.getVendorId() == mNikon.vendorId ? mNikonUsb : mCanonUsb;
		unplugged.detach();
		await("the device to go", () -> mService.getPtpDevicesCount() == 1);
		PtpDeviceBase other = mService.getPtpDevices().get(0);
		assertNotSame(active, other);
		assertSame(other, mService.getPtpDevice());
		// ActivePtpDeviceChanged must carry the remaining device.
		assertSame(other, mEvents.last(PtpServiceEvent.ActivePtpDeviceChanged));
		assertTrue(mEvents.has(PtpServiceEvent.PtpDevicesChanged));
		// The unplugged camera's connection must be closed.
		assertFalse(unplugged.isOpen());
	}

	@Test
	public void aStillImageDeviceOfAnotherVendorIsClosedAndCreatesNothing() {
		// A USB device built from ids alone, with neither body's vendor id.
		StandInUsbCamera other = new StandInUsbCamera(0x054C, 0x0994);
		other.attach();
		assertTrue(mService.searchForUsbCamera());
		// Waits until the service has opened it exactly once and closed it again.
		await("the device to be opened and closed", () -> other.getConnectionCount() == 1 && !other.isOpen());
		// The USB device is reported as initialized, yet no PTP device results.
		assertTrue(mEvents.has(PtpServiceEvent.UsbDeviceInitialized));
		assertEquals(0, mService.getPtpDevicesCount());
		assertFalse(mEvents.has(PtpServiceEvent.PtpDeviceCreated));
	}
}
