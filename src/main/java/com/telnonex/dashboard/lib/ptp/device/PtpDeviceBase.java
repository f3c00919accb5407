/*
 * Drives one camera over a communicator: initializePtpDevice reads the device info, opens a
 * session, loads each listed property and the storages, and starts the vendor event thread; stop
 * undoes this. The ...Cmd methods queue work on a single-thread executor, so those commands run
 * one at a time in queue order, while loadObjectInfos, getObjectFromCamera and similar methods
 * block the caller. Busy reasons, the property and storage maps and the listeners are shared
 * across threads. Vendor code reports finished shots through captureComplete and new pictures
 * through imageObjectAdded, which advance bracketing and focus stacking and feed LRTimelapse
 * measurement; service alarms start timelapse frames.
 */
package com.telnonex.dashboard.lib.ptp.device;

import android.graphics.RectF;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.telnonex.dashboard.lib.helper.CustomBracketingHelper;
import com.telnonex.dashboard.lib.helper.ImageObjectHelper;
import com.telnonex.dashboard.lib.helper.PatientInfo;
import com.telnonex.dashboard.lib.helper.PreferencesHelper;
import com.telnonex.dashboard.lib.helper.ProfilesHelper;
import com.telnonex.dashboard.lib.helper.ThreadBase;
import com.telnonex.dashboard.lib.helper.TimedIntervalHelper;
import com.telnonex.dashboard.lib.helper.TimedIntervalTask;
import com.telnonex.dashboard.lib.helper.TimelapseInterval;
import com.telnonex.dashboard.lib.ptp.PtpDeviceInfo;
import com.telnonex.dashboard.lib.ptp.PtpObjectInfo;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.PtpStorageInfo;
import com.telnonex.dashboard.lib.ptp.command.PtpCommand;
import com.telnonex.dashboard.lib.ptp.command.PtpPartialObjectProcessor;
import com.telnonex.dashboard.lib.ptp.communicator.NetworkClientThread;
import com.telnonex.dashboard.lib.ptp.communicator.PtpCommunicatorBase;
import com.telnonex.dashboard.lib.service.PtpService;

import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A camera on one communicator. The base runs what every camera shares (device info, session,
 * properties, storages and objects, the event poll, busy state, the series of shots and the
 * LRTimelapse state) and asks the vendor classes through the vendor hooks for the rest. The ...Cmd
 * methods are for the screens: they queue the work on the device's command thread.
 */
public abstract class PtpDeviceBase {
	private static final String TAG = "PtpDeviceBase";

	// busy status of the series, beside the vendors' 1 to 5
	private static final int BUSY_BRACKETING = 0x08;
	/**
	 * Each series value is its own bit above 0x07, so a mask from getBusyStatus can be tested with
	 * & for a series even while vendor codes up to 5 are OR-ed into the low bits.
	 */
	private static final int BUSY_FOCUS_STACKING = 0x10;
	private static final int BUSY_TIMELAPSE = 0x20;

	/** Receives the device's events and property changes. */
	public interface PtpDeviceListener {
		/**
		 * Called on whichever thread raised the event (command thread, timer threads, audio thread
		 * or the event thread); data depends on the event, for example the elapsed milliseconds
		 * for BulbTimer or the PtpObjectInfo for ObjectAdded.
		 */
		void onPtpDeviceEvent(PtpDeviceEvent event, Object data);

		/**
		 * Fired from processLoadedProperty each time a property descriptor is loaded or reloaded,
		 * after the vendor class has processed it.
		 */
		void onPtpPropertyChanged(PtpProperty property);
	}

	/** Work that waits until the camera is no longer busy. */
	public interface BusyTaskExecutor {
		/**
		 * Tasks wait in mBusyTasks after addBusyTask; when and on which thread they run is left to
		 * vendorExecuteBusyTasks.
		 */
		void onExecuteBusyTask();
	}

	/** Polls the camera's events. */
	public class EventThread extends ThreadBase {
		public EventThread() {
			super(100);
		}

		@Override
		public void codeToExecute() {
			// Each call hands the event poll to the vendor class; the base adds no filtering of
			// its own.
			vendorGetEvents();
		}
	}

	protected PtpService mPtpService;
	protected PtpCommunicatorBase mCommunicator;
	protected PreferencesHelper mPrefs;
	protected PtpDeviceInfo mDeviceInfo = null;
	/**
	 * Keyed by property code; filled once per supported property during initialization and updated
	 * in place later, so readers on the UI thread can use it while the command thread writes.
	 */
	protected Map<Integer, PtpProperty> mPtpProperties = new ConcurrentHashMap<Integer, PtpProperty>();
	/**
	 * Keyed by storage id; getStorageInfo adds or updates entries and sdCardRemoved drops them,
	 * and each entry's objects map is filled by loadObjectInfos and imageObjectAdded.
	 */
	protected ConcurrentHashMap<Integer, PtpStorageInfo> mPtpStorages = new ConcurrentHashMap<Integer, PtpStorageInfo>();

	/**
	 * Set only after the session is open and vendor initialization has run; until then interrupt
	 * events are dropped, and stop sends CloseSession only while it is true.
	 */
	protected boolean mIsPtpDeviceInitialized = false;
	protected boolean mIsLiveViewSupported = false;
	protected boolean mIsLiveViewEnabled = false;
	protected boolean mIsMovieRecordingSupported = false;
	protected boolean mIsMovieRecordingStarted = false;
	protected boolean mIsRecordingMediaSupported = false;
	protected boolean mIsAfSupported = false;
	protected boolean mIsLvZoomed = false;
	/**
	 * True on a slave only for the duration of updateSlaveDevice, so vendor setters can tell a
	 * value pushed by the master from one set by the user.
	 */
	protected boolean mIsMasterUpdate = false;
	protected boolean mAfRunning = false;
	protected boolean mFocusSeeking = false;
	protected boolean mAfModeChanged = false;
	protected Object mOldAFMode = null;
	protected Object mInternalBracketingShootingMode = null;
	protected Object mInternalBracketingBurstNumber = null;
	protected boolean mNeedReturnToLiveview = false;
	protected long mCaptureStart = 0;
	protected boolean mIsInCapture = false;
	protected boolean mIsInBulbMode = false;
	/**
	 * Target length of a bulb exposure in milliseconds, read on each bulb timer tick; 0 or less
	 * means the timer never ends the exposure itself.
	 */
	protected long mBulbTime = 0;
	protected boolean mCustomBracketingEnabled = false;
	/**
	 * Starts from the preferences in the constructor and is read when each capture runs, not when
	 * it is queued.
	 */
	protected boolean mCaptureToSdram = false;
	protected boolean mIsLrTimelapseMode = false;
	protected Object mBlvAperture = null;
	protected Object mBlvShutterSpeed = null;
	protected Object mBlvIso = null;
	protected Object mBlvExposureCompensation = null;
	/**
	 * Always touched under mBusyTaskSync; LinkedList itself is not thread safe.
	 */
	protected final Queue<BusyTaskExecutor> mBusyTasks = new LinkedList<BusyTaskExecutor>();
	protected final Object mBusyTaskSync = new Object();

	// LRTimelapse exposure correction (camera EV reading) and holy grail correction (JPG average)
	protected int mLrtEcEvDifference = 1;
	protected int mLrtEcShutterMin = -1;
	protected int mLrtEcDirection = 2;
	/**
	 * Set when exposure correction is switched on: the camera's current EV reading, or 0 when
	 * mLrtEcUseCurrentEvAtStart is false.
	 */
	protected double mLrtEcStarEv = 0;
	protected int mLrtHcTargetShutter = -1;
	protected int mLrtHcTargetIso = -1;
	protected int mLrTimelapseHcDirection = 0;
	/**
	 * Brightness (0..255 scale of measureLrtJpg) that the holy grail correction aims at; set from
	 * the current pool average or shifted by setLrTimelapseReference.
	 */
	protected double mLrtHcReferenceAverage = 0;
	protected int mLrtHcEvStep = 1;
	protected int mLrTimelapseHcMinShutter = -1;
	protected int mLrTimelapseHcMaxIso = -1;
	/**
	 * Counts measured JPGs since the last holy grail analysis; processLrtJpg resets it when
	 * vendorDoHcAnalysis runs.
	 */
	protected int mLrTimelapseHcFrameCurrent = 0;

	/**
	 * One worker thread, so queued commands never overlap on the communicator and run in
	 * submission order; stop shuts it down with shutdownNow.
	 */
	private final ExecutorService mCmdExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Backed by a WeakHashMap, so a listener nobody else references can vanish without
	 * removePtpDeviceListener; all access synchronizes on the set itself.
	 */
	private final Set<PtpDeviceListener> mListeners = Collections.newSetFromMap(new WeakHashMap<PtpDeviceListener, Boolean>());
	private ThreadBase mEventThread = null;
	/**
	 * Non-null while a server phone drives this camera; interrupt events are then ignored and stop
	 * leaves the session open for the client.
	 */
	private NetworkClientThread mNetworkClient = null;
	/**
	 * Distinct busy reasons, guarded by its own lock; adding the same reason twice keeps one
	 * entry, so one remove clears it.
	 */
	private final Set<Integer> mBusyStatus = new HashSet<Integer>();
	private boolean mIsPtpObjectsLoaded = false;
	private int mLastJpgObjectId = 0;
	private int mLastRawObjectId = 0;
	private long mLastBulbTime = 0;
	private Timer mBulbTimer = null;
	private boolean mIsInBrightLiveView = false;
	private boolean mIsSingleZoom = false;
	private Object mLastZoomValue = null;
	private final PatientInfo mPatientInfo = new PatientInfo();

	// custom bracketing series
	private final CustomBracketingHelper mCustomBracketingHelper = new CustomBracketingHelper();
	/**
	 * Non-null exactly while a custom bracketing series runs; mCurrentBracketing is the zero-based
	 * index of the value being shot.
	 */
	private ArrayList<Object> mBracketingValues = null;
	private int mCurrentBracketing = 0;

