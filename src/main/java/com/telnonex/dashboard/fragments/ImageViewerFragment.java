/*
 * Shows images either from a folder on the phone or from a connected PTP camera in a grid gallery,
 * and opens a chosen image in a GL review view with optional histogram and EXIF overlays. Folder
 * listing, camera listing, image decoding, downloads and camera deletes run on AsyncTasks or plain
 * threads, and their results come back on the UI thread, where the adapter is notified and the
 * mode switches. mGallerySource (phone or camera) and mGalleryMode (grid or review) decide which
 * controls are visible. mImageObjectHelper, mPrevImageId and mPrevImagePath carry the image that
 * should open once a listing finishes. onCreateView builds the views and reads saved state,
 * initDisplay applies that state on each resume, and device and service events trigger relisting.
 */
package com.telnonex.dashboard.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.CheckableImageView;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.helper.ExifAdapter;
import com.telnonex.dashboard.helper.ImageGalleryAdapter;
import com.telnonex.dashboard.imgzoom.GlImageViewer;
import com.telnonex.dashboard.lib.helper.ExifDataHelper;
import com.telnonex.dashboard.lib.helper.ImageObjectHelper;
import com.telnonex.dashboard.lib.helper.NativeMethods;
import com.telnonex.dashboard.lib.ptp.PtpObjectInfo;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.PtpStorageInfo;
import com.telnonex.dashboard.lib.ptp.command.PtpPartialObjectProcessor;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.highgui.Highgui;

public class ImageViewerFragment extends DslrFragmentBase {
	/**
	 * Values for mGallerySource; listing, deleting, selecting and displaying all branch on which
	 * one is active.
	 */
	private static final int CAMERA_SOURCE = 2;
	private static final int PHONE_SOURCE = 1;
	/**
	 * Values for mGalleryMode: GALLERY_MODE shows the grid, REVIEW_MODE shows the GL viewer with
	 * its buttons and overlays.
	 */
	private static final int GALLERY_MODE = 1;
	private static final int REVIEW_MODE = 2;
	private static final String TAG = "FragmentGl2Viewer";
	
	/**
	 * Paths read from the saved-instance bundle in onCreateView and applied once by initDisplay: a
	 * temporary JPEG of the shown image, the shown phone file, and a directly shown path.
	 */
	private String mSavedTmpPath;
	private String mSavedImgObjPath;
	private String mSavedImgPath;
	
	/**
	 * Spinner listing the service's PTP devices; picking a different entry makes it the active
	 * device.
	 */
	private Spinner mDeviceSelector;
	private ArrayAdapter<PtpDeviceBase> mListAdapter;
	
	private int mGalleryMode = GALLERY_MODE;
	private int mGallerySource = PHONE_SOURCE;
	
	/**
	 * GL view holding the decoded Mat; a non-null getMat() is treated throughout as "an image is
	 * on screen".
	 */
	private GlImageViewer mGlImageViewer;
	
