/*
 * Drives MainActivity's connection, settings and camera-info screens in Robolectric by clicking
 * their views, then checks the state of a CountingService. start creates that service before the
 * activity and hands it to TestSupport.startApp, so the tests and the screens work with one
 * service instance. stop closes any PTP/IP listener a test opened, then tears down the activity
 * before destroying the service. Tests that need a camera open a StandInPtpIp listener on port
 * 15740 and connect either through the Wi-Fi dialog or through TestSupport.connectPtpIp. They then
 * use await to wait for the screen or event that follows.
 */
package com.telnonex.dashboard.fragments;

import static com.telnonex.dashboard.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.CheckBoxPreference;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnonex.dashboard.MainActivity;
import com.telnonex.dashboard.R;
import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.lib.helper.PreferencesHelper;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.service.PtpService;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;
import com.telnonex.dashboard.standin.StandInArduino;
import com.telnonex.dashboard.standin.StandInCanon;
import com.telnonex.dashboard.standin.StandInNikon;
import com.telnonex.dashboard.standin.StandInPtpIp;
import com.telnonex.dashboard.standin.StandInUsbCamera;
import com.telnonex.dashboard.standin.StandInUsbDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;

/** The connection, settings and camera info screens, driven through their own views. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land", shadows = {StandInUsbDevice.Connection.class, StandInUsbDevice.Manager.class, StandInUsbDevice.Device.class})
public class ConnectionScreenTest {

	/** The service, with the multicast search (not allowed on a shared network) only counted. */
	public static class CountingService extends PtpService {
		/**
		 * A fresh service is built before every test, so this starts at zero and
		 * theButtonsReachTheService can expect exactly one after one click.
		 */
		int searches = 0;

		/**
		 * There is no super call, so clicking the button runs no network search, only the
		 * increment.
		 */
		@Override
		public void searchForOpenWrt() {
			searches++;
		}
	}

	// The tests call this instance's methods directly to see what a click on the screen did.
	private CountingService mService;
	// Kept so stop can pause, stop and destroy the activity. The notification test replaces it
	// with a second startApp controller on the same service.
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	// Null unless a test opens a PTP/IP listener. stop closes it when it is set.
	private StandInPtpIp mServer;

	@Before
	public void start() {
		// setupService creates the service and runs its creation callback before the activity
		// exists.
		mService = Robolectric.setupService(CountingService.class);
		mController = TestSupport.startApp(mService);
		mActivity = mController.get();
	}

	@After
	public void stop() throws Exception {
		if (mServer != null)
			mServer.close();
		// The lifecycle runs in Android's order. After it, the service's onDestroy is called
		// directly.
		mController.pause().stop().destroy();
		mService.onDestroy();
	}

	// Unlike the image viewer test's click, this does not wait for the view. findViewById returns
	// null when the id is not on the current screen, and performClick would then throw. Afterwards
	// it calls await with a condition that is already true, so the caller's next check runs after
	// await's own pass rather than straight after performClick.
	private void click(int id) {
		mActivity.findViewById(id).performClick();
		await("the click", () -> true);
	}

	// The address goes in exactly as typed, so a blank string reaches the screen's own check.
	// anEmptyAddressIsRefusedAndStartsNothing relies on this.
	private void connectWifiCamera(String address) {
		click(R.id.btn_connection_connect_wu1a);
		// getLatestDialog returns the dialog the click just showed. The cast assumes it is an
		// AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		findEdit(dialog).setText(address);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("the dialog's answer", () -> true);
	}

	// The field is taken as the first child of android.R.id.custom. A dialog laid out differently
	// would fail one of the casts.
	private static EditText findEdit(AlertDialog dialog) {
		return (EditText) ((android.view.ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
	}

	@Test
	public void theWifiButtonConnectsTheAddressTypedAndShowsTheCamera() throws Exception {
		mServer = new StandInPtpIp(new StandInNikon(), 15740);
		assertEquals(MainActivity.SCREEN_CONNECTION, mActivity.getScreen());
		connectWifiCamera("127.0.0.1");
		await("the camera screen", () -> mActivity.getScreen() == MainActivity.SCREEN_CAMERA);
		// Compares the connected device's vendor id with 1200, the value this served camera is
		// expected to report.
		assertEquals(1200, mService.getPtpDevice().getVendorId());
	}

	@Test
	public void anEmptyAddressIsRefusedAndStartsNothing() throws Exception {
		// Two spaces must count as empty, so the screen has to trim the text before testing it.
		connectWifiCamera("  ");
		assertEquals("Enter the camera's address", ShadowToast.getTextOfLatestToast());
		// A fixed 300 ms pause gives any connection that was wrongly started time to add a device
		// before the count is checked for zero.
		Thread.sleep(300);
		assertEquals(0, mService.getPtpDevicesCount());
		assertEquals(MainActivity.SCREEN_CONNECTION, mActivity.getScreen());
	}

	@Test
	public void theButtonsReachTheService() throws Exception {
		// No USB device is attached, so the search answers with a toast. Without a saved server
		// address, the server button also answers with a toast instead of connecting.
		click(R.id.btn_connection_search_usb);
		assertEquals("No USB camera found", ShadowToast.getTextOfLatestToast());
		click(R.id.btn_connection_connect_openwrt);
		assertEquals(1, mService.searches);
		click(R.id.btn_connection_connect_server);
		assertEquals("Set the server phone's address in the settings", ShadowToast.getTextOfLatestToast());

		WifiManager wifi = (WifiManager) mActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(java.net.InetAddress.getByName("127.0.0.1"));
		shadowOf(wifi).setConnectionInfo(info);
		click(R.id.btn_connection_start_server);
		// The server start is awaited. The stop is checked right after its click.
		await("the server", () -> mService.getIsNetworkServerRunning());
		click(R.id.btn_connection_stop_server);
		assertFalse(mService.getIsNetworkServerRunning());

		// One click is expected to turn sync shooting on.
		click(R.id.syncshooting);
		assertTrue(mService.getIsSyncShooting());
		// A one-byte file is written under .dslrthumbs in the saving location, and the
		// clear-thumbs button must delete it.
		File thumb = new File(mService.getPreferences().getSdramSavingLocation(), ".dslrthumbs/a.jpg");
		thumb.getParentFile().mkdirs();
		Files.write(thumb.toPath(), new byte[] {1});
		click(R.id.btn_connection_clear_thumbs);
		assertFalse(thumb.exists());

		click(R.id.btn_connection_image_viewer);
		assertEquals(MainActivity.SCREEN_IMAGE_VIEWER, mActivity.getScreen());
		// Back returns to the connection screen at once, but its exit button is awaited first,
		// since click does not wait for views.
		mActivity.onBackPressed();
		assertEquals(MainActivity.SCREEN_CONNECTION, mActivity.getScreen());
		await("the connection screen", () -> mActivity.findViewById(R.id.btn_connection_exit) != null);
		click(R.id.btn_connection_exit);
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void theCameraButtonsActOnTheCameras() throws Exception {
		// The first camera connects over PTP/IP, with service events recorded into events. The
		// second is attached on USB and found by searchForUsbCamera.
		mServer = new StandInPtpIp(new StandInNikon(), 15740);
		TestSupport.Events events = new TestSupport.Events();
		PtpDeviceBase nikon = TestSupport.connectPtpIp(mService, events);
		new StandInUsbCamera(new StandInCanon()).attach();
		mService.searchForUsbCamera();
		// created comes after the Canon became active: the screen has had its event
		await("the USB Canon", () -> events.has(PtpServiceEvent.PtpDeviceCreated));
		await("the camera screen", () -> mActivity.getScreen() == MainActivity.SCREEN_CAMERA);
		mActivity.onBackPressed();
		await("the connection screen", () -> mActivity.findViewById(R.id.txt_device_count) != null);
		// Once the camera screen has been left, the count text reflects both devices the service
		// holds.
		assertEquals("Cameras: 2", ((TextView) mActivity.findViewById(R.id.txt_device_count)).getText().toString());

		// a camera picked on the connection screen keeps it
		Spinner selector = (Spinner) mActivity.findViewById(R.id.spinner_device_selector);
		// The spinner is indexed by the service's device-list order, so the camera's index in
		// getPtpDevices selects it.
		selector.setSelection(mService.getPtpDevices().indexOf(nikon));
		await("the Nikon active", () -> mService.getPtpDevice() == nikon);
		// Picking a camera here makes it active without leaving the connection screen.
		assertEquals(MainActivity.SCREEN_CONNECTION, mActivity.getScreen());
		click(R.id.master_device);
		assertEquals(nikon, mService.getMasterDevice());

		// With the network camera active, this click leaves both devices in place. Closing the
		// network one removes it and makes the USB camera active, still on the connection screen.
		click(R.id.btn_connection_close_usb);
		assertEquals(2, mService.getPtpDevicesCount());
		click(R.id.btn_connection_close_network);
		await("the Nikon gone", () -> mService.getPtpDevicesCount() == 1);
		await("the Canon active", () -> mService.getPtpDevice() != null && !mService.getPtpDevice().getIsNetworkDevice());
		assertEquals(MainActivity.SCREEN_CONNECTION, mActivity.getScreen());
		// Now that only the USB camera is left, the same button removes it.
		click(R.id.btn_connection_close_usb);
		await("no camera", () -> mService.getPtpDevicesCount() == 0);
	}

	@Test
	public void keysAndTheArduinoButtonsReachTheCameraScreen() throws Exception {
		StandInNikon camera = new StandInNikon();
		mServer = new StandInPtpIp(camera, 15740);
		StandInArduino arduino = new StandInArduino();
		arduino.attach();
		TestSupport.connectPtpIp(mService, new TestSupport.Events());
		await("the camera screen", () -> mActivity.getScreen() == MainActivity.SCREEN_CAMERA);
		// A key down and up on ALT_LEFT on the camera screen must produce one capture. The count
		// is read from the camera object behind the listener.
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ALT_LEFT));
		mActivity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ALT_LEFT));
		await("the key's capture", () -> camera.getCaptureCount() == 1);
		// After a USB search, the test waits for DTR to be raised on the serial device's line.
		mService.searchForUsbCamera();
		await("the serial line", arduino::isDtr);
		// These two pressButtons calls must together produce exactly the second capture.
		arduino.pressButtons(1, 0);
		arduino.pressButtons(0, 0);
		await("the button's capture", () -> camera.getCaptureCount() == 2);
		// back closes the picture's review first, then leaves
		await("the review", () -> mActivity.findViewById(R.id.nikon_old_image_review_layout).getVisibility() == android.view.View.VISIBLE);
		mActivity.onBackPressed();
		assertFalse(mActivity.isFinishing());
		// The second back goes to the connection screen and still does not finish. Only the third,
		// from the connection screen, finishes the activity.
		mActivity.onBackPressed();
		assertEquals(MainActivity.SCREEN_CONNECTION, mActivity.getScreen());
		assertFalse(mActivity.isFinishing());
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void backShowsTheConnectionScreenAndAReturningAppLeavesNoNotification() throws Exception {
		mServer = new StandInPtpIp(new StandInNikon(), 15740);
		connectWifiCamera("127.0.0.1");
		await("the camera screen", () -> mActivity.getScreen() == MainActivity.SCREEN_CAMERA);
		// left with a camera, the service stays with its notification until the app is back
		mController.pause().stop().destroy();
		NotificationManager notes = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is present while the activity is gone and a camera is connected. The
		// second startApp on the same service removes it.
		assertNotNull(shadowOf(notes).getNotification(1));
		// The service is reused, so the camera is still connected and the restarted activity opens
		// on the camera screen.
		mController = TestSupport.startApp(mService);
		mActivity = mController.get();
		assertNull(shadowOf(notes).getNotification(1));

		assertEquals(MainActivity.SCREEN_CAMERA, mActivity.getScreen());
		mActivity.onBackPressed();
		await("the connection screen", () -> mActivity.findViewById(R.id.btn_connection_close_network) != null);
		click(R.id.btn_connection_close_network);
		await("no camera", () -> mService.getPtpDevicesCount() == 0);
		// With no camera left, back from the connection screen finishes the activity.
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void aCameraLentWhereNoServerListensComesBack() throws Exception {
		StandInNikon camera = new StandInNikon();
		mServer = new StandInPtpIp(camera, 15740);
		mActivity.getPrefs().edit().putString("pref_key_net_server_ip", "127.0.0.1").commit();
		connectWifiCamera("127.0.0.1");
		await("the camera screen", () -> mActivity.getScreen() == MainActivity.SCREEN_CAMERA);
		mActivity.onBackPressed();
		await("the connection screen", () -> mActivity.findViewById(R.id.btn_connection_connect_server) != null);
		click(R.id.btn_connection_connect_server);
		await("the message", () -> "Connection to the server phone failed or ended".equals(ShadowToast.getTextOfLatestToast()));
		// After the failure, the camera is not a network client and stays with this app.
		assertFalse(mService.getPtpDevice().getIsNetworkClient());
		mActivity.switchToScreen(MainActivity.SCREEN_CAMERA);
		// The camera screen still follows the camera: value 800 on property 20487 is expected to
		// show as F8.0.
		camera.setValue(20487, 800);
		await("the body's aperture on the screen", () -> mActivity.findViewById(R.id.nikon_old_txt_aperture) != null
				&& "F8.0".equals(((TextView) mActivity.findViewById(R.id.nikon_old_txt_aperture)).getText().toString()));
	}

	@Test
	public void aSettingChangedIsReadByPreferencesHelper() {
		mActivity.switchToScreen(MainActivity.SCREEN_SETTINGS);
		await("the settings", () -> mActivity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof SettingsFragment);
		SettingsFragment settings = (SettingsFragment) mActivity.getFragmentManager().findFragmentById(R.id.fragment_container);
		// A new PreferencesHelper is built for each read, so checking the box through the settings
		// fragment is visible to the second helper at once.
		assertFalse(new PreferencesHelper(RuntimeEnvironment.getApplication()).getMinimalUi());
		((CheckBoxPreference) settings.findPreference("pref_key_general_minimal_ui")).setChecked(true);
		assertTrue(new PreferencesHelper(RuntimeEnvironment.getApplication()).getMinimalUi());
	}

	@Test
	public void cameraInfoShowsTheModelAndSavesIt() throws Exception {
		mServer = new StandInPtpIp(new StandInNikon(), 15740);
		TestSupport.connectPtpIp(mService, new TestSupport.Events());
		mActivity.switchToScreen(MainActivity.SCREEN_CAMERA_INFO);
		await("camera info", () -> mActivity.findViewById(R.id.txt_deviceinfo) != null);
		String info = ((TextView) mActivity.findViewById(R.id.txt_deviceinfo)).getText().toString();
		// The assertion message is the whole info text, so a failure shows what was displayed.
		assertTrue(info, info.contains("Model: Stand-in Nikon DSLR"));
		assertTrue(((TextView) mActivity.findViewById(R.id.txt_lensinfo)).getText().toString().contains("50.0 mm"));
		click(R.id.btn_save_info);
		// The saved file's name is the model with its hyphen and spaces turned into underscores.
		File saved = new File(mService.getPreferences().getSdramSavingLocation(), "camera_info_Stand_in_Nikon_DSLR.txt");
		assertTrue(new String(Files.readAllBytes(saved.toPath())).contains("Stand-in Nikon DSLR"));
	}
}
