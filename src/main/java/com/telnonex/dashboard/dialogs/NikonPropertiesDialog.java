/*
 * Shows a settings panel for the active PTP camera, with one block of controls for vendor id 1200
 * and another for vendor id 1193, chosen by the device's vendor id. onCreateDialog binds the views
 * once and wires clicks that open property pickers, helper dialogs or other screens. onResume and
 * the ActivePtpDeviceChanged service event both run initDialog, which refills the device spinner
 * and pushes current property values into the views. Later updates arrive through
 * onPtpPropertyChanged, which routes by vendor to a per-property switch that rewrites text, icons,
 * checked states and section visibility. The device, service and main activity fields come from
 * DslrFragmentBase, and the handlers assume the views bound in onCreateDialog already exist.
 */
package com.telnonex.dashboard.dialogs;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnonex.dashboard.MainActivity;
import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CheckableImageView;
import com.telnonex.dashboard.helper.CustomDialog;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.helper.DslrHelper;
import com.telnonex.dashboard.lib.helper.ProfilesHelper;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import java.util.ArrayList;

import org.json.JSONObject;

public class NikonPropertiesDialog extends DslrFragmentBase {

	/**
	 * Log tag; only the 20494 branch of onNikonPropertyChanged writes with it.
	 */
	private static final String TAG = "NikonPropertiesDialog";
	
    /**
     * The fields below hold views found in onCreateDialog. CheckableImageView fields mostly show a
     * setting as an icon through setDslrImg, TextView fields show it as text, and the LinearLayout
     * fields are whole sections whose visibility follows a property value.
     */
    private CheckableImageView mImageGallery;    
    private CheckableImageView mSettings;    
    private CheckableImageView mProfiles;    
    private CheckableImageView mComment;
    private CheckableImageView mCameraMode;
    private CheckableImageView mSceneMode;
    private CheckableImageView mEffectsMode;
    private CheckableImageView mCustomBracketing;
    private CheckableImageView mCustomFocus;
    private CheckableImageView mCustomTimelapse;
    private CheckableImageView mDLightning;
    private CheckableImageView mAutoDistortion;
    private CheckableImageView mLeNr;
    private CheckableImageView mIsoNr;
    private CheckableImageView mBracketing;
    private CheckableImageView mBracketingType;
    private CheckableImageView mLiveViewMode;
    private CheckableImageView mLiveViewFocusMode;
    private CheckableImageView mLiveViewMovieSize;
    private CheckableImageView mLiveViewMovieVoice;
    private CheckableImageView mLiveViewMicrophone;
    private CheckableImageView mLiveViewWb;
    private CheckableImageView mFlashMode;
    private CheckableImageView mInternalFlashMode;
    private CheckableImageView mNikonCls;
    private CheckableImageView mCustomAudio;
    private TextView mShutter;
    private TextView mAperture;
    private TextView mIso;
    private TextView mIsoStep;
    private TextView mEv;
    private TextView mEvStep;
    private TextView mExposureDelay;
    private CheckableImageView mOperationMode;
    private CheckableImageView mExposureMode;
    private TextView mBurstNumber;
    private TextView mBurstMaxNumber;
    private CheckableImageView mRemoteMode;
    private CheckableImageView mAfMode;
    private CheckableImageView mFocusMetering;
    private CheckableImageView mExposureMetering;
    private CheckableImageView mImgCompression;
    private CheckableImageView mImgSize;
    private CheckableImageView mWhiteBalance;
    private CheckableImageView mFocusPoint;
    private TextView mLiveViewAf;
    private TextView mAeBracketingCount;
    private CheckableImageView mCaptureArea;
    private TextView mAeBracketingStep;
    private TextView mAeBracketingPattern;
    private TextView mWbBracketingPattern;    
    private TextView mWbBracketingStep;
    private TextView mHdrEv;
    private CheckableImageView mHdr;
    private CheckableImageView mHdrSmoothing;
    private TextView mLiveViewZoom;
    private TextView mLiveViewIso;
    private TextView mLiveViewShutter;
    private TextView mLiveViewAperture;
    private TextView mLiveViewEv;
    private TextView mFlashCompensation;
    private TextView mInternalFlashCompensation;
    private TextView mFlashSyncSpeed;
    private TextView mFlashSlowSpeed;    
    private CheckableImageView mIsoAuto;
    private TextView mIsoAutoHighLimit;
    private TextView mLiveViewVideoMode;
    private CheckableImageView mCameraInfo;
    private CheckableImageView mLiveView;
    private TextView mIsoAutoShutterTime;
    private TextView mIsoAutoShutterTimeCorrectionValue;
    private CheckableImageView mPicCtrl;
    private LinearLayout mLiveViewMovieLayout;
    private LinearLayout mBracketingLayout;    
    private LinearLayout mLiveViewLayout;
    private CheckableImageView mLrt;
    private LinearLayout mIsoAutoLayout;

    /**
     * Red tint applied to the audio button while audio shooting is on. It is built in
     * onCreateDialog, so setAudioShootingStatus must not run before that method.
     */
    private PorterDuffColorFilter mColorFilterRed;

    /**
     * Lists the service's known devices; picking a different entry makes the service switch to
     * that device.
     */
    private Spinner mSpinnerPtpDeviceSelector;
    /**
     * Holds the vendor-1200 controls; initDialog shows it only when the vendor id is 1200.
     */
    private ScrollView mNikonProperties;
    /**
     * Holds the vendor-1193 controls and is shown only for vendor id 1193; with any other vendor
     * both containers stay hidden.
     */
    private ScrollView mCanonProperties;
    private TextView mCanonShutter;
    private TextView mCanonAperture;
    private TextView mCanonIso;
    private TextView mCanonEv;
    private CheckableImageView mCanonCameraMode;
    private CheckableImageView mCanonMeteringMode;    
    private CheckableImageView mCanonAfMode;
    private CheckableImageView mCanonWb;
    private CheckableImageView mCanonPictureStyle;
    private CheckableImageView mCanonLiveView;
    private CheckableImageView mCanonLiveViewAf;
    private CheckableImageView mCanonLiveView1x;
    private CheckableImageView mCanonLiveView5x;
    private CheckableImageView mCanonLiveView10x;
    private CheckableImageView mCanonExposureMode;
    private CheckableImageView mCanonImageFormat;
    private LinearLayout mCanonLiveViewLayout;

    /**
     * Backs the device spinner and is refilled from the service by populateDeviceListAdapter on
     * each initDialog.
     */
    private ArrayAdapter<PtpDeviceBase> mListAdapter;
    
