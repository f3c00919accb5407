package com.telnonex.dashboard.lib.ptp.device;

/**
 * Kinds of device events sent to the screens; the comment names the data that comes with one.
 */
public enum PtpDeviceEvent {
	AfDriveStart,
	AfDriveEnd,
	AudioShootingStatusChanged, // Boolean
	BrightLiveViewStart,
	BrightLiveViewEnd,
	BulbModeStart,
	BulbModeEnd,
	BulbTimer, // Long ms since the bulb exposure began
	BusyBegin,
	BusyEnd,
	BusyChanged,
	CameraModeChanged,
	CanonEvDisplay, // Float EV
	CaptureInitiated,
	CaptureStart,
	CaptureComplete,
	CaptureCompleteInSdram,
	CustomBracketingStatusChanged,
	GetObjectFromCamera, // ImageObjectHelper
	GetObjectFromCameraProgress, // ImageObjectHelper
	GetObjectFromCameraFinished, // ImageObjectHelper
	GetObjectFromSdramInfo, // ImageObjectHelper
	GetObjectFromSdramThumb, // ImageObjectHelper
	GetObjectFromSdramProgress, // Integer bytes
	GetObjectFromSdramFinished, // ImageObjectHelper
	LiveviewProhibition, // Long
	LiveviewStart,
	LiveviewStop,
	LrtEcStatusChanged, // Boolean
	LrtHcAverage,
	LrtJpgMat, // org.opencv.core.Mat
	MovieRecordingStart,
	MovieRecordingEnd,
	ObjectAdded, // PtpObjectInfo
	ObjectAddedInSdram,
	RecordingDestinationChanged,
	SdCardInfoUpdated,
	SdCardInserted, // Integer slot
	SdCardRemoved, // Integer slot
	ShowHideEvDisplay, // Boolean
	TimelapseStarted,
	TimelapseResumed,
	TimelapsePaused, // Long ms to the next frame
	TimelapseStoped, // Long ms
	TimelapseTimerEvent, // Long ms to the next frame
}
