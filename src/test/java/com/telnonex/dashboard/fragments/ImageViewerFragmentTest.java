/*
 * Tests MainActivity's image viewer in Robolectric with native graphics, against real files in a
 * DSLR folder on external storage. start stores that folder as the saving location before the
 * service and activity are created. Phone-side tests write JPEGs with ImageIO and ExifInterface,
 * and TIFF data under .NEF names, then open the viewer from the connection screen. Camera-side
 * tests go through openCameraGallery, which connects a PTP/IP camera on port 15740 and loads the
 * object infos on its card. Helpers read the gallery through its ImageGalleryAdapter and the
 * review through the GlImageViewer's Mat. click and awaitNames wait on the views before acting or
 * returning.
 */
package com.telnonex.dashboard.fragments;

import static com.telnonex.dashboard.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.telnonex.dashboard.MainActivity;
import com.telnonex.dashboard.R;
import com.telnonex.dashboard.TestSupport;
import com.telnonex.dashboard.helper.CheckableImageView;
import com.telnonex.dashboard.helper.ImageGalleryAdapter;
import com.telnonex.dashboard.imgzoom.GlImageViewer;
import com.telnonex.dashboard.lib.helper.ExifDataHelper;
import com.telnonex.dashboard.lib.helper.ImageObjectHelper;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpService;
import com.telnonex.dashboard.standin.StandInNikon;
import com.telnonex.dashboard.standin.StandInPtpIp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** The image viewer (screen 4099): the phone's saving folder, and the stand-in Nikon's card over PTP/IP. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class ImageViewerFragmentTest {
	/**
	 * openCameraGallery records the service's events here.
	 * aNewPictureHiddenByTheFilterLeavesRotationFree waits on it for ObjectAdded.
	 */
	private final TestSupport.Events mEvents = new TestSupport.Events();
	/**
	 * Every listing, download and save in these tests uses this folder, because start stores it as
	 * the saving location.
	 */
	private File mFolder;
	private PtpService mService;
	private MainActivity mActivity;
	/**
	 * Set by openCameraGallery. Tests that never call it leave this and mServer null.
	 */
	private StandInNikon mCamera;
	private StandInPtpIp mServer;

	@Before
	public void start() {
		mFolder = new File(Environment.getExternalStorageDirectory(), "DSLR");
		mFolder.mkdirs();
		// commit writes synchronously, so the path is stored before the service is created on the
		// next line.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_key_sdram_saving_location", mFolder.getAbsolutePath()).commit();
		mService = Robolectric.setupService(PtpService.class);
		mActivity = TestSupport.startApp(mService).get();
	}

	@After
	public void close() throws Exception {
		if (mServer != null)
			mServer.close();
		// Only the listener and the service are closed here. The activity is not paused or
		// destroyed.
		mService.onDestroy();
	}

	@Test
	public void thePhoneGalleryFiltersOpensAReviewStepsOverFoldersAndShares() throws Exception {
		// a.jpg is 320 wide with Model A in its EXIF, and b.jpg is 256 wide with none. c.NEF holds
		// 64 by 48 TIFF data under a raw name, and trip is a subfolder.
		writeJpeg(new File(mFolder, "a.jpg"), 320, "Model A");
		writeJpeg(new File(mFolder, "b.jpg"), 256, null);
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "tiff", new File(mFolder, "c.NEF"));
		new File(mFolder, "trip").mkdir();
		click(R.id.btn_connection_image_viewer);
		awaitNames("..", "a.jpg", "b.jpg", "c.NEF", "trip");
		// Each filter replaces the other rather than adding to it: after img_raw then img_jpg,
		// only the JPEGs remain. The folder and '..' stay under both filters.
		click(R.id.img_raw);
		awaitNames("..", "c.NEF", "trip");
		click(R.id.img_jpg);
		awaitNames("..", "a.jpg", "b.jpg", "trip");

		clickItem("a.jpg");
		// Each file has its own width, so a width of 320 means a.jpg is under review. The gallery
		// is hidden while it is shown.
		await("a.jpg in review", () -> shownWidth() == 320);
		assertEquals(View.GONE, mActivity.findViewById(R.id.img_gallery_layout).getVisibility());
		ImageView histogram = (ImageView) mActivity.findViewById(R.id.histogram_view);
		// Three clicks cycle through luminance, colour and hidden. The red and blue test image
		// gives colour pixels only in the colour histogram.
		click(R.id.img_histogram);
		await("the luminance histogram", () -> histogram.getDrawable() != null);
		assertFalse(hasColour(histogram));
		click(R.id.img_histogram);
		await("the colour histogram", () -> hasColour(histogram));
		click(R.id.img_histogram);
		assertEquals(View.GONE, histogram.getVisibility());
		click(R.id.img_exif);
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.img_exifList).getVisibility());
		// exif() formats each entry as tag=value, so the Model tag written by writeJpeg shows as
		// Model=Model A.
		assertTrue(exif().contains("Model=Model A"));

		click(R.id.img_next_image);
		await("b.jpg", () -> shownWidth() == 256);
		// The widths go 320, 256 and back to 320. Next skips the '..' and trip entries and wraps
		// around to the first image.
		click(R.id.img_next_image);
		await("a.jpg again, past the folders", () -> shownWidth() == 320);

		// The share goes through a chooser: the send intent is the EXTRA_INTENT of the started
		// activity, and it must carry a.jpg's exact bytes.
		click(R.id.img_share);
		Intent send = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(Files.readAllBytes(new File(mFolder, "a.jpg").toPath()), shared(send));
	}

	@Test
	public void aRawIsSharedAsAJpgCopyLeavingTheCamerasJpgAndNotAtAllWhenTheCopyCannotBeWritten() throws Exception {
		// c.NEF has the camera's c.jpg beside it, and d.NEF has no JPEG. A folder named d.jpg in
		// the cache directory stops d's copy from being written.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "tiff", new File(mFolder, "c.NEF"));
		writeJpeg(new File(mFolder, "c.jpg"), 320, null);
		byte[] cameraJpg = Files.readAllBytes(new File(mFolder, "c.jpg").toPath());
		ImageIO.write(new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB), "tiff", new File(mFolder, "d.NEF"));
		new File(mActivity.getCacheDir(), "d.jpg").mkdir();
		click(R.id.btn_connection_image_viewer);
		awaitNames("..", "c.NEF", "c.jpg", "d.NEF");
		click(R.id.img_raw);
		awaitNames("..", "c.NEF", "d.NEF");
		clickItem("c.NEF");
		await("c.NEF in review", () -> shownWidth() == 64);
		click(R.id.img_share);
		byte[] shared = shared(shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT));
		// Sharing c.NEF writes a c.jpg converted from the raw file into the cache directory, 64
		// wide, and shares that copy. The c.jpg in the saving folder keeps its bytes.
		assertArrayEquals(Files.readAllBytes(new File(mActivity.getCacheDir(), "c.jpg").toPath()), shared);
		assertEquals(64, ImageIO.read(new ByteArrayInputStream(shared)).getWidth());
		assertArrayEquals(cameraJpg, Files.readAllBytes(new File(mFolder, "c.jpg").toPath()));

		click(R.id.img_next_image);
		await("d.NEF in review", () -> shownWidth() == 80);
		click(R.id.img_share);
		// Where the copy cannot be written, no activity is started at all.
		assertNull(shadowOf(mActivity).getNextStartedActivity());
	}

	@Test
	public void theCameraGalleryLoadsCardOneAndDownloadsTheSelectedImagesWithTheirPosition() throws Exception {
		// The permission, the GPS preference and a fix at 46.0569, 14.5058 are all set up before
		// the camera gallery opens.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("pref_key_gps_enabled", true).commit();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(46.0569);
		location.setLongitude(14.5058);
		location.setAccuracy(5);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		List<String> names = openCameraGallery();
		assertTrue(((CheckableImageView) mActivity.findViewById(R.id.card_slot_1)).isChecked());

		// A long click starts the selection with item 0, and a plain click adds item 2. Item 1 is
		// left out.
		longClickItem(names.get(0));
		clickItem(names.get(2));
		click(R.id.download_img);
		// The downloads are finished when the progress layout is GONE.
		await("the downloads", () -> mActivity.findViewById(R.id.img_review_progress_layout).getVisibility() == View.GONE);
		for (String name : names) {
			File file = new File(mFolder, name);
			// Every selected file must exist and item 1 must not. The file name is the assertion
			// message.
			assertEquals(name, !name.equals(names.get(1)), file.exists());
			// Only .JPG downloads are checked for position, to within 1e-4 of the simulated fix.
			if (file.exists() && name.endsWith(".JPG")) {
				float[] latLong = new float[2];
				assertTrue(new ExifInterface(file.getAbsolutePath()).getLatLong(latLong));
				assertEquals(46.0569, latLong[0], 1e-4);
				assertEquals(14.5058, latLong[1], 1e-4);
			}
		}
		// After the download, no item stays selected.
		for (ImageObjectHelper item : adapter().items())
			assertFalse(item.isChecked);
	}

	@Test
	public void anExternalViewerOpensForEachImageTapped() throws Exception {
		writeJpeg(new File(mFolder, "a.jpg"), 320, null);
		writeJpeg(new File(mFolder, "b.jpg"), 256, null);
		// With the internal viewer off, each tap starts an activity whose data is a Uri for that
		// file.
		PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putBoolean("pref_key_general_internal_viewer", false).commit();
		click(R.id.btn_connection_image_viewer);
		awaitNames("..", "a.jpg", "b.jpg");
		for (String name : new String[] {"a.jpg", "b.jpg"}) {
			clickItem(name);
			Intent view = shadowOf(mActivity).getNextStartedActivity();
			assertEquals(Uri.fromFile(new File(mFolder, name)), view.getData());
			// the user comes back from the viewer
			shadowOf(mActivity).receiveResult(view, Activity.RESULT_CANCELED, null);
		}
	}

	@Test
	public void downloadsGoOnWhenTheViewerIsLeft() throws Exception {
		List<String> names = openCameraGallery();
		// Selects every object: a long click on the first, then a plain click on each of the rest.
		longClickItem(names.get(0));
		for (String name : names.subList(1, names.size()))
			clickItem(name);
		// the downloads wait for the camera until the user has left the viewer
		synchronized (mService.getPtpDevice().getCommunicator()) {
			click(R.id.download_img);
			mActivity.onBackPressed();
			ShadowLooper.idleMainLooper();
		}
		// Every name must still reach the folder after the viewer has been closed.
		await("the downloads", () -> names.stream().allMatch(name -> new File(mFolder, name).exists()));
	}

	@Test
	public void theCameraGalleryShowsAnImageAndDeletesTheSelectedOnes() throws Exception {
		List<String> names = openCameraGallery();
		clickItem(names.get(0));
		// A plain click with nothing selected opens the picture, 640 wide, and saves it to the
		// folder on the way.
		await("the camera's picture", () -> shownWidth() == 640);
		assertTrue(new File(mFolder, names.get(0)).isFile());
		// Back closes the review and shows the gallery again.
		mActivity.onBackPressed();
		assertEquals(View.VISIBLE, mActivity.findViewById(R.id.img_gallery_layout).getVisibility());

		longClickItem(names.get(0));
		clickItem(names.get(1));
		click(R.id.delete_selected);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		await("the deletes", () -> mCamera.getObjectCount() == 1);
		assertEquals(Arrays.asList(names.get(2)), mCamera.getObjectNames());
		// The list is awaited without '..', because the camera's listing has no parent entry.
		awaitNames(names.get(2));
	}

	@Test
	public void aNewPictureHiddenByTheFilterLeavesRotationFree() throws Exception {
		openCameraGallery();
		// With the raw filter on, the new capture adds a picture the filter hides. After the
		// reload, the requested orientation must be back to SCREEN_ORIENTATION_SENSOR.
		click(R.id.img_raw);
		mService.getPtpDevice().initiateCaptureCmd();
		await("the picture", () -> mEvents.has(PtpDeviceEvent.ObjectAdded));
		await("the reloaded list", () -> mActivity.findViewById(R.id.img_review_progress_layout).getVisibility() == View.GONE);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, mActivity.getRequestedOrientation());
	}

	/** Connects the stand-in Nikon, opens the viewer from the camera screen and loads the card's infos. */
	private List<String> openCameraGallery() throws Exception {
		// A new camera and listener are built per call. The returned names come from the camera in
		// its own order, which the tests index into to choose items.
		mCamera = new StandInNikon();
		mServer = new StandInPtpIp(mCamera, 15740);
		TestSupport.connectPtpIp(mService, mEvents);
		await("the camera screen", () -> mActivity.findViewById(R.id.nikon_old_image_gallery) != null);
		click(R.id.nikon_old_image_gallery);
		await("the image viewer", () -> mActivity.findViewById(R.id.camera_images) != null);
		click(R.id.camera_images);
		click(R.id.load_object_info);
		List<String> names = mCamera.getObjectNames();
		awaitNames(names.toArray(new String[0]));
		return names;
	}

	private static void writeJpeg(File file, int width, String model) throws Exception {
		// The height is three quarters of the width, so 320 gives 240. The left half is red and
		// the right half blue, which gives the histograms colour.
		BufferedImage image = new BufferedImage(width, width * 3 / 4, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < image.getHeight(); y++)
				image.setRGB(x, y, x < width / 2 ? Color.RED.getRGB() : Color.BLUE.getRGB());
		}
		ImageIO.write(image, "jpg", file);
		// The model is added after ImageIO has written the file, by saving the EXIF in place.
		if (model != null) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_MODEL, model);
			exif.saveAttributes();
		}
	}

	private void click(int id) {
		// Waits until the view exists and is enabled, so a button disabled during a load is not
		// clicked too early.
		await("view " + id, () -> mActivity.findViewById(id) != null && mActivity.findViewById(id).isEnabled());
		mActivity.findViewById(id).performClick();
	}

	private ImageGalleryAdapter adapter() {
		return (ImageGalleryAdapter) ((GridView) mActivity.findViewById(R.id.img_gallery_grid)).getAdapter();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		for (ImageObjectHelper item : adapter().items())
			names.add(item.objectInfo != null ? item.objectInfo.filename : item.file.getName());
		return names;
	}

	/** Waits for the gallery to list these names, ".." (when given) first. */
	private void awaitNames(String... expected) {
		await("the gallery " + Arrays.toString(expected), () -> {
			// While there is no grid, or the progress layout is visible, a load is still running,
			// so the check fails and await checks again.
			if (mActivity.findViewById(R.id.img_gallery_grid) == null || mActivity.findViewById(R.id.img_review_progress_layout).getVisibility() == View.VISIBLE)
				return false;
			List<String> names = names();
			List<String> sorted = new ArrayList<String>(names);
			sorted.sort(null);
			// The names are sorted in String order, so callers must pass expected already sorted.
			// '.' sorts before letters and digits, so an expected '..' comes first, and then the
			// unsorted list must also start with '..'.
			return sorted.equals(Arrays.asList(expected)) && (!expected[0].equals("..") || names.get(0).equals(".."));
		});
	}

	private void clickItem(String name) {
		GridView grid = (GridView) mActivity.findViewById(R.id.img_gallery_grid);
		// indexOf gives -1 for a name not listed, and that -1 is passed on unchanged. The view is
		// null, and the position is also given as the id.
		int position = names().indexOf(name);
		grid.performItemClick(null, position, position);
	}

	private void longClickItem(String name) {
		GridView grid = (GridView) mActivity.findViewById(R.id.img_gallery_grid);
		int position = names().indexOf(name);
		// Calls the grid's long-click listener directly, with a null view.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
	}

	private int shownWidth() {
		Mat mat = ((GlImageViewer) ((ViewGroup) mActivity.findViewById(R.id.gl2_view_layout)).getChildAt(0)).getMat();
		// Returns 0 when there is no Mat or the layout is hidden, so a wait on a width keeps
		// failing while the review is closed.
		return mat != null && mActivity.findViewById(R.id.gl2_view_layout).getVisibility() == View.VISIBLE ? mat.cols() : 0;
	}

	private static boolean hasColour(ImageView view) {
		Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
		for (int x = 0; x < bitmap.getWidth(); x++) {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int p = bitmap.getPixel(x, y);
				// Any fully opaque pixel other than white counts. For example, 0xffff0000 counts,
				// but 0xffffffff and any transparent pixel do not.
				if ((p >>> 24) == 0xff && p != 0xffffffff)
					return true;
			}
		}
		return false;
	}

	/** The picture a send intent carries. */
	private byte[] shared(Intent send) throws Exception {
		// Fails first if the intent is not ACTION_SEND, then reads the EXTRA_STREAM Uri through
		// the activity's ContentResolver.
		assertEquals(Intent.ACTION_SEND, send.getAction());
		InputStream in = mActivity.getContentResolver().openInputStream((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM));
		byte[] data = in.readAllBytes();
		in.close();
		return data;
	}

	private List<String> exif() {
		ListAdapter adapter = ((ListView) mActivity.findViewById(R.id.img_exifList)).getAdapter();
		List<String> entries = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ExifDataHelper entry = (ExifDataHelper) adapter.getItem(i);
			entries.add(entry.getTagName() + "=" + entry.getValue());
		}
		return entries;
	}
}
