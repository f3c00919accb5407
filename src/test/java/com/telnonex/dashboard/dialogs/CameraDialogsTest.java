/*
 * Each test builds a TestSupport.CameraScreen on a StandInNikon or StandInCanon, clicks one button
 * of the camera screen and drives the dialog fragment that opens under its tag. Results are read
 * either from the dialog's own views or, through await, from the values the camera holds
 * afterwards, because the writes travel over PTP/IP on other threads. Each test sets mScreen, and
 * stop closes it after the test, tearing down the activity and the server on port 15740 before the
 * next test opens another one on the same port.
 */
package com.telnonex.dashboard.dialogs;

import static com.telnonex.dashboard.TestSupport.await;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.helper.LiveViewGlSurfaceView;
import com.telnonex.dashboard.standin.StandInCamera;
import com.telnonex.dashboard.standin.StandInCanon;
import com.telnonex.dashboard.standin.StandInNikon;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** The dialogs the camera screen opens, each opened through its button and doing its job. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CameraDialogsTest {
	private TestSupport.CameraScreen mScreen;

	@After
	public void stop() throws Exception {
		// Every test assigns mScreen, so it is not null here. Closing it pauses, stops and
		// destroys MainActivity and then closes the server.
		mScreen.close();
	}

	/** The camera screen with the camera, and the dialog its button opens under the tag. */
	private Dialog open(StandInCamera camera, int button, String tag) throws Exception {
		// Builds a new screen for each test, so no state carries over from a camera used before.
		mScreen = new TestSupport.CameraScreen(camera);
		mScreen.view(button).performClick();
		// dialog(tag) waits until the fragment exists and has created its Dialog, so the caller
		// never receives a null dialog.
		return mScreen.dialog(tag);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void liveViewSettingsFilterTheLiveView() throws Exception {
		Dialog settings = open(new StandInNikon(), R.id.lv_settings, "Live view settings");
		((RadioGroup) settings.findViewById(R.id.filterradiogroup)).check(R.id.filtergray);
		// The gray filter is checked before live view starts, so the first frame taken from the
		// display has already passed through it.
		mScreen.view(R.id.nikon_old_liveview).performClick();
		ViewGroup centre = (ViewGroup) mScreen.view(R.id.nikon_old_center);
		await("the live view display", () -> centre.getChildCount() > 0);
		// Core.split below separates the frame into its channel planes, which the test reads in
		// RGBA order.
		Mat frame = ((LiveViewGlSurfaceView) centre.getChildAt(0)).nextFrame();
		List<Mat> rgba = new ArrayList<Mat>();
		Core.split(frame, rgba);
		Mat difference = new Mat();
		// In a gray frame the red and blue planes are equal, so their absolute difference has no
		// non-zero pixel. Any colour left in the frame would make the count positive.
		Core.absdiff(rgba.get(0), rgba.get(2), difference);
		assertEquals(0, Core.countNonZero(difference));
	}

	@Test
	public void dofCalculatorGivesTheLimitsForTheValuesTypedAndRefusesAnEmptyField() throws Exception {
		// With chk_camera_values cleared, the calculator works from the three fields typed below.
		Dialog dof = open(new StandInNikon(), R.id.nikon_old_txt_focallength, "dof_calculator");
		((CheckBox) dof.findViewById(R.id.chk_camera_values)).setChecked(false);
		// a full frame sensor (the first in the list), its circle of confusion d/1500
		((EditText) dof.findViewById(R.id.fnumber)).setText("8");
		((EditText) dof.findViewById(R.id.focallength)).setText("35");
		((EditText) dof.findViewById(R.id.focus_distance)).setText("3");
		// The expected strings match the standard formulas. c = 43.27 mm / 1500 ≈ 0.0288 mm. H =
		// 35² / (8 × 0.0288) + 35 ≈ 5343 mm. Near = 3000 × (H − 35) / (H + 3000 − 70) ≈ 1925 mm.
		// Far = 3000 × (H − 35) / (H − 3000) ≈ 6796 mm. Each is shown in metres to two decimals.
		assertEquals("5.34 m", text(dof, R.id.hyperfocal));
		assertEquals("1.92 m", text(dof, R.id.hyper_near));
		assertEquals("6.80 m", text(dof, R.id.hyper_far));
		((EditText) dof.findViewById(R.id.focus_distance)).setText("");
		// There is no await here, so each text change is recomputed on the main thread. Clearing
		// the distance blanks the hyperfocal field and puts the error text in dof_value.
		assertEquals("", text(dof, R.id.hyperfocal));
		assertEquals("Invalid focus distance", text(dof, R.id.dof_value));
	}

	@Test
	public void commentDialogWritesTheTextsToTheCamera() throws Exception {
		Dialog comment = open(new StandInCanon(), R.id.canon_old_image_comment, "comment_dialog");
		((EditText) comment.findViewById(R.id.edit_artist)).setText("Ann Lee");
		((EditText) comment.findViewById(R.id.edit_copyright)).setText("(c) Ann Lee");
		((CheckBox) comment.findViewById(R.id.chk_copyright_enabled)).setChecked(true);
		comment.findViewById(R.id.btn_save_comment).performClick();
		// The save button's writes reach StandInCanon off the main thread, so each value is
		// awaited at the camera rather than asserted at once.
		await("the artist", () -> "Ann Lee".equals(mScreen.camera.getValue(0xD1D0)));
		await("the copyright", () -> "(c) Ann Lee".equals(mScreen.camera.getValue(0xD1D1)));
	}

	@Test
	public void canonFlashDialogSetsTheFlashZoom() throws Exception {
		Dialog flash = open(new StandInCanon(), R.id.canon_old_canonflash, "canon_flash");
		flash.findViewById(R.id.txt_canon_flash_zoom).performClick();
		// Clicking the zoom field opens a list dialog. Row 2 is clicked, and its title is kept to
		// compare later with what the flash dialog shows.
		String label = TestSupport.pickInLatestDialog(2);
		// the zoom is the second byte of the camera's flash settings
		await("the flash zoom", () -> (((Integer) mScreen.camera.getValue(0xD1CB)) >> 8 & 0xff) == 0x05);
		// The shift binds tighter than the mask, so the flash wait above reads bits 8 to 15 of the
		// value. Afterwards the dialog's field must show the title of the row that was picked.
		await("the dialog's value", () -> text(flash, R.id.txt_canon_flash_zoom).equals(label));
	}

	@Test
	public void cameraBracketingOffGivesBackTheBurstNumber() throws Exception {
		StandInNikon camera = new StandInNikon();
		// This value is read before the app connects, so it is the one the last wait expects back
		// once bracketing is off.
		Object burst = camera.getValue(0x5018);
		Dialog properties = open(camera, R.id.nikon_old_exposureindicator, "nikon_properties");
		properties.findViewById(R.id.np_bracketing).performClick();
		await("bracketing on", () -> Integer.valueOf(1).equals(mScreen.camera.getValue(0xD0C0)));
		// The step is set directly on the device, not through the dialog. The camera then reports
		// 5 at 0x5018, and that changed value is what turning bracketing off must undo.
		mScreen.device.setDevicePropValueCmd(0xD0C2, 5);
		await("the burst for the new step", () -> Integer.valueOf(5).equals(mScreen.camera.getValue(0x5018)));
		properties.findViewById(R.id.np_bracketing).performClick();
		await("bracketing off", () -> Integer.valueOf(0).equals(mScreen.camera.getValue(0xD0C0)));
		await("the burst given back", () -> burst.equals(mScreen.camera.getValue(0x5018)));
	}

	@Test
	public void profilesDialogMadeAnewByTheSystemCloses() throws Exception {
		mScreen = new TestSupport.CameraScreen(new StandInNikon());
		// after a process restore the system makes the dialog again, through its empty constructor
		new ProfilesDialog().show(mScreen.activity.getFragmentManager(), "profiles");
		// No button opens this dialog. ProfilesDialog is built with its empty constructor, and the
		// test passes only if the fragment removes itself from the FragmentManager.
		await("the dialog closed", () -> mScreen.activity.getFragmentManager().findFragmentByTag("profiles") == null);
	}

	@Test
	public void flashCommanderSetsAGroupsCompensation() throws Exception {
		Dialog cls = open(new StandInNikon(), R.id.nikon_old_nikon_cls, "flash_commnder");
		cls.findViewById(R.id.txtflashcommandergroupacomp).performClick();
		// pick waits for the list dialog, then clicks the row at the index of 6 in the device's
		// enumeration for 53720. The test therefore does not depend on the order of that list.
		mScreen.pick(53720, 6);
		await("group A's compensation", () -> Integer.valueOf(6).equals(mScreen.camera.getValue(53720)));
		// Value 6 at the camera must show as "+1.0 EV" in the dialog's own field.
		await("the dialog's value", () -> text(cls, R.id.txtflashcommandergroupacomp).equals("+1.0 EV"));
	}
}
