/*
 * Drives MainActivity under Robolectric through a connection made as a user would, against a
 * camera and link chosen by system properties, then prints the visible texts of each screen and
 * saves a 1280×720 PNG of it. run starts the matching server or attaches the USB device, sets up
 * PtpService and the activity through TestSupport, and then either fills in the address dialog
 * (ptpip), or feeds in the bridge list event and picks its first entry (bridge). For usb it does
 * neither. It waits for the camera screen and for the device to report itself initialized, then
 * destroys the activity and closes any server it opened.
 */
package com.telnonex.dashboard;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.telnonex.dashboard.lib.ptp.communicator.OpenWrtUsbDeviceItem;
import com.telnonex.dashboard.lib.service.PtpService;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;
import com.telnonex.dashboard.standin.StandInBridge;
import com.telnonex.dashboard.standin.StandInCamera;
import com.telnonex.dashboard.standin.StandInCanon;
import com.telnonex.dashboard.standin.StandInNikon;
import com.telnonex.dashboard.standin.StandInPtpIp;
import com.telnonex.dashboard.standin.StandInUsbCamera;
import com.telnonex.dashboard.standin.StandInUsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Starts the program: a stand-in camera (-Dcamera=nikon|canon, -Dlink=ptpip|usb|bridge) and
 * MainActivity in landscape. It connects as a user would, and prints and saves (target/*.png) what
 * each screen shows. Run with: mvn test -Dtest=AppRun -Dcamera=nikon -Dlink=ptpip
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land", shadows = {StandInUsbDevice.Connection.class, StandInUsbDevice.Manager.class, StandInUsbDevice.Device.class})
public class AppRun {

	@Test
	public void run() throws Exception {
		// The default is "ptpip". A value other than "ptpip", "bridge" or "usb" opens no server
		// and attaches nothing.
		String link = System.getProperty("link", "ptpip");
		// Any value except exactly "canon", including an unset property, gives StandInNikon.
		StandInCamera camera = "canon".equals(System.getProperty("camera")) ? new StandInCanon() : new StandInNikon();
		System.out.println("Stand-in " + camera.productName + " on " + link);
		// 15740 is the port registered for PTP/IP.
		StandInPtpIp ptpIp = link.equals("ptpip") ? new StandInPtpIp(camera, 15740) : null;
		StandInBridge bridge = link.equals("bridge") ? new StandInBridge(Arrays.asList(camera), 4757) : null;
		// The StandInUsbCamera object is not kept, so nothing closes it at the end.
		if (link.equals("usb"))
			new StandInUsbCamera(camera).attach();

		// The service is created before the activity because TestSupport.startApp takes it as an
		// argument.
		final PtpService service = Robolectric.setupService(PtpService.class);
		ActivityController<MainActivity> controller = TestSupport.startApp(service);
		final MainActivity activity = controller.get();
		show(activity, "connection");

		if (link.equals("ptpip")) {
			// the Wi-Fi camera button asks for the address
			activity.findViewById(R.id.btn_connection_connect_wu1a).performClick();
			// The click is expected to have opened an AlertDialog, and the latest dialog is cast
			// to that type.
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// This takes the first EditText found in the dialog's view tree.
			EditText address = findEditText(dialog.getWindow().getDecorView());
			address.setText("127.0.0.1");
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		} else if (link.equals("bridge")) {
			// what a bridge's answer to the search brings: its camera list (no multicast here)
			ArrayList<OpenWrtUsbDeviceItem> items = new ArrayList<OpenWrtUsbDeviceItem>();
			// The address is the local machine, where StandInBridge listens.
			items.add(new OpenWrtUsbDeviceItem(camera.vendorId, camera.productId, camera.vendorName, camera.productName, "127.0.0.1"));
			// The bridge list reaches the activity through a direct call to its event handler, in
			// place of a search on the network.
			activity.ServiceEvent(PtpServiceEvent.OpenWrtUsbDeviceList, items);
			TestSupport.await("the bridge's list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			// Clicking row 0 picks the only camera in the list built above.
			dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
		}
		// The screen switch is awaited first, then device initialization, so the "camera" capture
		// shows values read from the device.
		TestSupport.await("the camera screen", () -> activity.getScreen() == MainActivity.SCREEN_CAMERA);
		TestSupport.await("the camera's values", () -> service.getPtpDevice().getIsPtpDeviceInitialized());
		show(activity, "camera");

		// The activity runs through pause, stop and destroy, in that order, before the servers are
		// closed.
		controller.pause().stop().destroy();
		if (ptpIp != null)
			ptpIp.close();
		if (bridge != null)
			bridge.close();
	}

	// This walks the tree depth first in child order and returns the first EditText it finds, or
	// null if there is none.
	private static EditText findEditText(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = findEditText(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Prints the texts the screen shows and saves its picture. */
	private static void show(MainActivity activity, String name) throws Exception {
		TestSupport.await("the " + name + " screen", () -> true);
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + name + " screen");
		print(root, activity);
		// The view is measured and laid out at exactly 1280×720 pixels, whatever the dp qualifiers
		// say, so that it fills the bitmap drawn below.
		root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1280, 720);
		Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target", name + ".png");
		// If the target directory does not exist, FileOutputStream throws FileNotFoundException.
		FileOutputStream out = new FileOutputStream(file);
		// PNG is lossless, so the quality value of 100 has no effect.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("(saved " + file + ")");
	}

	private static void print(View view, MainActivity activity) {
		// A view that is INVISIBLE or GONE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// This label is used only when the view's id has no resource entry name, for example a
			// view without an id.
			String id = view instanceof Button ? "button" : "text";
			try {
				id = activity.getResources().getResourceEntryName(view.getId());
			} catch (android.content.res.Resources.NotFoundException e) {
				// a view without a named id
			}
			// Newlines become spaces so that each view prints on one line.
			System.out.println("  " + id + ": " + ((TextView) view).getText().toString().replace('\n', ' '));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), activity);
		}
	}
}
