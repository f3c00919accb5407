/*
 * Runs one camera-control screen: onCreateView inflates the layout, binds the widgets and wires
 * click, long-click, touch and seek-bar listeners that send commands to mPtpDevice or open
 * dialogs. State comes back through the overridden onPtpServiceEvent, onPtpDeviceEvent and
 * onPtpPropertyChanged callbacks, which toggle layouts, recolor buttons and fill text views;
 * property changes are routed by vendor id 1193 or 1200 to separate handlers. initFragment runs on
 * resume and after the active device changes, and it replays the device's stored properties
 * through those same handlers so the screen matches the camera. The center frame holds either a
 * live view GL surface or, after a capture that needs review, a GL image viewer with a histogram,
 * and one is stopped before the other is shown. Busy events disable the left controls and show a
 * progress grid for downloads, bracketing, timelapse and focus stacking.
 */
package com.telnonex.dashboard.fragments;

import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.dialogs.DofCalculatorDialog;
import com.telnonex.dashboard.dialogs.LiveviewSettingsDialog;
import com.telnonex.dashboard.dialogs.NikonPropertiesDialog;
import com.telnonex.dashboard.dialogs.PatientInfoDialog;
import com.telnonex.dashboard.dialogs.ProfilesDialog;
import com.telnonex.dashboard.dialogs.TimePickerDialog;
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
import com.telnonex.dashboard.lib.ptp.PtpObjectInfo;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.PtpStorageInfo;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.opencv.core.Mat;

/**
 * mPtpDevice and mPtpService come from DslrFragmentBase; handlers that null-check them do nothing
 * while no device or service is set, and the vendor switches throughout leave the UI untouched for
 * vendor ids other than 1193 and 1200.
 */
public class MinimalCameraFragment extends DslrFragmentBase {
	private static final String TAG = "MinimalCameraFragment";
	/**
	 * Built in onCreateView from resource colors with SRC_ATOP, so they tint an icon's own pixels.
	 * Red marks the alternate or active states (capture to SDRAM, recording, single zoom, AF
	 * before capture, bright live view) and green the normal ones.
	 */
	private PorterDuffColorFilter mColorFilterRed;
	private PorterDuffColorFilter mColorFilterGreen;

	private LinearLayout mLayoutLeft;
	private LinearLayout mLayoutLeftScroll;
	private FrameLayout mLayoutCenter;
	private RelativeLayout mLvTopOverlayLayout;
	private RelativeLayout mNikonLayoutLvFocus;
	private RelativeLayout mCanonLayoutLvFocus;
	private RelativeLayout mBottomContainer;
	private RelativeLayout mNikonBottomLayout;
	private RelativeLayout mCanonBottomLayout;
	private RelativeLayout mImageReviewLayout;
	private FrameLayout mImageReviewContainer;
	private ImageView mHistogramView;
	private CheckableImageView mBtnHistogramMode;

	/**
	 * True while the GL image viewer is shown; startLiveviewDisplay will not create a live view
	 * surface while this is set, so live view and review cannot share the center.
	 */
	private boolean mIsInImageReview = false;
	/**
	 * Cycled by the histogram button through 1, 2, 0; 0 hides the histogram and 1 or 2 is passed
	 * to getImageHistogram as the mode.
	 */
	private int mHistogramMode = 1;

	private TextView mTxtExposureDelay;
	//bottom nikon
	private ImageView mNikonBattery;
	private ImageView mFullScreen;
	private TextView mSdcard;
	private TextView txtAperture;
	private TextView txtShutter;
	private ExposureIndicatorDisplay mExposureIndicator;
	private TextView mFocalLength;
	private ImageView mFlashIndicator;
	private ImageView mEvCompensationIndicator;
	private ImageView mFlashCompensationIndicator;
	private TextView mAeLockStatus;

	//live view top overlay
	private ImageView mBtnTopLvBLV;
	private ImageView mBtnTopLvZoom;
	private ImageView mBtnTopLvSettings;
	//bottom canon
	private TextView mCanonAperture;
	private TextView mCanonShutterSpeed;
	private ExposureIndicatorDisplay mCanonExposureIndicator;

	//left
	private CheckableImageView mBtnInitiateCapture;
	private CheckableImageView mBtnAf;
	private CheckableImageView mBtnRec;
	private CheckableImageView mBtnCameraProfile;

	private CheckableImageView mFocusMin;
	private CheckableImageView mFocusMax;
	private AutoRepeatImageView mFocusLeft;
	private AutoRepeatImageView mFocusRight;
	private TextView mFocusStepDisplay;
	private SeekBar mFocusStepSeekBar;
	/**
	 * Step size sent by the near and far focus buttons; it starts at 10 and changes only when the
	 * user moves the seek bar.
	 */
	private int mFocusStep = 10;

	private AutoRepeatImageView mCanonFocusLeft1;
	private AutoRepeatImageView mCanonFocusLeft2;
	private AutoRepeatImageView mCanonFocusLeft3;
	private AutoRepeatImageView mCanonFocusRight1;
	private AutoRepeatImageView mCanonFocusRight2;
	private AutoRepeatImageView mCanonFocusRight3;

	//progress
	private GridLayout mProgressLayout;
	private TextView mProgressStatusMessage;
	private ProgressBar mProgressDownload;
	private TextView mProgressFilename;
	private TextView mProgressBracketing;
	private TextView mProgressTimelapse;
	private Button mProgressStopTimelapse;
	private Button mProgressPauseTimelapse;
	private Button mProgressResumeTimelapse;
	private TextView mProgressFocusStacking;
	private Button mProgressStopFocusStacking;
	private TextView mLastCaptureTime;

	private GlImageViewer mGlImageReview;

	/**
	 * Can be true only while live view runs: toggleFullScreen forces it false otherwise, and both
	 * LiveviewStop and stopLiveviewDisplay clear it.
	 */
	private boolean mIsFullScreen = false;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		// The filters are rebuilt on each view creation, so they track the current resources.
		mColorFilterRed = new PorterDuffColorFilter(getResources().getColor(R.color.Red), PorterDuff.Mode.SRC_ATOP);
		mColorFilterGreen = new PorterDuffColorFilter(getResources().getColor(R.color.HoloGreenLight), PorterDuff.Mode.SRC_ATOP);

		View view = inflater.inflate(R.layout.fragment_camera_screen, container, false);

