/*
 * Each test starts StandInPtpIp on port 15740 for a StandInNikon, opens the LRTimelapse screen
 * through TestSupport.openLrTimelapse and shows ExposureCorrectionDialog by hand under
 * "exp_correction". The first test checks the values the dialog opens with, then changes each
 * setting and reads it back from both PtpDeviceBase and the dialog's text. The second test opens
 * on a camera whose properties are altered in an instance initializer.
 */
package com.telnonex.dashboard.dialogs;

import static com.telnonex.dashboard.TestSupport.await;
import static com.telnonex.dashboard.TestSupport.pickInLatestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import com.telnonex.dashboard.MainActivity;
import com.telnonex.dashboard.R;
import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.standin.StandInNikon;
import com.telnonex.dashboard.standin.StandInPtpIp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/**
 * The LRTimelapse exposure correction settings (Nikon properties only) on a stand-in Nikon. The
 * screen hides the dialog's button, so the dialog is shown as that button would show it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ExposureCorrectionDialogTest {
	private StandInPtpIp mServer;
	private ActivityController<MainActivity> mController;

	@After
	public void close() throws Exception {
		mServer.close();
		// mController stays null if opening the screen throws before it is assigned. In that case
		// only the server is closed.
		if (mController != null)
			mController.pause().stop().destroy();
	}

	@Test
	public void opensWithTheCamerasValuesAndSetsItsOwn() throws Exception {
		PtpDeviceBase device = open(new StandInNikon());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("1/125", text(dialog, R.id.ev_correction_shutter_current));
		assertEquals("100", text(dialog, R.id.ev_correction_iso_current));
		assertEquals("1/125", text(dialog, R.id.ev_correction_min_shutter));
		assertEquals("both directions", text(dialog, R.id.ev_correction_direction));

		// These checks use no await: enabling and the plus button change the device's fields
		// before performClick returns.
		dialog.findViewById(R.id.ev_correction_enable).performClick();
		assertTrue(device.getIsLrtEcEnabled());
		dialog.findViewById(R.id.ev_correction_frames_plus).performClick();
		assertEquals(2, device.getLrtEcFrameCheck());
		assertEquals("2", text(dialog, R.id.ev_correction_frames));
		choose(dialog, R.id.ev_correction_min_shutter, 17);
		choose(dialog, R.id.ev_correction_min_change, 2);
		choose(dialog, R.id.ev_correction_direction, 0);
		// Rows map to stored values differently for each setting. Shutter row 17 is stored as 17
		// and shown as "1/80", and direction row 0 is stored as 0. EV change row 2, however, is
		// stored as 3.
		assertEquals(17, device.getLrtEcShutterMin());
		assertEquals(3, device.getLrtEcEvDifference());
		assertEquals(0, device.getLrtEcDirection());
		assertEquals(Arrays.asList("1/80", "1.0 EV", "under exposure only"), Arrays.asList(text(dialog, R.id.ev_correction_min_shutter),
				text(dialog, R.id.ev_correction_min_change), text(dialog, R.id.ev_correction_direction)));
	}

	@Test
	public void opensOnACameraThatMeasuresNoEvAndHasAShutterSpeedOffItsList() throws Exception {
		open(new StandInNikon() {
			{
				// With 0xD1B1 gone from mProps, the measured field stays empty.
				mProps.remove(0xD1B1);
				// The packed value (1 << 16) | 123 = 65659 must show as the current shutter
				// "1/123", while the minimum shutter field stays blank.
				setValue(0xD100, 1L << 16 | 123);
			}

			@Override
			protected void refresh() {
			}
		});
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("1/123", text(dialog, R.id.ev_correction_shutter_current));
		assertEquals("", text(dialog, R.id.ev_correction_min_shutter));
		assertEquals("", text(dialog, R.id.ev_correction_measured));
	}

	/** The LRTimelapse screen on the camera, and the dialog shown as its button would show it; the device. */
	private PtpDeviceBase open(StandInNikon camera) throws Exception {
		mServer = new StandInPtpIp(camera, 15740);
		mController = TestSupport.openLrTimelapse();
		MainActivity activity = mController.get();
		// The dialog is shown through a FragmentTransaction, as the screen's hidden button would
		// show it. The await requires the latest dialog to hold ev_correction_enable, so the
		// dialog found is the correction dialog.
		new ExposureCorrectionDialog().show(activity.getFragmentManager().beginTransaction(), "exp_correction");
		await("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.ev_correction_enable) != null);
		// The device comes from the service the activity holds, which is the one the LRTimelapse
		// screen connected.
		return activity.getPtpService().getPtpDevice();
	}

	/** A setting's own dialog, and the row picked in it. */
	private static void choose(Dialog dialog, int id, int row) {
		dialog.findViewById(id).performClick();
		// Clicking the setting opens its own list dialog. pickInLatestDialog finds that dialog as
		// the latest one and clicks it by row.
		pickInLatestDialog(row);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
