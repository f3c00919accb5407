/*
 * Binds the PTP service at creation and, once it connects, listens to both the service and its
 * active device, keeping mPtpDevice in step with ActivePtpDeviceChanged events. Every service,
 * device and property event is moved to the UI thread and handed to each registered
 * DslrFragmentBase. Device events also decide whether to switch between the connection and camera
 * screens. switchToScreen does nothing until the service is bound, so the first screen is chosen
 * in onServiceConnected. Key events, including those made from the button box state, go to the
 * current screen fragment when it is a DslrFragmentBase; back and the volume keys are left to the
 * system on key down and up.
 */
package com.telnonex.dashboard;

import android.app.Activity;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.telnonex.dashboard.fragments.CameraInfoFragment;
import com.telnonex.dashboard.fragments.ConnectionFragment;
import com.telnonex.dashboard.fragments.ImageViewerFragment;
import com.telnonex.dashboard.fragments.LrTimelapseFragment;
import com.telnonex.dashboard.fragments.MinimalCameraFragment;
import com.telnonex.dashboard.fragments.NikonOldFragment;
import com.telnonex.dashboard.fragments.SettingsFragment;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.lib.helper.PreferencesHelper;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpService;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import org.opencv.android.OpenCVLoader;

import java.util.ArrayList;

/**
 * The app's one activity: it starts and binds PtpService, shows one screen at a time in
 * fragment_container, and hands the service's and the active camera's events, and the keys, to
 * the screens and dialogs.
 */
public class MainActivity extends Activity implements PtpService.PtpServiceEventListener, PtpDeviceBase.PtpDeviceListener {
	private static final String TAG = "MainActivity";

	/**
	 * Screen ids for switchToScreen and getScreen; switchToScreen turns any value not listed here
	 * into SCREEN_CONNECTION.
	 */
	public static final int SCREEN_CONNECTION = 4096;
	public static final int SCREEN_CAMERA = 4097;
	public static final int SCREEN_SETTINGS = 4098;
	public static final int SCREEN_IMAGE_VIEWER = 4099;
	public static final int SCREEN_LRTIMELAPSE = 4100;
	public static final int SCREEN_CAMERA_INFO = 4101;

	// the keys the buttons of the Arduino box stand for, by bit of their state
	private static final int[] ARDUINO_KEYS = {
			KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.KEYCODE_ALT_RIGHT, KeyEvent.KEYCODE_F3, KeyEvent.KEYCODE_F4,
			KeyEvent.KEYCODE_F5, KeyEvent.KEYCODE_F6, KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.KEYCODE_SHIFT_LEFT};
	/**
	 * Input source set on the key events made from the button box state.
	 */
	public static final int ARDUINO_KEY_SOURCE = 9999;

