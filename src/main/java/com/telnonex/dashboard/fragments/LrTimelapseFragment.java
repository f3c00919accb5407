/*
 * Runs a camera control screen for timelapse shooting, with automatic exposure correction driven
 * by histogram averages. onCreateView binds the widgets and attaches listeners that act on the
 * shared mPtpDevice, which holds the correction settings (mostly as enumeration positions) that
 * the update methods print back. initFragment runs on resume and when the active device changes:
 * it seeds unset limits from current camera values, refreshes the views and shows a logo until a
 * downloaded JPG Mat arrives. Property changes go by vendor id to one of two handlers.
 */
package com.telnonex.dashboard.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonex.dashboard.MainActivity;
import com.telnonex.dashboard.R;
import com.telnonex.dashboard.dialogs.ExposureCorrectionDialog;
import com.telnonex.dashboard.dialogs.NikonPropertiesDialog;
import com.telnonex.dashboard.helper.CheckableImageView;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.helper.DslrHelper;
import com.telnonex.dashboard.helper.ExposureIndicatorDisplay;
import com.telnonex.dashboard.helper.LrtRegionSelectView;
import com.telnonex.dashboard.imgzoom.GlImageViewer;
import com.telnonex.dashboard.lib.helper.ImageObjectHelper;
import com.telnonex.dashboard.lib.helper.PtpPropertyListItem;
import com.telnonex.dashboard.lib.ptp.PtpObjectInfo;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;

/**
 * The fields from mEvStep down hold screen state. mHistRegion, mHasJpgImg, mUseRegionForHistogram
 * and mHistogramMode together decide what createRegionHistogram measures and how the histogram is
 * drawn.
 */
public class LrTimelapseFragment extends DslrFragmentBase
{
	private static final String TAG = LrTimelapseFragment.class.getSimpleName();


	private ImageView					mHistogramView;
	private CheckableImageView			mBtnHistogram;
	private CheckableImageView			mBtnImageViewer;
	private CheckBox                    mDisplayNextJpg;
	private ImageView					mLrBattery;
	private CheckableImageView			mBtnExpCorrection;
	private TextView					mTxtLastCapture;
	private TextView					mTxtLastInterval;
	private TextView					mTxtFrameNumber;
	private ExposureIndicatorDisplay	mExposureIndicator;
	private GlImageViewer				mGlImageViewer;
	private FrameLayout					mImageViewLayout;


	private ScrollView		mRightLayout;
	private RelativeLayout	mBottomLayout;

	private RadioGroup		mRadioEvStep;
	private RadioButton		mRadio_1_3;
	private RadioButton		mRadio_1_2;
	private RadioButton		mRadio_2_3;
	private RadioButton		mRadio_1;

	private TextView		mBtnExposureEvStep;
	private TextView		mBtnIsoEvStep;
	private TextView		mTxtShutter;
	private TextView		mTxtIso;
	private Button			mShutterMinus;
	private Button			mShutterPlus;
	private Button			mIsoMinus;
	private Button			mIsoPlus;
	private TextView 		mHcFloatAvg;
	private TextView 		mHcLastAvg;
	private LrtRegionSelectView mLrtRegionSelect;


	private TextView		mHcFrames;
	private TextView		mHcFramesMinus;
	private TextView		mHcFramesPlus;
	private TextView 		mHcReference;
	private Button			mHcReferenceMinus;
	private Button			mHcReferencePlus;
	private TextView 		mHcMinShutter;
	private TextView 		mHcMaxIso;
	private TextView 		mHcDirection;
	private TextView 		mHcAvgPoolSize;
	private CheckBox 		mEcEnableHc;
	private TextView 		mHcNewReference;
	private CheckableImageView mHcAreaSelect;
	private CheckableImageView mHcAreaDelete;
	private GridLayout		mHcAvgLayout;


	private LinearLayout 	mLrStatusLayout;
	private LinearLayout 	mLrStatusFileLayout;
	private LinearLayout	mLrStatusTimelapseLayout;

	private TextView 		mLblStatus;
	private TextView 		mLblFileName;
	private TextView 		mLblNextInterval;
	private TextView 		mLblFrameStatus;
	private ProgressBar		mProgressbar;

	/**
	 * Value of property 53334 as set in onNikonPropertyChanged. 0 shows the lr_radio_1_3 and
	 * lr_radio_2_3 buttons and 1 shows lr_radio_1_2. getEvStepValue also uses it to size a step
	 * for lr_radio_1.
	 */
	private int				mEvStep					= 0;
	/**
	 * Histogram region in Mat pixel coordinates, or null for the whole image. setHistRegion also
	 * pushes it to the device when user input sets it.
	 */
	private RectF			mHistRegion				= null;
	/**
	 * True only while a downloaded JPG is shown. displayDownloadedImage sets it and initFragment
	 * clears it when the logo replaces the image.
	 */
	private boolean			mHasJpgImg				= false;
	/**
	 * Toggled by a long press on the histogram button. It has an effect only when a region is set
	 * and a JPG is shown.
	 */
	private boolean			mUseRegionForHistogram	= false;
	/**
	 * True while the region selection overlay is open, so the back key closes the overlay instead
	 * of leaving the screen.
	 */
	private boolean			mIsHistogramRegionSelect= false;
	/**
	 * Cycles through 1, 2 and 3 in updateHistogram. Modes 1 and 2 are passed to getImageHistogram
	 * to draw, and mode 3 means the histogram view is hidden.
	 */
	private int				mHistogramMode			= 1;
	/**
	 * handleBackKey leaves the screen only while this is true. It starts true and is set true
	 * again when a JPG is displayed.
	 */
	private boolean			mAllowBackButton		= true;

	/**
	 * Prints the device's floating, last and reference averages with two decimals. It runs on
	 * LrtHcAverage events and after settings that change or reset the averages. With no device the
	 * texts keep their old values.
	 */
	private void updateHistAverage()
	{
		if(mPtpDevice != null)
		{
			mHcFloatAvg.setText(String.format("%.2f",mPtpDevice.getLrTimelapseHcAverage()));
			mHcLastAvg.setText(String.format("%.2f",mPtpDevice.getLrTimelapseHcLastAverage()));
			mHcReference.setText(String.format("%.2f",mPtpDevice.getLrTimelapseHcReferenceAverage()));
		}
	}


	private void updateHcFramesDisplay()
	{
		if(mPtpDevice != null)
		{
			// Shows the frame skip count as read back from the device, so the text shows the
			// stored value rather than the one the button computed.
			mHcFrames.setText(String.format("%d", mPtpDevice.getLrTimelapseHcFrameSkip()));
		}
	}