	// focus stacking series
	private boolean mIsInFocusStacking = false;
	private boolean mStopFocusStacking = false;
	private int mFocusStackingImageCount = 0;
	private int mCurrentFocusStackingImage = 0;
	private int mFocusStackingStep = 10;
	/**
	 * 1 moves the focus near and 2 far, as passed to vendorMoveFocus.
	 */
	private int mFocusStackingDirection = 2;

	// timelapse series
	private TimelapseInterval mTimelapse = null;
	/**
	 * Registered with the service in startTimelapse, rescheduled for each frame but the last, and
	 * removed from the service in stopTimelapse.
	 */
	private TimedIntervalHelper mTimelapseHelper = null;
	private int mTimelapseCurrentFrame = 0;
	private boolean mIsTimelapsePaused = false;
	/**
	 * Wall-clock time in milliseconds the next frame is due; used for the countdown events and to
	 * compute the remaining time on pause.
	 */
	private long mTimelapseNextFrame = 0;
	private long mTimelapseRemaining = 0;
	private Timer mTimelapseTimer = null;

	// sound triggered shooting
	private volatile Thread mAudioThread = null;
	/**
	 * These fields are written on the caller's thread and read by the audio thread, hence
	 * volatile; mAudioThread's identity is also the audio loop's stop signal.
	 */
	private volatile boolean mIsAudioShootingEnabled = false;
	/**
	 * Last measured level in dB relative to full scale; the loop never computes less than about
	 * -90.3, since the RMS is clamped to at least 1 before dividing by 32768.
	 */
	private volatile double mAudioLevel = -90;
	private double mAudioCutoffDb = -20;

	// LRTimelapse state
	private boolean mIsLrtEcEnabled = false;
	/**
	 * Number of captures whose EV readings are summed before vendorProcessLrtEc is called.
	 */
	private int mLrtEcFrameCheck = 1;
	private boolean mLrtEcUseCurrentEvAtStart = true;
	private double mLrtEcEvSum = 0;
	private int mLrtEcEvCount = 0;
	private boolean mIsLrTimelapseHc = false;
	private int mLrTimelapseHcFrameSkip = 0;
	/**
	 * Half-width of the floating average: the pool keeps 2n+1 measurements, and 0 keeps just the
	 * latest one.
	 */
	private int mLrtHcFloatAvgSize = 0;
	private boolean mLrTimelapseAlwaysJpg = false;
	/**
	 * Set by lrTimelapseRequestImgReview and cleared by the next JPG processLrtJpg handles, even
	 * one that fails to load.
	 */
	private boolean mLrtJpgRequested = false;
	private RectF mLrtHcHistRect = null;
	private double mLrTimelapseHcLastAverage = 0;
	/**
	 * Guarded by its own lock, since measurements are added on the thread handling new objects
	 * while the screens read the average.
	 */
	private final LinkedList<Double> mLrtHcAveragePool = new LinkedList<Double>();
	private long mLrLastCaptureTime = 0;
	private long mLrLastInterval = 0;
	private int mLrFrameNumber = 0;

	public PtpDeviceBase(PtpService ptpService, PtpCommunicatorBase communicator) {
		mPtpService = ptpService;
		mCommunicator = communicator;
		mPrefs = ptpService.getPreferences();
		mCaptureToSdram = mPrefs.getCaptureToSdram();
		mCommunicator.setPtpEventListener(new PtpCommunicatorBase.PtpEventListener() {
			@Override
			public void onPtpEvent(byte[] eventContainer) {
				// Events arriving before initialization finishes, or while a network client drives
				// the camera, are dropped; the boolean result of the vendor call is not used.
				if (mIsPtpDeviceInitialized && mNetworkClient == null)
					vendorGetInterruptEvents(eventContainer);
			}
		});
	}

	// ------------------------------------------------------------------ vendor hooks
	protected abstract void internalStop();

	protected abstract void executeVendorPreDeviceInitialization();

	protected abstract void executeVendorDeviceInitialization();

	protected abstract void executeVendorPostDeviceInitialization();

	protected abstract void vendorUpdateAllProperties();

	protected abstract void vendorChangeCameraMode(boolean cameraMode, boolean updateProperties);

	public abstract boolean getIsHostModeSupported();

	public abstract boolean getIsHostMode();

	/**
	 * Returning null makes loadStorages use the standard GetStorageIDs (0x1004).
	 */
	protected abstract PtpCommand getVendorStorageIdsCommand();

	public abstract int getEvPropertyCode();

	public abstract int getEvStepPropertyCode();

	/**
	 * Used synchronously by the queued setDevicePropValueCmd work and by the bracketing series to
	 * set each value.
	 */
	public abstract int setDevicePropValue(int propertyCode, Object value, boolean updateProperty);

	protected abstract void vendorProcessPtpProperty(PtpProperty property);

	/**
	 * Returning null makes getInitiateCaptureCommand build the standard InitiateCapture (0x100E).
	 */
	protected abstract PtpCommand getVendorInitiateCaptureCommand(boolean sdram, boolean doAF);

	protected abstract void vendorInitiateCapture(boolean returnToLiveview, boolean sdram, boolean doAf);

	protected abstract void vendorStartCapture(boolean returnToLiveview, boolean sdram);

	protected abstract void vendorStartBulbCapture(boolean returnToLiveview, boolean sdram, long bulbTime);

	protected abstract void vendorCancelBulbMode();

	protected abstract boolean vendorGetIsBulbCapture();

	protected abstract void vendorReturnToLiveViewAfterCapture();

	protected abstract void vendorStartContinuous(boolean checkNeedReturnToLv, boolean sdram, boolean doAF);

	protected abstract void vendorStopContinuous();

	protected abstract int vendorToggleRawJpgCapture(boolean toJpg);

	protected abstract boolean vendorIsBackupImage(PtpObjectInfo info);

	protected abstract int vendorStartLiveView();

	protected abstract void vendorStartLiveViewDisplay(boolean notifyUI);

	protected abstract int vendorEndLiveView();

	protected abstract void vendorEndLiveViewDisplay(boolean notifyUi);

	protected abstract boolean vendorGetIsLiveViewStarted();

	protected abstract PtpCommand vendorGetLiveViewCommand();

	protected abstract void vendorChangeLiveViewFocus(float x, float y, int screenWidth, int screenHeight);

	protected abstract void vendorChangeAfAreaCommand(int x, int y);

	protected abstract void vendorZoomLiveView(int value);

	protected abstract boolean vendorGetIsLiveviewZoomed();

	protected abstract Object vendorGetLiveviewZoomValue();

	protected abstract void vendorSetLiveviewZoomValue(Object value);

	protected abstract void vendorResetLiveviewZoom();

	protected abstract void vendorSaveBrightLiveView();

	protected abstract void vendorRestoreBrightLiveView();

	protected abstract void vendorStartAfDrive();

	protected abstract void vendorStopAfDrive();

	protected abstract int vendorMoveFocusByStep(int direction, int amount);

	protected abstract int vendorSeekFocus(int direction, int amount);

	protected abstract void vendorMoveFocus(int direction, int speed);

	protected abstract void vendorSeekFocusMin();

	protected abstract void vendorSeekFocusMax();

	protected abstract void vendorStartMovieRec();

	protected abstract void vendorStopMovieRec();

	protected abstract void vendorGetEvents();

	protected abstract boolean vendorGetInterruptEvents(byte[] data);

	/**
	 * May return null, in which case initializePtpDevice starts no polling thread.
	 */
	protected abstract ThreadBase vendorInitializeEventThread();

	protected abstract void vendorExecuteBusyTasks();

	/**
	 * Returning null makes getPartialObjectCommand build the standard GetPartialObject (0x101B).
	 */
	protected abstract PtpCommand vendorGetPartialObjectCommand(PtpObjectInfo objectInfo, int maxSize, File objectSaveFile,
			PtpPartialObjectProcessor.PtpPartialObjectProgressListener progressListener, boolean doSaveFile);

	protected abstract void vendorProcessLrtEc();

	protected abstract double vendorGetCameraEvReading();

	protected abstract void vendorDoHcAnalysis();

	protected abstract boolean vendorSetTargetShutterAndIso();

	protected abstract long vendorGetShutterSpeed();

	protected abstract int vendorGetFStop();

	protected abstract int vendorGetIso();

	protected abstract void vendorSetShutterSpeed(long value);

	protected abstract void vendorSetFStop(int value);

	protected abstract void vendorSetIso(int value);

	protected abstract void vendorInitCustomBracketing(CustomBracketingHelper helper);

	protected abstract void vendorToggleInternalBracketing();

	protected abstract void vendorDisableInternalBracketing();

	protected abstract void vendorSaveCameraProfile(JSONObject json);

	protected abstract void vendorLoadCameraProfile(JSONObject json);

	protected abstract void vendorSaveFlashCommanderProperties(JSONObject json);

	protected abstract void vendorLoadFlashCommanderProperties(JSONObject json);

	// ------------------------------------------------------------------ identity and listeners
	public UUID getPtpDeviceId() {
		return mCommunicator.getCommunicatorId();
	}

	public PtpCommunicatorBase getCommunicator() {
		return mCommunicator;
	}

