/*
 * ParameterizedRobolectricTestRunner runs every test twice, once on a StandInNikon and once on a
 * StandInCanon, each behind a TestSupport.CameraScreen built before the test and closed after it.
 * The tests act through the screen's views, and many view ids are shared by both vendors. Results
 * are checked on the camera, on PtpDeviceBase and in the views, each through await because the PTP
 * traffic runs off the main thread. Where the vendors differ, mNikon picks the view id, property
 * code or encoded value, as iso() does for the ISO property.
 */
package com.telnonex.dashboard.fragments;

import static com.telnonex.dashboard.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.Spinner;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.dialogs.TimePickerDialog;
import com.telnonex.dashboard.helper.LiveViewGlSurfaceView;
import com.telnonex.dashboard.standin.StandInBridge;
import com.telnonex.dashboard.standin.StandInCamera;
import com.telnonex.dashboard.standin.StandInCanon;
import com.telnonex.dashboard.standin.StandInNikon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collection;

/** The camera screen (NikonOldFragment) with a stand-in Nikon and Canon, driven through its views. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class CameraScreenTest {
	private final boolean mNikon;
	private TestSupport.CameraScreen mScreen;
	private StandInCamera mCamera;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> vendors() {
		return Arrays.asList(new Object[] {"nikon"}, new Object[] {"canon"});
	}

	public CameraScreenTest(String vendor) {
		// The single parameter is the vendor name, which also names each run. Only "nikon" sets
		// mNikon.
		mNikon = vendor.equals("nikon");
	}

	@Before
	public void start() throws Exception {
		mScreen = new TestSupport.CameraScreen(mNikon ? new StandInNikon() : new StandInCanon());
		mCamera = mScreen.camera;
	}

	@After
	public void stop() throws Exception {
		mScreen.close();
	}

	private void click(int id) {
		mScreen.view(id).performClick();
	}

	private int iso() {
		// This code is used both to read the ISO from the camera and to pick a row in the ISO list
		// dialog.
		return mNikon ? 0x500F : 0xD103;
	}

	@Test
	public void showsTheCamerasValues() {
		if (mNikon) {
			assertEquals("F5.6", mScreen.text(R.id.nikon_old_txt_aperture));
			assertEquals("1/125", mScreen.text(R.id.nikon_old_txt_shutter));
			assertEquals("100", mScreen.text(R.id.nikon_old_iso));
			assertEquals("+0.0 EV", mScreen.text(R.id.nikon_old_exposure_compensation));
			// the image size's icon is that of its place among the camera's sizes
			assertEquals(R.drawable.i0x5003size_l, shadowOf(((ImageView) mScreen.view(R.id.nikon_old_image_size)).getDrawable()).getCreatedFromResId());
			click(R.id.nikon_old_image_size);
			// Picking "2144x1424" must switch the icon from the large image size to the small one.
			mScreen.pick(0x5003, "2144x1424");
			await("the small size's icon", () -> shadowOf(((ImageView) mScreen.view(R.id.nikon_old_image_size)).getDrawable()).getCreatedFromResId() == R.drawable.i0x5003size_s);
		} else {
			// R has no labels for Canon apertures: the nominal f-number shows
			assertEquals("F5.6", mScreen.text(R.id.canon_txt_aperture));
			// A value set on the camera reaches the screen without any click: 0x35 must show as
			// "F7.1".
			mCamera.setValue(0xD101, 0x35);
			await("f/7.1", () -> mScreen.text(R.id.canon_txt_aperture).equals("F7.1"));
			assertEquals("1/125", mScreen.text(R.id.canon_txt_shutter));
			assertEquals("100", mScreen.text(R.id.canon_old_iso));
			assertEquals("0 EV", mScreen.text(R.id.canon_old_exposurecompensation));
		}
		ImageView battery = (ImageView) mScreen.view(R.id.nikon_old_battery);
		// Both vendors share the battery view and the card text "[2.0k]", which are checked after
		// either branch.
		assertEquals(R.drawable.i0x50010x0050, shadowOf(battery.getDrawable()).getCreatedFromResId());
		assertEquals("[2.0k]", mScreen.text(R.id.nikon_old_txt_sdcard));
	}

	@Test
	public void aValuePickedInAPropertyDialogReachesTheCameraAndTheScreen() {
		int view = mNikon ? R.id.nikon_old_iso : R.id.canon_old_iso;
		// ISO 400 is encoded as 400 for the Nikon and 0x58 for the Canon, but both must show
		// "400". The camera value is awaited before the view text.
		Object iso400 = mNikon ? 400 : 0x58;
		click(view);
		mScreen.pick(iso(), iso400);
		await("the camera's ISO", () -> iso400.equals(mCamera.getValue(iso())));
		await("the screen's ISO", () -> mScreen.text(view).equals("400"));
	}

	@Test
	public void captureReachesTheCameraAndTheReviewShowsThePictureWithItsHistogram() {
		click(R.id.nikon_old_initiate_capture);
		await("the capture", () -> mCamera.getCaptureCount() == 1);
		assertEquals(4, mCamera.getObjectCount());
		await("the review", () -> mScreen.view(R.id.nikon_old_image_review_layout).getVisibility() == View.VISIBLE);
		// While the review is up, the histogram view holds a drawable and nikon_old_left is gone.
		assertEquals(View.VISIBLE, mScreen.view(R.id.nikon_old_histogram_view).getVisibility());
		assertNotNull(((ImageView) mScreen.view(R.id.nikon_old_histogram_view)).getDrawable());
		assertEquals(View.GONE, mScreen.view(R.id.nikon_old_left).getVisibility());
		// back from the review, the screen works again
		mScreen.activity.onBackPressed();
		// After back, the second capture waits for the capture button to be enabled again.
		await("the capture button", () -> mScreen.view(R.id.nikon_old_initiate_capture).isEnabled());
		click(R.id.nikon_old_initiate_capture);
		await("the second capture", () -> mCamera.getCaptureCount() == 2);
		await("its review", () -> mScreen.view(R.id.nikon_old_image_review_layout).getVisibility() == View.VISIBLE);
	}

	@Test
	public void captureToSdramBringsThePictureFromTheCamerasMemory() {
		mScreen.view(R.id.nikon_old_initiate_capture).performLongClick();
		// A long click on the capture button turns capture to SDRAM on, and the device is read
		// back at once.
		assertTrue(mScreen.device.getCaptureToSdram());
		click(R.id.nikon_old_initiate_capture);
		await("the capture", () -> mCamera.getCaptureCount() == 1);
		// the app names a picture taken from the camera's memory by its own numbering
		File picture = new File(mScreen.device.getPreferences().getSdramSavingLocation(), "dslr0001.JPG");
		// The file grows while it is written, so the wait repeats until its length matches the
		// last JPEG the camera produced.
		await("the picture", () -> picture.length() == mCamera.lastCaptureJpeg().length);
	}

	@Test
	public void autofocusDrivesTheLens() {
		View af = mScreen.view(R.id.nikon_old_auto_focus);
		if (mNikon) {
			af.performClick();
		} else {
			// a Canon focuses while the button is held
			long now = SystemClock.uptimeMillis();
			// The up event is timed 100 ms after the down. Both vendors are awaited with the lens
			// at SUBJECT_FOCUS.
			af.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
			af.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 5, 0));
		}
		await("the lens on the subject", () -> mCamera.getFocusPosition() == StandInCamera.SUBJECT_FOCUS);
	}

	/**
	 * Used by the live view tests. It waits until the camera and the device both report live view
	 * on and the display has been added to nikon_old_center, then returns that container.
	 */
	private ViewGroup startLiveView() {
		click(R.id.nikon_old_liveview);
		await("live view", () -> mCamera.isLiveViewOn() && mScreen.device.getIsLiveViewStarted());
		ViewGroup centre = (ViewGroup) mScreen.view(R.id.nikon_old_center);
		await("the live view display", () -> centre.getChildCount() > 0);
		return centre;
	}

	@Test
	public void liveViewShowsDecodedFramesAndStops() {
		// The decoded frame is 640 × 424. The second click turns live view off on the camera.
		Mat frame = ((LiveViewGlSurfaceView) startLiveView().getChildAt(0)).nextFrame();
		assertEquals(640, frame.cols());
		assertEquals(424, frame.rows());
		click(R.id.nikon_old_liveview);
		await("live view off", () -> !mCamera.isLiveViewOn());
	}

	@Test
	public void anotherCameraTakingOverLeavesNoLiveViewOfTheFirst() throws Exception {
		ViewGroup centre = startLiveView();
		View first = centre.getChildAt(0);
		// While a StandInBridge holding another StandInNikon runs, the service connects through
		// connectOpenWrtServer, so a different camera becomes active.
		StandInBridge bridge = new StandInBridge(Arrays.<StandInCamera>asList(new StandInNikon()), 4757);
		try {
			mScreen.activity.getPtpService().connectOpenWrtServer("127.0.0.1", 1200, 0x0421);
			// The wait ends once the first display is gone or has been replaced. The assertion
			// then requires an empty container, so a replacement view fails the test.
			await("the first camera's live view closed", () -> centre.getChildCount() == 0 || centre.getChildAt(0) != first);
			assertEquals(0, centre.getChildCount());
		} finally {
			// The bridge is closed in finally, so a failed wait still closes it before stop runs.
			bridge.close();
		}
	}

	@Test
	public void focusButtonsMoveTheLensNearerAndFarther() {
		startLiveView();
		int start = mCamera.getFocusPosition();
		// Focus moves are judged only by direction, against the position read before each click,
		// never by step size.
		click(mNikon ? R.id.nikon_old_lvfocusleft : R.id.lvcanonfocusleft1gl);
		await("the lens nearer", () -> mCamera.getFocusPosition() < start);
		int near = mCamera.getFocusPosition();
		click(mNikon ? R.id.nikon_old_lvfocusright : R.id.lvcanonfocusright1gl);
		await("the lens farther", () -> mCamera.getFocusPosition() > near);
	}

	@Test
	public void zoomReachesTheCamera() {
		startLiveView();
		if (mNikon) {
			click(R.id.lv_zoom_ratio);
			// The Nikon zoom is picked as value 3 in the 0xD1A3 list and read back from the
			// camera.
			mScreen.pick(0xD1A3, 3);
			await("the camera's zoom", () -> Integer.valueOf(3).equals(mCamera.getValue(0xD1A3)));
		} else {
			// The Canon has no zoom list, so canonlvzoom5 is clicked. The value 5 is then read
			// from the device's last live view data at offset 20 = 12 header bytes + 8 into the
			// zoom record, in little-endian order.
			click(R.id.canonlvzoom5);
			// the camera's frame leads with its zoom record (after the 12 byte container header)
			await("the camera's zoom", () -> ByteBuffer.wrap(mScreen.device.GetLiveViewCommand().incomingData().data())
					.order(ByteOrder.LITTLE_ENDIAN).getInt(20) == 5);
		}
	}

	@Test
	public void brightLiveViewSwapsTheFramingExposureWithTheShootingOne() {
		startLiveView();
		Object shooting = mCamera.getValue(iso());
		click(R.id.lv_blv);
		// The lv_blv icon has a colour filter while bright live view is on.
		await("bright live view", () -> ((ImageView) mScreen.view(R.id.lv_blv)).getColorFilter() != null);
		Object framing = mNikon ? 1600 : 0x68;
		// With bright live view on, the camera is set to the framing ISO and the device is awaited
		// until it sees it. Turning bright live view off must restore the shooting ISO read
		// earlier, and turning it on again must restore the framing ISO.
		mCamera.setValue(iso(), framing);
		await("the framing ISO", () -> framing.equals(mScreen.device.getPtpProperty(iso()).getValue()));
		click(R.id.lv_blv);
		await("the shooting ISO back", () -> shooting.equals(mCamera.getValue(iso())));
		click(R.id.lv_blv);
		await("the framing ISO again", () -> framing.equals(mCamera.getValue(iso())));
	}

	@Test
	public void movieRecordingStartsAndStops() {
		startLiveView();
		// The movie button is checked visible with live view running. Recording is awaited on both
		// the camera and the device.
		assertEquals(View.VISIBLE, mScreen.view(R.id.nikon_old_movie_rec).getVisibility());
		click(R.id.nikon_old_movie_rec);
		await("recording", () -> mCamera.isMovieRecording() && mScreen.device.getIsMovieRecordingStarted());
		click(R.id.nikon_old_movie_rec);
		await("recording stopped", () -> !mCamera.isMovieRecording());
	}

	@Test
	public void bulbExposesForTheDurationPicked() throws Exception {
		// Setting the shutter property to BULB makes the device report a bulb capture. After that,
		// the capture button opens a TimePickerDialog instead of capturing.
		mCamera.setValue(mNikon ? 0xD100 : 0xD102, mNikon ? StandInNikon.BULB : StandInCanon.BULB);
		await("bulb", () -> mScreen.device.isBulbCapture());
		if (!mNikon)
			assertEquals("Bulb", mScreen.text(R.id.canon_txt_shutter));
		click(R.id.nikon_old_initiate_capture);
		Dialog picker = ShadowDialog.getLatestDialog();
		assertTrue(picker instanceof TimePickerDialog);
		((NumberPicker) picker.findViewById(R.id.picker_second)).setValue(1);
		long start = System.currentTimeMillis();
		picker.findViewById(R.id.positiveButton).performClick();
		await("the capture", () -> mCamera.getCaptureCount() == 1);
		// With one second picked, the capture must not arrive before 1000 ms have passed since the
		// positive button was clicked.
		assertTrue(System.currentTimeMillis() - start >= 1000);
		// The open-ended bulb part runs only on the Nikon.
		if (!mNikon)
			return;
		// no duration: the shutter stays open until the button is pressed again
		await("the review", () -> mScreen.view(R.id.nikon_old_image_review_layout).getVisibility() == View.VISIBLE && !mScreen.device.getIsInBulbMode());
		mScreen.activity.onBackPressed();
		click(R.id.nikon_old_initiate_capture);
		picker = ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.picker_second)).setValue(0);
		picker.findViewById(R.id.positiveButton).performClick();
		await("bulb mode", () -> mScreen.device.getIsInBulbMode());
		Thread.sleep(1500);
		// With 0 seconds the device stays in bulb mode, so 1.5 s later the count is still 1. The
		// next press of the button gives capture 2.
		assertEquals(1, mCamera.getCaptureCount());
		click(R.id.nikon_old_initiate_capture);
		await("the second capture", () -> mCamera.getCaptureCount() == 2);
	}

	private void openProfiles(java.util.function.Consumer<Dialog> action) {
		// Opens the profiles dialog, runs the action on it, dismisses it and waits until the
		// fragment is gone, so the next call cannot find the old dialog by its tag.
		click(R.id.nikon_old_camera_profile);
		Dialog profiles = mScreen.dialog("profiles");
		action.accept(profiles);
		profiles.dismiss();
		await("the profiles closed", () -> mScreen.activity.getFragmentManager().findFragmentByTag("profiles") == null);
	}

	private void saveProfile(String name) {
		openProfiles(profiles -> {
			// Saves a new profile under the typed name, holding whatever values the camera has at
			// that moment.
			profiles.findViewById(R.id.btn_profile_new).performClick();
			((EditText) profiles.findViewById(R.id.edit_profile_name)).setText(name);
			profiles.findViewById(R.id.btn_profile_name_save).performClick();
		});
	}

	/** Loads the profile and waits until the camera and the screen hold its ISO and aperture. */
	private void loadProfile(int position, Object iso, Object aperture, String shown) {
		openProfiles(profiles -> {
			((Spinner) profiles.findViewById(R.id.spinner_profiles)).setSelection(position);
			// The looper is idled after setSelection so the spinner's choice is delivered before
			// Load is clicked.
			ShadowLooper.idleMainLooper();
			profiles.findViewById(R.id.btn_profile_load).performClick();
		});
		// Both the ISO code and the aperture code are checked at the camera before the aperture
		// text on screen.
		await("the profile's ISO and aperture", () -> iso.equals(mCamera.getValue(iso()))
				&& aperture.equals(mCamera.getValue(mNikon ? 0x5007 : 0xD101)));
		await("the profile's aperture shown", () -> shown.equals(mScreen.text(mNikon ? R.id.nikon_old_txt_aperture : R.id.canon_txt_aperture)));
	}

	@Test
	public void profilesLoadBackTheirOwnSettings() {
		int apertureView = mNikon ? R.id.nikon_old_txt_aperture : R.id.canon_txt_aperture;
		int isoView = mNikon ? R.id.nikon_old_iso : R.id.canon_old_iso;
		Object iso = mCamera.getValue(iso());
		Object aperture = mCamera.getValue(mNikon ? 0x5007 : 0xD101);
		saveProfile("Studio");
		// Nikon 800 and Canon 0x38 must both show as "F8.0". 800 and 0x60 are the second ISO for
		// each vendor.
		Object otherIso = mNikon ? 800 : 0x60;
		Object otherAperture = mNikon ? 800 : 0x38;
		click(isoView);
		mScreen.pick(iso(), otherIso);
		click(apertureView);
		mScreen.pick(mNikon ? 0x5007 : 0xD101, otherAperture);
		await("the other aperture shown", () -> mScreen.text(apertureView).equals("F8.0"));
		saveProfile("Outdoor");
		// Profiles are loaded by spinner position. Position 0 is expected to be "Studio" and
		// position 1 "Outdoor", the order in which they were saved.
		loadProfile(0, iso, aperture, "F5.6");
		loadProfile(1, otherIso, otherAperture, "F8.0");
	}

	@Test
	public void patientInfoIsAskedBeforeACaptureAndWrittenToTheCamera() {
		// The patient info preference is switched on before the first capture click, which must
		// then ask for the info instead of capturing.
		mScreen.activity.getPrefs().edit().putBoolean("pref_key_general_patient_info", true).commit();
		click(R.id.nikon_old_initiate_capture);
		Dialog patient = mScreen.dialog("patient_info");
		((EditText) patient.findViewById(R.id.patient_edit_id)).setText("P-17");
		((EditText) patient.findViewById(R.id.patient_edit_name)).setText("Ann Lee");
		patient.findViewById(R.id.patient_btn_save).performClick();
		await("the patient's id", () -> "P-17".equals(mCamera.getValue(mNikon ? 0xD090 : 0xD115)));
		await("the patient's name", () -> "Ann Lee".equals(mCamera.getValue(mNikon ? 0xD072 : 0xD1D0)));
		// Saving writes the id and name to vendor-specific properties but takes no picture.
		assertEquals(0, mCamera.getCaptureCount());
		click(R.id.nikon_old_initiate_capture);
		await("the review", () -> mScreen.view(R.id.nikon_old_image_review_layout).getVisibility() == View.VISIBLE);
		// The second click, with the info already given, captures once.
		assertEquals(1, mCamera.getCaptureCount());
		// back from the review, the next capture asks for the next patient's info
		mScreen.activity.onBackPressed();
		await("the old dialog gone", () -> mScreen.activity.getFragmentManager().findFragmentByTag("patient_info") == null);
		click(R.id.nikon_old_initiate_capture);
		mScreen.dialog("patient_info");
		// Back from the review, the next click brings the dialog back instead of capturing, so the
		// count stays at 1.
		assertEquals(1, mCamera.getCaptureCount());
	}
}