	/**
	 * Turns the stored slowest-shutter position into text by looking it up in the shutter
	 * property's enumeration. -1 means unset and leaves the text as it was. Vendor 1193 formats
	 * the entry through getDslrTxt, and vendor 1200 formats the Long entry through
	 * getNikonShutterSpeed. For example, a stored position of 5 prints the sixth enumeration
	 * entry.
	 */
	private void updateHcShutterMin()
	{
		if(mPtpDevice != null)
		{
			PtpProperty p = null;
			switch(mPtpDevice.getVendorId())
			{
				case 1193:
				{
					p = mPtpDevice.getPtpProperty(53506);
					if(p != null && mPtpDevice.getLrTimelapseHcMinShutter() != -1)
					{
						Vector<?> e = p.getEnumeration();
						if(e != null)
						{
							// The stored value is a position in this enumeration, not a shutter
							// value, so it only makes sense against the same property's list.
							Object o = e.get(mPtpDevice.getLrTimelapseHcMinShutter());
							if(o!=null)
							{
								mHcMinShutter.setText(DslrHelper.getDslrTxt(getResources(),mPtpDevice,p,o));
							}
						}
					}
				}
				break;
				case 1200:
				{
					p = mPtpDevice.getPtpProperty(53504);
					if(p != null)
					{
						if(mPtpDevice.getLrTimelapseHcMinShutter() != -1 )
						{
							long eVal = (Long)p.getEnumeration().get(mPtpDevice.getLrTimelapseHcMinShutter());
							mHcMinShutter.setText(DslrHelper.getNikonShutterSpeed(eVal));
						}
					}
				}
				break;

			}
		}
	}

