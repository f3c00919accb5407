/*
 * Builds one camera-control screen that serves two vendors from a single layout: Nikon controls
 * are shown for vendor id 1200 and Canon controls for 1193. onCreateView finds and wires the views
 * of both vendors, and nothing device-specific is shown until initFragment fills them. Taps and
 * hardware keys flow out as mPtpDevice commands or property choosers. Results flow back through
 * onPtpDeviceEvent, onPtpPropertyChanged and onPtpServiceEvent, which repaint the matching views;
 * the init methods feed current values through the same handlers, so a fresh screen and a live
 * update are painted alike. A few fields carry shared state: mIsFullScreen and mIsLvLayout choose
 * the right pane during live view, mIsInImageReview swaps the live view surface for a GL image
 * viewer, and mHistogramMode picks the histogram drawn over reviewed images.
 */
package com.telnonex.dashboard.fragments;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnonex.dashboard.MainActivity;
import com.telnonex.dashboard.R;
import com.telnonex.dashboard.dialogs.AudioShootingDialog;
import com.telnonex.dashboard.dialogs.CanonFlashDialog;
import com.telnonex.dashboard.dialogs.CommentDialog;
import com.telnonex.dashboard.dialogs.CustomBracketingDialog;
import com.telnonex.dashboard.dialogs.DofCalculatorDialog;
import com.telnonex.dashboard.dialogs.FocusStackingDialog;
import com.telnonex.dashboard.dialogs.LiveviewSettingsDialog;
import com.telnonex.dashboard.dialogs.NikonFlashClsDialog;
import com.telnonex.dashboard.dialogs.NikonFocusDialog;
import com.telnonex.dashboard.dialogs.NikonPropertiesDialog;
import com.telnonex.dashboard.dialogs.PatientInfoDialog;
import com.telnonex.dashboard.dialogs.ProfilesDialog;
import com.telnonex.dashboard.dialogs.TimePickerDialog;
import com.telnonex.dashboard.dialogs.TimelapseDialog;
import com.telnonex.dashboard.helper.AutoRepeatImageView;
import com.telnonex.dashboard.helper.CheckableImageView;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.helper.DslrHelper;
import com.telnonex.dashboard.helper.ExposureIndicatorDisplay;
import com.telnonex.dashboard.helper.LiveViewGlSurfaceView;
import com.telnonex.dashboard.helper.TimeSpan;
import com.telnonex.dashboard.imgzoom.GlImageViewer;
import com.telnonex.dashboard.lib.helper.ImageObjectHelper;
import com.telnonex.dashboard.lib.helper.ProfilesHelper;
import com.telnonex.dashboard.lib.ptp.PtpBuffer;
import com.telnonex.dashboard.lib.ptp.PtpCanonFlashInfo;
import com.telnonex.dashboard.lib.ptp.PtpObjectInfo;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.PtpStorageInfo;
import com.telnonex.dashboard.lib.ptp.command.PtpCommand;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.opencv.core.Mat;

public class NikonOldFragment extends DslrFragmentBase {
    private static final String TAG = "NikonOldFragment";

    /**
     * Left column of capture controls. busyBegin disables and busyEnd re-enables every control in
     * it, and both full screen and image review hide it, so any control added here is locked
     * during camera operations.
     */
    private LinearLayout mLayoutLeft;
    private LinearLayout mLayoutLeftScroll;
    /**
     * Right-side container that toggleFullScreen and displayImageReview hide or show as a whole;
     * updateRightLayouts separately decides which vendor pane is visible, and the two settings are
     * applied independently of each other.
     */
    private LinearLayout mLayoutRightContainer;
    /**
     * Nikon still-shooting pane. setLayoutVisibilities shows it only for vendor 1200.
     * updateRightLayouts hides it in full screen, or when mIsLvLayout selects the live view pane
     * in its place.
     */
    private ScrollView mLayoutRight;
    private LinearLayout mLayoutRightLayout;

    /**
     * Live view pane holder used by both vendors. updateRightLayouts shows it whenever mIsLvLayout
     * is set outside full screen, together with mNikonLayoutRightLv or mCanonLayoutRightLv
     * depending on the active vendor.
     */
    private LinearLayout mLayoutRightLvContainer;
    private ScrollView mNikonLayoutRightLv;
    private LinearLayout mNikonLayoutRightLvLayout;

    /**
     * Canon counterpart of mLayoutRight. It is shown only for vendor 1193, and updateRightLayouts
     * swaps it against mCanonLayoutRightLv.
     */
    private ScrollView mLayoutCanonRight;
    private LinearLayout mLayoutCanonRightLayout;

    private ScrollView mCanonLayoutRightLv;
    private LinearLayout mCanonLayoutRightLvLayout;

    /**
     * Frame that hosts the live view surface. startLiveviewDisplay adds a new
     * LiveViewGlSurfaceView to it and stopLiveviewDisplay removes every child, so anything else
     * placed here would be cleared along with the surface.
     */
    private FrameLayout mLayoutCenter;
    /**
     * Progress grid. busyBegin shows it through showProgressLayout and busyEnd hides it; its
     * bracketing, timelapse and focus stacking rows show or hide themselves from device state.
     */
    private GridLayout mProgressLayout;
    /**
     * Overlay carrying the bright live view, zoom and settings buttons. setLayoutVisibilities
     * hides it, and toggleFocusLayoutVisibility shows it while live view runs.
     */
    private RelativeLayout mLvTopOverlayLayout;
    /**
     * Focus control groups, one per vendor. toggleFocusLayoutVisibility shows only the one
     * matching the active vendor during live view.
     */
    private RelativeLayout mNikonLayoutLvFocus;
    private RelativeLayout mCanonLayoutLvFocus;

    private LinearLayout mLayoutTop;
    private LinearLayout mLayoutTopLayout;
    /**
     * Bottom bar holder, hidden only during image review; setLayoutVisibilities chooses which of
     * the two vendor bottom layouts below is visible.
     */
    private RelativeLayout mBottomContainer;
    private RelativeLayout mNikonBottomLayout;
    private RelativeLayout mCanonBottomLayout;
    private RelativeLayout mImageReviewLayout;

    /**
     * Shutter button. Its checked state follows bulb mode: it is set on BulbModeStart and cleared
     * on BulbModeEnd and by busyEnd. A red filter on it marks capture to SDRAM.
     */
    private CheckableImageView mBtnInitiateCapture;
    /**
     * AF button. The Nikon click handler reads its checked state, which AfDriveStart and
     * AfDriveEnd events keep, to choose between stopping and starting the AF drive; a red filter
     * marks the AF-before-capture preference.
     */
    private CheckableImageView mBtnAf;
    private CheckableImageView mBtnRec;
    private TextView mTxtExposureDelay;
    private CheckableImageView mBtnCameraProfile;

    /**
     * Nikon still-shooting controls. Each opens a chooser for one property code, is repainted by
     * onNikonPtpPropertyChanged when that code changes, and receives its current property in
     * initRightPart; all three places must use the same code.
     */
    private CheckableImageView mBtnCaptureAreaCrop;
    private CheckableImageView mBtnCompressionSetting;
    private CheckableImageView mBtnImageSize;
    private TextView mTxtIso;
    private CheckableImageView mBtnWhiteBalance;
    private CheckableImageView mBtnExposureMetering;
    private CheckableImageView mBtnFocusMetering;
    private CheckableImageView mBtnAfMode;
    private CheckableImageView mBtnCaptureMode;
    private TextView mTxtBurstNumber;
    private TextView mTxtExposureCompensation;
    private TextView mTxtExposureEvStep;
    private CheckableImageView mBtnActivePicCtrl;
    private CheckableImageView mBtnActiveDLightning;
    private CheckableImageView mBtnFlashMode;
    private TextView mTxtFlashComp;
    private CheckableImageView mBtnFocusPoint;
    private TextView mTxtRecordingMedia;
    private CheckableImageView mBtnImageComment;

    /**
     * Nikon live view controls, wired in initRightLvView, filled in initRightLvPart and repainted
     * in onNikonPtpPropertyChanged. The movie shutter, aperture, ISO and EV texts use their own
     * codes, 53672 to 53675, separate from the still-shooting ones.
     */
    private TextView mLvZoom;
    private CheckableImageView mLvSelector;
    private TextView mLvBLV;
    private CheckableImageView mLvSettings;
    private CheckableImageView mLvPreview;
    private CheckableImageView mLvWhiteBalance;

    private CheckableImageView mLvFocusMode;
    private TextView mAfAtLiveView;
    private TextView mVideoMode;
    private CheckableImageView mMovieRecordSize;
    private CheckableImageView mMovieRecordWithVoice;
    private CheckableImageView mMovieRecordMicrophoneLevel;
    private TextView mMovieShutterSpeed;
    private TextView mMovieFStop;
    private TextView mMovieIso;
    private TextView mMovieEV;

    /**
     * Canon live view controls: an AF mode chooser for property 53690 and three zoom buttons that
     * pass the fixed levels 1, 5 and 10 to zoomLiveView.
     */
    private CheckableImageView mCanonLvAfModeSelect;
    private CheckableImageView mCanonLvZoom1;
    private CheckableImageView mCanonLvZoom5;
    private CheckableImageView mCanonLvZoom10;

    /**
     * Lists every device the service reports. Picking an entry other than the current device calls
     * switchToPtpDevice on the service.
     */
    private Spinner mSpinnerPtpDeviceSelector;
    private CheckableImageView mBtnLastImage;
    private CheckableImageView mBtnLv;
    private CheckableImageView mBtnCustomBracketing;
    private CheckableImageView mBtnFocusBracketing;

    private CheckableImageView mBtnNikonCls;
    private CheckableImageView mBtnAudioShooting;

    private CheckableImageView mBtnCameraInfo;
    private CheckableImageView mBtnGallery;
    private CheckableImageView mBtnSettings;

    /**
     * Nikon bottom bar exposure texts. txtShutter is painted from property 53504 when the camera
     * supports it and from 20493 otherwise.
     */
    private TextView txtShutter;
    private TextView txtAperture;

    /**
     * Battery icon. Both vendor handlers paint it from property 20481, so it serves Canon devices
     * as well.
     */
    private ImageView mNikonBattery;
    private ImageView mFlashIndicator;
    private ImageView mEvCompensationIndicator;
    private ImageView mFlashCompensationIndicator;
    /**
     * Two exposure scales. The Nikon one receives the values of properties 53513 and 53681 divided
     * by 6; the Canon one receives the float carried by CanonEvDisplay events unchanged.
     */
    private ExposureIndicatorDisplay mExposureIndicator;
    private ExposureIndicatorDisplay mCanonExposureIndicator;

    /**
     * Storage text such as [E/350] or [1.2k]. It is recoloured red while capture goes to SDRAM and
     * green otherwise.
     */
    private TextView mSdcard;

    /**
     * Focal length text, for example 50.0mm. Tapping it opens the depth of field dialog.
     */
    private TextView mFocalLength;

    /**
     * Full screen and layout switch icons, visible only while live view runs.
     * updateFullscreenSwitch picks their images from mIsFullScreen and mIsLvLayout.
     */
    private ImageView mFullScreen;
    private ImageView mLvLayoutSwitch;
    /**
     * AE lock label, shown only when Nikon property 53509 equals 1.
     */
    private TextView mAeLockStatus;

    /**
     * Top bar mode buttons. The scene and effects buttons appear only for particular values of
     * property 20494, and the camera mode button follows host mode support.
     */
    private CheckableImageView mBtnShootingMode;
    private CheckableImageView mBtnSceneMode;
    private CheckableImageView mBtnEffectsMode;
    private CheckableImageView mBtnCameraMode;
    private CheckableImageView mBtnLrTimelapse;

    /**
     * Backs mSpinnerPtpDeviceSelector. populateDeviceListAdapter clears and refills it on every
     * initTopPart, and ArrayAdapter labels each entry with the device's toString.
     */
    private ArrayAdapter<PtpDeviceBase> mListAdapter;

    /**
     * Progress grid rows. Device events write the status, file name and download bar;
     * updateBracketingInfo, updateTimelapseInfo and updateFocusStackingInfo show or hide the mode
     * rows and their buttons.
     */
    private TextView mProgressStatusMessage;
    private TextView mProgressFilename;
    private ProgressBar mProgressDownload;
    private TextView mProgressBracketing;
    private TextView mProgressTimelapse;
    private Button mProgressStopTimelapse;
    private Button mProgressPauseTimelapse;
    private Button mProgressResumeTimelapse;
    private TextView mLastCaptureTime;
    private TextView mProgressFocusStacking;
    private Button mProgressStopFocusStacking;

    private CheckableImageView mBtnTimelapse;
    private CheckableImageView mBtnImageShare;

    /**
     * Nikon live view focus controls. The arrows move focus by mFocusStep steps, and the seek bar
     * and its label set that step.
     */
    private CheckableImageView mFocusMin;
    private CheckableImageView mFocusMax;
    private AutoRepeatImageView mFocusLeft;
    private AutoRepeatImageView mFocusRight;
    private TextView mFocusStepDisplay;
    private SeekBar mFocusStepSeekBar;

    /**
     * Image review viewer. displayImageReview creates a new one each time review is entered from
     * outside review. After review ends the field still holds the paused viewer, and
     * calcImageHistogram can still read from it.
     */
    private GlImageViewer mGlImageReview;
    private FrameLayout mImageReviewContainer;
    /**
     * True from displayImageReview(true) until displayImageReview(false). While it is set,
     * startLiveviewDisplay adds no surface, and the back key leaves review instead of going to the
     * base class.
     */
    private boolean mIsInImageReview = false;

    /**
     * Histogram overlay drawn over reviewed images; mBtnHistogramMode cycles mHistogramMode to
     * change it.
     */
    private ImageView mHistogramView;
    private CheckableImageView mBtnHistogramMode;
    /**
     * 0 hides the histogram, while 1 and 2 are passed to ImageObjectHelper.getImageHistogram. It
     * starts at 1, and the button steps through 1, 2, 0 and back to 1.
     */
    private int mHistogramMode = 1;

    /**
     * Focus steps per Nikon arrow press, 10 by default. Only a user move of the seek bar changes
     * it, so code that sets the bar's progress leaves it alone.
     */
    private int mFocusStep = 10;

    /**
     * Live view layout flags. mIsFullScreen hides the side and top panes, and mIsLvLayout swaps
     * the still pane for the live view pane. LiveviewStop clears both, and toggleFullScreen forces
     * mIsFullScreen false when live view is off.
     */
    private boolean mIsFullScreen = false;
    private boolean mIsLvLayout = false;

    /**
     * Current live view surface, or null when there is none. stopLiveviewDisplay pauses it and
     * drops the reference.
     */
    LiveViewGlSurfaceView mNewLvView = null;

    /**
     * Canon still-shooting controls. Each opens the chooser for one property code that
     * onCanonPropertyChanged repaints and initCanonRightPart fills.
     */
    private CheckableImageView mBtnCanonComment;
    private CheckableImageView mBtnCanonImageFormat;
    private TextView mTxtCanonSaveLv;

    private CheckableImageView mBtnCanonFlash;

    private TextView mTxtCanonEv;
    private TextView mTxtCanonIso;
    private CheckableImageView mBtnCanonWb;
    private CheckableImageView mBtnCanonCaptureMode;
    private CheckableImageView mBtnCanonPictureStyle;
    private CheckableImageView mBtnCanonExposureMetering;
    private CheckableImageView mBtnCanonAfMode;
    private TextView mCanonAperture;
    private TextView mCanonShutterSpeed;

    /**
     * Canon focus buttons. The left ones send direction 1 and the right ones direction 2 to
     * seekFocusCmd, with a step of 1, 2 or 3 matching the digit in the field name.
     */
    private AutoRepeatImageView mCanonFocusLeft1;
    private AutoRepeatImageView mCanonFocusLeft2;
    private AutoRepeatImageView mCanonFocusLeft3;
    private AutoRepeatImageView mCanonFocusRight1;
    private AutoRepeatImageView mCanonFocusRight2;
    private AutoRepeatImageView mCanonFocusRight3;

    /**
     * Built in onCreateView before any view is tinted. Red marks an active state: SDRAM capture,
     * movie recording, bright live view, single zoom, AF before capture, audio shooting, and a
     * flash status other than 1. Green is the base tint of the indicators and switches.
     */
    private PorterDuffColorFilter mColorFilterRed;
    private PorterDuffColorFilter mColorFilterGreen;

    /**
     * Counter used in the file names of saved live view frames. It is incremented right after each
     * name is built, so the first file of a process ends in _0, and a failed write still uses up
     * its number.
     */
    private static int sEvfImageNumber = 0;