	/**
	 * Default download folder, DCIM/DSLR under public storage. onCreateView replaces it with the
	 * saved preference when one exists, and camera thumbnails are placed in its .dslrthumbs
	 * subfolder.
	 */
	private String mSdramSavingLocation = 
			new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), 
					"DSLR").getAbsolutePath();
	
	/**
	 * Folder listed by the phone gallery; opening a folder item, including "..", replaces it.
	 */
	private String mCurrentFolder = mSdramSavingLocation;
	/**
	 * Read from preferences; when false, images open in an external viewer through ACTION_VIEW.
	 */
	private boolean mUseInternalViewer = true;

	private LinearLayout mImageGalleryButtonsLayout;
	private ListView mExifList;
	private RelativeLayout mImageViewButtonsLayout;
	private CheckableImageView mBtnExif;
	private ImageView mHistogramView;
	private CheckableImageView mBtnPrevImg;
	private CheckableImageView mBtnNextImg;
	private CheckableImageView mBtnShare;
	private CheckableImageView mBtnHistogram;
	private CheckableImageView mImgGallery;
	
	private LinearLayout mProgressLayout;
	private LinearLayout mProgressImage;
	private LinearLayout mProgressDownload;
	private TextView mProgressText;
	private TextView mDownloadFile;
	private ProgressBar mDownloadProgress;
	
	private LinearLayout mGalleryLayout;
	private GridView mGallery;

	
	private CheckableImageView mGalleryPhone;
	private CheckableImageView mGalleryCamera;
	
	private CheckableImageView mCard1;
	private CheckableImageView mCard2;
	
	private CheckableImageView mLoadInfos;
	private CheckableImageView mDownload;
	private CheckableImageView mSelectAll;
	private CheckableImageView mDelete;
	
	private CheckableImageView mImgAll;
	private CheckableImageView mImgRaw;
	private CheckableImageView mImgJpg;
	
	private RelativeLayout mImgViewerLayout;
	
	/**
	 * EXIF tag names from resources, handed to the native EXIF reader to choose which entries are
	 * returned.
	 */
	private String[] mExifNames;
	
	private ImageGalleryAdapter mImageGalleryAdapter;
	/**
	 * List backing the gallery adapter. The phone loader clears and refills this same list, while
	 * the camera loader swaps in a new list through setItems.
	 */
	private ArrayList<ImageObjectHelper> mImagesArray;
	
	/**
	 * Camera card slot being listed, 1 or 2; loadImagesFromCamera falls back to 1 when the camera
	 * has fewer storages.
	 */
	private int mActiveSlot = 1;
	private int mImageFilter = 0; // 0 ... Show All, 1 ... Show RAW, 2 ... Show JPG

	/**
	 * Stepped 0, 1, 2 by the histogram button and passed to the histogram builder; 0 hides the
	 * histogram and stops its calculation.
	 */
	private int mHistogramMode = 0; // 0 ... off
	private FrameLayout mGl2ViewLayout;
	
	/**
	 * Set when an external viewer is launched; displayDownloadedImage toggles it and
	 * onActivityResult clears it.
	 */
	private boolean mExternalView = false;
	
	/**
	 * Gallery item currently shown, or the item a listing found matching mPrevImageId or
	 * mPrevImagePath, which the listing's onPostExecute then opens.
	 */
	private ImageObjectHelper mImageObjectHelper = null;
	
	private String mImageFromPath = null;
	/**
	 * Absolute path of the file the viewer shows. It is null while a camera preview thumbnail is
	 * shown, which turns off the EXIF and share buttons.
	 */
	private String mDisplayedImagePath = null;
	/**
	 * Pending targets to open after the next listing: a phone file path, or a camera object id
	 * where -1 means none.
	 */
	private String mPrevImagePath = null;
	private int mPrevImageId = -1;
	/**
	 * Set by displayDslrImage(int, ...) and consumed once by the next download-for-display thread,
	 * which then adds GPS data to the file.
	 */
	private boolean mAddGpsInfo = false;
	private boolean mIsExifVisible = false;
	
	/**
	 * True when display was requested through the public displayDslrImage entry points rather than
	 * from the grid; it shows the gallery button and changes how the back key is handled.
	 */
	private boolean mIsDslrDisplayImage = false;
	private boolean mIsFullScreen = false;
	private boolean mIsInitialized = false;
	/**
	 * True only when onCreateView restored a bundle; initDisplay resets it after applying the
	 * saved paths, so they are used once.
	 */
	private boolean mIsSavedState = false;
	private int mSavedPrevImageId = -1;
	
	/**
	 * After the GL view is laid out again, for example on rotation, the histogram and EXIF
	 * overlays are recomputed for the current image.
	 */
	private View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {

		@Override
		public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
				int oldRight, int oldBottom) {
			if (mHistogramMode > 0) {			
				if (mGlImageViewer.getMat() != null) {
					calcHistogram();
				}
			}
			
			if (mIsExifVisible) {
				updateExifInfo();
			}
		}
		
	};

	/**
	 * Set in onPause; once set, initDisplay skips relisting the gallery.
	 */
	private boolean mIsPaused = false;
	/**
	 * Request code for the share chooser; its result arrives in onActivityResult.
	 */
	private int reqCode = 1;
	/**
	 * Path of the last shared file and whether a JPEG copy of a RAW file was written to the cache
	 * for it.
	 */
	private String tmpPath;
	private boolean isTemporary = false;
	/**
	 * Guards the progress overlay so controls are disabled and re-enabled once per operation;
	 * handleBackKey also reads it.
	 */
	private boolean mIsInProgress = false;
	/**
	 * True while a camera image requested through displayDslrImage(PtpObjectInfo, ...) waits to be
	 * shown. It stops ObjectAdded events from relisting or replacing the target, and forces a full
	 * download instead of the camera preview. The download thread clears it.
	 */
	private boolean mImageReviewMode = false;

	/**
	 * Rebuilds the spinner from the service's devices and preselects the one whose id matches the
	 * service's current device. The spinner stays hidden when there is no service or no device.
	 */
	private void populateDeviceListAdapter() {
		this.mDeviceSelector.setVisibility(View.GONE);
		this.mListAdapter.clear();
	     if (mPtpService != null) {
	    	ArrayList<PtpDeviceBase> devices = mPtpService.getPtpDevices();
			if (devices.size() > 0) {
				this.mDeviceSelector.setVisibility(View.VISIBLE);
	   	         for (int i = 0; i < devices.size(); i++) {
	    	   	     mListAdapter.add(devices.get(i));
	    	   	     
	    	   	     if (devices.get(i).getPtpDeviceId().equals(mPtpService.getPtpDevice().getPtpDeviceId())) {
						this.mDeviceSelector.setSelection(i);
	    	   	     }
		         }
			}
	   	} 		
	     mListAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Inflates the layout, wires every button, applies the saved download folder and viewer
	 * preferences, and restores saved state. The gallery is not filled here; initDisplay does that
	 * on resume.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG, "onCreate");
		View view = inflater.inflate(R.layout.fragment_image_viewer, container, false);
		
		// Cleared here and set again below only when a bundle is restored, so initDisplay knows
		// whether to apply saved paths.
		mIsSavedState = false;

		this.mGl2ViewLayout = (FrameLayout) view.findViewById(R.id.gl2_view_layout);
		// The GL view must exist before updateGalleryMode runs at the end of this method, because
		// it calls setImage on it.
		createGlImageView();	

		mListAdapter = new ArrayAdapter<PtpDeviceBase>(getActivity(),
		android.R.layout.simple_spinner_item);
 
		mListAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mDeviceSelector = (Spinner) view.findViewById(R.id.image_viewer_spinner_ptpdevice_selector);
		mDeviceSelector.setAdapter(mListAdapter);
		
		mDeviceSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				PtpDeviceBase d = mListAdapter.getItem(pos);
				// Only a different device triggers a switch, so selecting the current device again
				// does nothing.
				if (d != null && d != mPtpDevice) {
					mPtpService.switchToPtpDevice(d);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
			
		});
		
		this.mImgGallery = (CheckableImageView) view.findViewById(R.id.img_gallery);
		
		this.mImgViewerLayout = (RelativeLayout) view.findViewById(R.id.img_viewer_layout);
		this.mImageViewButtonsLayout = (RelativeLayout) view.findViewById(R.id.img_view_buttons_layout);
			
		this.mHistogramView = (ImageView) view.findViewById(R.id.histogram_view);
		this.mBtnHistogram = (CheckableImageView) view.findViewById(R.id.img_histogram);
		this.mBtnHistogram.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each click steps 0 → 1 → 2 → 0: reaching 3 hides the view and resets to 0, and
				// any other value shows it and recalculates.
				mHistogramMode++;
				if (mHistogramMode == 3) {
					mHistogramView.setVisibility(View.GONE);
					mHistogramMode = 0;
				} else {
					mHistogramView.setVisibility(View.VISIBLE);
					
					calcHistogram();
				}
			}
			
		});

		this.mImgGallery.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Going back to the grid from an externally requested display clears the flag, so
				// updateGalleryMode hides this button again.
				mIsDslrDisplayImage = false;
				changeGalleryMode(GALLERY_MODE);
			}
			
		});
		
		DisplayMetrics display = getResources().getDisplayMetrics();
		
		Log.d(TAG, String.format("W: %d H: %d", 
				display.widthPixels,
				display.heightPixels));
		
		this.mExifList = (ListView) view.findViewById(R.id.img_exifList);

		// The EXIF list is sized to half the screen in each dimension and pinned bottom-left; on a
		// 1920x1080 display it becomes 960x540.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(display.widthPixels / 2, display.heightPixels / 2);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		this.mExifList.setLayoutParams(params);
		this.mExifNames = getResources().getStringArray(R.array.exifNames);
		
		this.mBtnExif = (CheckableImageView) view.findViewById(R.id.img_exif);
		this.mBtnExif.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayExif();
			}

		});
		this.mBtnShare = (CheckableImageView) view.findViewById(R.id.img_share);
		this.mBtnShare.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				shareImage();
			}
			
		});
		this.mBtnPrevImg = (CheckableImageView) view.findViewById(R.id.img_prev_image);
		this.mBtnPrevImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayNextImage(false);
			}
			
		});
		
		this.mBtnNextImg = (CheckableImageView) view.findViewById(R.id.img_next_image);
		this.mBtnNextImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				displayNextImage(true);
			}
			
		});

		this.mProgressLayout = (LinearLayout) view.findViewById(R.id.img_review_progress_layout);
		this.mProgressImage = (LinearLayout) view.findViewById(R.id.img_progresslayout);
		this.mProgressDownload = (LinearLayout) view.findViewById(R.id.img_downloadprogresslayout);
		this.mProgressText = (TextView) view.findViewById(R.id.img_browsetxtLoading);
		this.mDownloadFile = (TextView) view.findViewById(R.id.img_downloadfile);
		this.mDownloadProgress = (ProgressBar) view.findViewById(R.id.img_downloadprogress);
		
		this.mGalleryLayout = (LinearLayout) view.findViewById(R.id.img_gallery_layout);
		this.mImageGalleryButtonsLayout = (LinearLayout) view.findViewById(R.id.img_gallery_buttons_layout);
		this.mGallery = (GridView) view.findViewById(R.id.img_gallery_grid);
		this.mGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Log.d(TAG, "Position: " + position + " id: " + id);
				
				ImageObjectHelper item = (ImageObjectHelper) parent.getItemAtPosition(position);
				
				if (item != null) {
					// While selection mode is on (mSelectAll checked), a tap toggles the item's
					// check mark instead of opening it.
					if (mSelectAll.isChecked()) {
						item.isChecked = !item.isChecked;
						mImageGalleryAdapter.notifyDataSetChanged();
					} else {
						displayImage(item);
					}
				}
			}
			
		});
		
		this.mGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The first long press turns selection mode on, checks the pressed item and
				// consumes the event. While selection mode is already on, it returns false and
				// leaves the event unconsumed.
				boolean consumed = true;
				if (!mSelectAll.isChecked()) {
					// just activate selections
					mSelectAll.setChecked(true);

					ImageObjectHelper item = (ImageObjectHelper) parent.getItemAtPosition(position);
					if (item != null) {
						item.isChecked = true;
						mImageGalleryAdapter.notifyDataSetChanged();
					}
				} else {
					consumed = false;
				}
				return consumed;
			}
			
		});
		
		this.mGallery.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				Log.d(TAG, "rightLayout keyEvent "+ keyCode + " " + event.getSource() + " " + event.getRepeatCount());

				return false;
			}
			
		});
		
		this.mGalleryPhone = (CheckableImageView) view.findViewById(R.id.phone_images);
		this.mGalleryPhone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changeGallerySource(PHONE_SOURCE);
			}			
		});
		this.mGalleryCamera = (CheckableImageView) view.findViewById(R.id.camera_images);
		this.mGalleryCamera.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				changeGallerySource(CAMERA_SOURCE);
			}
		});

		this.mCard1 = (CheckableImageView) view.findViewById(R.id.card_slot_1);
		this.mCard2 = (CheckableImageView) view.findViewById(R.id.card_slot_2);
		
		// Each card button lists that slot; loadImagesFromCamera falls back to slot 1 when the
		// camera reports fewer storages.
		this.mCard1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadImagesFromCamera(1);
			}
			
		});
		
		this.mCard2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadImagesFromCamera(2);
			}
		});
		
		this.mLoadInfos = (CheckableImageView) view.findViewById(R.id.load_object_info);
		this.mLoadInfos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getObjectInfosFromCamera();
			}
			
		});
		
		this.mDownload = (CheckableImageView) view.findViewById(R.id.download_img);
		this.mDownload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				downloadSelectedImages();
			}
			
		});

		// A long press toggles the checked state, which displayDslrImage reads: when checked, RAW
		// files are always downloaded in full instead of shown from the camera preview.
		this.mDownload.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mDownload.setChecked(!mDownload.isChecked());
				return true;
			}
			
		});
		
		this.mSelectAll = (CheckableImageView) view.findViewById(R.id.select_all);
		this.mSelectAll.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Checks every item. On the phone source, folders and the ".." entry are skipped
				// so that deletion acts only on files.
				for (ImageObjectHelper item : mImagesArray) {
					if (mGallerySource == PHONE_SOURCE) {
						// select image files only
						if (!item.file.isDirectory()) {
							item.isChecked = true;
						}
					} else {
						item.isChecked = true;
					}
				}
				
				mImageGalleryAdapter.notifyDataSetChanged();
			}
		});
		// A long press toggles selection mode itself, which the grid's tap and long-press handlers
		// check.
		this.mSelectAll.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				mSelectAll.setChecked(!mSelectAll.isChecked());
				return true;
			}
			
		});
		
		this.mDelete = (CheckableImageView) view.findViewById(R.id.delete_selected);
		this.mDelete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	new AlertDialog.Builder(getActivity())
		        .setTitle("Delete")
		        .setMessage("Delete selected files?")
		        .setNegativeButton("No", new DialogInterface.OnClickListener() {
		        	
		            public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		            }

		        })
		        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {

		            public void onClick(DialogInterface dialog, int which) {
		            	dialog.dismiss();
		            	// The camera source deletes through PTP in a background task; the phone
		            	// source deletes the local files on the UI thread.
		            	if (mGallerySource == CAMERA_SOURCE) {
		            		deleteSelectedImages();
		            	} else {
		            		deleteSelectedPhoneImages();
		            	}
		            }
		        }).show();
			}
		});
		
		this.mImgAll = (CheckableImageView) view.findViewById(R.id.img_all);
		this.mImgAll.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageFilterChanged(0);
			}
		});

		this.mImgRaw = (CheckableImageView) view.findViewById(R.id.img_raw);
		this.mImgRaw.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imageFilterChanged(1);
			}
			
		});
		
		this.mImgJpg = (CheckableImageView) view.findViewById(R.id.img_jpg);
		this.mImgJpg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				imageFilterChanged(2);
			}
			
		});
		
		// An empty stored location means none was set, so the default is written back to
		// preferences; otherwise the stored folder replaces the default.
		SharedPreferences prefs = mMainActivity.getPrefs();
		String tmp = prefs.getString("pref_key_sdram_saving_location", "");
		if (tmp.equals("")) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("pref_key_sdram_saving_location", mSdramSavingLocation);
			editor.commit();
		} else {
			mSdramSavingLocation = tmp;
		}
				
		mCurrentFolder = mSdramSavingLocation;
		
		mUseInternalViewer = prefs.getBoolean("pref_key_general_internal_viewer", true);
				
		// The adapter wraps this list; LoadCameraInfosTask later hands the adapter a fresh list
		// through setItems.
		this.mImagesArray = new ArrayList<ImageObjectHelper>();
		this.mImageGalleryAdapter = new ImageGalleryAdapter(getActivity(), this.mImagesArray);
		mGallery.setAdapter(this.mImageGalleryAdapter);

		// Keys mirror onSaveInstanceState. "objectid" is written only when a camera image was
		// shown, so its absence maps to -1.
		if (savedInstanceState != null) {
			Log.d(TAG, "saved instance load");
			
			mIsSavedState = true;
			
			this.mGallerySource = savedInstanceState.getInt("gallerysource");
			this.mGalleryMode = savedInstanceState.getInt("gallerymode");
			this.mActiveSlot = savedInstanceState.getInt("cameraslot");
			this.mImageFilter = savedInstanceState.getInt("imgfilter");
			this.mExternalView = savedInstanceState.getBoolean("externalviewer");
			this.mHistogramMode = savedInstanceState.getInt("histogrammode");
			this.mIsExifVisible = savedInstanceState.getBoolean("exifvisible");
			
			this.mSavedTmpPath = savedInstanceState.getString("tmppath");
			this.mSavedImgPath = savedInstanceState.getString("imgpath");
			this.mSavedImgObjPath = savedInstanceState.getString("imgobjpath");
			
			if (savedInstanceState.containsKey("objectid")) {
				this.mSavedPrevImageId = savedInstanceState.getInt("objectid");
			} else {
				this.mSavedPrevImageId = -1;
			}
		} 
		
		// Default or restored state is applied to visibility and checked states before the view is
		// returned.
		Log.d(TAG, "set initial visibility");
		// initial layout
		updateGalleryMode();
		updateImageFilter();
		updateGalleryButtons();
		updateCardSlot();
		
		return view;
	}
	
	/**
	 * Saves the UI state and, in review mode with an image loaded, enough to show it again. That
	 * is the camera object id or phone path, plus a temporary JPEG of the decoded Mat when the
	 * source is a RAW file or when neither an item nor a path is known.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.d(TAG, "onSaveInstaceState");
		outState.putInt("gallerysource", this.mGallerySource);
		outState.putInt("gallerymode", this.mGalleryMode);
		outState.putInt("cameraslot", this.mActiveSlot);
		outState.putInt("imgfilter", this.mImageFilter);
		outState.putInt("histogrammode", this.mHistogramMode);
		outState.putBoolean("externalviewer", this.mExternalView);
		outState.putBoolean("exifvisible", this.mIsExifVisible);

		// Nothing image-related is stored in gallery mode or when the viewer holds no Mat.
		if (this.mGalleryMode == REVIEW_MODE && mGlImageViewer.getMat() != null) {
			// store last displayed pic
			if (mImageObjectHelper != null) {
				if (mGallerySource == CAMERA_SOURCE) {
					// store displayed object id
					outState.putInt("objectid", mImageObjectHelper.objectInfo.objectId);
					
					if (ImageObjectHelper.isRawImage(mImageObjectHelper.objectInfo.filename)) {
						addTemporaryToOutstate(outState, mGlImageViewer.getMat());
					}
				} else {
					outState.putString("imgobjpath", mImageObjectHelper.file.getAbsolutePath());
					
					if (ImageObjectHelper.isRawImage(mImageObjectHelper.file.getAbsolutePath())) {
						addTemporaryToOutstate(outState, mGlImageViewer.getMat());
					}
				}
			} else if (mImageFromPath != null && !mImageFromPath.isEmpty()) {
				outState.putString("imgpath", mImageFromPath);
				
				if (ImageObjectHelper.isRawImage(mImageFromPath)) {
					addTemporaryToOutstate(outState, mGlImageViewer.getMat());
				}
			} else {
  			  // save into temp file
  			  addTemporaryToOutstate(outState, mGlImageViewer.getMat());
			}
		}
		
		super.onSaveInstanceState(outState);
	}

	/**
	 * Writes the Mat to a cache JPEG and stores its path under "tmppath". If writing fails the key
	 * is left out, and restore relies on the saved id or path instead.
	 */
	private void addTemporaryToOutstate(Bundle outState, Mat image) {
		String tmpPath = saveAsTemporary(image);
		if (tmpPath != null) {
			outState.putString("tmppath", tmpPath);
		}
	}

	private void changeGallerySource(int value) {
		changeGallerySource(value, false);
	}
	
	/**
	 * force lets the same source reload, which a change of active device needs. A switch to the
	 * camera is ignored unless the device is initialized, so the previous source stays.
	 */
	private void changeGallerySource(int value, boolean force) {
		if (value != mGallerySource || (value == mGallerySource && force)) {
			if (value == CAMERA_SOURCE) {
				if (mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized()) {
					mGallerySource = value;
					updateGalleryButtons();
					populateImageGallery();
				}
			} else {
				mGallerySource = value;
				updateGalleryButtons();
				populateImageGallery();
			}
		}
	}
	
	/**
	 * Card 1, load-info and download show only for the camera source; card 2 also needs an
	 * initialized device reporting more than one storage.
	 */
	private void updateGalleryButtons() {
		this.mCard1.setVisibility(this.mGallerySource == CAMERA_SOURCE ? View.VISIBLE : View.GONE);
		if (mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized()) {
			this.mCard2.setVisibility(this.mGallerySource == CAMERA_SOURCE ? 
					(mPtpDevice.getPtpStorages().size() > 1 ? View.VISIBLE : View.GONE) : View.GONE);
		} else {
			this.mCard2.setVisibility(View.GONE);
		}
		this.mLoadInfos.setVisibility(this.mGallerySource == CAMERA_SOURCE ? View.VISIBLE : View.GONE);
		this.mDownload.setVisibility(this.mGallerySource == CAMERA_SOURCE ? View.VISIBLE : View.GONE);
		this.mGalleryPhone.setChecked(this.mGallerySource == PHONE_SOURCE);
		this.mGalleryCamera.setChecked(this.mGallerySource == CAMERA_SOURCE);
	}
	
	/**
	 * Same-mode calls do nothing, so updateGalleryMode, and the image release it performs in
	 * gallery mode, runs only on a real switch.
	 */
	private void changeGalleryMode(int mode) {
		if (mode != mGalleryMode) {
			mGalleryMode = mode;
			updateGalleryMode();
		}
	}
	
	/**
	 * Flips fullscreen; updateGalleryMode then hides buttons and overlays, and the GL view is told
	 * the new state.
	 */
	private void toggleFullscreen() {
		mIsFullScreen = !mIsFullScreen;
		updateGalleryMode();
		if (this.mGlImageViewer != null) {
			this.mGlImageViewer.setIsFullscreen(this.mIsFullScreen);
		}
	}
	
	/**
	 * Entering gallery mode drops the Mat and current item. In review mode the buttons, histogram
	 * and EXIF list follow their flags, and fullscreen hides all of them.
	 */
	private void updateGalleryMode() {
		if (this.mGalleryMode == GALLERY_MODE) {
			// release image ressource
			this.mGlImageViewer.setImage(null);
			this.mImageObjectHelper = null;
			this.mImageFromPath = null;
		}
		
		this.mGl2ViewLayout.setVisibility(this.mGalleryMode == GALLERY_MODE ? View.GONE : View.VISIBLE);
		this.mGalleryLayout.setVisibility(this.mGalleryMode == GALLERY_MODE ? View.VISIBLE : View.GONE);
		this.mImageViewButtonsLayout.setVisibility(this.mGalleryMode == REVIEW_MODE ? 
				(this.mIsFullScreen ? View.GONE : View.VISIBLE) : View.GONE);
		// For example, review mode with histogram mode 2 and not fullscreen gives VISIBLE; any
		// histogram mode with fullscreen gives GONE.
		this.mHistogramView.setVisibility(this.mGalleryMode == REVIEW_MODE ? (this.mHistogramMode == 0 ? 
				View.GONE : this.mIsFullScreen ? View.GONE : View.VISIBLE) : View.GONE);
		this.mExifList.setVisibility(this.mGalleryMode == REVIEW_MODE ? (this.mIsExifVisible ? 
			(this.mIsFullScreen ? View.GONE : View.VISIBLE) : View.GONE) : View.GONE);
		this.mImgGallery.setVisibility(!this.mIsDslrDisplayImage ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Only a real change updates the filter buttons and relists the current source with the new
	 * filter.
	 */
	private void imageFilterChanged(int value) {
		if (value != this.mImageFilter) {
			this.mImageFilter = value;
			updateImageFilter();
			populateImageGallery();
		}
	}
	
	private void updateImageFilter() {
		this.mImgAll.setChecked(this.mImageFilter == 0);
		this.mImgRaw.setChecked(this.mImageFilter == 1);
		this.mImgJpg.setChecked(this.mImageFilter == 2);		
	}
	
	private void updateCardSlot() {
		this.mCard1.setChecked(this.mActiveSlot == 1);
		this.mCard2.setChecked(this.mActiveSlot == 2);
	}
	
	/**
	 * Each call starts a new HistogramCalculator on the current Mat; the bitmap is set on
	 * mHistogramView when the task finishes.
	 */
	private void calcHistogram() {
		if (mGlImageViewer.getMat() != null && mHistogramMode > 0) {
			HistogramCalculator task = new HistogramCalculator();
			task.execute(mGlImageViewer.getMat());
		}
	}
	
	/**
	 * Replaces any view in the container with a new GL view, then hooks the layout listener and
	 * the swipe and fullscreen events. onResume is called at the end so its rendering runs.
	 */
	private void createGlImageView() {
		Log.d(TAG, "mGl2View is null creating new");
		this.mGl2ViewLayout.removeAllViews();

		mGlImageViewer = new GlImageViewer(getActivity());
		mGlImageViewer.addOnLayoutChangeListener(mLayoutChangeListener);
		
		ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.mGl2ViewLayout.addView(mGlImageViewer, lParams);

		mGlImageViewer.setEventListener(new GlImageViewer.GlImageViewEventListener() {

			@Override
			public void onPreviousImage() {
				displayNextImage(false);
			}

			@Override
			public void onNextImage() {
				displayNextImage(true);
			}

			@Override
			public void onFullscreenToggle() {
				toggleFullscreen();
			}
			
		});
		
		mGlImageViewer.onResume();
	}
	
	/**
	 * Runs on each resume: resumes or creates the GL view, sets again any image it still holds,
	 * then applies restored bundle data once. Finally it rebuilds the device spinner and, unless
	 * the fragment was paused before, the gallery.
	 */
	private void initDisplay() {
		if (mGlImageViewer != null) {
			mGlImageViewer.onResume();
		}
		
		if (mGlImageViewer == null) {
			createGlImageView();
		}
		
		boolean hasMat = false;

		if (mGlImageViewer.getMat() != null) {
			mGlImageViewer.setImage(mGlImageViewer.getMat());
			hasMat = true;
		}		
		
		// Each restore step runs only while nothing is displayed. A reloaded temporary JPEG
		// therefore takes precedence, and otherwise the saved phone path or object id is queued
		// for the next listing to open.
		if (mIsSavedState) {
			mIsSavedState = false;
		
			// has been restored from savedinstancestate
			// restore bitmap data if needed
			if (mSavedTmpPath != null && !mSavedTmpPath.isEmpty() && !hasMat) {
				displayImage(mSavedTmpPath, new File(mSavedTmpPath).getName());
				hasMat =true;
			}

			if (mSavedImgObjPath != null && !mSavedImgObjPath.isEmpty() && !hasMat) {
				mPrevImagePath = mSavedImgObjPath;
			}

			if (mSavedPrevImageId != -1 && !hasMat) {
				mPrevImageId = mSavedPrevImageId;
			}
		} 
				
		mIsInitialized = true;
		
		if (this.mGallerySource == PHONE_SOURCE) {
			Log.d(TAG, "phone source");
		} else {
			Log.d(TAG, "camera source");
		}
		
		populateDeviceListAdapter();

		// only populate if the fragment has not been paused
		if (!mIsPaused) {
			populateImageGallery();
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		initDisplay();
	}

	/**
	 * The GL view is paused before super.onPause, and the paused flag stops later resumes from
	 * relisting.
	 */
	@Override
	public void onPause() {
		Log.d(TAG, "onPause");

		if (mGlImageViewer != null) {
			mGlImageViewer.onPause();
		}

		mIsPaused = true;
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
		
		if (mGlImageViewer != null) {
			// Clearing the image releases the Mat held by the viewer before the fragment goes.
			mGlImageViewer.setImage(null);
		}
		
		super.onDestroy();
	}

	/**
	 * ObjectAdded relists the camera gallery unless a requested image is pending. When the new
	 * object ends a capture sequence and needs review, its id is queued so the listing opens it.
	 * ObjectAddedInSdram does the same for phone files by path and always relists the current
	 * folder.
	 */
	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent event, Object param) {
		switch (event) {
			case ObjectAdded:
				if (mGallerySource == CAMERA_SOURCE) {
					PtpObjectInfo info = (PtpObjectInfo) param;
					// Only the last object of a capture sequence becomes the review target, so a
					// burst opens its final image.
					if (info != null && mPtpDevice.isLastImageInSequence()) {
						if (!mImageReviewMode && ImageObjectHelper.isImageReviewNeeded(mPtpDevice, info)) {
							mPrevImageId = info.objectId;
						}
					}
					
					// only update holder if not in review mode
					if (!mImageReviewMode) {
						loadImagesFromCamera(mActiveSlot);
					}
				}
				
				break;
				
			case ObjectAddedInSdram:
				if (mGallerySource == PHONE_SOURCE) {
					ImageObjectHelper info = (ImageObjectHelper) param;
					if (info != null && mPtpDevice.isLastImageInSequence()) {
						if (!mImageReviewMode && ImageObjectHelper.isImageReviewNeeded(mPtpDevice, info.objectInfo)) {
							mPrevImagePath = info.file.getAbsolutePath();
						}
					}

					loadImagesFromPhone();
				}
				break;
			default:
				break;
		}
	}
	
	@Override
	protected void onPtpServiceEvent(PtpServiceEvent event, Object param) {
		switch (event) {
		// The forced reload lists the new device's images; if it is not initialized, the source
		// stays camera but nothing is listed.
		case ActivePtpDeviceChanged:
			if (this.mGallerySource == CAMERA_SOURCE) {
				changeGallerySource(CAMERA_SOURCE, true);
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onPtpPropertyChanged(PtpProperty property) {
	}

	@Override
	public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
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

	/**
	 * From the grid's review view, back returns to the grid and is consumed. For an externally
	 * requested display, back is consumed only while a progress operation runs. In every other
	 * case it returns false, so the host handles it.
	 */
	@Override
	public boolean handleBackKey() {
		boolean handled = true;
		if (!mIsDslrDisplayImage) {
			if (this.mGalleryMode == REVIEW_MODE) {
				changeGalleryMode(GALLERY_MODE);
					return handled;
			}
		} else if (mIsInProgress) {
			return handled;
		}
		return false;
	}
	
	private void displayExif() {
		// Toggles only when a file path is known, so during a camera preview the button does
		// nothing.
		if (this.mDisplayedImagePath != null && !this.mDisplayedImagePath.isEmpty()) {
			mIsExifVisible = !mIsExifVisible;
			this.mExifList.setVisibility(!mIsExifVisible ? View.GONE : View.VISIBLE);
			updateExifInfo();
		}
	}
	
	/**
	 * Reads EXIF from the shown file through native code on the UI thread. A null result leaves
	 * the previous adapter, and its entries, in place.
	 */
	private void updateExifInfo() {
		if (this.mExifList != null) {
			if (mIsExifVisible) {
				if (this.mDisplayedImagePath != null && !this.mDisplayedImagePath.isEmpty()) {
					ArrayList<ExifDataHelper> exifData = NativeMethods.getInstance().getImageExif(this.mExifNames, this.mDisplayedImagePath);
					if (exifData != null) {
						ExifAdapter exifAdapter = new ExifAdapter(getActivity(), exifData);
						this.mExifList.setAdapter(exifAdapter);			
					}
				}
			}
		}
	}

	/**
	 * Shares the displayed file through a MediaStore entry and ACTION_SEND. A RAW file is first
	 * encoded from the viewer's Mat to a cache JPEG, and nothing happens without a path and a
	 * decoded Mat.
	 */
	private void shareImage() {
		tmpPath = mDisplayedImagePath;
		if (tmpPath != null && !tmpPath.isEmpty() && mGlImageViewer.getMat() != null) {
			
			// raw images are shared as a jpg copy
			if (ImageObjectHelper.isRawImage(tmpPath)) {
				// A RAW image is shared as a JPEG with the same base name, written to the cache
				// folder so that a JPEG the camera wrote beside the RAW stays, with EXIF copied
				// from the original. The file is registered in MediaStore to obtain a content URI
				// for the share intent.
				String name = new File(tmpPath).getName();
				// For example, DSC_0001.NEF becomes DSC_0001.jpg in the cache folder.
				tmpPath = new File(getActivity().getCacheDir(), name.substring(0, name.lastIndexOf(".") + 1) + "jpg").getAbsolutePath();
				isTemporary = saveAsJpeg(new File(tmpPath), mGlImageViewer.getMat());
				if (isTemporary) {
					// copy exif infos
					NativeMethods.getInstance().copyExifData(mDisplayedImagePath, tmpPath);
				} else {
					// the JPG could not be written: there is nothing to share
					return;
				}
			}
			
			File f = new File(tmpPath);
			
			ContentValues content = new ContentValues(2);
	        content.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
	        // MediaStore takes no path (DATA) from an app since sdk 29: the entry gets the file's bytes
	        content.put(MediaStore.Images.Media.DISPLAY_NAME, f.getName());
	        		
			// The insert creates an empty entry whose content is then copied from the file. On a
			// copy failure the entry is deleted so no empty image stays.
			Uri uri = getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, content);
			try (OutputStream out = getActivity().getContentResolver().openOutputStream(uri)) {
				Files.copy(f.toPath(), out);
			} catch (IOException e) {
				Log.w(TAG, "Cannot share " + f.getName() + ": " + e.getMessage());
				getActivity().getContentResolver().delete(uri, null, null);
				return;
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("image/jpeg");
			intent.putExtra(Intent.EXTRA_STREAM, uri);
			intent.putExtra(Intent.EXTRA_TEXT, "Shared with DslrDashboard");
			// The chooser result returns through onActivityResult with reqCode.
			startActivityForResult(Intent.createChooser(intent, "How do you want to share?"), reqCode );
		}
	}
	
	/**
	 * Shows the download overlay on the UI thread, then downloads each checked item on a worker
	 * thread. Each item's thumbnail is made and GPS is tagged, and the item is unchecked so a
	 * second press skips it.
	 */
	private void downloadSelectedImages() {
		showProgressBar("Downloading selected images", true);
		
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (final ImageObjectHelper item : mImagesArray) {
					if (item.isChecked) {
						// The bar's maximum is the object's compressed size, so the transfer's
						// onProgress values fill it up to that size.
						setProgressFileName(item.objectInfo.filename, item.objectInfo.objectCompressedSize);
						
						mPtpDevice.getObjectFromCamera(item, new PtpPartialObjectProcessor.PtpPartialObjectProgressListener() {
							@Override
							public void onProgress(int data) {
								item.progress = data;
								updateProgress(item);
							}						

						});
						
						item.createThumb();
						// the helper tags only while GPS tagging is on (it has a location then)
						mPtpService.getGpsLocationHelper().addGpsLocation(item.file);
						
						item.isChecked = false;
					}
				}
				
				// Progress and hiding must run on the UI thread, since this loop runs on a plain
				// thread. The activity is the one kept at attach, as the user may have left the
				// screen meanwhile.
				mMainActivity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						hideProgressBar();
					}
					
				});
				
			}
			
		}).start();
	}
	
	/**
	 * The PTP deletes run in DeleteSelectedCameraImagesTask, off the UI thread.
	 */
	private void deleteSelectedImages() {
		DeleteSelectedCameraImagesTask task = new DeleteSelectedCameraImagesTask();
		task.execute(new ImageGalleryAdapter[] { this.mImageGalleryAdapter });
	}
	
	private void deleteSelectedPhoneImages() {
		showProgressBar("Deleting selected images", false);
			
		// Walks from the end so that removing index i leaves the unvisited lower indexes
		// unchanged. With 5 items and 2 and 3 checked: i=4 is kept, then 3 and 2 are removed, then
		// 1 and 0 are kept.
		for (int i = this.mImageGalleryAdapter.getCount() - 1; i >= 0; i--) {
			ImageObjectHelper item = this.mImageGalleryAdapter.items().get(i);
			if (item.isChecked) {
				// delete it physically
				item.deleteImage();
				this.mImageGalleryAdapter.items().remove(i);
			}
		}
		
		// All of this runs on the UI thread, so the overlay is shown and hidden within the same
		// pass.
		hideProgressBar();	
		this.mImageGalleryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Writes the Mat as a uniquely named dslr*.jpg in the cache folder. Returns null for a null
	 * Mat, a failed file creation or a failed write.
	 */
	private String saveAsTemporary(Mat image) {
		String path = null;
		if (image != null) {
			File dir = getActivity().getCacheDir();
			try {
				File image_location = File.createTempFile("dslr", ".jpg", dir);
				if (saveAsJpeg(image_location, image)) {
					Log.d(TAG, "Tmp file: " + image_location.getAbsolutePath());
					path = image_location.getAbsolutePath();
				}
			} catch (IOException e) {}
		}
		
		return path;
	}
	
	/**
	 * OpenCV picks the encoder from the file extension and returns false when writing fails.
	 */
	private boolean saveAsJpeg(File image_location, Mat image) {
		return Highgui.imwrite(image_location.getAbsolutePath(), image);
	}
	
	/**
	 * Locks rotation through the activity while long work runs; the orientation read here is only
	 * logged.
	 */
	private void disableScreenOrientationSensor() {
		int orientation = getResources().getConfiguration().orientation;
		Log.d(TAG, "orientation: " + orientation);
		
		mMainActivity.lockScreenOrientation();
	}
	
	/**
	 * Gives rotation back to the sensor; skipped when the fragment is detached.
	 */
	private void enableScreenOrientationSensor() {
		Log.d(TAG, "enableScreenOrientationSensor");
		if (this.getActivity() != null) {
			this.getActivity().setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);		
		}
	}
		
	/**
	 * The camera source lists only with an initialized device; otherwise the grid keeps what it
	 * shows.
	 */
	private void populateImageGallery() {
		Log.d(TAG, "populateImageGallery");
		if (this.mGallerySource == PHONE_SOURCE) {
			loadImagesFromPhone();
		} else {		
			if (mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized()) {
				loadImagesFromCamera(mActiveSlot);
			}
		}
	}
	
	private void loadImagesFromPhone() {
		LoadPhoneImagesTask task = new LoadPhoneImagesTask();
		task.execute(new String[] { this.mCurrentFolder });
	}
	
	/**
	 * Locks rotation and fetches object infos first when the device has not loaded them. Otherwise
	 * it lists right away, with slot 0 meaning the slot is chosen automatically.
	 */
	private void getObjectInfosFromCamera() {
		Log.d(TAG, "getObjectInfosFromCamera");
		if (mPtpDevice != null && mPtpDevice.getIsPtpDeviceInitialized()) {
			disableScreenOrientationSensor();
			if (!mPtpDevice.getIsPtpObjectsLoaded()) {
				LoadCameraObjectInfosTask task = new LoadCameraObjectInfosTask();
				task.execute();		
			} else {
				loadImagesFromCamera(0);
			}
		}
	}
	
	/**
	 * Resolves the slot, updates the card buttons and starts the listing task. Slot 0 chooses slot
	 * 1, unless the camera has two or more storages and property 53746 reads 2. A requested slot
	 * above the storage count falls back to 1.
	 */
	private void loadImagesFromCamera(int cardSlot) {
		boolean hasSecondCard;
		
		if (cardSlot == 0) {
			this.mActiveSlot = 1;
			hasSecondCard = mPtpDevice.getPtpStorages().size() > 1;
			this.mCard2.setVisibility(hasSecondCard ? View.VISIBLE : View.GONE);
			if (hasSecondCard) {
				// use the second slot if the camera property points to it
				PtpProperty p = mPtpDevice.getPtpProperty(53746);
				if (p != null) {
					int slot = (Integer) p.getValue();
					if (slot == 2) {
						this.mActiveSlot = 2;
					}
				}
			}
		} else if (cardSlot > mPtpDevice.getPtpStorages().size()) {
			// For example, slot 2 requested on a camera with one storage gives 2 > 1, so slot 1 is
			// listed.
			mActiveSlot = 1;
		} else {
			mActiveSlot = cardSlot;
		}
		
		updateCardSlot();
		
		Log.d(TAG, "load camera infos");
		// The task builds a fresh list, so earlier selections and progress on the old items are
		// not carried over.
		LoadCameraInfosTask task = new LoadCameraInfosTask();
		task.execute(mActiveSlot);
	}
	
	/**
	 * Adds one camera object to holder when the current filter allows its format. The item's file
	 * is set to the expected thumbnail path, and notifyDataSet is false when called off the UI
	 * thread.
	 */
	private void addObjectFromCamera(ArrayList<ImageObjectHelper> holder, PtpObjectInfo oi, boolean notifyDataSet) {
		boolean addIt = false;

		// Format codes 12288, 45313 and 45315 are listed under filter 0 or 1, codes 12301 and
		// 45317 only under filter 0, and JPEG (14337) under filter 0 or 2. Any other code is only logged
		// and never added.
		switch (oi.objectFormatCode) {
			case 12288:
			case 45313:
			case 45315:
				if (mImageFilter == 0 || mImageFilter == 1) {
					addIt = true;
				}
				break;
				
			case 12301:
			case 45317:
				if (mImageFilter == 0) {
					addIt = true;
				}
				break;
				
			case PtpObjectInfo.FORMAT_EXIF_JPEG:
				if (mImageFilter == 0 || mImageFilter == 2) {
					addIt = true;
				}
				break;
				
			default:
				Log.d(TAG, String.format("image format %#04x", oi.objectFormatCode));
				break;
		}
		
   	   // The thumbnail path adds ".jpg" to the full camera name, so DSC_0001.NEF maps to
   	   // .../.dslrthumbs/DSC_0001.NEF.jpg.
   	   if (addIt) {
   		 ImageObjectHelper objectToHolder = new ImageObjectHelper();
		   objectToHolder.objectInfo = oi;
		   objectToHolder.galleryItemType = 0;
		   objectToHolder.file = new File(mSdramSavingLocation 
				   + "/.dslrthumbs/" + oi.filename + ".jpg");
   		   holder.add(objectToHolder);
   		   
		   // if object with prevImageId, set this object to current image
		   if (oi.objectId == mPrevImageId) {
			   // Marks the item for LoadCameraInfosTask.onPostExecute to open.
			   mImageObjectHelper = objectToHolder;
		   }
		   
		   if (notifyDataSet) {
			   mImageGalleryAdapter.notifyDataSetChanged();
		   }

	   }
	}
	
	/**
	 * Disabling stores each child's enabled state as a Boolean in its tag, so enabling restores it
	 * and views that were already disabled stay disabled. Children without a Boolean tag are left
	 * alone on enable, and any earlier tag is replaced. Groups are walked recursively.
	 */
	private void disableEnableControls(boolean enable, ViewGroup vg){
		for (int i = 0; i < vg.getChildCount(); i++){
			View child = vg.getChildAt(i);
			if (enable) {
				if (child.getTag() != null && child.getTag().getClass().equals(Boolean.class)) {
					child.setEnabled((Boolean) child.getTag());
				}
			} else {
				child.setTag(child.isEnabled());
				child.setEnabled(false);
			}
			if ( child instanceof ViewGroup){
				disableEnableControls(enable, (ViewGroup)child);
			}
		}
	}
	
	/**
	 * Called from worker threads, so the views are updated through runOnUiThread; progress is
	 * reset before the new maximum is set.
	 */
	private void setProgressFileName(final String fileName, final int max) {
		mMainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mDownloadFile.setText(fileName);
				mDownloadProgress.setProgress(0);
				mDownloadProgress.setMax(max);
			}
		});
	}

	private void updateProgress(final ImageObjectHelper item) {
		mMainActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (item != null) {
					mDownloadProgress.setProgress(item.progress);
				}
			}		
		});
	}
	
	/**
	 * Only the first call takes effect until hideProgressBar; a second call during an operation
	 * changes neither text nor bar. Both layouts' controls are disabled until then.
	 */
	private void showProgressBar(String progressText, boolean download) {
		if (!mIsInProgress) {
			mIsInProgress = true;
			mProgressText.setText(progressText);
			mProgressLayout.setVisibility(View.VISIBLE);
			if (download) {
				mProgressDownload.setVisibility(View.VISIBLE);
				mDownloadProgress.setProgress(0);
			} else {
				mProgressDownload.setVisibility(View.GONE);	
			}
			disableEnableControls(false, mGalleryLayout);
			disableEnableControls(false, mImgViewerLayout);
		}
	}
	
	/**
	 * Re-enables the controls and refreshes the grid, so thumbnails and cleared check marks from
	 * the finished work appear.
	 */
	private void hideProgressBar() {
		if (mIsInProgress) {
			mIsInProgress = false;
			mProgressLayout.setVisibility(View.GONE);
					
			this.mImageGalleryAdapter.notifyDataSetChanged();
			disableEnableControls(true, mGalleryLayout);
			disableEnableControls(true, mImgViewerLayout);		
		}
	}
	
	private void displayNextImage(boolean isNext) {
		Log.d(TAG, "displayNextImage");

		if (mImageObjectHelper != null) {
			// If the current image is no longer in the list, indexOf gives -1 and nothing happens.
			// Otherwise the search wraps from the last item to the first and back, stepping over
			// folders and "..", which would open another folder instead.
			int position = this.mImageGalleryAdapter.items().indexOf(mImageObjectHelper);
			if (position != -1) {
				ImageObjectHelper item = null;
				// For example, with [.., a.jpg, b.jpg] and b.jpg shown, next wraps to index 0,
				// which is a directory, and continues to a.jpg.
				do {
					if (isNext) {
						if (position < this.mImageGalleryAdapter.items().size() - 1) {
							item = this.mImageGalleryAdapter.items().get(++position);
						} else {
							item = this.mImageGalleryAdapter.items().get(position = 0);
						}
					} else {
						if (position > 0) {
							item = this.mImageGalleryAdapter.items().get(--position);
						} else {
							item = this.mImageGalleryAdapter.items().get(position = this.mImageGalleryAdapter.items().size() - 1);
						}
					}
				} while (item.file.isDirectory());
				if (item != null) {
					displayImage(item);
				}
			}
		}
	}
	
	/**
	 * Camera items go through download or preview. Phone files are shown, and a phone folder
	 * becomes the current folder and is listed.
	 */
	public void displayImage(ImageObjectHelper image) {
		Log.d(TAG, "displayImage");
		if (this.mGallerySource == CAMERA_SOURCE) {
			displayDslrImage(image);
		} else {
			if (image.file.isFile()) {
				displayDownloadedImage(image);
			} else if (image.file.isDirectory()) {
				mCurrentFolder = image.file.getAbsolutePath();
				loadImagesFromPhone();
			}
		}
	}
	
	/**
	 * Shows a camera object: an already downloaded file is shown directly, a RAW file may be shown
	 * from the camera's embedded preview, and anything else is downloaded with progress first.
	 */
	private void displayDslrImage(final ImageObjectHelper image) {
		Log.d(TAG, "displayDslrImage");
		
		// use the already downloaded file if it exists
		final File imageFile = mPtpDevice.getObjectSaveFile(image.objectInfo.filename, true, image.objectInfo.objectFormatCode);
		// The preview path needs a RAW file, no forced download, no pending request, and a vendor
		// id other than 1193; every other case downloads.
		if (!imageFile.exists()) {
			if (ImageObjectHelper.isRawImage(imageFile.getAbsolutePath()) &&
				!mDownload.isChecked() &&
				!mImageReviewMode &&
				mPtpDevice.getVendorId() != 1193) {
				Log.d(TAG, "load preview image from camera");
				mDisplayedImagePath = null;

				byte[] jpegThumb = mPtpDevice.getLargeThumbCmd(image.objectInfo.objectId);
				if (jpegThumb != null) {
					// strip first 12 bytes
					byte tmp[] = new byte[jpegThumb.length - 12];
					System.arraycopy(jpegThumb, 12, tmp, 0, tmp.length);
					// The remaining bytes are wrapped as a one-row 8-bit Mat for imdecode; 50,012
					// returned bytes give a 1x50,000 Mat.
					Mat largeThumbTmp = new Mat(1, tmp.length, CvType.CV_8UC1);
			        largeThumbTmp.put(0, 0, tmp);			        

					final Mat thumbImage = Highgui.imdecode(largeThumbTmp, Highgui.CV_LOAD_IMAGE_COLOR);
					Log.d(TAG, String.format("display preview image from camera w: %d h: %d", 
							thumbImage.cols(), thumbImage.rows()));
					
					mImageObjectHelper = image;
					// No file path is set for the preview, which keeps EXIF and sharing off.
					mDisplayedImagePath = null;
					switchToReview(thumbImage);
				}
			} else {
				// download it
				showProgressBar("Download image for display", true);
				// The worker thread downloads and makes the thumbnail, then hands off to the UI
				// thread through displayDownloadedImageFromCamera.
				new Thread(new Runnable() {
					@Override
					public void run() {
						setProgressFileName(image.objectInfo.filename, image.objectInfo.objectCompressedSize);

						mPtpDevice.getObjectFromCamera(image, new PtpPartialObjectProcessor.PtpPartialObjectProgressListener() {
							@Override
							public void onProgress(int data) {
								image.progress = data;
								updateProgress(image);
							}						

						});
						
						image.createThumb();
						
						// GPS data is added only on the first download after a request that asked
						// for it, because the flag is cleared here.
						if (mAddGpsInfo) {
							mAddGpsInfo = false;
							if (mPtpService != null) {
								// add gps info if we have one
								mPtpService.getGpsLocationHelper().addGpsLocation(image.file);
							}											
						}
						
						mImageReviewMode = false;
						
						displayDownloadedImageFromCamera(image);
					}
				}).start();
			}
		} else {
			// The existing download replaces the thumbnail path as the item's file, so later
			// display and sharing use the full image.
			image.file = imageFile;
			displayDownloadedImage(image);
		}
	}

	/**
	 * Posts the overlay hide and the display to the UI thread; nothing is posted once the fragment
	 * is detached.
	 */
	private void displayDownloadedImageFromCamera(final ImageObjectHelper image) {
		if (getActivity() != null && image != null) {
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					hideProgressBar();		

					displayDownloadedImage(image);
				}
			});
		}		
	}

	private void displayDownloadedImage(ImageObjectHelper image) {
		Log.d(TAG, "displayDownloadedImage");
		
		// External viewer: the first call launches it and clears the pending target; a call while
		// the flag is set only resets the flag. Internal: the item and path are recorded and the
		// file is decoded.
		if (!mUseInternalViewer) {
			// start external viewer
			if (!mExternalView) {
				mExternalView = true;
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(image.file), "image/*");
				mPrevImageId = -1;
				mImageObjectHelper = null;
				startActivityForResult(i, 1);
				
			} else {
				mExternalView = false;
			}
		} else {
			mImageObjectHelper = image;
			mDisplayedImagePath = image.file.getAbsolutePath();
			displayImage(mDisplayedImagePath, image.file.getName());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// back from the external viewer, so the next image tapped opens it again
		mExternalView = false;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The upper 16 bits of storageId give the slot, so 0x00020001 >> 16 is 2. Review mode is set
	 * so the object is downloaded in full and ObjectAdded does not interfere.
	 */
	public void displayDslrImage(PtpObjectInfo objectInfo, boolean addGpsData, boolean needsImageViewerPopulation) {
		if (objectInfo != null) {
			// set active slot to last used
			this.mActiveSlot = objectInfo.storageId >> 16;
			Log.d(TAG,"object storage slot: " + this.mActiveSlot);
			mImageReviewMode = true;
			displayDslrImage(objectInfo.objectId, addGpsData, needsImageViewerPopulation);
		}
	}
	
	/**
	 * Forces the camera source and queues the object id and the GPS flag. The list is built now
	 * only when initDisplay has already run; otherwise the id waits for a later listing.
	 */
	public void displayDslrImage(int objId, boolean addGpsData, boolean needsImageViewerPopulation) {
		mIsDslrDisplayImage = true;
		mPrevImageId = objId;
		mAddGpsInfo = addGpsData;
		mGallerySource = CAMERA_SOURCE;

		if (needsImageViewerPopulation && mIsInitialized) {
			populateImageGallery();
		}		
	}
	
	/**
	 * Queues a phone path. Only a listing of the folder that holds it can match, and the match is
	 * checked ignoring case.
	 */
	public void displayDslrImage(String objName, boolean needsImageViewerPopulation) {
		mIsDslrDisplayImage = true;
		mPrevImagePath = objName;
		
		if (needsImageViewerPopulation) {
			loadImagesFromPhone();
		}
	}

	/**
	 * Non-movie files are decoded in ImgLoaderTask with the file name on the overlay. Movies go to
	 * an external player and review mode is not entered.
	 */
	private void displayImage(String objFile, String filename) {
		
		if (!ImageObjectHelper.isMovie(objFile)) {
			showProgressBar(filename, false);
			ImgLoaderTask task = new ImgLoaderTask();
			task.execute(objFile);
		} else {
			// open external player
			Intent intent = new Intent(Intent.ACTION_VIEW);
	        intent.setDataAndType(Uri.fromFile(new File(objFile)), "video/*");
	        
	        startActivityForResult(intent, 1);
		}
	}

	/**
	 * Shared end of every decode: the Mat is set before the histogram is computed from it,
	 * rotation is unlocked, review mode is entered, and the overlay is hidden.
	 */
	private void switchToReview(Mat mat) {
		mGlImageViewer.setImage(mat);
		enableScreenOrientationSensor();
		changeGalleryMode(REVIEW_MODE);								
		hideProgressBar();
		calcHistogram();
		updateExifInfo();
	}
	
	/**
	 * Lists one folder. A ".." entry comes first, then the files and visible subfolders that pass
	 * the current filter; each file gets its thumbnail during the listing.
	 */
	class LoadPhoneImagesTask extends AsyncTask<String, Integer, Void> {

		@Override
		protected void onPreExecute() {
			disableScreenOrientationSensor();
			mImagesArray.clear();
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... inputStr) {
		    String inputStrCur = inputStr[0];
		    
		    if (inputStrCur != null && !inputStrCur.isEmpty()) {
		    	File folder = new File(inputStrCur);
		    	if (folder.exists()) {
					// The ".." entry is added for every existing folder; opening it lists the
					// parent folder.
					ImageObjectHelper objectToHolder = new ImageObjectHelper();
					objectToHolder.file = new File(folder, "..");
					objectToHolder.galleryItemType = 1;
					mImagesArray.add(objectToHolder);
	
					File[] listOfFiles = folder.listFiles(new FileFilter() {

						@Override
						public boolean accept(File pathname) {
							boolean accept = false;
							if (pathname.isFile()) {
								String filename = pathname.getName();
							
		                    	// The extension is the text after the last dot, lowercased:
		                    	// IMG_1.CR2 gives "cr2". A name without a dot keeps the whole
		                    	// name, which matches nothing.
		                    	int dotposition = filename.lastIndexOf(".");
								String extension = filename.substring(dotposition + 1, filename.length()).toLowerCase();
								switch (mImageFilter) {
								case 0:
									// show all images
									if (extension.equals("nef") || extension.equals("jpg") || extension.equals("png") 
										|| extension.equals("crw") || extension.equals("cr2") || extension.equals("mov")
										) {
										accept = true;
									}
									break;
								case 1:
									if (extension.equals("nef") || extension.equals("crw") || extension.equals("cr2") 
										) {
										accept = true;
									} 
									break;
								case 2:
									if (extension.equals("jpg") || extension.equals("png")) {
										accept = true;
									}
									break;	
								}
							} else if (pathname.isDirectory() && !pathname.isHidden()) {
								accept = true;
							}
							
							return accept;
						}
					});
					
					// the folder may not be readable
					if (listOfFiles != null) {
						for (int j = 0; j < listOfFiles.length; j++) {
							if (listOfFiles[j].isFile()) {
								ImageObjectHelper newImage = new ImageObjectHelper();
								newImage.file  = listOfFiles[j];
								newImage.galleryItemType = 1;
								// Thumbnails are created here in the background, so the grid can
								// draw them once notified.
								newImage.createThumb();
								mImagesArray.add(newImage);
								
								if (mPrevImagePath != null && !mPrevImagePath.isEmpty()) {
									// compare against current object
									if (newImage.file.getAbsolutePath().equalsIgnoreCase(mPrevImagePath)) {
										mImageObjectHelper = newImage;
									}
								}
		
							} else {
								Log.d(TAG, "Folder: " + listOfFiles[j].getAbsolutePath());
								ImageObjectHelper newFolder = new ImageObjectHelper();
								newFolder.file = listOfFiles[j];
								newFolder.galleryItemType = 1;
								mImagesArray.add(newFolder);
							}
						}
					}
		    	}
		    }
		    
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			mImageGalleryAdapter.notifyDataSetChanged();
			enableScreenOrientationSensor();
			
			// A found target is opened once and the pending path cleared; when not found, the path
			// stays queued.
			if (mPrevImagePath != null && !mPrevImagePath.isEmpty()) {
				if (mImageObjectHelper != null) {
					mPrevImagePath = null;
					displayImage(mImageObjectHelper);
				}
			}
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Decodes the file to a Mat off the UI thread and hands it to switchToReview.
	 */
	class ImgLoaderTask extends AsyncTask<String, Integer, Mat> {
		
		@Override
		protected void onPreExecute() {
			disableScreenOrientationSensor();
		}

		@Override
		protected Mat doInBackground(String... params) {
			String path = params[0];
			return ImageObjectHelper.loadImageToMat(path);
		}
		
		@Override
		protected void onCancelled() {
			Log.d(TAG, "onCancelled");
			super.onCancelled();
		}

		@Override
		protected void onPostExecute(Mat result) {
			Log.d(TAG, "onPostExecute");

			switchToReview(result);
		}
		
	}

	/**
	 * Loads all object infos from the camera in the background behind the overlay, then lists with
	 * slot 0 so the slot is picked automatically.
	 */
	class LoadCameraObjectInfosTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			showProgressBar("Downloading image infos from camera", false);
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			mPtpDevice.loadObjectInfos();
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			Log.d(TAG, "LoadCameraObjectInfosTask onPostExecute");
			hideProgressBar();
			loadImagesFromCamera(0);
			super.onPostExecute(result);
		}
	}

	/**
	 * Builds the camera gallery for one card slot, newest first, refreshing the grid as it goes;
	 * when done it opens a pending object id.
	 */
	class LoadCameraInfosTask extends AsyncTask<Integer, Integer, Void> {
		ArrayList<ImageObjectHelper> holder;
		
		@Override
		protected void onPreExecute() {
			Log.d(TAG, "LoadCameraInfoTask onPreExecute");
			disableScreenOrientationSensor();
			
			showProgressBar("Displaying image infos", false);
		
			// The new list is swapped in on the UI thread before the background fills it, so the
			// adapter and the task share holder.
			holder = new ArrayList<ImageObjectHelper>();
			mImagesArray = holder;
			mImageGalleryAdapter.setItems(mImagesArray);
			
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Integer... params) {
			Log.d(TAG, "LoadCameraInfoTask doInBackground");

			if (params[0] != null) {
				int counter = 0;
	
				Object[] storages = mPtpDevice.getPtpStorages().values().toArray();
	
				if (storages.length > 0) {
					for (int i = 0; i < storages.length; i++) {
						PtpStorageInfo storage = (PtpStorageInfo) storages[i];
						if (storage != null) {
							Log.d(TAG, String.format("StorageId: %#08x card: %d", storage.storageId, params[0]));
							
							boolean addIt = true;
							
							// For vendor id 1200, a storage is listed only when bit 0 of its id is
							// set and its upper 16 bits equal the slot: 0x00020001 is listed for
							// slot 2 and skipped for slot 1. Other vendors list every storage.
							if (mPtpDevice.getVendorId() == 1200) {
								if ( !((storage.storageId & 0x00000001) == 1 && (storage.storageId >> 16) == params[0]) ) {
									addIt = false;
								} 
							}
	
							if (addIt) {
								List<PtpObjectInfo> tmpOI = new ArrayList<PtpObjectInfo>(storage.objects.values());
								// Sorted by captureDate, newest first, through
								// PtpObjectHelperComparator.
								Collections.sort(tmpOI, new PtpObjectHelperComparator());
								Iterator<PtpObjectInfo> I = tmpOI.iterator();
								counter = 0;
								for (;I.hasNext();) {
						        	PtpObjectInfo objInfo = I.next();
	
									addObjectFromCamera(holder, objInfo, false);
									
									// counter reaches 11 on every eleventh object, so the grid is
									// notified once per 11 added objects.
									if ((++counter) > 10) { // refresh the gallery periodically
										publishProgress(0);
										counter=0;
									}
								}
							}
						}
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			Log.d(TAG, "onProgressUpdate");
			mImageGalleryAdapter.notifyDataSetChanged();
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			hideProgressBar();

			// A pending object id (set by ObjectAdded or displayDslrImage) opens the matching
			// image once the list is built. displayImage then takes over, and otherwise (also when
			// the id is not listed) rotation is unlocked here.
			if (mPrevImageId != -1) {
				// The id is cleared before opening, so a later listing does not open it again.
				mPrevImageId = -1;
				if (mImageObjectHelper != null) {
					displayImage(mImageObjectHelper);
				} else {
					enableScreenOrientationSensor();
				}
			} else {
				enableScreenOrientationSensor();
			}
		    super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Compares the second object's captureDate with the first's, reversing the natural order so
	 * newer dates come first.
	 */
	private class PtpObjectHelperComparator implements Comparator<PtpObjectInfo> {
		@Override
		public int compare(PtpObjectInfo p1, PtpObjectInfo p2) {
			return p2.captureDate.compareTo(p1.captureDate);
		}
	}

	class HistogramCalculator extends AsyncTask<Mat, Integer, Bitmap> {
		@Override
		protected Bitmap doInBackground(Mat... params) {
			Mat img = params[0];
			Bitmap bmp = null;
			// The mode is checked again because the histogram may have been switched off after the
			// task started.
			if (mHistogramMode > 0 && img != null && mGlImageViewer != null) {
				bmp = ImageObjectHelper.getImageHistogram(img, mHistogramMode);
			}
			
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// A null result leaves the previous histogram bitmap shown.
			if (result != null) {
				mHistogramView.setImageBitmap(result);
			}
		}

	}
	
	/**
	 * Deletes checked camera objects in the background, removing them from the adapter's list,
	 * with the download bar showing how many items were walked.
	 */
	class DeleteSelectedCameraImagesTask extends AsyncTask<ImageGalleryAdapter, Integer, Void> {

		@Override
		protected void onPreExecute() {
			showProgressBar("Deleting selected camera images", true);
			mDownloadProgress.setMax(mImageGalleryAdapter.items().size());
			mDownloadProgress.setProgress(0);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(ImageGalleryAdapter... params) {
			if (params[0] != null) {
				int max = params[0].getCount();
				for (int i = params[0].getCount() - 1; i >= 0; i--) {
					// The loop counts down, so max - i rises from 1 to max: with 5 items, i=4
					// publishes 1 and i=0 publishes 5.
					publishProgress((max - i));
					ImageObjectHelper item = params[0].items().get(i);
					if (item.isChecked) {
						mPtpDevice.deleteObjectCmd(item);
						params[0].items().remove(i);
					}
				}
			}

			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mDownloadProgress.setProgress(values[0]);
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void result) {
			hideProgressBar();
			mImageGalleryAdapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}

	}
	
}
