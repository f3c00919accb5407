/*
 * Every test starts StandInNikon behind StandInPtpIp on port 15740, binds PtpService to
 * MainActivity and connects it, with mEvents recording service and device events. It then opens a
 * dialog from the camera screen and runs the series that dialog starts. Progress is followed
 * through the camera's capture count, the recorded events and the texts the screen shows.
 * Timelapse frames are driven by firing the alarms held by ShadowAlarmManager, not by waiting for
 * them. stop tears down the activity, then the server, then the service.
 */
package com.telnonex.dashboard.dialogs;

import static com.telnonex.dashboard.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnonex.dashboard.MainActivity;
import com.telnonex.dashboard.R;
import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpService;
import com.telnonex.dashboard.standin.StandInNikon;
import com.telnonex.dashboard.standin.StandInPtpIp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** The series the camera screen's dialogs start, run on a stand-in Nikon over PTP/IP. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class SeriesDialogsTest {
	/**
	 * connectPtpIp registers this on both the service and the device. It therefore collects
	 * ObjectAdded, GetObjectFromCamera and TimelapseStoped among the events the tests count.
	 */
	private final TestSupport.Events mEvents = new TestSupport.Events();
	private StandInNikon mCamera;
	private StandInPtpIp mServer;
	private PtpService mService;
	private ActivityController<MainActivity> mController;
	private MainActivity mActivity;
	private PtpDeviceBase mDevice;

	@Before
	public void start() throws Exception {
		mCamera = new StandInNikon();
		mServer = new StandInPtpIp(mCamera, 15740);
		mService = Robolectric.setupService(PtpService.class);
		mController = TestSupport.startApp(mService);
		mActivity = mController.get();
		mDevice = TestSupport.connectPtpIp(mService, mEvents);
		// Only the screen is awaited here, because connectPtpIp has already waited for the device
		// to be initialized.
		await("the camera screen", () -> mActivity.getScreen() == MainActivity.SCREEN_CAMERA);
	}

	@After
	public void stop() throws Exception {
		mController.pause().stop().destroy();
		mServer.close();
		mService.onDestroy();
	}

	/** Opens a dialog with its button on the camera screen. */
	private Dialog open(int button, String tag) {
		mActivity.findViewById(button).performClick();
		// The main looper is idled once so the transaction queued by the click has run before the
		// fragment is looked up by its tag.
		ShadowLooper.idleMainLooper();
		return ((DialogFragment) mActivity.getFragmentManager().findFragmentByTag(tag)).getDialog();
	}

	/**
	 * Clicks the button inside one row of the dialog, so rows that reuse ids such as time_plus and
	 * time_minus are told apart by their parent view.
	 */
	private void click(View row, int id, int times) {
		for (int i = 0; i < times; i++)
			row.findViewById(id).performClick();
	}

	private String shown(int id) {
		return ((TextView) mActivity.findViewById(id)).getText().toString();
	}

	@Test
	public void aTimelapseOfThreeFramesTakesThreeCapturesAndPausesResumesAndStops() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
		Dialog dialog = open(R.id.nikon_old_timelapse, "timelapse");
		// The frame count row is the parent of txtframecount. Its increment and plus/minus buttons
		// are reached through it.
		View frames = (View) dialog.findViewById(R.id.txtframecount).getParent();
		// 100 frames at first: the step to 100, minus, is none, which is refused
		click(frames, R.id.time_increment, 2);
		click(frames, R.id.time_minus, 1);
		dialog.findViewById(R.id.timelapse_start).performClick();
		ShadowLooper.idleMainLooper();
		// The start with no frames is refused as soon as the looper idles, so no timelapse is
		// running.
		assertFalse(mDevice.getIsTimelapseRunning());
		click(frames, R.id.time_increment, 1);
		// One more increment click and three plus clicks leave the count at 3, which the "of 3"
		// reports below expect.
		click(frames, R.id.time_plus, 3);
		dialog.findViewById(R.id.timelapse_start).performClick();

		// The first frame is taken at start without any alarm. ObjectAdded counts the pictures the
		// device has received.
		await("the first frame", () -> mCamera.getCaptureCount() == 1 && mEvents.count(PtpDeviceEvent.ObjectAdded) == 1);
		await("its report", () -> shown(R.id.nikon_old_progress_timelapse).startsWith("Timelapse image 1 of 3"));
		mActivity.findViewById(R.id.nikon_old_progress_pause_timelapse).performClick();
		// Pausing removes the pending alarm, so none is scheduled until resume.
		assertNull(alarms.peekNextScheduledAlarm());
		mActivity.findViewById(R.id.nikon_old_progress_resume_timelapse).performClick();
		for (int frame = 2; frame <= 3; frame++) {
			final int n = frame;
			// Frame n's alarm is awaited together with n − 1 ObjectAdded events, so the previous
			// frame has arrived before this alarm fires.
			await("frame " + n + "'s alarm", () -> alarms.peekNextScheduledAlarm() != null && mEvents.count(PtpDeviceEvent.ObjectAdded) == n - 1);
			// the dialog's interval: 5 s
			long due = alarms.peekNextScheduledAlarm().getTriggerAtMs() - SystemClock.elapsedRealtime();
			// The trigger time is measured against elapsedRealtime. With the 5 s interval the
			// alarm is due in more than 0 and at most 5000 ms.
			assertTrue(due > 0 && due <= 5000);
			ShadowLooper.idleMainLooper(); // the screen has the frame before
			// Firing the alarm stands for the interval passing. The capture count must then reach
			// n.
			alarms.fireAlarm(alarms.peekNextScheduledAlarm());
			await("frame " + n, () -> mCamera.getCaptureCount() == n);
			if (n < 3)
				await("its report", () -> shown(R.id.nikon_old_progress_timelapse).startsWith("Timelapse image " + n + " of 3"));
		}
		await("the end", () -> mEvents.has(PtpDeviceEvent.TimelapseStoped));
		// After the last frame no alarm is left scheduled.
		assertNull(alarms.peekNextScheduledAlarm());
		// only the last frame is reviewed: the review covers no frame still to come
		await("the last frame's review", () -> mActivity.findViewById(R.id.nikon_old_image_review_layout).getVisibility() == View.VISIBLE);
		// Exactly one picture is fetched for review over all three frames.
		assertEquals(1, mEvents.count(PtpDeviceEvent.GetObjectFromCamera));
		// Back closes the review, so the timelapse button can be clicked again.
		mActivity.onBackPressed();

		// again, stopped after the first frame
		dialog = open(R.id.nikon_old_timelapse, "timelapse");
		dialog.findViewById(R.id.timelapse_start).performClick();
		// The capture count continues from the first series, so 4 is this run's first frame.
		await("the first frame", () -> mCamera.getCaptureCount() == 4);
		mActivity.findViewById(R.id.nikon_old_progress_stop_timelapse).performClick();
		assertFalse(mDevice.getIsTimelapseRunning());
		assertNull(alarms.peekNextScheduledAlarm());
		await("the end of busy", () -> !mDevice.getIsBusy());
		// Stop turns the timelapse off at once and clears the alarm. A count still at 4 after busy
		// ends shows that no further frame was taken.
		assertEquals(4, mCamera.getCaptureCount());
	}

	@Test
	public void aFocusStackOfThreeMovesTheFocusBetweenThreeCapturesAndStopsWhenTold() {
		int focus = mCamera.getFocusPosition();
		Dialog dialog = open(R.id.nikon_old_focus_bracketing, "focus_stacking");
		((SeekBar) dialog.findViewById(R.id.seek_image_count)).setProgress(2);
		((SeekBar) dialog.findViewById(R.id.seek_focus_step)).setProgress(99);
		// The seek bars hold one less than the value they set. Progress 2 gives 3 images and
		// progress 99 a step of 100, so the two moves between three captures shift the lens by 2 ×
		// 100 = 200.
		dialog.findViewById(R.id.focus_stacking_start).performClick();
		await("the stack's end", () -> !mDevice.getIsInFocusStacking() && !mDevice.getIsBusy());
		assertEquals(3, mCamera.getCaptureCount());
		assertEquals(focus + 200, mCamera.getFocusPosition());

		dialog = open(R.id.nikon_old_focus_bracketing, "focus_stacking");
		((SeekBar) dialog.findViewById(R.id.seek_image_count)).setProgress(9);
		// Progress 9 asks for 10 images, but stop is pressed after this run's first capture, which
		// is the 4th overall.
		dialog.findViewById(R.id.focus_stacking_start).performClick();
		await("the first image", () -> mCamera.getCaptureCount() == 4);
		mActivity.findViewById(R.id.nikon_old_progress_stop_focusstacking).performClick();
		await("the stack's end", () -> !mDevice.getIsInFocusStacking() && !mDevice.getIsBusy());
		// The bound allows one capture beyond this run's first, 4 + 1 = 5, out of the 10 asked
		// for.
		assertTrue(mCamera.getCaptureCount() <= 5);
	}

	@Test
	public void aCustomBracketingOfThreeExposesAroundTheCurrentValueAndRestoresIt() {
		Dialog dialog = open(R.id.nikon_old_custom_bracketing, "custom_bracketing");
		// exposure compensation, 1 EV apart, one shot under and one over
		((RadioGroup) dialog.getWindow().getDecorView().findViewWithTag("bkt_type")).getChildAt(1).performClick();
		// The second child of the radio group tagged bkt_type is clicked first. Enabling
		// bracketing then fills the display with the offsets "-1 0 +1".
		dialog.findViewById(R.id.bkt_enable_bracketing).performClick();
		assertEquals("-1 0 +1", ((TextView) dialog.findViewById(R.id.bracketing_custom_display)).getText().toString());
		// The dialog is dismissed before the capture button is pressed, and that single press
		// takes all three bracketed shots.
		dialog.dismiss();
		mActivity.findViewById(R.id.nikon_old_initiate_capture).performClick();
		await("three captures", () -> mCamera.getCaptureCount() == 3);
		await("the series' end", () -> !mDevice.getIsBusy());
		// getCaptureStops gives one value per capture. The middle capture is the reference, the
		// first is 1 below it and the third is 1 above it.
		List<Double> stops = mCamera.getCaptureStops();
		assertEquals(-1, stops.get(0) - stops.get(1), 1e-6);
		assertEquals(1, stops.get(2) - stops.get(1), 1e-6);
		// Once the series has ended, 0x5010 on the camera is back at 0.
		assertEquals(0, mCamera.getValue(0x5010));
	}

	@Test
	public void aLoudSoundTriggersOneCaptureAndSilenceNone() {
		final AtomicInteger loud = new AtomicInteger();
		final AtomicInteger heard = new AtomicInteger();
		// The recording source writes a ±16000 square wave while loud is still positive,
		// decrementing it once per sample, and writes zeros otherwise. heard adds up every sample
		// handed out.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++)
					buffer[offset + i] = loud.get() > 0 && loud.decrementAndGet() >= 0 ? (short) (i % 2 == 0 ? 16000 : -16000) : 0;
				heard.addAndGet(size);
				return size;
			}
		});
		Dialog dialog = open(R.id.nikon_old_audio_shooting, "audio_shooting");
		dialog.findViewById(R.id.audio_shooting_toggle).performClick();
		assertTrue(mDevice.getIsAudioShootingEnabled());
		// By the labels' own count, 8000 samples make a second. So 1600 loud samples are a fifth
		// of a second and 16000 silent ones are two seconds.
		await("a second of silence", () -> heard.get() > 8000);
		assertEquals(0, mCamera.getCaptureCount());
		// a fifth of a second of sound, then silence again
		loud.set(1600);
		// The 1600-sample burst must trigger exactly one capture.
		await("the capture", () -> mCamera.getCaptureCount() == 1);
		int before = heard.get();
		await("two more seconds", () -> heard.get() > before + 16000);
		// Two further seconds of silence add no capture, so the count stays at 1.
		assertEquals(1, mCamera.getCaptureCount());
		dialog.findViewById(R.id.audio_shooting_toggle).performClick();
		// Toggling again turns audio shooting off, which is read back from the device at once.
		assertFalse(mDevice.getIsAudioShootingEnabled());
	}
}
