/*
 * Drives a Canon camera over PTP as a vendor subclass of PtpDeviceBase. It covers session setup
 * and teardown, event polling, shutter and bulb control, live view, movie recording, focus,
 * property writes, camera profiles and timelapse exposure ramping. Event replies are parsed by
 * processCanonEvent. That method fills the shared mPtpProperties cache and sets or clears the
 * capture and bulb flags (mIsInCapture, mIsInBulbMode) that the capture methods test before
 * pressing or releasing the shutter. executeVendorDeviceInitialization must run before anything
 * reads cached properties, because its first event poll is what fills the cache. All camera writes
 * go through setDevicePropValue, which encodes the value by the cached property's data type.
 */
package com.telnonex.dashboard.lib.ptp.device;

import android.util.Log;

import com.telnonex.dashboard.lib.helper.CustomBracketingHelper;
import com.telnonex.dashboard.lib.helper.DslrProperty;
import com.telnonex.dashboard.lib.helper.ImageObjectHelper;
import com.telnonex.dashboard.lib.helper.ThreadBase;
import com.telnonex.dashboard.lib.ptp.PtpBuffer;
import com.telnonex.dashboard.lib.ptp.PtpObjectInfo;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.command.PtpCommand;
import com.telnonex.dashboard.lib.ptp.command.PtpPartialObjectProcessor;
import com.telnonex.dashboard.lib.ptp.communicator.PtpCommunicatorBase;
import com.telnonex.dashboard.lib.service.PtpService;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

public class PtpDeviceCanon extends PtpDeviceBase {
	private static final String TAG = PtpDeviceCanon.class.getSimpleName();

	// nominal f-numbers by third stops from f/1 (codes 0x08, 0x0b, 0x0d, 0x10 ...) and by half stops (0x0c, 0x14 ...)
	private static final double[] APERTURE_THIRDS = {1.0, 1.1, 1.2, 1.4, 1.6, 1.8, 2.0, 2.2, 2.5, 2.8, 3.2, 3.5, 4.0, 4.5, 5.0,
			5.6, 6.3, 7.1, 8.0, 9.0, 10, 11, 13, 14, 16, 18, 20, 22, 25, 29, 32, 36, 40, 45, 51, 57, 64, 72, 80, 91};
	/**
	 * Indexed by whole stops above f/1: entry n is the half stop after whole stop n. For example,
	 * code 0x14 gives eighths 12, index 1 and F1.8.
	 */
	private static final double[] APERTURE_HALVES = {1.2, 1.8, 2.5, 3.5, 4.5, 6.7, 9.5, 13, 19, 27, 38, 54, 76};

	/**
	 * Filled from the first U32 array of the 0x9108 reply during initialization; stays null if
	 * that command fails.
	 */
	private int[] mEventsSupported;
	/**
	 * Filled from the second U32 array of the same 0x9108 reply, read right after
	 * mEventsSupported.
	 */
	private int[] mPropertiesSupported;
	@SuppressWarnings("unused")
	private int[] mUnknown;

	// the settings a profile keeps: aperture, shutter speed, ISO, exposure compensation, white
	// balance, metering, AF mode, image format, drive mode and picture style
	private final int[] mProfileProperties = {0xd101, 0xd102, 0xd103, 0xd104, 0xd109, 0xd107, 0xd108, 0xd120, 0xd106, 0xd110};

	public PtpDeviceCanon(PtpService service, PtpCommunicatorBase communicator) {
		super(service, communicator);
	}


	/**
	 * Sends 0x9127 with one property code; the reply is neither checked nor read, so failures pass
	 * silently.
	 */
	private void requestDeviceProp(int prop) {
		newPtpCommand(0x9127)
				.addParam(prop)
				.execute();
	}

	@Override
	protected void internalStop() {
		// Teardown replies are ignored, so each step is sent even if an earlier one failed. The
		// event mode goes back to 0 and 0x9114 gets 0, where initialization sent 1 to both.
		newPtpCommand(0x911b).execute();
		newPtpCommand(0x911c).execute();
		canonSetEventModeCommand(0)
			.execute();
		newPtpCommand(0x9114)
			.addParam(0)
			.execute();
	}

	@Override
	protected void executeVendorPreDeviceInitialization() {

	}


	@Override
	protected void executeVendorDeviceInitialization() {

		// remote mode on
		PtpCommand cmd = newPtpCommand(0x9114)
				.addParam(1)
				.execute();
		// Each step runs only if the one before it returned OK. On a failure, cmd still holds the
		// failing command, so its response code is the one logged.
		if (cmd.getIsExecuteSuccess() && cmd.isResponseOk()) {
			cmd = canonSetEventModeCommand(1).execute();
			if (cmd.getIsExecuteSuccess() && cmd.isResponseOk()) {
				cmd = newPtpCommand(0x9116).execute();
				if (cmd.getIsExecuteSuccess() && cmd.isResponseOk()) {
					// This first poll fills mPtpProperties, which the live view check and the
					// later property requests rely on.
					processCanonEvent(cmd.incomingData());
				} else {
					Log.d(TAG, String.format("error %#x", cmd.getResponseCode()));
				}
			} else {
				Log.d(TAG, String.format("error %#x", cmd.getResponseCode()));
			}

		} else {
			Log.d(TAG, String.format("error %#x", cmd.getResponseCode()));
		}

		// The replies of 0x913d and 0x913f are only logged; a failure here does not stop
		// initialization.
		cmd = newPtpCommand(0x913d)
				.addParam(0xfff)
				.execute();
		if (cmd.getIsExecuteSuccess() && cmd.hasResponse()) {
			Log.d(TAG, String.format("CMD 0x913d response %#x", cmd.getResponseCode()));
		}

		cmd = newPtpCommand(0x913f)
				.addParam(0x1000000)
				.addParam(0x110)
				.addParam(0x21201020)
				.execute();
		if (cmd.getIsExecuteSuccess() && cmd.hasResponse()) {
			Log.d(TAG, String.format("CMD 0x913f response %#x", cmd.getResponseCode()));
		}

		cmd = newPtpCommand(0x9108)
				.execute();
		if (cmd.getIsExecuteSuccess() && cmd.isResponseOk()) {
			// The 0x9108 reply holds a signed length followed by three U32 arrays, which must be
			// read in this order.
			PtpBuffer temp = cmd.incomingData();
			temp.parse();
			Log.d(TAG, "Length: " + String.format("%d", temp.nextS32()));
			mEventsSupported = temp.nextU32Array();
			mPropertiesSupported = temp.nextU32Array();
			mUnknown = temp.nextU32Array();
		}


		// This runs after the first event poll, so a live view property reported by that poll can
		// be seen here. Any nonzero value means enabled, as in the event path.
		PtpProperty p = getPtpProperty(0xd1b0);
		if (p != null) {
			mIsLiveViewSupported = true;
			// The property value is assumed to be an Integer; any other type throws
			// ClassCastException here.
			mIsLiveViewEnabled = (Integer) (p.getValue()) != 0;
		}

		// Movie recording is flagged as supported without asking the camera.
		mIsMovieRecordingSupported = true;


		processLoadedProperty(getDevicePropDescCommand(0xd100).execute());
		requestDeviceProp(0xd1d0);
		requestDeviceProp(0xd1d1);
		requestDeviceProp(0xd115);

		// Only the response code is logged, and at error level even when it is OK.
		cmd = newPtpCommand(0xa1e8).
				execute();
		if (cmd.getIsExecuteSuccess()) {
			Log.e(TAG, String.format("0xa1e8 response: %#04x", cmd.getResponseCode()));
		}

	}