	/**
	 * Null until onServiceConnected and again after onServiceDisconnected; switchToScreen,
	 * onNewIntent and onDestroy check for null before using it.
	 */
	private PtpService mPtpService = null;
	/**
	 * The device this activity is registered on as a listener; change it only through listenTo, so
	 * the old device is unregistered first.
	 */
	private PtpDeviceBase mPtpDevice = null;
	/**
	 * Filled by addDslrFragment and removeDslrFragment. The event loops iterate over a copy, so a
	 * fragment can be added or removed while events are being handed out.
	 */
	private final ArrayList<DslrFragmentBase> mDslrFragments = new ArrayList<DslrFragmentBase>();
	/**
	 * The fragment last put into fragment_container; key handling uses it only when it is a
	 * DslrFragmentBase.
	 */
	private Fragment mScreenFragment = null;
	private int mScreen = 0;
	/**
	 * Last button state as a bit mask, bit i standing for ARDUINO_KEYS[i]; it is used to find
	 * which buttons changed.
	 */
	private int mButtonState = 0;
	/**
	 * Device count seen at the last device event, used to tell a newly added camera from a removed
	 * one.
	 */
	private int mDeviceCount = 0;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			mPtpService = ((PtpService.LocalBinder) binder).getService();
			mPtpService.setMainActivityClass(MainActivity.class);
			mPtpService.registerPtpServiceListener(MainActivity.this);
			mPtpService.setButtonStateChangeListener(mButtonStateListener);
			// back from the background: the service's notification has done its work
			mPtpService.cancelNotification();
			// listenTo accepts null, for when no camera is active yet.
			listenTo(mPtpService.getPtpDevice());
			mDeviceCount = mPtpService.getPtpDevicesCount();
			// With an active camera the camera screen opens right away; otherwise the connection
			// screen does.
			switchToScreen(mPtpService.getPtpDevice() != null ? SCREEN_CAMERA : SCREEN_CONNECTION);
			mPtpService.searchForUsbCamera();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Listeners registered on the service are left as they are; later calls that check
			// mPtpService then do nothing.
			mPtpService = null;
		}
	};

	/** The Arduino box's buttons come as the keys they stand for. */
	private final PtpService.ButtonStateChangeListener mButtonStateListener = new PtpService.ButtonStateChangeListener() {
		@Override
		public void onButtonStateChanged(final int state) {
			// Runs on the UI thread because it dispatches key events and reads and writes
			// mButtonState.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					long now = SystemClock.uptimeMillis();
					for (int i = 0; i < ARDUINO_KEYS.length; i++) {
						int bit = 1 << i;
						// Only bits that differ from the last state become events. For example,
						// last 0b0001 and new 0b0100 give an up for ARDUINO_KEYS[0]
						// (KEYCODE_ALT_LEFT) and a down for ARDUINO_KEYS[2] (KEYCODE_F3).
						if ((state & bit) != (mButtonState & bit)) {
							int action = (state & bit) != 0 ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP;
							// Goes through the activity's normal key dispatch with repeat count 0
							// and device id -1, so onKeyDown and onKeyUp below can receive it like
							// a real key.
							dispatchKeyEvent(new KeyEvent(now, now, action, ARDUINO_KEYS[i], 0, 0, -1, 0, 0, ARDUINO_KEY_SOURCE));
						}
					}
					// Stored after dispatch, so the next state is compared with this one.
					mButtonState = state;
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		OpenCVLoader.initDebug();
		PreferencesHelper prefs = new PreferencesHelper(this);
		if (prefs.getKeepScreenOn())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (prefs.getFullscreen())
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setContentView(R.layout.activity_main);
		Intent intent = new Intent(this, PtpService.class);
		// Started as well as bound, so the service keeps running when the binding goes away;
		// onDestroy stops it explicitly.
		startService(intent);
		bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// a camera was plugged in while the app runs
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()) && mPtpService != null)
			mPtpService.searchForUsbCamera();
	}

	@Override
	protected void onDestroy() {
		// Every listener is detached before the service is stopped, so no callback reaches the
		// activity after it is gone.
		if (mPtpService != null) {
			mPtpService.unregisterPtpServiceListener(this);
			mPtpService.setButtonStateChangeListener(null);
			listenTo(null);
			mPtpService.stopPtpService(true);
		}
		unbindService(mServiceConnection);
		super.onDestroy();
	}

	public PtpService getPtpService() {
		return mPtpService;
	}

	public SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/** Keeps the orientation the screen has now. */
	public void lockScreenOrientation() {
		// Maps the current configuration to a fixed request: portrait stays portrait, and any
		// other orientation value becomes landscape.
		setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
				? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	}

	public int getScreen() {
		return mScreen;
	}

	public void switchToScreen(int screen) {
		// Requests made before the service is bound are dropped, not queued.
		if (mPtpService == null)
			return;
		// The camera screen needs an active device, so without one the request falls back to the
		// connection screen.
		if (screen == SCREEN_CAMERA && mPtpService.getPtpDevice() == null)
			screen = SCREEN_CONNECTION;
		Fragment fragment;
		switch (screen) {
			case SCREEN_CAMERA:
				// The minimal UI preference picks which of the two camera fragments is shown.
				fragment = mPtpService.getPreferences().getMinimalUi() ? new MinimalCameraFragment() : new NikonOldFragment();
				break;
			case SCREEN_SETTINGS:
				fragment = new SettingsFragment();
				break;
			case SCREEN_IMAGE_VIEWER:
				fragment = new ImageViewerFragment();
				break;
			case SCREEN_LRTIMELAPSE:
				fragment = new LrTimelapseFragment();
				break;
			case SCREEN_CAMERA_INFO:
				fragment = new CameraInfoFragment();
				break;
			default:
				// Unknown ids are normalised, so mScreen only ever holds one of the listed
				// screens.
				screen = SCREEN_CONNECTION;
				fragment = new ConnectionFragment();
				break;
		}
		Log.d(TAG, "switchToScreen " + screen);
		mScreen = screen;
		mScreenFragment = fragment;
		// commitAllowingStateLoss lets the switch happen even after the activity state has been
		// saved, for example when an event arrives in the background; the fragment change may then
		// not survive a restore.
		getFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
	}

	public void addDslrFragment(DslrFragmentBase fragment) {
		mDslrFragments.add(fragment);
	}

	public void removeDslrFragment(DslrFragmentBase fragment) {
		mDslrFragments.remove(fragment);
	}

	/**
	 * Moves the listener registration from the old device to the new one; passing null only
	 * unregisters.
	 */
	private void listenTo(PtpDeviceBase device) {
		if (mPtpDevice != null)
			mPtpDevice.removePtpDeviceListener(this);
		mPtpDevice = device;
		if (device != null)
			device.addPtpDeviceListener(this);
	}

	// ------------------------------------------------------------------ events, on the UI thread
	@Override
	public void ServiceEvent(final PtpServiceEvent event, final Object data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The listener moves to the new device before the fragments hear of the change.
				if (event == PtpServiceEvent.ActivePtpDeviceChanged)
					listenTo((PtpDeviceBase) data);
				for (DslrFragmentBase fragment : new ArrayList<DslrFragmentBase>(mDslrFragments))
					fragment.ptpServiceEvent(event, data);
				if (event == PtpServiceEvent.ActivePtpDeviceChanged || event == PtpServiceEvent.PtpDevicesChanged) {
					// Compared before mDeviceCount is updated: with 1 known and the service now
					// reporting 2, added is true.
					boolean added = mPtpService.getPtpDevicesCount() > mDeviceCount;
					mDeviceCount = mPtpService.getPtpDevicesCount();
					// without a camera there is only the connection screen; a new one opens its screen,
					// a camera picked or left there keeps the connection screen
					if (data == null && event == PtpServiceEvent.ActivePtpDeviceChanged && mScreen != SCREEN_CONNECTION)
						switchToScreen(SCREEN_CONNECTION);
					else if (data != null && added && mScreen == SCREEN_CONNECTION)
						switchToScreen(SCREEN_CAMERA);
				}
			}
		});
	}

	@Override
	public void onPtpDeviceEvent(final PtpDeviceEvent event, final Object data) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (DslrFragmentBase fragment : new ArrayList<DslrFragmentBase>(mDslrFragments))
					fragment.ptpDeviceEvent(event, data);
			}
		});
	}

	@Override
	public void onPtpPropertyChanged(final PtpProperty property) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				for (DslrFragmentBase fragment : new ArrayList<DslrFragmentBase>(mDslrFragments))
					fragment.ptpPropertyChanged(property);
			}
		});
	}

	// ------------------------------------------------------------------ keys
	private DslrFragmentBase screen() {
		// Null when the current screen is not a DslrFragmentBase, for example before the first
		// switchToScreen.
		return mScreenFragment instanceof DslrFragmentBase ? (DslrFragmentBase) mScreenFragment : null;
	}

	/**
	 * onKeyDown and onKeyUp pass these keys to the system, so back and volume work on every
	 * screen.
	 */
	private static boolean isSystemKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		DslrFragmentBase screen = screen();
		// Without a DslrFragmentBase screen, keys get the default handling.
		if (screen == null || isSystemKey(keyCode))
			return super.onKeyDown(keyCode, event);
		// a held key comes once, and then as a long press
		if (event.getRepeatCount() == 0) {
			// startTracking is needed for onKeyLongPress to be called for this key. Repeats are
			// consumed without reaching the screen.
			event.startTracking();
			screen.handleKeyDownEvent(keyCode, event);
		}
		// Returning true for repeats as well keeps the default handling from seeing them.
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		DslrFragmentBase screen = screen();
		// Falls back to the default handling when the screen does not consume the key.
		if (screen != null && !isSystemKey(keyCode) && screen.handleKeyUpEvent(keyCode, event))
			return true;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		DslrFragmentBase screen = screen();
		// Long presses go to the screen without the system key check that key down and up apply.
		if (screen != null && screen.handleKeyLongPressEvent(keyCode, event))
			return true;
		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		DslrFragmentBase screen = screen();
		// Only when the screen does not consume back does the activity switch screens; on the
		// connection screen back gets the default handling.
		if (screen != null && screen.handleBackKey())
			return;
		// back leads from the other screens to the camera, from the camera to the connection screen
		if (mScreen != SCREEN_CONNECTION)
			switchToScreen(mScreen == SCREEN_CAMERA ? SCREEN_CONNECTION : SCREEN_CAMERA);
		else
			super.onBackPressed();
	}
}
