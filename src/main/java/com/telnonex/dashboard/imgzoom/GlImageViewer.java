/*
 * setImage converts the picture to an RGBA texture Mat on the caller's thread, then stores it with
 * zoom and pan under the view's monitor and requests a render. On the next frame the renderer
 * uploads the texture when mTextureChanged is set. Zoom is a factor over the fitted size, and pan
 * is the offset of the picture centre from the view centre in view pixels. getImageRect turns both
 * into the drawn rectangle, which clamping and drawing both use. Each touch event goes to the
 * scale detector first and then to the gesture detector.
 */
package com.telnonex.dashboard.imgzoom;

import android.content.Context;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows a picture (a BGR Mat) fitted to the view: pinch zooms, a drag pans the zoomed picture, a
 * swipe asks for the next (left) or previous (right) picture and a double tap for full screen.
 * The picture, zoom, pan and gestures are plain state; only the texture drawing runs on the GL
 * thread.
 */
public class GlImageViewer extends GLSurfaceView {
	private static final String TAG = "GlImageViewer";
	/**
	 * Zoom is relative to the fitted size, so 8 means eight times the fit.
	 */
	private static final float MAX_ZOOM = 8f;
	/**
	 * This limit on the texture's longer side is applied on the caller's thread; the renderer
	 * scales down again to the GL limit it reads.
	 */
	private static final int MAX_TEXTURE_SIZE = 4096;

	public interface GlImageViewEventListener {
		void onPreviousImage();
		void onNextImage();
		void onFullscreenToggle();
	}

	/**
	 * The picture as given, used for its size by getImageRect; the texture is what gets drawn.
	 */
	private Mat mMat = null;
	/**
	 * The RGBA copy handed to the renderer, which reads it only while holding the view's monitor.
	 */
	private Mat mTexture = null;
	/**
	 * Set when mTexture or the GL context changes, and cleared by onDrawFrame when it uploads.
	 */
	private boolean mTextureChanged = false;
	private float mZoom = 1f;
	/**
	 * The offset of the picture centre from the view centre, in view pixels.
	 */
	private float mPanX = 0;
	private float mPanY = 0;
	/**
	 * Only stored here; a double tap reports to the listener and does not change it.
	 */
	private boolean mIsFullscreen = false;
	private GlImageViewEventListener mListener = null;
	private final GestureDetector mGestureDetector;
	private final ScaleGestureDetector mScaleDetector;