	/**
	 * The text is reset to "not set" first, so an unset limit or a missing property shows that
	 * text instead of an older ISO.
	 */
	private void updateHcMaxIso()
	{
		if(mPtpDevice != null)
		{
			PtpProperty p = null;
			mHcMaxIso.setText("not set");
			switch(mPtpDevice.getVendorId())
			{
				case 1193:
				{
					p = mPtpDevice.getPtpProperty(53507);
					// -1 (unset) has no entry, as in the vendor 1200 branch
					if(p != null && mPtpDevice.getLrTimelapseHcMaxIso() != -1)
					{
						Vector<?> e = p.getEnumeration();
						if(e != null)
						{
							mHcMaxIso.setText(DslrHelper.getDslrTxt(getResources(),mPtpDevice,p,e.get(mPtpDevice.getLrTimelapseHcMaxIso())));
						}
					}
				}
				break;

				case 1200:
				{
					p = mPtpDevice.getPtpProperty(20495);
					if(p != null && mPtpDevice.getLrTimelapseHcMaxIso() != -1)
					{
						Vector<?> e = p.getEnumeration();
						if(e != null)
						{
							// In this branch the enumeration holds Integer ISO numbers, which are
							// printed as they are.
							Integer i = (Integer)e.get(mPtpDevice.getLrTimelapseHcMaxIso());
							mHcMaxIso.setText(i.toString());
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Maps pool code 0, 1 or 2 to the same labels the pool size dialog builds. Any other code
	 * leaves the text unchanged.
	 */
	private void updateHcPoolSize()
	{
		if(mPtpDevice != null)
		{
			switch(mPtpDevice.getLrtHcFloatAvgSize())
			{
				case 0:
				{
					mHcAvgPoolSize.setText("disable pool");
				}
				break;
				case 1:
				{
					mHcAvgPoolSize.setText("3 averages");
				}
				break;
				case 2:
				{
					mHcAvgPoolSize.setText("5 averages");
				}
				break;
			}
		}
	}

	/**
	 * Direction code 0 is Sunset and 1 is Sunrise, the same values the direction dialog offers.
	 * Other codes leave the text unchanged.
	 */
	private void updateHcDirection()
	{
		if(mPtpDevice != null)
		{
			switch(mPtpDevice.getLrTimelapseHcDirection())
			{
				case 0:
				{
					mHcDirection.setText("Sunset");
				}
				break;
				case 1:
				{
					mHcDirection.setText("Sunrise");
				}
				break;
			}
		}
	}

	/**
	 * Turns the correction on only if the device already has a last average. A last average of
	 * exactly 0 counts as no JPG measured yet.
	 */
	private void enableLrtHc()
	{
		if(mPtpDevice != null)
		{
			// In the warning case the Ok button calls updateEnableHc, which sets the checkbox
			// (already toggled by the click) back to the device's off state.
			if(mPtpDevice.getLrTimelapseHcLastAverage() == 0)
			{
				new AlertDialog.Builder(getActivity())
						.setTitle("Enable automatic histogram correction warning")
						.setMessage("You must first capture a JPG image to have a reference point")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface d,int id)
							{
								d.dismiss();
								updateEnableHc();
							}
						})
						.show();
			}
			else
			{
				// The flag is stored before refreshing, so the checkbox and the averages show the
				// device's new state.
				mPtpDevice.setIsLrTimelapseHc(true);
				updateEnableHc();
				updateHistAverage();
			}
		}
	}

	/**
	 * Inflates the layout, looks up each view and attaches its listeners. Listeners read
	 * mPtpDevice at click time, not when attached, so they act on whatever device is active then.
	 * It ends by adding a GlImageViewer that fills mImageViewLayout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_lrtimelapse,container,false);

		mLrBattery = (ImageView)view.findViewById(R.id.lr_battery);
		mHcFloatAvg = (TextView)view.findViewById(R.id.txt_ec_float_avg);
		mHcLastAvg = (TextView)view.findViewById(R.id.txt_ec_last_avg);
		mHcReference = (TextView)view.findViewById(R.id.txt_ec_reference_avg);
		mHcAvgLayout = (GridLayout)view.findViewById(R.id.lr_hc_average_layout);
		mLrtRegionSelect = (LrtRegionSelectView)view.findViewById(R.id.lrt_region_select);


		mEcEnableHc = (CheckBox)view.findViewById(R.id.chk_ec_enable_hc);
		// When the correction is off, the click compares the current shutter position with the
		// stored slowest-shutter limit and warns before enabling if the shutter already reaches
		// it. When the correction is on, the click turns it off at once.
		mEcEnableHc.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				String WarningMsg = "";
				if(mPtpDevice != null && !mPtpDevice.getIsLrTimelapseHc())
				{
					PtpProperty p = null;
					switch(mPtpDevice.getVendorId())
					{
						case 1193:
						{
							PtpProperty canonTV = mPtpDevice.getPtpProperty(53506);
							if(canonTV!=null && canonTV.getEnumeration() != null)
							{
								// For vendor 1193 a position below the limit counts as past it.
								// For example, with limit 10: current 8 warns "greater", 10 warns
								// "same", and 12 enables without asking. The vendor 1200 branch
								// uses the opposite direction, matching how each property handler
								// moves the limit.
								int index = canonTV.getEnumeration().indexOf(canonTV.getValue());
								if(index == mPtpDevice.getLrTimelapseHcMinShutter())
								{
									WarningMsg = "Slowest shutter speed is same as current shutter speed.\n Do you want to continue?";
								}
								else if(index < mPtpDevice.getLrTimelapseHcMinShutter())
								{
									WarningMsg = "Slowest shutter speed is greater then current shutter speed.\n Do you want to continue?";
								}
							}
						}
						break;
						case 1200:
						{
							p = mPtpDevice.getPtpProperty(53504);
							if(p!=null && p.getEnumeration() != null)
							{
								// Here a position above the limit is past it. For example, with
								// limit 20, current 22 warns and current 18 enables directly.
								int index = p.getEnumeration().indexOf(p.getValue());
								if(index == mPtpDevice.getLrTimelapseHcMinShutter())
								{
									WarningMsg = "Slowest shutter speed is same as current shutter speed.\n Do you want to continue?";
								}
								else if(index > mPtpDevice.getLrTimelapseHcMinShutter())
								{
									WarningMsg = "Slowest shutter speed is greater then current shutter speed.\n Do you want to continue?";
								}

							}
						}
						break;
					}

					// An empty message means the current shutter has room before the limit, or the
					// property or its enumeration was missing, so enabling goes ahead without a
					// dialog.
					if(WarningMsg.isEmpty())
					{
						enableLrtHc();
					}
					else
					{
					new AlertDialog.Builder(getActivity())
							.setTitle("Slowest shutter speed warning")
							.setMessage(WarningMsg)
							.setPositiveButton("Ok", new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which)
								{
									dialog.dismiss();
									enableLrtHc();
								}

							})
							.setNegativeButton("Cancel",new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which)
								{
									dialog.dismiss();
									// Cancel puts the checkbox back to the device's state, which
									// undoes the toggle made by the click.
									updateEnableHc();
								}
							})
						.show();
					}
				}
				else if(mPtpDevice != null)
				{
					// Turning off needs no check. The averages are refreshed because the device
					// state changed.
					mPtpDevice.setIsLrTimelapseHc(false);
					updateEnableHc();
					updateHistAverage();
				}
			}

		});
		mHcNewReference = (TextView)view.findViewById(R.id.hc_correction_new_reference);
		mHcNewReference.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Makes the device's current average the reference. The text isn't refreshed here;
				// it changes on the next updateHistAverage call.
				mPtpDevice.useCurrentAverageAsReference();
			}
		});
		mHcReferenceMinus = (Button)view.findViewById(R.id.hc_btn_reference_minus);
		mHcReferenceMinus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mPtpDevice != null)
				{
					// The two buttons pass fixed values, -10 here and +10 below, and leave the
					// display to the next updateHistAverage.
					mPtpDevice.setLrTimelapseReference(-10.0d);
				}
			}
		});
		mHcReferencePlus = (Button)view.findViewById(R.id.hc_btn_reference_plus);
		mHcReferencePlus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mPtpDevice != null)
				{
					mPtpDevice.setLrTimelapseReference(10.0d);
				}
			}
		});

		mHcAreaSelect = (CheckableImageView)view.findViewById(R.id.lr_hc_avg_area);
		mHcAreaSelect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				selectHistogramRegion();
			}
		});
		mHcAreaDelete = (CheckableImageView)view.findViewById(R.id.lr_hc_avg_area_delete);
		mHcAreaDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing with setPtpDevice true also passes null to the device, so both sides go
				// back to the whole image.
				setHistRegion(null,true);
			}
		});
		mHcFrames = (TextView)view.findViewById(R.id.hc_correction_frames);
		mHcFramesMinus = (TextView)view.findViewById(R.id.hc_correction_frames_minus);
		mHcFramesMinus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mPtpDevice != null)
				{
					// The new value is computed from the device's current value and then read back
					// for display, so the text shows what the device stored.
					mPtpDevice.setLrTimelapseFrameSkip(mPtpDevice.getLrTimelapseHcFrameSkip() - 1);
					updateHcFramesDisplay();
				}
			}
		});

		mHcFramesPlus = (TextView)view.findViewById(R.id.hc_correction_frames_plus);
		mHcFramesPlus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mPtpDevice != null)
				{
					mPtpDevice.setLrTimelapseFrameSkip(mPtpDevice.getLrTimelapseHcFrameSkip() + 1);
					updateHcFramesDisplay();
				}
			}
		});

		mHcMinShutter = (TextView)view.findViewById(R.id.hc_correction_min_shutter);
		mHcMinShutter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mPtpDevice != null)
				{
					switch(mPtpDevice.getVendorId())
					{
						case 1193:
						{
							// Opens a list for property 53506 preselected at the stored limit
							// position. The callback stores the chosen position, not the property
							// value.
							DslrHelper.createDslrDialog(getActivity(),mPtpDevice,53506,0,"Select the longest shutter speed",new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which)
								{
									// Position 0 of the list is never accepted as the
									// slowest-shutter limit.
									if(which > 0)
									{
										mPtpDevice.setLrTimelapseHcMinShutter(which);
										updateHcShutterMin();
									}
								}
							},mPtpDevice.getLrTimelapseHcMinShutter());
						}
						break;
						case 1200:
						{
							DslrHelper.showExposureTimeNikonDialog(getActivity(),mPtpDevice,53504,mPtpDevice.getLrTimelapseHcMinShutter(),new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which)
								{
									PtpProperty p = mPtpDevice.getPtpProperty(53504);
									if(p != null)
									{
										// The chosen position is checked against the enumeration
										// value there. The three negative entries are refused, and
										// only the position is stored.
										long eVal = (Long)p.getEnumeration().get(which);
										if(eVal != -1L && eVal != -2L && eVal != -3L)
										{
											mPtpDevice.setLrTimelapseHcMinShutter(which);
											updateHcShutterMin();
										}
									}
								}
							});

						}
						break;
					}


				}
			}
		});

		mHcMaxIso = (TextView)view.findViewById(R.id.hc_correction_max_iso);
		mHcMaxIso.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mPtpDevice != null)
				{
					switch(mPtpDevice.getVendorId())
					{
						case 1193:
						{
							// The dialog's position goes straight into the max ISO limit, and
							// updateHcMaxIso looks it up again in the same enumeration.
							DslrHelper.createDslrDialog(getActivity(),mPtpDevice,53507,0,"Select the MAX ISO",new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog,int which)
								{
									mPtpDevice.setLrTimelapseHcMaxIso(which);
									updateHcMaxIso();
								}
							},mPtpDevice.getLrTimelapseHcMaxIso());
						}
						break;
						case 1200:
						{
							DslrHelper.showExposureIndexDialog(getActivity(),mPtpDevice,20495,"Select the MAX ISO", new DialogInterface.OnClickListener()
								{
								@Override
								public void onClick(DialogInterface dialog,int which)
								{
									mPtpDevice.setLrTimelapseHcMaxIso(which);
									updateHcMaxIso();
								}
							}, mPtpDevice.getLrTimelapseHcMaxIso());
						}
						break;
					}
				}
			}
		});

		mHcDirection = (TextView)view.findViewById(R.id.hc_correction_direction);
		mHcDirection.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mPtpDevice != null)
				{
					// Builds a two-entry list whose values 0 and 1 are the direction codes that
					// updateHcDirection maps back to text. The dialog preselects the current code.
					ArrayList<PtpPropertyListItem> list = new ArrayList<>();

					for(int i = 0; i <= 1; i++)
					{
						PtpPropertyListItem p = new PtpPropertyListItem();
						p.setImage(-1);
						switch(i)
						{
							case 0:
							{
								p.setTitle("Sunset");
							}
							break;
							case 1:
							{
								p.setTitle("Sunrise");
							}
							break;
						}
						p.setValue(i);
						list.add(p);
					}

					DslrHelper.createDialog(getActivity(),"EV correction direction",list,mPtpDevice.getLrTimelapseHcDirection(),new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							// Since each entry's value equals its list position, the position
							// passed to the callback is the direction code itself.
							mPtpDevice.setLrTimelapseHcDirection(which);
							updateHcDirection();
						}
					},null);
				}
			}
		});
		mHcAvgPoolSize = (TextView)view.findViewById(R.id.hc_average_pool_size);
		mHcAvgPoolSize.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mPtpDevice != null)
				{
					// Builds entries with values 0 to 2, matching the codes updateHcPoolSize
					// prints. The chosen position is stored as the pool size code.
					ArrayList<PtpPropertyListItem> list = new ArrayList<>();

					for(int i = 0; i <= 2; i++)
					{
						PtpPropertyListItem p = new PtpPropertyListItem();
						p.setImage(-1);
						switch(i)
						{
							case 0:
							{
								p.setTitle("disable pool");
							}
							break;
							case 1:
							{
								p.setTitle("3 averages");
							}
							break;
							case 2:
							{
								p.setTitle("5 averages");
							}
							break;
						}
						p.setValue(i);
						list.add(p);
					}

					DslrHelper.createDialog(getActivity(),"Select average pool size",list,mPtpDevice.getLrtHcFloatAvgSize(),new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog,int which)
						{
							mPtpDevice.setLrtHcFloatAvgSize(which);
							updateHcPoolSize();
						}
					},null);
				}
			}
		});


		mImageViewLayout = (FrameLayout)view.findViewById(R.id.lr_image_layout);
		mRightLayout = (ScrollView)view.findViewById(R.id.lr_right_layout);
		mBottomLayout = (RelativeLayout)view.findViewById(R.id.lr_bottom_layout);

		mTxtLastCapture = (TextView)view.findViewById(R.id.lr_txt_last_capture);
		mTxtLastInterval = (TextView)view.findViewById(R.id.lr_txt_last_interval);
		mTxtFrameNumber = (TextView)view.findViewById(R.id.lr_txt_frame_number);
		mExposureIndicator = (ExposureIndicatorDisplay)view.findViewById(R.id.lr_exposure_indicator);
		// A tap on the exposure indicator opens the properties dialog, but only while a device is
		// present.
		mExposureIndicator.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mPtpDevice != null)
				{
					NikonPropertiesDialog dlg = new NikonPropertiesDialog();
					dlg.show(getFragmentManager(),"nikon_properties");
				}
			}
		});
		mLrStatusLayout = (LinearLayout)view.findViewById(R.id.lr_status_layout);
		mLrStatusFileLayout = (LinearLayout)view.findViewById(R.id.lr_status_file_layout);
		mLrStatusTimelapseLayout = (LinearLayout)view.findViewById(R.id.lr_status_timelapse_layout);
		mLblStatus = (TextView)view.findViewById(R.id.lr_lbl_status);
		mLblFileName = (TextView)view.findViewById(R.id.lr_lbl_filename);
		mLblNextInterval = (TextView)view.findViewById(R.id.lr_lbl_capture_in);
		mLblFrameStatus = (TextView)view.findViewById(R.id.lr_lbl_timelpase_count);
		mProgressbar = (ProgressBar)view.findViewById(R.id.lr_progress);
		mBtnHistogram = (CheckableImageView)view.findViewById(R.id.lr_btn_histogram);
		mBtnHistogram.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				updateHistogram();
			}
		});
		// A long press switches between measuring the region and measuring the whole image, and
		// redraws the histogram at once. Returning true keeps the tap listener from also firing.
		mBtnHistogram.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
				mUseRegionForHistogram = !mUseRegionForHistogram;
				mBtnHistogram.setChecked(mUseRegionForHistogram);
				// getMat may still be null before any image is set. createRegionHistogram then
				// does nothing.
				createRegionHistogram(mGlImageViewer.getMat());

				return(true);
			}
		});

		mBtnExpCorrection = (CheckableImageView)view.findViewById(R.id.lr_btn_exp_correction);
		mBtnExpCorrection.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mPtpDevice != null)
				{
					ExposureCorrectionDialog dlg = new ExposureCorrectionDialog();
					dlg.show(getFragmentManager().beginTransaction(),"exp_correction");
				}
			}
		});
		// Tapping the last capture text clears the device's capture statistics and shows the
		// cleared values.
		mTxtLastCapture.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mPtpDevice != null)
				{
					mPtpDevice.clearLrStats();
					updateCaptureStats();
				}
			}
		});
		mHistogramView = (ImageView)view.findViewById(R.id.lr_histogram);
		mHistogramView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				updateHistogram();
			}
		});
		mRadioEvStep = (RadioGroup)view.findViewById(R.id.lr_ev_step);
		// Each radio change sends the new step count from getEvStepValue to the device and
		// refreshes the averages.
		mRadioEvStep.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group,int checkedId)
			{
				if(mPtpDevice != null)
				{
					mPtpDevice.setLrtHcEvStep(getEvStepValue());
					updateHistAverage();
				}
			}
		});
		mRadio_1_3 = (RadioButton)view.findViewById(R.id.lr_radio_1_3);
		mRadio_1_2 = (RadioButton)view.findViewById(R.id.lr_radio_1_2);
		mRadio_2_3 = (RadioButton)view.findViewById(R.id.lr_radio_2_3);
		mRadio_1 = (RadioButton)view.findViewById(R.id.lr_radio_1);
		mBtnExposureEvStep = (TextView)view.findViewById(R.id.lr_btn_exposure_ev_step);
		mBtnExposureEvStep.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the picker for property 53334, the one mBtnExposureEvStep displays. A
				// change comes back through onPtpPropertyChanged.
				createDslrDialog(53334,"",null);

			}

		});
		mBtnIsoEvStep = (TextView)view.findViewById(R.id.lr_btn_iso_ev_step);
		mBtnIsoEvStep.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				createDslrDialog(53333,"",null);
			}
		});


		mBtnImageViewer = (CheckableImageView)view.findViewById(R.id.lr_btn_image_viewer);
		mBtnImageViewer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mMainActivity.switchToScreen(MainActivity.SCREEN_IMAGE_VIEWER);
			}
		});

		mDisplayNextJpg = (CheckBox)view.findViewById(R.id.lr_display_next_jpg);
		mDisplayNextJpg.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
                // A tap asks the device to review the next image. A long press instead flips the
                // always-JPG setting and recolors the text.
                mPtpDevice.lrTimelapseRequestImgReview();
			}
		});
		mDisplayNextJpg.setOnLongClickListener(new View.OnLongClickListener()
		{
			@Override
			public boolean onLongClick(View v)
			{
                mPtpDevice.setLrTimelapseAlwaysJpg(!mPtpDevice.getLrTimelapseAlwaysJpg());
                updateAlwaysJpgCheckbox();

				return(true);
			}
		});

		mTxtShutter = (TextView)view.findViewById(R.id.lr_txt_shutter_speed);
		mTxtShutter.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the shutter picker for the vendor's own shutter property. Other vendor ids
				// do nothing.
				switch(mPtpDevice.getVendorId())
				{
					case 1193:
					{
						createDslrDialog(53506,"", null);
					}
						break;
					case 1200:
					{
						DslrHelper.showExposureTimeNikonDialog(getActivity(),mPtpDevice,53504);
					}
						break;
				}
			}

		});
		mTxtIso = (TextView)view.findViewById(R.id.lr_txt_iso);
		mTxtIso.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch(mPtpDevice.getVendorId())
				{
					case 1193:
					{
						createDslrDialog(53507,"", null);
					}
						break;
					case 1200:
					{
						createDslrDialog(20495,"", null);
					}
						break;
				}
			}
		});
		mShutterMinus = (Button)view.findViewById(R.id.lr_btn_shutter_speed_minus);
		mShutterMinus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The same button passes opposite up/down flags for the two vendors (true for 1193
				// on property 53506, false for 1200 on property 53504), in line with their
				// opposite enumeration directions used elsewhere here.
				switch(mPtpDevice.getVendorId())
				{
					case 1193:
					{
						DslrHelper.UpDownPtpProperty(getActivity(),mPtpDevice,53506,true,getEvStepValue());
					}
						break;
					case 1200:
					{
						DslrHelper.UpDownPtpProperty(getActivity(),mPtpDevice,53504,false,getEvStepValue());
					}
						break;
				}
				// After a manual shutter step the device's running average is reset and the
				// display refreshed.
				mPtpDevice.resetLrtHcAverage();
				updateHistAverage();
			}
		});
		mShutterPlus = (Button)view.findViewById(R.id.lr_btn_shutter_speed_plus);
		mShutterPlus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch(mPtpDevice.getVendorId())
				{
					case 1193:
					{
						DslrHelper.UpDownPtpProperty(getActivity(),mPtpDevice,53506,false,getEvStepValue());
					}
					break;
					case 1200:
					{
						DslrHelper.UpDownPtpProperty(getActivity(),mPtpDevice,53504,true,getEvStepValue());
					}
					break;
				}
				mPtpDevice.resetLrtHcAverage();
				updateHistAverage();
			}
		});
		mIsoMinus = (Button)view.findViewById(R.id.lr_btn_iso_minus);
		mIsoMinus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Both vendors use the same flag for the ISO buttons: false here and true for
				// plus. Each step is sized by getEvStepValue, and the running average is reset
				// afterwards.
				switch(mPtpDevice.getVendorId())
				{
					case 1193:
					{
						DslrHelper.UpDownPtpProperty(getActivity(),mPtpDevice,53507,false,getEvStepValue());
					}
					break;
					case 1200:
					{
						DslrHelper.UpDownPtpProperty(getActivity(),mPtpDevice,20495,false,getEvStepValue());
					}
					break;
				}
				mPtpDevice.resetLrtHcAverage();
			}

		});
		mIsoPlus = (Button)view.findViewById(R.id.lr_btn_iso_plus);
		mIsoPlus.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				switch(mPtpDevice.getVendorId())
				{
					case 1193:
					{
						DslrHelper.UpDownPtpProperty(getActivity(),mPtpDevice,53507,true,getEvStepValue());
					}
					break;
					case 1200:
					{
						DslrHelper.UpDownPtpProperty(getActivity(),mPtpDevice,20495,true,getEvStepValue());
					}
					break;
				}
				mPtpDevice.resetLrtHcAverage();
			}
		});

		// The viewer is created in code and added to mImageViewLayout at full size. initFragment
		// and displayDownloadedImage feed it Mats.
		mGlImageViewer = new GlImageViewer(getActivity());
		ViewGroup.LayoutParams lParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		mImageViewLayout.addView(mGlImageViewer,lParams);
		mGlImageViewer.setEventListener(new GlImageViewer.GlImageViewEventListener()
		{
			// Previous and next gestures have no effect on this screen. Only the fullscreen toggle
			// is handled.
			@Override
			public void onPreviousImage()
			{
			}

			@Override
			public void onNextImage()
			{
			}

			@Override
			public void onFullscreenToggle()
			{
				toggleFullscreen();
			}
		});

		return view;
	}

	// when requested, the region is also passed on to the device
	private void setHistRegion(RectF rectf, boolean setPtpDevice)
	{
		// Stores the region, marks the select button as checked when a region exists, and redraws
		// the histogram for the current Mat.
		mHistRegion = rectf;
		mHcAreaSelect.setChecked(rectf != null);
		createRegionHistogram(mGlImageViewer.getMat());
		// Only callers acting on user input push the region to the device. The device also
		// receives the current Mat with it, to measure again (a JPG only, not the logo).
		if(setPtpDevice)
		{
			mPtpDevice.setLrtHcHistRect(rectf,mHasJpgImg ? mGlImageViewer.getMat() : null);
		}
	}

	/**
	 * Cycles mHistogramMode on each tap while an image is loaded. For example, from 2 the
	 * increment gives 3 and the view is hidden; from 3 it gives 4, which wraps to 1, and the view
	 * reappears with a new histogram.
	 */
	private void updateHistogram()
	{
		if(mGlImageViewer.getMat() != null)
		{
			mHistogramMode++;
			if(mHistogramMode == 4) mHistogramMode = 1;
			if(mHistogramMode < 3)
			{
				mHistogramView.setVisibility(View.VISIBLE);
				createRegionHistogram(mGlImageViewer.getMat());
			}
			else
			{
				mHistogramView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Works only on a downloaded JPG. It opens the selection overlay seeded with the device's
	 * stored region, or with the full image rectangle (0,0,cols-1,rows-1) when none is stored. It
	 * hides the side, bottom, histogram and average panels and resets the viewer.
	 */
	private void selectHistogramRegion()
	{
		if(mHasJpgImg && mGlImageViewer.getMat() != null)
		{
			mLrtRegionSelect.setVisibility(View.VISIBLE);
			RectF select = mPtpDevice.getLrtHcHistRect();
			if(select == null)
			{
				select = new RectF(0,0,mGlImageViewer.getMat().cols() - 1,mGlImageViewer.getMat().rows() - 1);
			}
			mIsHistogramRegionSelect = true;
			mRightLayout.setVisibility(View.GONE);
			mBottomLayout.setVisibility(View.GONE);
			mHistogramView.setVisibility(View.GONE);
			mHcAvgLayout.setVisibility(View.GONE);
			mGlImageViewer.reset();
			mLrtRegionSelect.setImageSize(mGlImageViewer.getMat().cols(),mGlImageViewer.getMat().rows(),select);
			mLrtRegionSelect.toggleSelectionMode(true);
		}
	}

	/**
	 * Closes the overlay and reads back the selected rectangle, then pushes it to the device and
	 * restores the panels that selectHistogramRegion hid.
	 */
	private void endHistogramRegionSelect()
	{
		mIsHistogramRegionSelect = false;
		mLrtRegionSelect.toggleSelectionMode(false);
		RectF rectf = mLrtRegionSelect.getHistogramRegion();
		// A selection equal to the full image rectangle becomes null, so selecting everything is
		// the same as having no region. For example, on a 6000x4000 Mat, (0,0,5999,3999) becomes
		// null.
		if(rectf.left == 0 && rectf.right == mGlImageViewer.getMat().cols() - 1 && rectf.top == 0 && rectf.bottom == mGlImageViewer.getMat().rows() - 1)
		{
			rectf = null;
		}
		setHistRegion(rectf,true);
		mRightLayout.setVisibility(View.VISIBLE);
		mBottomLayout.setVisibility(View.VISIBLE);
		mHcAvgLayout.setVisibility(View.VISIBLE);
		// mode 3 is the hidden histogram
		if(mHistogramMode < 3)
		{
			mHistogramView.setVisibility(View.VISIBLE);
			createRegionHistogram(mGlImageViewer.getMat());
		}
		mLrtRegionSelect.setVisibility(View.GONE);
	}

	/**
	 * Entering fullscreen hides the side, bottom and status layouts. Leaving fullscreen shows the
	 * status layout again only while the device is busy.
	 */
	private void toggleFullscreen()
	{
		mGlImageViewer.setIsFullscreen(!mGlImageViewer.getIsFullscreen());
		mRightLayout.setVisibility(mGlImageViewer.getIsFullscreen() ? View.GONE : View.VISIBLE);
		mBottomLayout.setVisibility(!mGlImageViewer.getIsFullscreen() ? View.VISIBLE : View.GONE);
		if(mGlImageViewer.getIsFullscreen())
		{
			showHideStatusLayout(false);
		}
		else
		{
			if(mPtpDevice.getIsBusy())
			{
				showHideStatusLayout(true);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Each resume rebuilds the screen state from the device through initFragment.
		initFragment();
	}

    @SuppressWarnings("deprecation")
    private void updateAlwaysJpgCheckbox()
    {
        // Green marks always-JPG as on and blue marks it as off.
        mDisplayNextJpg.setTextColor(mPtpDevice.getLrTimelapseAlwaysJpg()?getResources().getColor(R.color.HoloGreenLight):getResources().getColor(R.color.HoloBlueLight));
    }

    private void updateEnableHc()
	{
		// The checkbox always mirrors the device flag. Dialog callbacks use this to undo a toggle
		// the user didn't confirm.
		mEcEnableHc.setChecked(mPtpDevice.getIsLrTimelapseHc());
	}

	/**
	 * Does nothing without a device. Otherwise it refreshes the views from device state, then does
	 * the vendor-specific setup, then the shared steps.
	 */
	private void initFragment()
	{
		if(mPtpDevice != null)
		{
            updateAlwaysJpgCheckbox();
			updateHcFramesDisplay();
			updateHistAverage();
			updateHcPoolSize();
            // Marks the device as being in this mode. handleBackKey clears the flag when leaving
            // the screen.
            mPtpDevice.setIsLrTimelapseMode(true);
			updateEnableHc();
			updateLrtEcStatus(mPtpDevice.getIsLrtEcEnabled());
			PtpProperty p = null;

			switch(mPtpDevice.getVendorId())
			{
				case 1193:
				{
					mBtnExpCorrection.setVisibility(View.GONE);
					initializePtpPropertyView(mTxtShutter,mPtpDevice.getPtpProperty(53506));
					mBtnExposureEvStep.setVisibility(View.GONE);
					onPtpPropertyChanged(mPtpDevice.getPtpProperty(53536));
					p = mPtpDevice.getPtpProperty(53506);
					if(p != null)
					{
						// The slowest-shutter limit is seeded from the current shutter position
						// only while unset (-1), so a limit chosen earlier survives a resume.
						if(mPtpDevice.getLrTimelapseHcMinShutter() == -1)
						{
							Vector<?> e = p.getEnumeration();
							if(e!=null)
							{
								mPtpDevice.setLrTimelapseHcMinShutter(e.indexOf(p.getValue()));
							}
						}
					}

					p = mPtpDevice.getPtpProperty(53507);
					if(p != null)
					{
						if(mPtpDevice.getLrTimelapseHcMaxIso() == -1)
						{
							Vector<?> e = p.getEnumeration();
							if(e!=null)
							{
								// indexOf gives -1 when 112 is not in the enumeration, which
								// leaves the limit unset.
								mPtpDevice.setLrTimelapseHcMaxIso(e.indexOf(Integer.valueOf(112))); // default 112
							}
						}
					}
					// Shown after the default is seeded (showing it raises the max ISO to the
					// current ISO), so the default holds unless the current ISO is past it.
					initializePtpPropertyView(mTxtIso,mPtpDevice.getPtpProperty(53507));

				}
				break;
				case 1200:
					{
					mBtnExpCorrection.setVisibility(View.GONE);
					initializePtpPropertyView(mTxtShutter,mPtpDevice.getPtpProperty(53504));
					initializePtpPropertyView(mTxtIso,mPtpDevice.getPtpProperty(20495));
					// Both EV step views are filled, and the listed properties are replayed
					// through onPtpPropertyChanged so their handlers update the views.
					initializePtpPropertyView(mBtnExposureEvStep,mPtpDevice.getPtpProperty(53334));
					initializePtpPropertyView(mBtnIsoEvStep,mPtpDevice.getPtpProperty(53333));
					onPtpPropertyChanged(mPtpDevice.getPtpProperty(20484));
					onPtpPropertyChanged(mPtpDevice.getPtpProperty(53681));
					p = mPtpDevice.getPtpProperty(53504);
					if(p != null)
					{
						if(p.getEnumeration() != null && mPtpDevice.getLrTimelapseHcMinShutter() == -1)
						{
							mPtpDevice.setLrTimelapseHcMinShutter(p.getEnumeration().indexOf((Long)p.getValue()));
						}
					}
					// The max ISO default is applied only while unset. setNikonDefaultIso also
					// runs again on EV step changes.
					if(mPtpDevice.getLrTimelapseHcMaxIso() == -1)
					{
						setNikonDefaultIso();
					}
				}
				break;

			}
				// Property 20481 is replayed for either vendor. Both handlers show it in
				// mLrBattery.
				onPtpPropertyChanged(mPtpDevice.getPtpProperty(20481));

				updateHcShutterMin();
				updateHcDirection();
				updateHcMaxIso();
				mGlImageViewer.onResume();
				updateRadioButtons();
				// With setPtpDevice false the region is only restored locally from the device's
				// stored rectangle and not sent back.
				setHistRegion(mPtpDevice.getLrtHcHistRect(),false);

				// The logo is shown until a JPG arrives. mHasJpgImg is false with it (also after an
				// earlier JPG), so region selection and the region histogram are refused on the logo.
				Bitmap bMap = BitmapFactory.decodeResource(getResources(), R.drawable.lrtimelapselogo);
				// bitmapToMat copies the pixels into the Mat, so the Bitmap can be recycled once
				// the Mat has them.
				Mat mat = new Mat();
				Utils.bitmapToMat(bMap, mat);
				Imgproc.cvtColor(mat, mat, Imgproc.COLOR_BGR2RGB);
				mGlImageViewer.setImage(mat);
				mHasJpgImg = false;
				bMap.recycle();
				updateCaptureStats();
				// While the device is busy, the status and timelapse lines are shown at once
				// rather than waiting for the next event.
				if(mPtpDevice.getIsBusy())
				{
					updateTimelapseStatus("");
					showHideStatusLayout(true);
					showHideTimelapseStatus(true);
				}
				mExposureIndicator.invalidate();
				// Lets the sensor choose the screen orientation while this screen is active.
				mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
	}

	/**
	 * Sets the max ISO limit to the position of 3200. It runs on every EV step change as well as
	 * when the limit is unset, so an earlier choice is replaced. If 3200 isn't listed, the limit
	 * becomes -1.
	 */
	private void setNikonDefaultIso()
	{
		PtpProperty p = mPtpDevice.getPtpProperty(20495);
		if(p != null)
		{
			if(p.getEnumeration() != null)
			{
				mPtpDevice.setLrTimelapseHcMaxIso(p.getEnumeration().indexOf(3200)); // default 3200
			}
		}
	}

	/**
	 * lr_radio_1 is never hidden. mEvStep 2 hides the other three buttons and checks lr_radio_1,
	 * while a value outside 0 to 2 changes the visibility but checks nothing.
	 */
	private void updateRadioButtons()
	{
		mRadio_1_2.setVisibility(mEvStep == 1 ? View.VISIBLE : View.GONE);
		mRadio_1_3.setVisibility(mEvStep == 0 ? View.VISIBLE : View.GONE);
		mRadio_2_3.setVisibility(mEvStep == 0 ? View.VISIBLE : View.GONE);
		switch(mEvStep)
		{
			case 0:
				mRadioEvStep.check(R.id.lr_radio_1_3);
				break;
			case 1:
				mRadioEvStep.check(R.id.lr_radio_1_2);
				break;
			case 2:
				mRadioEvStep.check(R.id.lr_radio_1);
				break;
		}
	}

	// number of camera EV steps for the selected radio button
	private int getEvStepValue()
	{
		// 1 is also the result when no button is checked. For example, with mEvStep 0, lr_radio_1
		// gives 3, lr_radio_2_3 gives 2 and lr_radio_1_3 gives 1. With mEvStep 1, lr_radio_1 gives
		// 2.
		int result = 1;
		switch(mRadioEvStep.getCheckedRadioButtonId())
		{
			case R.id.lr_radio_1:
			{
				switch(mEvStep)
				{
					case 0:
					{
						result = 3;
					}
					break;
					case 1:
					{
						result = 2;
					}
					break;
					case 2:
					{
						result = 1;
					}
					break;
				}
			}
			break;
			case R.id.lr_radio_1_2:
			{
				result = 1;
			}
			break;
			case R.id.lr_radio_1_3:
			{
				result = 1;
			}
			break;
			case R.id.lr_radio_2_3:
			{
				result = 2;
			}
			break;
		}
		return result;
	}

	/**
	 * The histogram is redrawn after a configuration change, but only when the viewer holds an
	 * image.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		if(mGlImageViewer.getMat() != null)
		{
			createRegionHistogram(mGlImageViewer.getMat());
		}
	}

	@Override
	protected void onPtpServiceEvent(PtpServiceEvent event,Object data)
	{
		switch(event)
		{
			case ActivePtpDeviceChanged:
			{
				// A new active device means every setting and view must be read again.
				initFragment();
			}
			break;
			default:;
		}
	}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent event,Object data)
	{
		switch(event)
		{
			// The status line is rebuilt with an empty time until the next timer event provides
			// one.
			case BusyChanged:
			{
				updateTimelapseStatus("");
			}
			break;
			case CaptureStart:
			{
				mLblStatus.setText("Capture start");
			}
			break;
			case ObjectAdded:
			{
				PtpObjectInfo obj = (PtpObjectInfo)data;
				// The toast is skipped only while the device is busy and not fullscreen, when the
				// status layout already shows the file name.
				if(!mPtpDevice.getIsBusy() || (mPtpDevice.getIsBusy() && mGlImageViewer.getIsFullscreen()))
				{ // only show when device not busy or when in fullscreen
					Toast.makeText(getActivity(),String.format("Image file added: %s size: %d",obj.filename,obj.objectCompressedSize),Toast.LENGTH_SHORT).show();
				}
				mLblStatus.setText("File info");
				mLblFileName.setText(obj.filename);
				mProgressbar.setProgress(0);
				// The progress bar's maximum is the object's compressed size, so updateProgress
				// offsets count in the same unit.
				mProgressbar.setMax(obj.objectCompressedSize);
				displayImage(obj);
			}
			break;
			case TimelapseTimerEvent:
			{
				long time = (Long)data;
				// a duration, so minutes:seconds:milliseconds of it, with no time zone
				String str = String.format("%02d:%02d:%03d",time / 60000 % 60,time / 1000 % 60,time % 1000);
				// For example, 125678 ms gives 02:05:678. Whole hours drop out through the % 60.
				updateTimelapseStatus(str);
			}
			break;
			case LrtEcStatusChanged:
			{
				// The event data is the new enabled state, shown on the correction button.
				updateLrtEcStatus((Boolean)data);
			}
			break;
			case LrtHcAverage:
			{
				updateHistAverage();
			}
			break;
			case LrtJpgMat:
			{
				// A downloaded JPG arrives as a Mat and replaces the current image.
				displayDownloadedImage((Mat)data);
			}
			break;
			default:;
		}
	}

	private void updateLrtEcStatus(final boolean value)
	{
		mBtnExpCorrection.setChecked(value);
	}


	/**
	 * Visibility changes are posted through runOnUiThread so callers need not be on the UI thread.
	 * On the UI thread it runs at once.
	 */
	private void showHideStatusLayout(final boolean show)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mLrStatusLayout.setVisibility(show ? View.VISIBLE : View.GONE);
				mLrStatusFileLayout.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}

	private void showHideTimelapseStatus(final boolean show)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mLrStatusTimelapseLayout.setVisibility(show ? View.VISIBLE : View.GONE);
			}
		});
	}
	/**
	 * Only a non-null object is handled. A RAW file refreshes the capture stats here, while any
	 * other file only changes the status text.
	 */
	private void displayImage(PtpObjectInfo obj)
	{
		if(obj != null)
		{
			boolean isRaw = ImageObjectHelper.isRawImage(obj.filename);
			if(!isRaw)
			{
				mLblStatus.setText("Download and Display JPG file");
			}
			else
			{ // if raw update stats here
				updateCaptureStats();
			}
		}
	}

	/**
	 * The interval is in milliseconds and shown in whole seconds, for example 5000 as 5. str is
	 * the remaining time formatted by the timer event, or empty.
	 */
	private void updateTimelapseStatus(String str)
	{
		if(mPtpDevice != null)
		{
			// Timelapse image 1 of 1 interval 5 s next capture in:", "00:02:123
			mLblFrameStatus.setText(String.format("Timelapse image %d of %d interval %d s next capture in: %s",mPtpDevice.getTimelapseCurrentFrame(),mPtpDevice.getTimelapseFrameCount(),mPtpDevice.getTimelapseInterval() / 1000L,str));
		}
	}

	private void updateCaptureStats()
	{
		if(mPtpDevice != null)
		{
			// The last capture time is formatted in the default time zone down to milliseconds.
			// The interval is truncated to seconds, so 4999 ms shows as 4 s.
			mTxtLastCapture.setText(String.format("Last capture:\n %s",new SimpleDateFormat("HH:mm:ss:SSS").format(new Date(mPtpDevice.getLrLastCaptureTime()))));
			mTxtLastInterval.setText(String.format("Last interval:\n %d s",(mPtpDevice.getLrLastInterval() / 1000L)));
			mTxtFrameNumber.setText(String.format("Frame:\n %d",mPtpDevice.getLrFrameNumber()));
		}
	}

	/**
	 * Posts the offset to the progress bar on the UI thread. Its maximum was set to the compressed
	 * size on ObjectAdded.
	 */
	private void updateProgress(final int offset)
	{
		getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				mProgressbar.setProgress(offset);
			}
		});
	}

	/**
	 * Builds the histogram bitmap on a new thread in the current mode, then sets it on the UI
	 * thread. Each call starts its own thread, so when calls overlap the last one to finish
	 * decides the picture.
	 */
	private void createHistogram(final Mat mat)
	{
		if(mat != null)
		{
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					final Bitmap bmp = ImageObjectHelper.getImageHistogram(mat,mHistogramMode);
					if(bmp != null)
					{
						getActivity().runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mHistogramView.setImageBitmap(bmp);
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * A null Mat changes nothing. Otherwise the JPG flag is set before the histogram so that the
	 * region can apply to this image.
	 */
	private void displayDownloadedImage(Mat mat)
	{
		if(mat != null)
		{
			mHasJpgImg = true;
			mAllowBackButton = true;
			if(mat != null)
			{
				mGlImageViewer.setImage(mat);
				createRegionHistogram(mat);
			}
		}
	}

	// update the histogram using region if enabled
	private void createRegionHistogram(final Mat mat)
	{
		if(mat != null)
		{
			// the region is in JPG pixels, so not for the logo
			if(mHistRegion != null && mHasJpgImg)
			{
				// With a region set but mUseRegionForHistogram off, the whole image is measured.
				if(mUseRegionForHistogram)
				{
					// Corners are truncated to int and the Rect takes width r-l and height b-t.
					// For example, (100.7,50,600,450) gives Rect(100,50,500,400). The sub-Mat
					// shares the JPG's pixels.
					int l = (int)mHistRegion.left;
					int t = (int)mHistRegion.top;
					int r = (int)mHistRegion.right;
					int b = (int)mHistRegion.bottom;
					Log.d(TAG,String.format("l: %d  t: %d  r: %d  b: %d  mw: %d  mh: %d",l,t,r,b,mat.cols(),mat.rows()));
					Mat region = new Mat(mat,new Rect(l,t,r - l,b - t));
                    createHistogram(region);
				}
				else
				{
                    createHistogram(mat);
				}
			}
			else
			{
                createHistogram(mat);
			}
		}
	}

    /**
     * Handles vendor 1200 properties: it updates the matching view and keeps the stored limits and
     * EV step pair in step with the camera.
     */
    private void onNikonPropertyChanged(PtpProperty property)
    {
        if(property != null)
        {
            switch(property.getPropertyCode())
            {
                case 53504:
                {
                    Long value = (Long)property.getValue();
                    mTxtShutter.setText(DslrHelper.getNikonShutterSpeed(value));
					// When the camera's shutter position moves above the stored limit, the limit
					// follows it. For example, with limit 20 and current 22, the limit becomes 22.
					int shutterIndex =property.getEnumeration().indexOf(property.getValue());
					if( shutterIndex > mPtpDevice.getLrTimelapseHcMinShutter())
					{
						mPtpDevice.setLrTimelapseHcMinShutter(shutterIndex);
						updateHcShutterMin();
					}
				}
                break;
                case 20495:
                {
                    Integer iso = (Integer)property.getValue();
                    mTxtIso.setText(iso.toString());
					// The max ISO limit is raised to the current ISO position when the camera goes
					// past it, and never lowered here.
					int isoIndex =property.getEnumeration().indexOf(property.getValue());
					if(isoIndex > mPtpDevice.getLrTimelapseHcMaxIso())
					{
						mPtpDevice.setLrTimelapseHcMaxIso(isoIndex);
						updateHcMaxIso();
					}
                }
                break;
			    case 53334:
                {
                    // Property 53333 is written only when it differs, and the 53333 case below
                    // checks the same way, so the two cases keep both properties equal without
                    // writing back and forth.
                    mEvStep = (Integer)property.getValue();
                    PtpProperty ep = mPtpDevice.getPtpProperty(53333);
                    if(ep != null)
                    {
                        int ev = (Integer)ep.getValue();
                        if(ev != mEvStep)
                        {
                            mPtpDevice.setDevicePropValue(53333,mEvStep,true);
                        }
                    }
                    updateRadioButtons();
                    setDslrTxt(mBtnExposureEvStep,property);
                    // An EV step change resets the max ISO to the 3200 position and sends the new
                    // step count to the device.
                    setNikonDefaultIso();
					updateHcMaxIso();
					mPtpDevice.setLrtHcEvStep(getEvStepValue());
                }
                break;
                case 53333:
                {
                    setDslrTxt(mBtnIsoEvStep,property);
                    int ev = (Integer)property.getValue();
                    PtpProperty ep = mPtpDevice.getPtpProperty(53334);
                    if(ep != null)
                    {
                        if(((Integer)ep.getValue()).intValue() != ev)
                        {
                            mPtpDevice.setDevicePropValue(53334,ev,true);
                        }
                    }
                    setNikonDefaultIso();
					updateHcMaxIso();
                }
                break;
                case 53513:
                {
                    Integer flexibleProgram = (Integer)property.getValue();
                    // The value is divided by 6 before display. For example, 9 gives 1.5.
                    mExposureIndicator.processValue(flexibleProgram.intValue() / 6.0f);
                }
                break;
                case 53681:
                {
                    Integer eval = (Integer)property.getValue();
                    mExposureIndicator.processValue(eval.intValue() / 6.0f);
                }
                break;
                case 20481:
                {
                    setDslrImg(mLrBattery,property);
                }
                break;
                case 20484:
				{
					Integer i = (Integer)property.getValue();
					// Values above 4 check the display-next-JPG box and all others uncheck it.
					if(i > 4)
					{
						mDisplayNextJpg.setChecked(true);
					}
					else
					{
						mDisplayNextJpg.setChecked(false);
					}
				}
				break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles vendor 1193 properties. Here the shutter limit follows when the current position
     * falls below it, the opposite direction to the vendor 1200 handler, while ISO follows upward.
     */
    private void onCanonPropertyChanged(PtpProperty property)
    {
        if(property != null)
        {
            switch(property.getPropertyCode())
            {
                case 53506:
				{
					setDslrTxt(mTxtShutter,property);
					int shutterIndex =property.getEnumeration().indexOf(property.getValue());
					if( shutterIndex < mPtpDevice.getLrTimelapseHcMinShutter())
					{
						mPtpDevice.setLrTimelapseHcMinShutter(shutterIndex);
						updateHcShutterMin();
					}
				}
				break;
                case 53507:
				{
					setDslrTxt(mTxtIso,property);
					int isoIndex =property.getEnumeration().indexOf(property.getValue());
					if(isoIndex > mPtpDevice.getLrTimelapseHcMaxIso())
					{
						mPtpDevice.setLrTimelapseHcMaxIso(isoIndex);
						updateHcMaxIso();
					}
				}
				break;
                case 20481:
				{
					setDslrImg(mLrBattery,property);
				}
				break;
                case 53536:
				{
					if(property.getValue() != null)
					{
                        int iFormat = ((Integer)property.getValue()).intValue();

						// check if anything is set in the upper 2 bytes
						mDisplayNextJpg.setChecked((iFormat & 0xffff0000) != 0);
					}
				}
				break;

                default:
                    break;
            }
        }
    }

	/**
	 * Ignores properties when no device is present. Vendor ids other than 1193 and 1200 are
	 * dropped.
	 */
	@Override
	protected void onPtpPropertyChanged(PtpProperty property)
	{
        if(mPtpDevice != null && property != null)
        {
            switch(mPtpDevice.getVendorId())
            {
                case 1193:
                    onCanonPropertyChanged(property);
                    break;
                case 1200:
                    onNikonPropertyChanged(property);
                    break;
            }
        }
	}

	/**
	 * The back key closes fullscreen first, then region selection, and leaves the screen only
	 * after that. Only when leaving is the result taken from the base class; otherwise the key
	 * counts as handled.
	 */
	@Override
	public boolean handleBackKey()
	{
		boolean result = true;
		if (mGlImageViewer.getIsFullscreen())
		{
			toggleFullscreen();
		}
		else if (mIsHistogramRegionSelect)
		{
			endHistogramRegionSelect();
		}
		else if(mAllowBackButton)
		{
			mPtpDevice.setIsLrTimelapseMode(false);
			result = super.handleBackKey();
		}
		return(result);
	}

	/**
	 * This screen handles no key presses, so returning false leaves them for other handlers.
	 */
	@Override
	public boolean handleKeyUpEvent(int keyCode,KeyEvent event)
	{
		return(false);
	}

	@Override
	public boolean handleKeyDownEvent(int keyCode,KeyEvent event)
	{
		return(false);
	}

	@Override
	public boolean handleKeyLongPressEvent(int keyCode,KeyEvent event)
	{
		return(false);
	}
}
