/*
 * Checks the minimal camera screen for both vendors: the minimal UI preference is written before
 * TestSupport.CameraScreen is built, so the activity puts MinimalCameraFragment in its container.
 * Each test gets its own screen object, whose activity, device, camera and view lookups the tests
 * use, and stop closes it.
 */
package com.telnonex.dashboard.fragments;

import static com.telnonex.dashboard.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.view.View;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.standin.StandInCanon;
import com.telnonex.dashboard.standin.StandInNikon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Collection;

/** The minimal camera screen (MinimalCameraFragment, the minimal UI preference on). */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MinimalCameraScreenTest {
	private final boolean mNikon;
	private TestSupport.CameraScreen mScreen;

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> vendors() {
		return Arrays.asList(new Object[] {"nikon"}, new Object[] {"canon"});
	}

	public MinimalCameraScreenTest(String vendor) {
		mNikon = vendor.equals("nikon");
	}

	@Before
	public void start() throws Exception {
		// commit writes synchronously, so the preference is in place before the screen below is
		// created and reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("pref_key_general_minimal_ui", true).commit();
		mScreen = new TestSupport.CameraScreen(mNikon ? new StandInNikon() : new StandInCanon());
	}

	@After
	public void stop() throws Exception {
		mScreen.close();
	}

	@Test
	public void showsTheShutterAndCapturesWithAReview() {
		assertTrue(mScreen.activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MinimalCameraFragment);
		// The two vendors use different shutter views on this screen, chosen by mNikon.
		assertEquals("1/125", mScreen.text(mNikon ? R.id.mcs_txt_shutter : R.id.mcs_canon_txt_shutter));
		mScreen.view(R.id.mcs_initiate_capture).performClick();
		// Exactly one capture must reach the camera before the review layout and its histogram are
		// checked.
		await("the capture", () -> mScreen.camera.getCaptureCount() == 1);
		await("the review", () -> mScreen.view(R.id.mcs_image_review_layout).getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, mScreen.view(R.id.mcs_histogram_view).getVisibility());
	}

	@Test
	public void focusButtonsDriveTheLensNearerAndFarther() {
		// this screen has no live view button
		mScreen.device.startLiveViewCmd();
		// The focus buttons appear only once live view runs, and each vendor has its own layout
		// for them.
		await("the focus buttons", () -> mScreen.view(mNikon ? R.id.mcs_lvfocuslayout : R.id.mcs_canon_old_lvfocuslayout).getVisibility() == View.VISIBLE);
		int start = mScreen.camera.getFocusPosition();
		mScreen.view(mNikon ? R.id.mcs_lvfocusleft : R.id.mcs_lvcanonfocusleft1gl).performClick();
		await("the lens nearer", () -> mScreen.camera.getFocusPosition() < start);
		// The position is read again after each move, so every wait compares with the position
		// just before it; a lower number is nearer.
		int near = mScreen.camera.getFocusPosition();
		mScreen.view(mNikon ? R.id.mcs_lvfocusright : R.id.mcs_lvcanonfocusright1gl).performClick();
		await("the lens farther", () -> mScreen.camera.getFocusPosition() > near);
	}
}