	/**
	 * Inflates the layout, binds each view with its listeners and wraps the result in a
	 * CustomDialog; no property value is displayed yet, which waits for initDialog in onResume.
	 * Most listeners pass a numeric property code to createDslrDialog or a DslrHelper picker, and
	 * that code must match the case in onNikonPropertyChanged or onCanonPropertyChanged that later
	 * refreshes the same view.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

    	View view = getActivity().getLayoutInflater().inflate(R.layout.fragment_nikon_settings, null);
    	
    	// SRC_ATOP keeps the icon's shape and paints its opaque pixels in the resource colour.
    	mColorFilterRed = new PorterDuffColorFilter(getResources().getColor(R.color.Red), PorterDuff.Mode.SRC_ATOP);
    	
		// The adapter starts empty; populateDeviceListAdapter fills it each time the panel is
		// initialised.
		mListAdapter = new ArrayAdapter<PtpDeviceBase>(getActivity(), android.R.layout.simple_spinner_item);
    	mListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);	    	
  
    	mSpinnerPtpDeviceSelector = (Spinner)view.findViewById(R.id.np_device_selector);
    	mSpinnerPtpDeviceSelector.setAdapter(mListAdapter);
    	mSpinnerPtpDeviceSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				PtpDeviceBase ptpDevice = mListAdapter.getItem(pos);
				if (ptpDevice != null && ptpDevice != mPtpDevice) {
					mPtpService.switchToPtpDevice(ptpDevice);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
    	});
    	
    	mNikonProperties = (ScrollView)view.findViewById(R.id.np_nikon_properties);
    	mCanonProperties = (ScrollView)view.findViewById(R.id.np_canon_properties);
    	
    	mCustomBracketing = (CheckableImageView)view.findViewById(R.id.np_custom_bracketing);
    	mCustomBracketing.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
				// Opens the bracketing setup only while the device is not doing a bulb capture;
				// otherwise the tap does nothing.
				if (mPtpDevice.isBulbCapture() == false) {
					CustomBracketingDialog cbd = new CustomBracketingDialog();
					cbd.show(getFragmentManager().beginTransaction(), "custom_bracketing");
				}
    		}
    	});
    	
    	mCustomBracketing.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {

				// A long press toggles custom bracketing instead of opening the dialog, and is
				// ignored until the device reports itself initialised. The checked mark is not set
				// here; it is refreshed when a CustomBracketingStatusChanged event reaches
				// onPtpDeviceEvent.
				if (mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized()) {
					mPtpDevice.setIsCustomBracketingEnabled(mPtpDevice.getIsCustomBracketingEnabled() == false);
				}
				
				// Returning true consumes the long press, so the short-click listener does not
				// also run.
				return true;
			}
		});

    	mCustomFocus = (CheckableImageView)view.findViewById(R.id.np_custom_focus);
    	mCustomFocus.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			FocusStackingDialog fsd = new FocusStackingDialog();
    			fsd.show(getFragmentManager().beginTransaction(), "focus_stacking");
    		}
    	});
    	
    	mCustomTimelapse = (CheckableImageView)view.findViewById(R.id.np_custom_timelapse);
    	mCustomTimelapse.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			TimelapseDialog tld = new TimelapseDialog();
    			tld.show(getFragmentManager().beginTransaction(), "timelapse");
    		}
    	});
    	
    	mCustomAudio = (CheckableImageView)view.findViewById(R.id.np_custom_audio);
    	mCustomAudio.setOnClickListener(new View.OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			AudioShootingDialog asd = new AudioShootingDialog();
    			asd.show(getFragmentManager().beginTransaction(), "audio_shooting");
    		}
    	});
    	mCustomAudio.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				
				// A long press switches audio shooting off when it is on; when it is off it opens
				// the setup dialog instead, so from this button enabling goes through
				// AudioShootingDialog.
				if (mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized()) {
					if (mPtpDevice.getIsAudioShootingEnabled()) {
						mPtpDevice.setIsAudioShootingEnabled(false);
					}
					else {
			   			AudioShootingDialog asd = new AudioShootingDialog();
		    			asd.show(getFragmentManager().beginTransaction(), "audio_shooting");    					
					}
				}
				
				return true;
			}
		});
    	
    	mComment = (CheckableImageView)view.findViewById(R.id.np_comment);
    	mComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CommentDialog cd = new CommentDialog();
				cd.show(getFragmentManager(), "comment_dialog");
			}
		});
    	
    	mProfiles = (CheckableImageView)view.findViewById(R.id.np_profiles);
		mProfiles.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profiles dialog is keyed by "camera"; its callbacks hand the chosen
				// JSONObject straight to the device's saveCameraSettings or loadCameraSettings.
				ProfilesDialog.showProfilesDialog(getFragmentManager(), mPtpDevice.getProfilesHelper(), 
						"camera", "Camera settings profiles",
						new ProfilesHelper.ProfileHelperOperation() {
							
							@Override
							public void onProfileSave(JSONObject profile) {
								mPtpDevice.saveCameraSettings(profile);
							}
							
							@Override
							public void onProfileLoad(JSONObject profile) {
								mPtpDevice.loadCameraSettings(profile);
							}
						});
			}
		});	
    	
    	mImageGallery = (CheckableImageView)view.findViewById(R.id.np_image_gallery);
		mImageGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing this panel first means the main activity changes screen with no dialog
				// left above it; the camera info and settings buttons do the same.
				dismiss();
				mMainActivity.switchToScreen(MainActivity.SCREEN_IMAGE_VIEWER);
			}
		});
    	
    	mSettings = (CheckableImageView)view.findViewById(R.id.np_settings);
    	mSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mMainActivity.switchToScreen(MainActivity.SCREEN_SETTINGS);
			}
		});

    	mCameraInfo = (CheckableImageView)view.findViewById(R.id.np_camera_info);
    	mCameraInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				mMainActivity.switchToScreen(MainActivity.SCREEN_CAMERA_INFO);
			}
		});

    	mLrt = (CheckableImageView)view.findViewById(R.id.np_lrtimelapse);
    	mLrt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The panel is closed before any check, so a warning below appears on its own and
				// the user has to reopen the panel afterwards.
				dismiss();
				// The LRTimelapse screen is refused while live view is running.
				if (mPtpDevice.getIsLiveViewStarted()) {
					DslrHelper.displayWarning(getActivity(), 
							"LRTimelapse live view warning", 
							"Please exit live view");
				} else {
					PtpProperty pp;
					
					// Each vendor needs a particular exposure mode value. For 1193 the mode comes
					// from 53560 when present, else 53509, the same preference used by the camera
					// mode button and initDialog; value 3 opens the screen, any other value warns,
					// and with neither property the screen opens unchecked. For 1200, property
					// 20494 must equal 1, and a missing property warns. Other vendors get nothing
					// after the dismiss.
					switch (mPtpDevice.getVendorId()) {
					case 1193: // Canon
						pp = mPtpDevice.getPtpProperty(53560);
						if (pp == null) {
							pp = mPtpDevice.getPtpProperty(53509);
						}
						if (pp != null) {
							// The int cast unboxes the value, so the property must hold an
							// Integer.
							if ((int)pp.getValue() == 3) {
								mMainActivity.switchToScreen(MainActivity.SCREEN_LRTIMELAPSE);
							} else {
								DslrHelper.displayWarning(getActivity(), 
										"LRTimelapse Exposure mode warning", 
										"Please switch your camera exposure mode to M mode");
							}
						} else {
							dismiss();
							mMainActivity.switchToScreen(MainActivity.SCREEN_LRTIMELAPSE);
						}
						break;
					case 1200: // Nikon
						pp = mPtpDevice.getPtpProperty(20494);
						if (pp != null && (int)pp.getValue() == 1) {
							mMainActivity.switchToScreen(MainActivity.SCREEN_LRTIMELAPSE);
						} else {
							DslrHelper.displayWarning(getActivity(), 
									"LRTimelapse Exposure mode warning", 
									"Please switch your camera exposure mode to M mode");
						}
						break;
					default:
						break;				
					}
				}
			}
		});
    	
    	mShutter = (TextView)view.findViewById(R.id.np_shutter);
    	mShutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the Nikon-style exposure time picker on 53504 when the device supports it,
				// otherwise the generic picker. initDialog and onNikonPropertyChanged make the
				// same choice when filling mShutter, so the text and the picker follow one
				// property.
				if (mPtpDevice.getIsPtpPropertySupported(53504)) {
					DslrHelper.showExposureTimeNikonDialog(getActivity(), mPtpDevice, 53504);
				} else {
					DslrHelper.showExposureTimeDialog(getActivity(), mPtpDevice);
				}
			}
		});

    	mAperture = (TextView)view.findViewById(R.id.np_aperture);
    	mAperture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Aperture, ISO and EV each open a DslrHelper picker bound to one property code;
				// the live view row further down reuses these helpers with other codes.
				DslrHelper.showApertureDialog(getActivity(), mPtpDevice, 20487);
			}
		});

    	mIso = (TextView)view.findViewById(R.id.np_iso);
    	mIso.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DslrHelper.showExposureIndexDialog(getActivity(), mPtpDevice, 20495);
			}
		});
    	
    	mIsoStep = (TextView)view.findViewById(R.id.np_iso_step);
    	mIsoStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// createDslrDialog is the inherited list picker; most buttons pass an empty title
				// and null for the last argument.
				createDslrDialog(53333, "", null);
			}
		});

    	mEv = (TextView)view.findViewById(R.id.np_ev);
    	mEv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DslrHelper.showExposureCompensationDialog(getActivity(), mPtpDevice, 20496);
			}
		});
    	
    	mEvStep = (TextView)view.findViewById(R.id.np_ev_step);
    	mEvStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53334, "", null);
			}
		});

    	mExposureDelay = (TextView)view.findViewById(R.id.np_exposure_delay);
    	mExposureDelay.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Calls the static DslrHelper picker directly, passing the activity and device
				// explicitly, where neighbouring buttons use the inherited createDslrDialog.
				DslrHelper.createDslrDialog(getActivity(), mPtpDevice, 53354, "", null);
			}
		});

    	// The mode property 20494 also decides whether the scene and effects buttons below are
    	// visible.
    	mCameraMode = (CheckableImageView)view.findViewById(R.id.np_camera_mode);
    	mCameraMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(20494, "", null);
			}
		});

    	mSceneMode = (CheckableImageView)view.findViewById(R.id.np_scene_mode);
    	mSceneMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53497, "", null);
			}
		});

    	mEffectsMode = (CheckableImageView)view.findViewById(R.id.np_effects_mode);
    	mEffectsMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53303, "", null);
			}
		});

    	mOperationMode = (CheckableImageView)view.findViewById(R.id.np_operation_mode);
    	mOperationMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only sends the toggle command; the hostmode or cameramode icon changes later,
				// when 20494 changes or initDialog runs updateCameraMode.
				mPtpDevice.toggleCameraModeCmd();
			}
		});
    	
    	mIsoAutoLayout = (LinearLayout)view.findViewById(R.id.np_iso_auto_layout);
    	mIsoAuto = (CheckableImageView)view.findViewById(R.id.np_iso_auto);
    	mIsoAuto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips 53332 between 0 and 1: 0 becomes 1 and any other value becomes 0. With the
				// property missing the tap does nothing, and the tick is redrawn by updateIsoAuto
				// once the 53332 change comes back.
				PtpProperty pp = mPtpDevice.getPtpProperty(53332);
				if (pp != null) {
					mPtpDevice.setDevicePropValue(53332, (int)pp.getValue() == 0 ? 1 : 0, true);
				}
			}
		});

    	mIsoAutoHighLimit = (TextView)view.findViewById(R.id.np_iso_auto_high_limit);
    	mIsoAutoHighLimit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53635, "", null);
			}
		});    	

    	mIsoAutoShutterTime = (TextView)view.findViewById(R.id.np_iso_auto_shutter_time);
    	mIsoAutoShutterTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53604, "", null);
			}
		});    	

    	mIsoAutoShutterTimeCorrectionValue = (TextView)view.findViewById(R.id.np_iso_auto_shutter_time_correction_value);
    	mIsoAutoShutterTimeCorrectionValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike its neighbours, this picker gets an explicit title.
				createDslrDialog(53748, "ISO Auto Shutter time Correction Value", null);
			}
		});    	

    	mLiveView = (CheckableImageView)view.findViewById(R.id.np_live_view);
    	mLiveView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// The checked state, which reflects property 53666, picks stop or start; unlike
				// the 1193 button, the device's getIsLiveViewStarted is not consulted here.
				if (mLiveView.isChecked()) {
					mPtpDevice.endLiveViewCmd(true);
				} else {
					
					// For vendor 1193, property 53668 holds a prohibition condition. Values 0 and
					// 1 and the single value 0x4000000 let live view start; any other value, for
					// example 2, shows DslrHelper's prohibition message and returns without
					// sending the start command. The cast requires the value to be a Long.
					if (mPtpDevice.getVendorId() == 1193) {
						
						PtpProperty pp = mPtpDevice.getPtpProperty(53668);
						if (pp != null) {
							long prohCond = (long)pp.getValue();
							if (prohCond > 1 && prohCond != 0x4000000) {
								DslrHelper.liveViewProhibitionMessage(getActivity(), prohCond);
								return;
							}
						}
					}
					
					mPtpDevice.startLiveViewCmd();	
				}
			}
		});
    	
    	// The value of 20499 also decides whether the burst rows below are visible, in
    	// onNikonPropertyChanged.
    	mExposureMode = (CheckableImageView)view.findViewById(R.id.np_exposure_mode);
    	mExposureMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(20499, "", null);
			}
		});
    	
    	mBurstNumber = (TextView)view.findViewById(R.id.np_burst_number);
    	mBurstNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Burst count and maximum burst share one picker on different codes.
				DslrHelper.showBurstNumberDialog(getActivity(), mPtpDevice, 20504);
			}
		});
    	
    	mBurstMaxNumber = (TextView)view.findViewById(R.id.np_burst_max_number);
    	mBurstMaxNumber.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DslrHelper.showBurstNumberDialog(getActivity(), mPtpDevice, 53353);
			}
		});

    	mRemoteMode = (CheckableImageView)view.findViewById(R.id.np_remote_mode);
    	mRemoteMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53301, "", null);
			}
		});

    	mAfMode = (CheckableImageView)view.findViewById(R.id.np_af_mode);
    	mAfMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53601, "", null);
			}
		});

    	mFocusMetering = (CheckableImageView)view.findViewById(R.id.np_focus_metering_mode);
    	mFocusMetering.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(20508, "", null);
			}
		});
    	
    	mExposureMetering = (CheckableImageView)view.findViewById(R.id.np_exposure_metering_mode);
    	mExposureMetering.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(20491, "", null);
			}
		});

    	// Focus point and flash CLS open their own dialog fragments instead of a property picker.
    	mFocusPoint = (CheckableImageView)view.findViewById(R.id.np_focus_point);
    	mFocusPoint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				NikonFocusDialog fd = new NikonFocusDialog();
				fd.show(getFragmentManager(), "focus_dialog");				
			}
		});
    	
    	mCaptureArea = (CheckableImageView)view.findViewById(R.id.np_capture_area);
    	mCaptureArea.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53296, "", null);
			}
		});
    	
    	mImgCompression = (CheckableImageView)view.findViewById(R.id.np_img_compression);
    	mImgCompression.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(20484, "", null);
			}
		});
    	
    	mImgSize = (CheckableImageView)view.findViewById(R.id.np_img_size);
    	mImgSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(20483, "", null);
			}
		});

    	mWhiteBalance = (CheckableImageView)view.findViewById(R.id.np_white_balance);
    	mWhiteBalance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(20485, "", null);
			}
		});
    	
    	mPicCtrl = (CheckableImageView)view.findViewById(R.id.np_pic_ctrl);
    	mPicCtrl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53760, "", null);
			}
		});
    	
    	mDLightning = (CheckableImageView)view.findViewById(R.id.np_dlightning);
    	mDLightning.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53582, "", null);
			}
		});

    	mAutoDistortion = (CheckableImageView)view.findViewById(R.id.np_auto_distortion);
    	mAutoDistortion.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53496, "", null);
			}
		});
    	
    	mLeNr = (CheckableImageView)view.findViewById(R.id.np_le_nr);
    	mLeNr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53355, "", null);
			}
		});
    	

    	mIsoNr = (CheckableImageView)view.findViewById(R.id.np_iso_nr);
    	mIsoNr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53360, "", null);
			}
		});
    	
    	// The whole bracketing section is shown only when 53440 is supported; its rows are then
    	// shown or hidden by setBracketingMode.
    	mBracketingLayout = (LinearLayout)view.findViewById(R.id.np_bracketing_layout);
    	mBracketing = (CheckableImageView)view.findViewById(R.id.np_bracketing);    	
    	mBracketing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends a device command; the checked mark follows property 53440 when that
				// changes, not this click.
				mPtpDevice.toggleInternalBracketing();
			}
		});
    	mBracketingType = (CheckableImageView)view.findViewById(R.id.np_bracketing_type);
    	mBracketingType.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53368, "", null);
			}
		});

    	mAeBracketingStep = (TextView)view.findViewById(R.id.np_bracketing_ae_step);
    	mAeBracketingStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53441, "", null);
			}
		});

    	mAeBracketingPattern = (TextView)view.findViewById(R.id.np_bracketing_ae_pattern);
    	mAeBracketingPattern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53442, "", null);
			}
		});
    	
    	mAeBracketingCount = (TextView)view.findViewById(R.id.np_bracketing_ae_count);
    	mAeBracketingCount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

    	mWbBracketingPattern = (TextView)view.findViewById(R.id.np_bracketing_wb_pattern);
    	mWbBracketingPattern.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53445, "", null);
			}
		});

    	mWbBracketingStep = (TextView)view.findViewById(R.id.np_bracketing_wb_step);
    	mWbBracketingStep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53444, "", null);
			}
		});
    	
    	mHdr = (CheckableImageView)view.findViewById(R.id.np_hdr);
    	mHdr.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53552, "", null);
			}
		});

    	mHdrSmoothing = (CheckableImageView)view.findViewById(R.id.np_hdr_smoothing);
    	mHdrSmoothing.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53554, "", null);
			}
		});

    	mHdrEv = (TextView)view.findViewById(R.id.np_hdr_ev);
    	mHdrEv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53553, "", null);
			}
		});

    	// The live view section follows 53666 and the movie rows inside it follow 53670.
    	mLiveViewLayout = (LinearLayout)view.findViewById(R.id.np_live_view_layout);
    	mLiveViewMovieLayout = (LinearLayout)view.findViewById(R.id.np_live_view_movie_layout);
    	mLiveViewMode = (CheckableImageView)view.findViewById(R.id.np_live_view_mode);
    	mLiveViewMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53670, "", null);
			}
		});
    	mLiveViewFocusMode = (CheckableImageView)view.findViewById(R.id.np_live_view_focus_mode);
    	mLiveViewFocusMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53341, "", null);
			}
		});
    	
    	mLiveViewMovieSize = (CheckableImageView)view.findViewById(R.id.np_live_view_movie_size);
    	mLiveViewMovieSize.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Movie size is the one picker given a value offset. getMovieRecordSizeOffset
				// returns 16 or 0 from the product id and video mode, and the same offset is
				// passed when the 53408 icon is drawn, so the picker and the icon agree. The
				// trailing -1 is passed through as is.
				DslrHelper.createDslrDialog(getActivity(), mPtpDevice, 53408, 
						getMovieRecordSizeOffset(), "Select Movie recording screen size", null, -1);
			}
		});
    	
    	mLiveViewMovieVoice = (CheckableImageView)view.findViewById(R.id.np_live_view_movie_voice);
    	mLiveViewMovieVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53409, "", null);
			}
		});
    	
    	mLiveViewMicrophone = (CheckableImageView)view.findViewById(R.id.np_live_view_movie_microphone);
    	mLiveViewMicrophone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53410, "", null);
			}
		});
    	
    	mLiveViewWb = (CheckableImageView)view.findViewById(R.id.np_live_view_white_balance);
    	mLiveViewWb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53671, "", null);
			}
		});
    	
    	mLiveViewZoom = (TextView)view.findViewById(R.id.np_live_view_zoom);
    	mLiveViewZoom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53667, "", null);
			}
		});
    	
    	mLiveViewAf = (TextView)view.findViewById(R.id.np_live_view_af);
    	mLiveViewAf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53345, "", null);
			}
		});

    	mLiveViewVideoMode = (TextView)view.findViewById(R.id.np_live_view_video_mode);
    	mLiveViewVideoMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53302, "", null);
			}
		});
    	
    	mLiveViewShutter = (TextView)view.findViewById(R.id.np_live_view_shutter);
    	mLiveViewShutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Live view exposure controls use the main pickers on codes 53672 to 53675, whose
				// raw values are turned into text in onNikonPropertyChanged.
				DslrHelper.showExposureTimeNikonDialog(getActivity(), mPtpDevice, 53672);
			}
		});

    	mLiveViewAperture = (TextView)view.findViewById(R.id.np_live_view_aperture);
    	mLiveViewAperture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DslrHelper.showApertureDialog(getActivity(), mPtpDevice, 53673);
			}
		});

    	mLiveViewIso = (TextView)view.findViewById(R.id.np_live_view_iso);
    	mLiveViewIso.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DslrHelper.showExposureIndexDialog(getActivity(), mPtpDevice, 53674);
			}
		});

    	mLiveViewEv = (TextView)view.findViewById(R.id.np_live_view_ev);
    	mLiveViewEv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DslrHelper.showExposureCompensationDialog(getActivity(), mPtpDevice, 53675);
			}
		});

    	// External and internal flash mode each map to their own code.
    	mFlashMode = (CheckableImageView)view.findViewById(R.id.np_flash_mode);
    	mFlashMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(20492, "", null);
			}
		});

    	mInternalFlashMode = (CheckableImageView)view.findViewById(R.id.np_internal_flash_mode);
    	mInternalFlashMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53607, "", null);
			}
		});

    	mNikonCls = (CheckableImageView)view.findViewById(R.id.np_nikon_cls);
    	mNikonCls.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NikonFlashClsDialog fcd = new NikonFlashClsDialog();
				fcd.show(getFragmentManager(), "flash_commnder");
			}
		});

    	mFlashCompensation = (TextView)view.findViewById(R.id.np_flash_compensation);
    	mFlashCompensation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both flash compensation buttons share one picker with different codes and
				// titles; their text comes from updateFlashCompensationText.
				DslrHelper.showFlashCompensationDialog(getActivity(), mPtpDevice, 
						53540, "Select Flash Compensation");
			}
		});

    	mInternalFlashCompensation = (TextView)view.findViewById(R.id.np_internal_flash_compensation);
    	mInternalFlashCompensation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DslrHelper.showFlashCompensationDialog(getActivity(), mPtpDevice, 
						53542, "Select Internal Flash Compensation");
			}
		});

    	mFlashSyncSpeed = (TextView)view.findViewById(R.id.np_flash_sync_speed);
    	mFlashSyncSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53364, "", null);
			}
		});

    	mFlashSlowSpeed = (TextView)view.findViewById(R.id.np_flash_slow_speed);
    	mFlashSlowSpeed.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53365, "", null);
			}
		});
    	
    	//Canon
		mCanonShutter = (TextView)view.findViewById(R.id.np_canon_shutter);
		mCanonShutter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The vendor-1193 buttons all open the inherited list picker on their own code,
				// except camera mode, live view and the zoom buttons.
				createDslrDialog(53506, "", null);
			}
		});
		mCanonAperture = (TextView)view.findViewById(R.id.np_canon_aperture);
		mCanonAperture.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				createDslrDialog(53505, "", null);
			}
		});
		mCanonIso = (TextView)view.findViewById(R.id.np_canon_iso);
		mCanonIso.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				createDslrDialog(53507, "", null);
			}
		});
		mCanonEv = (TextView)view.findViewById(R.id.np_canon_ev);
		mCanonEv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createDslrDialog(53508, "", null);
			}
		});
		mCanonCameraMode = (CheckableImageView)view.findViewById(R.id.np_canon_camera_mode);
		mCanonCameraMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Prefers 53560 over 53509, as initDialog does and as onCanonPropertyChanged does
				// by ignoring 53509 updates when 53560 is supported.
				if (mPtpDevice.getIsPtpPropertySupported(53560)) {
					createDslrDialog(53560, "", null);
				} else {
					createDslrDialog(53509, "", null);
				}
			}
		});
		
		mCanonLiveView = (CheckableImageView)view.findViewById(R.id.np_canon_live_view);
		mCanonLiveView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Unlike the 1200 button, this asks the device whether live view runs instead of
				// reading the checked state, and makes no prohibition check.
				if (mPtpDevice.getIsLiveViewStarted()) {
					mPtpDevice.endLiveViewCmd(true);
				} else {
					mPtpDevice.startLiveViewCmd();
				}
			}
		});

		mCanonExposureMode = (CheckableImageView)view.findViewById(R.id.np_canon_exposure_mode);
		mCanonExposureMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				createDslrDialog(53510, "", null);
			}
		});
		
		mCanonLiveViewLayout = (LinearLayout)view.findViewById(R.id.np_canon_live_view_layout);
		mCanonLiveViewAf = (CheckableImageView)view.findViewById(R.id.np_canon_live_view_af);
		mCanonLiveViewAf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				createDslrDialog(53690, "", null);
			}
		});
		mCanonLiveView1x = (CheckableImageView)view.findViewById(R.id.np_canon_live_view_zoom_1x);
		mCanonLiveView1x.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The zoom buttons send fixed factors 1, 5 and 10 straight to the device; this
				// class never sets a checked state on them.
				mPtpDevice.zoomLiveView(1);
			}
		});
		mCanonLiveView5x = (CheckableImageView)view.findViewById(R.id.np_canon_live_view_zoom_5x);
		mCanonLiveView5x.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mPtpDevice.zoomLiveView(5);
			}
		});
		mCanonLiveView10x = (CheckableImageView)view.findViewById(R.id.np_canon_live_view_zoom_10x);
		mCanonLiveView10x.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				mPtpDevice.zoomLiveView(10);
			}
		});
		mCanonMeteringMode = (CheckableImageView)view.findViewById(R.id.np_canon_metering_mode);
		mCanonMeteringMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				createDslrDialog(53511, "", null);
			}
		});
		mCanonAfMode = (CheckableImageView)view.findViewById(R.id.np_canon_af_mode);
		mCanonAfMode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				createDslrDialog(53512, "", null);
			}
		});
		mCanonImageFormat = (CheckableImageView)view.findViewById(R.id.np_canon_image_format);
		mCanonImageFormat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				createDslrDialog(53536, "", null);
			}
		});
		mCanonWb = (CheckableImageView)view.findViewById(R.id.np_canon_wb);
		mCanonWb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				createDslrDialog(53513, "", null);
			}
		});
		mCanonPictureStyle = (CheckableImageView)view.findViewById(R.id.np_canon_picture_style);
		mCanonPictureStyle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				createDslrDialog(53520, "", null);
			}
		});
		
		// The content view is wrapped with a fixed title whatever the device vendor.
		CustomDialog.Builder customBuilder = new CustomDialog.Builder(getActivity());

		customBuilder.setTitle("Nikon camera settings").
			setContentView(view);

		return customBuilder.create();
	}

	/**
	 * The dialog's views exist by the time onResume runs, so initDialog can touch them; repeating
	 * it on each resume re-reads values that changed while the panel was paused.
	 */
	@Override
	public void onResume() {
		super.onResume();
		initDialog();
	}

