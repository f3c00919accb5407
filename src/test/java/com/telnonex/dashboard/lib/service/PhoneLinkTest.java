package com.telnonex.dashboard.lib.service;

import static com.telnonex.dashboard.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.lib.ptp.PtpSession;
import com.telnonex.dashboard.lib.ptp.communicator.NetworkClientThread;
import com.telnonex.dashboard.lib.ptp.communicator.PtpIpCommunicator;
import com.telnonex.dashboard.lib.ptp.communicator.ServerCommunicator;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.standin.StandInNikon;
import com.telnonex.dashboard.standin.StandInPtpIp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

/** Phone to phone: one service's server on 127.0.0.1:4757 takes the camera another service lends it. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLinkTest {
	private final StandInNikon mCamera = new StandInNikon();
	private StandInPtpIp mWifiCamera;
	private PtpService mServer;
	private PtpService mClient;
	private final TestSupport.Events mServerEvents = new TestSupport.Events();
	private final TestSupport.Events mClientEvents = new TestSupport.Events();

	@Before
	public void startServer() throws Exception {
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_ENABLED);
		shadowOf(wifi).setConnectionInfo(info);
		mServer = Robolectric.setupService(PtpService.class);
		mServer.registerPtpServiceListener(mServerEvents);
		mServer.startNetworkServer();
		// Nothing connects to the server until it has reported that it is listening.
		await("NetworkServerStarted", () -> mServerEvents.has(PtpServiceEvent.NetworkServerStarted));
		mWifiCamera = new StandInPtpIp(mCamera, 15740);
		mClient = Robolectric.setupService(PtpService.class);
	}

	@After
	public void stop() throws Exception {
		// The client goes first, then the server, then the camera they both reach.
		mClient.onDestroy();
		mServer.onDestroy();
		mWifiCamera.close();
	}

	/** The client service lends its Wi-Fi camera; returns the client's own device. */
	private PtpDeviceBase lend() {
		// The client first takes the camera as its own device, then lends it to the server phone.
		PtpDeviceBase local = TestSupport.connectPtpIp(mClient, mClientEvents);
		mClient.startNetworkClient("127.0.0.1");
		await("the remote device", () -> mServerEvents.has(PtpServiceEvent.PtpDeviceInitialized) && mServer.getPtpDevice() != null);
		return local;
	}

	@Test
	public void aLentCameraWorksOnTheServerPhoneUntilTheClientStops() throws Exception {
		PtpDeviceBase local = lend();
		assertTrue(local.getIsNetworkClient());
		PtpDeviceBase remote = mServer.getPtpDevice();
		remote.addPtpDeviceListener(mServerEvents);
		assertEquals(1200, remote.getVendorId());
		// The server's copy of the property must hold the camera's current value.
		assertEquals(mCamera.getValue(20487), remote.getPtpProperty(20487).getValue());
		remote.setDevicePropValueCmd(20487, 800);
		// A value set through the remote device must reach the camera itself.
		await("the camera's aperture", () -> Integer.valueOf(800).equals(mCamera.getValue(20487)));
		remote.initiateCaptureCmd();
		await("ObjectAdded", () -> mServerEvents.has(PtpDeviceEvent.ObjectAdded));
		assertEquals(1, mCamera.getCaptureCount());

		mClient.stopNetworkClient();
		// Stopping the client removes the remote device from the server, and the client keeps the
		// very same device object as its own, no longer marked as a network client.
		await("the remote device to go", () -> mServer.getPtpDevicesCount() == 0);
		assertFalse(local.getIsNetworkClient());
		assertSame(local, mClient.getPtpDevice());
	}

	@Test
	public void aLentCameraThatGoesAwayLeavesTheServerPhone() throws Exception {
		lend();
		// Losing the camera must take the device from both phones.
		mWifiCamera.close();
		await("the client's device to go", () -> mClient.getPtpDevicesCount() == 0);
		await("the remote device to go", () -> mServer.getPtpDevicesCount() == 0);
	}

	@Test
	public void theServerPhoneLettingGoKeepsTheLendersSession() {
		PtpDeviceBase local = lend();
		mServer.stopActivePtpDevice();
		// The server drops its device at once, yet the camera's session stays open, so the lender
		// can take the camera back.
		assertEquals(0, mServer.getPtpDevicesCount());
		assertTrue(mCamera.isSessionOpen());
		// the camera comes back to the lender
		await("the camera back", () -> !local.getIsNetworkClient());
	}

	@Test
	public void aStoppedServerTakesNoMorePhones() {
		mServer.stopNetworkServer();
		assertTrue(mServerEvents.has(PtpServiceEvent.NetworkServerStoped));
		assertFalse(mServer.getIsNetworkServerRunning());
		// Each poll tries to connect: a connect that succeeds means the port is still open, and an
		// exception means it has closed.
		await("the port to close", () -> {
			try (Socket s = new Socket("127.0.0.1", 4757)) {
				return false;
			} catch (Exception e) {
				return true;
			}
		});
	}

	@Test
	public void aServerThatCouldNotBindOrWasStoppedAtOnceStartsAgain() {
		ServerCommunicator server = new ServerCommunicator();
		AtomicBoolean started = new AtomicBoolean();
		server.setServerCommunicatorConnectionListener(new ServerCommunicator.ServerCommunicatorConnectionListener() {
			@Override
			public void onServerStarted() {
				started.set(true);
			}

			@Override
			public void onNewClientConnection(Socket s) {
			}
		});
		// the phone server has the port
		server.StartServer("127.0.0.1", 4757);
		// The bind fails because mServer holds the port; the failure is only seen as a log line
		// under the ServerCommunicator tag.
		await("the failed bind", () -> ShadowLog.getLogsForTag("ServerCommunicator").stream().anyMatch(l -> l.msg.startsWith("ServerSocket IOException")));
		mServer.stopNetworkServer();
		// A server stopped right after starting must not keep the freed port from the first
		// server.
		ServerCommunicator stoppedAtOnce = new ServerCommunicator();
		stoppedAtOnce.StartServer("127.0.0.1", 4757);
		stoppedAtOnce.StopServer();
		// StartServer is tried again on each poll until onServerStarted fires, showing a server
		// whose bind failed can start later.
		await("the first server on the freed port", () -> {
			server.StartServer("127.0.0.1", 4757);
			return started.get();
		});
		server.StopServer();
	}

	@Test
	public void aPhoneLendingACameraOfAnotherVendorIsLetGo() throws Exception {
		// The communicator reaches the camera on 15740 but reports another vendor id, so the
		// server phone refuses it.
		NetworkClientThread link = new NetworkClientThread("127.0.0.1", 4757);
		link.setCommunicator(new PtpIpCommunicator("127.0.0.1", 15740, new PtpSession()) {
			@Override
			public int getVendorId() {
				return 0x054C; // Sony
			}
		});
		link.start();
		// The join is bounded at 15 seconds, and the thread must have ended by then with no device
		// left on the server.
		link.join(15000);
		assertFalse(link.isAlive());
		assertEquals(0, mServer.getPtpDevicesCount());
	}
}
