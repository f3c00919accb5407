/*
 * Two standalone tests, each building and destroying its own PtpService. The first test saves a
 * StandInNikon's settings to JSON, turns a dial on the body, and loads the profile back; the body
 * must return to the saved aperture. It cleans up in finally, so the port is released even when an
 * assertion fails. The second test connects while nothing listens and expects a failure event with
 * no device.
 */
package com.telnonex.dashboard.lib.service;

import static com.telnonex.dashboard.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.standin.StandInNikon;
import com.telnonex.dashboard.standin.StandInPtpIp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Camera profiles, and a Wi-Fi camera that is not there. */
@RunWith(RobolectricTestRunner.class)
public class PtpIpNikonTest {
	private final TestSupport.Events mEvents = new TestSupport.Events();

	@Test
	public void aProfileSavedAsJsonLoadsBack() throws Exception {
		StandInNikon camera = new StandInNikon();
		StandInPtpIp server = new StandInPtpIp(camera, 15740);
		PtpService service = Robolectric.setupService(PtpService.class);
		try {
			PtpDeviceBase device = TestSupport.connectPtpIp(service, mEvents);
			JSONObject profile = new JSONObject();
			device.saveCameraSettings(profile);
			// Profile keys are property codes as hex strings; "0x5007" is 20487, the code changed
			// on the next line.
			assertEquals(560, profile.getInt("0x5007"));
			assertEquals(1, profile.getInt("0x500e"));
			camera.setValue(20487, 800);
			// Waits until the device has seen the new value, so the load that follows really has
			// to change it back.
			await("the changed aperture", () -> Integer.valueOf(800).equals(device.getPtpProperty(20487).getValue()));
			// Reparses the profile from its text, so only what survives serialization gets loaded.
			device.loadCameraSettings(new JSONObject(profile.toString()));
			await("the profile's aperture", () -> Integer.valueOf(560).equals(camera.getValue(20487)));
		} finally {
			server.close();
			service.onDestroy();
		}
	}

	@Test
	public void aFailedConnectIsReported() {
		PtpService service = Robolectric.setupService(PtpService.class);
		service.registerPtpServiceListener(mEvents);
		// No server is started in this test, so the connection has to fail.
		service.connectPtpIpServer("127.0.0.1");
		await("PtpIpConnectionFailed", () -> mEvents.has(PtpServiceEvent.PtpIpConnectionFailed));
		assertTrue(service.getPtpDevices().isEmpty());
		service.onDestroy();
	}
}