	/**
	 * Rebuilds the panel from the current device: device list, custom bracketing and audio status,
	 * the LRTimelapse button, which vendor block shows, and each property value. getPtpProperty
	 * may return null, and onPtpPropertyChanged ignores null, so a property the camera lacks just
	 * leaves its view untouched. With a vendor other than 1193 or 1200, only the steps before the
	 * switch run and both blocks stay hidden.
	 */
	private void initDialog() {

		populateDeviceListAdapter();
		
		PtpProperty pp;
		// Custom bracketing and audio status come from the device's own flags, not from a camera
		// property.
		mCustomBracketing.setChecked(mPtpDevice.getIsCustomBracketingEnabled());
		setAudioShootingStatus(mPtpDevice.getIsAudioShootingEnabled());

		// The LRTimelapse button is hidden while the device is already in LRTimelapse mode.
		mLrt.setVisibility(mPtpDevice.getIsLrTimelapseMode() ? View.GONE : View.VISIBLE);		

		mNikonProperties.setVisibility(mPtpDevice.getVendorId() == 1200 ? View.VISIBLE : View.GONE);
		mCanonProperties.setVisibility(mPtpDevice.getVendorId() == 1193 ? View.VISIBLE : View.GONE);
		
		switch (mPtpDevice.getVendorId()) {
		case 1193: // Canon
			{
				// Shutter and aperture go straight through the change handler, which fills their
				// text.
				onPtpPropertyChanged(mPtpDevice.getPtpProperty(53505));
				onPtpPropertyChanged(mPtpDevice.getPtpProperty(53506));
				initializePtpPropertyView(mCanonIso, mPtpDevice.getPtpProperty(53507));
				initializePtpPropertyView(mCanonEv, mPtpDevice.getPtpProperty(53508));

				PtpProperty emp;
				
				// Same mode property preference as the camera mode button and the LRTimelapse
				// check.
				if (mPtpDevice.getIsPtpPropertySupported(53560)) {
					emp = mPtpDevice.getPtpProperty(53560);
				} else {
					emp = mPtpDevice.getPtpProperty(53509);
				}
				
				if (emp != null) {
					mCanonCameraMode.setVisibility(View.VISIBLE);
					setDslrImg(mCanonCameraMode, emp);
				}
				
				// A nonzero 53680 means live view is on: the button is ticked and the live view
				// row with AF and zoom buttons is revealed. A missing property hides the button.
				pp = mPtpDevice.getPtpProperty(53680);
				if (pp != null) {
					boolean liveViewOn = ((int)pp.getValue() != 0);
					mCanonLiveView.setVisibility(View.VISIBLE);
					mCanonLiveView.setChecked(liveViewOn);
					mCanonLiveViewLayout.setVisibility(liveViewOn ? View.VISIBLE : View.GONE);
				} else {
					mCanonLiveView.setVisibility(View.GONE);
				}
				initializePtpPropertyView(mCanonExposureMode, mPtpDevice.getPtpProperty(53510));
				initializePtpPropertyView(mCanonLiveViewAf, mPtpDevice.getPtpProperty(53690));
				initializePtpPropertyView(mCanonMeteringMode, mPtpDevice.getPtpProperty(53511));
				initializePtpPropertyView(mCanonAfMode, mPtpDevice.getPtpProperty(53512));
				initializePtpPropertyView(mCanonImageFormat, mPtpDevice.getPtpProperty(53536));
				initializePtpPropertyView(mCanonWb, mPtpDevice.getPtpProperty(53513));
				initializePtpPropertyView(mCanonPictureStyle, mPtpDevice.getPtpProperty(53520));
			}
			break;
		case 1200: // Nikon
			{
				// Aperture first, then the shutter from 53504 when supported or else 20493; the
				// 20493 case of the handler also defers to 53504, so only one property writes
				// mShutter.
				onPtpPropertyChanged(mPtpDevice.getPtpProperty(20487));

				if (mPtpDevice.getIsPtpPropertySupported(53504)) {
					onPtpPropertyChanged(mPtpDevice.getPtpProperty(53504));
				} else {
					onPtpPropertyChanged(mPtpDevice.getPtpProperty(20493));
				}
				initializePtpPropertyView(mIso, mPtpDevice.getPtpProperty(20495));
				initializePtpPropertyView(mIsoStep, mPtpDevice.getPtpProperty(53333));
				initializePtpPropertyView(mEvStep, mPtpDevice.getPtpProperty(53334));
				initializePtpPropertyView(mEv, mPtpDevice.getPtpProperty(20496));
				initializePtpPropertyView(mExposureDelay, mPtpDevice.getPtpProperty(53354));
				// Operation, camera, scene, effects and live view buttons depend on several
				// properties and commands together, so they are set up in one helper.
				initExposureMode();
				initializePtpPropertyView(mBurstNumber, mPtpDevice.getPtpProperty(20504));
				initializePtpPropertyView(mBurstMaxNumber, mPtpDevice.getPtpProperty(53353));
				initializePtpPropertyView(mExposureMode, mPtpDevice.getPtpProperty(20499));
				initializePtpPropertyView(mRemoteMode, mPtpDevice.getPtpProperty(53301));
				// A missing 53332 hides the whole ISO auto section.
				updateIsoAuto(mPtpDevice.getPtpProperty(53332));
				initializePtpPropertyView(mIsoAutoHighLimit, mPtpDevice.getPtpProperty(53635));
				initializePtpPropertyView(mIsoAutoShutterTime, mPtpDevice.getPtpProperty(53604));
				initializePtpPropertyView(mIsoAutoShutterTimeCorrectionValue, mPtpDevice.getPtpProperty(53748));
				initializePtpPropertyView(mExposureMetering, mPtpDevice.getPtpProperty(20491));
				initializePtpPropertyView(mFocusMetering, mPtpDevice.getPtpProperty(20508));
				initializePtpPropertyView(mAfMode, mPtpDevice.getPtpProperty(53601));
				initializePtpPropertyView(mCaptureArea, mPtpDevice.getPtpProperty(53296));
				initializePtpPropertyView(mImgCompression, mPtpDevice.getPtpProperty(20484));
				initializePtpPropertyView(mImgSize, mPtpDevice.getPtpProperty(20483));
				initializePtpPropertyView(mWhiteBalance, mPtpDevice.getPtpProperty(20485));
				initializePtpPropertyView(mPicCtrl, mPtpDevice.getPtpProperty(53760));				
				initializePtpPropertyView(mDLightning, mPtpDevice.getPtpProperty(53582));
				initializePtpPropertyView(mAutoDistortion, mPtpDevice.getPtpProperty(53496));
				initializePtpPropertyView(mLeNr, mPtpDevice.getPtpProperty(53355));
				initializePtpPropertyView(mIsoNr, mPtpDevice.getPtpProperty(53360));

				// When 53440 is supported the step, pattern, count and white balance rows are
				// filled directly, and which of them stay visible is settled by setBracketingMode
				// from 53440 and 53368.
				if (mPtpDevice.getIsPtpPropertySupported(53440)) {
					initializePtpPropertyView(mBracketing, mPtpDevice.getPtpProperty(53440));
					mBracketingLayout.setVisibility(View.VISIBLE);
					initializePtpPropertyView(mBracketingType, mPtpDevice.getPtpProperty(53368));
					onPtpPropertyChanged(mPtpDevice.getPtpProperty(53441));
					onPtpPropertyChanged(mPtpDevice.getPtpProperty(53442));
					onPtpPropertyChanged(mPtpDevice.getPtpProperty(53445));
					onPtpPropertyChanged(mPtpDevice.getPtpProperty(53444));
					onPtpPropertyChanged(mPtpDevice.getPtpProperty(53443));
				} else {
					mBracketingLayout.setVisibility(View.GONE);
				}

				initializePtpPropertyView(mHdr, mPtpDevice.getPtpProperty(53552));
				initializePtpPropertyView(mHdrSmoothing, mPtpDevice.getPtpProperty(53554));
				initializePtpPropertyView(mHdrEv, mPtpDevice.getPtpProperty(53553));
				
				// 53666 is pushed first so the live view button and section reflect whether live
				// view is on; then the movie rows follow 53670.
				onPtpPropertyChanged(mPtpDevice.getPtpProperty(53666));
				updateLiveViewMovieProperties();

				initializePtpPropertyView(mLiveViewMode, mPtpDevice.getPtpProperty(53670));
				initializePtpPropertyView(mLiveViewFocusMode, mPtpDevice.getPtpProperty(53341));
				initializePtpPropertyView(mLiveViewAf, mPtpDevice.getPtpProperty(53345));
				initializePtpPropertyView(mLiveViewVideoMode, mPtpDevice.getPtpProperty(53302));
				initializePtpPropertyView(mLiveViewMovieSize, mPtpDevice.getPtpProperty(53408));
				initializePtpPropertyView(mLiveViewMovieVoice, mPtpDevice.getPtpProperty(53409));
				initializePtpPropertyView(mLiveViewMicrophone, mPtpDevice.getPtpProperty(53410));
				initializePtpPropertyView(mLiveViewWb, mPtpDevice.getPtpProperty(53671));
				initializePtpPropertyView(mLiveViewShutter, mPtpDevice.getPtpProperty(53672));
				initializePtpPropertyView(mLiveViewAperture, mPtpDevice.getPtpProperty(53673));
				initializePtpPropertyView(mLiveViewIso, mPtpDevice.getPtpProperty(53674));
				initializePtpPropertyView(mLiveViewEv, mPtpDevice.getPtpProperty(53675));
				initializePtpPropertyView(mLiveViewZoom, mPtpDevice.getPtpProperty(53667));
				
				// Flash mode icons, then compensation text on a sixth-EV scale, then sync and slow
				// speed text.
				initializePtpPropertyView(mFlashMode, mPtpDevice.getPtpProperty(20492));
				initializePtpPropertyView(mInternalFlashMode, mPtpDevice.getPtpProperty(53607));
					
				initializePtpPropertyView(mFlashCompensation, mPtpDevice.getPtpProperty(53540));
				initializePtpPropertyView(mInternalFlashCompensation, mPtpDevice.getPtpProperty(53542));

				initializePtpPropertyView(mFlashSyncSpeed, mPtpDevice.getPtpProperty(53364));
				initializePtpPropertyView(mFlashSlowSpeed, mPtpDevice.getPtpProperty(53365));

				// The CLS button needs only the presence of 53717; its value is never read.
				if (mPtpDevice.getPtpProperty(53717) != null) {
					mNikonCls.setVisibility(View.VISIBLE);
				} else {
					mNikonCls.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	/**
	 * Shows the ISO auto section when the property exists and ticks it only for value 1, so 0 or 2
	 * leave it unticked; a null property hides the section. Used by initDialog and by 53332
	 * changes.
	 */
	private void updateIsoAuto(PtpProperty pp) {
		if (pp != null) {
			mIsoAutoLayout.setVisibility(View.VISIBLE);
			mIsoAuto.setChecked((int)pp.getValue() == 1);
		} else {
			mIsoAutoLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the operation mode button only when the device supports host mode, ticking it and
	 * choosing the hostmode or cameramode drawable from getIsHostMode. initExposureMode calls this
	 * after its 37058 check, so when 20494 exists this visibility decision is the one that stands.
	 */
	private void updateCameraMode() {
		if (mPtpDevice.getIsHostModeSupported()) {
			mOperationMode.setVisibility(View.VISIBLE);
			mOperationMode.setChecked(mPtpDevice.getIsHostMode());
			mOperationMode.setImageResource(mOperationMode.isChecked() ? R.drawable.hostmode : R.drawable.cameramode);
		} else {
			mOperationMode.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Public so other code can update the audio icon; a null colour filter removes the red tint.
	 * Depends on mColorFilterRed and mCustomAudio from onCreateDialog.
	 */
	public void setAudioShootingStatus(boolean status) {
		if (status) {
			mCustomAudio.setImageResource(R.drawable.mic_on);
			mCustomAudio.setColorFilter(mColorFilterRed);
		} else {
			mCustomAudio.setImageResource(R.drawable.mic_off);
			mCustomAudio.setColorFilter(null);			
		}
	}		

	/**
	 * Movie rows are visible only when 53670 exists and is nonzero: value 1 shows them, value 0 or
	 * a missing property hides them.
	 */
	private void updateLiveViewMovieProperties() {
		PtpProperty pp = mPtpDevice.getPtpProperty(53670);
		if (pp != null) {
			mLiveViewMovieLayout.setVisibility((int)pp.getValue() == 0 ? View.GONE : View.VISIBLE);
		} else {
			mLiveViewMovieLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets up the controls tied to the mode property 20494 and to live view. A missing 20494 hides
	 * the camera, scene and effects buttons together.
	 */
	private void initExposureMode() {

		// First decision on operation mode visibility; updateCameraMode below replaces it whenever
		// 20494 exists.
		if (mPtpDevice.getIsCommandSupported(37058)) {
			mOperationMode.setVisibility(View.VISIBLE);
		} else {
			mOperationMode.setVisibility(View.GONE);
		}

		PtpProperty pp = mPtpDevice.getPtpProperty(20494);

		if (pp != null) {
			mCameraMode.setVisibility(View.VISIBLE);
			setDslrImg(mCameraMode, pp);
			updateCameraMode();

			// scene mode
			if (pp.getValue() != null && 
					(int)pp.getValue() == 32792) {
				// The scene button appears only for mode value 32792 and only if 53497 exists; the
				// effects button below follows the same rule with 32793 and 53303.
				PtpProperty spp = mPtpDevice.getPtpProperty(53497);
				if (spp != null) {
					mSceneMode.setVisibility(View.VISIBLE);
					setDslrImg(mSceneMode, spp);
				}
			} else {
				mSceneMode.setVisibility(View.GONE);
			}

			// effects mode
			if (pp.getValue() != null && 
					(int)pp.getValue() == 32793) {
				PtpProperty spp = mPtpDevice.getPtpProperty(53303);
				if (spp != null) {
					mEffectsMode.setVisibility(View.VISIBLE);
					setDslrImg(mEffectsMode, spp);
				}
			} else {
				mEffectsMode.setVisibility(View.GONE);
			}

		} else {
			mCameraMode.setVisibility(View.GONE);
			mSceneMode.setVisibility(View.GONE);
			mEffectsMode.setVisibility(View.GONE);
		}

		// The live view button shows when 53666 exists, ticked when its value is nonzero; support
		// for command 37377 makes the button visible even without that property.
		pp = mPtpDevice.getPtpProperty(53666);

		if (pp != null) {
			boolean liveViewOn = ((int)pp.getValue() != 0);
			mLiveView.setVisibility(View.VISIBLE);
			mLiveView.setChecked(liveViewOn);
		} else {
			mLiveView.setVisibility(View.GONE);
		}

		if (mPtpDevice.getIsCommandSupported(37377)) {
			mLiveView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A switch of active device, from the spinner or elsewhere, rebuilds the panel for the new
	 * device; other service events are ignored.
	 */
	@Override
	protected void onPtpServiceEvent(PtpServiceEvent event, Object data) {
		switch (event) {
		case ActivePtpDeviceChanged:
			initDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Device events refresh only the custom bracketing tick and the audio icon; camera property
	 * values come through onPtpPropertyChanged instead.
	 */
	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent event, Object data) {
		switch (event) {
		case CustomBracketingStatusChanged:
			mCustomBracketing.setChecked(mPtpDevice.getIsCustomBracketingEnabled());
			break;
		case AudioShootingStatusChanged:
			setAudioShootingStatus(mPtpDevice.getIsAudioShootingEnabled());
			break;
		default:
			break;
		}
	}

	/**
	 * Entry point for property updates, used both by the base class and by initDialog with freshly
	 * fetched values. Updates for vendors other than 1193 and 1200 are dropped.
	 */
	@Override
	protected void onPtpPropertyChanged(PtpProperty prop) {
		if (prop == null) return;
		
		switch (mPtpDevice.getVendorId()) {
		case 1193:
			onCanonPropertyChanged(prop);
			break;
		case 1200:
			onNikonPropertyChanged(prop);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Maps vendor-1193 property codes to their views; text values go through setDslrTxt and mode
	 * values through setDslrImg. Codes not listed are ignored.
	 */
	private void onCanonPropertyChanged(PtpProperty pp) {
		switch(pp.getPropertyCode()) {
		case 53506:
			setDslrTxt(mCanonShutter, pp);
			break;
		case 53505:
			setDslrTxt(mCanonAperture, pp);
			break;
		case 53507:
			setDslrTxt(mCanonIso, pp);
			break;
		case 53508:
			setDslrTxt(mCanonEv, pp);
			break;
		case 53509:
			// While 53560 is supported it alone drives the camera mode icon, so an update to 53509
			// cannot overwrite it.
			if (mPtpDevice.getIsPtpPropertySupported(53560) == false) {
				setDslrImg(mCanonCameraMode, pp);
			}
			break;
		case 53510:
			setDslrImg(mCanonExposureMode, pp);
			break;
		case 53690:
			setDslrImg(mCanonLiveViewAf, pp);
			break;
		case 53512:
			setDslrImg(mCanonAfMode, pp);
			break;
		case 53511:
			setDslrImg(mCanonMeteringMode, pp);
			break;
		case 53513:
			setDslrImg(mCanonWb, pp);
			break;
		case 53520:
			setDslrImg(mCanonPictureStyle, pp);
			break;
		case 53536:
			setDslrImg(mCanonImageFormat, pp);
			break;
		case 53560:
			setDslrImg(mCanonCameraMode, pp);
			break;
		case 53680:
			if (mCanonLiveView != null) {
				// The int cast requires an Integer value; nonzero means live view is on, which
				// also reveals the live view row.
				boolean liveViewOn = ((int)pp.getValue() != 0);
				mCanonLiveView.setChecked(liveViewOn);
				mCanonLiveViewLayout.setVisibility(liveViewOn ? View.VISIBLE : View.GONE);
			}
			break;	
		}
	}
	
	/**
	 * Maps vendor-1200 property codes to their views. Most cases call setDslrImg or setDslrTxt;
	 * the rest format the value themselves and assume its boxed type, Integer for 20495, 53440 and
	 * 53368, Long for 53672 and 53674, and an unboxing int cast elsewhere, so a value of another
	 * type throws ClassCastException. Codes not listed are ignored.
	 */
	private void onNikonPropertyChanged(PtpProperty pp) {
		if (pp == null) return;
		
		switch(pp.getPropertyCode()) {
		case 20487:
			DslrHelper.updateNikonApertureTextView(mAperture, pp);
			break;
		case 20493:
			if (mPtpDevice != null && mPtpDevice.getIsPtpPropertySupported(53504) == false) {
				DslrHelper.updateNikonExposureTimeTextView(mShutter, pp);
			}
			break;
		case 53504:
			DslrHelper.updateNikonExposureTimeTextView(mShutter, pp);
			break;
		case 20495:
			// ISO text is the raw integer, for example 800 shows as "800".
			Integer index = (Integer)pp.getValue();
			mIso.setText(index.toString());
			break;
		case 20496:
			// The field is greyed out when the camera marks the property read-only.
			mEv.setEnabled(pp.getIsWritable());
			int ev = (int)pp.getValue(); 
			// The value is in thousandths of an EV: 1300 gives "+1.3 EV", -700 gives "-0.7 EV" and
			// 0 gives "+0.0 EV".
			mEv.setText(String.format("%+.1f EV", ev / 1000.0));
			break;
		case 53333:
			setDslrTxt(mIsoStep, pp);
			break;
		case 53334:
			setDslrTxt(mEvStep, pp);
			break;
		case 20499:
			setDslrImg(mExposureMode, pp);
			// Burst rows show only for values 2 and 32784; the maximum burst row also needs 53353
			// support. Any other value hides both.
			switch ((int)pp.getValue()) {
			case 2:
			case 32784:
				mBurstNumber.setVisibility(View.VISIBLE);
				mBurstMaxNumber.setVisibility(mPtpDevice.getIsPtpPropertySupported(53353) ? View.VISIBLE : View.GONE);
				break;
			default:
				mBurstNumber.setVisibility(View.GONE);
				mBurstMaxNumber.setVisibility(View.GONE);
				break;
			}
			break;
		case 20504:
			mBurstNumber.setText(pp.getValue().toString());
			mBurstNumber.setEnabled(pp.getIsWritable());
			break;
		case 53353:
			mBurstMaxNumber.setText(pp.getValue().toString());
			mBurstMaxNumber.setEnabled(pp.getIsWritable());
			break;
		case 53301:
			setDslrImg(mRemoteMode, pp);					
			break;
		case 20494:
			{
				Log.d(TAG, "ExposureProgramMode changed");
				setDslrImg(mCameraMode, pp);
				// Same scene and effects rules as initExposureMode, except that the scene or
				// effects button is shown even when its own property is missing, and then only its
				// icon is left untouched.
				if (pp.getValue() != null && 
						(int)pp.getValue() == 32792) {
					mSceneMode.setVisibility(View.VISIBLE);
					PtpProperty spp = mPtpDevice.getPtpProperty(53497);
					if (spp != null) {
						setDslrImg(mSceneMode, spp);
					}
				} else {
					mSceneMode.setVisibility(View.GONE);
				}

				if (pp.getValue() != null && 
						(int)pp.getValue() == 32793) {
					mEffectsMode.setVisibility(View.VISIBLE);
					PtpProperty spp = mPtpDevice.getPtpProperty(53303);
					if (spp != null) {
						setDslrImg(mEffectsMode, spp);
					}
				} else {
					mEffectsMode.setVisibility(View.GONE);
				}

				// The camera mode button is enabled only while 20494 is writable. A visible
				// operation mode button is ticked from the same writability, so a writable 20494
				// shows the hostmode drawable.
				mCameraMode.setEnabled(pp.getIsWritable());
				if (mOperationMode.getVisibility() == View.VISIBLE) {
					mOperationMode.setChecked(pp.getIsWritable());
					mOperationMode.setImageResource(mOperationMode.isChecked() ? R.drawable.hostmode : R.drawable.cameramode);
				}
			}
			break;
		case 53303:
			setDslrImg(mEffectsMode, pp);
			break;
		case 53497:
			setDslrImg(mSceneMode, pp);
			break;
		case 53582:
			setDslrImg(mDLightning, pp);
			break;			
		case 53332:
			updateIsoAuto(pp);
			break;
		case 53635:
			setDslrTxt(mIsoAutoHighLimit, pp);
			break;	
		case 53604:
			setDslrTxt(mIsoAutoShutterTime, pp);
			break;
		case 53748:
			// Shown as a plain signed integer, for example -2 shows as "-2".
			mIsoAutoShutterTimeCorrectionValue.setText(String.format("%d", (int)pp.getValue()));
			break;
		case 53601:
			setDslrImg(mAfMode, pp);
			break;
		case 20508:
			setDslrImg(mFocusMetering, pp);
			break;
		case 20491:
			setDslrImg(mExposureMetering, pp);
			break;
		case 20484:
			setDslrImg(mImgCompression, pp);
			break;
		case 20483:
			setDslrImg(mImgSize, pp);
			break;			
		case 20485:
			setDslrImg(mWhiteBalance, pp);
			break;
		case 53760:
			setDslrImg(mPicCtrl, pp);
			break;					
		case 53496:
			setDslrImg(mAutoDistortion, pp);
			break;
		case 53355:
			setDslrImg(mLeNr, pp);
			break;
		case 53360:
			setDslrImg(mIsoNr, pp);
			break;
		case 53440:
			{
				// Value 1 means bracketing is on and the type from 53368 chooses the visible rows;
				// any other value passes 0 to setBracketingMode, which hides every row. The
				// comparison unboxes the Integer, so a null value would throw.
				Integer bkt_enabled = (Integer)pp.getValue();
				mBracketing.setChecked(bkt_enabled == 1);
				if (bkt_enabled == 1) {
					PtpProperty bracketing_type = mPtpDevice.getPtpProperty(53368);
					if (bracketing_type != null) {
						Integer bkt_type = (Integer)bracketing_type.getValue();
						setBracketingMode(bkt_type);
					}
				} else {
					setBracketingMode(0);
				}
			}
			break;
		case 53368:
			{
				// Mirrors the 53440 case: the type counts only while 53440 equals 1. If 53440 is
				// missing, row visibility is left alone, but the type icon is still updated.
				Integer bkt_type = (Integer)pp.getValue();
				PtpProperty bracketing_enabled = mPtpDevice.getPtpProperty(53440);
				if (bracketing_enabled != null) {
					boolean bkt = (int)bracketing_enabled.getValue() == 1;
					if (bkt) {
						setBracketingMode(bkt_type);
					} else {
						setBracketingMode(0);
					}
				} 
				setDslrImg(mBracketingType, pp);
			}
			break;
		case 53441:
			setDslrTxt(mAeBracketingStep, pp);
			break;
		case 53442:
			setDslrTxt(mAeBracketingPattern, pp);
			break;
		case 53443:
			// The count is shown with the value's toString, so any boxed type works here.
			mAeBracketingCount.setText(pp.getValue().toString());
			break;				
		case 53445:
			setDslrTxt(mWbBracketingPattern, pp);
			break;
		case 53444:
			setDslrTxt(mWbBracketingStep, pp);
			break;
		case 53552:
			setDslrImg(mHdr, pp);
			break;
		case 53553:
			setDslrTxt(mHdrEv, pp);
			break;		
		case 53554:
			setDslrImg(mHdrSmoothing, pp);
			break;			
		case 53408:
			// Uses the same offset as the movie size picker, so the icon matches the entry the
			// picker shows.
			DslrHelper.setDslrImg(getResources(), mPtpDevice, 
					mLiveViewMovieSize, getMovieRecordSizeOffset(), pp);
			break;	
		case 53409:
			setDslrImg(mLiveViewMovieVoice, pp);
			break;
		case 53410:
			setDslrImg(mLiveViewMicrophone, pp);
			break;
		case 53672:
			{
				String txt;
				Long mss = (Long)pp.getValue();
				// The all-ones value is shown as "Bulb".
				if (mss == 0xFFFFFFFFL) {
					txt = "Bulb";
				} else {
					// numerator in the high 16 bits, denominator in the low 16 bits
					int hi = (int)(mss >> 16);
					int lo = (int)(mss & 65535);
					// Examples: hi 30, lo 10 gives "3.0 \""; hi 10, lo 1250 gives "1 / 125.0"; hi
					// 1, lo 250 falls to the last branch and gives "1 / 250".
					if (hi >= lo) {
						txt = String.format("%.1f \"", (float)hi / lo);
					} else if (hi > 1) {
						txt = String.format("1 / %.1f", (float)lo / hi);
					} else {
						txt = String.format("%d / %d", hi, lo);
					}
				}
				mLiveViewShutter.setText(txt);
			}
			break;
		case 53673:
			{
				int fn = (int)pp.getValue();
				// The value is in hundredths: 560 gives "F5.6" and 1100 gives "F11.0".
				mLiveViewAperture.setText("F" + fn / 100.0);
			}
			break;
		case 53674:
			{
				Long iso = (Long)pp.getValue();
				mLiveViewIso.setText(iso.toString());
			}
			break;
		case 53675:
			{
				int evValue = (int)pp.getValue();
				// Same thousandths scale as 20496, so 300 gives "+0.3 EV".
				mLiveViewEv.setText(String.format("%+.1f EV", evValue / 1000.0));				
			}
			break;
		case 53671:
			setDslrImg(mLiveViewWb, pp);
			break;
		case 53667:
			setDslrTxt(mLiveViewZoom, pp);
			break;
		case 53670:
			setDslrImg(mLiveViewMode, pp);
			// A live view mode change also shows or hides the movie rows.
			updateLiveViewMovieProperties();
			break;
		case 53666:
			{
				boolean liveViewOn = ((int)pp.getValue() != 0);
				// The button is made visible whenever this property reports, even if
				// initExposureMode had hidden it, and the live view section follows the on or off
				// state.
				mLiveView.setVisibility(View.VISIBLE);
				mLiveView.setChecked(liveViewOn);
				mLiveViewLayout.setVisibility(liveViewOn ? View.VISIBLE : View.GONE);
			}
			break;
		case 53302:
			setDslrTxt(mLiveViewVideoMode, pp);
			break;		
		case 53345:
			setDslrTxt(mLiveViewAf, pp);
			break;
		case 53341:
			setDslrImg(mLiveViewFocusMode, pp);
			break;
		case 53354:
			setDslrTxt(mExposureDelay, pp);
			break;
		case 53296:
			setDslrImg(mCaptureArea, pp);
			break;
		case 53365:
			setDslrTxt(mFlashSlowSpeed, pp);
			break;
		case 53364:
			setDslrTxt(mFlashSyncSpeed, pp);
			break;
		case 53540:
			updateFlashCompensationText(mFlashCompensation, pp);
			break;
		case 53542:
			updateFlashCompensationText(mInternalFlashCompensation, pp);
			break;
		case 20492:
			setDslrImg(mFlashMode, pp);
			break;
		case 53607:
			setDslrImg(mInternalFlashMode, pp);
			break;
		}
	}

	/**
	 * The value is in sixths of an EV: -9 gives "-1.5 EV", 4 gives "+0.7 EV" and 6 gives "+1.0
	 * EV". The field is disabled while the property is read-only.
	 */
	private void updateFlashCompensationText(TextView tv, PtpProperty pp) {
		tv.setEnabled(pp.getIsWritable());
		int ev = (int)pp.getValue(); 
		tv.setText(String.format("%+.1f EV", ev / 6.0));
	}    

	/**
	 * Type 1 shows the AE step, pattern and count rows, type 3 the white balance pattern and step,
	 * type 4 only the count; 0 or any other value hides them all. Pattern rows also require the
	 * device to support their property, whatever the type.
	 */
	private void setBracketingMode(int type) {
		boolean showAe = (type == 1);
		boolean showWb = (type == 3);
		boolean showAdl = (type == 4);
		
		mAeBracketingStep.setVisibility(showAe ? View.VISIBLE : View.GONE);
		if (mPtpDevice.getIsPtpPropertySupported(53442)) {
			mAeBracketingPattern.setVisibility(showAe ? View.VISIBLE : View.GONE);
		} else {
			mAeBracketingPattern.setVisibility(View.GONE);
		}
		mAeBracketingCount.setVisibility(showAe || showAdl ? View.VISIBLE : View.GONE);
		mWbBracketingPattern.setVisibility(showWb ? View.VISIBLE : View.GONE);
		if (mPtpDevice.getIsPtpPropertySupported(53445)) {
			mWbBracketingPattern.setVisibility(showWb ? View.VISIBLE : View.GONE);
		} else {
			mWbBracketingPattern.setVisibility(View.GONE);
		}
		mWbBracketingStep.setVisibility(showWb ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns 16 only for product ids 1064, 1065 and 1071 when 53302 equals 1; every other case,
	 * including a missing 53302, returns 0. The offset goes to both the movie size picker and its
	 * icon.
	 */
	private int getMovieRecordSizeOffset() {
		Integer offset = 0;

		switch (mPtpDevice.getProductId()) {
		case 1064:
		case 1065:
		case 1071:
			PtpProperty pp = mPtpDevice.getPtpProperty(53302);
			if (pp != null && (int)pp.getValue() == 1) {
				offset = 16;
			}
			break;
		}
		return offset;
	}

	/**
	 * All three key handlers return false, so this panel never consumes a key and keys pass on to
	 * the caller's own handling.
	 */
	@Override
	public boolean handleKeyUpEvent(int keyCode, KeyEvent ke) {
		return false;
	}

	@Override
	public boolean handleKeyDownEvent(int keyCode, KeyEvent ke) {
		return false;
	}

	@Override
	public boolean handleKeyLongPressEvent(int keyCode, KeyEvent ke) {
		return false;
	}
	
	/**
	 * Hides the spinner and empties the list, then re-adds each device from the service and
	 * selects the one whose id equals the active device's id. The spinner becomes visible only
	 * with at least one device; with no service it stays hidden and empty. With a non-empty list,
	 * the service is expected to return an active device, since its id is read inside the loop.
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
						// setSelection triggers onItemSelected, whose identity check stops a
						// switch to the device that is already active.
						mSpinnerPtpDeviceSelector.setSelection(i);
					}
				}
			}
		}
		mListAdapter.notifyDataSetChanged();
	}
}
