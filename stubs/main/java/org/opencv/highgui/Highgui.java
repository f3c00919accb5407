/*
 * Stand-in for the OpenCV 2.4 Highgui image codecs the app calls, handing on to the served
 * package's Imgcodecs.
 */
package org.opencv.highgui;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class Highgui {
	public static final int CV_LOAD_IMAGE_COLOR = Imgcodecs.IMREAD_COLOR;

	static {
		OpenCVLoader.initDebug();
	}

	public static boolean imwrite(String filename, Mat img) {
		return Imgcodecs.imwrite(filename, img);
	}

	public static Mat imdecode(Mat buf, int flags) {
		return Imgcodecs.imdecode(buf, flags);
	}

	public static Mat imread(String filename) {
		return Imgcodecs.imread(filename);
	}
}
