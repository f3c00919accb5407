package com.telnonex.dashboard.lib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.telnonex.dashboard.lib.ptp.PtpBuffer;
import com.telnonex.dashboard.lib.ptp.PtpObjectInfo;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * One picture in the gallery or in a download: the camera object, its file on the phone and its
 * thumbnail, kept as <folder>/.dslrthumbs/<file name>.jpg. galleryItemType 1 is a picture being
 * fetched from the camera (with a progress), 0 a gallery entry.
 */
public class ImageObjectHelper {
	private static final String TAG = "ImageObjectHelper";
	private static final int THUMB_SIZE = 160;
	private static final int HISTOGRAM_HEIGHT = 100;
	private static final String[] RAW_EXTENSIONS = { "nef", "nrw", "cr2", "cr3", "crw", "dng" };
	private static final String[] MOVIE_EXTENSIONS = { "mov", "mp4", "avi" };

	static {
		OpenCVLoader.initDebug();
	}

	public int galleryItemType = 0;
	public PtpObjectInfo objectInfo = null;
	public File file = null;
	public int progress = 0;
	public boolean isChecked = false;

	public ImageObjectHelper() {
		this(null);
	}

	public ImageObjectHelper(PtpObjectInfo info) {
		objectInfo = info;
	}

	/** The thumbnail of the file; a camera object not yet downloaded has its thumbnail as file. */
	public File getThumbFile() {
		if (".dslrthumbs".equals(file.getParentFile().getName()))
			return file;
		return new File(new File(file.getParentFile(), ".dslrthumbs"), file.getName() + ".jpg");
	}

	private FileOutputStream openThumbFile() throws IOException {
		File thumb = getThumbFile();
		if (!thumb.getParentFile().exists() && !thumb.getParentFile().mkdirs())
			throw new IOException("Cannot create " + thumb.getParent());
		return new FileOutputStream(thumb);
	}

	/** Writes the camera's thumbnail (a GetThumb data container, JPEG after the header). */
	public void saveThumb(PtpBuffer data, boolean doSave) {
		if (!doSave || data == null || data.length() <= 12)
			return;
		try {
			FileOutputStream out = openThumbFile();
			out.write(data.data(), 12, data.length() - 12);
			out.close();
		} catch (IOException e) {
			Log.w(TAG, "Cannot save thumb: " + e.getMessage());
		}
	}

	/** Makes the thumbnail of a picture on the phone. */
	public void createThumb() {
		if (file == null || !file.isFile())
			return;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		options.inSampleSize = 1;
		while (options.outWidth / (options.inSampleSize * 2) >= THUMB_SIZE && options.outHeight / (options.inSampleSize * 2) >= THUMB_SIZE)
			options.inSampleSize *= 2;
		options.inJustDecodeBounds = false;
		Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bmp == null) {
			Log.d(TAG, "No thumb for " + file.getName());
			return;
		}
		try {
			FileOutputStream out = openThumbFile();
			bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
		} catch (IOException e) {
			Log.w(TAG, "Cannot save thumb: " + e.getMessage());
		}
		bmp.recycle();
	}

	public boolean deleteImage() {
		getThumbFile().delete();
		return file.delete();
	}

	public static boolean isImageReviewNeeded(PtpDeviceBase device, PtpObjectInfo info) {
		if (info.isJpg())
			return device.getPreferences().getShootingReviewImage();
		return isRawImage(info.filename) && device.getPreferences().getShootingReviewRawImage();
	}

	/** The picture as a BGR Mat, or null when it cannot be read. */
	public static Mat loadImageToMat(String path) {
		Mat mat = Imgcodecs.imread(path);
		if (mat.empty()) {
			Log.d(TAG, "Cannot read " + path);
			return null;
		}
		return mat;
	}

	private static boolean hasExtension(String name, String[] extensions) {
		String lower = name.toLowerCase();
		for (String ext : extensions) {
			if (lower.endsWith("." + ext))
				return true;
		}
		return false;
	}

	public static boolean isRawImage(String name) {
		return name != null && hasExtension(name, RAW_EXTENSIONS);
	}

	public static boolean isMovie(String name) {
		return name != null && hasExtension(name, MOVIE_EXTENSIONS);
	}

	private static float[] calcHistogram(Mat image, int channel) {
		Mat hist = new Mat();
		Imgproc.calcHist(Arrays.asList(image), new MatOfInt(channel), new Mat(), hist, new MatOfInt(256), new MatOfFloat(0f, 256f));
		float[] values = new float[256];
		hist.get(0, 0, values);
		return values;
	}

	/**
	 * A 256 x 100 picture of the image's histogram (a BGR or BGRA Mat): mode 1 the luminance in
	 * white, mode 2 the red, green and blue channels over each other. Null for other modes.
	 */
	public static Bitmap getImageHistogram(Mat image, int mode) {
		if (image == null || (mode != 1 && mode != 2))
			return null;
		float[][] hists;
		int[] colors;
		if (mode == 1 || image.channels() == 1) {
			Mat gray = image;
			if (image.channels() > 1) {
				gray = new Mat();
				Imgproc.cvtColor(image, gray, image.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
			}
			hists = new float[][] { calcHistogram(gray, 0) };
			colors = new int[] { 0xffffff };
		} else {
			hists = new float[][] { calcHistogram(image, 2), calcHistogram(image, 1), calcHistogram(image, 0) };
			colors = new int[] { 0xff0000, 0x00ff00, 0x0000ff };
		}
		float max = 1;
		for (float[] hist : hists) {
			for (float v : hist)
				max = Math.max(max, v);
		}
		int[] pixels = new int[256 * HISTOGRAM_HEIGHT];
		Arrays.fill(pixels, 0x80000000);
		for (int c = 0; c < hists.length; c++) {
			for (int x = 0; x < 256; x++) {
				int h = Math.round(hists[c][x] / max * HISTOGRAM_HEIGHT);
				for (int y = HISTOGRAM_HEIGHT - h; y < HISTOGRAM_HEIGHT; y++)
					pixels[y * 256 + x] |= 0xff000000 | colors[c];
			}
		}
		return Bitmap.createBitmap(pixels, 256, HISTOGRAM_HEIGHT, Bitmap.Config.ARGB_8888);
	}
}