	/**
	 * The buffer holds back-to-back records, each starting with a U32 size that counts the whole
	 * record, then a U32 type. Every branch ends by jumping to the record start plus size, so
	 * payload bytes a branch does not read are skipped. A null buffer is ignored.
	 */
	private void processCanonEvent(PtpBuffer event) {
		if (event != null) {
			event.parse();
			PtpProperty property = null;
			int offset, size, command;
			// The loop goes on while unread bytes remain; a record's size decides where the next
			// one starts.
			while (event.offset() < event.length()) {
				offset = event.offset();

				size = event.nextU32();

				command = event.nextU32();
				switch (command) {
					// Type 0 reads no payload; only its 8 header bytes are consumed and the loop
					// continues with whatever follows.
					case 0:
						// event terminator
						break;
					// A property value record: the property is created on first sight and stored
					// in the cache, otherwise it is updated in place (last argument true). The
					// payload handed over is size minus 12 bytes for the size, type and code
					// fields.
					case 0xc189:
						int propertyCode = event.nextU32();
						property = mPtpProperties.get(propertyCode);
						if (property == null) {
							property = new PtpProperty(this);
							property.createCanonProperty(propertyCode,
									size - 12, // size, type, id
									event,
									false);
							mPtpProperties.put(propertyCode, property);
						} else {
							property.createCanonProperty(propertyCode,
									size - 12, // size, type, id
									event,
									true);
						}
						// Resets to the record end here, before the live view handling, so the
						// listeners and setDevicePropValue below do not disturb parsing of the
						// next record.
						event.setOffset(offset + size);
						sendPtpPropertyChanged(property);
						switch (propertyCode) {
							case 0xd1b0:

								// Any nonzero live view value counts as enabled. A value of 1 is
								// answered by writing 2 and opening the live view display, the
								// same value vendorStartLiveView writes.
								mIsLiveViewSupported = true;
								int lv = (Integer) property.getValue();
								mIsLiveViewEnabled = lv != 0;
								if (lv == 1) {
									setDevicePropValue(0xd1b0, 2, true);
									sendPtpDeviceEvent(PtpDeviceEvent.LiveviewStart);
								}
								break;
						}

						sendPtpPropertyChanged(property);
						break;
					// An enumeration record carries the property code, a kind field and an entry
					// count. Only kind 3 for an already cached property updates its allowed
					// values, from the size minus 20 bytes left after five U32 header fields.
					case 0xc18a:
						propertyCode = event.nextU32();
						int propValue = event.nextU32();
						int enumSize = event.nextU32();
						property = mPtpProperties.get(propertyCode);
						if (property != null) {
							if (propValue == 3) {
								property.canonUpdateEnum(size - 20, propValue, enumSize, event);
							}
						}
						event.setOffset(offset + size);
						break;
					case 0xc18b:
						Log.i(TAG, String.format("Event CameraStatusChanged: %#04x  size: %d", command, size));
						int eventVal = event.nextU32();
						Log.i(TAG, String.format("Status fields: %#04x", eventVal));
						// Status 1 marks a capture starting and status 0 marks it ending; other
						// values are only logged.
						switch (eventVal) {
							case 0:
								// Queued busy tasks run first, then bulb mode ends (busy flag 2 is
								// removed and BulbModeEnd is sent), the capture flag is cleared,
								// busy flag 1 is removed and captureComplete is called.
								executeBusyTasks();

								if (mIsInBulbMode) {
									removeBusyStatus(2);
									mIsInBulbMode = false;
									sendPtpDeviceEvent(PtpDeviceEvent.BulbModeEnd);
								}

								if (mIsInCapture) {
									mIsInCapture = false;
								}

								removeBusyStatus(1);
								captureComplete();
								break;
							case 1:
								// The start time is recorded, busy flag 1 is set, and bulb mode
								// begins only when the current shutter speed code is the bulb
								// value 0x0c.
								mCaptureStart = System.currentTimeMillis();
								mIsInCapture = true;
								addBusyStatus(1);
								if (vendorGetIsBulbCapture()) {
									addBusyStatus(2);
									mIsInBulbMode = true;
									sendPtpDeviceEvent(PtpDeviceEvent.BulbModeStart);
								}
								break;
							default:
								break;
						}
						event.setOffset(offset + size);
						break;
					case 0xc194:
						event.setOffset(offset + size);
						break;
					case 0xc181:
						// The object id is the only field used; its full info is fetched from the
						// camera before imageObjectAdded is told.
						int objId = event.nextU32();
						PtpObjectInfo oi = getObjectInfo(objId);

						imageObjectAdded(oi);

						event.setOffset(offset + size);
						break;
					case 0xc182:
						Log.d(TAG, "Object removed");
						// Dumps the payload only, that is the size minus the 8 header bytes.
						event.dumpPtpData(TAG, size - 4 - 4);

						event.setOffset(offset + size);
						break;
					case 0xc186:
						// The transfer reads the payload itself; the jump to the record end
						// afterwards skips whatever it left unread.
						canonRequestObjectTransfer(event, size);
						event.setOffset(offset + size);
						break;
					case 0xc185:
						// Three payload fields are read and dropped.
						event.nextU32();
						event.nextU32();
						event.nextU32();
						event.setOffset(offset + size);
						break;
					case 0xc1a5:
						// Layout: an unused U32, the display code, two skipped bytes, then for the
						// EV codes a signed byte in eighths of a stop.
						event.nextU32();
						int displayCode = event.nextU32();
						event.nextU8();
						event.nextU8();
						switch (displayCode) {
							case 0x40:
							case 0x940:
								int diff = event.nextS8();
								Log.i("C1A5", String.format("CANON EVENT: %#04x ev: %d", command, diff));
								// The signed byte is in eighths of EV; for example, -12 becomes
								// -1.5.
								sendPtpDeviceEvent(PtpDeviceEvent.CanonEvDisplay, (float) diff / 8.0f);
								break;
							case 0x200:
							case 0x300:
								sendPtpDeviceEvent(PtpDeviceEvent.ShowHideEvDisplay, false);
								break;
							case 0x241:
								sendPtpDeviceEvent(PtpDeviceEvent.ShowHideEvDisplay, true);
								break;
							default:
								break;
						}

						event.setOffset(offset + size);
						break;
					default:
						Log.i(TAG, String.format("CANON EVENT: %#04x", command));
						event.dumpPtpData(TAG, size - 4 - 4);
						event.setOffset(offset + size);
						break;
				}

			}
		}
	}


	/**
	 * Payload layout: object id, format code, an unread U32, compressed size, another unread U32,
	 * then a NUL-terminated file name.
	 */
	private void canonRequestObjectTransfer(PtpBuffer data, int size) {
		PtpObjectInfo info = new PtpObjectInfo();
		info.objectId = data.nextU32();
		info.objectFormatCode = data.nextU32();
		data.nextU32(); //unknown
		info.objectCompressedSize = data.nextU32();
		data.nextU32(); // unknown
		String fName = "";
		// null terminated file name
		while (true) {
			// Bytes are read one by one until a zero byte, each taken as one char, with no length
			// limit.
			int b = data.nextU8();
			if (b == 0)
				break;
			fName = fName + (char) b;
		}
		info.filename = fName;
		// When capturing to SDRAM, the object is downloaded in chunks while busy flag 4 is set.
		// Otherwise only 0x9118 and 0x9117 are sent for the object id.
		if (mCaptureToSdram) {
			ImageObjectHelper helper = new ImageObjectHelper();
			helper.galleryItemType = 1;
			helper.objectInfo = info;



			// In LR timelapse mode only JPG files get the second save location (second argument
			// true); RAW files use the normal one.
			if (mIsLrTimelapseMode && info.isJpg()) {
				helper.file = getObjectSaveFile(helper.objectInfo.filename, true, info.objectFormatCode);
			} else {
				helper.file = getObjectSaveFile(helper.objectInfo.filename, false, info.objectFormatCode);
			}


			addBusyStatus(4);

			sendPtpDeviceEvent(PtpDeviceEvent.GetObjectFromSdramInfo, helper);
			// Chunks are at most 1044480 bytes; a smaller object is read in two halves. For
			// example, a 600000 byte file is read in 300000 byte chunks.
			int partialSize = 1044480;
			if (helper.objectInfo.objectCompressedSize < partialSize) {
				partialSize = helper.objectInfo.objectCompressedSize / 2;
			}

			PtpCommand cmd = getCanonPartialObjectCommand(info.objectId,
					info.objectCompressedSize,
					partialSize,
					helper.file,
                    new PtpPartialObjectProcessor.PtpPartialObjectProgressListener() {
                        @Override
                        public void onProgress(int size) {
                            sendPtpDeviceEvent(PtpDeviceEvent.GetObjectFromSdramProgress, size);
                        }
                    }
                    ).execute();
			int response = 0;
			// 0x9117 is sent whenever the transfer got any response, but
			// GetObjectFromSdramFinished is sent only on 0x2001, the PTP OK code.
			if (cmd.getIsExecuteSuccess() && cmd.hasResponse()) {
				response = cmd.getResponseCode();
				newPtpCommand(0x9117)
						.addParam(info.objectId)
						.execute();
				if (response == 0x2001) {
					getObjectFromSdramFinished(PtpDeviceEvent.GetObjectFromSdramFinished, helper);
				}
			}

			// The busy flag is removed even when the transfer failed, so a failed download cannot
			// leave the device busy.
			removeBusyStatus(4);

		} else {
			newPtpCommand(0x9118)
					.addParam(info.objectId)
					.execute();
			newPtpCommand(0x9117)
					.addParam(info.objectId)
					.execute();
		}




	}


	private void setDestinationPc() {
		// canon pc save
		setDevicePropValue(0xd11c, 6, true);
		PtpCommand cmd = newPtpCommand(0x911a)
				.addParam(0x1a64c8a)
				.addParam(0x1000)
				.addParam(0x1)
				.execute();
		if (cmd.getIsExecuteSuccess() && cmd.hasResponse()) {
			Log.d(TAG, String.format("PCHDD %#04x", cmd.getResponseCode()));
		}
	}

	private void setDestinationCamera() {
		// Writes 2 to the same destination property 0xd11c; used while a movie is recording.
		setDevicePropValue(0xd11c, 2, true);
	}


