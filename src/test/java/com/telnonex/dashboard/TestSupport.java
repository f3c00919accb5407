package com.telnonex.dashboard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import com.telnonex.dashboard.lib.helper.PtpPropertyListItem;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpService;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;
import com.telnonex.dashboard.standin.StandInCamera;
import com.telnonex.dashboard.standin.StandInPtpIp;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Waiting for what the app's threads do, and recording its events. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Waits up to 90 s (a slow or busy machine starts Robolectric slowly) for the condition, running the main looper meanwhile. */
	public static void await(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 90000;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				break;
			}
		}
		fail("timed out waiting for " + what);
	}

	/** The program as it starts: PtpService bound to MainActivity, the first screen shown. */
	public static ActivityController<MainActivity> startApp(PtpService service) {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PtpService.class), service.onBind(null));
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		await("the first screen", () -> controller.get().getScreen() != 0);
		return controller;
	}

	/** Connects the service to the PTP/IP camera on 127.0.0.1 and waits for its device. */
	public static PtpDeviceBase connectPtpIp(PtpService service, Events events) {
		service.registerPtpServiceListener(events);
		service.connectPtpIpServer("127.0.0.1");
		await("the device", () -> events.has(PtpServiceEvent.PtpDeviceInitialized) && events.last(PtpServiceEvent.ActivePtpDeviceChanged) != null);
		PtpDeviceBase device = service.getPtpDevice();
		device.addPtpDeviceListener(events);
		return device;
	}

	/** The program on the camera at 127.0.0.1: its camera screen's LRTimelapse button opens the LRTimelapse screen. */
	public static ActivityController<MainActivity> openLrTimelapse() {
		PtpService service = Robolectric.setupService(PtpService.class);
		ActivityController<MainActivity> controller = startApp(service);
		MainActivity activity = controller.get();
		PtpDeviceBase device = connectPtpIp(service, new Events());
		await("the camera screen", () -> activity.getScreen() == MainActivity.SCREEN_CAMERA && device.getIsPtpDeviceInitialized());
		activity.findViewById(R.id.nikon_old_lrtimelapse).performClick();
		await("the LRTimelapse screen", () -> activity.findViewById(R.id.lr_hc_average_layout) != null);
		return controller;
	}

	/** Clicks a row of the list the latest dialog shows (DslrHelper's value dialogs); its title. */
	public static String pickInLatestDialog(int row) {
		ListView list = findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
		list.performItemClick(null, row, row);
		return ((PtpPropertyListItem) list.getItemAtPosition(row)).getTitle();
	}

	private static <T> T findView(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = findView(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	/** The program on its camera screen with a stand-in camera connected over PTP/IP on 127.0.0.1:15740. */
	public static class CameraScreen {
		public final StandInCamera camera;
		public final MainActivity activity;
		public final PtpDeviceBase device;
		private final StandInPtpIp mServer;
		private final ActivityController<MainActivity> mController;

		public CameraScreen(StandInCamera camera) throws IOException {
			this.camera = camera;
			mServer = new StandInPtpIp(camera, 15740);
			PtpService service = Robolectric.setupService(PtpService.class);
			mController = startApp(service);
			activity = mController.get();
			device = connectPtpIp(service, new Events());
			await("the camera screen", () -> activity.getScreen() == MainActivity.SCREEN_CAMERA
					&& activity.getFragmentManager().findFragmentById(R.id.fragment_container).isResumed());
		}

		public View view(int id) {
			return activity.findViewById(id);
		}

		public String text(int id) {
			return ((TextView) view(id)).getText().toString();
		}

		/** The dialog of the dialog fragment shown under the tag. */
		public Dialog dialog(final String tag) {
			await(tag, () -> activity.getFragmentManager().findFragmentByTag(tag) instanceof DialogFragment
					&& ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog() != null);
			return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
		}

		/** Picks a value of the property in the list dialog last shown. */
		public void pick(int code, Object value) {
			await("the list", () -> ShadowDialog.getLatestDialog() != null
					&& findView(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class) != null);
			pickInLatestDialog(device.getPtpProperty(code).getEnumeration().indexOf(value));
		}

		public void close() throws IOException {
			mController.pause().stop().destroy();
			mServer.close();
		}
	}

	/** Records service events, device events and property changes. */
	public static class Events implements PtpService.PtpServiceEventListener, PtpDeviceBase.PtpDeviceListener {
		public final List<Object> all = new ArrayList<Object>();
		public final List<Object> data = new ArrayList<Object>();

		@Override
		public synchronized void ServiceEvent(PtpServiceEvent event, Object value) {
			all.add(event);
			data.add(value);
		}

		@Override
		public synchronized void onPtpDeviceEvent(PtpDeviceEvent event, Object value) {
			all.add(event);
			data.add(value);
		}

		@Override
		public synchronized void onPtpPropertyChanged(PtpProperty property) {
			all.add(property.getPropertyCode());
			data.add(property.getValue());
		}

		public synchronized boolean has(Object event) {
			return all.contains(event);
		}

		/** The data of the last such event, or null. */
		public synchronized Object last(Object event) {
			int i = all.lastIndexOf(event);
			return i >= 0 ? data.get(i) : null;
		}

		public synchronized int count(Object event) {
			return java.util.Collections.frequency(all, event);
		}

		public synchronized void clear() {
			all.clear();
			data.clear();
		}
	}
}