		mLayoutLeft = (LinearLayout)view.findViewById(R.id.mcs_left);
		mLayoutLeftScroll = (LinearLayout)view.findViewById(R.id.mcs_left_scroll);
		mLvTopOverlayLayout = (RelativeLayout) view.findViewById(R.id.mcs_lv_top_layout);
		mNikonLayoutLvFocus = (RelativeLayout) view.findViewById(R.id.mcs_lvfocuslayout);
		mCanonLayoutLvFocus = (RelativeLayout) view.findViewById(R.id.mcs_canon_old_lvfocuslayout);
		mBottomContainer = (RelativeLayout) view.findViewById(R.id.mcs_bottom_container);
		mNikonBottomLayout = (RelativeLayout)view.findViewById(R.id.mcs_nikon_bottom_layout);
		mCanonBottomLayout = (RelativeLayout)view.findViewById(R.id.mcs_canon_bottom_layout);
		mImageReviewLayout = (RelativeLayout)view.findViewById(R.id.mcs_image_review_layout);
		mImageReviewContainer = (FrameLayout)view.findViewById(R.id.mcs_image_review_container);
		mHistogramView = (ImageView)view.findViewById(R.id.mcs_histogram_view);
		mBtnHistogramMode = (CheckableImageView)view.findViewById(R.id.mcs_img_histogram_mode);
		// The histogram is recomputed right away so the new mode, or hiding in mode 0, takes
		// effect without a new image.
		mBtnHistogramMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mHistogramMode++;
				// Wraps the counter, e.g. pressing at mode 2 gives 3, which becomes 0 and hides
				// the histogram; the next press gives 1.
				if (mHistogramMode > 2) mHistogramMode = 0;
				calcImageHistogram();
			}
		});

		// Chooses the bottom layout by vendor and hides both focus layouts and the top overlay;
		// those become visible only through toggleFocusLayoutVisibility on LiveviewStart.
		setLayoutVisibilities();
		initLeftView(view);
		initBottomCommonView(view);
		initBottomView(view);
		initLiveViewTopOverlay(view);
		initLiveViewFocus(view);
		initCanonLiveViewFocus(view);
		initCanonBottomView(view);
		initProgressView(view);

		// The center frame is the parent that startLiveviewDisplay adds the live view surface to
		// and stopLiveviewDisplay clears.
		mLayoutCenter = (FrameLayout)view.findViewById(R.id.mcs_center);

		return view;
	}

	private void initLiveViewTopOverlay(View view) {
		mBtnTopLvBLV = (ImageView)view.findViewById(R.id.mcs_lv_blv);
		mBtnTopLvBLV.setOnClickListener(mBlvOnClick);

		mBtnTopLvZoom = (ImageView)view.findViewById(R.id.mcs_lv_zoom_ratio);
		mBtnTopLvZoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the generic device dialog for property code 53667 through the base class
				// helper.
				createDslrDialog(53667, "", null);
			}
		});
		mBtnTopLvZoom.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press toggles single zoom: if single zoom is on it is cleared, the zoom
				// is reset and the red tint removed; if the view is zoomed, the current zoom value
				// is stored and the button turns red; when neither holds, false is returned so the
				// press is not consumed.
				if (mPtpDevice != null) {
					if (mPtpDevice.getIsSingleZoom()) {
						mPtpDevice.setIsSingleZoom(false);
						mPtpDevice.resetLiveviewZoom();
						mBtnTopLvZoom.setColorFilter(null);
					} else if (mPtpDevice.getIsLiveviewZoomed()) {
						mPtpDevice.setIsSingleZoom(true);
						mPtpDevice.setLastZoomValue(mPtpDevice.getLiveviewZoomValue());
						mBtnTopLvZoom.setColorFilter(mColorFilterRed);
					} else {
						return false;
					}
					return true;
				}
				return false;
			}
		});

		mBtnTopLvSettings = (ImageView)view.findViewById(R.id.mcs_lv_settings);
		mBtnTopLvSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LiveviewSettingsDialog dialog = new LiveviewSettingsDialog();
				dialog.show(getFragmentManager().beginTransaction(), "Live view settings");
			}
		});
	}

	private void initLiveViewFocus(View view) {
		mFocusMin = (CheckableImageView)view.findViewById(R.id.mcs_lvfocusmin);
		mFocusMax = (CheckableImageView)view.findViewById(R.id.mcs_lvfocusmax);
		mFocusLeft = (AutoRepeatImageView)view.findViewById(R.id.mcs_lvfocusleft);
		mFocusRight = (AutoRepeatImageView)view.findViewById(R.id.mcs_lvfocusright);
		mFocusStepDisplay = (TextView)view.findViewById(R.id.mcs_lvfocusstep);
		mFocusStepSeekBar = (SeekBar)view.findViewById(R.id.mcs_focusstepseekbar);
		mFocusStepSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Programmatic progress changes are ignored, so only the user's dragging changes
				// the step and its label.
				if (fromUser) {
					mFocusStep = progress;
					mFocusStepDisplay.setText(Integer.toString(mFocusStep));
				}
			}
		});

		mFocusMin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPtpDevice.seekFocusMinCmd();
			}}
		);
		mFocusMax.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPtpDevice.seekFocusMaxCmd();
			}}
		);
		// direction 1 = near, 2 = far
		mFocusLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the current step, e.g. with the seek bar at 25 this calls seekFocusCmd(1,
				// 25) and the right button seekFocusCmd(2, 25).
				mPtpDevice.seekFocusCmd(1, mFocusStep);
			}
		}
		);
		mFocusRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPtpDevice.seekFocusCmd(2, mFocusStep);
			}
		}
		);
	}

	private void initProgressView(View view) {
		mProgressLayout = (GridLayout)view.findViewById(R.id.mcs_progress_layout);
		mProgressStatusMessage = (TextView)view.findViewById(R.id.mcs_progress_status_msg);
		mProgressFilename = (TextView)view.findViewById(R.id.mcs_progress_filename);
		mProgressDownload = (ProgressBar)view.findViewById(R.id.mcs_progress_download);
		mProgressBracketing = (TextView)view.findViewById(R.id.mcs_progress_custombracketing);
		mProgressTimelapse = (TextView)view.findViewById(R.id.mcs_progress_timelapse);
		mProgressStopTimelapse = (Button)view.findViewById(R.id.mcs_progress_stop_timelapse);
		mProgressPauseTimelapse = (Button)view.findViewById(R.id.mcs_progress_pause_timelapse);
		mProgressResumeTimelapse = (Button)view.findViewById(R.id.mcs_progress_resume_timelapse);
		mProgressFocusStacking = (TextView)view.findViewById(R.id.mcs_progress_focusstacking);
		mProgressStopFocusStacking = (Button)view.findViewById(R.id.mcs_progress_stop_focusstacking);
		mLastCaptureTime = (TextView)view.findViewById(R.id.mcs_progress_last_capture_time);

		mProgressStopTimelapse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPtpDevice.stopTimelapse();
				// The stop button hides at once; updateTimelapseInfo shows it again only while the
				// device still reports a running timelapse.
				mProgressStopTimelapse.setVisibility(View.GONE);
			}
		});
		mProgressPauseTimelapse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Pause and resume only send the command; which of the two buttons is visible is
				// decided by updateTimelapseInfo from the device's paused flag.
				mPtpDevice.pauseTimelapse();
			}
		});
		mProgressResumeTimelapse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPtpDevice.resumeTimelapse();
			}
		});
		mProgressStopFocusStacking.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mPtpDevice.stopFocusStacking();
				// Hidden immediately; updateFocusStackingInfo keeps it hidden once the device
				// reports a stop was requested.
				mProgressStopFocusStacking.setVisibility(View.GONE);
			}
		});
	}

	private void initLeftView(View view) {
		mBtnInitiateCapture = (CheckableImageView)view.findViewById(R.id.mcs_initiate_capture);
		mBtnInitiateCapture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order: unsaved patient info blocks capture and opens its dialog,
				// an active sync-shooting service captures through the service, and only after
				// that does a single initialized device capture.
				if (mPtpDevice.getUsePatientInfo() &&
						mPtpDevice.getPatientInfo() != null &&
						!mPtpDevice.getPatientInfo().mPatientInfoSaved) {
					showPatientInfoDialog();
				} else if (mPtpService != null && mPtpService.getIsSyncShooting()) {
					mPtpService.performSyncShooting();
				} else if (mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized()) {
					// While already in bulb mode a click sends the plain capture command rather
					// than asking for a new duration.
					if (mPtpDevice.getIsInBulbMode()) {
						mPtpDevice.initiateCaptureCmd(true);
					} else if (mPtpDevice.isBulbCapture()) {
						new TimePickerDialog(getActivity(), "Bulb duration", TimeSpan.FromMilliseconds(mPtpDevice.getLastBulbTime()),
								true,
								new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(int hour, int minute,
									int second, int millisecond) {
								Log.d(TAG, String.format("hour: %02d  minute: %02d  second: %02d  milisecond: %02d",
										hour, minute, second, millisecond));
								// The picked parts become a millisecond total, e.g. 0 h, 0 min, 30
								// s, 0 ms gives 30000, passed to initiateBulbCapture; a zero total
								// falls back to a normal capture.
								TimeSpan ts = new TimeSpan(0, hour, minute, second, millisecond);
								Log.d(TAG, "Ticks: " + ts.TotalMilliseconds());
								if (ts.TotalMilliseconds() > 0) {
									mPtpDevice.initiateBulbCapture(true, (long)ts.TotalMilliseconds());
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
		});
		mBtnInitiateCapture.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Long press flips the capture destination between SDRAM and card, but not in bulb
				// mode; it returns true either way so no click follows the long press.
				if (!mPtpDevice.getIsInBulbMode()) {
					mPtpDevice.setCaptureToSdram(!mPtpDevice.getCaptureToSdram());
				}
				return true;
			}
		});

		mBtnAf = (CheckableImageView)view.findViewById(R.id.mcs_auto_focus);
		mBtnAf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPtpDevice != null &&
						mPtpDevice.getIsPtpDeviceInitialized() &&
						mPtpDevice.getVendorId() == 1200) {
					// The checked state is set by the AfDriveStart and AfDriveEnd events, so a
					// click stops a running drive and starts a stopped one.
					if (mBtnAf.isChecked()) {
						mPtpDevice.stopAfDriveCmd();
					} else {
						mPtpDevice.startAfDriveCmd();
					}
				}
			}
		});
		mBtnAf.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (mPtpDevice != null &&
						mPtpDevice.getIsPtpDeviceInitialized() &&
						mPtpDevice.getVendorId() == 1200) {
					// Long press flips the AF-before-capture preference; setAfColor then tints the
					// button red when it is on.
					mPtpDevice.getPreferences().setAFBeforeCapture(!mPtpDevice.getPreferences().getAFBeforeCapture());
					setAfColor();
					return true;
				}
				return false;
			}
		});
		// Touch handling applies only to vendor 1193: pressing starts the AF drive and releasing
		// (or a cancelled gesture) stops it. Returning true consumes the gesture, so the click and
		// long-click handlers never fire for that vendor. For others it returns false and the
		// vendor 1200 click toggle runs instead.
		mBtnAf.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (mPtpDevice != null &&
						mPtpDevice.getIsPtpDeviceInitialized() &&
						mPtpDevice.getVendorId() == 1193) {
					switch(event.getAction())
					{
					case MotionEvent.ACTION_DOWN:
						Log.d(TAG, "Focus action down");
						mPtpDevice.startAfDriveCmd();
						break;
					case MotionEvent.ACTION_UP :
					case MotionEvent.ACTION_CANCEL :
						Log.d(TAG, "Focus action up");
						mPtpDevice.stopAfDriveCmd();
						break;
					}
					return true;

				} else {
					return false;
				}
			}
		});

		mBtnRec = (CheckableImageView)view.findViewById(R.id.mcs_movie_rec);
		mBtnRec.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPtpDevice != null &&
						mPtpDevice.getIsPtpDeviceInitialized()) {
					// Start or stop follows the device's own recording flag; the button's red tint
					// is applied by the MovieRecordingStart and MovieRecordingEnd events, not
					// here.
					if (!mPtpDevice.getIsMovieRecordingStarted()) {
						mPtpDevice.startMovieRecCmd();
					} else {
						mPtpDevice.stopMovieRecCmd();
					}
				}
			}
		});

		mTxtExposureDelay = (TextView)view.findViewById(R.id.mcs_exposure_delay);
		mTxtExposureDelay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized()) {
					// Opens the device dialog for property 53354, the same code whose changes
					// onNikonPtpPropertyChanged writes into this text view.
					DslrHelper.createDslrDialog(getActivity(), mPtpDevice, 53354, "", null);
				}
			}
		});

		mBtnCameraProfile = (CheckableImageView)view.findViewById(R.id.mcs_camera_profile);
		mBtnCameraProfile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profiles dialog works on the "camera" group; loading and saving hand the
				// JSON object straight to the device's loadCameraSettings and saveCameraSettings.
				ProfilesDialog.showProfilesDialog(getFragmentManager(), mPtpDevice.getProfilesHelper(),
						"camera", "Camera settings profiles", new ProfilesHelper.ProfileHelperOperation() {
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

	/**
	 * Returns 16 only for product ids 1064, 1065 and 1071 when property 53302 exists and holds 1;
	 * every other case gives 0.
	 */
	private int getMovieRecordSizeOffset() {
		int offset = 0;
		switch(mPtpDevice.getProductId()) {
		case 1064:
		case 1065:
		case 1071:
			PtpProperty vMode = mPtpDevice.getPtpProperty(53302);
			// The cast expects the property value to be an Integer.
			if (vMode != null && ((Integer)vMode.getValue()) == 1) {
				offset = 16;
			}
			break;
		default:
			offset = 0;
			break;
		}
		return offset;
	}

	private void initBottomCommonView(View view) {
		mFullScreen = (ImageView)view.findViewById(R.id.mcs_fullscreen);
		// The fullscreen icon is tinted green; updateFullscreenSwitch swaps only its drawable and
		// visibility.
		mFullScreen.setColorFilter(mColorFilterGreen);
		mFullScreen.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFullScreen();
			}
		});
		mSdcard = (TextView)view.findViewById(R.id.mcs_txt_sdcard);
		mSdcard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The destination flips and the card text is redrawn at once, so its red or green
				// color matches the new setting.
				mPtpDevice.setCaptureToSdram(!mPtpDevice.getCaptureToSdram());
				updateSdcardInfo();
			}
		});
		mNikonBattery = (ImageView)view.findViewById(R.id.mcs_battery);
	}

	private void initBottomView(View view) {
		txtAperture = (TextView)view.findViewById(R.id.mcs_txt_aperture);
		txtAperture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Aperture click");
				DslrHelper.showApertureDialog(getActivity(), mPtpDevice, 20487);
			}
		});
		txtShutter = (TextView)view.findViewById(R.id.mcs_txt_shutter);
		txtShutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The exposure dialog uses property 53504 when supported and otherwise a generic
				// dialog; onNikonPtpPropertyChanged and initBottomPart apply the same 53504 check,
				// so dialog and text follow one property.
				if (mPtpDevice.getIsPtpPropertySupported(53504)) {
					DslrHelper.showExposureTimeNikonDialog(getActivity(), mPtpDevice, 53504);
				} else {
					DslrHelper.showExposureTimeDialog(getActivity(), mPtpDevice);
				}

			}
		});
		mFlashIndicator = (ImageView)view.findViewById(R.id.mcs_flashindicator);
		mEvCompensationIndicator = (ImageView)view.findViewById(R.id.mcs_evcompensationindicator);
		mFlashCompensationIndicator = (ImageView)view.findViewById(R.id.mcs_flashcompensationindicator);
		mExposureIndicator = (ExposureIndicatorDisplay)view.findViewById(R.id.mcs_exposureindicator);
		mExposureIndicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NikonPropertiesDialog dialog = new NikonPropertiesDialog();
				dialog.show(getFragmentManager().beginTransaction(), "nikon_properties");
			}
		});
		// The three indicators start green; the 53697 handler later switches the flash indicator
		// between green and red.
		mFlashIndicator.setColorFilter(mColorFilterGreen);
		mEvCompensationIndicator.setColorFilter(mColorFilterGreen);
		mFlashCompensationIndicator.setColorFilter(mColorFilterGreen);
		mFocalLength = (TextView)view.findViewById(R.id.mcs_txt_focallength);
		mFocalLength.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DofCalculatorDialog dialog = new DofCalculatorDialog();
				dialog.show(getActivity().getFragmentManager().beginTransaction(), "dof_calculator");
			}
		});
		mAeLockStatus = (TextView)view.findViewById(R.id.mcs_txt_aelockstatus);
	}

	/**
	 * Left buttons send direction 1 and right buttons direction 2. Button n on each side passes
	 * step n, as in NikonOldFragment.
	 */
	private void initCanonLiveViewFocus(View view) {
		mCanonFocusLeft1 = (AutoRepeatImageView)view.findViewById(R.id.mcs_lvcanonfocusleft1gl);
		mCanonFocusLeft2 = (AutoRepeatImageView)view.findViewById(R.id.mcs_lvcanonfocusleft2gl);
		mCanonFocusLeft3 = (AutoRepeatImageView)view.findViewById(R.id.mcs_lvcanonfocusleft3gl);
		mCanonFocusRight1 = (AutoRepeatImageView)view.findViewById(R.id.mcs_lvcanonfocusright1gl);
		mCanonFocusRight2 = (AutoRepeatImageView)view.findViewById(R.id.mcs_lvcanonfocusright2gl);
		mCanonFocusRight3 = (AutoRepeatImageView)view.findViewById(R.id.mcs_lvcanonfocusright3gl);
		mCanonFocusLeft3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPtpDevice.seekFocusCmd(1, 3);
			}}
		);
		mCanonFocusLeft2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPtpDevice.seekFocusCmd(1, 2);
			}}
		);
		mCanonFocusLeft1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPtpDevice.seekFocusCmd(1, 1);
			}}
		);
		mCanonFocusRight3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPtpDevice.seekFocusCmd(2, 3);
			}}
		);
		mCanonFocusRight2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPtpDevice.seekFocusCmd(2, 2);
			}}
		);
		mCanonFocusRight1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPtpDevice.seekFocusCmd(2, 1);
			}}
		);
	}

	private void initCanonBottomView(View view) {
		mCanonAperture = (TextView)view.findViewById(R.id.mcs_canon_txt_aperture);
		mCanonAperture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d(TAG, "Aperture click");
				// Codes 53505 and 53506 are the ones onCanonPropertyChanged writes into these two
				// text views, so each dialog edits the value its text shows.
				createDslrDialog(53505, "", null);
			}
		});
		mCanonShutterSpeed = (TextView)view.findViewById(R.id.mcs_canon_txt_shutter);
		mCanonShutterSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53506, "", null);
			}
		});
		mCanonExposureIndicator = (ExposureIndicatorDisplay)view.findViewById(R.id.mcs_canon_exposureindicator);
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

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		// initFragment runs on every resume so the screen is resynced with a device state that may
		// have changed while the fragment was away.
		initFragment();
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause");
		// The live view surface gets its onPause and is removed from the center before the base
		// class pauses.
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

	@Override
	protected void onPtpServiceEvent(PtpServiceEvent event, Object data) {
		switch (event) {
		case ActivePtpDeviceChanged:
			Log.d(TAG, "ActivePtpDeviceChanged " + (data == null ? "null" : "not null"));
			// A null data means no new device, so the layouts are left as they are.
			if (data != null) {
				setLayoutVisibilities();
				initFragment();
			}
			break;
		case ActivePtpDeviceChanging:
			Log.d(TAG, "ActivePtpDeviceChanging " + (data == null ? "null" : "not null"));
			// On a device change live view is dropped and review closed with checkForLiveView
			// false, so live view is not restarted for the outgoing device.
			stopLiveviewDisplay();
			displayImageReview(false, false);
			break;
		default:
			break;
		}
	}

	private void busyBegin() {
		stopLiveviewDisplay();
		// Both left containers are disabled so no commands are sent while the device is busy;
		// busyEnd re-enables them.
		DslrHelper.enableDisableControls(mLayoutLeft, false);
		DslrHelper.enableDisableControls(mLayoutLeftScroll, false);
		showProgressLayout();
		mProgressStatusMessage.setText("Camera operation start");
		// showProgressLayout has already refreshed timelapse info, and this refreshes it again
		// when a timelapse runs.
		if (mPtpDevice.getIsTimelapseRunning()) {
			updateTimelapseInfo();
		}
	}
	private void busyEnd() {
		DslrHelper.enableDisableControls(mLayoutLeft, true);
		DslrHelper.enableDisableControls(mLayoutLeftScroll, true);
		// Unchecking here clears the pressed look that BulbModeStart or initLeftPart may have set.
		mBtnInitiateCapture.setChecked(false);
		hideProgressLayout();
	}

	private void toggleFocusLayoutVisibility(boolean enable) {
		mLvTopOverlayLayout.setVisibility(enable ? View.VISIBLE : View.GONE);
		switch (mPtpDevice.getVendorId()) {
		case 1193:
			mCanonLayoutLvFocus.setVisibility(enable ? View.VISIBLE : View.GONE);
			// For vendor 1193 the zoom button stays hidden whether the focus layouts are shown or
			// not.
			mBtnTopLvZoom.setVisibility(View.GONE);
			break;
		case 1200:
			mNikonLayoutLvFocus.setVisibility(enable ? View.VISIBLE : View.GONE);
			mBtnTopLvZoom.setVisibility(enable ? View.VISIBLE : View.GONE);
			break;
		}
	}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent event, Object data) {
		ImageObjectHelper imgObj;
		switch (event) {
		case LiveviewStart:
			// Live view start restores the record button, creates the surface, updates the
			// fullscreen icon and then shows the focus controls.
			toggleMovieRecVisibility();
			startLiveviewDisplay();
			updateFullscreenSwitch();
			toggleFocusLayoutVisibility(true);
			break;
		case LiveviewStop:
			stopLiveviewDisplay();
			mBtnRec.setVisibility(View.GONE);
			// Fullscreen is cleared before updateFullscreenSwitch so the icon is hidden in its
			// normal state.
			mIsFullScreen = false;
			updateFullscreenSwitch();
			toggleFocusLayoutVisibility(false);
			break;
		case SdCardInserted:
		case SdCardRemoved:
			updateSdcardInfo();
			break;
		case SdCardInfoUpdated:
			updateSdcardInfo();
			break;
		case MovieRecordingStart:
			mBtnRec.setColorFilter(mColorFilterRed);
			break;
		case MovieRecordingEnd:
			mBtnRec.setColorFilter(null);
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
			// busy status bits: 0x08 bracketing, 0x20 timelapse, 0x10 focus stacking
			int busyStatus = mPtpDevice.getBusyStatus();
			if ((busyStatus & 0x08) == 0x08) {
				updateBracketingInfo();
			}
			if ((busyStatus & 0x20) == 0x20) {
				updateTimelapseInfo();
			}
			if ((busyStatus & 0x10) == 0x10) {
				updateFocusStackingInfo();
			}
			break;
		case RecordingDestinationChanged:
			// Both the capture button and the card text turn red while captures go to SDRAM and
			// return to normal otherwise.
			mBtnInitiateCapture.setColorFilter(mPtpDevice.getCaptureToSdram() ? mColorFilterRed : null);
			mSdcard.setTextColor(mPtpDevice.getCaptureToSdram() ? getResources().getColor(R.color.Red) : getResources().getColor(R.color.HoloGreenLight));
			break;
		case CaptureInitiated:
		case CaptureStart:
			mProgressStatusMessage.setText("Capture start");
			updateBracketingInfo();
			updateTimelapseInfo();
			updateFocusStackingInfo();
			break;
		case BulbModeStart:
			mBtnInitiateCapture.setChecked(true);
			// The capture button is enabled explicitly so it accepts clicks during bulb mode,
			// where a click sends initiateCaptureCmd.
			mBtnInitiateCapture.setEnabled(true);
			break;
		case BulbModeEnd:
			mBtnInitiateCapture.setChecked(false);
			break;
		// Elapsed milliseconds are rendered as minutes, seconds and milliseconds (a duration, with
		// no time zone). Hours are not shown, so durations of an hour or more wrap around.
		case BulbTimer:
			// Example: 75500 ms gives 75500/60000%60 = 1, 75500/1000%60 = 15 and 75500%1000 = 500,
			// shown as "01:15:500".
			long bulbTime = (Long)data;
			String timeText = String.format("%02d:%02d:%03d", bulbTime / 60000 % 60, bulbTime / 1000 % 60, bulbTime % 1000);
			mProgressStatusMessage.setText(String.format("Bulb timer: %s", timeText));
			break;
		case ObjectAdded:
			PtpObjectInfo obj = (PtpObjectInfo)data;
			// The review check downloads the new object only when it is the last image of a
			// sequence.
			checkCameraObjectNeedsReview(obj);
			mProgressStatusMessage.setText("Object added");
			// The download bar is hidden because this event carries no download progress.
			mProgressDownload.setVisibility(View.GONE);
			if (data != null) {
				mProgressFilename.setText(obj.filename);
			}
			break;
		case CaptureComplete:
			mProgressStatusMessage.setText("Capture complete");
			break;
		case GetObjectFromSdramInfo:
			// SDRAM transfers enter the busy state themselves, which stops live view and shows the
			// progress grid.
			busyBegin();
			mProgressStatusMessage.setText("Got image info");
			if (data != null) {
				imgObj = (ImageObjectHelper)data;
				// For gallery type 1 the file name is shown and the bar's maximum is set to the
				// compressed size, so later progress values fill it proportionally, e.g. 2500000
				// of 5000000 shows half.
				if (imgObj != null && imgObj.galleryItemType == 1) {
					if (imgObj.file != null) mProgressFilename.setText(imgObj.file.getName());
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
		case GetObjectFromSdramProgress:
			mProgressStatusMessage.setText("Downloading image");
			// The Integer progress is measured against the maximum set from objectCompressedSize.
			if (data != null) mProgressDownload.setProgress((Integer)data);
			break;
		case GetObjectFromSdramFinished:
			imgObj = (ImageObjectHelper)data;
			// A finished SDRAM object is loaded straight from its file if review is needed.
			checkSdramObjectNeedsReview(imgObj);
			break;
		case GetObjectFromCamera:
			// The camera download path mirrors the SDRAM one; progress here comes from the
			// helper's progress field instead of an Integer.
			busyBegin();
			mProgressStatusMessage.setText("Downloading image for display");
			imgObj = (ImageObjectHelper)data;
			if (imgObj != null && imgObj.galleryItemType == 1) {
				if (imgObj.file != null) mProgressFilename.setText(imgObj.file.getName());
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
		case GetObjectFromCameraProgress:
			imgObj = (ImageObjectHelper)data;
			if (imgObj != null) mProgressDownload.setProgress(imgObj.progress);
			break;
		case GetObjectFromCameraFinished:
			mProgressStatusMessage.setText("Image downloaded, displaying it");
			mProgressStatusMessage.invalidate();
			imgObj = (ImageObjectHelper)data;
			// Loads the downloaded file into a Mat and switches the center to image review.
			displayImage(imgObj);
			break;
		case TimelapseStarted:
		case TimelapseResumed:
			updateTimelapseInfo();
			break;
		case TimelapseStoped:
		case TimelapsePaused:
			// Stop and pause refresh the info and then fall through to the timer case, so a
			// visible timelapse line is rewritten with the elapsed time carried in data.
			updateTimelapseInfo();
		case TimelapseTimerEvent:
			if (mProgressTimelapse.getVisibility() == View.VISIBLE) {
				long time = (Long)data;
				// a duration, with no time zone
				String timeLapseTimeText = String.format("%02d:%02d:%03d", time / 60000 % 60, time / 1000 % 60, time % 1000);
				// The interval is divided by 1000, e.g. 5000 ms appears as 5 s.
				mProgressTimelapse.setText(String.format("Timelapse image %d of %d interval %d s time: %s",
						mPtpDevice.getTimelapseCurrentFrame(),
						mPtpDevice.getTimelapseFrameCount(),
						mPtpDevice.getTimelapseInterval() / 1000L,
								timeLapseTimeText));
			}
			break;
		case AfDriveStart:
			mBtnAf.setChecked(true);
			break;
		case AfDriveEnd:
			mBtnAf.setChecked(false);
			break;
		case CanonEvDisplay:
			mCanonExposureIndicator.processValue((Float)data);
			break;
		case BrightLiveViewStart:
		case BrightLiveViewEnd:
			// Start and end share this line because the tint is read from the device's current
			// flag rather than from the event type.
			mBtnTopLvBLV.setColorFilter(mPtpDevice.getIsInBrightLiveView() ? mColorFilterRed :  null);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onPtpPropertyChanged(PtpProperty property) {
		// A null property, which the replay in initBottomPart can pass when the device has no such
		// property, is ignored here.
		if (mPtpDevice != null && property != null) {
			switch (mPtpDevice.getVendorId()) {
			case 1193:
				onCanonPropertyChanged(property);
				break;
			case 1200:
				onNikonPtpPropertyChanged(property);
				break;
			}
		}
	}

	private void onCanonPropertyChanged(PtpProperty property) {
		switch (property.getPropertyCode()) {
		case 20481:
			// Both vendors route property 20481 into the same mNikonBattery image view.
			setDslrImg(mNikonBattery, property);
			break;
		case 53531:
			// A change of 53531 recomputes the whole card text rather than formatting the property
			// here.
			updateSdcardInfo();
			break;
		case 53505:
			setDslrTxt(mCanonAperture, property);
			break;
		case 53506:
			setDslrTxt(mCanonShutterSpeed, property);
			break;
		default:
			break;
		}
	}

	private void onNikonPtpPropertyChanged(PtpProperty property) {
		if (property != null) {
			switch (property.getPropertyCode()) {
			case 20481:
				setDslrImg(mNikonBattery, property);
				break;
			case 20487:
				DslrHelper.updateNikonApertureTextView(txtAperture, property);
				break;
			case 20496:
				// INVISIBLE rather than GONE keeps the indicator's space, so neighbouring views do
				// not shift when it toggles.
				if (((Integer)property.getValue()) != 0) {
					mEvCompensationIndicator.setVisibility(View.VISIBLE);
				} else {
					mEvCompensationIndicator.setVisibility(View.INVISIBLE);
				}
				break;
			case 53504:
				DslrHelper.updateNikonExposureTimeTextView(txtShutter, property);
				break;
			case 20493:
				// 20493 drives the shutter text only when 53504 is unsupported, so the two
				// properties never both write it.
				if (mPtpDevice != null && !mPtpDevice.getIsPtpPropertySupported(53504)) {
					DslrHelper.updateNikonExposureTimeTextView(txtShutter, property);
				}
				break;
			case 53354:
				setDslrTxt(mTxtExposureDelay, property);
				break;
			case 53509:
				if (((Integer)property.getValue()) == 1) {
					mAeLockStatus.setVisibility(View.VISIBLE);
				} else {
					mAeLockStatus.setVisibility(View.INVISIBLE);
				}
				break;
			case 53542:
				if (((Integer)property.getValue()) != 0) {
					mFlashCompensationIndicator.setVisibility(View.VISIBLE);
				} else {
					mFlashCompensationIndicator.setVisibility(View.INVISIBLE);
				}
				break;
			case 53513:
				Integer flexibleProgram = (Integer)property.getValue();
				// The value is divided by 6, e.g. 9 gives 1.5 and -3 gives -0.5; 53513 and 53681
				// feed the same indicator, so the later update wins, and initBottomPart replays
				// 53681 after 53513.
				mExposureIndicator.processValue(flexibleProgram / 6f);
				break;
			case 53681:
				Integer evComp = (Integer)property.getValue();
				mExposureIndicator.processValue(evComp / 6f);
				break;
			case 20488:
				updateFocalLength(property);
				break;
			case 53696:
				if (((Integer)property.getValue()) == 1) {
					mFlashIndicator.setVisibility(View.VISIBLE);
				} else {
					mFlashIndicator.setVisibility(View.INVISIBLE);
				}
				break;
			case 53697:
				Integer flashStatus = (Integer)property.getValue();
				Log.d(TAG, "Flash status " + flashStatus);
				// Any value other than 1, including null, tints the flash indicator red.
				if (flashStatus != null && flashStatus == 1) {
					mFlashIndicator.setColorFilter(mColorFilterGreen);
				} else {
					mFlashIndicator.setColorFilter(mColorFilterRed);
				}
				break;
			}
		}
	}

	private void initFragment() {
		// busyEnd first enables controls and hides stale progress; busyBegin below puts the busy
		// state back if the device still reports being busy.
		busyEnd();
		if (mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized()) {
			initLeftPart();

			mBtnTopLvBLV.setColorFilter(mPtpDevice.getIsInBrightLiveView() ? mColorFilterRed :  null);

			// Only the bottom part for the device's vendor is filled; the other bottom layout was
			// hidden by setLayoutVisibilities.
			switch (mPtpDevice.getVendorId()) {
			case 1193:
				initCanonBottomPart();
				break;
			case 1200:
				initBottomPart();
				break;
			}

			updateFullscreenSwitch();
			// Live view is recreated here because onPause removed the surface.
			if (mPtpDevice.getIsLiveViewStarted()) {
				startLiveviewDisplay();
			}

			if (mPtpDevice.getIsBusy()) {
				busyBegin();
			} else {
				// The patient info dialog is offered only when the device is idle and the current
				// patient info is unsaved.
				if (mPtpDevice.getUsePatientInfo() && mPtpDevice.getPatientInfo() != null && !mPtpDevice.getPatientInfo().mPatientInfoSaved) showPatientInfoDialog();
			}
		}
	}

	private void initCanonBottomPart() {
		// Stored properties are replayed through onPtpPropertyChanged so the initial text uses the
		// same code as live updates.
		onPtpPropertyChanged(mPtpDevice.getPtpProperty(53505));
		onPtpPropertyChanged(mPtpDevice.getPtpProperty(53506));
		mCanonExposureIndicator.invalidate();
		updateSdcardInfo();
		onPtpPropertyChanged(mPtpDevice.getPtpProperty(20481));
	}

	private void initLeftPart() {
		if (mPtpDevice.getIsLiveViewStarted()) {
			toggleMovieRecVisibility();
		} else {
			// Outside live view the record button is hidden; toggleMovieRecVisibility shows it
			// only when recording is supported.
			mBtnRec.setVisibility(View.GONE);
		}
		if (mPtpDevice.getIsAfSupported()) {
			mBtnAf.setVisibility(View.VISIBLE);
			setAfColor();
		} else {
			mBtnAf.setVisibility(View.GONE);
		}
		if (mPtpDevice.getCaptureToSdram()) {
			mBtnInitiateCapture.setColorFilter(mColorFilterRed);
		} else {
			mBtnInitiateCapture.setColorFilter(null);
		}
		// The capture button looks pressed exactly while the device is in bulb mode.
		mBtnInitiateCapture.setChecked(mPtpDevice.getIsInBulbMode());

		if (mPtpDevice.getVendorId() == 1200) {
			// Vendor 1200 gets the exposure delay text filled from property 53354; others hide it.
			initializePtpPropertyView(mTxtExposureDelay, mPtpDevice.getPtpProperty(53354));
		} else {
			mTxtExposureDelay.setVisibility(View.GONE);
		}
	}

	private void toggleMovieRecVisibility() {
		if (mPtpDevice != null && mPtpDevice.getIsMovieRecordingSupported()) {
			mBtnRec.setVisibility(View.VISIBLE);
			// The red tint mirrors the device's recording flag so a resumed screen shows an
			// ongoing recording.
			if (mPtpDevice.getIsMovieRecordingStarted()) {
				mBtnRec.setColorFilter(mColorFilterRed);
			} else {
				mBtnRec.setColorFilter(null);
			}
		} else {
			mBtnRec.setVisibility(View.GONE);
		}
	}

	private void setAfColor() {
		// Red means AF runs before capture; the preference is read from the device, so no local
		// state is kept.
		if (mPtpDevice != null && mPtpDevice.getPreferences().getAFBeforeCapture()) {
			mBtnAf.setColorFilter(mColorFilterRed);
		} else {
			mBtnAf.setColorFilter(null);
		}
	}

	private void initBottomPart() {
		onPtpPropertyChanged(mPtpDevice.getPtpProperty(20487));
		// Uses the same 53504-or-20493 choice as the shutter click and the property handler.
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
		onPtpPropertyChanged(mPtpDevice.getPtpProperty(53513));
		mExposureIndicator.invalidate();
		onPtpPropertyChanged(mPtpDevice.getPtpProperty(53681));
		// Called directly rather than through onPtpPropertyChanged so a missing property clears
		// the focal length text instead of being skipped.
		updateFocalLength(mPtpDevice.getPtpProperty(20488));
		updateSdcardInfo();
		onPtpPropertyChanged(mPtpDevice.getPtpProperty(20481));
	}

	private void updateSdcardInfo() {
		String sdText = "";

		// Vendor ids other than 1193 and 1200 leave the text empty, shown as "[]".
		switch (mPtpDevice.getVendorId()) {
		case 1193:
			// "E" (no card) stays unless the camera gives a count
			sdText = "E";
			PtpProperty prop = mPtpDevice.getPtpProperty(53531);
			if (prop != null) {
				// The Long value is clamped into int range before formatting, e.g. a value above
				// Integer.MAX_VALUE becomes Integer.MAX_VALUE.
				sdText = formatImages((int) Math.max(
						Math.min(Integer.MAX_VALUE, (Long)prop.getValue()),
						Integer.MIN_VALUE));
			}
			break;
		case 1200:
			ConcurrentHashMap<Integer,PtpStorageInfo> storageMap = mPtpDevice.getPtpStorages();
			// The storages are copied to an array and sorted by ascending storageId so slots keep
			// a stable order between updates.
			PtpStorageInfo[] storages = storageMap.values().toArray(new PtpStorageInfo[storageMap.values().size()]);
			Arrays.sort(storages, new Comparator<PtpStorageInfo>() {
				@Override
				public int compare(PtpStorageInfo entry1, PtpStorageInfo entry2) {
					return  Integer.valueOf(entry1.storageId).compareTo(entry2.storageId);
				}
			});

			// Each storage gives "E" without a card or its free image count, joined by "/", e.g.
			// ids 1 (no card) and 2 (2460 free) give "[E/2.5k]"; an empty map gives "[]".
			for (int i=0; i<storages.length; i++) {
				if (!storages[i].isCardInserted()) {
					sdText += "E";
				} else {
					sdText += formatImages(storages[i].freeSpaceInImages);
				}
				if (i < storages.length - 1) {
					sdText += "/";
				}
			}
			break;
		}
		// The color repeats the capture-destination rule used by RecordingDestinationChanged.
		if (mPtpDevice.getCaptureToSdram()) {
			mSdcard.setTextColor(getResources().getColor(R.color.Red));
		} else {
			mSdcard.setTextColor(getResources().getColor(R.color.HoloGreenLight));
		}
		mSdcard.setText(String.format("[%s]", sdText));
	}

	private String formatImages(int images) {
		// Counts above 1000 are shown in thousands with one decimal: 1000 stays "1000", 1001 gives
		// "1.0k" and 2460 gives "2.5k".
		return images > 1000 ? String.format("%.1fk", (float)images / 1000) : String.format("%d", images);
	}

	private void updateFullscreenSwitch() {
		// The switch is visible only during live view; its drawable shows the return icon while
		// fullscreen is on.
		if (mPtpDevice.getIsLiveViewStarted()) {
			mFullScreen.setVisibility(View.VISIBLE);
			if (mIsFullScreen) {
				mFullScreen.setImageResource(R.drawable.full_screen_return);
			} else {
				mFullScreen.setImageResource(R.drawable.full_screen);
			}
		} else {
			mFullScreen.setVisibility(View.INVISIBLE);
		}
	}

	private void toggleFullScreen() {
		if (mPtpDevice.getIsLiveViewStarted()) {
			// Outside live view the flag is just cleared, so fullscreen cannot be entered without
			// a live view.
			mIsFullScreen = !mIsFullScreen;
			updateFullscreenSwitch();
		} else {
			mIsFullScreen = false;
		}
		// Fullscreen consists of hiding the left column; the bottom container is unaffected here.
		mLayoutLeft.setVisibility(mIsFullScreen ? View.GONE : View.VISIBLE);
	}

	private void updateFocalLength(PtpProperty property) {
		if (property != null) {
			// The Long value is divided by 100 and shown with one decimal, e.g. 5000 gives
			// "50.0mm".
			long val = (Long)property.getValue();
			mFocalLength.setText(String.format("%.1fmm", val / 100f));
		} else {
			mFocalLength.setText("");
		}
	}

	private void checkCameraObjectNeedsReview(PtpObjectInfo obj) {
		Log.d(TAG, "checkCameraObjectNeedsReview");
		// Only the last image of a sequence is considered, so a bracketing or timelapse run opens
		// review at most once, at its end.
		if (obj != null && mPtpDevice != null && mPtpDevice.isLastImageInSequence()) {
			if (ImageObjectHelper.isImageReviewNeeded(mPtpDevice, obj)) {
				final ImageObjectHelper helper = new ImageObjectHelper(obj);
				// Gallery type 1 selects the branch of the GetObjectFromCamera handler that shows
				// the file name and the download bar.
				helper.galleryItemType = 1;
				// The download runs on a new thread, so the event callback that called this
				// returns without waiting for the transfer.
				new Thread(new Runnable() {
					public void run() {
						mPtpDevice.getObjectFromCamera(helper, null);
					}
				}).start();
			}
		}
	}

	private void checkSdramObjectNeedsReview(ImageObjectHelper obj) {
		if (obj != null && mPtpDevice.isLastImageInSequence()) {
			if (ImageObjectHelper.isImageReviewNeeded(mPtpDevice, obj.objectInfo)) {
				// The SDRAM object is already on disk, so its file is loaded directly into a Mat
				// and displayed without another download.
				displayImage(ImageObjectHelper.loadImageToMat(obj.file.getAbsolutePath()));
			}
		}
	}

	/**
	 * The live view surface currently inside mLayoutCenter, or null when none is attached.
	 */
	LiveViewGlSurfaceView mNewLvView = null;
	private void startLiveviewDisplay() {
		Log.d(TAG, "startLiveviewDisplay");
		if (!mIsInImageReview) {
			mNewLvView = new LiveViewGlSurfaceView(getActivity());
			// The renderer is bound to the device before the surface is added and resumed.
			mNewLvView.initRenderer(mPtpDevice);
			ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

			mLayoutCenter.addView(mNewLvView, lParams);
			// The focus controls for the vendor are shown together with the surface.
			toggleFocusLayoutVisibility(true);
			mNewLvView.onResume();
		}
	}

	private void stopLiveviewDisplay() {
		Log.d(TAG, "stopLiveviewDisplay");
		if (mNewLvView != null) {
			// The surface is paused before the center is emptied; removeAllViews also drops
			// anything else added there.
			mNewLvView.onPause();
			mNewLvView = null;
		}
		mLayoutCenter.removeAllViews();
		// Leaving live view also leaves fullscreen, which makes the left column visible again.
		if (mIsFullScreen) {
			toggleFullScreen();
		}
	}

	private void showProgressLayout() {
		mProgressLayout.setVisibility(View.VISIBLE);
		// Each progress line decides its own visibility, so only active operations show.
		updateBracketingInfo();
		updateTimelapseInfo();
		updateFocusStackingInfo();
	}

	private void hideProgressLayout() {
		mProgressLayout.setVisibility(View.GONE);
	}

	private void updateBracketingInfo() {
		if (mPtpDevice != null) {
			if (mPtpDevice.getNeedBracketing()) {
				mProgressBracketing.setVisibility(View.VISIBLE);
				int curBrack = mPtpDevice.getCurrentBracketing();
				// Shows the device's current bracketing index and total, e.g. "Custom bracketing
				// image 2 of 5".
				mProgressBracketing.setText(String.format("Custom bracketing image %d of %d", curBrack, mPtpDevice.getBracketingCount()));
			} else {
				mProgressBracketing.setVisibility(View.GONE);
			}
		}
	}

	private void updateTimelapseInfo() {
		if (mPtpDevice != null) {
			if (mPtpDevice.getIsTimelapseRunning()) {
				mProgressTimelapse.setVisibility(View.VISIBLE);
				mProgressTimelapse.setText(String.format("Timelapse image %d of %d interval %d s",
						mPtpDevice.getTimelapseCurrentFrame(),
						mPtpDevice.getTimelapseFrameCount(),
						mPtpDevice.getTimelapseInterval() / 1000L));
				mProgressStopTimelapse.setVisibility(View.VISIBLE);
				// Pause and resume are shown exclusively according to the device's paused flag.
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

	private void updateFocusStackingInfo() {
		if (mPtpDevice != null) {
			if (mPtpDevice.getIsInFocusStacking()) {
				mProgressFocusStacking.setVisibility(View.VISIBLE);
				mProgressFocusStacking.setText(String.format("Focus stacking image %d of %d",
						mPtpDevice.getCurrentFocusStackingImage(),
						mPtpDevice.getFocusStackingImageCount()));
				// The stop button is shown only until a stop has been requested; the stop click
				// hides it at once.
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
	 * Returns whether the dialog was shown; it is opened only when the device uses patient info.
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

	@Override
	public boolean handleBackKey() {
		boolean ret = true;
		// In review, back closes the viewer, restarts live view if the camera still runs it, and
		// returns true so the key is consumed.
		if (mIsInImageReview) {
			displayImageReview(false, true);
		} else {
			ret = super.handleBackKey();
		}
		return ret;
	}

	/**
	 * Entering review tears down the live view surface first, because only one GL view owns the
	 * screen. The viewer is created only on first entry. Leaving review restores landscape
	 * orientation and, when checkForLiveView is set, restarts live view if the camera still
	 * reports it running.
	 */
	private void displayImageReview(boolean display, boolean checkForLiveView) {
		if (display) {
			stopLiveviewDisplay();
			mImageReviewLayout.setVisibility(View.VISIBLE);
			// After leaving review the viewer is removed with the container's children, so the
			// next entry builds a new one.
			if (!mIsInImageReview) {
				mGlImageReview = new GlImageViewer(getActivity());
				mGlImageReview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top,
							int right, int bottom, int oldLeft, int oldTop,
							int oldRight, int oldBottom) {
						// The histogram is recomputed after each layout change of the viewer, such
						// as a rotation.
						calcImageHistogram();
					}
				});
				ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				mImageReviewContainer.addView(mGlImageReview, lParams);
			}
			mGlImageReview.onResume();
			mIsInImageReview = true;
			// Review allows any sensor orientation; leaving review returns to sensor landscape.
			if (this.getActivity() != null) getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			mIsInImageReview = false;
			if (this.getActivity() != null) getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			mImageReviewLayout.setVisibility(View.GONE);
			if (mGlImageReview != null) mGlImageReview.onPause();
			mImageReviewContainer.removeAllViews();
			if (checkForLiveView && mPtpDevice.getIsLiveViewStarted()) {
				startLiveviewDisplay();
			}
		}

		// Left column and bottom bar hide during review and reappear when it ends.
		mLayoutLeft.setVisibility(mIsInImageReview ? View.GONE : View.VISIBLE);
		mBottomContainer.setVisibility(mIsInImageReview ? View.GONE : View.VISIBLE);
	}

	private void displayImage(Mat img) {
		if (img != null) {
			displayImageReview(true, false);
			// Review mode is entered first so mGlImageReview exists before the image is set and
			// the histogram computed.
			mGlImageReview.setImage(img);
			calcImageHistogram();
		}
	}

	private void calcImageHistogram() {
		// Mode 0 hides the histogram; a null bitmap leaves the previous histogram in place.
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

	private void displayImage(ImageObjectHelper obj) {
		// A missing file is skipped, so no review opens for it.
		if (obj.file.exists()) {
			displayImage(ImageObjectHelper.loadImageToMat(obj.file.getAbsolutePath()));
		}
	}

	private void setLayoutVisibilities() {
		// Only the bottom layout for the device's vendor is shown; other vendor ids hide both.
		mNikonBottomLayout.setVisibility(mPtpDevice.getVendorId() == 1200 ? View.VISIBLE : View.GONE);
		mCanonBottomLayout.setVisibility(mPtpDevice.getVendorId() == 1193 ? View.VISIBLE : View.GONE);
		mNikonLayoutLvFocus.setVisibility(View.GONE);
		mCanonLayoutLvFocus.setVisibility(View.GONE);
		mLvTopOverlayLayout.setVisibility(View.GONE);
	}

	private View.OnClickListener mBlvOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mPtpDevice != null) {
				switch(mPtpDevice.getVendorId()) {
				case 1200:
					PtpProperty prop = mPtpDevice.getPtpProperty(20494);
					// For vendor 1200 bright live view toggles only when property 20494 holds 1,
					// and for vendor 1193 only when 53560 holds 3; the button's tint follows the
					// BrightLiveView events.
					if (prop != null && ((Integer)prop.getValue()) == 1) {
						mPtpDevice.setIsInBrightLiveView(!mPtpDevice.getIsInBrightLiveView());
					}
					break;
				case 1193:
					prop = mPtpDevice.getPtpProperty(53560);
					if (prop != null && ((Integer)prop.getValue()) == 3) {
						mPtpDevice.setIsInBrightLiveView(!mPtpDevice.getIsInBrightLiveView());
					}
					break;
				}
			}
		}
	};

	@Override
	public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
		// Key events are not handled here; returning false leaves them to the caller.
		return false;
	}

	@Override
	public boolean handleKeyDownEvent(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean handleKeyLongPressEvent(int keyCode, KeyEvent event) {
		return false;
	}
}
