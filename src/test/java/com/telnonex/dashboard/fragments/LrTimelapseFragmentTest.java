/*
 * Runs the LRTimelapse screen of MainActivity against a StandInNikon or a StandInCanon served by
 * StandInPtpIp on port 15740, once for each vendor the runner supplies. Each test gets a fresh
 * camera, server and activity from open, and close takes them down. The helpers read view text,
 * the device's enumeration of a property and the index of the camera's current value in it, so the
 * assertions compare indices as the screen stores them. captureJpg is the shared path for tests
 * that need a JPG on screen: it notes the frame number and the shown average, asks for the next
 * JPG, captures, and polls until all of these have changed.
 */
package com.telnonex.dashboard.fragments;

import static com.telnonex.dashboard.TestSupport.await;
import static com.telnonex.dashboard.TestSupport.pickInLatestDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telnonex.dashboard.MainActivity;
import com.telnonex.dashboard.R;
import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.helper.LrtRegionSelectView;
import com.telnonex.dashboard.imgzoom.GlImageViewer;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

/** The LRTimelapse screen on a stand-in Nikon and Canon reached on 127.0.0.1:15740. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LrTimelapseFragmentTest {
	/**
	 * Chooses the vendor-specific property codes, view expectations and direction of the shutter
	 * enumeration for the whole test.
	 */
	private final boolean mNikon;
	private final int mShutterCode;
	private final int mIsoCode;
	private StandInCamera mCamera;
	private StandInPtpIp mServer;
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	private PtpDeviceBase mDevice;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> vendors() {
		return Arrays.asList(new Object[] {"nikon"}, new Object[] {"canon"});
	}

	public LrTimelapseFragmentTest(String vendor) {
		mNikon = vendor.equals("nikon");
		// The shutter and ISO property codes differ between the vendors, so every lookup of these
		// two properties goes through these fields.
		mShutterCode = mNikon ? 0xD100 : 0xD102;
		mIsoCode = mNikon ? 0x500F : 0xD103;
	}

	@Before
	public void open() throws Exception {
		// A new camera for each test keeps property values and scene brightness from carrying
		// over; the Canon value is set before the server and the screen start, so the screen finds
		// it on its first read.
		mCamera = mNikon ? new StandInNikon() : new StandInCanon();
		if (!mNikon)
			mCamera.setValue(0xD120, 0x30040803); // on a Canon the screen wants RAW+JPG
		mServer = new StandInPtpIp(mCamera, 15740);
		mController = TestSupport.openLrTimelapse();
		mActivity = mController.get();
		// The device is taken only after openLrTimelapse returns, and every helper and assertion
		// reads through it.
		mDevice = mActivity.getPtpService().getPtpDevice();
	}

	@After
	public void close() throws Exception {
		// JUnit runs this even when open failed part way, so the controller may still be null; the
		// guard keeps a NullPointerException here from hiding the first failure.
		mServer.close();
		if (mController != null)
			mController.pause().stop().destroy();
	}

	private String text(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	private GlImageViewer viewer() {
		// The viewer is the first child of lr_image_layout, and the column count of its Mat tells
		// which image is shown: 160 for the logo and 640 for a captured JPG, as the tests assert.
		return (GlImageViewer) ((ViewGroup) mActivity.findViewById(R.id.lr_image_layout)).getChildAt(0);
	}

	private Vector<?> values(int code) {
		return mDevice.getPtpProperty(code).getEnumeration();
	}

	private int index(int code) {
		// Gives -1 when the camera's value is not in the device's enumeration; the screen's HC
		// limits are such indices, which is why the tests compare them with this result.
		return values(code).indexOf(mCamera.getValue(code));
	}

	/** A capture with its JPG asked for; waits until the JPG and its average are shown. */
	private double captureJpg() {
		// Both values are read before the click, so the wait below can only succeed on a new frame
		// and a new average text.
		final int frame = mDevice.getLrFrameNumber();
		final String shown = text(R.id.txt_ec_last_avg);
		mActivity.findViewById(R.id.lr_display_next_jpg).performClick();
		// a Nikon switches to RAW+JPG first, later when it is still busy with the last shot
		if (mNikon)
			await("RAW+JPG", () -> Integer.valueOf(5).equals(mCamera.getValue(20484)));
		// The capture comes after the request for the JPG, so the screen fetches and analyses the
		// JPG of this very shot.
		mDevice.initiateCaptureCmd();
		// All three must hold: the frame number has advanced, the viewer holds the 640-column JPG
		// rather than the logo, and the last-average text differs from the one shown before.
		await("the JPG's average", () -> mDevice.getLrFrameNumber() > frame && viewer().getMat().cols() == 640
				&& !text(R.id.txt_ec_last_avg).equals(shown));
		// The device's double is returned rather than the parsed text, so callers get full
		// precision and can compare its %.2f form with the views.
		return mDevice.getLrTimelapseHcLastAverage();
	}

	@Test
	public void opensFromTheCameraScreenWithTheCamerasExposure() {
		assertEquals(MainActivity.SCREEN_LRTIMELAPSE, mActivity.getScreen());
		assertTrue(mDevice.getIsLrTimelapseMode());
		assertEquals("1/125", text(R.id.lr_txt_shutter_speed));
		// The minimum shutter limit starts at the camera's current shutter index when the screen
		// opens.
		assertEquals(index(mShutterCode), mDevice.getLrTimelapseHcMinShutter());
		// the default max ISO: 3200
		assertEquals(values(mIsoCode).indexOf(mNikon ? 3200 : 0x70), mDevice.getLrTimelapseHcMaxIso());
		assertEquals(160, viewer().getMat().cols()); // the logo
	}

	@Test
	public void aCaptureBringsItsJpgAndAverage() {
		double average = captureJpg();
		assertTrue(average > 50 && average < 200);
		assertEquals(String.format("%.2f", average), text(R.id.txt_ec_last_avg));
		// After a single capture the floating average and the last average are the same number, so
		// both views show the same text.
		assertEquals(String.format("%.2f", average), text(R.id.txt_ec_float_avg));
	}

	@Test
	public void eachShotShowsItsOwnFrameNumber() {
		if (mNikon)
			mCamera.setValue(20484, 4); // RAW: the screen counts a frame by its RAW
		// the frame number the screen reads when it hears of the RAW
		TestSupport.Events told = new TestSupport.Events() {
			@Override
			public synchronized void onPtpDeviceEvent(PtpDeviceEvent event, Object value) {
				super.onPtpDeviceEvent(event, mDevice.getLrFrameNumber());
			}
		};
		mDevice.addPtpDeviceListener(told);
		for (int shot = 1; shot <= 4; shot++) {
			final String frame = "Frame:\n " + shot;
			mDevice.initiateCaptureCmd();
			// The wait also needs the device idle, so the next capture is never sent while the
			// last one is still being handled.
			await(frame, () -> text(R.id.lr_txt_frame_number).equals(frame) && !mDevice.getIsBusy());
			assertEquals(shot, told.last(PtpDeviceEvent.ObjectAdded));
		}
	}

	@Test
	public void onADarkerSceneTheCorrectionSlowsTheShutterByTheStepThenRaisesIso() {
		double average = captureJpg();
		// The JPG just captured becomes the reference; the wait checks that its average is what
		// the reference view shows.
		mActivity.findViewById(R.id.hc_correction_new_reference).performClick();
		await("the reference", () -> text(R.id.txt_ec_reference_avg).equals(String.format("%.2f", average)));
		// a step of 1 EV is three values; the slowest shutter allowed is two values slower
		mActivity.findViewById(R.id.lr_radio_1).performClick();
		// The Nikon enumeration gets slower with higher indices and the Canon one with lower, so
		// the limit is two values slower either way; at shutter index 10 it is 12 on a Nikon and 8
		// on a Canon.
		int limit = index(mShutterCode) + (mNikon ? 2 : -2);
		int iso = index(mIsoCode);
		mActivity.findViewById(R.id.hc_correction_min_shutter).performClick();
		// The dialog entry is picked by its index, the same index the device stores as the minimum
		// shutter.
		pickInLatestDialog(limit);
		mActivity.findViewById(R.id.chk_ec_enable_hc).performClick();
		assertTrue(mDevice.getIsLrTimelapseHc());

		// A darker scene makes the next average fall below the reference and sets off a correction
		// of one step, three values.
		mCamera.setSceneBrightness(10);
		assertTrue(captureJpg() < average);
		// The shutter can move only two values before reaching the limit, so the third value of
		// the step goes to ISO, which rises by one index.
		await("the slower shutter and higher ISO", () -> index(mShutterCode) == limit && index(mIsoCode) == iso + 1);
	}

	@Test
	public void aRegionChangesTheAverage() {
		double whole = captureJpg();
		// the histogram hidden (its third mode) stays hidden after the region select
		mActivity.findViewById(R.id.lr_btn_histogram).performClick();
		// Two clicks bring the histogram to its third mode, hidden, which the later check expects
		// to survive the region select.
		mActivity.findViewById(R.id.lr_btn_histogram).performClick();
		mActivity.findViewById(R.id.lr_hc_avg_area).performClick();
		LrtRegionSelectView select = (LrtRegionSelectView) mActivity.findViewById(R.id.lrt_region_select);
		await("the region select", () -> select.getVisibility() == View.VISIBLE && select.getWidth() > 0);
		// the top left corner dragged down to the middle: the lower half, the darker ground
		RectF r = select.getSelectionRect();
		// All three events share the down time t, and their event times rise by 50 ms so the view
		// sees one ordered drag.
		long t = SystemClock.uptimeMillis();
		select.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, r.left + 2, r.top + 2, 0));
		select.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, r.left + 2, r.centerY(), 0));
		select.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, r.left + 2, r.centerY(), 0));
		// Back closes the region select and returns to the LRTimelapse screen without leaving it.
		mActivity.onBackPressed();
		assertEquals(MainActivity.SCREEN_LRTIMELAPSE, mActivity.getScreen());
		// The top of the region should sit at half of 426, 213, within 3, as the drag ended at the
		// middle of the selection.
		assertEquals(426 / 2, mDevice.getLrtHcHistRect().top, 3);
		await("the region's average", () -> !text(R.id.txt_ec_last_avg).equals(String.format("%.2f", whole)));
		assertTrue(mDevice.getLrTimelapseHcLastAverage() < whole);
		assertEquals(String.format("%.2f", mDevice.getLrTimelapseHcLastAverage()), text(R.id.txt_ec_last_avg));
		assertEquals(View.GONE, mActivity.findViewById(R.id.lr_histogram).getVisibility());

		// back from the background the logo shows: no region histogram, region or average on it
		double region = mDevice.getLrTimelapseHcLastAverage();
		// Pausing and resuming sends the screen through the background, after which it shows the
		// logo again.
		mController.pause().resume();
		mActivity.findViewById(R.id.lr_btn_histogram).performLongClick();
		mActivity.findViewById(R.id.lr_hc_avg_area).performClick();
		// With the logo shown, tapping the average area must not open the region select.
		assertEquals(View.GONE, select.getVisibility());
		mActivity.findViewById(R.id.lr_hc_avg_area_delete).performClick();
		assertNull(mDevice.getLrtHcHistRect());
		// Deleting the region clears the rectangle but leaves the last average exactly as it was,
		// with a delta of 0.
		assertEquals(region, mDevice.getLrTimelapseHcLastAverage(), 0);
	}

	@Test
	public void theLimitAndDirectionDialogsSetTheirValues() {
		mActivity.findViewById(R.id.hc_correction_min_shutter).performClick();
		// The label picked in the dialog is returned, and the button must then show that same
		// label.
		String shutter = pickInLatestDialog(20);
		assertEquals(20, mDevice.getLrTimelapseHcMinShutter());
		assertEquals(shutter, text(R.id.hc_correction_min_shutter));
		mActivity.findViewById(R.id.hc_correction_max_iso).performClick();
		String iso = pickInLatestDialog(6);
		assertEquals(6, mDevice.getLrTimelapseHcMaxIso());
		// The ISO dialog entry carries more text than the button, so only its ending is compared.
		assertTrue(iso.endsWith(text(R.id.hc_correction_max_iso)));
		mActivity.findViewById(R.id.hc_correction_direction).performClick();
		// Index 1 of the direction dialog is the one the button shows as Sunrise.
		pickInLatestDialog(1);
		assertEquals(1, mDevice.getLrTimelapseHcDirection());
		assertEquals("Sunrise", text(R.id.hc_correction_direction));
	}
}
