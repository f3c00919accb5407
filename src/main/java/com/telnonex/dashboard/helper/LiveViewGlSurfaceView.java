/*
 * Shows a camera's live view through OpenGL ES 2. onResume starts a thread that polls the device
 * for a live view frame. The thread decodes the frame's JPEG with OpenCV, applies the filter,
 * histogram, focus peaking and grid chosen in the preferences, converts it to RGBA and hands it to
 * the renderer. On the GL thread the renderer uploads the newest frame as a texture and draws it
 * fitted to the view. onPause ends the loop by clearing the thread field, and a short tap sends
 * the touch position and view size to the device to move the AF area. initRenderer has to be
 * called before the view is resumed or touched, since both use the device and renderer it sets.
 */
package com.telnonex.dashboard.helper;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.telnonex.dashboard.lib.helper.PreferencesHelper;
import com.telnonex.dashboard.lib.ptp.command.PtpCommand;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;

import org.opencv.android.OpenCVLoader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The live view: while resumed a thread fetches the camera's frames, decodes and filters them
 * (nextFrame / processFrame, plain methods) and the GL renderer only draws the result as a
 * texture. A tap moves the camera's AF area.
 */
public class LiveViewGlSurfaceView extends GLSurfaceView {
	private static final String TAG = "LiveViewGlSurfaceView";

	/**
	 * Compared with the preference's histogram mode; any value other than OFF and RGB draws three
	 * separate bands.
	 */
	public static final int HISTOGRAM_OFF = 0;
	public static final int HISTOGRAM_SEPARATE = 1;
	public static final int HISTOGRAM_RGB = 2;

	/**
	 * Compared with the preference's filter; NORMAL and unknown values match no case and leave the
	 * frame as decoded.
	 */
	public static final int FILTER_NORMAL = 0;
	public static final int FILTER_GRAY = 1;
	public static final int FILTER_EDGE = 2;
	public static final int FILTER_SOBEL = 3;
	public static final int FILTER_CONTOUR = 4;
	public static final int FILTER_LAPLACIAN = 5;
	public static final int FILTER_SEPIA = 6;
	public static final int FILTER_INVERT = 7;
	public static final int FILTER_FAST = 8;

	/**
	 * Height in pixels of one histogram graph.
	 */
	private static final int HISTOGRAM_HEIGHT = 48;
	private static final Mat SEPIA_KERNEL;

	static {
		// Loads OpenCV's native library, which the Mat below and all later OpenCV calls need.
		OpenCVLoader.initDebug();
		// BGR rows from the RGB sepia matrix
		SEPIA_KERNEL = new Mat(3, 3, CvType.CV_32F);
		// Row r yields output channel r from the input's B, G and R, so the last row produces red;
		// sums above 1 saturate in 8-bit pixels.
		SEPIA_KERNEL.put(0, 0, 0.131, 0.534, 0.272, 0.168, 0.686, 0.349, 0.189, 0.769, 0.393);
	}

	private PtpDeviceBase mPtpDevice;
	private LiveViewRenderer mRenderer;
	/**
	 * Volatile so the frame thread sees onPause clear it; each loop runs only while the field
	 * still holds its own thread.
	 */
	private volatile Thread mFrameThread = null;
	/**
	 * Largest finger travel, in pixels, for which a touch still counts as a tap.
	 */
	private final int mTouchSlop;
	private float mDownX, mDownY;