	public PtpDeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}

	public int getVendorId() {
		return mCommunicator.getVendorId();
	}

	public int getProductId() {
		return mCommunicator.getProductId();
	}

	public boolean getIsNetworkDevice() {
		return mCommunicator.getIsNetworkCommunicator();
	}

	public boolean getIsPtpDeviceInitialized() {
		return mIsPtpDeviceInitialized;
	}

	public PreferencesHelper getPreferences() {
		return mPrefs;
	}

	public ProfilesHelper getProfilesHelper() {
		return mPtpService.getProfilesHelper();
	}

	public PatientInfo getPatientInfo() {
		return mPatientInfo;
	}

	public boolean getUsePatientInfo() {
		return mPrefs.getUsePatientInfo();
	}

	@Override
	public String toString() {
		// Before the device info is read there is no model name, so a vendor id of 1193 is
		// labelled Canon and every other id Nikon.
		String name = mDeviceInfo != null ? mDeviceInfo.model : (getVendorId() == 1193 ? "Canon" : "Nikon");
		return name + (getIsNetworkDevice() ? " (network)" : " (USB)");
	}

	public void addPtpDeviceListener(PtpDeviceListener listener) {
		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void removePtpDeviceListener(PtpDeviceListener listener) {
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	/**
	 * Copies the set under the lock so callbacks run without holding it and a listener may add or
	 * remove listeners while being notified.
	 */
	private ArrayList<PtpDeviceListener> listeners() {
		synchronized (mListeners) {
			return new ArrayList<PtpDeviceListener>(mListeners);
		}
	}

	protected void sendPtpDeviceEvent(PtpDeviceEvent event) {
		sendPtpDeviceEvent(event, null);
	}

	/**
	 * Listeners run synchronously on the calling thread, one after another; a listener that throws
	 * stops the rest from being told.
	 */
	protected void sendPtpDeviceEvent(PtpDeviceEvent event, Object data) {
		for (PtpDeviceListener listener : listeners())
			listener.onPtpDeviceEvent(event, data);
	}

	protected void sendPtpPropertyChanged(PtpProperty property) {
		for (PtpDeviceListener listener : listeners())
			listener.onPtpPropertyChanged(property);
	}

	/**
	 * Once stop has shut the executor down, new work is skipped instead of being handed to it.
	 */
	private void queue(Runnable work) {
		if (!mCmdExecutor.isShutdown())
			mCmdExecutor.execute(work);
	}

	protected PtpCommand newPtpCommand(int operationCode) {
		return new PtpCommand(mCommunicator, operationCode);
	}

	// ------------------------------------------------------------------ life cycle
	/** Reads the device info, opens the session, loads properties and storages; blocks. */
	public boolean initializePtpDevice() {
		// The vendor pre-initialization runs before any command is sent to the camera.
		executeVendorPreDeviceInitialization();
		// GetDeviceInfo (0x1001) works without a session; its data lists the operations and
		// properties that the rest of initialization and getIsCommandSupported rely on.
		PtpCommand cmd = newPtpCommand(0x1001).execute();
		if (!cmd.isDataOk()) {
			Log.e(TAG, "GetDeviceInfo failed: " + cmd.getResponseCode());
			return false;
		}
		mDeviceInfo = new PtpDeviceInfo(cmd.incomingData());
		// OpenSession (0x1002) with session id 1.
		cmd = newPtpCommand(0x1002).addParam(1).execute();
		// 0x201E: a session is open already, as when the camera comes through another phone
		if (!cmd.isResponseOk() && cmd.getResponseCode() != 0x201E) {
			Log.e(TAG, "OpenSession failed: " + cmd.getResponseCode());
			return false;
		}
		// One GetDevicePropDesc per listed property, run synchronously; a property whose command
		// fails yields null and is simply absent from mPtpProperties.
		for (int code : mDeviceInfo.propertiesSupported)
			processLoadedProperty(getDevicePropDescCommand(code).execute());
		loadStorages();
		executeVendorDeviceInitialization();
		// Set before the event thread starts and before post-initialization, so interrupt events
		// and the poll see an initialized device from then on.
		mIsPtpDeviceInitialized = true;
		mEventThread = vendorInitializeEventThread();
		if (mEventThread != null)
			mEventThread.start();
		executeVendorPostDeviceInitialization();
		// The service is told last, once the event thread and all vendor steps are done.
		mPtpService.ptpDeviceInitialized(this);
		return true;
	}

	/** Ends the work with the camera; an unplugged camera gets no more commands. */
	public void stop(boolean isUsbUnplugged) {
		Log.d(TAG, "stop " + this);
		// Series and audio stop first, so no new capture is queued while the camera is being
		// closed.
		stopTimelapse();
		setIsAudioShootingEnabled(false);
		if (mEventThread != null) {
			mEventThread.stopThread();
			mEventThread = null;
		}
		// shutdownNow discards queued commands and interrupts the running one; queue skips any
		// work submitted after this.
		mCmdExecutor.shutdownNow();
		if (mIsPtpDeviceInitialized && !isUsbUnplugged && mNetworkClient == null) {
			internalStop();
			// CloseSession (0x1003), sent only when the camera is still attached and not lent to a
			// server phone.
			newPtpCommand(0x1003).execute();
		}
		mIsPtpDeviceInitialized = false;
		mCommunicator.closeCommunicator();
		// a camera lent to a server phone takes the link with it
		if (mNetworkClient != null)
			mNetworkClient.stopClientCommunicator();
	}

	public boolean getIsNetworkClient() {
		return mNetworkClient != null;
	}

	/** Hands the camera to a server phone: the client runs the server's commands on it. */
	public void setNetworkClientCommunicator(NetworkClientThread client) {
		// Assigned before the client starts, so interrupt events are ignored from then on; the own
		// event poll is paused rather than stopped so stopNetworkClient can resume it.
		mNetworkClient = client;
		if (mEventThread != null)
			mEventThread.setPaused(true);
		client.setCommunicator(mCommunicator);
		client.start();
	}

	public void stopNetworkClient() {
		// Only clears the reference and resumes the poll; the client thread itself is not stopped
		// here.
		mNetworkClient = null;
		if (mEventThread != null)
			mEventThread.setPaused(false);
	}

	// ------------------------------------------------------------------ properties
	public PtpProperty getPtpProperty(int propertyCode) {
		// Null for a property the camera does not list or whose descriptor failed to load.
		return mPtpProperties.get(propertyCode);
	}

	public boolean getIsPtpPropertySupported(int propertyCode) {
		return mPtpProperties.containsKey(propertyCode);
	}

	public boolean getIsCommandSupported(int operationCode) {
		// False until GetDeviceInfo has succeeded.
		return mDeviceInfo != null && mDeviceInfo.supportsOperation(operationCode);
	}

	protected PtpCommand getDevicePropDescCommand(int propertyCode) {
		// GetDevicePropDesc (0x1014) with the property code; the command is built but not
		// executed.
		return newPtpCommand(0x1014).addParam(propertyCode);
	}

	/** Takes an executed GetDevicePropDesc: the property is created or updated and reported. */
	protected PtpProperty processLoadedProperty(PtpCommand cmd) {
		// Returns null when the command failed; otherwise the existing PtpProperty object is
		// reused and reparsed, so references held elsewhere see the new descriptor.
		if (!cmd.isDataOk())
			return null;
		// Parameter 0 of the executed command is the property code it asked for, so the result is
		// filed under the right key.
		int code = cmd.getParam(0);
		PtpProperty property = mPtpProperties.get(code);
		if (property == null)
			property = new PtpProperty(this);
		property.parseDescriptor(cmd.incomingData());
		mPtpProperties.put(code, property);
		// The vendor class processes the property before listeners hear of the change.
		vendorProcessPtpProperty(property);
		sendPtpPropertyChanged(property);
		return property;
	}

	public void updateDevicePropDescCommand(int propertyCode) {
		processLoadedProperty(getDevicePropDescCommand(propertyCode).execute());
	}

	protected PtpCommand getSetDevicePropValueCommand(int propertyCode, Object value) {
		// Null when the property is not loaded or the value is null; otherwise SetDevicePropValue
		// (0x1016) with the value encoded by the property as data.
		PtpProperty property = getPtpProperty(propertyCode);
		if (property == null || value == null)
			return null;
		return newPtpCommand(0x1016).addParam(propertyCode).setCommandData(property.encodeValue(value));
	}

	public void setDevicePropValueCmd(final int propertyCode, final Object value) {
		queue(new Runnable() {
			@Override
			public void run() {
				// updateProperty is true, so the property is reloaded after the change.
				setDevicePropValue(propertyCode, value, true);
			}
		});
	}

	/** A profile value in the property's Java type, or null. */
	protected Object getJsonPropertyValue(JSONObject json, PtpProperty property, String key) {
		// Any exception, such as a missing key or a value that does not parse, gives null and a
		// debug log line.
		try {
			return property.parseValue(json.get(key));
		} catch (Exception e) {
			Log.d(TAG, "Profile value " + key + ": " + e.getMessage());
			return null;
		}
	}

	public void saveCameraSettings(JSONObject json) {
		// Saving runs on the caller's thread, while the two loads below are queued on the command
		// thread.
		vendorSaveCameraProfile(json);
	}

	public void loadCameraSettings(final JSONObject json) {
		queue(new Runnable() {
			@Override
			public void run() {
				vendorLoadCameraProfile(json);
			}
		});
	}

	public void saveFlashCommanderSettings(JSONObject json) {
		vendorSaveFlashCommanderProperties(json);
	}

	public void loadFlashCommanderSettings(final JSONObject json) {
		queue(new Runnable() {
			@Override
			public void run() {
				vendorLoadFlashCommanderProperties(json);
			}
		});
	}

	/** EV per step of the EV step property: 1/3, 1/2 or 1. */
	protected float getEvStep() {
		PtpProperty prop = getPtpProperty(getEvStepPropertyCode());
		// The property value must be a Number; a missing property counts as 0.
		int step = prop != null ? ((Number) prop.getValue()).intValue() : 0;
		// Value 1 gives 0.5 EV, 2 gives 1 EV, and 0 or any other value gives 1/3 EV.
		return step == 1 ? 0.5f : (step == 2 ? 1f : 1f / 3f);
	}

	// ------------------------------------------------------------------ camera mode, master
	protected void changeCameraModeCommand(boolean cameraMode, boolean updateProperties) {
		vendorChangeCameraMode(cameraMode, updateProperties);
	}

	public void toggleCameraModeCmd() {
		queue(new Runnable() {
			@Override
			public void run() {
				// getIsHostMode is read when the queued work runs, not when the toggle is
				// requested.
				changeCameraModeCommand(getIsHostMode(), true);
			}
		});
	}

	protected boolean getIsMasterDevice() {
		// Identity comparison with the service's master device.
		return mPtpService.getMasterDevice() == this;
	}

	/** The master hands its shutter, aperture and ISO to the other cameras of its vendor. */
	public void updatePtpSlaves() {
		// Runs on the caller's thread; each other device goes through updateSlaveDevice, which
		// filters by vendor and initialization.
		for (PtpDeviceBase device : mPtpService.getPtpDevices()) {
			if (device != this)
				updateSlaveDevice(device);
		}
	}

	protected void updateSlaveDevice(PtpDeviceBase slave) {
		// Slaves of another vendor, or not yet initialized, are left unchanged.
		if (slave.getVendorId() != getVendorId() || !slave.getIsPtpDeviceInitialized())
			return;
		// The flag is set on the slave around the three setters, and the finally block clears it
		// even when a setter throws.
		slave.mIsMasterUpdate = true;
		try {
			// Values are read from this camera's vendor getters and written through the slave's
			// vendor setters, one after another.
			slave.vendorSetShutterSpeed(vendorGetShutterSpeed());
			slave.vendorSetFStop(vendorGetFStop());
			slave.vendorSetIso(vendorGetIso());
		} finally {
			slave.mIsMasterUpdate = false;
		}
	}

	// ------------------------------------------------------------------ busy state
	protected void addBusyStatus(int status) {
		boolean begin;
		synchronized (mBusyStatus) {
			// BusyBegin is sent only on the change from no reasons to some; BusyChanged is sent on
			// every add, even of a reason already present.
			begin = mBusyStatus.isEmpty();
			mBusyStatus.add(status);
		}
		if (begin)
			sendPtpDeviceEvent(PtpDeviceEvent.BusyBegin);
		// Events go out after the lock is released, so listeners can call getIsBusy or
		// getBusyStatus without deadlock; adding 1 then 8 sends BusyBegin, BusyChanged,
		// BusyChanged.
		sendPtpDeviceEvent(PtpDeviceEvent.BusyChanged);
	}

	protected void removeBusyStatus(int status) {
		boolean end;
		synchronized (mBusyStatus) {
			// Removing a reason that is not set sends nothing at all.
			if (!mBusyStatus.remove(status))
				return;
			end = mBusyStatus.isEmpty();
		}
		// BusyChanged comes before BusyEnd, so listeners see the last change and then the end.
		sendPtpDeviceEvent(PtpDeviceEvent.BusyChanged);
		if (end)
			sendPtpDeviceEvent(PtpDeviceEvent.BusyEnd);
	}

	/** The busy reasons as a mask: vendor values in 0x07, series 0x08, 0x10 and 0x20. */
	public int getBusyStatus() {
		int mask = 0;
		synchronized (mBusyStatus) {
			// Reasons are OR-ed as they are: {1, 0x20} gives 0x21, and vendor codes 1 and 2
			// together read as 3.
			for (int status : mBusyStatus)
				mask |= status;
		}
		return mask;
	}

	public boolean getIsBusy() {
		synchronized (mBusyStatus) {
			return !mBusyStatus.isEmpty();
		}
	}

	protected void addBusyTask(BusyTaskExecutor task) {
		synchronized (mBusyTaskSync) {
			mBusyTasks.add(task);
		}
	}

	protected void executeBusyTasks() {
		// The base only delegates; running and clearing mBusyTasks is the vendor class's job.
		vendorExecuteBusyTasks();
	}

	// ------------------------------------------------------------------ capture
	public boolean getCaptureToSdram() {
		return mCaptureToSdram;
	}

	public void setCaptureToSdram(boolean value) {
		mCaptureToSdram = value;
		// Only captures that start after this see the new destination, since each reads
		// mCaptureToSdram when it runs.
		sendPtpDeviceEvent(PtpDeviceEvent.RecordingDestinationChanged);
	}

	public void initiateCaptureCmd() {
		initiateCaptureCmd(true);
	}

	public void initiateCaptureCmd(final boolean returnToLiveview) {
		queue(new Runnable() {
			@Override
			public void run() {
				// mCaptureToSdram is read when the work runs on the command thread.
				vendorStartCapture(returnToLiveview, mCaptureToSdram);
			}
		});
	}

	public void initiateBulbCapture(final boolean returnToLiveview, final long bulbTime) {
		// Stored at once on the caller's thread, before the capture itself is queued.
		mLastBulbTime = bulbTime;
		queue(new Runnable() {
			@Override
			public void run() {
				vendorStartBulbCapture(returnToLiveview, mCaptureToSdram, bulbTime);
			}
		});
	}

	protected void initiateCapture(boolean returnToLiveview, boolean sdram, boolean doAF) {
		vendorInitiateCapture(returnToLiveview, sdram, doAF);
	}

	protected PtpCommand getInitiateCaptureCommand(boolean sdram, boolean doAF) {
		PtpCommand cmd = getVendorInitiateCaptureCommand(sdram, doAF);
		// Vendor command first; otherwise the standard InitiateCapture (0x100E) with both
		// parameters 0.
		return cmd != null ? cmd : newPtpCommand(0x100E).addParam(0).addParam(0);
	}

	public boolean isBulbCapture() {
		return vendorGetIsBulbCapture();
	}

	public boolean getIsInBulbMode() {
		return mIsInBulbMode;
	}

	public long getLastBulbTime() {
		return mLastBulbTime;
	}

	/** Reports the bulb time every 100 ms and ends the exposure when mBulbTime has passed. */
	protected void createBulbTimer() {
		// stopBulbTimer also removes busy status 3, so a status 3 added before this call is gone
		// afterwards.
		stopBulbTimer();
		final long start = System.currentTimeMillis();
		mBulbTimer = new Timer("BulbTimer");
		// First tick after 100 ms and every 100 ms after; each tick sends the elapsed milliseconds
		// as a Long, so a 30000 ms exposure ends after about 300 ticks.
		mBulbTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				long elapsed = System.currentTimeMillis() - start;
				sendPtpDeviceEvent(PtpDeviceEvent.BulbTimer, elapsed);
				if (mBulbTime > 0 && elapsed >= mBulbTime) {
					// cancel ends only this task; the Timer object and its thread remain until
					// stopBulbTimer cancels them.
					cancel();
					// The stop goes through the command queue so it does not overlap a command
					// already running on the camera.
					queue(new Runnable() {
						@Override
						public void run() {
							vendorCancelBulbMode();
						}
					});
				}
			}
		}, 100, 100);
	}

	protected void stopBulbTimer() {
		if (mBulbTimer != null) {
			mBulbTimer.cancel();
			mBulbTimer = null;
		}
		removeBusyStatus(3);
	}

	/** After each shot: back to live view, and the next shot of a running series. */
	protected void captureComplete() {
		// Both capture busy reasons are cleared, whichever of them the capture set.
		removeBusyStatus(1);
		removeBusyStatus(5);
		if (getUsePatientInfo())
			mPatientInfo.mPatientInfoSaved = false;
		// The vendor returns to live view before the next series shot is queued, so that shot
		// starts from the restored state.
		vendorReturnToLiveViewAfterCapture();
		if (mIsLrTimelapseMode)
			lrtCaptureComplete();
		// The next shot is queued rather than taken here, so it runs after work already waiting
		// and not on the thread that reported completion; a bracketing series takes precedence
		// over focus stacking.
		if (mBracketingValues != null) {
			queue(new Runnable() {
				@Override
				public void run() {
					nextBracketingShot();
				}
			});
		} else if (mIsInFocusStacking) {
			queue(new Runnable() {
				@Override
				public void run() {
					nextFocusStackingShot();
				}
			});
		}
	}

	// ------------------------------------------------------------------ custom bracketing
	public CustomBracketingHelper getCustomBracketingHelper() {
		return mCustomBracketingHelper;
	}

	public boolean getIsCustomBracketingEnabled() {
		return mCustomBracketingEnabled;
	}

	public void setIsCustomBracketingEnabled(boolean value) {
		mCustomBracketingEnabled = value;
		sendPtpDeviceEvent(PtpDeviceEvent.CustomBracketingStatusChanged);
	}

	public boolean getNeedBracketing() {
		return mBracketingValues != null;
	}

	/** The shot of the series being taken, counted from 1. */
	public int getCurrentBracketing() {
		return mCurrentBracketing + 1;
	}

	public int getBracketingCount() {
		return mBracketingValues != null ? mBracketingValues.size() : 0;
	}

	public void toggleInternalBracketing() {
		queue(new Runnable() {
			@Override
			public void run() {
				vendorToggleInternalBracketing();
			}
		});
	}

	/** Starts the series: one shot for each value around the current exposure. */
	protected void initCustomBracketing() {
		// The vendor class fills the helper with the property, the current value and the values to
		// shoot.
		vendorInitCustomBracketing(mCustomBracketingHelper);
		ArrayList<Object> values = mCustomBracketingHelper.values != null ? mCustomBracketingHelper.getBracketingValues() : null;
		// With no values the capture busy reason 1 is cleared and no series starts.
		if (values == null || values.isEmpty()) {
			removeBusyStatus(1);
			return;
		}
		// With focusFirst the AF drive runs once before the first shot.
		if (mCustomBracketingHelper.focusFirst)
			vendorStartAfDrive();
		mBracketingValues = values;
		mCurrentBracketing = 0;
		addBusyStatus(BUSY_BRACKETING);
		bracketingShot();
	}

	private void bracketingShot() {
		// The exposure value for this index is set synchronously before the capture starts; the
		// series then continues only through captureComplete calling nextBracketingShot.
		setDevicePropValue(mCustomBracketingHelper.propertyCode, mBracketingValues.get(mCurrentBracketing), true);
		addBusyStatus(1);
		// No return to live view, no AF, so every shot of the series uses the same focus.
		initiateCapture(false, mCaptureToSdram, false);
	}

	private void nextBracketingShot() {
		// With three values: index 0 shot, then 1, then 2, and the completion after index 2 makes
		// it 3, which ends the series.
		mCurrentBracketing++;
		if (mCurrentBracketing < mBracketingValues.size()) {
			bracketingShot();
		} else {
			// Cleared before the property is restored, so getNeedBracketing reports false during
			// the restore.
			mBracketingValues = null;
			setDevicePropValue(mCustomBracketingHelper.propertyCode, mCustomBracketingHelper.currentValue, true);
			removeBusyStatus(BUSY_BRACKETING);
		}
	}

	// ------------------------------------------------------------------ focus stacking
	/** Shoots imageCount pictures, moving the focus by focusStep between them (direction 1 near, 2 far). */
	public void startFocusStacking(final int imageCount, final int focusStep, int direction, final boolean focusFirst) {
		// Refused for fewer than one image or while a series is already running; the first shot
		// counts as image 1 before it is taken.
		if (imageCount < 1 || mIsInFocusStacking)
			return;
		mFocusStackingImageCount = imageCount;
		mFocusStackingStep = focusStep;
		mFocusStackingDirection = direction;
		mCurrentFocusStackingImage = 1;
		mStopFocusStacking = false;
		mIsInFocusStacking = true;
		addBusyStatus(BUSY_FOCUS_STACKING);
		// The first shot is queued, so startFocusStacking returns at once.
		queue(new Runnable() {
			@Override
			public void run() {
				if (focusFirst)
					vendorStartAfDrive();
				addBusyStatus(1);
				initiateCapture(false, mCaptureToSdram, false);
			}
		});
	}

	private void nextFocusStackingShot() {
		// A stop request is checked only after a shot completes, so the current shot always
		// finishes; with imageCount 3 there are two focus moves and three shots.
		if (mStopFocusStacking || mCurrentFocusStackingImage >= mFocusStackingImageCount) {
			mIsInFocusStacking = false;
			removeBusyStatus(BUSY_FOCUS_STACKING);
			return;
		}
		// The step is passed as the second argument of vendorMoveFocus before the next shot.
		vendorMoveFocus(mFocusStackingDirection, mFocusStackingStep);
		mCurrentFocusStackingImage++;
		sendPtpDeviceEvent(PtpDeviceEvent.BusyChanged);
		addBusyStatus(1);
		initiateCapture(false, mCaptureToSdram, false);
	}

	public boolean getIsInFocusStacking() {
		return mIsInFocusStacking;
	}

	public int getCurrentFocusStackingImage() {
		return mCurrentFocusStackingImage;
	}

	public int getFocusStackingImageCount() {
		return mFocusStackingImageCount;
	}

	public boolean getStopFocusStacking() {
		return mStopFocusStacking;
	}

	public void stopFocusStacking() {
		mStopFocusStacking = true;
	}

	// ------------------------------------------------------------------ timelapse
	/** Takes frameCount frames, one every intervalMs, the first at once; woken by alarms. */
	public boolean startTimelapse(long intervalMs, int frameCount) {
		// Refused for zero frames, an interval under 1 ms, or while a timelapse is already
		// running.
		if (frameCount < 1 || intervalMs < 1 || mTimelapse != null)
			return false;
		mTimelapse = new TimelapseInterval(intervalMs, frameCount);
		mTimelapseCurrentFrame = 0;
		mIsTimelapsePaused = false;
		// Each alarm of the helper calls timelapseFrame on the thread the service uses for it.
		mTimelapseHelper = mPtpService.addTimedIntervalTask(new TimedIntervalTask() {
			@Override
			public void onTimedIntervalEvent(TimedIntervalHelper helper) {
				timelapseFrame();
			}
		});
		addBusyStatus(BUSY_TIMELAPSE);
		sendPtpDeviceEvent(PtpDeviceEvent.TimelapseStarted);
		mTimelapseTimer = new Timer("TimelapseTimer");
		// Every second after the first, the time left until the next frame is reported, never
		// below 0; nothing is sent while paused.
		mTimelapseTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (!mIsTimelapsePaused)
					sendPtpDeviceEvent(PtpDeviceEvent.TimelapseTimerEvent, Math.max(0, mTimelapseNextFrame - System.currentTimeMillis()));
			}
		}, 1000, 1000);
		// The first frame is taken at once on the caller's thread, before startTimelapse returns.
		timelapseFrame();
		return true;
	}

	private void timelapseFrame() {
		// Alarms after stop, during a pause or past the last frame are ignored.
		if (mTimelapse == null || mIsTimelapsePaused || mTimelapseCurrentFrame >= mTimelapse.frameCount)
			return;
		mTimelapseCurrentFrame++;
		// The next alarm is set before the capture is queued and counted from now, so capture time
		// does not stretch the interval; with 3 frames and 10000 ms, frames come at 0, 10 and 20 s
		// and no alarm follows the third.
		if (mTimelapseCurrentFrame < mTimelapse.frameCount) {
			mTimelapseNextFrame = System.currentTimeMillis() + mTimelapse.interval;
			mTimelapseHelper.schedule(mTimelapse.interval);
		}
		// When the interval's ArduinoCommands list is non-empty, the service sends them before the
		// capture is queued.
		if (!mTimelapse.ArduinoCommands.isEmpty())
			mPtpService.sendArduinoCommands(mTimelapse);
		sendPtpDeviceEvent(PtpDeviceEvent.BusyChanged);
		// Read here on this thread, so the queued work knows whether it carries the last frame
		// even if the count changes meanwhile.
		final boolean last = mTimelapseCurrentFrame >= mTimelapse.frameCount;
		queue(new Runnable() {
			@Override
			public void run() {
				vendorStartCapture(false, mCaptureToSdram);
				// The last frame ends the series on the command thread after its capture has
				// started.
				if (last)
					stopTimelapse();
			}
		});
	}

	public void pauseTimelapse() {
		if (mTimelapse == null || mIsTimelapsePaused)
			return;
		mIsTimelapsePaused = true;
		mTimelapseHelper.cancel();
		// Remaining time until the due frame: due 4000 ms from now gives 4000; a due time already
		// past gives 0.
		mTimelapseRemaining = Math.max(0, mTimelapseNextFrame - System.currentTimeMillis());
		sendPtpDeviceEvent(PtpDeviceEvent.TimelapsePaused, mTimelapseRemaining);
	}

	public void resumeTimelapse() {
		if (mTimelapse == null || !mIsTimelapsePaused)
			return;
		mIsTimelapsePaused = false;
		mTimelapseNextFrame = System.currentTimeMillis() + mTimelapseRemaining;
		// Resumes with the time left at the pause, not a full interval.
		mTimelapseHelper.schedule(mTimelapseRemaining);
		sendPtpDeviceEvent(PtpDeviceEvent.TimelapseResumed);
	}

	// synchronized: the last frame stops the series on the command thread, the user on the UI thread
	public synchronized void stopTimelapse() {
		if (mTimelapse == null)
			return;
		// Cleared first, so alarms or frame calls that come in during teardown return without
		// shooting.
		mTimelapse = null;
		mIsTimelapsePaused = false;
		mTimelapseTimer.cancel();
		mTimelapseHelper.unregisterReceiver();
		mPtpService.removeTimedIntervalHelper(mTimelapseHelper.getId());
		removeBusyStatus(BUSY_TIMELAPSE);
		// A capture already queued by the last frame still runs after this.
		sendPtpDeviceEvent(PtpDeviceEvent.TimelapseStoped, 0L);
	}

	public boolean getIsTimelapseRunning() {
		return mTimelapse != null;
	}

	public boolean getIsTimelapsePaused() {
		return mIsTimelapsePaused;
	}

	public int getTimelapseCurrentFrame() {
		return mTimelapseCurrentFrame;
	}

	public int getTimelapseFrameCount() {
		return mTimelapse != null ? mTimelapse.frameCount : 0;
	}

	public long getTimelapseInterval() {
		return mTimelapse != null ? mTimelapse.interval : 0;
	}

	// ------------------------------------------------------------------ sound triggered shooting
	public boolean getIsAudioShootingEnabled() {
		return mIsAudioShootingEnabled;
	}

	/** Listens to the microphone and shoots when the sound is louder than the cut-off. */
	public void setIsAudioShootingEnabled(boolean value) {
		// Setting the current state again does nothing and sends no event.
		if (value == mIsAudioShootingEnabled)
			return;
		mIsAudioShootingEnabled = value;
		if (value) {
			mAudioThread = new Thread(new Runnable() {
				@Override
				public void run() {
					listenToAudio();
				}
			}, "AudioShooting");
			// A new thread is started each time; a previous one still winding down exits because
			// it is no longer mAudioThread.
			mAudioThread.start();
		} else if (mAudioThread != null) {
			// The interrupt wakes the loop from a sleep, and clearing the field makes the loop
			// condition fail.
			mAudioThread.interrupt();
			mAudioThread = null;
		}
		sendPtpDeviceEvent(PtpDeviceEvent.AudioShootingStatusChanged, value);
	}

	public double getAudioLevel() {
		return mAudioLevel;
	}

	public double getAudioCutoffDb() {
		return mAudioCutoffDb;
	}

	public void setAudioCutoffDb(double value) {
		mAudioCutoffDb = value;
	}

	/** Reads blocks of 50 ms until this thread is no longer the audio thread (switched off, or off and on again). */
	private void listenToAudio() {
		int rate = 8000;
		// 8000 Hz mono 16-bit, buffer at least 800 bytes, which is 400 samples or 50 ms.
		int size = Math.max(AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 800);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			// no microphone, or the permission is not granted
			Log.e(TAG, "No audio input");
			record.release();
			// Only the current audio thread switches the feature off, so a late failure of an old
			// thread cannot disable a newer one.
			if (mAudioThread == Thread.currentThread())
				setIsAudioShootingEnabled(false);
			return;
		}
		// rate / 20 = 400 samples, one 50 ms block per read.
		short[] samples = new short[rate / 20];
		long lastShot = 0;
		try {
			record.startRecording();
			while (mAudioThread == Thread.currentThread()) {
				long start = System.currentTimeMillis();
				int read = record.read(samples, 0, samples.length);
				// A negative result is an error code from AudioRecord; the loop waits 20 ms and
				// reads again.
				if (read <= 0) {
					Thread.sleep(20);
					continue;
				}
				// an input that does not block (no real microphone) is read no faster than sound comes
				Thread.sleep(Math.max(0, start + read * 1000L / rate - System.currentTimeMillis()));
				double sum = 0;
				for (int i = 0; i < read; i++)
					sum += (double) samples[i] * samples[i];
				// RMS of the block in dB full scale: an RMS of 3277 gives 20 * log10(0.1) = -20
				// dB, full scale gives 0 dB.
				mAudioLevel = 20 * Math.log10(Math.max(Math.sqrt(sum / read), 1) / 32768.0);
				long now = System.currentTimeMillis();
				// Shoots only when strictly louder than the cut-off, the camera is not busy and
				// more than 1000 ms have passed since this thread last triggered; -20 dB does not
				// beat a -20 cut-off.
				if (mAudioLevel > mAudioCutoffDb && !getIsBusy() && now - lastShot > 1000) {
					lastShot = now;
					// Queued without returning to live view, so the microphone loop is not held up
					// by the capture.
					initiateCaptureCmd(false);
				}
			}
		} catch (InterruptedException e) {
			Log.d(TAG, "audio shooting stopped");
		} finally {
			// The recorder is released however the loop ends.
			record.release();
		}
	}

	// ------------------------------------------------------------------ live view
	public void startLiveViewCmd() {
		queue(new Runnable() {
			@Override
			public void run() {
				startLiveViewDisplay(true);
			}
		});
	}

	public void endLiveViewCmd(final boolean notifyUi) {
		queue(new Runnable() {
			@Override
			public void run() {
				endLiveViewDisplay(notifyUi);
			}
		});
	}

	protected int startLiveView() {
		return vendorStartLiveView();
	}

	protected int endLiveView() {
		return vendorEndLiveView();
	}

	protected void startLiveViewDisplay(boolean notifyUi) {
		vendorStartLiveViewDisplay(notifyUi);
	}

	protected void endLiveViewDisplay(boolean notifyUi) {
		vendorEndLiveViewDisplay(notifyUi);
	}

	protected void enterLiveViewAtStart() {
		// Used at start-up to show live view with the UI told.
		startLiveViewDisplay(true);
	}

	public boolean getIsLiveViewStarted() {
		return vendorGetIsLiveViewStarted();
	}

	/** Fetches one live view frame; the data holds the container header. */
	public PtpCommand GetLiveViewCommand() {
		return vendorGetLiveViewCommand();
	}

	/** A touch on the live view at (x, y) of a w x h view moves the AF area there. */
	public void changeLiveViewFocusCmd(final float x, final float y, final int w, final int h) {
		queue(new Runnable() {
			@Override
			public void run() {
				// The touch position and view size are passed to the vendor class unchanged.
				vendorChangeLiveViewFocus(x, y, w, h);
			}
		});
	}

	protected void changeAfAreaCmd(int x, int y) {
		// Not queued despite its name; it runs on the caller's thread.
		vendorChangeAfAreaCommand(x, y);
	}

	public void zoomLiveView(final int value) {
		queue(new Runnable() {
			@Override
			public void run() {
				vendorZoomLiveView(value);
			}
		});
	}

	public boolean getIsLiveviewZoomed() {
		return vendorGetIsLiveviewZoomed();
	}

	public Object getLiveviewZoomValue() {
		return vendorGetLiveviewZoomValue();
	}

	public void setLiveviewZoomValue(final Object value) {
		queue(new Runnable() {
			@Override
			public void run() {
				vendorSetLiveviewZoomValue(value);
			}
		});
	}

	public void resetLiveviewZoom() {
		queue(new Runnable() {
			@Override
			public void run() {
				vendorResetLiveviewZoom();
			}
		});
	}

	public boolean getIsSingleZoom() {
		return mIsSingleZoom;
	}

	public void setIsSingleZoom(boolean value) {
		mIsSingleZoom = value;
	}

	public Object getLastZoomValue() {
		return mLastZoomValue;
	}

	public void setLastZoomValue(Object value) {
		mLastZoomValue = value;
	}

	public boolean getIsInBrightLiveView() {
		return mIsInBrightLiveView;
	}

	/** Bright live view swaps the shooting exposure with the one kept for framing. */
	public void setIsInBrightLiveView(final boolean value) {
		if (value == mIsInBrightLiveView)
			return;
		// The flag changes at once, so getIsInBrightLiveView reports the new state before the
		// queued vendorRestoreBrightLiveView runs for either direction.
		mIsInBrightLiveView = value;
		queue(new Runnable() {
			@Override
			public void run() {
				vendorRestoreBrightLiveView();
				// The event is chosen from the value captured at the call.
				sendPtpDeviceEvent(value ? PtpDeviceEvent.BrightLiveViewStart : PtpDeviceEvent.BrightLiveViewEnd);
			}
		});
	}

	// ------------------------------------------------------------------ focus and movie
	public boolean getIsAfSupported() {
		return mIsAfSupported;
	}

	public void startAfDriveCmd() {
		queue(new Runnable() {
			@Override
			public void run() {
				vendorStartAfDrive();
			}
		});
	}

	public void stopAfDriveCmd() {
		queue(new Runnable() {
			@Override
			public void run() {
				vendorStopAfDrive();
			}
		});
	}

	public void startStopAfDriveCmd() {
		// Decides by mAfRunning at call time, not when the work runs, so two quick calls can queue
		// the same direction twice.
		if (mAfRunning)
			stopAfDriveCmd();
		else
			startAfDriveCmd();
	}

	protected int seekFocus(int direction, int amount) {
		return vendorSeekFocus(direction, amount);
	}

	protected int moveFocusByStep(int direction, int amount) {
		return vendorMoveFocusByStep(direction, amount);
	}

	/** Direction 1 near, 2 far. */
	public void seekFocusCmd(final int direction, final int amount) {
		queue(new Runnable() {
			@Override
			public void run() {
				seekFocus(direction, amount);
			}
		});
	}

	public void seekFocusMinCmd() {
		queue(new Runnable() {
			@Override
			public void run() {
				vendorSeekFocusMin();
			}
		});
	}

	public void seekFocusMaxCmd() {
		queue(new Runnable() {
			@Override
			public void run() {
				vendorSeekFocusMax();
			}
		});
	}

	protected PtpCommand getMfDriveCommand(int direction, int amount) {
		// Operation 0x9204 with direction then amount; the command is built here and not executed.
		return newPtpCommand(0x9204).addParam(direction).addParam(amount);
	}

	public boolean getIsMovieRecordingSupported() {
		return mIsMovieRecordingSupported;
	}

	public boolean getIsMovieRecordingStarted() {
		return mIsMovieRecordingStarted;
	}

	public void startMovieRecCmd() {
		queue(new Runnable() {
			@Override
			public void run() {
				vendorStartMovieRec();
			}
		});
	}

	public void stopMovieRecCmd() {
		queue(new Runnable() {
			@Override
			public void run() {
				vendorStopMovieRec();
			}
		});
	}

	// ------------------------------------------------------------------ storages and objects
	protected PtpCommand getEventCommand() {
		// Operation 0x90C7 with no parameters; built but not executed.
		return newPtpCommand(0x90C7);
	}

	protected PtpCommand getObjectInfoCommand(int objectId) {
		return newPtpCommand(0x1008).addParam(objectId);
	}

	protected PtpCommand getThumbCommand(int objectId) {
		return newPtpCommand(0x100A).addParam(objectId);
	}

	public ConcurrentHashMap<Integer, PtpStorageInfo> getPtpStorages() {
		return mPtpStorages;
	}

	private void loadStorages() {
		// The vendor command comes first; otherwise the standard GetStorageIDs (0x1004).
		PtpCommand cmd = getVendorStorageIdsCommand();
		if (cmd == null)
			cmd = newPtpCommand(0x1004);
		cmd.execute();
		if (cmd.isDataOk()) {
			// The data is parsed before reading the id array; on a failed command the storage map
			// stays as it was.
			cmd.incomingData().parse();
			for (int storageId : cmd.incomingData().nextU32Array())
				getStorageInfo(storageId);
		}
	}

	protected void getStorageInfo(int storageId) {
		// GetStorageInfo (0x1005); an existing entry is updated in place, so its objects map
		// survives the refresh.
		PtpCommand cmd = newPtpCommand(0x1005).addParam(storageId).execute();
		if (cmd.isDataOk()) {
			PtpStorageInfo storage = mPtpStorages.get(storageId);
			if (storage == null)
				mPtpStorages.put(storageId, new PtpStorageInfo(storageId, cmd.incomingData()));
			else
				storage.update(cmd.incomingData());
			sendPtpDeviceEvent(PtpDeviceEvent.SdCardInfoUpdated);
		}
	}

	protected void sdCardRemoved(int storageId) {
		// The storage's object map goes with it.
		mPtpStorages.remove(storageId);
		sendPtpDeviceEvent(PtpDeviceEvent.SdCardInfoUpdated);
	}

	public boolean getIsPtpObjectsLoaded() {
		return mIsPtpObjectsLoaded;
	}

	/** Reads the object infos of every card; blocks. */
	public void loadObjectInfos() {
		for (PtpStorageInfo storage : mPtpStorages.values()) {
			// GetObjectHandles (0x1007) for this storage with the other two parameters 0; each
			// handle then costs one GetObjectInfo, and failed ones are skipped.
			PtpCommand cmd = newPtpCommand(0x1007).addParam(storage.storageId).addParam(0).addParam(0).execute();
			if (!cmd.isDataOk())
				continue;
			cmd.incomingData().parse();
			for (int handle : cmd.incomingData().nextU32Array()) {
				PtpObjectInfo info = getObjectInfo(handle);
				if (info != null)
					storage.objects.put(handle, info);
			}
		}
		// Set even when some storages failed to list.
		mIsPtpObjectsLoaded = true;
	}

	public PtpObjectInfo getObjectInfo(int objectId) {
		PtpCommand cmd = getObjectInfoCommand(objectId).execute();
		// GetObjectInfo (0x1008); null when the command fails.
		return cmd.isDataOk() ? new PtpObjectInfo(objectId, cmd.incomingData()) : null;
	}

	/** A new picture on the card: kept, reported, and in LRTimelapse mode measured. */
	protected void imageObjectAdded(PtpObjectInfo info) {
		if (info == null)
			return;
		PtpStorageInfo storage = mPtpStorages.get(info.storageId);
		// The object is stored in its storage even when it turns out to be a backup image.
		if (storage != null)
			storage.objects.put(info.objectId, info);
		// A backup image stops here: it changes neither last id and raises no event.
		if (vendorIsBackupImage(info))
			return;
		// Anything not JPG counts as the last RAW.
		if (info.isJpg())
			mLastJpgObjectId = info.objectId;
		else
			mLastRawObjectId = info.objectId;
		// a series frame counts by its RAW, before the screens hear of it
		if (mIsLrTimelapseMode && !info.isJpg())
			lrtFrameAdded();
		sendPtpDeviceEvent(PtpDeviceEvent.ObjectAdded, info);
		// In LRTimelapse mode the JPG may be downloaded and measured here, which blocks the thread
		// that reported the new object.
		if (mIsLrTimelapseMode)
			lrtObjectAdded(info);
	}

	public int lastJpgObjectId() {
		return mLastJpgObjectId;
	}

	public int lastRawObjectId() {
		return mLastRawObjectId;
	}

	/** False while a bracketing, focus stacking or timelapse series has more shots to take. */
	public boolean isLastImageInSequence() {
		// Bracketing wins over focus stacking and timelapse; with three values this is true only
		// at index 2.
		if (mBracketingValues != null)
			return mCurrentBracketing >= mBracketingValues.size() - 1;
		if (mIsInFocusStacking)
			return mStopFocusStacking || mCurrentFocusStackingImage >= mFocusStackingImageCount;
		// Copied to a local because another thread may clear mTimelapse between the check and the
		// read.
		TimelapseInterval timelapse = mTimelapse;
		if (timelapse != null)
			return mTimelapseCurrentFrame >= timelapse.frameCount;
		return true;
	}

	/**
	 * Where a picture is saved: with useName the camera's name in the saving folder (where a
	 * download is looked for); otherwise a new numbered name from the SDRAM settings.
	 */
	public File getObjectSaveFile(String name, boolean useName, int formatCode) {
		File folder = new File(mPrefs.getSdramSavingLocation());
		// The folder is created on every call; with useName the camera's file name is kept.
		folder.mkdirs();
		if (useName)
			return new File(folder, name);
		int dot = name.lastIndexOf('.');
		// The extension includes its dot; without a dot in the name, JPEG gets .JPG and any other
		// format no extension.
		String extension = dot >= 0 ? name.substring(dot) : (formatCode == PtpObjectInfo.FORMAT_EXIF_JPEG ? ".JPG" : "");
		int number = mPrefs.getSdramNumbering();
		// The counter advances at once, so every call consumes a number even if the file is never
		// written.
		mPrefs.setSdramNumbering(number + 1);
		// Prefix P, number 42 and name x.JPG give P0042.JPG; numbers above 9999 print with more
		// digits.
		return new File(folder, String.format("%s%04d%s", mPrefs.getSdramPrefix(), number, extension));
	}

	protected PtpCommand getPartialObjectCommand(PtpObjectInfo info, int maxSize, File saveFile,
			PtpPartialObjectProcessor.PtpPartialObjectProgressListener listener, boolean doSaveFile) {
		PtpCommand cmd = vendorGetPartialObjectCommand(info, maxSize, saveFile, listener, doSaveFile);
		if (cmd == null) {
			// The processor gets the object's compressed size, the chunk size and the target file,
			// and is attached as the command's final processor.
			PtpPartialObjectProcessor processor = new PtpPartialObjectProcessor(info.objectCompressedSize, maxSize, saveFile);
			processor.setProgressListener(listener);
			// GetPartialObject (0x101B): object id, offset 0 and maxSize.
			cmd = newPtpCommand(0x101B).addParam(info.objectId).addParam(0).addParam(maxSize).setFinalProcessor(processor);
		}
		return cmd;
	}

	protected void getObjectFromSdramFinished(PtpDeviceEvent event, ImageObjectHelper helper) {
		sendPtpDeviceEvent(event, helper);
		// After the listeners, a JPG is measured for the LRTimelapse correction.
		if (mIsLrTimelapseMode && helper.objectInfo.isJpg())
			processLrtJpg(helper.file);
	}

	/**
	 * Downloads an object of the card into the saving folder; blocks. Without a listener the
	 * screens get the GetObjectFromCamera events.
	 */
	public void getObjectFromCamera(final ImageObjectHelper helper, final PtpPartialObjectProcessor.PtpPartialObjectProgressListener listener) {
		helper.file = getObjectSaveFile(helper.objectInfo.filename, true, helper.objectInfo.objectFormatCode);
		// a download the screens show is a busy phase, as one from the camera's memory
		if (listener == null) {
			addBusyStatus(4);
			sendPtpDeviceEvent(PtpDeviceEvent.GetObjectFromCamera, helper);
		}
		// Chunk size is the compressed size capped at 1048576 and at least 1: 0 gives 1, 300000
		// stays 300000, 5000000 gives 1048576.
		int maxSize = Math.max(1, Math.min(helper.objectInfo.objectCompressedSize, 1048576));
		PtpCommand cmd = getPartialObjectCommand(helper.objectInfo, maxSize, helper.file,
				new PtpPartialObjectProcessor.PtpPartialObjectProgressListener() {
					@Override
					public void onProgress(int progress) {
						helper.progress = progress;
						if (listener != null)
							listener.onProgress(progress);
						else
							sendPtpDeviceEvent(PtpDeviceEvent.GetObjectFromCameraProgress, helper);
					}
				}, false).execute();
		// A failed download is only logged; the finished event and busy removal below still
		// follow.
		if (!cmd.isResponseOk())
			Log.e(TAG, "Download of " + helper.objectInfo.filename + " failed: " + cmd.getResponseCode());
		if (listener == null) {
			sendPtpDeviceEvent(PtpDeviceEvent.GetObjectFromCameraFinished, helper);
			removeBusyStatus(4);
		}
	}

	/** The large preview of an object (container with header), or null. */
	public byte[] getLargeThumbCmd(int objectId) {
		// Operation 0x90C4 when the camera lists it, else the standard GetThumb (0x100A); runs on
		// the caller's thread.
		PtpCommand cmd = newPtpCommand(getIsCommandSupported(0x90C4) ? 0x90C4 : 0x100A).addParam(objectId).execute();
		return cmd.isDataOk() ? cmd.incomingData().data() : null;
	}

	/** Deletes the object from the card; blocks. */
	public void deleteObjectCmd(ImageObjectHelper helper) {
		// DeleteObject (0x100B); the local entry is removed only on an OK response.
		PtpCommand cmd = newPtpCommand(0x100B).addParam(helper.objectInfo.objectId).execute();
		if (cmd.isResponseOk()) {
			PtpStorageInfo storage = mPtpStorages.get(helper.objectInfo.storageId);
			if (storage != null)
				storage.objects.remove(helper.objectInfo.objectId);
		}
	}

	// ------------------------------------------------------------------ LRTimelapse
	public boolean getIsLrTimelapseMode() {
		return mIsLrTimelapseMode;
	}

	public void setIsLrTimelapseMode(boolean value) {
		mIsLrTimelapseMode = value;
	}

	public boolean getIsLrtEcEnabled() {
		return mIsLrtEcEnabled;
	}

	public void setIsLrtEcEnabled(boolean value) {
		mIsLrtEcEnabled = value;
		// Turning correction on restarts the EV average and takes the start EV from the camera or
		// uses 0.
		if (value) {
			resetLrtEcEvAverage();
			mLrtEcStarEv = mLrtEcUseCurrentEvAtStart ? vendorGetCameraEvReading() : 0;
		}
		sendPtpDeviceEvent(PtpDeviceEvent.LrtEcStatusChanged, value);
	}

	public int getLrtEcFrameCheck() {
		return mLrtEcFrameCheck;
	}

	public void setLrtEcFrameCheck(int value) {
		mLrtEcFrameCheck = value;
	}

	public boolean getLrtEcUseCurrentEvAtStart() {
		return mLrtEcUseCurrentEvAtStart;
	}

	public void setLrtEcUseCurrentEvAtStart(boolean value) {
		mLrtEcUseCurrentEvAtStart = value;
	}

	public int getLrtEcShutterMin() {
		return mLrtEcShutterMin;
	}

	public void setLrtEcShutterMin(int value) {
		mLrtEcShutterMin = value;
	}

	public int getLrtEcEvDifference() {
		return mLrtEcEvDifference;
	}

	public void setLrtEcEvDifference(int value) {
		mLrtEcEvDifference = value;
	}

	public int getLrtEcDirection() {
		return mLrtEcDirection;
	}

	public void setLrtEcDirection(int value) {
		mLrtEcDirection = value;
	}

	public float getLrtEcEvStep() {
		return getEvStep();
	}

	protected double getLrtEcEvAverage() {
		// With no samples the camera's current reading stands in; a sum of 6.0 over 3 frames gives
		// 2.0.
		return mLrtEcEvCount > 0 ? mLrtEcEvSum / mLrtEcEvCount : vendorGetCameraEvReading();
	}

	protected void resetLrtEcEvAverage() {
		mLrtEcEvSum = 0;
		mLrtEcEvCount = 0;
	}

	public boolean getIsLrTimelapseHc() {
		return mIsLrTimelapseHc;
	}

	public void setIsLrTimelapseHc(boolean value) {
		mIsLrTimelapseHc = value;
		// The frame-skip counter restarts, and turning on asks the camera for RAW+JPG; turning off
		// leaves the camera's format as it is.
		mLrTimelapseHcFrameCurrent = 0;
		updateLrtJpgCapture();
	}

	public int getLrTimelapseHcMinShutter() {
		return mLrTimelapseHcMinShutter;
	}

	public void setLrTimelapseHcMinShutter(int value) {
		mLrTimelapseHcMinShutter = value;
	}

	public int getLrTimelapseHcMaxIso() {
		return mLrTimelapseHcMaxIso;
	}

	public void setLrTimelapseHcMaxIso(int value) {
		mLrTimelapseHcMaxIso = value;
	}

	public int getLrTimelapseHcDirection() {
		return mLrTimelapseHcDirection;
	}

	public void setLrTimelapseHcDirection(int value) {
		mLrTimelapseHcDirection = value;
	}

	public int getLrTimelapseHcFrameSkip() {
		return mLrTimelapseHcFrameSkip;
	}

	public void setLrTimelapseFrameSkip(int value) {
		mLrTimelapseHcFrameSkip = value;
	}

	public int getLrtHcFloatAvgSize() {
		return mLrtHcFloatAvgSize;
	}

	public void setLrtHcFloatAvgSize(int value) {
		mLrtHcFloatAvgSize = value;
	}

	public boolean getLrTimelapseAlwaysJpg() {
		return mLrTimelapseAlwaysJpg;
	}

	public void setLrTimelapseAlwaysJpg(boolean value) {
		mLrTimelapseAlwaysJpg = value;
		updateLrtJpgCapture();
	}

	/** The camera adds a JPG to each RAW while the correction or always-JPG needs one of every frame. */
	private void updateLrtJpgCapture() {
		// This only ever asks for RAW+JPG; nothing here switches back to RAW alone.
		if (mIsLrTimelapseHc || mLrTimelapseAlwaysJpg)
			lrtJpgCapture();
	}

	/** RAW+JPG; the camera keeps it (a switch back could come late, after a newer request). */
	private void lrtJpgCapture() {
		queue(new Runnable() {
			@Override
			public void run() {
				vendorToggleRawJpgCapture(true);
			}
		});
	}

	public void setLrtHcEvStep(int value) {
		mLrtHcEvStep = value;
	}

	public RectF getLrtHcHistRect() {
		return mLrtHcHistRect;
	}

	/** The region measured (null: the whole picture); the given picture is measured again. */
	public void setLrtHcHistRect(RectF rect, Mat image) {
		mLrtHcHistRect = rect;
		if (image != null) {
			// The pool is cleared first, so the average restarts from this picture alone.
			resetLrtHcAverage();
			measureLrtJpg(image);
		}
	}

	/** The average of the JPG brightness over the pool of the last frames. */
	public double getLrTimelapseHcAverage() {
		// the pool grows on the event thread while the screen reads it
		synchronized (mLrtHcAveragePool) {
			// An empty pool falls back to the last single measurement; a pool of 100, 110 and 120
			// gives 110.
			if (mLrtHcAveragePool.isEmpty())
				return mLrTimelapseHcLastAverage;
			double sum = 0;
			for (double v : mLrtHcAveragePool)
				sum += v;
			return sum / mLrtHcAveragePool.size();
		}
	}

	public double getLrTimelapseHcLastAverage() {
		return mLrTimelapseHcLastAverage;
	}

	public double getLrTimelapseHcReferenceAverage() {
		return mLrtHcReferenceAverage;
	}

	public void useCurrentAverageAsReference() {
		mLrtHcReferenceAverage = getLrTimelapseHcAverage();
		sendPtpDeviceEvent(PtpDeviceEvent.LrtHcAverage);
	}

	public void setLrTimelapseReference(double delta) {
		// The delta adds to the current reference: 110 and -5 give 105.
		mLrtHcReferenceAverage += delta;
		sendPtpDeviceEvent(PtpDeviceEvent.LrtHcAverage);
	}

	public void resetLrtHcAverage() {
		synchronized (mLrtHcAveragePool) {
			mLrtHcAveragePool.clear();
		}
	}

	public void clearLrStats() {
		mLrLastCaptureTime = 0;
		mLrLastInterval = 0;
		mLrFrameNumber = 0;
	}

	public long getLrLastCaptureTime() {
		return mLrLastCaptureTime;
	}

	public long getLrLastInterval() {
		return mLrLastInterval;
	}

	public int getLrFrameNumber() {
		return mLrFrameNumber;
	}

	/** The next frame also brings a JPG to look at. */
	public void lrTimelapseRequestImgReview() {
		// The flag is set before the format change is queued, so the next JPG to arrive is
		// downloaded.
		mLrtJpgRequested = true;
		lrtJpgCapture();
	}

	/** The frame statistics of a series shot. */
	private void lrtFrameAdded() {
		long now = System.currentTimeMillis();
		// The first frame after clearLrStats has no interval; RAWs 12000 ms apart give 12000.
		if (mLrLastCaptureTime > 0)
			mLrLastInterval = now - mLrLastCaptureTime;
		mLrLastCaptureTime = now;
		mLrFrameNumber++;
	}

	/** The exposure correction of a series shot. */
	private void lrtCaptureComplete() {
		if (mIsLrtEcEnabled) {
			// Runs for every completed capture in LRTimelapse mode; unless resetLrtEcEvAverage is
			// called, the count keeps growing and vendorProcessLrtEc runs after every later
			// capture.
			mLrtEcEvSum += vendorGetCameraEvReading();
			mLrtEcEvCount++;
			if (mLrtEcEvCount >= mLrtEcFrameCheck)
				vendorProcessLrtEc();
		}
		if (mIsLrTimelapseHc)
			vendorSetTargetShutterAndIso();
	}

	private void lrtObjectAdded(PtpObjectInfo info) {
		if (info.isJpg() && (mLrtJpgRequested || mLrTimelapseAlwaysJpg || mIsLrTimelapseHc)) {
			ImageObjectHelper helper = new ImageObjectHelper(info);
			// The download blocks this thread and raises the GetObjectFromCamera events, as no
			// listener is passed.
			getObjectFromCamera(helper, null);
			processLrtJpg(helper.file);
			// With the preference set, the JPG is deleted from the card after measuring, leaving
			// the RAW.
			if (mPrefs.getLrtDeleteSdcardJpg())
				deleteObjectCmd(helper);
		}
	}

	/** Measures a JPG of the series; the correction follows every frame skip + 1 frames. */
	private void processLrtJpg(File file) {
		Mat image = ImageObjectHelper.loadImageToMat(file.getAbsolutePath());
		mLrtJpgRequested = false;
		if (image == null)
			return;
		// Listeners get the decoded image before it is measured.
		sendPtpDeviceEvent(PtpDeviceEvent.LrtJpgMat, image);
		measureLrtJpg(image);
		if (mPrefs.getLrtDeleteAndroidJpg())
			file.delete();
		if (mIsLrTimelapseHc) {
			mLrTimelapseHcFrameCurrent++;
			// The analysis runs on every skip + 1 measured JPG: skip 0 means every frame, skip 2
			// means frames 3, 6 and so on.
			if (mLrTimelapseHcFrameCurrent > mLrTimelapseHcFrameSkip) {
				mLrTimelapseHcFrameCurrent = 0;
				vendorDoHcAnalysis();
			}
		}
	}

	/** The mean brightness (0..255) of the picture or its region goes into the pool. */
	private void measureLrtJpg(Mat image) {
		Mat gray = new Mat();
		// A four-channel image is treated as BGRA, any other as BGR.
		Imgproc.cvtColor(image, gray, image.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
		Mat measured = gray;
		if (mLrtHcHistRect != null) {
			// The rectangle is truncated to whole pixels and its right and bottom edges are
			// included, then clipped to the image: left 10.7, top 20, width 99.5, height 50 in a
			// 200x100 image give x 10, y 20, w 100, h 51.
			int x = Math.max(0, (int) mLrtHcHistRect.left);
			int y = Math.max(0, (int) mLrtHcHistRect.top);
			int w = Math.min(gray.cols() - x, (int) mLrtHcHistRect.width() + 1);
			int h = Math.min(gray.rows() - y, (int) mLrtHcHistRect.height() + 1);
			// An empty or off-image region falls back to the whole picture.
			if (w > 0 && h > 0)
				measured = gray.submat(new Rect(x, y, w, h));
		}
		mLrTimelapseHcLastAverage = Core.mean(measured).val[0];
		// Float size 0 keeps one value; size 2 keeps 5, dropping the oldest once more arrive.
		int poolSize = mLrtHcFloatAvgSize == 0 ? 1 : mLrtHcFloatAvgSize * 2 + 1;
		synchronized (mLrtHcAveragePool) {
			mLrtHcAveragePool.add(mLrTimelapseHcLastAverage);
			while (mLrtHcAveragePool.size() > poolSize)
				mLrtHcAveragePool.removeFirst();
		}
		sendPtpDeviceEvent(PtpDeviceEvent.LrtHcAverage);
	}
}