    // vendor id 1200 is Nikon, 1193 is Canon
    private void setLayoutVisibilities() {
        // Needs mPtpDevice to be set; it is called from onCreateView and on ActivePtpDeviceChanged
        // with a device. A vendor id other than 1200 or 1193 hides both vendors' right and bottom
        // panes. For example, a Canon device leaves only mLayoutCanonRight and mCanonBottomLayout
        // visible among these four.
        mLayoutRight.setVisibility(mPtpDevice.getVendorId() == 1200 ? View.VISIBLE : View.GONE);
        mLayoutCanonRight.setVisibility(mPtpDevice.getVendorId() == 1193 ? View.VISIBLE : View.GONE);

        mNikonBottomLayout.setVisibility(mPtpDevice.getVendorId() == 1200 ? View.VISIBLE : View.GONE);
        mCanonBottomLayout.setVisibility(mPtpDevice.getVendorId() == 1193 ? View.VISIBLE : View.GONE);

        // The live view panes, focus groups and overlay start hidden for every vendor.
        // LiveviewStart events, toggleFocusLayoutVisibility and updateRightLayouts show the right
        // ones once live view runs.
        mNikonLayoutRightLv.setVisibility(View.GONE);
        mCanonLayoutRightLv.setVisibility(View.GONE);

        mNikonLayoutLvFocus.setVisibility(View.GONE);
        mCanonLayoutLvFocus.setVisibility(View.GONE);

        mLvTopOverlayLayout.setVisibility(View.GONE);
    }

    /**
     * Inflates the layout, finds every view and attaches listeners for both vendors. No device
     * values are shown here; initFragment fills the views from onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        // The filters must exist before the init methods below run, because initBottomCommonView
        // and initBottomView tint views with mColorFilterGreen right away.
        mColorFilterRed = new PorterDuffColorFilter(getResources().getColor(R.color.Red), PorterDuff.Mode.SRC_ATOP);
        mColorFilterGreen = new PorterDuffColorFilter(getResources().getColor(R.color.HoloGreenLight), PorterDuff.Mode.SRC_ATOP);

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_nikon_old, container, false);

        mLayoutLeft = (LinearLayout) view.findViewById(R.id.nikon_old_left);
        mLayoutLeftScroll = (LinearLayout) view.findViewById(R.id.nikon_old_left_scroll);
        mLayoutRightContainer = (LinearLayout) view.findViewById(R.id.nikon_old_right_container);

        mLayoutRight = (ScrollView) view.findViewById(R.id.nikon_old_right);
        mLayoutRight.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.d(TAG, "rightLayout keyEvent " + keyCode);
                // Every key event on this pane is consumed, except the Arduino box's keys, which
                // are passed on.
                return event.getSource() != MainActivity.ARDUINO_KEY_SOURCE;
            }
        });
        mLayoutRightLayout = (LinearLayout) view.findViewById(R.id.nikon_old_right_layout);
        mLayoutRightLvContainer = (LinearLayout) view.findViewById(R.id.nikon_old_right_lv_container);
        mNikonLayoutRightLv = (ScrollView) view.findViewById(R.id.nikon_old_right_lv);
        mNikonLayoutRightLvLayout = (LinearLayout) view.findViewById(R.id.nikon_old_right_lv_layout);

        mLayoutCanonRight = (ScrollView) view.findViewById(R.id.canon_old_right);
        mLayoutCanonRightLayout = (LinearLayout) view.findViewById(R.id.canon_old_right_layout);

        mCanonLayoutRightLv = (ScrollView) view.findViewById(R.id.canon_old_right_lv);
        mCanonLayoutRightLvLayout = (LinearLayout) view.findViewById(R.id.canon_old_right_lv_layout);

        mLvTopOverlayLayout = (RelativeLayout) view.findViewById(R.id.nikon_old_lv_top_layout);
        mNikonLayoutLvFocus = (RelativeLayout) view.findViewById(R.id.nikon_old_lvfocuslayout);
        mCanonLayoutLvFocus = (RelativeLayout) view.findViewById(R.id.canon_old_lvfocuslayout);

        mLayoutTop = (LinearLayout) view.findViewById(R.id.nikon_old_top);
        mLayoutTopLayout = (LinearLayout) view.findViewById(R.id.nikon_old_top_layout);
        mBottomContainer = (RelativeLayout) view.findViewById(R.id.nikon_old_bottom_container);

        mNikonBottomLayout = (RelativeLayout) view.findViewById(R.id.nikon_bottom_layout);
        mCanonBottomLayout = (RelativeLayout) view.findViewById(R.id.canon_bottom_layout);

        mImageReviewLayout = (RelativeLayout) view.findViewById(R.id.nikon_old_image_review_layout);
        mImageReviewContainer = (FrameLayout) view.findViewById(R.id.nikon_old_image_review_container);
        mHistogramView = (ImageView) view.findViewById(R.id.nikon_old_histogram_view);
        mBtnHistogramMode = (CheckableImageView) view.findViewById(R.id.nikon_old_img_histogram_mode);
        // Each tap advances the mode from 1 to 2, from 2 to 0 and from 0 to 1, then redraws; in
        // mode 0 calcImageHistogram hides the overlay.
        mBtnHistogramMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mHistogramMode++;
                if (mHistogramMode > 2) {
                    mHistogramMode = 0;
                }
                calcImageHistogram();
            }
        });

        // Runs after every pane it touches has been found above and before the init calls. It
        // reads the vendor id of mPtpDevice, so a device must be active when the view is created.
        setLayoutVisibilities();

        // The views of both vendors are wired whatever the current device is. A switch to the
        // other vendor therefore needs only setLayoutVisibilities and initFragment, as
        // onPtpServiceEvent does, and no new inflate.
        initLeftView(view);
        initTopView(view);
        initBottomCommonView(view);

        initRightView(view);
        initRightLvView(view);
        initBottomView(view);
        initLiveViewTopOverlay(view);
        initLiveViewFocus(view);

        initCanonRightView(view);
        initCanonRightLvView(view);
        initCanonLiveViewFocus(view);
        initCanonBottomView(view);

        initProgressView(view);
        // None of the init calls above use mLayoutCenter; the live view surface is first added to
        // it through initFragment, called from onResume.
        mLayoutCenter = (FrameLayout) view.findViewById(R.id.nikon_old_center);

        return view;
    }

    /**
     * Buttons of the live view top overlay, found and wired in initLiveViewTopOverlay.
     */
    private ImageView mBtnTopLvBLV;
    private ImageView mBtnTopLvZoom;
    private ImageView mBtnTopLvSettings;