	/**
	 * Returns the command unexecuted. It asks for 0x9107 from offset 0 with maxSize bytes, and the
	 * processor is given the total size, chunk size, file and progress listener to take over from
	 * there.
	 */
	private PtpCommand getCanonPartialObjectCommand(int objectId, int totalSize, int maxSize, File saveFile,
                                                    PtpPartialObjectProcessor.PtpPartialObjectProgressListener listener) {
		PtpPartialObjectProcessor processor = new PtpPartialObjectProcessor(totalSize, maxSize, saveFile);
		processor.setProgressListener(listener);
		return newPtpCommand(0x9107)
				.addParam(objectId)
				.addParam(0) // offset
				.addParam(maxSize)
				.setFinalProcessor(processor);
	}

	/**
	 * Returns the command unexecuted so the caller can check its response. Initialization passes 1
	 * and internalStop passes 0.
	 */
	private PtpCommand canonSetEventModeCommand(int mode) {
		return newPtpCommand(0x9115).addParam(mode);
	}

	@Override
	protected void executeVendorPostDeviceInitialization() {
		// AF support follows from whether the camera lists 0x9154, the opcode vendorStartAfDrive
		// sends.
		mIsAfSupported = getIsCommandSupported(0x9154);

		// These replies are only logged. The call to setDestinationPc at the end leaves 6 in
		// 0xd11c as the save destination after setup.
		PtpCommand cmd = newPtpCommand(0x911a)
				.addParam(0x7fffffff)
				.addParam(0x1000)
				.addParam(0x1)
				.execute();
		if (cmd.getIsExecuteSuccess() && cmd.hasResponse()) {
			Log.d(TAG, String.format("Canon_EOS_PCHDDCapacity response %#x", cmd.getResponseCode()));
		}

		cmd = newPtpCommand(0x913f)
				.addParam(0x1000000)
				.addParam(0x210)
				.addParam(0x21203001)
				.execute();
		if (cmd.getIsExecuteSuccess() && cmd.hasResponse()) {
			Log.d(TAG, String.format("Canon_EOS_PCHDDCapacity response %#x", cmd.getResponseCode()));
		}
		setDestinationPc();
	}


	@Override
	protected void vendorUpdateAllProperties() {
	}



	@Override
	protected void vendorProcessPtpProperty(PtpProperty ptpProperty) {

	}


	@Override
	protected void vendorChangeCameraMode(boolean cameraMode, boolean updateProperties) {

	}

	@Override
	protected void vendorChangeAfAreaCommand(int x, int y) {
		// x and y must already be in the camera's live view coordinates; vendorChangeLiveViewFocus
		// does that conversion.
		Log.d(TAG, String.format("x: %d  y: %d", x, y));
		PtpCommand cmd = newPtpCommand(0x9159)
				.addParam(x)
				.addParam(y)
				.execute();
		// A failed command is only logged; nothing is retried or reported to the caller.
		if (cmd.getIsExecuteSuccess()) {
			if (!cmd.isResponseOk()) {
				Log.e(TAG, String.format("Canon_EOS_ZoomPosition result: %#04x", cmd.getResponseCode()));
			}
		} else {
			Log.e(TAG, "Canon_EOS_ZoomPosition null");
		}
	}

	@Override
	protected void vendorChangeLiveViewFocus(float x, float y, int w, int h) {
		// Fetches a fresh live view frame, only to read the sensor image size and focus frame size
		// from the info blocks that follow its JPEG data. It then maps a point on the on-screen
		// view (w by h) to camera coordinates.
		PtpCommand cmd = vendorGetLiveViewCommand();
		if (cmd != null) {
			if (cmd.isDataOk()) {
				cmd.incomingData().parse();
				int imageX = 0;
				int imageY = 0;
				int focusW = 0;
				int focusH = 0;
				// The U32 at byte 12 plus 12 gives the position of the JPEG size field; the info
				// blocks start after the JPEG bytes.
				int jpgOffset = 12 + cmd.incomingData().getU32(12, false);
				int jpgSize = cmd.incomingData().getU32(jpgOffset, false);
				// info blocks follow the jpeg data
				cmd.incomingData().setOffset(jpgOffset + jpgSize);
				boolean start = true;
				// Each block has a U32 size and a U32 id. Id 0 stops the scan, and blocks 4 and
				// unknown ones are skipped by size minus 8. The loop also stops once 8 or fewer
				// bytes remain.
				while (start && cmd.incomingData().offset() + 8 < cmd.incomingData().length()) {
					int size = cmd.incomingData().nextU32();
					int id = cmd.incomingData().nextU32();
					switch (id) {
						case 0:
							start = false;
							break;
						case 4:
							cmd.incomingData().setOffset(cmd.incomingData().offset() + size - 8);
							break;
						case 14:
							// Block 14 holds the image width and height used as the scale
							// reference.
							imageX = cmd.incomingData().nextU32();
							imageY = cmd.incomingData().nextU32();
							break;
						case 13:
							// Block 13 holds two unused U32 values, then the focus frame width and
							// height.
							cmd.incomingData().nextU32();
							cmd.incomingData().nextU32();
							focusW = cmd.incomingData().nextU32();
							focusH = cmd.incomingData().nextU32();
							break;
						default:
							cmd.incomingData().setOffset(cmd.incomingData().offset() + size - 8);
							break;
					}

				}


				// Without an image size from block 14, no AF command is sent at all.
				if (imageX > 0 && imageY > 0) {
					// The ratios convert view coordinates to image coordinates. For example, with
					// a 1000 wide view and a 6000 wide image, a tap at x 500 gives wRatio 0.1667
					// and fX 3000.
					float wRatio = (float) w / (float) imageX;
					float hRatio = (float) h / (float) imageY;

					// Zero ratios come from a zero w or h and would make the division below
					// meaningless, so that case is skipped.
					if (wRatio != 0 && hRatio != 0) {
						int fX = (int) (x / wRatio);
						int fY = (int) (y / hRatio);

						PtpProperty prop = getPtpProperty(0xd1ba);
						if (prop != null) {
							long af = (Long) prop.getValue();
							// When 0xd1ba is 1, the point is moved by half the focus frame so that
							// the frame centres on the tap. This property value is read as a Long,
							// unlike the Integer casts elsewhere.
							if (af == 1) {
								fX = fX - focusW / 2;
								fY = fY - focusH / 2;
							}
						}

						vendorChangeAfAreaCommand(fX, fY);
					}
				}
			}
		}


	}

	@Override
	protected void vendorDisableInternalBracketing() {

	}

	@Override
	protected void vendorToggleInternalBracketing() {

	}


	@Override
	protected PtpCommand getVendorInitiateCaptureCommand(boolean captureToSdram, boolean takeAfPicture) {
		// Returns null; captures on this camera are started step by step in canonInitiateCapture
		// instead.
		return null;
	}