	public GlImageViewer(Context context) {
		super(context);
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector go on to report scrolls, flings and
				// double taps for this touch.
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (mListener != null)
					mListener.onFullscreenToggle();
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The distances are the previous minus the current position, so negated they move
				// the picture with the finger.
				if (mZoom > 1f)
					pan(-distanceX, -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// a swipe changes the picture only while it is not zoomed in
				if (mZoom == 1f && !mScaleDetector.isInProgress() && Math.abs(velocityX) > Math.abs(velocityY) && mListener != null) {
					if (velocityX < 0)
						mListener.onNextImage();
					else
						mListener.onPreviousImage();
				}
				return true;
			}
		});
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The scale factor is the change since the last scale event, so successive calls
				// multiply into mZoom.
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		// The shaders in ImageRenderer need an OpenGL ES 2 context.
		setEGLContextClientVersion(2);
		setRenderer(new ImageRenderer());
		// Frames are drawn only on requestRender, which every state change below calls.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
	}

	public void setEventListener(GlImageViewEventListener listener) {
		mListener = listener;
	}

	public boolean getIsFullscreen() {
		return mIsFullscreen;
	}

	public void setIsFullscreen(boolean value) {
		mIsFullscreen = value;
	}

	public Mat getMat() {
		return mMat;
	}

	/** Shows the picture fitted to the view; null clears the view. The Mat is kept, not copied. */
	public void setImage(Mat mat) {
		// The colour conversion and resize run before the lock is taken, so the renderer is not
		// held up by them.
		Mat texture = mat != null ? createTexture(mat) : null;
		synchronized (this) {
			mMat = mat;
			mTexture = texture;
			mTextureChanged = true;
			mZoom = 1f;
			mPanX = 0;
			mPanY = 0;
		}
		requestRender();
	}

	/** Back to the picture fitted to the view. */
	public void reset() {
		synchronized (this) {
			mZoom = 1f;
			mPanX = 0;
			mPanY = 0;
		}
		requestRender();
	}

	/** Zooms by the factor (between fitted and MAX_ZOOM) keeping the picture point at the focus in place. */
	public void zoom(float factor, float focusX, float focusY) {
		synchronized (this) {
			float zoom = Math.max(1f, Math.min(MAX_ZOOM, mZoom * factor));
			// f is the change actually applied after clamping, so at a limit it is 1 and the pan
			// is left unchanged.
			float f = zoom / mZoom;
			// getWidth() / 2f + mPanX is the picture centre. Its offset from the focus grows by f,
			// which keeps the point under the focus in place before clamping. E.g. in a view 1000
			// wide with pan 0 and focus x 700, going from zoom 1 to 2 gives pan -200. The centre
			// moves to 300, and the point that was 200 right of the old centre is now 400 right of
			// the new one, still at 700.
			mPanX += (getWidth() / 2f + mPanX - focusX) * (f - 1);
			mPanY += (getHeight() / 2f + mPanY - focusY) * (f - 1);
			mZoom = zoom;
			// At zoom 1 the fitted picture is no larger than the view, so clamping returns the pan
			// to 0.
			clampPan();
		}
		requestRender();
	}

	/** Moves the zoomed picture by view pixels, no further than its edges. */
	public void pan(float dx, float dy) {
		synchronized (this) {
			mPanX += dx;
			mPanY += dy;
			clampPan();
		}
		requestRender();
	}

	/**
	 * Callers hold the monitor, and the synchronized getImageRect re-enters it. The pan may go at
	 * most half the amount by which the picture exceeds the view. E.g. a picture drawn 1600 wide
	 * in a view 1000 wide gives maxX 300, so its edges never come inside the view. An axis where
	 * the picture is not larger than the view gets 0 and stays centred.
	 */
	private void clampPan() {
		RectF rect = getImageRect();
		if (rect == null)
			return;
		float maxX = Math.max(0, (rect.width() - getWidth()) / 2);
		float maxY = Math.max(0, (rect.height() - getHeight()) / 2);
		mPanX = Math.max(-maxX, Math.min(maxX, mPanX));
		mPanY = Math.max(-maxY, Math.min(maxY, mPanY));
	}

	/** The picture of imageWidth x imageHeight fitted into the view and centred, in view pixels. */
	public static RectF getFitRect(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
		// The smaller ratio makes the whole picture fit; e.g. view 1000 x 800 and picture 4000 x
		// 2000 give scale 0.25, a size of 1000 x 500 and top 150.
		float scale = Math.min((float) viewWidth / imageWidth, (float) viewHeight / imageHeight);
		float left = (viewWidth - imageWidth * scale) / 2;
		float top = (viewHeight - imageHeight * scale) / 2;
		return new RectF(left, top, left + imageWidth * scale, top + imageHeight * scale);
	}

	/** Where the picture is drawn, in view pixels; null without a picture or before layout. */
	public synchronized RectF getImageRect() {
		if (mMat == null || getWidth() == 0 || getHeight() == 0)
			return null;
		RectF fit = getFitRect(getWidth(), getHeight(), mMat.cols(), mMat.rows());
		// These are half sizes around the panned centre; the fit rect's own left and top are not
		// used, since its centre is the view centre.
		float w = fit.width() * mZoom / 2;
		float h = fit.height() * mZoom / 2;
		float cx = getWidth() / 2f + mPanX;
		float cy = getHeight() / 2f + mPanY;
		return new RectF(cx - w, cy - h, cx + w, cy + h);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		synchronized (this) {
			// A new size changes the fitted size and the view centre, so the pan is clamped again
			// against the new bounds.
			clampPan();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, which lets onFling ask the scale detector whether a
		// swipe is part of a pinch.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	/** The picture as RGBA pixels, scaled down to the texture size limit. */
	private static Mat createTexture(Mat image) {
		Mat rgba = new Mat();
		// COLOR_BGR2RGBA takes three channels and adds an opaque alpha, so the bytes match the
		// GL_RGBA upload.
		Imgproc.cvtColor(image, rgba, Imgproc.COLOR_BGR2RGBA);
		return fitTexture(rgba, MAX_TEXTURE_SIZE);
	}

	private static Mat fitTexture(Mat rgba, int maxSize) {
		int size = Math.max(rgba.cols(), rgba.rows());
		if (size <= maxSize)
			return rgba;
		// E.g. 6000 x 4000 with limit 4096 gives scale about 0.683 and 4096 x 2731. INTER_AREA is
		// used to shrink, and Math.max(1, ...) keeps a thin picture at least one pixel.
		double scale = (double) maxSize / size;
		Mat small = new Mat();
		Imgproc.resize(rgba, small, new Size(Math.max(1, Math.round(rgba.cols() * scale)), Math.max(1, Math.round(rgba.rows() * scale))), 0, 0, Imgproc.INTER_AREA);
		return small;
	}

	private class ImageRenderer implements GLSurfaceView.Renderer {
		private static final String VERTEX_SHADER = "attribute vec2 aPos;attribute vec2 aTex;varying vec2 vTex;"
				+ "void main(){gl_Position=vec4(aPos,0.0,1.0);vTex=aTex;}";
		private static final String FRAGMENT_SHADER = "precision mediump float;uniform sampler2D uTex;varying vec2 vTex;"
				+ "void main(){gl_FragColor=texture2D(uTex,vTex);}";
		/**
		 * Four vertices of x, y, s, t make 16 floats of 4 bytes each, in a direct, native-order
		 * buffer that GL reads outside the Java heap.
		 */
		private final FloatBuffer mVertices = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		private int mProgram = 0;
		private int mTextureId = 0;
		/**
		 * Replaced by the device's GL_MAX_TEXTURE_SIZE once a surface exists.
		 */
		private int mMaxTextureSize = MAX_TEXTURE_SIZE;

		private int loadShader(int type, String source) {
			int shader = GLES20.glCreateShader(type);
			GLES20.glShaderSource(shader, source);
			GLES20.glCompileShader(shader);
			return shader;
		}

		@Override
		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			mProgram = GLES20.glCreateProgram();
			GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
			GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
			GLES20.glLinkProgram(mProgram);
			int[] max = new int[1];
			GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, max, 0);
			mMaxTextureSize = max[0];
			// a new context has no texture: upload the picture again
			mTextureId = 0;
			// The flag is shared with the UI thread, so it is set under the view's monitor.
			synchronized (GlImageViewer.this) {
				mTextureChanged = true;
			}
		}

		@Override
		public void onSurfaceChanged(GL10 gl, int width, int height) {
			// The viewport covers the whole surface, so normalized coordinates -1..1 span the
			// view's pixels.
			GLES20.glViewport(0, 0, width, height);
		}

		/**
		 * Called from onDrawFrame on the GL thread under the view's monitor. The old texture is
		 * deleted first, so a null texture leaves none and only black is drawn.
		 */
		private void upload(Mat texture) {
			if (mTextureId != 0) {
				GLES20.glDeleteTextures(1, new int[] { mTextureId }, 0);
				mTextureId = 0;
			}
			if (texture == null)
				return;
			// Scales the texture again only when the device's limit is below the 4096 already
			// applied.
			texture = fitTexture(texture, mMaxTextureSize);
			// Four bytes per RGBA pixel; the whole Mat is copied into one array for glTexImage2D.
			byte[] pixels = new byte[(int) texture.total() * 4];
			texture.get(0, 0, pixels);
			int[] ids = new int[1];
			GLES20.glGenTextures(1, ids, 0);
			mTextureId = ids[0];
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
			// In GLES 2, a texture whose sides are not powers of two can be sampled only with
			// linear or nearest filtering without mipmaps and with clamp-to-edge wrapping.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
			// RGBA rows are always a multiple of four bytes, which matches GL's default unpack
			// alignment.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, texture.cols(), texture.rows(), 0,
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(pixels));
			Log.d(TAG, String.format("Texture %d x %d", texture.cols(), texture.rows()));
		}

		@Override
		public void onDrawFrame(GL10 gl) {
			GLES20.glClearColor(0, 0, 0, 1);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			RectF rect;
			synchronized (GlImageViewer.this) {
				// The upload happens inside the lock, so setImage cannot swap mTexture during the
				// copy.
				if (mTextureChanged) {
					mTextureChanged = false;
					upload(mTexture);
				}
				// The rectangle is read under the same lock as the texture, so zoom, pan and
				// picture belong to one state.
				rect = getImageRect();
			}
			if (mTextureId == 0 || rect == null)
				return;
			float w = getWidth();
			float h = getHeight();
			// Converts view pixels to normalized coordinates: x runs from 0..w to -1..1, and y is
			// flipped because view y grows downward. E.g. left 250 in a view 1000 wide gives -0.5.
			float l = rect.left / w * 2 - 1;
			float r = rect.right / w * 2 - 1;
			float t = 1 - rect.top / h * 2;
			float b = 1 - rect.bottom / h * 2;
			// x, y, s, t for a strip of the picture's four corners; row 0 of the texture is the top
			mVertices.position(0);
			mVertices.put(new float[] { l, t, 0, 0, r, t, 1, 0, l, b, 0, 1, r, b, 1, 1 });
			GLES20.glUseProgram(mProgram);
			int pos = GLES20.glGetAttribLocation(mProgram, "aPos");
			int tex = GLES20.glGetAttribLocation(mProgram, "aTex");
			mVertices.position(0);
			// A stride of 16 bytes is one vertex of four floats; position 2 starts the texture
			// coordinates two floats in.
			GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, mVertices);
			mVertices.position(2);
			GLES20.glVertexAttribPointer(tex, 2, GLES20.GL_FLOAT, false, 16, mVertices);
			GLES20.glEnableVertexAttribArray(pos);
			GLES20.glEnableVertexAttribArray(tex);
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
			// The sampler reads texture unit 0, the unit bound just above.
			GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTex"), 0);
			// Four vertices as a strip make two triangles covering the rectangle.
			GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		}
	}
}