	public LiveViewGlSurfaceView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// The shaders need an ES 2 context, and this has to be set before setRenderer.
		setEGLContextClientVersion(2);
	}

	public void initRenderer(PtpDeviceBase ptpDevice) {
		mPtpDevice = ptpDevice;
		mRenderer = new LiveViewRenderer();
		setRenderer(mRenderer);
		// Drawing happens only when the frame thread calls requestRender after handing over a
		// frame.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "Live view display started");
		mFrameThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// A later onResume replaces the field, so an older loop also stops at its next
				// check.
				while (mFrameThread == Thread.currentThread()) {
					Mat frame = nextFrame();
					if (frame != null) {
						mRenderer.setFrame(frame);
						requestRender();
					}
					// Polls about every 20 ms while frames arrive and backs off to 250 ms when
					// none come.
					SystemClock.sleep(frame != null ? 20 : 250);
				}
			}
		}, TAG);
		mFrameThread.start();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "Live view display stopped");
		// The thread is not joined, so the loop may finish its current iteration and pass one more
		// frame to the renderer.
		mFrameThread = null;
		super.onPause();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = event.getX();
			mDownY = event.getY();
			return true;
		case MotionEvent.ACTION_UP:
			// Only an up within the slop of the down point on both axes counts as a tap; drags
			// send nothing.
			if (Math.abs(event.getX() - mDownX) <= mTouchSlop && Math.abs(event.getY() - mDownY) <= mTouchSlop)
				mPtpDevice.changeLiveViewFocusCmd(event.getX(), event.getY(), getWidth(), getHeight());
			return true;
		}
		// Other actions, such as move and cancel, get the default handling.
		return super.onTouchEvent(event);
	}

	/** Fetches a frame from the camera and processes it; null when there is none. */
	public Mat nextFrame() {
		PtpCommand cmd = mPtpDevice.GetLiveViewCommand();
		// No command or bad data means no frame, and the loop waits longer.
		if (cmd == null || !cmd.isDataOk())
			return null;
		return processFrame(cmd.incomingData().data());
	}

	/**
	 * Decodes the JPEG in a live view container (it starts at the FF D8 marker after the 12 byte
	 * header) and applies the live view settings; an RGBA Mat, or null without a picture.
	 */
	public Mat processFrame(byte[] data) {
		// The search starts after the 12 byte header and moves byte by byte until FF D8 FF; if the
		// marker begins at 20, bytes 20 to the end are decoded.
		int start = 12;
		while (start + 2 < data.length && !((data[start] & 0xff) == 0xff && (data[start + 1] & 0xff) == 0xd8 && (data[start + 2] & 0xff) == 0xff))
			start++;
		// Data without the marker, including any of 14 bytes or fewer, gives no frame.
		if (start + 2 >= data.length)
			return null;
		// imdecode returns a 3-channel BGR Mat, which is empty when the bytes are not a decodable
		// picture.
		Mat frame = Imgcodecs.imdecode(new MatOfByte(Arrays.copyOfRange(data, start, data.length)), Imgcodecs.IMREAD_COLOR);
		if (frame.empty())
			return null;
		applySettings(frame, mPtpDevice.getPreferences());
		// RGBA comes last because every setting works on BGR and the renderer uploads 4 bytes per
		// pixel.
		Imgproc.cvtColor(frame, frame, Imgproc.COLOR_BGR2RGBA);
		return frame;
	}

	private static void applySettings(Mat frame, PreferencesHelper prefs) {
		Mat gray = new Mat();
		Imgproc.cvtColor(frame, gray, Imgproc.COLOR_BGR2GRAY);
		Mat result = new Mat();
		// Each filter writes back into frame as 3-channel BGR so the later steps see one layout;
		// FAST halves the size with nearest neighbour, turning 640x424 into 320x212.
		switch (prefs.getLiveViewFilter()) {
		case FILTER_GRAY:
			Imgproc.cvtColor(gray, frame, Imgproc.COLOR_GRAY2BGR);
			break;
		case FILTER_EDGE:
			Imgproc.Canny(gray, result, 50, 150);
			Imgproc.cvtColor(result, frame, Imgproc.COLOR_GRAY2BGR);
			break;
		case FILTER_SOBEL:
			Mat dx = new Mat();
			Mat dy = new Mat();
			// Gradients are taken in 16-bit signed so negative slopes are kept; convertScaleAbs
			// turns them into 8-bit magnitudes, and the two directions are averaged.
			Imgproc.Sobel(gray, dx, CvType.CV_16S, 1, 0);
			Imgproc.Sobel(gray, dy, CvType.CV_16S, 0, 1);
			Core.convertScaleAbs(dx, dx);
			Core.convertScaleAbs(dy, dy);
			Core.addWeighted(dx, 0.5, dy, 0.5, 0, result);
			Imgproc.cvtColor(result, frame, Imgproc.COLOR_GRAY2BGR);
			break;
		case FILTER_CONTOUR:
			Imgproc.Canny(gray, result, 50, 150);
			List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
			Imgproc.findContours(result, contours, new Mat(), Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE);
			// The contours of the Canny edges are drawn in green over the colour frame, which is
			// otherwise unchanged.
			Imgproc.drawContours(frame, contours, -1, new Scalar(0, 255, 0));
			break;
		case FILTER_LAPLACIAN:
			Imgproc.Laplacian(gray, result, CvType.CV_16S);
			Core.convertScaleAbs(result, result);
			Imgproc.cvtColor(result, frame, Imgproc.COLOR_GRAY2BGR);
			break;
		case FILTER_SEPIA:
			Core.transform(frame, frame, SEPIA_KERNEL);
			break;
		case FILTER_INVERT:
			Core.bitwise_not(frame, frame);
			break;
		case FILTER_FAST:
			Imgproc.resize(frame, frame, new Size(), 0.5, 0.5, Imgproc.INTER_NEAREST);
			break;
		}
		int histogramMode = prefs.getLiveViewHistogram();
		// The histogram is taken after the filter but before peaking and the grid, so those
		// overlays don't count in it.
		Mat histogram = histogramMode != HISTOGRAM_OFF ? histogramImage(frame, histogramMode) : null;
		if (prefs.getLiveViewFocusPeaking()) {
			Imgproc.cvtColor(frame, gray, Imgproc.COLOR_BGR2GRAY);
			// Focus peaking finds edges of the filtered frame with thresholds 100 and 200 and
			// paints those pixels red in BGR.
			Imgproc.Canny(gray, result, 100, 200);
			frame.setTo(new Scalar(0, 0, 255), result);
		}
		if (prefs.getLiveViewGrid()) {
			int w = frame.cols();
			int h = frame.rows();
			for (int i = 1; i < 3; i++) {
				// Two vertical and two horizontal lines at the thirds; w = 640 puts them at x =
				// 213 and 426.
				Imgproc.line(frame, new Point(w * i / 3, 0), new Point(w * i / 3, h), new Scalar(255, 255, 255));
				Imgproc.line(frame, new Point(0, h * i / 3), new Point(w, h * i / 3), new Scalar(255, 255, 255));
			}
		}
		if (histogram != null) {
			// The histogram may cover at most half the frame each way; 256x144 over 320x212 gives
			// min(160/256, 106/144) = 0.625, so 160x90.
			double scale = Math.min(1.0, Math.min(frame.cols() / 2.0 / histogram.cols(), frame.rows() / 2.0 / histogram.rows()));
			if (scale < 1.0)
				Imgproc.resize(histogram, histogram, new Size(), scale, scale, Imgproc.INTER_AREA);
			// corner is a view of the frame's bottom left, so the blend of the half-dimmed picture
			// and the full histogram lands in the frame.
			Mat corner = frame.submat(frame.rows() - histogram.rows(), frame.rows(), 0, histogram.cols());
			Core.addWeighted(corner, 0.5, histogram, 1.0, 0, corner);
		}
	}

	/** 256 wide: the B, G and R histograms one above the other (separate) or added in one graph (rgb). */
	private static Mat histogramImage(Mat frame, int mode) {
		// RGB mode has one 48 row graph and separate mode has three stacked 48 row bands, all 256
		// columns wide.
		Mat image = Mat.zeros(mode == HISTOGRAM_RGB ? HISTOGRAM_HEIGHT : 3 * HISTOGRAM_HEIGHT, 256, CvType.CV_8UC3);
		for (int c = 0; c < 3; c++) {
			Mat hist = new Mat();
			// Counts channel c of the BGR frame in 256 bins covering 0 to 255.
			Imgproc.calcHist(Arrays.asList(frame), new MatOfInt(c), new Mat(), hist, new MatOfInt(256), new MatOfFloat(0f, 256f));
			// NORM_INF scales the tallest bin to 47, the graph's top row.
			Core.normalize(hist, hist, HISTOGRAM_HEIGHT - 1, 0, Core.NORM_INF);
			// In separate mode the graph is a view of its band, so drawing lands straight in
			// image; in RGB mode each channel gets its own graph, which is added with saturation
			// so overlapping bars mix.
			Mat graph = mode == HISTOGRAM_RGB ? Mat.zeros(HISTOGRAM_HEIGHT, 256, CvType.CV_8UC3)
					: image.submat(c * HISTOGRAM_HEIGHT, (c + 1) * HISTOGRAM_HEIGHT, 0, 256);
			// Channel 0 is blue, 1 green and 2 red, in BGR order.
			Scalar colour = new Scalar(c == 0 ? 255 : 0, c == 1 ? 255 : 0, c == 2 ? 255 : 0);
			for (int x = 0; x < 256; x++) {
				int h = (int) hist.get(x, 0)[0];
				// Each non-empty bin is drawn as a column up from the bottom row, as tall as its
				// scaled count.
				if (h > 0)
					Imgproc.line(graph, new Point(x, HISTOGRAM_HEIGHT - 1), new Point(x, HISTOGRAM_HEIGHT - 1 - h), colour);
			}
			if (mode == HISTOGRAM_RGB)
				Core.add(image, graph, image);
		}
		return image;
	}

	/** Half width and height of the picture in GL units: the whole view, or fitted keeping its aspect ratio. */
	static float[] fitScale(int frameWidth, int frameHeight, int viewWidth, int viewHeight, boolean keepAspectRatio) {
		// Without keeping the aspect ratio the quad fills the view.
		if (!keepAspectRatio)
			return new float[] { 1f, 1f };
		float aspect = (float) frameWidth / frameHeight;
		// For a 640x480 frame in a 1000x1000 view, 1000 * 1.333 > 1000, so the result is {1,
		// 0.75}: full width, three quarters height.
		if (viewHeight * aspect > viewWidth)
			return new float[] { 1f, viewWidth / aspect / viewHeight };
		return new float[] { viewHeight * aspect / viewWidth, 1f };
	}

	private class LiveViewRenderer implements GLSurfaceView.Renderer {
		/**
		 * Scales the unit quad by uScale and passes the texture coordinates on unchanged.
		 */
		private static final String VERTEX_SHADER = "attribute vec2 aPos; attribute vec2 aTex; uniform vec2 uScale; varying vec2 vTex;"
				+ "void main() { gl_Position = vec4(aPos * uScale, 0.0, 1.0); vTex = aTex; }";
		private static final String FRAGMENT_SHADER = "precision mediump float; uniform sampler2D uTex; varying vec2 vTex;"
				+ "void main() { gl_FragColor = texture2D(uTex, vTex); }";

		/**
		 * Four x, y, s, t vertices for a triangle strip; t is 0 at the top, where texture row 0
		 * holds the Mat's first row, so the picture is upright.
		 */
		private final FloatBuffer mQuad = floatBuffer(new float[] { -1, -1, 0, 1, 1, -1, 1, 1, -1, 1, 0, 0, 1, 1, 1, 0 });
		/**
		 * The newest frame not yet drawn, guarded by the renderer's lock; the renderer owns it
		 * once set.
		 */
		private Mat mFrame = null;
		private ByteBuffer mPixels = null;
		private int mProgram, mTexture;
		private int mFrameWidth = 0, mFrameHeight = 0;
		private int mViewWidth, mViewHeight;

		/**
		 * Called on the frame thread; an undrawn frame is released and replaced, so only the
		 * newest is kept.
		 */
		synchronized void setFrame(Mat frame) {
			if (mFrame != null)
				mFrame.release();
			mFrame = frame;
		}

		/**
		 * Called on the GL thread, which then owns and releases the frame.
		 */
		private synchronized Mat takeFrame() {
			Mat frame = mFrame;
			mFrame = null;
			return frame;
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			mProgram = GLES20.glCreateProgram();
			GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
			GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
			GLES20.glLinkProgram(mProgram);
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			mTexture = textures[0];
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			// A new surface's texture has no contents, so nothing is drawn until the next frame is
			// uploaded.
			mFrameWidth = 0;
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			GLES20.glViewport(0, 0, width, height);
			mViewWidth = width;
			mViewHeight = height;
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			Mat frame = takeFrame();
			if (frame != null) {
				mFrameWidth = frame.cols();
				mFrameHeight = frame.rows();
				// Four bytes per RGBA pixel; the direct buffer is kept while frames keep the same
				// size.
				int size = mFrameWidth * mFrameHeight * 4;
				if (mPixels == null || mPixels.capacity() != size)
					mPixels = ByteBuffer.allocateDirect(size);
				byte[] bytes = new byte[size];
				// The pixels are copied through a Java array into the direct buffer, and the Mat
				// is released once copied.
				frame.get(0, 0, bytes);
				frame.release();
				mPixels.clear();
				// Position 0 makes GL read the buffer from the start.
				mPixels.put(bytes).position(0);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
				// The texture is specified anew with each frame's size; clamp-to-edge and linear
				// filtering without mipmaps let ES 2 use sizes that are not powers of two.
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mFrameWidth, mFrameHeight, 0, GLES20.GL_RGBA,
						GLES20.GL_UNSIGNED_BYTE, mPixels);
			}
			GLES20.glClearColor(0, 0, 0, 1);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			// Until a first frame arrives, only the black clear shows.
			if (mFrameWidth == 0)
				return;
			float[] scale = fitScale(mFrameWidth, mFrameHeight, mViewWidth, mViewHeight,
					mPtpDevice.getPreferences().getLiveViewKeepAspectRatio());
			GLES20.glUseProgram(mProgram);
			int position = GLES20.glGetAttribLocation(mProgram, "aPos");
			int texCoord = GLES20.glGetAttribLocation(mProgram, "aTex");
			mQuad.position(0);
			// The stride is 16 bytes, four floats per vertex; positions are at offset 0 and
			// texture coordinates at offset 2 floats.
			GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
			mQuad.position(2);
			GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
			GLES20.glEnableVertexAttribArray(position);
			GLES20.glEnableVertexAttribArray(texCoord);
			GLES20.glUniform2f(GLES20.glGetUniformLocation(mProgram, "uScale"), scale[0], scale[1]);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture);
			GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTex"), 0);
			// The four vertices as a triangle strip draw the whole quad.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}

		private int loadShader(int type, String source) {
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			return shader;
		}

		private FloatBuffer floatBuffer(float[] values) {
			// Native byte order is needed for GL to read the floats correctly.
			FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
			buffer.put(values).position(0);
			return buffer;
		}
	}
}