    /**
     * Shared by the overlay BLV button and the mLvBLV text. It toggles bright live view only when
     * Canon property 53560 equals 3 or Nikon property 20494 equals 1, the same values the
     * LRTimelapse button requires. With no device, a missing property or another mode, a tap does
     * nothing. For Canon only 53560 is read here, without the 53509 fallback used elsewhere.
     * BrightLiveViewStart and BrightLiveViewEnd events paint the new state.
     */
    private View.OnClickListener mBlvOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mPtpDevice != null) {
                switch (mPtpDevice.getVendorId()) {
                    case 1193:
                        PtpProperty pmMode = mPtpDevice.getPtpProperty(53560);
                        if (pmMode != null) {
                            if ((int) pmMode.getValue() == 3) {
                                mPtpDevice.setIsInBrightLiveView(!mPtpDevice.getIsInBrightLiveView());
                            }
                        }
                        break;
                    case 1200:
                        PtpProperty expMode = mPtpDevice.getPtpProperty(20494);
                        if (expMode != null) {
                            if ((int)expMode.getValue() == 1) {
                                mPtpDevice.setIsInBrightLiveView(!mPtpDevice.getIsInBrightLiveView());
                            }
                        }
                        break;
                }
            }
        }
    };

    /**
     * Wires the overlay shown above live view: bright live view, zoom, and the live view settings
     * dialog.
     */
    private void initLiveViewTopOverlay(View view) {
        Log.d(TAG, "initLiveViewTopOverlay");
        mBtnTopLvBLV = (ImageView) view.findViewById(R.id.lv_blv);
        mBtnTopLvBLV.setOnClickListener(mBlvOnClick);

        mBtnTopLvZoom = (ImageView) view.findViewById(R.id.lv_zoom_ratio);
        // Acts only for Nikon. In single zoom mode a tap alternates between resetting zoom and
        // restoring the remembered zoom value. Otherwise it opens the chooser for property 53667,
        // the same one mLvZoom opens.
        mBtnTopLvZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPtpDevice.getVendorId() == 1200) {
                    if (mPtpDevice.getIsSingleZoom()) {
                        if (mPtpDevice.getIsLiveviewZoomed()) {
                            mPtpDevice.resetLiveviewZoom();
                        } else{
                            mPtpDevice.setLiveviewZoomValue(mPtpDevice.getLastZoomValue());
                        }
                    } else {
                        createDslrDialog(53667, "", null);
                    }
                }
            }
        });
        // Toggles single zoom mode. Entering it needs live view to be zoomed already; the current
        // zoom value is remembered and the icon turns red. Leaving resets zoom and clears the
        // tint. When not zoomed it returns false, so the press is not consumed and Android treats
        // the release as an ordinary click. For example: zoom in, long press, then successive taps
        // reset, restore, reset.
        mBtnTopLvZoom.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mPtpDevice != null) {
                    if (mPtpDevice.getIsSingleZoom()) {
                        mPtpDevice.setIsSingleZoom(false);
                        mPtpDevice.resetLiveviewZoom();
                        mBtnTopLvZoom.setColorFilter(null);
                    } else {
                        if (mPtpDevice.getIsLiveviewZoomed()) {
                            mPtpDevice.setIsSingleZoom(true);
                            mPtpDevice.setLastZoomValue(mPtpDevice.getLiveviewZoomValue());
                            mBtnTopLvZoom.setColorFilter(mColorFilterRed);
                        } else {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
        });
        // Opens the same live view settings dialog as mLvSettings in the Nikon live view pane.
        mBtnTopLvSettings = (ImageView) view.findViewById(R.id.lv_settings);
        mBtnTopLvSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveviewSettingsDialog dialog = new LiveviewSettingsDialog();
                dialog.show(getFragmentManager().beginTransaction(), "Live view settings");
            }
        });
    }

    /**
     * Wires the Nikon live view focus group. The min and max buttons call seekFocusMinCmd and
     * seekFocusMaxCmd, and the arrows move focus by mFocusStep.
     */
    private void initLiveViewFocus(View view) {
        Log.d(TAG, "initLiveViewFocus");
        mFocusMin = (CheckableImageView) view.findViewById(R.id.nikon_old_lvfocusmin);
        mFocusMax = (CheckableImageView) view.findViewById(R.id.nikon_old_lvfocusmax);
        mFocusLeft = (AutoRepeatImageView) view.findViewById(R.id.nikon_old_lvfocusleft);
        mFocusRight = (AutoRepeatImageView) view.findViewById(R.id.nikon_old_lvfocusright);
        mFocusStepDisplay = (TextView) view.findViewById(R.id.nikon_old_lvfocusstep);
        mFocusStepSeekBar = (SeekBar) view.findViewById(R.id.nikon_old_focusstepseekbar);
        // fromUser filters out progress changes made in code, so only a drag by the user updates
        // mFocusStep and its label. For example, dragging to 25 makes each later arrow press seek
        // 25 steps.
        mFocusStepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                                         @Override
                                                         public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                                             if (fromUser) {
                                                                 mFocusStep = progress;
                                                                 mFocusStepDisplay.setText(Integer.toString(mFocusStep));
                                                             }
                                                         }

                                                         @Override
                                                         public void onStartTrackingTouch(SeekBar seekBar) {
                                                         }

                                                         @Override
                                                         public void onStopTrackingTouch(SeekBar seekBar) {
                                                         }
                                                     }
        );
        mFocusMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.seekFocusMinCmd();
            }
        });
        mFocusMax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.seekFocusMaxCmd();
            }
        });
        // Direction 1 is left and 2 is right, the same pair the Canon focus buttons use. The step
        // count is read when the button is clicked, so a later seek bar change applies to the next
        // press.
        mFocusLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.seekFocusCmd(1, mFocusStep);
            }
        });
        mFocusRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.seekFocusCmd(2, mFocusStep);
            }
        });
    }

    /**
     * Finds the progress grid and wires its timelapse and focus stacking buttons;
     * showProgressLayout makes the grid visible during busy periods.
     */
    private void initProgressView(View view) {
        Log.d(TAG, "initProgressView");
        mProgressLayout = (GridLayout) view.findViewById(R.id.nikon_old_progress_layout);

        mProgressStatusMessage = (TextView) view.findViewById(R.id.nikon_old_progress_status_msg);
        mProgressFilename = (TextView) view.findViewById(R.id.nikon_old_progress_filename);
        mProgressDownload = (ProgressBar) view.findViewById(R.id.nikon_old_progress_download);
        mProgressBracketing = (TextView) view.findViewById(R.id.nikon_old_progress_custombracketing);

        mProgressTimelapse = (TextView) view.findViewById(R.id.nikon_old_progress_timelapse);

        mProgressStopTimelapse = (Button) view.findViewById(R.id.nikon_old_progress_stop_timelapse);
        mProgressPauseTimelapse = (Button) view.findViewById(R.id.nikon_old_progress_pause_timelapse);
        mProgressResumeTimelapse = (Button) view.findViewById(R.id.nikon_old_progress_resume_timelapse);

        mProgressFocusStacking = (TextView) view.findViewById(R.id.nikon_old_progress_focusstacking);
        mProgressStopFocusStacking = (Button) view.findViewById(R.id.nikon_old_progress_stop_focusstacking);
        mLastCaptureTime = (TextView) view.findViewById(R.id.nikon_old_progress_last_capture_time);

        // The stop button hides itself at once instead of waiting for the next update;
        // updateTimelapseInfo shows it again only while a timelapse is still running.
        mProgressStopTimelapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.stopTimelapse();
                mProgressStopTimelapse.setVisibility(View.GONE);
            }
        });

        // Pause and resume only send the command. updateTimelapseInfo decides which of the two
        // buttons is visible, from getIsTimelapsePaused, on the next timelapse event.
        mProgressPauseTimelapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.pauseTimelapse();
            }
        });

        mProgressResumeTimelapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.resumeTimelapse();
            }
        });

        // Hidden at once after stopping. updateFocusStackingInfo shows it again only while
        // stacking runs and getStopFocusStacking is false, so it stays hidden once a stop has been
        // requested.
        mProgressStopFocusStacking.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.stopFocusStacking();
                mProgressStopFocusStacking.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Wires the left column: shutter, AF, movie record, exposure delay and camera settings
     * profiles.
     */
    private void initLeftView(View view) {
        Log.d(TAG, "initLeftView");

        mBtnInitiateCapture = (CheckableImageView) view.findViewById(R.id.nikon_old_initiate_capture);
        // The checks run in priority order. An unsaved patient info record opens its dialog
        // instead of capturing; sync shooting goes through the service; otherwise an initialised
        // device captures. In bulb mode a tap sends the capture command directly. When bulb
        // capture applies, a time picker seeded with the last bulb time asks for the duration
        // first.
        mBtnInitiateCapture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPtpDevice.getUsePatientInfo() && (mPtpDevice.getPatientInfo() != null) && !mPtpDevice.getPatientInfo().mPatientInfoSaved) {
                    showPatientInfoDialog();
                } else if ((mPtpService != null) && (mPtpService.getIsSyncShooting())) {
                    mPtpService.performSyncShooting();
                } else {
                    if ((mPtpDevice != null) && mPtpDevice.getIsPtpDeviceInitialized()) {
                        if (mPtpDevice.getIsInBulbMode()) {
                            mPtpDevice.initiateCaptureCmd(true);
                        } else {
                            if (mPtpDevice.isBulbCapture()) {
                                new TimePickerDialog(getActivity(), "Bulb duration", TimeSpan.FromMilliseconds(mPtpDevice.getLastBulbTime()), true, new TimePickerDialog.OnTimeSetListener() {
                                    @Override
                                    public void onTimeSet(int hourOfDay, int minute, int second, int milliseconds) {
                                        Log.d(TAG, String.format("hour: %02d  minute: %02d  second: %02d  milisecond: %02d", hourOfDay, minute, second, milliseconds));
                                        // The picked hours, minutes, seconds and milliseconds
                                        // become a TimeSpan. A positive total starts a bulb
                                        // exposure of that many milliseconds, so 1 min 30 s asks
                                        // for 90000 ms; a total of 0 falls back to a normal
                                        // capture.
                                        TimeSpan ts = new TimeSpan(0, hourOfDay, minute, second, milliseconds);

                                        Log.d(TAG, "Ticks: " + ts.TotalMilliseconds());
                                        if (ts.TotalMilliseconds() > 0) {
                                            mPtpDevice.initiateBulbCapture(true, (long) ts.TotalMilliseconds());
                                        } else {
                                            mPtpDevice.initiateCaptureCmd(true);
                                        }
                                    }
                                }).show();
                            } else {
                                mPtpDevice.initiateCaptureCmd(true);
                            }
                        }
                    }
                }
            }
        });
        // A long press switches capture between the card and SDRAM, except in bulb mode. It always
        // consumes the press, so no click follows. The RecordingDestinationChanged event paints
        // the new destination.
        mBtnInitiateCapture.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!mPtpDevice.getIsInBulbMode()) {
                    mPtpDevice.setCaptureToSdram(!mPtpDevice.getCaptureToSdram());
                }
                return true;
            }
        });
        mBtnAf = (CheckableImageView) view.findViewById(R.id.nikon_old_auto_focus);
        // Acts only for Nikon. The button's checked state, kept by AfDriveStart and AfDriveEnd
        // events, decides between stopping and starting the AF drive; the touch listener below
        // handles Canon.
        mBtnAf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mPtpDevice != null) && mPtpDevice.getIsPtpDeviceInitialized()) {
                    switch (mPtpDevice.getVendorId()) {
                        case 1200:
                            if (mBtnAf.isChecked()) {
                                mPtpDevice.stopAfDriveCmd();
                            } else {
                                mPtpDevice.startAfDriveCmd();
                            }
                            break;
                    }
                }
            }
        });
        // Acts only for Nikon. It toggles the AF-before-capture preference and repaints the red
        // tint at once through setAfColor. For other vendors it returns false, leaving the press
        // unconsumed.
        mBtnAf.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                boolean handled = false;
                if ((mPtpDevice != null) && mPtpDevice.getIsPtpDeviceInitialized()) {
                    switch (mPtpDevice.getVendorId()) {
                        case 1200:
                            handled = true;
                            mPtpDevice.getPreferences().setAFBeforeCapture(!mPtpDevice.getPreferences().getAFBeforeCapture());
                            setAfColor();
                            break;
                    }
                }
                return handled;
            }
        });

        mBtnAf.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean handled = false;
                if ((mPtpDevice != null) && mPtpDevice.getIsPtpDeviceInitialized()) {
                    switch (mPtpDevice.getVendorId()) {
                        // For Canon this listener consumes every touch, so the click and
                        // long-click handlers never run. AF starts on ACTION_DOWN and stops on
                        // ACTION_UP or ACTION_CANCEL, so it only drives while the finger is down.
                        // For other vendors it returns false, and the click handler runs.
                        case 1193:
                            handled = true;
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    Log.d(TAG, "Focus action down");
                                    mPtpDevice.startAfDriveCmd();
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    Log.d(TAG, "Focus action up");
                                    mPtpDevice.stopAfDriveCmd();
                                    break;
                            }
                            break;
                    }
                }

                return handled;
            }
        });

        mBtnRec = (CheckableImageView) view.findViewById(R.id.nikon_old_movie_rec);
        // Decides from the device's own recording state, not from the button. MovieRecordingStart
        // and MovieRecordingEnd events apply the red tint later. toggleMovieRecVisibility shows
        // the button only in live view on devices that support movie recording.
        mBtnRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mPtpDevice != null) && mPtpDevice.getIsPtpDeviceInitialized()) {
                    if (!mPtpDevice.getIsMovieRecordingStarted()) {
                        mPtpDevice.startMovieRecCmd();
                    } else {
                        mPtpDevice.stopMovieRecCmd();
                    }
                }
            }
        });

        mTxtExposureDelay = (TextView) view.findViewById(R.id.nikon_old_exposure_delay);
        // Opens the chooser for property 53354 through DslrHelper. The text is repainted from the
        // same code, and initLeftPart hides it for Canon.
        mTxtExposureDelay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((mPtpDevice != null) && mPtpDevice.getIsPtpDeviceInitialized()) {
                    DslrHelper.createDslrDialog(getActivity(), mPtpDevice, 53354, "", null);
                }
            }
        });
        mBtnCameraProfile = (CheckableImageView) view.findViewById(R.id.nikon_old_camera_profile);
        // Opens the camera settings profile list. Loading passes the stored JSON object to
        // loadCameraSettings, and saving passes a JSON object to saveCameraSettings.
        mBtnCameraProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfilesDialog.showProfilesDialog(getFragmentManager(), mPtpDevice.getProfilesHelper(), "camera", "Camera settings profiles", new ProfilesHelper.ProfileHelperOperation() {
                    @Override
                    public void onProfileLoad(JSONObject obj) {
                        mPtpDevice.loadCameraSettings(obj);
                    }

                    @Override
                    public void onProfileSave(JSONObject obj) {
                        mPtpDevice.saveCameraSettings(obj);
                    }
                });
            }
        });
    }

    private void initRightView(View view) {
        Log.d(TAG, "initRightView");

        // Every Nikon button below opens a chooser for a single property code. When one is added
        // or changed, keep its code in step with the matching case in onNikonPtpPropertyChanged
        // and the initializePtpPropertyView call in initRightPart.
        mBtnCaptureAreaCrop = (CheckableImageView) view.findViewById(R.id.nikon_old_capture_area_crop);
        mBtnCaptureAreaCrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53296, "", null);
            }
        });

        mBtnCompressionSetting = (CheckableImageView) view.findViewById(R.id.nikon_old_compression_setting);
        mBtnCompressionSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(20484, "", null);
            }
        });
        mBtnImageSize = (CheckableImageView) view.findViewById(R.id.nikon_old_image_size);
        mBtnImageSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(20483, "", null);
            }
        });
        // ISO uses the exposure index dialog for property 20495, and the text is repainted as the
        // plain integer value, for example 400.
        mTxtIso = (TextView) view.findViewById(R.id.nikon_old_iso);
        mTxtIso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DslrHelper.showExposureIndexDialog(getActivity(), mPtpDevice, 20495);
            }
        });
        mBtnWhiteBalance = (CheckableImageView) view.findViewById(R.id.nikon_old_white_balance);
        mBtnWhiteBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(20485, "", null);
            }
        });
        mBtnExposureMetering = (CheckableImageView) view.findViewById(R.id.nikon_old_exposure_metering_mode);
        mBtnExposureMetering.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(20491, "", null);
            }
        });
        mBtnFocusMetering = (CheckableImageView) view.findViewById(R.id.nikon_old_focus_metering_mode);
        mBtnFocusMetering.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(20508, "", null);
            }
        });
        mBtnAfMode = (CheckableImageView) view.findViewById(R.id.nikon_old_af_mode_select);
        mBtnAfMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53601, "", null);
            }
        });
        mBtnCaptureMode = (CheckableImageView) view.findViewById(R.id.nikon_old_still_capture_mode);
        mBtnCaptureMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(20499, "", null);
            }
        });
        // Burst number text. Its repaint shows the raw value and disables the text when property
        // 20504 is read-only.
        mTxtBurstNumber = (TextView) view.findViewById(R.id.nikon_old_burst_number);
        mTxtBurstNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DslrHelper.showBurstNumberDialog(getActivity(), mPtpDevice, 20504);
            }
        });
        // The value of property 20496 is divided by 1000 when painted, so -1300 shows -1.3 EV.
        mTxtExposureCompensation = (TextView) view.findViewById(R.id.nikon_old_exposure_compensation);
        mTxtExposureCompensation.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DslrHelper.showExposureCompensationDialog(getActivity(), mPtpDevice, 20496);
                    }
                }
        );

        mTxtExposureEvStep = (TextView) view.findViewById(R.id.nikon_old_exposure_ev_step);
        mTxtExposureEvStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53334, "", null);
            }
        });

        mBtnActivePicCtrl = (CheckableImageView) view.findViewById(R.id.nikon_old_active_pic_ctrl_item);
        mBtnActivePicCtrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53760, "", null);
            }
        });

        mBtnActiveDLightning = (CheckableImageView) view.findViewById(R.id.nikon_old_active_dlightning);
        mBtnActiveDLightning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53582, "", null);
            }
        });

        mBtnFlashMode = (CheckableImageView) view.findViewById(R.id.nikon_old_flash_mode);
        mBtnFlashMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(20492, "", null);
            }
        });
        // Flash compensation is opened without a property code; its text comes from property
        // 53542, whose value is divided by 6 when painted.
        mTxtFlashComp = (TextView) view.findViewById(R.id.nikon_old_flash_compensation);
        mTxtFlashComp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DslrHelper.showInternalFlashCompensationDialog(getActivity(), mPtpDevice);
            }
        });

        // initRightPart shows this button only when property 53512 exists.
        mBtnFocusPoint = (CheckableImageView) view.findViewById(R.id.nikon_old_focus_point);
        mBtnFocusPoint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NikonFocusDialog dialog = new NikonFocusDialog();
                dialog.show(getFragmentManager(), "focus_dialog");
            }
        });
        mTxtRecordingMedia = (TextView) view.findViewById(R.id.nikon_old_recording_media);
        mTxtRecordingMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53515, "", null);
            }
        });
        // initRightPart shows this button only when the device supports property 53392.
        mBtnImageComment = (CheckableImageView) view.findViewById(R.id.nikon_old_image_comment);
        mBtnImageComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommentDialog dialog = new CommentDialog();
                dialog.show(getFragmentManager(), "comment_dialog");
            }
        });
    }

    /**
     * Finds and wires the Nikon live view pane. initRightLvPart fills its controls and
     * onNikonPtpPropertyChanged repaints them.
     */
    private void initRightLvView(View view) {
        Log.d(TAG, "initRightLvView");

        mLvSelector = (CheckableImageView) view.findViewById(R.id.nikon_old_lvselector);
        mLvBLV = (TextView) view.findViewById(R.id.nikon_old_live_view_blv);
        mLvSettings = (CheckableImageView) view.findViewById(R.id.nikon_old_lv_settings);
        mLvPreview = (CheckableImageView) view.findViewById(R.id.nikon_old_lvpreview);
        mLvWhiteBalance = (CheckableImageView) view.findViewById(R.id.nikon_old_lvwhitebalance);
        mLvZoom = (TextView) view.findViewById(R.id.nikon_old_live_view_zoom);
        mLvFocusMode = (CheckableImageView) view.findViewById(R.id.nikon_old_lvfocusmode);
        mAfAtLiveView = (TextView) view.findViewById(R.id.nikon_old_afatliveview);
        mVideoMode = (TextView) view.findViewById(R.id.nikon_old_videomode);
        mMovieRecordSize = (CheckableImageView) view.findViewById(R.id.nikon_old_movierecordsize);
        mMovieRecordWithVoice = (CheckableImageView) view.findViewById(R.id.nikon_old_movierecordwithvoice);
        mMovieRecordMicrophoneLevel = (CheckableImageView) view.findViewById(R.id.nikon_old_movierecordmicrophonelevel);
        mMovieShutterSpeed = (TextView) view.findViewById(R.id.nikon_old_movie_shutter_speed);
        mMovieFStop = (TextView) view.findViewById(R.id.nikon_old_movie_fstop);
        mMovieIso = (TextView) view.findViewById(R.id.nikon_old_movie_iso);
        mMovieEV = (TextView) view.findViewById(R.id.nikon_old_movie_ev);

        mLvSelector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53670, "", null);
            }
        });
        mLvBLV.setOnClickListener(mBlvOnClick);
        mLvSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LiveviewSettingsDialog dialog = new LiveviewSettingsDialog();
                dialog.show(getFragmentManager().beginTransaction(), "Live view settings");
            }
        });
        // Flips property 53669 between 1 and 0: a value of 1 becomes 0 and any other value becomes
        // 1. Nothing happens when the property is missing. The checked state is repainted from the
        // change event, not here.
        mLvPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PtpProperty prop = mPtpDevice.getPtpProperty(53669);
                if (prop != null) {
                    if ((int)prop.getValue() == 1) {
                        mPtpDevice.setDevicePropValue(53669, 0, true);
                    } else {
                        mPtpDevice.setDevicePropValue(53669, 1, true);
                    }
                }
            }
        });
        mLvWhiteBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53671, "", null);
            }
        });
        mAfAtLiveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53345, "", null);
            }
        });
        mLvZoom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53667, "", null);
            }
        });
        mLvFocusMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53341, "", null);
            }
        });
        mVideoMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53302, "", null);
            }
        });
        // Passes getMovieRecordSizeOffset so the chooser applies the same offset as the icon
        // painted for property 53408, and gives the dialog its own title.
        mMovieRecordSize.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DslrHelper.createDslrDialog(getActivity(), mPtpDevice, 53408, getMovieRecordSizeOffset(), "Select Movie recording screen size", null, -1);
            }
        });
        mMovieRecordWithVoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53409, "", null);
            }
        });
        mMovieRecordMicrophoneLevel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53410, "", null);
            }
        });
        // The movie exposure texts open dialogs bound to 53672 to 53675, separate from the
        // still-shooting codes used by the bottom bar.
        mMovieShutterSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DslrHelper.showExposureTimeNikonDialog(getActivity(), mPtpDevice, 53672);
            }
        });
        mMovieFStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DslrHelper.showApertureDialog(getActivity(), mPtpDevice, 53673);
            }
        });
        mMovieIso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DslrHelper.showExposureIndexDialog(getActivity(), mPtpDevice, 53674);
            }
        });
        mMovieEV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DslrHelper.showExposureCompensationDialog(getActivity(), mPtpDevice, 53675);
            }
        });
    }

    /**
     * Returns 16 for product ids 1064, 1065 and 1071 when property 53302, the value shown on
     * mVideoMode, equals 1. It returns 0 otherwise, including when that property is missing. Both
     * the mMovieRecordSize chooser and the icon painted for property 53408 use this offset, so
     * both must keep calling this method.
     */
    private int getMovieRecordSizeOffset() {
        int offset = 0;
        switch (mPtpDevice.getProductId()){
            case 1064:
            case 1065:
            case 1071:
                    PtpProperty vMode = mPtpDevice.getPtpProperty(53302);
                    if ((vMode != null) && ((int)vMode.getValue() == 1)) {
                        offset = 16;
                    }
                break;
        }
        return offset;
    }


    /**
     * Wires the top bar: device selector, last image, LRTimelapse, mode buttons, live view,
     * bracketing, stacking, timelapse, audio shooting and screen switches.
     */
    private void initTopView(View view) {
        Log.d(TAG, "initTopView");

        mListAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item);
        mListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mSpinnerPtpDeviceSelector = (Spinner) view.findViewById(R.id.nikon_old_spinner_ptpdevice_selector);
        mSpinnerPtpDeviceSelector.setAdapter(mListAdapter);
        // Switches only to a device other than the current one. populateDeviceListAdapter selects
        // the current device with setSelection, which can reach this callback, and the identity
        // check keeps that from starting a switch.
        mSpinnerPtpDeviceSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                PtpDeviceBase ptpDevice = mListAdapter.getItem(pos);
                if ((ptpDevice != null) && (ptpDevice != mPtpDevice)) {
                    mPtpService.switchToPtpDevice(ptpDevice);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mBtnLastImage = (CheckableImageView) view.findViewById(R.id.nikon_old_lastimage);
        // Shows the last JPEG if the device has one, otherwise the last RAW. An id of 0 means
        // there is none, and with both ids at 0 nothing happens.
        mBtnLastImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPtpDevice.lastJpgObjectId() != 0) {
                    displayObjectWithId(mPtpDevice.lastJpgObjectId());
                } else if (mPtpDevice.lastRawObjectId() != 0) {
                    displayObjectWithId(mPtpDevice.lastRawObjectId());
                }
            }
        });

        mBtnLrTimelapse = (CheckableImageView) view.findViewById(R.id.nikon_old_lrtimelapse);
        // Opens the LRTimelapse screen only after the checks pass, in this order. Live view must
        // be off. Nikon needs property 20494 equal to 1. Canon needs its mode property (53560, or
        // 53509 when 53560 is absent) equal to 3, and a format in 53536 with bits set in the upper
        // 16. A missing property skips its check; a failed check shows a warning and returns.
        mBtnLrTimelapse.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   if (mPtpDevice.getIsLiveViewStarted()) {
                                                       DslrHelper.displayWarning(getActivity(), "LRTimelapse live view warning", "Please exit live view");
                                                   } else {
                                                       switch (mPtpDevice.getVendorId()) {
                                                           case 1200:
                                                               PtpProperty property = mPtpDevice.getPtpProperty(20494);
                                                               if (property != null) {
                                                                   if ((Integer) property.getValue() != 1) {
                                                                       DslrHelper.displayWarning(getActivity(), "LRTimelapse Exposure mode warning", "Please switch your camera exposure mode to M mode");
                                                                       return;
                                                                   }
                                                               }
                                                               break;
                                                           case 1193:
                                                               property = mPtpDevice.getPtpProperty(53560);
                                                               if (property == null) {
                                                                   property = mPtpDevice.getPtpProperty(53509);
                                                               }
                                                               if (property != null) {
                                                                   if ((int)property.getValue() != 3) {
                                                                       DslrHelper.displayWarning(getActivity(), "LRTimelapse Exposure mode warning", "Please switch your camera exposure mode to M mode");
                                                                       return;
                                                                   }
                                                               }
                                                               property = mPtpDevice.getPtpProperty(53536);
                                                               if (property != null && property.getValue() != null) {
                                                                   // For example, a value of 0x00040004 passes this
                                                                   // check and 0x00000004 is refused.
                                                                   int val = (int)property.getValue();
                                                                   // no bits set in the upper half means no RAW+JPG format
                                                                   if ((val & 0xffff0000)  == 0) {
                                                                       DslrHelper.displayWarning(getActivity(), "LRTimelapse capture format warning", "Please set the capture format to any of the RAW+JPG modes");
                                                                       return;
                                                                   }
                                                               }
                                                               break;
                                                       }

                                                       mMainActivity.switchToScreen(MainActivity.SCREEN_LRTIMELAPSE);
                                                   }
                                               }
                                           }
        );

        mBtnShootingMode = (CheckableImageView) view.findViewById(R.id.nikon_old_shootingmode);
        // Canon uses 53560 when it is supported and 53509 otherwise, the same choice initTopPart
        // and onCanonPropertyChanged make. Other vendors do nothing.
        mBtnShootingMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mPtpDevice.getVendorId()) {
                    case 1200:
                        createDslrDialog(20494, "", null);
                        break;
                    case 1193:
                        if (mPtpDevice.getIsPtpPropertySupported(53560)) {
                            createDslrDialog(53560, "", null);
                        } else {
                            createDslrDialog(53509, "", null);
                        }
                        break;
                }
            }
        });
        // The scene and effects buttons are visible only when property 20494 holds 32792 and 32793
        // respectively, as set in initTopPart and onNikonPtpPropertyChanged.
        mBtnSceneMode = (CheckableImageView) view.findViewById(R.id.nikon_old_scenemode);
        mBtnSceneMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53497, "", null);
            }
        });
        mBtnEffectsMode = (CheckableImageView) view.findViewById(R.id.nikon_old_effectsmode);
        mBtnEffectsMode.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   createDslrDialog(53303, "", null);
                                               }
                                           }
        );
        mBtnCameraMode = (CheckableImageView) view.findViewById(R.id.nikon_old_cameramode);
        // Only sends the toggle. The icon and checked state change when the CameraModeChanged
        // event calls updateCameraMode.
        mBtnCameraMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized()) {
                    mPtpDevice.toggleCameraModeCmd();
                }
            }
        });
        mBtnLv = (CheckableImageView) view.findViewById(R.id.nikon_old_liveview);
        // Toggles live view. Before starting on Nikon, property 53668 is refreshed from the camera
        // and read as a Long. The values 0, 1 and 67108864 allow the start; any other value shows
        // the prohibition message with that raw value and stops. A missing property lets the start
        // go ahead. Canon starts without any check.
        mBtnLv.setOnClickListener(new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          if ((mPtpDevice != null) && mPtpDevice.getIsPtpDeviceInitialized()) {
                                              switch (mPtpDevice.getVendorId()) {
                                                  case 1200:
                                                      if (mPtpDevice.getIsLiveViewStarted()) {
                                                          mPtpDevice.endLiveViewCmd(true);
                                                      } else {
                                                          mPtpDevice.updateDevicePropDescCommand(53668);
                                                          PtpProperty property = mPtpDevice.getPtpProperty(53668);
                                                          if (property != null) {
                                                              long val = (long) property.getValue();
                                                              if (val > 1 && val != 67108864) {
                                                                  DslrHelper.liveViewProhibitionMessage(getActivity(), val);
                                                                  return;
                                                              }
                                                          }
                                                          mPtpDevice.startLiveViewCmd();
                                                      }
                                                      break;
                                                  case 1193:
                                                      if (mPtpDevice.getIsLiveViewStarted()) {
                                                          mPtpDevice.endLiveViewCmd(true);
                                                      } else {
                                                          mPtpDevice.startLiveViewCmd();
                                                      }
                                                      break;
                                              }
                                          }
                                      }
                                  }
        );

        // initTopPart shows this button only when property 53717 exists.
        mBtnNikonCls = (CheckableImageView) view.findViewById(R.id.nikon_old_nikon_cls);
        mBtnNikonCls.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NikonFlashClsDialog dialog = new NikonFlashClsDialog();
                dialog.show(getFragmentManager(), "flash_commnder");
            }
        });

        mBtnCustomBracketing = (CheckableImageView) view.findViewById(R.id.nikon_old_custom_bracketing);
        // A tap opens the bracketing settings unless bulb capture applies. A long press turns
        // custom bracketing on or off, and the checked state follows the
        // CustomBracketingStatusChanged event.
        mBtnCustomBracketing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mPtpDevice.isBulbCapture()) {
                    CustomBracketingDialog dialog = new CustomBracketingDialog();
                    dialog.show(getFragmentManager().beginTransaction(), "custom_bracketing");
                }
            }
        });
        mBtnCustomBracketing.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized()) {
                    mPtpDevice.setIsCustomBracketingEnabled(!mPtpDevice.getIsCustomBracketingEnabled());
                }
                return true;
            }
        });
        mBtnFocusBracketing = (CheckableImageView) view.findViewById(R.id.nikon_old_focus_bracketing);
        mBtnFocusBracketing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FocusStackingDialog dialog = new FocusStackingDialog();
                dialog.show(getFragmentManager().beginTransaction(), "focus_stacking");
            }
        });
        mBtnTimelapse = (CheckableImageView) view.findViewById(R.id.nikon_old_timelapse);
        mBtnTimelapse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimelapseDialog dialog = new TimelapseDialog();
                dialog.show(getFragmentManager().beginTransaction(), "timelapse");
            }
        });

        mBtnAudioShooting = (CheckableImageView) view.findViewById(R.id.nikon_old_audio_shooting);
        // A tap always opens the settings dialog. A long press switches audio shooting off when it
        // is on, but when it is off it opens the dialog instead of enabling it directly.
        // setAudioShootingStatus repaints the icon on AudioShootingStatusChanged.
        mBtnAudioShooting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioShootingDialog dialog = new AudioShootingDialog();
                dialog.show(getFragmentManager().beginTransaction(), "audio_shooting");
            }
        });
        mBtnAudioShooting.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized()) {
                    if (mPtpDevice.getIsAudioShootingEnabled()) {
                        mPtpDevice.setIsAudioShootingEnabled(false);
                    } else {
                        AudioShootingDialog dialog = new AudioShootingDialog();
                        dialog.show(getFragmentManager().beginTransaction(), "audio_shooting");
                    }
                }
                return true;
            }
        });

        // These three buttons switch MainActivity screens and send nothing to the device.
        mBtnCameraInfo = (CheckableImageView) view.findViewById(R.id.nikon_old_camera_info);
        mBtnCameraInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.switchToScreen(MainActivity.SCREEN_CAMERA_INFO);
            }
        });
        mBtnGallery = (CheckableImageView) view.findViewById(R.id.nikon_old_image_gallery);
        mBtnGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.switchToScreen(MainActivity.SCREEN_IMAGE_VIEWER);
            }
        });
        mBtnSettings = (CheckableImageView) view.findViewById(R.id.nikon_old_settings);
        mBtnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMainActivity.switchToScreen(MainActivity.SCREEN_SETTINGS);
            }
        });
    }

    /**
     * Wires the bottom views shared by both vendors: the full screen and layout switches, the
     * storage text and the battery icon.
     */
    private void initBottomCommonView(View view) {
        Log.d(TAG, "initBottomCommonView");

        mFullScreen = (ImageView) view.findViewById(R.id.nikon_old_fullscreen);
        mLvLayoutSwitch = (ImageView) view.findViewById(R.id.nikon_old_lvlayoutswitch);
        mFullScreen.setColorFilter(mColorFilterGreen);
        mLvLayoutSwitch.setColorFilter(mColorFilterGreen);
        mFullScreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleFullScreen();
            }
        });

        mLvLayoutSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLvLayout();
            }
        });

        mSdcard = (TextView) view.findViewById(R.id.nikon_old_txt_sdcard);
        // Switches capture between card and SDRAM and repaints the storage text colour at once;
        // the shutter tint follows from the RecordingDestinationChanged event.
        mSdcard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.setCaptureToSdram(!mPtpDevice.getCaptureToSdram());
                updateSdcardInfo();
            }
        });

        mNikonBattery = (ImageView) view.findViewById(R.id.nikon_old_battery);
    }

    /**
     * Wires the Nikon bottom bar: aperture, shutter, indicators, focal length and AE lock.
     */
    private void initBottomView(View view) {
        Log.d(TAG, "initBottomView");

        txtAperture = (TextView) view.findViewById(R.id.nikon_old_txt_aperture);
        txtAperture.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               Log.d(TAG, "Aperture click");
                                               DslrHelper.showApertureDialog(getActivity(), mPtpDevice, 20487);
                                           }
                                       }
        );
        txtShutter = (TextView) view.findViewById(R.id.nikon_old_txt_shutter);
        // Uses the Nikon exposure time dialog for property 53504 when it is supported and the
        // generic dialog otherwise. onNikonPtpPropertyChanged follows the same rule and paints
        // 20493 only when 53504 is unsupported.
        txtShutter.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              if (mPtpDevice.getIsPtpPropertySupported(53504)) {
                                                  DslrHelper.showExposureTimeNikonDialog(getActivity(), mPtpDevice, 53504);
                                              } else {
                                                  DslrHelper.showExposureTimeDialog(getActivity(), mPtpDevice);
                                              }
                                          }
                                      }
        );
        mFlashIndicator = (ImageView) view.findViewById(R.id.nikon_old_flashindicator);
        mEvCompensationIndicator = (ImageView) view.findViewById(R.id.nikon_old_evcompensationindicator);
        mFlashCompensationIndicator = (ImageView) view.findViewById(R.id.nikon_old_flashcompensationindicator);

        mExposureIndicator = (ExposureIndicatorDisplay) view.findViewById(R.id.nikon_old_exposureindicator);
        // Tapping the Nikon exposure scale opens the properties dialog; the Canon scale opens the
        // same dialog under another tag.
        mExposureIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NikonPropertiesDialog dialog = new NikonPropertiesDialog();
                dialog.show(getFragmentManager().beginTransaction(), "nikon_properties");
            }
        });

        // The indicators start green. Property 53697 later tints the flash indicator red or green.
        mFlashIndicator.setColorFilter(mColorFilterGreen);
        mEvCompensationIndicator.setColorFilter(mColorFilterGreen);
        mFlashCompensationIndicator.setColorFilter(mColorFilterGreen);

        mFocalLength = (TextView) view.findViewById(R.id.nikon_old_txt_focallength);
        // This dialog is shown through the activity's fragment manager, unlike the other dialogs
        // here, which use the fragment's getFragmentManager.
        mFocalLength.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DofCalculatorDialog d = new DofCalculatorDialog();
                d.show(getActivity().getFragmentManager().beginTransaction(), "dof_calculator");
            }
        });

        mAeLockStatus = (TextView) view.findViewById(R.id.nikon_old_txt_aelockstatus);
    }

    private void initCanonRightView(View view) {
        Log.d(TAG, "initCanonRightView");

        mBtnCanonComment = (CheckableImageView) view.findViewById(R.id.canon_old_image_comment);
        // When patient info is in use, this button opens the patient info dialog in place of the
        // comment dialog.
        mBtnCanonComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPtpDevice.getUsePatientInfo()) {
                    showPatientInfoDialog();
                } else {
                    CommentDialog dialog = new CommentDialog();
                    dialog.show(getFragmentManager(), "comment_dialog");
                }
            }
        });

        mBtnCanonImageFormat =  (CheckableImageView) view.findViewById(R.id.canon_old_image_format);
        mBtnCanonImageFormat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53536, "", null);
            }
        });
        mTxtCanonSaveLv = (TextView) view.findViewById(R.id.canon_old_savelv);
        // Fetches one live view frame and, if the command returned data, writes it to a numbered
        // file in the SDRAM saving location. For product id 1064 the first file is
        // evfimage_0x428_0.dat. Write errors are only printed.
        mTxtCanonSaveLv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.getPtpProperty(53536);
                PtpCommand cmd = mPtpDevice.GetLiveViewCommand();
                if (cmd.isDataOk()) {
                    PtpBuffer buf = cmd.incomingData();
                    File f = new File(mPtpDevice.getPreferences().getSdramSavingLocation(), String.format("evfimage_%#04x_%d.dat", mPtpDevice.getProductId(), sEvfImageNumber));
                    // The number is static, so it keeps counting across fragment instances and
                    // starts again at 0 with each new process.
                    sEvfImageNumber++;
                    try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f))) {
                        // Skips the first 12 bytes of the incoming data and writes the rest.
                        bos.write(buf.data(), 12, buf.length() - 12);
                        bos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mBtnCanonFlash = (CheckableImageView) view.findViewById(R.id.canon_old_canonflash);
        mBtnCanonFlash.setVisibility(View.GONE);
        mBtnCanonFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When property 53707 has a value, a buffer built from it is written back to the
                // camera before the flash dialog opens. The dialog opens whether or not that write
                // took place.
                if (mPtpDevice != null) {
                    PtpProperty flashProp = mPtpDevice.getPtpProperty(53707);
                    if (flashProp != null && flashProp.getValue() != null){
                        PtpBuffer buf = ((PtpCanonFlashInfo)flashProp.getValue()).testBuffer(0x102);
                        buf.put32(0x2ffff);
                        mPtpDevice.setDevicePropValue(53707, buf, true);
                    }
                }
                CanonFlashDialog dialog = new CanonFlashDialog();
                dialog.show(getFragmentManager(), "canon_flash");
            }
        });

        // The Canon ISO and EV texts and the buttons below each open the chooser for one property
        // code; onCanonPropertyChanged repaints them from the same codes and initCanonRightPart
        // fills them.
        mTxtCanonIso = (TextView) view.findViewById(R.id.canon_old_iso);
        mTxtCanonIso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53507, "", null);
            }
        });
        mTxtCanonEv = (TextView) view.findViewById(R.id.canon_old_exposurecompensation);
        mTxtCanonEv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53508, "", null);
            }
        });
        mBtnCanonWb = (CheckableImageView) view.findViewById(R.id.canon_old_whitebalance);
        mBtnCanonWb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53513, "", null);
            }
        });
        mBtnCanonPictureStyle = (CheckableImageView) view.findViewById(R.id.canon_old_picturestyle);
        mBtnCanonPictureStyle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53520, "", null);
            }
        });
        mBtnCanonCaptureMode = (CheckableImageView) view.findViewById(R.id.canon_old_stillcapturemode);
        mBtnCanonCaptureMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53510, "", null);
            }
        });

        mBtnCanonExposureMetering = (CheckableImageView) view.findViewById(R.id.canon_old_exposuremeteringmode);
        mBtnCanonExposureMetering.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53511, "", null);
            }
        });
        mBtnCanonAfMode = (CheckableImageView) view.findViewById(R.id.canon_old_afmodeselect);
        mBtnCanonAfMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53512, "", null);
            }
        });
    }

    private void initCanonRightLvView(View view) {
        Log.d(TAG, "initCanonRightLvView");

        mCanonLvAfModeSelect = (CheckableImageView) view.findViewById(R.id.canonlvafmodeselect);
        mCanonLvAfModeSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createDslrDialog(53690, "", null);
            }
        });

        // These buttons send the fixed levels 1, 5 and 10 to zoomLiveView and keep no zoom state
        // in the fragment.
        mCanonLvZoom1 = (CheckableImageView) view.findViewById(R.id.canonlvzoom1);
        mCanonLvZoom1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.zoomLiveView(1);
            }
        });

        mCanonLvZoom5 = (CheckableImageView) view.findViewById(R.id.canonlvzoom5);
        mCanonLvZoom5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.zoomLiveView(5);
            }
        });
        mCanonLvZoom10 = (CheckableImageView) view.findViewById(R.id.canonlvzoom10);
        mCanonLvZoom10.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.zoomLiveView(10);
            }
        });
    }

    private void initCanonLiveViewFocus(View view) {
        Log.d(TAG, "initCanonLiveViewFocus");

        mCanonFocusLeft1 = (AutoRepeatImageView)  view.findViewById(R.id.lvcanonfocusleft1gl);
        mCanonFocusLeft2 = (AutoRepeatImageView)  view.findViewById(R.id.lvcanonfocusleft2gl);
        mCanonFocusLeft3 = (AutoRepeatImageView)  view.findViewById(R.id.lvcanonfocusleft3gl);
        mCanonFocusRight1 = (AutoRepeatImageView) view.findViewById(R.id.lvcanonfocusright1gl);
        mCanonFocusRight2 = (AutoRepeatImageView) view.findViewById(R.id.lvcanonfocusright2gl);
        mCanonFocusRight3 = (AutoRepeatImageView) view.findViewById(R.id.lvcanonfocusright3gl);

        mCanonFocusLeft3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.seekFocusCmd(1, 3);
            }
        });
        mCanonFocusLeft2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.seekFocusCmd(1, 2);
            }
        });
        mCanonFocusLeft1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.seekFocusCmd(1, 1);
            }
        });

        mCanonFocusRight3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.seekFocusCmd(2, 3);
            }
        });
        mCanonFocusRight2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.seekFocusCmd(2, 2);
            }
        });
        mCanonFocusRight1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPtpDevice.seekFocusCmd(2, 1);
            }
        });
    }


    private void initCanonBottomView(View view) {
        Log.d(TAG, "initCanonBottomView");

        mCanonAperture = (TextView) view.findViewById(R.id.canon_txt_aperture);
        mCanonAperture.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View v) {
                                                   Log.d(TAG, "Aperture click");
                                                   createDslrDialog(53505, "", null);
                                               }
                                           }
        );
        mCanonShutterSpeed = (TextView) view.findViewById(R.id.canon_txt_shutter);
        mCanonShutterSpeed.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              createDslrDialog(53506, "", null);
                                          }
                                      }
        );

        mCanonExposureIndicator = (ExposureIndicatorDisplay) view.findViewById(R.id.canon_exposureindicator);
        mCanonExposureIndicator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NikonPropertiesDialog dialog = new NikonPropertiesDialog();
                dialog.show(getFragmentManager().beginTransaction(), "canon_properties");
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart");
    }

    /**
     * Each resume rebuilds the whole screen from the current device through initFragment, which
     * also adds a new live view surface if the live view button ends up checked.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        initFragment();
    }

    /**
     * Tears down the live view surface before the base class pauses; initFragment adds a new one
     * on resume when live view is still on.
     */
    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        stopLiveviewDisplay();
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * Reacts to the service switching devices. Before the switch, the live view surface and any
     * review are torn down; false is passed so that leaving review does not restart live view on
     * the old device. After the switch, a non-null device gets the vendor visibilities applied
     * again and the whole screen rebuilt; null data leaves the screen as it was.
     */
    @Override
    protected void onPtpServiceEvent(PtpServiceEvent event, Object data) {
        switch (event) {
            case ActivePtpDeviceChanging:
                Log.d(TAG, "ActivePtpDeviceChanging " + ((data == null) ? "null" : "not null"));
                stopLiveviewDisplay();
                displayImageReview(false, false);
                break;
            case ActivePtpDeviceChanged:
                Log.d(TAG, "ActivePtpDeviceChanged " + ((data == null) ? "null" : "not null"));
                if (data != null) {
                    setLayoutVisibilities();
                    initFragment();
                }
                break;
        }
    }

    /**
     * Called on BusyBegin, on object download events, and from initFragment when the device is
     * busy. It stops the live view surface, disables the left, top and current vendor panes, and
     * shows the progress grid. It needs mPtpDevice to be set. busyEnd does not restart the
     * surface, which comes back through a LiveviewStart event or initFragment.
     */
    private void busyBegin() {
        stopLiveviewDisplay();
        DslrHelper.enableDisableControls(mLayoutLeft, false);
        DslrHelper.enableDisableControls(mLayoutLeftScroll, false);
        DslrHelper.enableDisableControls(mLayoutTopLayout, false);
        // Only the current vendor's panes are disabled; setLayoutVisibilities keeps the other
        // vendor's panes hidden.
        switch (mPtpDevice.getVendorId()) {
            case 1200:
                DslrHelper.enableDisableControls(mLayoutRightLayout, false);
                DslrHelper.enableDisableControls(mNikonLayoutRightLvLayout, false);
                break;
            case 1193:
                DslrHelper.enableDisableControls(mLayoutCanonRightLayout, false);
                DslrHelper.enableDisableControls(mCanonLayoutRightLvLayout, false);
                break;
        }
        showProgressLayout();

        mProgressStatusMessage.setText("Camera operation start");

        if (mPtpDevice.getIsTimelapseRunning()) {
            updateTimelapseInfo();
        }
    }

    /**
     * Undoes busyBegin's control locking and hides the progress grid. It checks mPtpDevice for
     * null because initFragment calls it first, before testing for a device. It also unchecks the
     * shutter button, ending its bulb display.
     */
    private void busyEnd() {
        DslrHelper.enableDisableControls(mLayoutLeft, true);
        DslrHelper.enableDisableControls(mLayoutLeftScroll, true);
        DslrHelper.enableDisableControls(mLayoutTopLayout, true);

        if (mPtpDevice != null) {
            switch (mPtpDevice.getVendorId()) {
                case 1200:
                    DslrHelper.enableDisableControls(mLayoutRightLayout, true);
                    DslrHelper.enableDisableControls(mNikonLayoutRightLvLayout, true);
                    break;
                case 1193:
                    DslrHelper.enableDisableControls(mLayoutCanonRightLayout, true);
                    DslrHelper.enableDisableControls(mCanonLayoutRightLvLayout, true);
                    break;
            }
        }

        mBtnInitiateCapture.setChecked(false);
        hideProgressLayout();
    }

    /**
     * Shows or hides the overlay and the current vendor's focus group together. Canon always hides
     * the overlay zoom button, whose click handler acts only for Nikon.
     */
    private void toggleFocusLayoutVisibility(boolean enable) {
        mLvTopOverlayLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
        switch (mPtpDevice.getVendorId()) {
            case 1200:
                mNikonLayoutLvFocus.setVisibility(enable ? View.VISIBLE : View.GONE);
                mBtnTopLvZoom.setVisibility(enable ? View.VISIBLE : View.GONE);
                break;
            case 1193:
                mCanonLayoutLvFocus.setVisibility(enable ? View.VISIBLE : View.GONE);
                mBtnTopLvZoom.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Central handler for device events; each case repaints the views tied to that event. The type
     * of data depends on the event: Boolean for AudioShootingStatusChanged, Long for BulbTimer and
     * the timelapse timer, PtpObjectInfo for ObjectAdded, ImageObjectHelper for downloads, Integer
     * for SDRAM progress and Float for CanonEvDisplay.
     */
    @Override
    protected void onPtpDeviceEvent(PtpDeviceEvent event, Object data) {
        switch (event) {
            case MovieRecordingStart:
                mBtnRec.setColorFilter(mColorFilterRed);
                break;
            case MovieRecordingEnd:
                mBtnRec.setColorFilter(null);
                break;
            case AudioShootingStatusChanged:
                if (data != null) {
                    setAudioShootingStatus((Boolean) data);
                }
                break;
            case CameraModeChanged:
                updateCameraMode();
                break;
            // Sets the record button's visibility, adds the surface, updates the switches, then
            // shows the overlay. The explicit toggleFocusLayoutVisibility(true) shows the overlay
            // even during image review, when startLiveviewDisplay adds nothing.
            case LiveviewStart:
                toggleMovieRecVisibility();
                startLiveviewDisplay();
                updateFullscreenSwitch();
                toggleFocusLayoutVisibility(true);
                break;
            // stopLiveviewDisplay runs while mIsFullScreen may still be true, so its
            // toggleFullScreen call sets it false and shows the left, top and right containers
            // again. Only after that are both flags cleared, so the switches and right panes
            // return to the still layout.
            case LiveviewStop:
                stopLiveviewDisplay();
                mBtnRec.setVisibility(View.GONE);

                mIsFullScreen = false;
                mIsLvLayout = false;
                updateFullscreenSwitch();
                toggleFocusLayoutVisibility(false);
                break;
            // Both events repaint from the device's current bright live view flag, not from which
            // of the two events arrived.
            case BrightLiveViewStart:
            case BrightLiveViewEnd:
                mBtnTopLvBLV.setColorFilter(mPtpDevice.getIsInBrightLiveView() ? mColorFilterRed : null);
                mLvBLV.setTextColor(mPtpDevice.getIsInBrightLiveView() ? Color.RED : Color.WHITE);
                break;
            case SdCardInserted:
            case SdCardRemoved:
                updateSdcardInfo();
                break;
            case SdCardInfoUpdated:
                updateSdcardInfo();
                break;
            case BusyBegin:
                Log.d(TAG, "Busy begin");
                busyBegin();
                break;
            case BusyEnd:
                Log.d(TAG, "Busy end");
                busyEnd();
                break;
            case BusyChanged:
                // The bits are tested independently. For example, status 0x28 refreshes the
                // bracketing and timelapse rows, and 0x10 refreshes only focus stacking.
                int busyStatus = mPtpDevice.getBusyStatus();
                // bracketing
                if ((busyStatus & 0x08) == 0x08) {
                    updateBracketingInfo();
                }
                // timelapse
                if ((busyStatus & 0x20) == 0x20) {
                    updateTimelapseInfo();
                }
                // focus stacking
                if ((busyStatus & 0x10) == 0x10) {
                    updateFocusStackingInfo();
                }
                break;
            // A red shutter tint and red storage text mark capture to SDRAM; green storage text
            // marks the card.
            case RecordingDestinationChanged:
                mBtnInitiateCapture.setColorFilter(mPtpDevice.getCaptureToSdram() ? mColorFilterRed : null);
                mSdcard.setTextColor(mPtpDevice.getCaptureToSdram() ? getResources().getColor(R.color.Red) : getResources().getColor(R.color.HoloGreenLight));
                break;
            // Refreshes all three mode rows; each row hides itself when its mode is inactive.
            case CaptureInitiated:
            case CaptureStart:
                mProgressStatusMessage.setText("Capture start");
                updateBracketingInfo();
                updateTimelapseInfo();
                updateFocusStackingInfo();
                break;
            // Bulb mode marks the shutter button checked and enabled; initLeftPart restores the
            // same checked state from getIsInBulbMode.
            case BulbModeStart:
                mBtnInitiateCapture.setChecked(true);
                mBtnInitiateCapture.setEnabled(true);
                break;
            case BulbModeEnd:
                mBtnInitiateCapture.setChecked(false);
                break;
            case BulbTimer:
                // data must be a Long holding the elapsed milliseconds, which is formatted as
                // minutes, seconds and milliseconds (a duration, with no time zone).
                String str = String.format("%02d:%02d:%03d", (long) data / 60000 % 60, (long) data / 1000 % 60, (long) data % 1000);
                // For 125678 ms the text reads Bulb timer: 02:05:678. Hours are dropped, so
                // 3725000 ms also shows 02:05:000.
                mProgressStatusMessage.setText(String.format("Bulb timer: %s", str));
                break;
            // Checks whether the new object needs review before painting, and hides the download
            // bar. The file name is written only when data is present.
            case ObjectAdded:
                PtpObjectInfo obj = (PtpObjectInfo) data;
                checkCameraObjectNeedsReview(obj);
                mProgressStatusMessage.setText("Object added");
                mProgressDownload.setVisibility(View.GONE);
                if (data != null) {
                    mProgressFilename.setText(obj.filename);
                }
                break;
            case CaptureComplete:
                mProgressStatusMessage.setText("Capture complete");
                break;
            // Starts a busy period for the SDRAM transfer. For gallery item type 1 it shows the
            // local file name and sets the bar's maximum to the object's compressed size, which
            // later progress values are measured against. Other types show only the camera file
            // name.
            case GetObjectFromSdramInfo:
                busyBegin();
                mProgressStatusMessage.setText("Got image info");
                if (data != null) {
                    ImageObjectHelper imgObj = (ImageObjectHelper) data;
                    if ((imgObj != null) && (imgObj.galleryItemType == 1)) {
                        if (imgObj.file != null) {
                            mProgressFilename.setText(imgObj.file.getName());
                        }
                        if (imgObj.objectInfo != null) {
                            mProgressDownload.setVisibility(View.VISIBLE);
                            mProgressDownload.setProgress(0);
                            mProgressDownload.setMax(imgObj.objectInfo.objectCompressedSize);
                        }
                    } else {
                        if (imgObj.objectInfo != null) {
                            mProgressFilename.setText(imgObj.objectInfo.filename);
                        }
                    }
                }
                break;
            case GetObjectFromSdramThumb:
                mProgressStatusMessage.setText("Got image thumb");
                break;
            // Data is an Integer progress value, set directly on the bar whose maximum came from
            // the info event.
            case GetObjectFromSdramProgress:
                mProgressStatusMessage.setText("Downloading image");
                if (data != null) {
                    mProgressDownload.setProgress((int) data);
                }
                break;
            // The SDRAM object is already saved to a file, so checkSdramObjectNeedsReview loads it
            // straight from disk when review is needed.
            case GetObjectFromSdramFinished:
                ImageObjectHelper imgObj = (ImageObjectHelper) data;
                checkSdramObjectNeedsReview(imgObj);
                break;
            // Same display as the SDRAM info case, for an object fetched from the camera for
            // review or for the last image button. imgObj must not be null here, because the else
            // branch reads it.
            case GetObjectFromCamera:
                busyBegin();
                mProgressStatusMessage.setText("Downloading image for display");
                imgObj = (ImageObjectHelper) data;
                if ((imgObj != null) && (imgObj.galleryItemType == 1)) {
                    if (imgObj.file != null) {
                        mProgressFilename.setText(imgObj.file.getName());
                    }
                    if (imgObj.objectInfo != null) {
                        mProgressDownload.setVisibility(View.VISIBLE);
                        mProgressDownload.setProgress(0);
                        mProgressDownload.setMax(imgObj.objectInfo.objectCompressedSize);
                    }
                } else {
                    if (imgObj.objectInfo != null) {
                        mProgressFilename.setText(imgObj.objectInfo.filename);
                    }
                }
                break;
            // The helper carries the running progress, measured against the bar maximum set in the
            // case above.
            case GetObjectFromCameraProgress:
                imgObj = (ImageObjectHelper) data;
                if (imgObj != null) {
                    mProgressDownload.setProgress(imgObj.progress);
                }
                break;
            // Passes the downloaded helper to displayImage, which shows it only if its file
            // exists.
            case GetObjectFromCameraFinished:
                mProgressStatusMessage.setText("Image downloaded, displaying it");
                mProgressStatusMessage.invalidate();
                imgObj = (ImageObjectHelper) data;
                displayImage(imgObj);
                break;
            case CustomBracketingStatusChanged:
                mBtnCustomBracketing.setChecked(mPtpDevice.getIsCustomBracketingEnabled());
                break;
            case TimelapseStarted:
            case TimelapseResumed:
                updateTimelapseInfo();
                break;
            // There is no break: a stop or pause refreshes the progress rows, then falls into the
            // timer case, which needs data to be a Long and writes only while the timelapse row is
            // visible.
            case TimelapseStoped:
            case TimelapsePaused:
                updateTimelapseInfo();
            case TimelapseTimerEvent:
                if (mProgressTimelapse.getVisibility() == View.VISIBLE) {
                    // For example, 65000 ms with frame 3 of 10 and a 5000 ms interval reads
                    // Timelapse image 3 of 10 interval 5 s time: 01:05:000.
                    long time = (long) data;
                    // a duration, with no time zone
                    str = String.format("%02d:%02d:%03d", time / 60000 % 60, time / 1000 % 60, time % 1000);
                    mProgressTimelapse.setText(String.format("Timelapse image %d of %d interval %d s time: %s", mPtpDevice.getTimelapseCurrentFrame(), mPtpDevice.getTimelapseFrameCount(), (mPtpDevice.getTimelapseInterval() / 1000L), str));
                }
                break;
            case AfDriveStart:
                mBtnAf.setChecked(true);
                break;
            case AfDriveEnd:
                mBtnAf.setChecked(false);
                break;
            // The Canon scale takes the float as it is, unlike the Nikon scale, which receives
            // property values divided by 6.
            case CanonEvDisplay:
                mCanonExposureIndicator.processValue((float) data);
                break;
        }
    }

    /**
     * Dispatches by vendor. Null properties are ignored, so the init methods can pass properties
     * the camera lacks. The same code can drive different views per vendor: 53513 paints
     * mBtnCanonWb for Canon but feeds the Nikon exposure scale.
     */
    @Override
    protected void onPtpPropertyChanged(PtpProperty property) {
        if ((mPtpDevice != null) && (property != null)) {
            switch (mPtpDevice.getVendorId()) {
                case 1200:
                    onNikonPtpPropertyChanged(property);
                    break;
                case 1193:
                    onCanonPropertyChanged(property);
                    break;
            }
        }
    }

    /**
     * Paints Canon views. The battery icon and mBtnShootingMode are shared with the Nikon handler.
     */
    private void onCanonPropertyChanged(PtpProperty property) {
        switch (property.getPropertyCode()) {
            case 20481:
                setDslrImg(mNikonBattery, property);
                break;
            case 53505:
                setDslrTxt(mCanonAperture, property);
                break;
            case 53506:
                setDslrTxt(mCanonShutterSpeed, property);
                break;
            case 53507:
                setDslrTxt(mTxtCanonIso, property);
                break;
            case 53508:
                setDslrTxt(mTxtCanonEv, property);
                break;
            // 53509 paints the shooting mode button only when 53560 is unsupported; otherwise the
            // 53560 case paints that button, matching the choice made in initTopPart.
            case 53509:
                if (!mPtpDevice.getIsPtpPropertySupported(53560)) {
                    setDslrImg(mBtnShootingMode, property);
                }
                break;
            case 53510:
                setDslrImg(mBtnCanonCaptureMode, property);
                break;
            case 53513:
                setDslrImg(mBtnCanonWb, property);
                break;
            case 53520:
                setDslrImg(mBtnCanonPictureStyle, property);
                break;
            case 53511:
                setDslrImg(mBtnCanonExposureMetering, property);
                break;
            case 53512:
                setDslrImg(mBtnCanonAfMode, property);
                break;
            case 53536:
                setDslrImg(mBtnCanonImageFormat, property);
                break;
            case 53531:
                updateSdcardInfo();
                break;
            // A non-zero value checks the live view button. The full screen switches are refreshed
            // as well, but they depend on getIsLiveViewStarted rather than on this value.
            case 53680:
                if (mBtnLv != null) {
                    boolean isOn = ((int) property.getValue()) != 0;
                    mBtnLv.setChecked(isOn);
                    updateFullscreenSwitch();
                }
                break;
            case 53690:
                setDslrImg(mCanonLvAfModeSelect, property);
                break;
            case 53560:
                setDslrImg(mBtnShootingMode, property);
                break;
        }
    }

    /**
     * Paints Nikon views from a changed property. Cases that cast the value need that exact boxed
     * type: Integer for 20495, 20496 and 53673, and Long for 53672, 53674 and 20488, which goes
     * through updateFocalLength.
     */
    private void onNikonPtpPropertyChanged(PtpProperty property) {
        if (property != null) {
            switch (property.getPropertyCode()) {
                case 20481:
                    setDslrImg(mNikonBattery, property);
                    break;
                case 20484:
                    setDslrImg(mBtnCompressionSetting, property);
                    break;
                case 20483:
                    property.getEnumeration();
                    setDslrImg(mBtnImageSize, property);
                    break;
                case 20495:
                    // ISO is shown as the plain integer, for example 400.
                    Integer iso = (Integer) property.getValue();
                    mTxtIso.setText(iso.toString());
                    break;
                case 20485:
                    setDslrImg(mBtnWhiteBalance, property);
                    break;
                case 20492:
                    setDslrImg(mBtnFlashMode, property);
                    break;
                case 53296:
                    setDslrImg(mBtnCaptureAreaCrop, property);
                    break;
                case 20491:
                    setDslrImg(mBtnExposureMetering, property);
                    break;
                case 20499:
                    setDslrImg(mBtnCaptureMode, property);
                    break;
                // The burst count is shown as it is, and the text is disabled when the property is
                // read-only.
                case 20504:
                    mTxtBurstNumber.setText(property.getValue().toString());
                    mTxtBurstNumber.setEnabled(property.getIsWritable());
                    break;
                case 20496:
                    mTxtExposureCompensation.setEnabled(property.getIsWritable());
                    int ev = (Integer) property.getValue();
                    // The value is divided by 1000 and shown with one decimal and a sign: -1300
                    // shows -1.3 EV and 700 shows +0.7 EV. A non-zero value shows the EV
                    // indicator.
                    mTxtExposureCompensation.setText(String.format("%+.1f EV", ev / 1000.0));
                    if ((Integer) property.getValue() != 0) {
                        mEvCompensationIndicator.setVisibility(View.VISIBLE);
                    } else {
                        mEvCompensationIndicator.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 20494:
                    Log.d(TAG, "ExposureProgramMode changed");
                    setDslrImg(mBtnShootingMode, property);
                    // Scene mode appears for the value 32792 and effects mode for 32793, each
                    // painted from its own property when that property exists; any other value
                    // hides both. Unlike initTopPart, this makes the scene button visible even
                    // when property 53497 is missing.
                    if ((property.getValue() != null) && (int) property.getValue() == 32792) {
                        mBtnSceneMode.setVisibility(View.VISIBLE);
                        PtpProperty sceneProperty = mPtpDevice.getPtpProperty(53497);
                        if (sceneProperty != null) {
                            setDslrImg(mBtnSceneMode, sceneProperty);
                        }
                    } else {
                        mBtnSceneMode.setVisibility(View.GONE);
                    }
                    if ((property.getValue() != null) && (int) property.getValue() == 32793) {
                        mBtnEffectsMode.setVisibility(View.VISIBLE);
                        PtpProperty sceneProperty = mPtpDevice.getPtpProperty(53303);
                        if (sceneProperty != null) {
                            setDslrImg(mBtnEffectsMode, sceneProperty);
                        }
                    } else {
                        mBtnEffectsMode.setVisibility(View.GONE);
                    }
                    mBtnShootingMode.setEnabled(property.getIsWritable());
                    // Repaints the camera mode button only when it is visible, with the same host
                    // mode image choice as updateCameraMode.
                    if (mBtnCameraMode.getVisibility() == View.VISIBLE) {
                        mBtnCameraMode.setChecked(mPtpDevice.getIsHostMode());
                        mBtnCameraMode.setImageResource(mBtnCameraMode.isChecked() ? R.drawable.hostmode : R.drawable.cameramode);
                    }
                    break;
                case 53497:
                    setDslrImg(mBtnSceneMode, property);
                    break;
                case 53303:
                    setDslrImg(mBtnEffectsMode, property);
                    break;
                case 20508:
                    setDslrImg(mBtnFocusMetering, property);
                    break;
                case 20487:
                    DslrHelper.updateNikonApertureTextView(txtAperture, property);
                    break;
                // 20493 paints the shutter only when 53504 is unsupported, so with 53504 supported
                // a change to 20493 leaves txtShutter alone.
                case 20493:
                    if (mPtpDevice != null) {
                        if (!mPtpDevice.getIsPtpPropertySupported(53504)) {
                            DslrHelper.updateNikonExposureTimeTextView(txtShutter, property);
                        }
                    }
                    break;
                case 20488:
                    updateFocalLength(property);
                    break;
                // A flash status of 1 tints the indicator green; any other value, including null,
                // tints it red.
                case 53697:
                    Integer flashStatus = (Integer) property.getValue();
                    Log.d(TAG, "Flash status " + flashStatus);
                    if ((flashStatus != null) && (flashStatus == 1)) {
                        mFlashIndicator.setColorFilter(mColorFilterGreen);
                    } else {
                        mFlashIndicator.setColorFilter(mColorFilterRed);
                    }
                    break;
                // A value of 1 shows the flash indicator; any other value hides it while keeping
                // its space.
                case 53696:
                    if (((int) property.getValue()) == 1) {
                        mFlashIndicator.setVisibility(View.VISIBLE);
                    } else {
                        mFlashIndicator.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Values are divided by 6 for the Nikon scale, so 3 gives 0.5 and -6 gives -1.0;
                // 53681 is scaled the same way.
                case 53513:
                    Integer flexibleProgram = (Integer) property.getValue();
                    mExposureIndicator.processValue(flexibleProgram / 6f);
                    break;
                case 53681:
                    Integer evComp = (Integer) property.getValue();
                    mExposureIndicator.processValue(evComp / 6f);
                    break;
                // Shows the AE lock label only for the value 1.
                case 53509:
                    if (((int)property.getValue()) == 1) {
                        mAeLockStatus.setVisibility(View.VISIBLE);
                    } else {
                        mAeLockStatus.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 53760:
                    setDslrImg(mBtnActivePicCtrl, property);
                    break;
                case 53582:
                    setDslrImg(mBtnActiveDLightning, property);
                    break;
                case 53334:
                    setDslrTxt(mTxtExposureEvStep, property);
                    break;
                case 53601:
                    setDslrImg(mBtnAfMode, property);
                    break;
                // Flash compensation is divided by 6: 3 shows +0.5 EV and -2 shows -0.3 EV. A
                // non-zero value shows the flash compensation indicator.
                case 53542:
                    mTxtFlashComp.setEnabled(property.getIsWritable());
                    int fev = (Integer) property.getValue();
                    mTxtFlashComp.setText(String.format("%+.1f EV", fev / 6.0));
                    if ((Integer) property.getValue() != 0) {
                        mFlashCompensationIndicator.setVisibility(View.VISIBLE);
                    } else {
                        mFlashCompensationIndicator.setVisibility(View.INVISIBLE);
                    }
                    break;
                case 53667:
                    setDslrTxt(mLvZoom, property);
                    break;
                case 53670:
                    setDslrImg(mLvSelector, property);
                    break;
                // 0 unchecks the preview button and any other value checks it.
                case 53669:
                    if ((int)property.getValue() == 0) {
                        mLvPreview.setChecked(false);
                    } else {
                        mLvPreview.setChecked(true);
                    }
                    break;
                case 53671:
                    setDslrImg(mLvWhiteBalance, property);
                    break;
                case 53341:
                    setDslrImg(mLvFocusMode, property);
                    break;
                case 53345:
                    setDslrTxt(mAfAtLiveView, property);
                    break;
                // Applies the same offset as the mMovieRecordSize chooser, so the icon and the
                // chooser stay in step.
                case 53408:
                    DslrHelper.setDslrImg(getResources(), mPtpDevice, mMovieRecordSize, getMovieRecordSizeOffset(), property);
                    break;
                case 53409:
                    setDslrImg(mMovieRecordWithVoice, property);
                    break;
                case 53410:
                    setDslrImg(mMovieRecordMicrophoneLevel, property);
                    break;
                // Also makes the live view button visible, even where initTopPart had hidden it.
                case 53666:
                    boolean isOn = ((int) property.getValue()) != 0;
                    mBtnLv.setVisibility(View.VISIBLE);
                    mBtnLv.setChecked(isOn);
                    break;
                case 53515:
                    setDslrTxt(mTxtRecordingMedia, property);
                    break;
                case 53302:
                    setDslrTxt(mVideoMode, property);
                    break;
                case 53504:
                    DslrHelper.updateNikonExposureTimeTextView(txtShutter, property);
                    break;
                case 53354:
                    setDslrTxt(mTxtExposureDelay, property);
                    break;
                // Divided by 100: 560 shows F5.6 and 1100 shows F11.0.
                case 53673:
                    int fStop = (int) property.getValue();
                    mMovieFStop.setText("F" + (double) fStop / 100.0);
                    break;
                // Read as a Long and shown as plain digits, for example 800.
                case 53674:
                    Long movieIso = (long) property.getValue();
                    mMovieIso.setText(movieIso.toString());
                    break;
                // Divided by 1000 like the still EV value, so -700 shows -0.7 EV.
                case 53675:
                    int movieEv = (int) property.getValue();
                    mMovieEV.setText(String.format("%+.1f EV", (movieEv / 1000.0)));
                    break;
                // The value packs a fraction, with the bits above the low 16 as numerator and the
                // low 16 bits as denominator; 0xffffffff shows Bulb. Examples: 0x00010064 is 1/100
                // and shows 1 / 100; 0x000A09C4 is 10/2500 and shows 1 / 250.0; 0x0014000A is
                // 20/10 and shows 2.0 followed by a double quote.
                case 53672:
                    String str;
                    Long exposureTime = (long) property.getValue();
                    if (exposureTime == 0xffffffffL ) {
                        str = "Bulb";
                    } else {
                        int numerator = (int) (exposureTime >> 16);
                        int denominator = (int) (exposureTime & 0xffff);

                        // numerator >= denominator gives seconds with one decimal, a numerator
                        // above 1 gives one over the ratio, and a numerator of 0 or 1 prints the
                        // raw fraction.
                        if (numerator >= denominator) {
                            str = String.format("%.1f \"", (float) numerator / denominator);
                        } else if (numerator > 1) {
                            str = String.format("1 / %.1f", (float) denominator / numerator);
                        } else {
                            str = String.format("%d / %d", numerator, denominator);
                        }
                    }
                    mMovieShutterSpeed.setText(str);
                    break;
            }
        }
    }

    /**
     * Rebuilds the screen from the active device. busyEnd runs first to clear any earlier busy
     * state, even when there is no device. With an initialised device the common and vendor parts
     * are filled and the switches updated. The live view surface is started if initTopPart left
     * mBtnLv checked, and then either a busy period resumes or a pending patient info dialog is
     * shown.
     */
    private void initFragment() {
        Log.d(TAG, "initFragment");

        busyEnd();

        // Without an initialised device the views keep whatever they last showed, with their
        // controls enabled again by busyEnd.
        if ((mPtpDevice != null) && mPtpDevice.getIsPtpDeviceInitialized()) {
            initLeftPart();
            initTopPart();

            // A vendor other than 1200 or 1193 gets only the left and top parts.
            switch (mPtpDevice.getVendorId()) {
                case 1200:
                    initRightPart();
                    initRightLvPart();
                    initBottomPart();
                    break;
                case 1193:
                    initCanonRightPart();
                    initCanonRightLvPart();
                    initCanonBottomPart();
                    break;
            }

            updateFullscreenSwitch();

            // initTopPart has just set mBtnLv's checked state from property 53666 or 53680, so
            // this adds a surface for a camera that is already in live view.
            if (mBtnLv.isChecked()) {
                startLiveviewDisplay();
            }

            // Busy takes precedence: the patient info dialog is shown only when the device is
            // idle.
            if (mPtpDevice.getIsBusy()) {
                busyBegin();
            } else {
                if (mPtpDevice.getUsePatientInfo() && (mPtpDevice.getPatientInfo() != null) && !mPtpDevice.getPatientInfo().mPatientInfoSaved) {
                    showPatientInfoDialog();
                }
            }
        }
    }

    /**
     * Hands each Canon right pane view its current property; the codes match the choosers wired in
     * initCanonRightView.
     */
    private void initCanonRightPart() {
        Log.d(TAG, "initCanonRightPart");

        initializePtpPropertyView(mTxtCanonIso, mPtpDevice.getPtpProperty(53507));
        initializePtpPropertyView(mTxtCanonEv, mPtpDevice.getPtpProperty(53508));
        initializePtpPropertyView(mBtnCanonWb, mPtpDevice.getPtpProperty(53513));
        initializePtpPropertyView(mBtnCanonPictureStyle, mPtpDevice.getPtpProperty(53520));
        initializePtpPropertyView(mBtnCanonExposureMetering, mPtpDevice.getPtpProperty(53511));
        initializePtpPropertyView(mBtnCanonCaptureMode, mPtpDevice.getPtpProperty(53510));
        initializePtpPropertyView(mBtnCanonAfMode, mPtpDevice.getPtpProperty(53512));
        initializePtpPropertyView(mBtnCanonImageFormat, mPtpDevice.getPtpProperty(53536));
    }

    private void initCanonRightLvPart() {
        Log.d(TAG, "initCanonRightLvPart");

        initializePtpPropertyView(mCanonLvAfModeSelect, mPtpDevice.getPtpProperty(53690));
    }

    /**
     * Routes the Canon values through onPtpPropertyChanged so they are painted exactly as live
     * changes are; missing properties arrive as null and are ignored there.
     */
    private void initCanonBottomPart() {
        Log.d(TAG, "initCanonBottomPart");

        onPtpPropertyChanged(mPtpDevice.getPtpProperty(53505));
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(53506));
        mCanonExposureIndicator.invalidate();
        updateSdcardInfo();
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(20481));
    }

    /**
     * Sets the left column from the device: the movie button only in live view, the AF button when
     * AF is supported, the SDRAM tint, the bulb checked state and, for Nikon, the exposure delay
     * text.
     */
    private void initLeftPart() {
        Log.d(TAG, "initLeftPart");

        if (mPtpDevice.getIsLiveViewStarted()) {
            toggleMovieRecVisibility();
        } else {
            mBtnRec.setVisibility(View.GONE);
        }

        if (mPtpDevice.getIsAfSupported()) {
            mBtnAf.setVisibility(View.VISIBLE);
            setAfColor();
        } else {
            mBtnAf.setVisibility(View.GONE);
        }

        // A red tint marks capture to SDRAM, matching the RecordingDestinationChanged handler.
        if (mPtpDevice.getCaptureToSdram()) {
            mBtnInitiateCapture.setColorFilter(mColorFilterRed);
        } else {
            mBtnInitiateCapture.setColorFilter(null);
        }
        mBtnInitiateCapture.setChecked(mPtpDevice.getIsInBulbMode());

        if (mPtpDevice.getVendorId() == 1200) {
            initializePtpPropertyView(mTxtExposureDelay, mPtpDevice.getPtpProperty(53354));
        } else {
            mTxtExposureDelay.setVisibility(View.GONE);
        }
    }

    /**
     * The movie button is shown only when a device supports recording, and is tinted red while
     * recording runs.
     */
    private void toggleMovieRecVisibility() {
        if ((mPtpDevice == null) || !mPtpDevice.getIsMovieRecordingSupported()) {
            mBtnRec.setVisibility(View.GONE);
        } else {
            mBtnRec.setVisibility(View.VISIBLE);
            if (mPtpDevice.getIsMovieRecordingStarted()) {
                mBtnRec.setColorFilter(mColorFilterRed);
            } else {
                mBtnRec.setColorFilter(null);
            }
        }
    }

    /**
     * Red while AF before capture is on; no tint without a device.
     */
    private void setAfColor() {
        if ((mPtpDevice != null) && mPtpDevice.getPreferences().getAFBeforeCapture()) {
            mBtnAf.setColorFilter(mColorFilterRed);
        } else {
            mBtnAf.setColorFilter(null);
        }
    }

    /**
     * Hands each Nikon still view its current property, then sets the comment and focus point
     * buttons by what the camera supports.
     */
    private void initRightPart() {
        Log.d(TAG, "initRightPart");

        initializePtpPropertyView(mBtnCaptureAreaCrop, mPtpDevice.getPtpProperty(53296));
        initializePtpPropertyView(mBtnCaptureMode, mPtpDevice.getPtpProperty(20499));
        initializePtpPropertyView(mBtnCompressionSetting, mPtpDevice.getPtpProperty(20484));
        initializePtpPropertyView(mBtnImageSize, mPtpDevice.getPtpProperty(20483));
        initializePtpPropertyView(mTxtIso, mPtpDevice.getPtpProperty(20495));
        initializePtpPropertyView(mBtnWhiteBalance, mPtpDevice.getPtpProperty(20485));
        initializePtpPropertyView(mBtnExposureMetering, mPtpDevice.getPtpProperty(20491));
        initializePtpPropertyView(mBtnFocusMetering, mPtpDevice.getPtpProperty(20508));
        initializePtpPropertyView(mBtnAfMode, mPtpDevice.getPtpProperty(53601));
        initializePtpPropertyView(mTxtBurstNumber, mPtpDevice.getPtpProperty(20504));
        initializePtpPropertyView(mTxtExposureEvStep, mPtpDevice.getPtpProperty(53334));
        initializePtpPropertyView(mTxtExposureCompensation, mPtpDevice.getPtpProperty(20496));
        initializePtpPropertyView(mBtnActivePicCtrl, mPtpDevice.getPtpProperty(53760));
        initializePtpPropertyView(mBtnActiveDLightning, mPtpDevice.getPtpProperty(53582));
        initializePtpPropertyView(mBtnFlashMode, mPtpDevice.getPtpProperty(20492));
        initializePtpPropertyView(mTxtFlashComp, mPtpDevice.getPtpProperty(53542));
        initializePtpPropertyView(mTxtRecordingMedia, mPtpDevice.getPtpProperty(53515));
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(53441));
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(53444));
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(53443));
        // The comment button needs support for property 53392, and the focus point button below
        // needs property 53512 to exist.
        mBtnImageComment.setVisibility(mPtpDevice.getIsPtpPropertySupported(53392) ? View.VISIBLE : View.GONE);

        PtpProperty prop = mPtpDevice.getPtpProperty(53512);
        if (prop != null) {
            mBtnFocusPoint.setVisibility(View.VISIBLE);
        } else {
            mBtnFocusPoint.setVisibility(View.GONE);
        }
    }

    /**
     * Paints the bright live view state and hands each Nikon live view control its property.
     */
    private void initRightLvPart() {
        Log.d(TAG, "initRightLvPart");

        // Bright live view shows as a red overlay icon and red pane text, and as white text when
        // off.
        mBtnTopLvBLV.setColorFilter(mPtpDevice.getIsInBrightLiveView() ? mColorFilterRed : null);
        mLvBLV.setTextColor(mPtpDevice.getIsInBrightLiveView() ? Color.RED : Color.WHITE);

        initializePtpPropertyView(mLvSelector, mPtpDevice.getPtpProperty(53670));
        initializePtpPropertyView(mLvFocusMode, mPtpDevice.getPtpProperty(53341));
        initializePtpPropertyView(mAfAtLiveView, mPtpDevice.getPtpProperty(53345));
        initializePtpPropertyView(mVideoMode, mPtpDevice.getPtpProperty(53302));
        initializePtpPropertyView(mMovieRecordSize, mPtpDevice.getPtpProperty(53408));
        initializePtpPropertyView(mMovieRecordWithVoice, mPtpDevice.getPtpProperty(53409));
        initializePtpPropertyView(mMovieRecordMicrophoneLevel, mPtpDevice.getPtpProperty(53410));
        initializePtpPropertyView(mLvPreview, mPtpDevice.getPtpProperty(53669));
        initializePtpPropertyView(mLvWhiteBalance, mPtpDevice.getPtpProperty(53671));
        initializePtpPropertyView(mMovieShutterSpeed, mPtpDevice.getPtpProperty(53672));
        initializePtpPropertyView(mMovieFStop, mPtpDevice.getPtpProperty(53673));
        initializePtpPropertyView(mMovieIso, mPtpDevice.getPtpProperty(53674));
        initializePtpPropertyView(mMovieEV, mPtpDevice.getPtpProperty(53675));
        initializePtpPropertyView(mLvZoom, mPtpDevice.getPtpProperty(53667));
    }

    /**
     * Fills the top bar. For Nikon the camera mode button is first set by support for command
     * 37058, but when property 20494 exists updateCameraMode overrides that choice by host mode
     * support. The live view button shows when property 53666 exists or command 37377 is
     * supported.
     */
    private void initTopPart() {
        Log.d(TAG, "initTopPart");

        // The device list is rebuilt on every call, so devices added or removed since the last
        // resume appear.
        populateDeviceListAdapter();

        mBtnCameraInfo.setVisibility(View.VISIBLE);

        switch (mPtpDevice.getVendorId()) {
            case 1200:
                if (mPtpDevice.getIsCommandSupported(37058)) {
                    mBtnCameraMode.setVisibility(View.VISIBLE);
                } else {
                    mBtnCameraMode.setVisibility(View.GONE);
                }
                PtpProperty property = mPtpDevice.getPtpProperty(20494);
                if (property != null) {
                    mBtnShootingMode.setVisibility(View.VISIBLE);
                    setDslrImg(mBtnShootingMode, property);
                    // Overrides the camera mode visibility chosen just above.
                    updateCameraMode();

                    if ((property.getValue() != null) && (int) property.getValue() == 32792) {
                        PtpProperty sceneProperty = mPtpDevice.getPtpProperty(53497);
                        if (sceneProperty != null) {
                            mBtnSceneMode.setVisibility(View.VISIBLE);
                            setDslrImg(mBtnSceneMode, sceneProperty);
                        }
                    } else {
                        mBtnSceneMode.setVisibility(View.GONE);
                    }
                    if ((property.getValue() != null) && (int) property.getValue() == 32793) {
                        PtpProperty effectsProperty = mPtpDevice.getPtpProperty(53303);
                        if (effectsProperty != null) {
                            mBtnEffectsMode.setVisibility(View.VISIBLE);
                            setDslrImg(mBtnEffectsMode, effectsProperty);
                        }
                    } else {
                        mBtnEffectsMode.setVisibility(View.GONE);
                    }
                } else {
                    mBtnShootingMode.setVisibility(View.GONE);
                    mBtnSceneMode.setVisibility(View.GONE);
                    mBtnEffectsMode.setVisibility(View.GONE);
                }
                // The live view button is checked when property 53666 is non-zero.
                property = mPtpDevice.getPtpProperty(53666);
                if (property != null) {
                    boolean isOn = ((int) property.getValue()) != 0;
                    mBtnLv.setVisibility(View.VISIBLE);
                    mBtnLv.setChecked(isOn);
                } else {
                    mBtnLv.setVisibility(View.GONE);
                }

                // Shows the button even without property 53666; its checked state then stays as it
                // was.
                if (mPtpDevice.getIsCommandSupported(37377)) {
                    mBtnLv.setVisibility(View.VISIBLE);
                }

                property = mPtpDevice.getPtpProperty(53717);
                if (property != null) {
                    mBtnNikonCls.setVisibility(View.VISIBLE);
                } else {
                    mBtnNikonCls.setVisibility(View.GONE);
                }
                break;

            // Canon reads the shooting mode from 53560 or 53509 and the live view state from
            // 53680, and hides the Nikon mode buttons. When neither mode property exists,
            // mBtnShootingMode keeps its previous visibility.
            case 1193:
                if (mPtpDevice.getIsPtpPropertySupported(53560)) {
                    property = mPtpDevice.getPtpProperty(53560);
                } else {
                    property = mPtpDevice.getPtpProperty(53509);
                }
                if (property != null) {
                    mBtnShootingMode.setVisibility(View.VISIBLE);
                    setDslrImg(mBtnShootingMode, property);
                }
                property = mPtpDevice.getPtpProperty(53680);
                if (property != null) {
                    boolean isOn = ((int) property.getValue()) != 0;
                    mBtnLv.setVisibility(View.VISIBLE);
                    mBtnLv.setChecked(isOn);
                } else {
                    mBtnLv.setVisibility(View.GONE);
                }
                mBtnCameraMode.setVisibility(View.GONE);
                mBtnSceneMode.setVisibility(View.GONE);
                mBtnEffectsMode.setVisibility(View.GONE);
                break;
        }
        // For both vendors, restores the bracketing and audio shooting indicators from the device.
        mBtnCustomBracketing.setChecked(mPtpDevice.getIsCustomBracketingEnabled());
        setAudioShootingStatus(mPtpDevice.getIsAudioShootingEnabled());
    }

    /**
     * Pulls the Nikon bottom values through onPtpPropertyChanged so they are painted as live
     * changes are. The shutter reads 53504 when it is supported and 20493 otherwise, matching the
     * handler.
     */
    private void initBottomPart() {
        Log.d(TAG, "initBottomPart");
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(20487));
        if (mPtpDevice.getIsPtpPropertySupported(53504)) {
            onPtpPropertyChanged(mPtpDevice.getPtpProperty(53504));
        } else {
            onPtpPropertyChanged(mPtpDevice.getPtpProperty(20493));
        }
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(53509));
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(53696));
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(53697));
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(20496));
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(53542));
        // 53513 and 53681 both feed mExposureIndicator; 53681 is processed last, after the
        // invalidate.
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(53513));

        mExposureIndicator.invalidate();
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(53681));
        // Called directly rather than through the handler, so a missing focal length property
        // clears the text instead of being ignored.
        updateFocalLength(mPtpDevice.getPtpProperty(20488));

        // Storage and battery are painted last, as on the Canon side.
        updateSdcardInfo();
        onPtpPropertyChanged(mPtpDevice.getPtpProperty(20481));
    }

    /**
     * Builds the bracketed storage text. Nikon lists every storage by ascending storage id,
     * writing E for an empty slot and the free image count otherwise: storage ids 1 and 2, with
     * slot 1 empty and 350 images free on slot 2, give [E/350]. Canon shows the count from
     * property 53531 clamped to the int range, or E when the property is missing. The colour
     * follows the SDRAM destination.
     */
    private void updateSdcardInfo() {
        String str = "";
        PtpProperty prop;
        switch (mPtpDevice.getVendorId()) {
            case 1200:
                ConcurrentHashMap<Integer, PtpStorageInfo> storageMap = mPtpDevice.getPtpStorages();
                // The map values are copied into an array so they can be sorted by storage id; the
                // map's own iteration order is not used.
                PtpStorageInfo[] storages = storageMap.values().toArray(new PtpStorageInfo[0]);
                Arrays.sort(storages, new Comparator<PtpStorageInfo>() {
                    @Override
                    public int compare(PtpStorageInfo entry1, PtpStorageInfo entry2) {
                        return Integer.valueOf(entry1.storageId).compareTo(entry2.storageId);
                    }
                });

                // Slots are joined with slashes, with none after the last slot.
                for (int i = 0; i < storages.length; i++) {
                    if (!storages[i].isCardInserted()) {
                        str += "E";
                    } else {
                        str += formatImages(storages[i].freeSpaceInImages);
                    }
                    if (i < (storages.length - 1)) {
                        str += "/";
                    }
                }
                break;
            case 1193:
                // "E" (no card) stays unless the camera gives a count
                str = "E";
                prop = mPtpDevice.getPtpProperty(53531);
                if (prop != null) {
                    long val = (long) prop.getValue();
                    val = Math.min(Integer.MAX_VALUE, val);
                    val = Math.max(Integer.MIN_VALUE, val);
                    str = formatImages((int)val);
                }
                break;
        }
        if (mPtpDevice.getCaptureToSdram()) {
            mSdcard.setTextColor(getResources().getColor(R.color.Red));
        } else {
            mSdcard.setTextColor(getResources().getColor(R.color.HoloGreenLight));
        }
        mSdcard.setText(String.format("[%s]", str));
    }

    /**
     * Counts above 1000 are shown in thousands with one decimal, in the default locale: 1000 stays
     * 1000, 1001 gives 1.0k and 12345 gives 12.3k.
     */
    private String formatImages(int images) {
        if (images > 1000){
            return String.format("%.1fk", (float)images / 1000);
        } else {
            return String.format("%d", images);
        }
    }

    /**
     * Shows the switches only while live view runs. In full screen only the return icon shows;
     * otherwise the full screen icon and the layout switch show, with the layout switch image
     * reflecting mIsLvLayout. It always ends by applying the right pane layout again.
     */
    private void updateFullscreenSwitch() {
        if (mPtpDevice.getIsLiveViewStarted()) {
            mFullScreen.setVisibility(View.VISIBLE);
            if (mIsFullScreen) {
                mFullScreen.setImageResource(R.drawable.full_screen_return);
                mLvLayoutSwitch.setVisibility(View.INVISIBLE);
            } else {
                mFullScreen.setImageResource(R.drawable.full_screen);
                mLvLayoutSwitch.setVisibility(View.VISIBLE);
                if (mIsLvLayout) {
                    mLvLayoutSwitch.setImageResource(R.drawable.i0xd1a20x0000);
                } else {
                    mLvLayoutSwitch.setImageResource(R.drawable.initiate_capture);
                }
            }
        } else {
            mFullScreen.setVisibility(View.INVISIBLE);
            mLvLayoutSwitch.setVisibility(View.INVISIBLE);
        }
        updateRightLayouts();
    }

    /**
     * Full screen hides every right pane of the current vendor; otherwise mIsLvLayout picks the
     * live view pane or the still pane. The live view holder is shared, so both vendor branches
     * set it.
     */
    private void updateRightLayouts() {
        switch (mPtpDevice.getVendorId()) {
            case 1200:
                if (mIsFullScreen) {
                    mLayoutRight.setVisibility(View.GONE);
                    mLayoutRightLvContainer.setVisibility(View.GONE);
                    mNikonLayoutRightLv.setVisibility(View.GONE);
                } else {
                    mLayoutRight.setVisibility(mIsLvLayout ? View.GONE : View.VISIBLE);
                    mLayoutRightLvContainer.setVisibility(mIsLvLayout ? View.VISIBLE : View.GONE);
                    mNikonLayoutRightLv.setVisibility(mIsLvLayout ? View.VISIBLE : View.GONE);
                }
                break;
            case 1193:
                if (mIsFullScreen) {
                    mLayoutCanonRight.setVisibility(View.GONE);
                    mLayoutRightLvContainer.setVisibility(View.GONE);
                    mCanonLayoutRightLv.setVisibility(View.GONE);
                } else {
                    mLayoutCanonRight.setVisibility(mIsLvLayout ? View.GONE : View.VISIBLE);
                    mLayoutRightLvContainer.setVisibility(mIsLvLayout ? View.VISIBLE : View.GONE);
                    mCanonLayoutRightLv.setVisibility(mIsLvLayout ? View.VISIBLE : View.GONE);
                }
                break;
        }
    }

    /**
     * Flips full screen only while live view runs and forces it off otherwise. The three
     * containers are set in both cases, so calling this with live view off shows them again.
     */
    private void toggleFullScreen() {
        if (mPtpDevice.getIsLiveViewStarted()) {
            mIsFullScreen = !mIsFullScreen;
            updateFullscreenSwitch();
        } else {
            mIsFullScreen = false;
        }
        mLayoutLeft.setVisibility(mIsFullScreen ? View.GONE : View.VISIBLE);
        mLayoutTop.setVisibility(mIsFullScreen ? View.GONE : View.VISIBLE);
        mLayoutRightContainer.setVisibility(mIsFullScreen ? View.GONE : View.VISIBLE);
    }

    /**
     * Does nothing while live view is off; the LiveviewStop event clears mIsLvLayout.
     */
    private void toggleLvLayout() {
        if (mPtpDevice.getIsLiveViewStarted()) {
            mIsLvLayout = !mIsLvLayout;
            updateFullscreenSwitch();
        }
    }

    /**
     * When host mode is supported the button is checked in host mode and shows the host mode
     * image, and shows the camera mode image otherwise; without support it is hidden.
     */
    private void updateCameraMode() {
        if (mPtpDevice.getIsHostModeSupported()) {
            mBtnCameraMode.setVisibility(View.VISIBLE);
            mBtnCameraMode.setChecked(mPtpDevice.getIsHostMode());
            mBtnCameraMode.setImageResource(mBtnCameraMode.isChecked() ? R.drawable.hostmode : R.drawable.cameramode);
        } else {
            mBtnCameraMode.setVisibility(View.GONE);
        }
    }

    /**
     * Divided by 100 with one decimal, so 5000 shows 50.0mm. The value must be a Long, and a null
     * property clears the text.
     */
    private void updateFocalLength(PtpProperty property) {
        if (property != null) {
            long val = (Long) property.getValue();
            mFocalLength.setText(String.format("%.1fmm", val / 100f));
        } else {
            mFocalLength.setText("");
        }
    }

    /**
     * Public so code outside this class can repaint the audio shooting state. On shows the mic on
     * image tinted red; off shows the mic off image with no tint.
     */
    public void setAudioShootingStatus(boolean status) {
        if (status) {
            mBtnAudioShooting.setImageResource(R.drawable.mic_on);
            mBtnAudioShooting.setColorFilter(mColorFilterRed);
        } else {
            mBtnAudioShooting.setImageResource(R.drawable.mic_off);
            mBtnAudioShooting.setColorFilter(null);
        }
    }

    /**
     * Rebuilds the selector from the service. The spinner stays hidden when there is no service or
     * no device. The entry whose device id equals the active device's is selected, and the
     * selection listener ignores it because it is already current.
     */
    private void populateDeviceListAdapter() {
        mSpinnerPtpDeviceSelector.setVisibility(View.GONE);
        mListAdapter.clear();
        if (mPtpService != null) {
            ArrayList<PtpDeviceBase> ptpDevices = mPtpService.getPtpDevices();
            if (ptpDevices.size() > 0) {
                mSpinnerPtpDeviceSelector.setVisibility(View.VISIBLE);
                for (int i = 0; i < ptpDevices.size(); i++) {
                    mListAdapter.add(ptpDevices.get(i));
                    if (ptpDevices.get(i).getPtpDeviceId().equals(mPtpService.getPtpDevice().getPtpDeviceId())) {
                        mSpinnerPtpDeviceSelector.setSelection(i);
                    }
                }
            }
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Works on a new thread, since it queries and may download from the camera. A locally saved
     * file is loaded and shown directly; otherwise the object is requested from the camera, and
     * the GetObjectFromCamera events show progress and finally the image.
     */
    private void displayObjectWithId(final int objectId) {
        if (objectId != 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    PtpObjectInfo obj = mPtpDevice.getObjectInfo(objectId);
                    if (obj != null) {
                        ImageObjectHelper helper = new ImageObjectHelper(obj);
                        helper.galleryItemType = 1;
                        // The boolean and the format code are passed to pick the local file; when
                        // that file exists no camera transfer is made.
                        File fName = mPtpDevice.getObjectSaveFile(obj.filename, true, obj.objectFormatCode);
                        if (fName.exists()) {
                            displayImage(ImageObjectHelper.loadImageToMat(fName.getAbsolutePath()));
                        } else {
                            mPtpDevice.getObjectFromCamera(helper, null);
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Considers only the last image of a sequence, and only when ImageObjectHelper reports that
     * review is needed. The download runs on its own thread, and its events drive the display.
     */
    private void checkCameraObjectNeedsReview(PtpObjectInfo obj) {
        Log.d(TAG, "checkCameraObjectNeedsReview");
        if ((obj != null) && (mPtpDevice != null) && mPtpDevice.isLastImageInSequence()) {
            if (ImageObjectHelper.isImageReviewNeeded(mPtpDevice, obj)) {
                final ImageObjectHelper helper = new ImageObjectHelper(obj);
                helper.galleryItemType = 1;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mPtpDevice.getObjectFromCamera(helper, null);
                    }
                }).start();
            }
        }
    }

    /**
     * SDRAM objects already have a file, so review loads it directly; displayImage moves the
     * display work onto the UI thread.
     */
    private void checkSdramObjectNeedsReview(ImageObjectHelper obj) {
        if ((obj != null) && mPtpDevice.isLastImageInSequence()) {
            if (ImageObjectHelper.isImageReviewNeeded(mPtpDevice, obj.objectInfo)) {
                displayImage(ImageObjectHelper.loadImageToMat(obj.file.getAbsolutePath()));
            }
        }
    }

    /**
     * Does nothing during image review. Otherwise each call adds a new surface that fills
     * mLayoutCenter and resumes it; only stopLiveviewDisplay removes surfaces.
     */
    private void startLiveviewDisplay() {
        Log.d(TAG, "startLiveviewDisplay");
        if (!mIsInImageReview) {
            mNewLvView = new LiveViewGlSurfaceView(getActivity());
            mNewLvView.initRenderer(mPtpDevice);

            ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mLayoutCenter.addView(mNewLvView, lParams);
            toggleFocusLayoutVisibility(true);
            mNewLvView.onResume();
        }
    }

    /**
     * Pauses the surface, drops the reference and clears the frame, then leaves full screen so the
     * side panes come back.
     */
    private void stopLiveviewDisplay() {
        Log.d(TAG, "stopLiveviewDisplay");
        if (mNewLvView != null) {
            mNewLvView.onPause();
            mNewLvView = null;
        }
        // Runs even when mNewLvView is null, clearing anything left in the frame.
        mLayoutCenter.removeAllViews();
        if (mIsFullScreen) {
            toggleFullScreen();
        }
    }

    /**
     * Shows the grid and refreshes all three mode rows.
     */
    private void showProgressLayout() {
        mProgressLayout.setVisibility(View.VISIBLE);
        updateBracketingInfo();
        updateTimelapseInfo();
        updateFocusStackingInfo();
    }

    private void hideProgressLayout() {
        mProgressLayout.setVisibility(View.GONE);
    }

    /**
     * For example, a current image of 2 with a count of 5 shows Custom bracketing image 2 of 5;
     * the row hides when no bracketing is needed.
     */
    private void updateBracketingInfo() {
        if (mPtpDevice != null) {
            if (mPtpDevice.getNeedBracketing()) {
                mProgressBracketing.setVisibility(View.VISIBLE);
                int curBrack = mPtpDevice.getCurrentBracketing();
                mProgressBracketing.setText(String.format("Custom bracketing image %d of %d",
                        curBrack, mPtpDevice.getBracketingCount()));
            } else {
                mProgressBracketing.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The interval is in milliseconds and is shown in whole seconds by integer division, so 2500
     * shows 2 s. The pause button shows while running and the resume button while paused.
     */
    private void updateTimelapseInfo() {
        if (mPtpDevice != null) {
            if (mPtpDevice.getIsTimelapseRunning()) {
                mProgressTimelapse.setVisibility(View.VISIBLE);
                mProgressTimelapse.setText(String.format("Timelapse image %d of %d interval %d s", mPtpDevice.getTimelapseCurrentFrame(), mPtpDevice.getTimelapseFrameCount(), (mPtpDevice.getTimelapseInterval() / 1000L)));
                mProgressStopTimelapse.setVisibility(View.VISIBLE);
                mProgressPauseTimelapse.setVisibility(mPtpDevice.getIsTimelapsePaused() ? View.GONE : View.VISIBLE);
                mProgressResumeTimelapse.setVisibility(mPtpDevice.getIsTimelapsePaused() ? View.VISIBLE : View.GONE);
            } else {
                mProgressTimelapse.setVisibility(View.GONE);
                mProgressStopTimelapse.setVisibility(View.GONE);
                mProgressPauseTimelapse.setVisibility(View.GONE);
                mProgressResumeTimelapse.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The stop button appears while stacking runs unless a stop was already requested. This method
     * does not hide it in that case; only its own click or the end of stacking does.
     */
    private void updateFocusStackingInfo() {
        if (mPtpDevice != null) {
            if (mPtpDevice.getIsInFocusStacking()) {
                mProgressFocusStacking.setVisibility(View.VISIBLE);
                mProgressFocusStacking.setText(String.format("Focus stacking image %d of %d", mPtpDevice.getCurrentFocusStackingImage(), mPtpDevice.getFocusStackingImageCount()));
                if (!mPtpDevice.getStopFocusStacking()) {
                    mProgressStopFocusStacking.setVisibility(View.VISIBLE);
                }
            } else {
                mProgressFocusStacking.setVisibility(View.GONE);
                mProgressStopFocusStacking.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns whether the dialog was shown; the callers in this class ignore the result.
     */
    private boolean showPatientInfoDialog() {
        boolean shown = false;
        if (mPtpDevice.getUsePatientInfo()) {
            PatientInfoDialog dialog = new PatientInfoDialog();
            dialog.show(getFragmentManager(), "patient_info");
            shown = true;
        }
        return shown;
    }

    /**
     * During image review the back key closes review and restarts live view if the camera is still
     * in it; otherwise the base class decides.
     */
    @Override
    public boolean handleBackKey() {
        boolean handled = true;
        if (mIsInImageReview) {
            displayImageReview(false, true);
        } else {
            handled = super.handleBackKey();
        }
        return handled;
    }

    /**
     * Switches between live view and image review. Entering stops live view, shows the review
     * layout, creates and adds a viewer when not already in review, resumes it and lets the screen
     * follow the sensor. Leaving locks the orientation to sensor landscape, pauses and removes the
     * viewer and, when checkForLiveView is true, restarts live view. The side, top and bottom
     * containers are hidden during review.
     */
    private void displayImageReview(boolean display, boolean checkForLiveView) {
        if (display) {
            stopLiveviewDisplay();
            mImageReviewLayout.setVisibility(View.VISIBLE);
            if (!mIsInImageReview) {
                mGlImageReview = new GlImageViewer(getActivity());
                mGlImageReview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        calcImageHistogram();
                    }
                });

                ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mImageReviewContainer.addView(mGlImageReview, lParams);
            }
            mGlImageReview.onResume();
            mIsInImageReview = true;
            // getActivity returns null when the fragment is detached, so the orientation request
            // is skipped then.
            if (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
            }
        } else {
            mIsInImageReview = false;
            if (getActivity() != null) {
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
            mImageReviewLayout.setVisibility(View.GONE);
            if (mGlImageReview != null) {
                mGlImageReview.onPause();
            }
            mImageReviewContainer.removeAllViews();

            // Leaving review restarts the live view surface, when asked to check, if the camera is
            // still in live view.
            if (checkForLiveView && mPtpDevice.getIsLiveViewStarted()) {
                startLiveviewDisplay();
            }
        }

        mLayoutLeft.setVisibility((mIsInImageReview) ? View.GONE : View.VISIBLE);
        mLayoutTop.setVisibility(mIsInImageReview ? View.GONE : View.VISIBLE);
        mLayoutRightContainer.setVisibility(mIsInImageReview ? View.GONE : View.VISIBLE);
        mBottomContainer.setVisibility(mIsInImageReview ? View.GONE : View.VISIBLE);
    }

    /**
     * May be called from any thread; the work is posted to the UI thread. A null image is ignored.
     * When already in review the existing viewer is reused, because displayImageReview creates one
     * only when mIsInImageReview is false.
     */
    private void displayImage(final Mat img) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (img != null) {
                    displayImageReview(true, false);
                    mGlImageReview.setImage(img);
                    calcImageHistogram();
                }
            }
        });
    }

    /**
     * Mode 0 hides the overlay. Modes 1 and 2 draw from the viewer's current image, and a null
     * bitmap leaves the previous one in place. This also runs on every layout change of the
     * viewer.
     */
    private void calcImageHistogram() {
        if (mHistogramMode > 0) {
            if (mGlImageReview != null) {
                Bitmap bmp = ImageObjectHelper.getImageHistogram(mGlImageReview.getMat(), mHistogramMode);
                if (bmp != null) {
                    mHistogramView.setImageBitmap(bmp);
                    mHistogramView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mHistogramView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows a downloaded object only if its file exists.
     */
    private void displayImage(ImageObjectHelper obj) {
        if (obj.file.exists()) {
            displayImage(ImageObjectHelper.loadImageToMat(obj.file.getAbsolutePath()));
        }
    }

    /**
     * Maps hardware keys on release; without a device or service every key is passed on. A
     * cancelled ALT, CTRL or SHIFT release is passed on unhandled. F5 and F6 step the vendor's
     * shutter property. F3 and F4 step the aperture, or for Nikon the ISO with Shift held and the
     * EV with Ctrl held. The boolean passed is true for F6 or F4.
     */
    @Override
    public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
        if ((mPtpDevice == null) || (mPtpService == null)) {
            return false;
        }

        boolean handled = true;
        switch (keyCode) {
            // ALT_LEFT captures, ALT_RIGHT toggles AF, CTRL_LEFT opens the dialog for property
            // 20495 and SHIFT_LEFT the dialog for 20496; these use the same codes whatever the
            // vendor.
            case KeyEvent.KEYCODE_ALT_LEFT:
                if (!event.isCanceled()){
                    mPtpDevice.initiateCaptureCmd();
                } else {
                    handled = false;
                }
                break;
            case KeyEvent.KEYCODE_ALT_RIGHT:
                if (!event.isCanceled()){
                    mPtpDevice.startStopAfDriveCmd();
                } else {
                    handled = false;
                }
                break;
            case KeyEvent.KEYCODE_CTRL_LEFT:
                if (!event.isCanceled()){
                    DslrHelper.showExposureIndexDialog(getActivity(), mPtpDevice, 20495);
                } else {
                    handled = false;
                }
                break;
            case KeyEvent.KEYCODE_SHIFT_LEFT:
                if (!event.isCanceled()){
                    DslrHelper.showExposureCompensationDialog(getActivity(), mPtpDevice, 20496);
                } else {
                    handled = false;
                }
                break;
            // Nikon steps property 20493 and Canon steps 53506; F6 passes true.
            case KeyEvent.KEYCODE_F5:
            case KeyEvent.KEYCODE_F6:
                switch (mPtpDevice.getVendorId()) {
                    case 1200:
                        DslrHelper.UpDownPtpProperty(getActivity(), mPtpDevice, 20493, keyCode == KeyEvent.KEYCODE_F6);
                        break;
                    case 1193:
                        DslrHelper.UpDownPtpProperty(getActivity(), mPtpDevice, 53506, keyCode == KeyEvent.KEYCODE_F6);
                        break;
                }
                break;
            // Nikon chooses the property by modifier: Shift gives 20495, Ctrl gives 20496, and
            // otherwise 20487. Canon always steps 53505.
            case KeyEvent.KEYCODE_F3:
            case KeyEvent.KEYCODE_F4:
                switch (mPtpDevice.getVendorId()) {
                    case 1200:
                        if (event.isShiftPressed()){
                            DslrHelper.UpDownPtpProperty(getActivity(), mPtpDevice, 20495, keyCode == KeyEvent.KEYCODE_F4);
                        } else if (event.isCtrlPressed()){
                            DslrHelper.UpDownPtpProperty(getActivity(), mPtpDevice, 20496, keyCode == KeyEvent.KEYCODE_F4);
                        } else {
                            DslrHelper.UpDownPtpProperty(getActivity(), mPtpDevice, 20487, keyCode == KeyEvent.KEYCODE_F4);
                        }
                        break;
                    case 1193:
                        DslrHelper.UpDownPtpProperty(getActivity(), mPtpDevice, 53505, keyCode == KeyEvent.KEYCODE_F4);
                        break;
                }
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * A long press of DPAD_DOWN opens the gallery through its button; every other key is passed
     * on.
     */
    @Override
    public boolean handleKeyDownEvent(int keyCode, KeyEvent event) {
        if (event.isLongPress()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    mBtnGallery.performClick();
                    return true;
            }
        }
        return false;
    }

    /**
     * Long press actions: DPAD_DOWN toggles live view through its button, left and right send
     * commands to the Arduino box, and ALT_LEFT switches the SDRAM destination. Any other key, or
     * a missing device or service, is passed on.
     */
    @Override
    public boolean handleKeyLongPressEvent(int keyCode, android.view.KeyEvent event) {
        if ((mPtpDevice == null) || (mPtpService == null)) {
            return false;
        }
        if (event.isLongPress()) {
            boolean handled = true;
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    mBtnLv.performClick();
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    Log.d(TAG, "long left");
                    mPtpService.sendArduinoCommand(4, 5);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    Log.d(TAG, "long right");
                    mPtpService.sendArduinoCommand(5, 5);
                    break;
                case KeyEvent.KEYCODE_ALT_LEFT:
                    mPtpDevice.setCaptureToSdram(!mPtpDevice.getCaptureToSdram());
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }
        return false;
    }
}