	@Override
	protected void vendorStartContinuous(boolean returnToLiveView, boolean captureToSdram, boolean takeAfPicture) {

		// Starts only when idle and not in bulb. The shutter is pressed halfway, then fully, and
		// is not released here; vendorStopContinuous releases it.
		boolean isBulbCapture = vendorGetIsBulbCapture();

		// Uses the same half-press and full-press sequence as canonInitiateCapture. mIsInCapture
		// is set only after the full press returns OK, and a status 0 event clears it.
		if (!mIsInCapture && !mIsInBulbMode && !isBulbCapture) {
			if (getIsCommandSupported(0x9128)) {
				PtpCommand cmd = newPtpCommand(0x9128)
						.addParam(1) // 1: press 2: unpress
						.addParam(takeAfPicture ? 0 : 1) // af before shoot
                        .execute();
                if (cmd.getIsExecuteSuccess()) {
					if (cmd.hasResponse()) {
						Log.d(TAG, String.format("Release halfway response: %#04x param: %#04x", cmd.getResponseCode(), cmd.getResponseParam()));
						if (cmd.isResponseOk() && cmd.hasResponseParam()) {
							// The full press is sent only when the half press returned OK with a
							// response parameter of exactly 0.
							if (cmd.getResponseParam() == 0) {
								cmd = newPtpCommand(0x9128)
										.addParam(2) // 1: press 2: unpress
										.addParam(takeAfPicture ? 0 : 1) // af before shoot
										.execute();
								if (cmd.getIsExecuteSuccess()) {
									if (cmd.hasResponse()) {
										Log.d(TAG, String.format("Release response: %#04x", cmd.getResponseCode()));
										if (cmd.isResponseOk()) {
											mIsInCapture = true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	protected void vendorStopContinuous() {
		// The two releases go in reverse order of the presses, parameter 2 and then 1. The second
		// is sent whatever the first returned, and nothing is sent if the camera lacks 0x9129.
		if (getIsCommandSupported(0x9129)) {
			PtpCommand cmd = newPtpCommand(0x9129)
					.addParam(2)
					.execute();
			if (cmd.getIsExecuteSuccess()) {
				if (cmd.hasResponse()) {
					Log.d(TAG, String.format("RemoteReleaseOff 0x02 result: %#04x", cmd.getResponseCode()));
				}
			}
			// completely release
			cmd = newPtpCommand(0x9129)
					.addParam(1)
					.execute();
			if (cmd.getIsExecuteSuccess()) {
				if (cmd.hasResponse()) {
					Log.d(TAG, String.format("RemoteReleaseOff 0x01 result: %#04x", cmd.getResponseCode()));
				}
			}
		}

	}

	@Override
	protected void vendorCancelBulbMode() {
		// This relies on mIsInCapture or mIsInBulbMode being set, so that canonInitiateCapture
		// takes its stop branch.
		canonInitiateCapture(false, false, false);
	}

	/**
	 * Returns 0xa200 when a bulb exposure was opened and left running, and 0 in every other case.
	 * The 0x9128 press path is preferred; 0x910f, with 0x9125 for bulb, is the fallback.
	 */
	private int canonInitiateCapture(boolean returnToLiveView, boolean captureToSdram, boolean takeAfPicture) {
		PtpCommand cmd = null;
		int captureResponseCode = 0;
		boolean isBulbCapture = false;

		if (!mIsInCapture && !mIsInBulbMode) {

			if (getIsCommandSupported(0x9128)) {
				cmd = newPtpCommand(0x9128)
						.addParam(1) // 1: press 2: unpress
						.addParam(takeAfPicture ? 0 : 1) // af before shoot
						.execute();
				if (cmd.getIsExecuteSuccess()) {
					if (cmd.hasResponse()) {
						Log.d(TAG, String.format("Release halfway response: %#04x param: %#04x", cmd.getResponseCode(), cmd.getResponseParam()));
						if (cmd.isResponseOk() && cmd.hasResponseParam()) {
							if (cmd.getResponseParam() == 0) {
								cmd = newPtpCommand(0x9128)
										.addParam(2) // 1: press 2: unpress
										.addParam(takeAfPicture ? 0 : 1) // af before shoot
										.execute();
								if (cmd.getIsExecuteSuccess()) {
									if (cmd.hasResponse()) {
										Log.d(TAG, String.format("Release response: %#04x", cmd.getResponseCode()));
										if (cmd.isResponseOk()) {
											// The bulb check runs only after the full press
											// returned OK, so a failed press never opens a bulb
											// exposure.
											isBulbCapture = vendorGetIsBulbCapture();
										}
									}
								}
								// The second-level release is sent even if the full press failed.
								// The first-level release below is skipped for bulb, which keeps
								// the shutter held open until the stop branch releases it.
								cmd = newPtpCommand(0x9129)
										.addParam(2)
										.execute();
								if (cmd.getIsExecuteSuccess()) {
									if (cmd.hasResponse()) {
										Log.d(TAG, String.format("RemoteReleaseOff 0x02 result: %#04x", cmd.getResponseCode()));
									}
								}
								// The 0xa200 result tells vendorStartBulbCapture to leave busy
								// flag 3 set while the exposure runs.
								if (isBulbCapture) {
									captureResponseCode = 0xa200;
									createBulbTimer();
								} else {
									cmd = newPtpCommand(0x9129)
											.addParam(1)
											.execute();
									if (cmd.getIsExecuteSuccess()) {
										if (cmd.hasResponse()) {
											Log.d(TAG, String.format("RemoteReleaseOff 0x01 result: %#04x", cmd.getResponseCode()));
										}
									}
								}
							}
						}
					}
				}
			} else if (getIsCommandSupported(0x910f)) {
				isBulbCapture = vendorGetIsBulbCapture();
				if (isBulbCapture) {
					if (getIsCommandSupported(0x9125)) {
						cmd = newPtpCommand(0x9125)
								.execute();
						if (cmd.getIsExecuteSuccess()) {
							if (cmd.hasResponse()) {
								captureResponseCode = 0xa200;
								createBulbTimer();
								Log.d(TAG, String.format("BulbStart result: %#04x", cmd.getResponseCode()));
							}
						}
					}
				} else {
					cmd = newPtpCommand(0x910f)
							.execute();
					if (cmd.getIsExecuteSuccess()) {
						if (cmd.hasResponse()) {
							Log.d(TAG, String.format("Capture result: %#04x", cmd.getResponseCode()));
						}
					}
				}

			}
		} else {
			// The stop branch ends the bulb timer, then releases through 0x9129 if the camera
			// supports it, or otherwise through 0x9126 when in bulb mode. mIsInCapture is not
			// cleared here; the status 0 event does that.
			stopBulbTimer();
			if (getIsCommandSupported(0x9129)) {
				cmd = newPtpCommand(0x9129)
						.addParam(1)
						.execute();
				mIsInBulbMode = false;
				sendPtpDeviceEvent(PtpDeviceEvent.BulbModeEnd);
			} else if (getIsCommandSupported(0x9126) && mIsInBulbMode) {
				cmd = newPtpCommand(0x9126)
						.execute();
				if (cmd.getIsExecuteSuccess()) {
					if (cmd.hasResponse()) {
						Log.d(TAG, String.format("BulbEnd result: %#04x", cmd.getResponseCode()));
					}
				}
				mIsInBulbMode = false;
				sendPtpDeviceEvent(PtpDeviceEvent.BulbModeEnd);
			}

		}
		return captureResponseCode;
	}

	@Override
	protected void vendorInitiateCapture(boolean returnToLiveView, boolean captureToSdram, boolean takeAfPicture) {
		if (!mIsInBulbMode) {
			// A bulb time set by vendorStartBulbCapture is kept only while that exposure is open;
			// any other capture resets it to 0.
			mBulbTime = 0;
		}
		canonInitiateCapture(returnToLiveView, captureToSdram, takeAfPicture);
	}

	@Override
	protected void vendorStartBulbCapture(boolean returnToLiveView, boolean captureToSdram, long bulbTime) {
		// A second call while a bulb exposure is open goes through vendorStartCapture, which
		// reaches the stop branch of canonInitiateCapture.
		if (mIsInBulbMode) {
			vendorStartCapture(returnToLiveView, captureToSdram);
		} else {
			mBulbTime = bulbTime;
			// Busy flag 3 stays set only when the bulb exposure actually opened (result 0xa200);
			// every other result removes it right away.
			addBusyStatus(3);
			int result = canonInitiateCapture(returnToLiveView, captureToSdram, mPrefs.getAFBeforeCapture());
			if (result != 0xa200) {
				removeBusyStatus(3);
			}
		}
	}

	@Override
	protected void vendorStartCapture(boolean returnToLiveView, boolean captureToSdram) {
		if (mIsInBulbMode) {
			vendorInitiateCapture(false, captureToSdram, false);
		} else if (mCustomBracketingEnabled) {
			// Custom bracketing is skipped when the shutter is on bulb, and a single capture is
			// taken instead.
			if (isBulbCapture()) {
                initiateCapture(returnToLiveView, captureToSdram, mPrefs.getAFBeforeCapture());
			} else {
				initCustomBracketing();
			}
		} else {
            initiateCapture(returnToLiveView, captureToSdram, mPrefs.getAFBeforeCapture());
		}
	}

	@Override
	protected boolean vendorGetIsBulbCapture() {
		PtpProperty prop = getPtpProperty(0xd102);

		// False when the shutter speed property is not cached; 0x0c is the code
		// createShutterPropertyHelper names Bulb.
		return prop != null && (Integer) prop.getValue() == 0x0c;
	}

	@Override
	protected void vendorReturnToLiveViewAfterCapture() {
		PtpProperty prop = getPtpProperty(0xd1b0);
		if (prop != null) {
			int val = (Integer) prop.getValue();
			// No camera command is sent; any positive cached live view value just reopens the
			// display.
			if (val > 0) {
				sendPtpDeviceEvent(PtpDeviceEvent.LiveviewStart);
			}
		}
	}


	@Override
	protected int vendorStartLiveView() {
		// Only the response of the 0xd1b0 write is returned; the result of the 0xd1b3 write is
		// ignored.
		int result = setDevicePropValue(0xd1b0, 2, true);
		setDevicePropValue(0xd1b3, 1, true);
		return result;
	}

	@Override
	protected void vendorStartLiveViewDisplay(boolean createView) {
		// 0x2001 is the PTP OK code. setDevicePropValue returns 0 when 0xd1b0 is not cached, so in
		// that case no event is sent.
		if (vendorStartLiveView() == 0x2001 && createView) {
			sendPtpDeviceEvent(PtpDeviceEvent.LiveviewStart);
		}
	}

	@Override
	protected int vendorEndLiveView() {
		// The 0x9134 reply is only logged; the result of the method is that of the 0xd1b0 write to
		// 0.
		PtpCommand cmd = newPtpCommand(0x9134)
				.execute();
		if (cmd.getIsExecuteSuccess() && cmd.hasResponse()) {
			Log.d(TAG, String.format("0x9134: %#04x", cmd.getResponseCode()));
		}
		return setDevicePropValue(0xd1b0, 0, true);
	}

	@Override
	protected void vendorEndLiveViewDisplay(boolean createView) {
		if (vendorEndLiveView() == 0x2001 && createView) {
			sendPtpDeviceEvent(PtpDeviceEvent.LiveviewStop);
		}
	}


	@Override
	protected void vendorStartMovieRec() {

		PtpCommand cmd = newPtpCommand(0x9133)
				.execute();

		// Any response to 0x9133, even an error code, switches the destination to the camera, sets
		// the recording flag and writes 4 to 0xd1b8.
		if (cmd.getIsExecuteSuccess() && cmd.hasResponse()) {
			Log.d(TAG, String.format("0x9133: %#04x", cmd.getResponseCode()));
			setDestinationCamera();
			mIsMovieRecordingStarted = true;
			sendPtpDeviceEvent(PtpDeviceEvent.MovieRecordingStart);
			setDevicePropValue(0xd1b8, 4, true);
		}
	}

	@Override
	protected void vendorStopMovieRec() {

		// Undoes vendorStartMovieRec in reverse: 0xd1b8 back to 0, the PC destination, live view
		// value 2, and 0 written to 0xd1b3.
		setDevicePropValue(0xd1b8, 0, true);
		sendPtpDeviceEvent(PtpDeviceEvent.MovieRecordingEnd);
		mIsMovieRecordingStarted = false;
		setDestinationPc();
		setDevicePropValue(0xd1b0, 2, true);
		setDevicePropValue(0xd1b3, 0, true);
	}


	@Override
	protected int vendorMoveFocusByStep(int direction, int focusSteps) {
		// Returns 0 without sending anything.
		return 0;
	}


	@Override
	protected int vendorSeekFocus(int direction, int focusStep) {
		int result = 0;
		PtpCommand cmd = null;
		// Direction 1 sends the step count as is. Any other direction adds 0x8000, so 3 steps
		// become 0x8003, and focusStep must stay below 0x8000 to keep the flag bit apart.
		if (direction == 1) {
			cmd = newPtpCommand(0x9155)
					.addParam(focusStep)
					.execute();
		} else {
			// other direction: high bit set
			cmd = newPtpCommand(0x9155)
					.addParam(0x8000 + focusStep)
					.execute();
		}
		if (cmd.getIsExecuteSuccess() && cmd.hasResponse()) {
			Log.i(TAG, String.format("MoveFocus response : %#04x", cmd.getResponseCode()));
			result = cmd.getResponseCode();
		}
		// Returns the camera's response code, or 0 when there was no response.
		return result;
	}

	@Override
	protected void vendorMoveFocus(int direction, int focusSteps) {
		PtpCommand cmd = null;
		// Same encoding as vendorSeekFocus, but the response is only logged.
		if (direction == 1) {
			cmd = newPtpCommand(0x9155)
					.addParam(focusSteps)
					.execute();
		} else {
			// other direction: high bit set
			cmd = newPtpCommand(0x9155)
					.addParam(0x8000 + focusSteps)
					.execute();
		}
		if (cmd.getIsExecuteSuccess() && cmd.hasResponse()) {
			Log.i(TAG, String.format("MoveFocus response : %#04x", cmd.getResponseCode()));
		}
	}


	@Override
	protected void vendorSeekFocusMin() {

	}

	@Override
	protected void vendorSeekFocusMax() {

	}


	@Override
	protected void vendorGetEvents() {
		// One poll per call; the records are parsed only when the reply is OK, so a failed poll
		// drops nothing from the cache.
		PtpCommand cmd = newPtpCommand(0x9116).execute();
		if (cmd.getIsExecuteSuccess() && cmd.isResponseOk()) {
			processCanonEvent(cmd.incomingData());
		}
	}

	@Override
	protected boolean vendorGetInterruptEvents(byte[] buffer) {
		// Returns false, so events for this camera come only from polling with 0x9116.
		return false;
	}

	@Override
	protected ThreadBase vendorInitializeEventThread() {
		return new PtpDeviceBase.EventThread();
	}



	/************************************************************************
	 * Device Property Values
	 ************************************************************************/
	@Override
	public int setDevicePropValue(int code, Object val, boolean update) {
		// Writes a value with 0x9110. The data block is a U32 total length, the U32 property code,
		// then the value encoded by the cached property's data type. An uncached code sends
		// nothing and returns 0; otherwise the camera's response code is returned, and the cached
		// descriptor is refreshed only on OK when update is true.
		PtpProperty prop = getPtpProperty(code);

		int retVal = 0;
		if (prop != null) {
			PtpCommand cmd = newPtpCommand(0x9110);
			// The buffer is one write packet in size, so the whole block must fit in that many
			// bytes.
			PtpBuffer data = new PtpBuffer(new byte[mCommunicator.getWriteEpMaxPacketSize()]);
			// 12 is correct for a single U32 value; the other data types overwrite it once their
			// length is known.
			data.put32(12);
			data.put32(code);

			switch (prop.getDataType()) {

				case PtpProperty.TYPE_CANON_IMAGE_FORMAT:
					// one or two 16 bit image format values
					int v = (Integer) val;
					int count = 1;
					// A nonzero upper half means two format values are packed into val.
					if (((0xffff0000 & v) >> 16) != 0) {
						count = 2;
					}
					data.put32(count);
					for (int i = count; i >= 1; i--) {
						// The first pass takes the low 16 bits, the second the high 16 bits. For
						// example, 0x12340841 writes 0x0841 first, then 0x1234.
						int entry = ((v >> ((count - i) * 16)) & 0xffff);
						// Bits 15-11, 10-5 and 4-0. For example, 0x0841 gives format 1, size 2, compression 1.
						// Each entry takes 16 bytes, so two values make a length of 12 + 32 = 44.
						int format = (0xf800 & entry) >> 11;
						int size = (0x07e0 & entry) >> 5;
						int compression = 0x001f & entry;

						Log.d(TAG, String.format("format: %d size: %d compression: %d", format, size, compression));
						data.put32(16);
						data.put32(format);
						data.put32(size);
						data.put32(compression);
					}
					int offset = data.offset();
					data.setOffset(0);
					// The length is patched in place and the write offset restored, so the sent
					// array still ends after the last entry.
					data.put32(12 + count * 16);
					data.setOffset(offset);
					break;
				case PtpProperty.TYPE_CANON_STRING:
					data.putStringNullTerminated(val.toString());
					offset = data.offset();
					data.setOffset(0);
					// The length field counts 8 header bytes, the characters and 2 more; for "abc"
					// it becomes 13.
					data.put32(8 + val.toString().length() + 2);
					data.setOffset(offset);
					break;
				case PtpProperty.TYPE_CANON_BUFFER:
					// the bytes written into the buffer, and the size counting them
					data.putArray(((PtpBuffer) (val)).getOffsetArray());
					offset = data.offset();
					data.setOffset(0);
					data.put32(offset);
					data.setOffset(offset);
					break;
				default:
					// Every other type is sent as one U32; a value that is not an Integer throws
					// ClassCastException here.
					data.put32((Integer) val);
					break;
			}

			cmd.setCommandData(data.getOffsetArray())
					.execute();
			retVal = cmd.getResponseCode();
			if (cmd.getIsExecuteSuccess() && cmd.isResponseOk()) {
				if (update)
					updateDevicePropDescCommand(code);
			} else {
				Log.d(TAG, "setDevicePropValue result: " + cmd.getResponseCode());
			}
		}
		return retVal;
	}


	@Override
	protected void vendorStartAfDrive() {
		// The running flag and the start event change only on an OK response; other replies are
		// just logged.
		PtpCommand cmd = newPtpCommand(0x9154).execute();
		if (cmd.getIsExecuteSuccess() && cmd.hasResponse()) {
			Log.e(TAG, String.format("AfDrive response: %#04x param: %#04x", cmd.getResponseCode(), cmd.getResponseParam()));
			if (cmd.isResponseOk()) {
				mAfRunning = true;
				sendPtpDeviceEvent(PtpDeviceEvent.AfDriveStart);
			}
		}

	}

	@Override
	protected void vendorStopAfDrive() {
		// The mirror of vendorStartAfDrive: the flag is cleared and AfDriveEnd sent only on OK.
		PtpCommand cmd = newPtpCommand(0x9160).execute();
		if (cmd.getIsExecuteSuccess() && cmd.hasResponse()) {
			Log.e(TAG, String.format("AfDriveCancel response: %#04x", cmd.getResponseCode()));
			if (cmd.isResponseOk()) {
				mAfRunning = false;
				sendPtpDeviceEvent(PtpDeviceEvent.AfDriveEnd);
			}
		}

	}


	@Override
	public int getEvPropertyCode() {
		return 0xd104;
	}

	@Override
	public int getEvStepPropertyCode() {
		return 0;
	}


	@Override
	protected PtpCommand vendorGetLiveViewCommand() {
		// Executes at once and returns the command with its data; vendorChangeLiveViewFocus parses
		// the reply.
		return newPtpCommand(0x9153)
				.addParam(0x100000)
				.addParam(0)
				.execute();
	}



	@Override
	protected void vendorSaveCameraProfile(JSONObject root) {
		// Only properties the connected camera reported are saved.
		for (int code : mProfileProperties) {
			PtpProperty prop = getPtpProperty(code);
			if (prop != null)
				prop.saveToJson(root);
		}
	}

	@Override
	protected void vendorLoadCameraProfile(JSONObject root) {
		// Keys are lowercase hex with a 0x prefix; codes missing from the JSON are skipped.
		for (int code : mProfileProperties) {
			// "%#04x" gives keys such as 0xd101, which must match the keys saveToJson writes when
			// saving.
			String key = String.format("%#04x", code);
			PtpProperty prop = getPtpProperty(code);
			// Missing properties, missing keys and values getJsonPropertyValue cannot make are all
			// skipped without a write.
			Object val = prop != null && root.has(key) ? getJsonPropertyValue(root, prop, key) : null;
			if (val != null)
				setDevicePropValue(code, val, true);
		}
	}

	@Override
	protected void vendorSaveFlashCommanderProperties(JSONObject root) {
	}

	@Override
	protected void vendorLoadFlashCommanderProperties(JSONObject root) {
	}





	/**
	 * What the camera shows for an aperture (its nominal f-number) or a shutter speed (as
	 * createShutterPropertyHelper names it), or null.
	 */
	public String getValueName(int propertyCode, Object value) {
		// Subtracts 8, the code for f/1, to get eighths of a stop above f/1; each whole stop is 8
		// codes.
		int eighths = ((Number) value).intValue() - 8;
		// A remainder of 3 is one third and 5 is two thirds; (r + 1) / 3 maps them to 1 and 2. For
		// example, 0x2d gives eighths 37, thirds 4 * 3 + 2 = 14, and F5.0.
		int thirds = eighths / 8 * 3 + (eighths % 8 + 1) / 3;
		// A remainder of 4 is a half stop. For example, 0x2c gives eighths 36, index 4 and F4.5.
		if (propertyCode == 0xd101 && eighths >= 0 && eighths % 8 == 4 && eighths / 8 < APERTURE_HALVES.length)
			return String.format("F%.1f", APERTURE_HALVES[eighths / 8]);
		if (propertyCode == 0xd101 && eighths >= 0 && thirds < APERTURE_THIRDS.length)
			return String.format("F%.1f", APERTURE_THIRDS[thirds]);
		// Codes below f/1, past the end of either table, or for other properties return null.
		if (propertyCode != 0xd102)
			return null;
		// A throwaway helper list is built just so that createShutterPropertyHelper can be reused
		// for its display text.
		CustomBracketingHelper helper = new CustomBracketingHelper();
		helper.values = new ArrayList<CustomBracketingHelper.PtpPropertyHelper>();
		return createShutterPropertyHelper(helper, 0, value).mDisplayValue;
	}

	/**
	 * Inserts a new entry at position, which must be no greater than the list size. The entry
	 * holds the raw code, its display text and its duration in seconds; Bulb gets Double.MAX_VALUE
	 * as the longest. Codes missing from the switch are inserted without text or value being set
	 * here.
	 */
	private CustomBracketingHelper.PtpPropertyHelper createShutterPropertyHelper(CustomBracketingHelper helper, int position, Object val){
		CustomBracketingHelper.PtpPropertyHelper prop = helper.new PtpPropertyHelper();
		helper.values.add(position, prop);
		prop.mPropertyValue = val;
		switch ((Integer)val) {
			case 0x0c: {
				prop.mDisplayValue = "Bulb";
				prop.mValue = Double.MAX_VALUE;
				break;
			}
			case 0x10: {
				prop.mDisplayValue = "30";
				prop.mValue = 30.0;
				break;
			}
			case 0x13: {
				prop.mDisplayValue = "25";
				prop.mValue = 25.0;
				break;
			}
			case 0x15: {
				prop.mDisplayValue = "20";
				prop.mValue = 20.0;
				break;
			}
			case 0x18: {
				prop.mDisplayValue = "15";
				prop.mValue = 15.0;
				break;
			}
			case 0x1b: {
				prop.mDisplayValue = "13";
				prop.mValue = 13.0;
				break;
			}
			case 0x1d: {
				prop.mDisplayValue = "10";
				prop.mValue = 10.0;
				break;
			}
			case 0x20: {
				prop.mDisplayValue = "8";
				prop.mValue = 8.0;
				break;
			}
			case 0x23: {
				prop.mDisplayValue = "6";
				prop.mValue = 6.0;
				break;
			}
			case 0x25: {
				prop.mDisplayValue = "5";
				prop.mValue = 5.0;
				break;
			}
			case 0x28: {
				prop.mDisplayValue = "4";
				prop.mValue = 4.0;
				break;
			}
			case 0x2b: {
				prop.mDisplayValue = "3.2";
				prop.mValue = 3.2;
				break;
			}
			case 0x2d: {
				prop.mDisplayValue = "2.5";
				prop.mValue = 2.5;
				break;
			}
			case 0x30: {
				prop.mDisplayValue = "2";
				prop.mValue = 2.0;
				break;
			}
			case 0x33: {
				prop.mDisplayValue = "1.6";
				prop.mValue = 1.6;
				break;
			}
			case 0x35: {
				prop.mDisplayValue = "1.3";
				prop.mValue = 1.3;
				break;
			}
			case 0x38: {
				prop.mDisplayValue = "1";
				prop.mValue = 1.0;
				break;
			}
			case 0x3b: {
				prop.mDisplayValue = "0.8";
				prop.mValue = 0.8;
				break;
			}
			case 0x3d: {
				prop.mDisplayValue = "0.6";
				prop.mValue = 0.6;
				break;
			}
			case 0x40: {
				prop.mDisplayValue = "0.5";
				prop.mValue = 0.5;
				break;
			}
			case 0x43: {
				prop.mDisplayValue = "0.4";
				prop.mValue = 0.4;
				break;
			}
			case 0x45: {
				prop.mDisplayValue = "0.3";
				prop.mValue = 0.3;
				break;
			}
			case 0x48: {
				prop.mDisplayValue = "1/4";
				prop.mValue = 0.25;
				break;
			}
			case 0x4b: {
				prop.mDisplayValue = "1/5";
				prop.mValue = 0.2;
				break;
			}
			case 0x4d: {
				prop.mDisplayValue = "1/6";
				prop.mValue = 0.16666666666666666;
				break;
			}
			case 0x50: {
				prop.mDisplayValue = "1/8";
				prop.mValue = 0.125;
				break;
			}
			case 0x53: {
				prop.mDisplayValue = "1/10";
				prop.mValue = 0.1;
				break;
			}
			case 0x55: {
				prop.mDisplayValue = "1/13";
				prop.mValue = 0.07692307692307693;
				break;
			}
			case 0x58: {
				prop.mDisplayValue = "1/15";
				prop.mValue = 0.06666666666666667;
				break;
			}
			case 0x5b: {
				prop.mDisplayValue = "1/20";
				prop.mValue = 0.05;
				break;
			}
			case 0x5d: {
				prop.mDisplayValue = "1/25";
				prop.mValue = 0.04;
				break;
			}
			case 0x60: {
				prop.mDisplayValue = "1/30";
				prop.mValue = 0.03333333333333333;
				break;
			}
			case 0x63: {
				prop.mDisplayValue = "1/40";
				prop.mValue = 0.025;
				break;
			}
			case 0x65: {
				prop.mDisplayValue = "1/50";
				prop.mValue = 0.02;
				break;
			}
			case 0x68: {
				prop.mDisplayValue = "1/60";
				prop.mValue = 0.016666666666666666;
				break;
			}
			case 0x6b: {
				prop.mDisplayValue = "1/80";
				prop.mValue = 0.0125;
				break;
			}
			case 0x6d: {
				prop.mDisplayValue = "1/100";
				prop.mValue = 0.01;
				break;
			}
			case 0x70: {
				prop.mDisplayValue = "1/125";
				prop.mValue = 0.008;
				break;
			}
			case 0x73: {
				prop.mDisplayValue = "1/160";
				prop.mValue = 0.00625;
				break;
			}
			case 0x75: {
				prop.mDisplayValue = "1/200";
				prop.mValue = 0.005;
				break;
			}
			case 0x78: {
				prop.mDisplayValue = "1/250";
				prop.mValue = 0.004;
				break;
			}
			case 0x7b: {
				prop.mDisplayValue = "1/320";
				prop.mValue = 0.003125;
				break;
			}
			case 0x7d: {
				prop.mDisplayValue = "1/400";
				prop.mValue = 0.0025;
				break;
			}
			case 0x80: {
				prop.mDisplayValue = "1/500";
				prop.mValue = 0.002;
				break;
			}
			case 0x83: {
				prop.mDisplayValue = "1/640";
				prop.mValue = 0.0015625;
				break;
			}
			case 0x85: {
				prop.mDisplayValue = "1/800";
				prop.mValue = 0.00125;
				break;
			}
			case 0x88: {
				prop.mDisplayValue = "1/1000";
				prop.mValue = 0.001;
				break;
			}
			case 0x8b: {
				prop.mDisplayValue = "1/1250";
				prop.mValue = 0.0008;
				break;
			}
			case 0x8d: {
				prop.mDisplayValue = "1/1600";
				prop.mValue = 0.000625;
				break;
			}
			case 0x90: {
				prop.mDisplayValue = "1/2000";
				prop.mValue = 0.0005;
				break;
			}
			case 0x93: {
				prop.mDisplayValue = "1/2500";
				prop.mValue = 0.0004;
				break;
			}
			case 0x95: {
				prop.mDisplayValue = "1/3200";
				prop.mValue = 0.0003125;
				break;
			}
			case 0x98: {
				prop.mDisplayValue = "1/4000";
				prop.mValue = 0.00025;
				break;
			}
			case 0x9a: {
				prop.mDisplayValue = "1/5000";
				prop.mValue = 0.0002;
				break;
			}
			case 0x9d: {
				prop.mDisplayValue = "1/6400";
				prop.mValue = 0.00015625;
				break;
			}
			case 0xa0: {
				prop.mDisplayValue = "1/8000";
				prop.mValue = 0.000125;
				break;
			}
		}
		Log.d(TAG, String.format("id: %#04x val: %s", val, prop.mDisplayValue));
		return prop;
	}


	/**
	 * Same insertion as createShutterPropertyHelper, but for exposure compensation and without
	 * returning the entry. Codes are eighths of EV held as an unsigned byte, so negatives count
	 * down from 0x100: 0xf8 is -8, shown as -1.0 EV, and 5 eighths shows as 0.6.
	 */
	private void createExposurePropertyHelper(CustomBracketingHelper helper, int position, Object val){
		CustomBracketingHelper.PtpPropertyHelper prop = helper.new PtpPropertyHelper();
		helper.values.add(position, prop);
		prop.mPropertyValue = val;
		switch ((Integer)val) {
			case 0: {
				prop.mDisplayValue = "0.0 EV";
				prop.mValue = 0.0;
				break;
			}
			case 3: {
				prop.mDisplayValue = "0.3 EV";
				prop.mValue = 0.3;
				break;
			}
			case 5: {
				prop.mDisplayValue = "0.6 EV";
				prop.mValue = 0.6;
				break;
			}
			case 8: {
				prop.mDisplayValue = "1.0 EV";
				prop.mValue = 1.0;
				break;
			}
			case 0xb: {
				prop.mDisplayValue = "1.3 EV";
				prop.mValue = 1.3;
				break;
			}
			case 0xd: {
				prop.mDisplayValue = "1.6 EV";
				prop.mValue = 1.6;
				break;
			}
			case 0x10: {
				prop.mDisplayValue = "2.0 EV";
				prop.mValue = 2.0;
				break;
			}
			case 0x13: {
				prop.mDisplayValue = "2.3 EV";
				prop.mValue = 2.3;
				break;
			}
			case 0x15: {
				prop.mDisplayValue = "2.6 EV";
				prop.mValue = 2.6;
				break;
			}
			case 0x18: {
				prop.mDisplayValue = "3.0 EV";
				prop.mValue = 3.0;
				break;
			}
			case 0x1b: {
				prop.mDisplayValue = "3.3 EV";
				prop.mValue = 3.3;
				break;
			}
			case 0x1d: {
				prop.mDisplayValue = "3.6 EV";
				prop.mValue = 3.6;
				break;
			}
			case 0x20: {
				prop.mDisplayValue = "4.0 EV";
				prop.mValue = 4.0;
				break;
			}
			case 0x23: {
				prop.mDisplayValue = "4.3 EV";
				prop.mValue = 4.3;
				break;
			}
			case 0x25: {
				prop.mDisplayValue = "4.6 EV";
				prop.mValue = 4.6;
				break;
			}
			case 0x28: {
				prop.mDisplayValue = "5.0 EV";
				prop.mValue = 5.0;
				break;
			}
			case 0xd8: {
				prop.mDisplayValue = "-5.0 EV";
				prop.mValue = -5.0;
				break;
			}
			case 0xdb: {
				prop.mDisplayValue = "-4.6 EV";
				prop.mValue = -4.6;
				break;
			}
			case 0xdd: {
				prop.mDisplayValue = "-4.3 EV";
				prop.mValue = -4.3;
				break;
			}
			case 0xe0: {
				prop.mDisplayValue = "-4.0 EV";
				prop.mValue = -4.0;
				break;
			}
			case 0xE3: {
				prop.mDisplayValue = "-3.6 EV";
				prop.mValue = -3.6;
				break;
			}
			case 0xe5: {
				prop.mDisplayValue = "-3.3 EV";
				prop.mValue = -3.3;
				break;
			}
			case 0xE8: {
				prop.mDisplayValue = "-3.0 EV";
				prop.mValue = -3.0;
				break;
			}
			case 0xEB: {
				prop.mDisplayValue = "-2.6 EV";
				prop.mValue = -2.6;
				break;
			}
			case 0xED: {
				prop.mDisplayValue = "-2.3 EV";
				prop.mValue = -2.3;
				break;
			}
			case 0xF0: {
				prop.mDisplayValue = "-2.0 EV";
				prop.mValue = -2.0;
				break;
			}
			case 0xf3: {
				prop.mDisplayValue = "-1.6 EV";
				prop.mValue = -1.6;
				break;
			}
			case 0xf5: {
				prop.mDisplayValue = "-1.3 EV";
				prop.mValue = -1.3;
				break;
			}
			case 0xf8: {
				prop.mDisplayValue = "-1.0 EV";
				prop.mValue = -1.0;
				break;
			}
			case 0xFb: {
				prop.mDisplayValue = "-0.6 EV";
				prop.mValue = -0.6;
				break;
			}
			case 0xfd: {
				prop.mDisplayValue = "-0.3 EV";
				prop.mValue = -0.3;
				break;
			}




		}
	}

	@Override
	protected void vendorInitCustomBracketing(CustomBracketingHelper helper) {
		// Shutter bracketing lists the camera's shutter enumeration in reverse. Exposure
		// bracketing lists the values from the DslrProperty resource for 0xd104, in stored order.
		if (helper.isShutterSpeed) {
			PtpProperty ss = getPtpProperty(0xd102);
			if (ss != null) {
				helper.propertyCode = ss.getPropertyCode();
				helper.currentValue = ss.getValue();
				Vector<?> enumeration = ss.getEnumeration();
				helper.currentIndex = enumeration.indexOf(helper.currentValue);
				helper.values = new ArrayList<CustomBracketingHelper.PtpPropertyHelper>();
				int current = helper.currentIndex;
				// values are stored in reverse order
				for (int i = 0 ; i < enumeration.size(); i++) {
					// Position i holds the entry at size - i - 1. For example, with 50 entries the
					// current index 10 moves to position 39.
					createShutterPropertyHelper(helper, i, enumeration.get(enumeration.size() - i - 1));
					if (enumeration.size() - i - 1 == helper.currentIndex) {
						current = i;
						helper.current = helper.values.get(i).mValue;
					}
				}
				// If the current value is not in the enumeration, indexOf gives -1, which stays in
				// currentIndex, and helper.current is never set.
				helper.currentIndex  = current;
				// ISO 100 and f/8 are fixed reference values, not read from the camera.
				helper.iso = 100;
				helper.aperture = 8.0f;
			}
		} else {
			PtpProperty exposure = getPtpProperty(0xd104);
			if (exposure != null) {
				helper.propertyCode = exposure.getPropertyCode();
				helper.currentValue = exposure.getValue();
				DslrProperty prop = DslrProperty.getDslrProperty(mPtpService.getResources(), 0xd104, getVendorId(), getProductId());
				if (prop != null) {
					Vector<?> enumeration = prop.getPropertyValues();
					if (enumeration != null) {
						// The current index is looked up in the resource list, so a camera value
						// missing from that list leaves it at -1.
						helper.currentIndex = enumeration.indexOf(helper.currentValue);
						helper.values = new ArrayList<CustomBracketingHelper.PtpPropertyHelper>();
						for (int i = 0 ; i < enumeration.size(); i++) {
							createExposurePropertyHelper(helper, i, enumeration.get(i));
							if (i == helper.currentIndex) {
								helper.current = helper.values.get(i).mValue;
							}
						}
					}
				}

			}

		}
	}



	@Override
	protected void vendorSaveBrightLiveView() {
		// Each of aperture, shutter, ISO and EV is snapshotted only if cached; a missing one keeps
		// its earlier snapshot.
		PtpProperty prop = getPtpProperty(0xd101);
		if (prop != null) {
			mBlvAperture = prop.getValue();
		}
		prop = getPtpProperty(0xd102);
		if (prop != null) {
			mBlvShutterSpeed = prop.getValue();
		}
		prop = getPtpProperty(0xd103);
		if (prop != null) {
			mBlvIso = prop.getValue();
		}
		prop = getPtpProperty(0xd104);
		if (prop != null) {
			mBlvExposureCompensation = prop.getValue();
		}
	}

	@Override
	protected void vendorRestoreBrightLiveView() {

		// The old snapshot is copied first, because vendorSaveBrightLiveView overwrites the
		// fields. Afterwards the fields hold the settings that were active just before the
		// restore, so calls alternate between the two sets.
		Object aperture = mBlvAperture;
		Object shutterSpeed = mBlvShutterSpeed;
		Object iso = mBlvIso;
		Object exposureCompensation = mBlvExposureCompensation;

		vendorSaveBrightLiveView();
		if (aperture != null) {
			setDevicePropValue(0xd101, aperture, true);
		}
		if (shutterSpeed != null) {
			setDevicePropValue(0xd102, shutterSpeed, true);
		}
		if (iso != null) {
			setDevicePropValue(0xd103, iso, true);
		}
		if (exposureCompensation != null) {
			setDevicePropValue(0xd104, exposureCompensation, true);
		}

	}



	@Override
	protected void vendorZoomLiveView(int value) {
		// The reply is not checked; zoom state is not tracked, so the zoom getters below return
		// false and null.
		newPtpCommand(0x9158)
		.addParam(value)
		.execute();
	}

	@Override
	protected boolean vendorGetIsLiveviewZoomed() {

		return false;
	}

	@Override
	protected Object vendorGetLiveviewZoomValue() {
		return null;
	}

	@Override
	protected void vendorSetLiveviewZoomValue(Object value) {
	}

	@Override
	protected void vendorResetLiveviewZoom() {
	}

    @Override
    protected PtpCommand vendorGetPartialObjectCommand(PtpObjectInfo objectInfo, int maxSize, File saveFile, PtpPartialObjectProcessor.PtpPartialObjectProgressListener progressListener, boolean isFromSdram) {
        return null;
    }

    @Override
	public boolean getIsHostModeSupported() {
		return false;
	}

	@Override
	public boolean getIsHostMode() {
		return false;
	}

	@Override
	protected PtpCommand getVendorStorageIdsCommand() {
		return null;
	}


	@Override
	protected boolean vendorGetIsLiveViewStarted() {
		boolean retVal = false;

		// Refreshes 0xd1b0 from the camera first, so the answer does not rest on a stale cached
		// value; false if the property is unknown.
		updateDevicePropDescCommand(0xd1b0);

		PtpProperty prop = getPtpProperty(0xd1b0);
		if (prop != null) {
			int val = (Integer) prop.getValue();
			if (val > 0) {
				retVal = true;
			} else {
				retVal = false;
			}
		}
		return retVal;
	}

	@Override
	protected long vendorGetShutterSpeed() {
		return 0;
	}

	@Override
	protected int vendorGetFStop() {
		return 0;
	}

	@Override
	protected int vendorGetIso() {
		return 0;
	}

	@Override
	protected void vendorSetShutterSpeed(long shutterSpeed) {

	}

	@Override
	protected void vendorSetFStop(int fStop) {

	}

	@Override
	protected void vendorSetIso(int iso) {

	}

	@Override
	protected void vendorProcessLrtEc() {

	}

	@Override
	protected double vendorGetCameraEvReading() {
		return 0;
	}

	@Override
	protected void vendorDoHcAnalysis() {

		// -1 means no pending retry, so any targets left from an earlier failed write are dropped
		// here.
		mLrtHcTargetShutter = -1;
		mLrtHcTargetIso = -1;
		int currentShutter = 0;
		int maxShutter = 0;
		int currentIso = 0;
		int maxIso = 0;
		PtpProperty propShutter = getPtpProperty(0xd102);
		PtpProperty propIso = getPtpProperty(0xd103);

		if (propShutter != null && propIso != null) {
			// All work is in enumeration indices of the shutter and ISO properties, not in
			// exposure values.
			currentShutter = propShutter.getEnumeration().indexOf(propShutter.getValue());
			maxShutter = propShutter.getEnumeration().size() - 1;
			currentIso = propIso.getEnumeration().indexOf(propIso.getValue());
			maxIso = propIso.getEnumeration().size() - 1;

			int targetShutterIndex = currentShutter;
			int targetIsoIndex = currentIso;

			if (mLrTimelapseHcDirection == 0) {
				Log.i(TAG, "under exposure check");
				if (getLrTimelapseHcAverage() < mLrtHcReferenceAverage) {

						Log.i(TAG, String.format("under exposure valid current: %d", mLrTimelapseHcFrameCurrent));

						// The shutter index moves down by the step. Below mLrTimelapseHcMinShutter
						// the excess goes to ISO instead, capped at mLrTimelapseHcMaxIso and the
						// list end. For example, shutter 12, step 3 and min 10 give 9, so the
						// shutter index becomes 10 and ISO rises by 1.
						targetShutterIndex -= Math.abs(mLrtHcEvStep);
						if (targetShutterIndex < mLrTimelapseHcMinShutter) {
							int diff = mLrTimelapseHcMinShutter - targetShutterIndex;
							targetShutterIndex += diff;
							targetIsoIndex += diff;
							if (targetIsoIndex > mLrTimelapseHcMaxIso) {
								targetIsoIndex = mLrTimelapseHcMaxIso;
							}
							if (targetIsoIndex > maxIso) {
								targetIsoIndex = maxIso;
							}
						}

					// The running average is reset only when the threshold was crossed, so frames
					// keep adding to it until then.
					resetLrtHcAverage();
				}
			} else {
				Log.i(TAG, "over exposure check");
				if (getLrTimelapseHcAverage() > mLrtHcReferenceAverage) {
						Log.i(TAG, String.format("over exposure valid current: %d", mLrTimelapseHcFrameCurrent));
						// The ISO index moves down by the step but not below 1; the shortfall
						// moves the shutter index up instead, capped at the list end. For example,
						// ISO 2 with step 3 gives -1, so ISO becomes 1 and the shutter index rises
						// by 2.
						targetIsoIndex -= Math.abs(mLrtHcEvStep);
						if (targetIsoIndex < 1) {
							int diff = Math.abs(targetIsoIndex) + 1;
							targetIsoIndex = 1;
							targetShutterIndex += diff;
							if (targetShutterIndex > maxShutter) {
								targetShutterIndex = maxShutter;
							}
						}

					resetLrtHcAverage();
				}
			}

			if (targetShutterIndex != currentShutter) {
				int result = setDevicePropValue(0xd102, propShutter.getEnumeration().get(targetShutterIndex), true);
				// A write that does not return 0x2001 stores its target index for
				// vendorSetTargetShutterAndIso to retry.
				if (result != 0x2001) {
					mLrtHcTargetShutter = targetShutterIndex;
				}
			}
			if (targetIsoIndex != currentIso) {
				int result = setDevicePropValue(0xd103, propIso.getEnumeration().get(targetIsoIndex), true);
				if (result != 0x2001) {
					mLrtHcTargetIso = targetIsoIndex;
				}
			}


		}
	}

	@Override
	protected boolean vendorSetTargetShutterAndIso() {

		boolean result = false;

		// Each stored target is written once and cleared whatever the outcome; returns true if at
		// least one write was sent.
		if (mLrtHcTargetShutter != -1) {
			PtpProperty propShutter = getPtpProperty(0xd102);
			if (propShutter != null) {
				setDevicePropValue(0xd102, propShutter.getEnumeration().get(mLrtHcTargetShutter), true);
				result = true;
			}
			mLrtHcTargetShutter = -1;
		}

		if (mLrtHcTargetIso != -1) {
			PtpProperty propIso = getPtpProperty(0xd103);
			if (propIso != null) {
				setDevicePropValue(0xd103, propIso.getEnumeration().get(mLrtHcTargetIso), true);
				result = true;
			}
			mLrtHcTargetIso = -1;
		}
		return result;
	}

	@Override
	protected int vendorToggleRawJpgCapture(boolean toJpg) {

		// Reports 0x2001 (OK) without sending anything to the camera.
		return 0x2001;
	}


	@Override
	protected boolean vendorIsBackupImage(PtpObjectInfo info) {
		return false;
	}



	@Override
	protected void vendorExecuteBusyTasks() {
		Log.i(TAG, "Canon execute busy task");
		// The queue is drained under mBusyTaskSync, but each task runs on its own new thread.
		// Tasks therefore start in queue order yet run in parallel and may finish in any order.
		synchronized (mBusyTaskSync ) {
			while (mBusyTasks.size() > 0) {
				final BusyTaskExecutor task = mBusyTasks.poll();
				if (task != null) {
					Log.i(TAG, "Executing busy task");
					new Thread(new Runnable() {
						@Override
						public void run() {
							task.onExecuteBusyTask();
						}
					}).start();
				}

			}
		}
	}
}
