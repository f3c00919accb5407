/*
 * Drives a PTP camera through vendor command and property codes, filling in the hooks the base
 * device class calls for initialization, live view, capture (normal, bulb and SDRAM), focus drive,
 * movie recording, event handling, camera profiles, custom bracketing, exposure ramping and
 * deferred property writes. Nearly every operation builds a command with newPtpCommand, executes
 * it, and checks getIsExecuteSuccess together with isResponseOk or isDataOk; settings are read
 * from the cached PtpProperty map and written through setDevicePropValue, which refreshes the
 * cache after an OK response. Fields carry state between calls: mUserChangedLiveView ties the live
 * view start and stop commands to property-change handling, the saved AF modes tie capture setup
 * to later restoration, and the internal bracketing fields hold values to write back. After
 * capture, AF and live view commands, waitDeviceReady polls command 37064 until the camera stops
 * answering busy.
 */
package com.telnonex.dashboard.lib.ptp.device;

import android.util.Log;

import com.telnonex.dashboard.lib.helper.CustomBracketingHelper;
import com.telnonex.dashboard.lib.helper.ImageObjectHelper;
import com.telnonex.dashboard.lib.helper.ThreadBase;
import com.telnonex.dashboard.lib.ptp.PtpBuffer;
import com.telnonex.dashboard.lib.ptp.PtpObjectInfo;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.command.PtpCommand;
import com.telnonex.dashboard.lib.ptp.command.PtpHighspeedPartialObjectProcessor;
import com.telnonex.dashboard.lib.ptp.command.PtpPartialObjectProcessor;
import com.telnonex.dashboard.lib.ptp.communicator.PtpCommunicatorBase;
import com.telnonex.dashboard.lib.service.PtpService;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Camera-specific device built on PtpDeviceBase; the base class owns the property cache, busy
 * status and events, and calls the vendor* hooks below.
 */
public class PtpDeviceNikon extends PtpDeviceBase {
    private static final String TAG = PtpDeviceNikon.class.getSimpleName();

    /**
     * Host-mode state captured when live view starts, so vendorEndLiveView can switch the camera
     * mode back if ending live view leaves it different.
     */
    private boolean mLiveViewHostMode = false;
    /**
     * Set true around our own live view start and stop commands so the on-to-off change of
     * property 53666 that they cause is not reported as the camera stopping live view by itself.
     */
    private boolean mUserChangedLiveView = false;
    /**
     * True only while setLvAfToManual has forced property 53345 to 4 and setOldAfMode has not yet
     * written mOldLvAfMode back.
     */
    private boolean mLvAfModeChanged = false;
    /**
     * Value of property 53345 before setLvAfToManual changed it; only meaningful while
     * mLvAfModeChanged is true.
     */
    private Object mOldLvAfMode;

    // properties saved to and restored from a camera profile
    private int[] mProfileProperties =
            new int[] {
                    20494, 53497, 20487, 20493, 20484, 20483, 20495, 20485, 20491, 20508,
                    53601, 53334, 20496, 53760, 53582, 20499, 20504, 20492, 53542, 53440,
                    53368, 53441, 53444, 53341, 53302, 53408, 53409, 53410, 53392
            };
    // flash commander properties
    private int[] mFlashCommandProperties = new int[] {
            53712, 53713, 53714, 53715, 53716, 53717, 53718, 53719, 53720, 53721,
            53722, 53723, 53724
    };

    /**
     * Both arguments go straight to the base class, which holds the service used for master/slave
     * updates and the communicator that carries every command.
     */
    public PtpDeviceNikon(PtpService ptpService, PtpCommunicatorBase ptpCommunicator) {
        super(ptpService, ptpCommunicator);
    }

    /**
     * Shuts down in a fixed order: live view is ended before the mode switch, then property 53515
     * is put back to 0 (the value the log calls sdcard mode, where vendorStartLiveView uses 1 for
     * SDRAM), and finally property 53744 is cleared.
     */
    @Override
    protected void internalStop() {
        Log.i(TAG, "ending live view");
        endLiveViewDisplay(true);
        Log.i(TAG, "switching to camera mode");
        changeCameraModeCommand(true, false);
        Log.i(TAG, "switching to sdcard mode");
        setDevicePropValue(53515, 0, true);
        // Property 53744 is written only when the camera reports it; initialization sets it to 1,
        // so stopping puts it back to 0.
        if (getIsPtpPropertySupported(53744)) {
            setDevicePropValue(53744, 0, true);
        }
    }

    @Override
    protected void executeVendorPreDeviceInitialization() {
        // no need for now
    }

    /**
     * Runs once during device setup, after the standard device info is known and before
     * post-initialization.
     */
    @Override
    protected void executeVendorDeviceInitialization() {
        // For product 0x042C the command list is extended by hand so later getIsCommandSupported
        // checks report these commands, and property 53504 is loaded explicitly since the normal
        // property list does not bring it in for that model.
        switch (getProductId()) {
            case 0x042C:
                mDeviceInfo.addCommand(37057);
                mDeviceInfo.addCommand(37058);
                mDeviceInfo.addCommand(37063);
                mDeviceInfo.addCommand(37064);
                mDeviceInfo.addCommand(37377);
                mDeviceInfo.addCommand(37378);
                mDeviceInfo.addCommand(37379);
                mDeviceInfo.addCommand(37380);
                mDeviceInfo.addCommand(37381);
                mDeviceInfo.addCommand(37383);
                mDeviceInfo.addCommand(38148);
                processLoadedProperty(getDevicePropDescCommand(53504).execute());
                break;
        }
        // Vendor property codes can only be listed through command 37066, so without it the vendor
        // properties and the capability flags set by loadVendorProperties stay as the base class
        // left them.
        if (getIsCommandSupported(37066)) {
            this.loadVendorProperties();
        }
        // Property 53744 is set to 1 for every product that reports it except 0x0420;
        // getVendorStorageIdsCommand later chooses the vendor storage list command only when this
        // property reads 1.
        if (getIsPtpPropertySupported(53744)) {
            if (getProductId() != 0x0420)
                setDevicePropValue(53744, 1, true);
        }
    }

    private PtpCommand getVendorPropCodesCmd() {
        return newPtpCommand(37066);
    }

    /**
     * Fetches the list of vendor property codes as a u16 array and queries the description of each
     * code one by one, so the number of round trips grows with the list length.
     */
    private void loadVendorProperties() {
        Log.i(TAG, "Load vendor properties");
        PtpCommand cmd = getVendorPropCodesCmd().execute();
        if (cmd.getIsExecuteSuccess() && cmd.isDataOk()) {
            cmd.incomingData().parse();
            int props[] = cmd.incomingData().nextU16Array();
            if (props != null) {
                for (int i = 0; i < props.length; i++) {
                    PtpCommand pCmd = getDevicePropDescCommand(props[i]).execute();
                    processLoadedProperty(pCmd);
                }
            }
        }
        // The capability flags are computed even when the property list command fails, from
        // whatever commands and properties are known by now; the movie state reads the cached
        // property 53412, so it is only accurate if that property was loaded above.
        mIsLiveViewSupported = this.getIsCommandSupported(37377);
        mIsMovieRecordingSupported = this.getIsCommandSupported(37386);
        mIsRecordingMediaSupported = getIsPtpPropertySupported(53515);
        mIsMovieRecordingStarted = vendorGetIsMovieRecStarted();
        mIsAfSupported = getIsCommandSupported(37057);
    }

    /**
     * Called for each property loaded or refreshed; only the codes listed here trigger extra work,
     * all others are just cached by the base class.
     */
    @Override
    protected void vendorProcessPtpProperty(PtpProperty property) {
        switch (property.getPropertyCode()) {
            case 20487:
            case 20495:
            case 53504:
                // Properties 20487, 20495 and 53504 are mirrored between devices: the master
                // notifies listeners about all slaves, while a slave pushes itself to the master
                // unless the change came from a master update (mIsMasterUpdate), which keeps the
                // two from bouncing updates back and forth.
                if (getIsMasterDevice()) {
                    // we need to notify all listeners about slaves status
                    updatePtpSlaves();
                } else {
                    if (mPtpService.getMasterDevice() != null && !mIsMasterUpdate)
                        mPtpService.getMasterDevice().updateSlaveDevice(this);
                }
                break;
            case 53368:
                // When property 53368 reads 1, property 53441 is re-queried so its cached value
                // matches the new setting.
                if ((Integer) property.getValue() == 1) {
                    updateDevicePropDescCommand(53441);
                }
                break;
            case 53442:
                // The burst number follows the step only while bracketing (53440) is on.
                PtpProperty bracketing = getPtpProperty(53440);
                if (bracketing != null && (Integer) bracketing.getValue() == 1)
                    changeBracketingBurstNumber();
                break;
            // Keeps mIsLiveViewEnabled in sync with property 53666 (1 means on); the previous
            // value is kept to detect transitions.
            case 53666: {
                boolean wasLiveViewEnabled = mIsLiveViewEnabled;
                mIsLiveViewEnabled = (Integer)property.getValue() == 1;
                // Network clients only mirror the flag; the transition handling and the
                // SDRAM-to-card switch are left to the device that owns the connection.
                if (!getIsNetworkClient()) {
                    if (wasLiveViewEnabled != mIsLiveViewEnabled) {
                        if (wasLiveViewEnabled) {
                            // Our own end call sets mUserChangedLiveView until this change
                            // arrives, so the resulting on-to-off change is swallowed here. Any
                            // other change counts as the camera stopping live view.
                            if (mUserChangedLiveView) {
                                mUserChangedLiveView = false; // ignore
                            } else {
                                // camera stoped live view by itself
                                setDevicePropValue(53515, 0, true); //camera
                                sendPtpDeviceEvent(PtpDeviceEvent.LiveviewStop);
                            }
                        }
                    }
                }
                break;
            }
            // Property 53667 holds the live view zoom step; any value above 0 counts as zoomed
            // (see vendorZoomLiveView for the 0 to 5 range).
            case 53667:
                mIsLvZoomed = (Integer)property.getValue() > 0;
                break;
        }
    }

    /**
     * Re-queries every cached property from the camera, one command per property, and passes each
     * result through processLoadedProperty so vendorProcessPtpProperty runs again for each.
     */
    @Override
    protected void vendorUpdateAllProperties() {
        for (PtpProperty prop : mPtpProperties.values()) {
            processLoadedProperty(getDevicePropDescCommand(prop.getPropertyCode()).execute());
        }
    }

    /**
     * If the camera already reports live view on, only the UI is told; otherwise live view is
     * started only when the user preference asks for it at start.
     */
    @Override
    protected void executeVendorPostDeviceInitialization() {
        if (mIsLiveViewEnabled) {
            this.sendPtpDeviceEvent(PtpDeviceEvent.LiveviewStart);
        } else if (mPrefs.getLiveViewAtStart()){
            this.enterLiveViewAtStart();
        }
    }

    /**
     * Command 37381 takes the AF area position as two parameters in the camera's display-area
     * coordinates computed by vendorChangeLiveViewFocus.
     */
    private PtpCommand changeAfAreaCommand(int x, int y) {
        return newPtpCommand(37381)
                .addParam(x).addParam(y);
    }


    /**
     * Maps a tap on the screen to a camera AF area position by reading the current live view frame
     * header. Worked example with aspect kept: live view 640x480 (aspect 1.333), screen 1920x1080;
     * the width that fits is 1080 x 1.333 = 1440, so 240 pixels of side bars are removed from x. A
     * tap at (960, 540) becomes (720, 540); xScale = yScale = 1440/640 = 2.25. With a display size
     * of 640x480 centred at (3000, 2000), dLeft = 2680 and dTop = 1760, so finalX = 2680 +
     * 720/2.25 = 3000 and finalY = 1760 + 540/2.25 = 2000: the centre tap lands on the area
     * centre.
     */
    @Override
    protected void vendorChangeLiveViewFocus(float x, float y, int screenWidth, int screenHeight) {
        // The live view command is executed here only to read its header; the image part of the
        // data is not used.
        PtpCommand cmd = vendorGetLiveViewCommand();
        if (cmd.getIsExecuteSuccess() && cmd.isDataOk()) {
            float destX = x;
            float destY = y;
            float currentScreenWidth = screenWidth;
            float currentScreenHeight = screenHeight;

            cmd.incomingData().parse();
            // On these product IDs the header carries 8 extra bytes before the sizes, so the read
            // offset is advanced to keep the following fields aligned.
            switch (getProductId()) {
                case 0x042D:
                case 0x042F:
                case 0x0430:
                case 0x0431:
                case 0x0432:
                case 0x0434:
                    // skip additional header fields
                    cmd.incomingData().setOffset(cmd.incomingData().offset() + 8);
                    break;
            }
            // Header layout as read here: live view width and height, 4 skipped bytes, display
            // area width and height, then the display area's centre position, each read with
            // nextU16(true).
            int lvSizeX = cmd.incomingData().nextU16(true);
            int lvSizeY = cmd.incomingData().nextU16(true);
            cmd.incomingData().setOffset(cmd.incomingData().offset() + 4);
            int dispSizeX = cmd.incomingData().nextU16(true);
            int dispSizeY = cmd.incomingData().nextU16(true);
            int dispAreaPosCenterX = cmd.incomingData().nextU16(true);
            int dispAreaPosCenterY = cmd.incomingData().nextU16(true);

            // With aspect ratio kept the picture is letterboxed inside the view, so the tap must
            // first be shifted by the empty border before scaling.
            if (mPrefs.getLiveViewKeepAspectRatio()) {
                float aspect = (float) lvSizeX / (float) lvSizeY;

                float suggestedWidth = currentScreenHeight * aspect;

                // If the fitted width would overflow, the picture fills the width instead and the
                // height shrinks; e.g. screen 800x1080 with aspect 1.333 gives height 800/1.333 =
                // 600, and 240 pixels are taken off y.
                if (suggestedWidth > screenWidth) {
                    // need to increase view height
                    suggestedWidth = currentScreenWidth;
                    float suggestedHeight = suggestedWidth / aspect;
                    currentScreenHeight = suggestedHeight;
                } else {
                    currentScreenWidth = suggestedWidth;
                }

                destX -= (screenWidth - currentScreenWidth) / 2;
                destY -= (screenHeight - currentScreenHeight) / 2;
            }

            // Clamping keeps taps on the bars inside the picture, so a tap on the left bar maps to
            // the left edge rather than a negative position.
            if (destX < 0)
                destX = 0;
            else if (destX > currentScreenWidth)
                destX = currentScreenWidth;
            if (destY < 0)
                destY = 0;
            else if (destY > currentScreenHeight)
                destY = currentScreenHeight;
            // xScale converts screen pixels to live view pixels; xScale2 is live view size over
            // display area size, so dividing by it converts live view pixels into display-area
            // units before adding the area's top-left corner.
            float xScale = currentScreenWidth / (float) lvSizeX;
            float yScale = currentScreenHeight / (float) lvSizeY;
            float xScale2 = (float) lvSizeX / dispSizeX;
            float yScale2 = (float) lvSizeY / dispSizeY;

            float dxCenter = ((float) dispSizeX / 2);
            float dyCenter = ((float) dispSizeY / 2);

            float dLeft = dispAreaPosCenterX - dxCenter;
            float dTop = dispAreaPosCenterY - dyCenter;

            int finalX = (int) (dLeft + ((destX / xScale) / xScale2));
            int finalY = (int) (dTop + ((destY / yScale) / yScale2));
            changeAfAreaCmd(finalX, finalY);
        }
    }

    /**
     * A running AF drive is cancelled before moving the area, and AF is restarted afterwards only
     * when the live view auto focus preference is on; tryAfDrive blocks until the camera reports
     * ready.
     */
    @Override
    protected void vendorChangeAfAreaCommand(int x, int y) {

        if (mAfRunning) {
            vendorStopAfDrive();
        }
        PtpCommand cmd = changeAfAreaCommand(x, y).execute();
        if (cmd.getIsExecuteSuccess() && cmd.isDataOk()) {
            Log.d(TAG, "changeAfAreaCommand OK");
        } else {
            Log.d(TAG, "changeAfAreaCommand failed");
            if (cmd != null) {
                Log.d(TAG,"changeAfAreaCommand response: " + cmd.getResponseCode());
            }
        }
        if (mPrefs.getLiveViewAutoFocus()) {
            vendorStartAfDrive();
        }
    }

    /**
     * Derives the number of shots per bracketing burst from the cached settings; 3 is the default
     * when nothing matches. Property 53368 chooses the step property (1 uses 53442, 3 uses 53445,
     * other values keep 3), and the step value maps 0 or 1 to 2, 5 to 5, 6 to 7 and 7 to 9; any
     * other step value also keeps 3. Example: 53368 = 1 and 53442 = 6 give 7 shots.
     */
    private int getBracketingNumber() {
        PtpProperty prop = getPtpProperty(53368);
        int val = 3;
        if (prop != null) {
            switch ((Integer) prop.getValue()) {
                case 1:
                    prop = getPtpProperty(53442);
                    break;
                case 3:
                    prop = getPtpProperty(53445);
                    break;
                default:
                    prop = null;
                    break;
            }
            if (prop != null) {
                switch ((Integer) prop.getValue()) {
                    case 0:
                    case 1:
                        val = 2;
                        break;
                    case 5:
                        val = 5;
                        break;
                    case 6:
                        val = 7;
                        break;
                    case 7:
                        val = 9;
                        break;
                }
            }
        }
        return val;
    }

    /**
     * Turns bracketing property 53440 off, then writes back the values saved when bracketing was
     * turned on; each saved value is cleared after use, so a second call only rewrites 53440.
     */
    private void disableCameraBracketing() {
        setDevicePropValue(53440, 0, true);
        if (mInternalBracketingShootingMode != null) {
            setDevicePropValue(20499, mInternalBracketingShootingMode, true);
            mInternalBracketingShootingMode = null;
        }

        if (mInternalBracketingBurstNumber != null) {
            setDevicePropValue(20504, mInternalBracketingBurstNumber, true);
            mInternalBracketingBurstNumber = null;
        }
    }

    /**
     * Sets property 20504 to the burst count from getBracketingNumber; nothing happens when 20504
     * is not known to the cache.
     */
    private void changeBracketingBurstNumber() {
        PtpProperty prop = getPtpProperty(20504);
        if (prop != null) {
            // The burst number is saved before it is first overwritten so
            // disableCameraBracketing can write it back.
            if (mInternalBracketingBurstNumber == null)
                mInternalBracketingBurstNumber = prop.getValue();
            setDevicePropValue(20504, getBracketingNumber(), true);
        }
    }

    @Override
    protected void vendorDisableInternalBracketing() {
        disableCameraBracketing();
    }

    /**
     * Toggles camera bracketing based on the cached value of property 53440: 0 turns it on, any
     * other value turns it off through disableCameraBracketing.
     */
    @Override
    protected void vendorToggleInternalBracketing() {
        PtpProperty prop = getPtpProperty(53440);
        if (prop != null) {
            if ((Integer) prop.getValue() == 0) {
                // need to disable custom bracketing before
                setIsCustomBracketingEnabled(false);
                //switch bracketing
                setDevicePropValue(53440, 1, true);
                // The current value of property 20499 is saved before writing 2 to it. A response
                // of 8207 (which vendorMoveFocusByStep logs as AccessDenied) makes the code switch
                // camera mode and retry the write once. If 20499 is not known, neither it nor the
                // burst number is changed.
                prop = getPtpProperty(20499);
                if (prop != null) {
                    mInternalBracketingShootingMode = prop.getValue();
                    if (setDevicePropValue(20499, 2, true) == 8207) {
                        vendorChangeCameraMode(false, true);
                        setDevicePropValue(20499, 2, true);
                    }
                    changeBracketingBurstNumber();
                }
            } else {
                disableCameraBracketing();
            }
        }
    }

    /**
     * Forces property 53345 to 4 for a capture without AF; the old value is saved only when it was
     * not already 4, so a repeated call does not overwrite an earlier saved mode. setOldAfMode
     * writes it back after capture.
     */
    private void setLvAfToManual() {
        PtpProperty prop = getPtpProperty(53345);

        if (prop != null) {
            Integer oldAfMode = (Integer) prop.getValue();
            if (oldAfMode != 4) {
                setDevicePropValue(53345, 4, true);
                mOldLvAfMode = oldAfMode;
                mLvAfModeChanged = true;
            }
        }
    }

    /**
     * Same pattern as setLvAfToManual for property 53601, using the base class fields mOldAFMode
     * and mAfModeChanged that setOldAfMode reads.
     */
    private void setAfToManual() {
        PtpProperty prop = getPtpProperty(53601);

        if (prop != null) {
            Integer oldAfMode = (Integer) prop.getValue();
            if (oldAfMode != 4) {
                setDevicePropValue(53601, 4, true);
                mOldAFMode = oldAfMode;
                mAfModeChanged = true;
            }
        }
    }

    /**
     * Chooses the capture command and its parameters, and performs the AF or live view changes
     * that must happen before it is sent. Cameras with command 37383 take a first parameter of
     * 0xFFFFFFFE only when AF is wanted outside live view, otherwise 0xFFFFFFFF, plus a second
     * parameter of 1 for SDRAM or 0 for card. Product 0x0420 instead gets a single 0xFFFFFFFF
     * parameter, using command 37056 for SDRAM, and skips all AF handling.
     */
    @Override
    protected PtpCommand getVendorInitiateCaptureCommand(boolean sdram, boolean doAF) {
        PtpCommand cmd;
        // Live view state is queried from the camera rather than taken from the cache, since it
        // decides the parameters and whether AF runs here.
        boolean isInLiveview = getIsInLiveView();
        Log.d(TAG, "getVendorInitiateCaptureCommand");
        if (getIsCommandSupported(37383)) {
            Log.d(TAG, "using InitiateCaptureRecInMedia");
            cmd = newPtpCommand(37383);
            switch (getProductId()) {
                case 0x0420:
                    if (sdram) {
                        cmd = newPtpCommand(37056);
                    }
                    cmd.addParam(0xFFFFFFFF);
                    break;
                default:
                    if (doAF) {
                        if (!isInLiveview) {
                            cmd.addParam(0xFFFFFFFE);
                        } else {
                            cmd.addParam(0xFFFFFFFF);
                        }
                    } else {
                        cmd.addParam(0xFFFFFFFF);
                        // Without AF the AF modes are set to 4 before the command is returned;
                        // nikonInitiateCapture restores them through setOldAfMode once the capture
                        // is done, or finishBulbMode does after a bulb exposure.
                        setAfToManual();
                        if (isInLiveview)
                            setLvAfToManual();
                    }

                    if (sdram) {
                        cmd.addParam(1);
                    } else {
                        cmd.addParam(0);
                    }

                    // In live view the AF drive is run here, before the capture command is sent,
                    // and tryAfDrive returns only after the camera reports ready.
                    if (isInLiveview && doAF) {
                        tryAfDrive();
                    }
                    break;
            }
        } else {
            Log.d(TAG, "using initiatecapture");
            // Fallback for cameras without 37383: standard command 4110, replaced by 37056 for
            // SDRAM and by 37067 for SDRAM with AF outside live view, when those commands exist.
            cmd = newPtpCommand(4110);
            if (sdram) {
                if (getIsCommandSupported(37056)) {
                    cmd = newPtpCommand(37056).addParam(0xFFFFFFFF);
                }
                if (doAF && !isInLiveview) {
                    if (getIsCommandSupported(37067)) {
                        cmd = newPtpCommand(37067);
                    }
                }
            } else {
                // A card capture without AF in live view ends live view first.
                if (isInLiveview && !doAF) {
                    this.endLiveViewDisplay(true);
                }
            }
            // Afterwards, without AF the AF mode is forced to 4; with AF in live view the AF drive
            // runs first, and for a card capture the mode is then forced to 4 and live view ended,
            // so the capture itself does not focus again.
            if (!doAF) {
                setAfToManual();
            } else if (isInLiveview) {
                tryAfDrive();
                if (!sdram) {
                    setAfToManual();
                    this.endLiveViewDisplay(true);
                }
            }
        }

        return cmd;
    }

    /**
     * Issues a fresh description query for property 53666 so the answer reflects the camera now;
     * false when the property cannot be read.
     */
    private boolean getIsInLiveView() {
        boolean result = false;

        processLoadedProperty(getDevicePropDescCommand(53666).execute());
        PtpProperty prop = getPtpProperty(53666);

        if (prop != null) {
            result = ((Integer)prop.getValue()) != 0;
        }
        return result;
    }

    /**
     * mNeedReturnToLiveview ends up true only when the camera is in live view right now and the
     * return-to-live-view preference is on; vendorReturnToLiveViewAfterCapture reads it after
     * capture.
     */
    private void checkReturnToLiveViewAfterCapture(boolean sdram, boolean doAf) {
        mNeedReturnToLiveview = false;
        Log.i(TAG, "Check if we need to return to live view after capture");
        mNeedReturnToLiveview = getIsInLiveView();
        Log.i(TAG, "Need to return to live view: " + mNeedReturnToLiveview);

        if (mNeedReturnToLiveview) {
            mNeedReturnToLiveview = mPrefs.getLiveViewReturn();
        }
    }
    /**
     * Polls command 37064 and returns its last response code. 8217 (logged as DeviceBusy) causes
     * another poll after 10 ms, with no upper limit on attempts; 8193, 41472 and any other code
     * end the loop. If the command cannot be executed the loop ends and 0, or the code from an
     * earlier poll, is returned.
     */
    private int waitDeviceReady() {
        int responseCode = 0;
        boolean again = false;
        do {
            again = false;
            PtpCommand cmd = newPtpCommand(37064).execute();
            if (cmd.getIsExecuteSuccess()) {
                responseCode = cmd.getResponseCode();

                switch (responseCode) {
                    case 8193:
                        Log.d(TAG, "DeviceReady response OK");
                        break;
                    case 8217:
                        Log.i(TAG, "DeviceReady DeviceBusy");
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException ex) {

                        }
                        again = true;
                        break;
                    case 41472:
                        Log.i(TAG,"DeviceReady BULB Release busy mode");
                        break;
                    default:
                        Log.i(TAG,String.format("DeviceReady response: %04X", cmd.getResponseCode()));
                        break;
                }
            }
        } while(again);

        return responseCode;
    }

    @Override
    protected void vendorInitiateCapture(boolean returnToLiveview, boolean sdram, boolean doAf) {
        // A capture without a bulb time keeps no time from an earlier bulb shot.
        if (!mIsInBulbMode) {
            mBulbTime = 0;
        }
        // Capture requested through the base class goes through the shared routine also used for
        // bulb captures.
        nikonInitiateCapture(returnToLiveview, sdram, doAf);
    }

    /**
     * Returns the waitDeviceReady code after an accepted capture command, or 0 when the camera did
     * not accept it. Example: a normal shot ends with 8193; a shot the camera holds open answers
     * 41472, which starts the bulb timer and bulb mode instead of restoring the AF modes.
     */
    private int nikonInitiateCapture(boolean returnToLiveview, boolean sdram, boolean doAF) {
        int result = 0;
        if (returnToLiveview) {
            // The live view check runs before the capture command, because that command may end
            // live view.
            checkReturnToLiveViewAfterCapture(sdram, doAF);
        }
        Log.d(TAG, "Initiate capture sdram: " + sdram + " returnToLV: " + returnToLiveview + " performaAF: " + doAF);
        mCaptureStart = System.currentTimeMillis();
        this.sendPtpDeviceEvent(PtpDeviceEvent.CaptureInitiated, null);
        Log.d(TAG, "Before capture");
        // getInitiateCaptureCommand (base class) is expected to reach
        // getVendorInitiateCaptureCommand, so AF changes happen here before the command is sent.
        PtpCommand cmd = getInitiateCaptureCommand(sdram, doAF).execute();
        Log.d(TAG, "After capture");
        if (cmd.getIsExecuteSuccess() && cmd.isResponseOk()) {
            mIsInCapture = true;
            sendPtpDeviceEvent(PtpDeviceEvent.CaptureStart, null);
            result = waitDeviceReady();
            switch (result) {
                case 8193:
                    break;
                case 41472:
                    // start Bulb
                    createBulbTimer();
                    mIsInBulbMode = true;
                    break;
                default: // other error
                    Log.i(TAG, String.format("Initiate capture response: %04X", cmd.getResponseCode()));
                    break;
            }

            // In bulb mode the AF modes stay forced until finishBulbMode, because the exposure is
            // still running.
            if (mIsInBulbMode) {
                sendPtpDeviceEvent(PtpDeviceEvent.BulbModeStart, null);
            } else {
                this.setOldAfMode();
            }
        } else {
            Log.d(TAG,String.format("initiate cpature response: %#04x", cmd.getResponseCode()));
            // Failure releases busy status 1, the status vendorStartCapture adds before starting a
            // normal capture.
            removeBusyStatus(1);
        }
        return result;
    }

    @Override
    protected void vendorCancelBulbMode() {
        terminateCapture();
    }

    /**
     * Acts as a toggle: while bulb mode is on it ends the exposure; otherwise it marks busy status
     * 3 and starts a capture, releasing status 3 at once unless the camera answered 41472 and so
     * entered bulb mode.
     */
    @Override
    protected void vendorStartBulbCapture(boolean returnToLiveview, boolean sdram, long bulbTime) {
        mBulbTime = bulbTime;

        if (mIsInBulbMode) {
            // stop bulb mode
            Log.i(TAG,"Stoping BULB mode");
            terminateCapture();
        } else {

            addBusyStatus(3);

            if (nikonInitiateCapture(returnToLiveview, sdram, mPrefs.getAFBeforeCapture()) != 41472) {
                // error capturing
                removeBusyStatus(3);
            }
        }
    }

    /**
     * Writes back the AF modes saved by setAfToManual and setLvAfToManual; each flag is cleared
     * even if the property is no longer supported, so the saved value is used at most once.
     */
    private void setOldAfMode() {
        if (mAfModeChanged) {
            Log.d(TAG, "Setting back old AF mode");
            // revert old AF mode
            if (this.getIsPtpPropertySupported(53601))
                setDevicePropValue(53601, mOldAFMode, true);
            mAfModeChanged = false;
        }
        if (mLvAfModeChanged) {
            Log.d(TAG, "Setting back old LV AF mode");
            if (this.getIsPtpPropertySupported(53345))
                setDevicePropValue(53345, mOldLvAfMode, true);
            mLvAfModeChanged = false;
        }
    }

    /**
     * While bulb mode is active the start action ends the exposure instead of starting a new
     * capture.
     */
    @Override
    protected void vendorStartCapture(boolean returnToLiveview, boolean sdram) {
        if (mIsInBulbMode) {
            // stop bulb mode
            Log.i(TAG,"Stoping BULB mode");
            terminateCapture();
        } else {
            // Busy status 1 is set here and released by nikonInitiateCapture on failure.
            addBusyStatus(1);
            // With custom bracketing on, a bulb shutter setting still takes a single capture,
            // since bracketing cannot be applied to a bulb exposure.
            if (mCustomBracketingEnabled) {
                if (this.isBulbCapture()) {
                    this.initiateCapture(returnToLiveview, sdram, mPrefs.getAFBeforeCapture());
                } else {
                    this.initCustomBracketing();
                }
            } else {
                this.initiateCapture(returnToLiveview, sdram, mPrefs.getAFBeforeCapture());
            }
        }
    }

    /**
     * Ends a bulb exposure with command 37388 and two zero parameters; a response of 8198 causes
     * one retry with no parameters. Only an OK response runs finishBulbMode, so on any other
     * result mIsInBulbMode stays true although the bulb timer has already been stopped.
     */
    private void terminateCapture() {
        Log.d(TAG,"Terminating BULB capture");
        stopBulbTimer();
        PtpCommand cmd = newPtpCommand(37388).addParam(0).addParam(0).execute();

        if (cmd.getIsExecuteSuccess()) {
            if (cmd.isResponseOk()) {
                Log.d(TAG,"Bulb terminate capture with 2 params ok");
                finishBulbMode();
            } else if (cmd.getResponseCode() == 8198) {
                Log.d(TAG,"Executing Bulb terminate capture with no params");
                // try without params
                cmd = newPtpCommand(37388).execute();
                if (cmd.getIsExecuteSuccess() && cmd.isResponseOk()) {
                    Log.d(TAG,"Bulb terminate capture with no params OK");
                    finishBulbMode();
                }
            } else {
                Log.d(TAG,"Bulb terminate capture other result: " + cmd.getResponseCode());
            }
        } else {
            Log.d(TAG,"Bulb Terminate capture null result");
        }
    }

    /**
     * Clears the bulb flag before sending BulbModeEnd, then restores the AF modes that were forced
     * for the capture.
     */
    private void finishBulbMode() {
        mIsInBulbMode = false;

        sendPtpDeviceEvent(PtpDeviceEvent.BulbModeEnd, null);
        this.setOldAfMode();
    }

    /**
     * Bulb when property 20493 holds 0xFFFFFFFF; the value is cast to Long, so the cache must
     * store this property as a Long.
     */
    @Override
    protected boolean vendorGetIsBulbCapture() {
        PtpProperty prop = getPtpProperty(20493);
        return prop != null && ((Long)prop.getValue()).longValue() == 0xFFFFFFFFL;
    }

    /**
     * Runs after capture. If live view is already back, only the UI is told; if not, a background
     * thread starts it once the camera allows.
     */
    @Override
    protected void vendorReturnToLiveViewAfterCapture() {
        Log.i(TAG, "Check return to live view: " + mNeedReturnToLiveview);
        if (mNeedReturnToLiveview) {
            boolean isLv = false;

            PtpProperty prop = getPtpProperty(53666);

            // Uses the cached property 53666, not a fresh query, to decide whether live view is
            // already on.
            if (prop != null)
                isLv = ((Integer)prop.getValue()) == 1;


            Log.i(TAG, "Need return to live view, is LV enabled: " + isLv);

            if (isLv) {
                mNeedReturnToLiveview = false;
                this.sendPtpDeviceEvent(PtpDeviceEvent.LiveviewStart);
            } else {
                // The thread reads the cached property 53668 up to 11 times, 500 ms apart (about 5
                // seconds), and starts live view when the value is 0 or 1. Example: five busy
                // readings then a 0 start live view after about 2.5 seconds; after 11 busy
                // readings it gives up and mNeedReturnToLiveview stays true.
                new Thread(new Runnable() {
                    @Override
                    public void run () {
                        boolean again = true;
                        int retry = 0;
                        while (again) {
                            PtpProperty prop = getPtpProperty(53668);
                            if (prop != null) {
                                long val = (long)prop.getValue();
                                if (val == 0 || val == 1) {
                                    PtpDeviceNikon.this.startLiveViewDisplay(true);
                                    mNeedReturnToLiveview = false;
                                    again = false;
                                } else {
                                    retry++;
                                    Log.d(TAG, "Liveview busy after capture, retry: " + retry);
                                    if (retry > 10) {
                                        again = false;
                                    } else {
                                        try {
                                            Thread.sleep(500);
                                        } catch (InterruptedException ex) {
                                            Log.d(TAG,"LV sleep interrupted: " + ex.getMessage());
                                        }
                                    }
                                }
                            } else {
                                // without 53668 there is nothing to wait for
                                again = false;
                            }
                        }
                    }
                }).start();
            }
        }
        else {
            // When no return is needed, a live view that is still running after capture is ended.
            if (getIsLiveViewStarted()) {
                endLiveView();
            }
        }
    }

    /**
     * Returns 8193 when live view is already on, otherwise the waitDeviceReady code after command
     * 37377, or 0 when the command fails or is refused.
     */
    @Override
    protected int vendorStartLiveView() {
        int result = 0;
        // if live view started -> return ok
        if (getIsInLiveView()) {
            result = 8193;
        } else {
            // check if we can start live view
            PtpProperty prop = getPtpProperty(53668);
            if (prop != null) {
                long val = (long) prop.getValue();
                Log.d(TAG, String.format("Starting Live view LiveViewProhibitionCondition: %#08x", val));

                // Bit 1 of LiveViewProhibitionCondition is handled by setting 53515 to 1 (SDRAM).
                if ((val & 1) == 1) {
                    // set to SDRAM mode
                    setDevicePropValue(53515, 1, true); //sdram
                }
            }
            // The flag is raised around the start command and lowered right after it.
            mUserChangedLiveView = true;
            // The host mode at start is remembered before any switch, so vendorEndLiveView can
            // tell whether it has to switch back.
            mLiveViewHostMode = getIsHostMode();
            if (!mLiveViewHostMode) {
                this.vendorChangeCameraMode(mLiveViewHostMode, true);
            }
            PtpCommand cmd = newPtpCommand(37377).execute();
            mUserChangedLiveView = false;
            if (cmd.getIsExecuteSuccess()) {
                if (cmd.isResponseOk()) {
                    result = this.waitDeviceReady();
                } else {
                    Log.d(TAG, "Live view start error: " + cmd.getResponseCode());
                }
            } else {
                Log.i(TAG, "Live view start error");
            }
        }
        return result;
    }

    /**
     * Live view is started only when property 53668 reads 0, 1 or 0x4000000; any other value is
     * sent to the UI with a prohibition event. If 53668 is not known at all, nothing happens and
     * no event is sent.
     */
    @Override
    protected void vendorStartLiveViewDisplay(boolean notifyUI) {
        PtpProperty prop = getPtpProperty(53668);
        if (prop != null) {
            long val = (long)prop.getValue();

            if (val == 0 || val == 1 || val == 0x4000000) {
                switch (this.startLiveView()) {
                    case 8193:
                        if (notifyUI) {
                            sendPtpDeviceEvent(PtpDeviceEvent.LiveviewStart);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                Log.d(TAG, "Live view not started, LiveViewProhibitionCondition: " + val);
                if (notifyUI) {
                    this.sendPtpDeviceEvent(PtpDeviceEvent.LiveviewProhibition, val);
                }
            }
        }
    }

    /**
     * Returns 8193 when the stop is accepted, otherwise the waitDeviceReady code, or 0 when the
     * command cannot be executed.
     */
    @Override
    protected int vendorEndLiveView() {
        int result = 0;
        Log.d(TAG, "Stop live view");
        mUserChangedLiveView = true;
        PtpCommand cmd = newPtpCommand(37378).execute();
        // After a stop the flag stays set until the live view change it causes has been seen.
        if (!cmd.isResponseOk())
            mUserChangedLiveView = false;
        if (cmd.getIsExecuteSuccess()) {
            Log.d(TAG, "Stop live view response " + cmd.isResponseOk());
            if (cmd.isResponseOk()) {
                // If the host mode now differs from the mode recorded at start, the camera mode is
                // switched back; e.g. started outside host mode (false) and now in host mode,
                // vendorChangeCameraMode(true) sends parameter 0.
                if (mLiveViewHostMode != this.getIsHostMode()) {
                    this.vendorChangeCameraMode(!mLiveViewHostMode, true);
                }
                result = 8193;
            } else {
                result = this.waitDeviceReady();
            }
        } else {
            Log.i(TAG, "Live view end error " );
        }

        return result;
    }

    /**
     * The stop events are sent and the movie flag cleared only when the stop succeeded and the UI
     * is to be notified; without notifyUi mIsMovieRecordingStarted is left as it was.
     */
    @Override
    protected void vendorEndLiveViewDisplay(boolean notifyUi) {
        switch (this.endLiveView()) {
            case 8193:
                if (notifyUi) {
                    this.sendPtpDeviceEvent(PtpDeviceEvent.LiveviewStop);
                    this.sendPtpDeviceEvent(PtpDeviceEvent.MovieRecordingEnd);
                    mIsMovieRecordingStarted = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the cached property 53412 and treats bit 0x400 as recording in progress; false when
     * the property is unknown.
     */
    private boolean vendorGetIsMovieRecStarted() {
        boolean result = false;
        PtpProperty prop = getPtpProperty(53412);
        if (prop != null) {
            long val = (long) prop.getValue();
            result = (val & 0x400) == 1024;
        }

        return result;
    }

    /**
     * Does nothing when movie recording is unsupported or already running. Otherwise each attempt
     * sets property 53670 to 1 if needed, sets 53744 to 1 when bit 0x4000 of 53412 is set, and
     * sends command 37386; after the fourth failed attempt it stops trying.
     */
    @Override
    protected void vendorStartMovieRec() {
        if (!mIsMovieRecordingSupported)
            return;

        if (vendorGetIsMovieRecStarted()) {
            // do nothing, it is already started
            return;
        }

        boolean again = true;
        int retry = 0;
        int appMode = 0;
        while (again) {
            PtpProperty prop = getPtpProperty(53670);

            if (prop != null) {
                if ((int) prop.getValue() != 1) {
                    setDevicePropValue(53670, 1, true);
                }
            }

            prop = getPtpProperty(53412);
            if (prop != null) {
                long val = (long) prop.getValue();
                Log.d(TAG, "MovieRecProhibitionCondition: " + val);
                if ((val & 0x2000) == 0x2000) {
                    Log.d(TAG, "Movie recording live view selector is photography mode");
                }
                if ((val & 0x4000) == 0x4000) {
                    Log.d(TAG, "Movie recording not in application mode");
                    setDevicePropValue(53744, 1, true);
                }

            }

            Log.d(TAG, "Starting Movie Recording");
            PtpCommand cmd = newPtpCommand(37386).execute();
            if (cmd.getIsExecuteSuccess() && cmd.isResponseOk()) {
                Log.d(TAG, "Movie Recording start ok");
                mIsMovieRecordingStarted = true;
                sendPtpDeviceEvent(PtpDeviceEvent.MovieRecordingStart, null);
                again = false;
            } else if (cmd != null) {
                Log.d(TAG, "Movie recording failed: " + cmd.getResponseCode());
                if (++retry > 3)
                    again = false;
                if (appMode == 0)
                    appMode = 1;
                else {
                    appMode = 0;
                }
            }
        }
    }

    /**
     * Only a successful stop clears the movie flag and sends MovieRecordingEnd; a refused stop is
     * only logged.
     */
    @Override
    protected void vendorStopMovieRec() {
        if (!mIsMovieRecordingSupported)
            return;

        Log.d(TAG, "Stoping movie recording");
        PtpCommand cmd = newPtpCommand(37387).execute();
        if (cmd.getIsExecuteSuccess() && cmd.isResponseOk()) {
            Log.d(TAG, "Movie recording stop OK");
            mIsMovieRecordingStarted = false;
            sendPtpDeviceEvent(PtpDeviceEvent.MovieRecordingEnd, null);
        } else if (cmd != null) {
            Log.d(TAG, "Error stoping Movie recording: " + cmd.getResponseCode());
        }
    }

    /**
     * Returns the camera's response: 8193 is replaced by the waitDeviceReady code so callers see
     * when the lens has finished moving, 8217 is turned into 8207, and 0 means the command could
     * not be executed.
     */
    @Override
    protected int vendorMoveFocusByStep(int direction, int amount) {
        int result = 0;
        PtpCommand cmd = getMfDriveCommand(direction, amount).execute();
        if (cmd.getIsExecuteSuccess()) {
            result = cmd.getResponseCode();
            Log.d(TAG, String.format("MoveFocusByStep result: %#04x", result));
            switch (result) {
                case 8193:
                    // wait again
                    result = this.waitDeviceReady();
                    break;
                case 8217:
                    Log.d(TAG, "Device busy returning AccessDenied");
                    result = 8207;
                    break;
            }
        }
        return result;
    }

    /**
     * mFocusSeeking prevents nested or concurrent seeks; a second caller gets 8217 at once. Inside
     * the loop 8217 is retried without limit, 40974 is retried exactly once, and any other code
     * ends the loop and is returned.
     */
    @Override
    protected int vendorSeekFocus(int direction, int amount) {

        int result = 8193;
        if (!mFocusSeeking) {
            boolean again;
            mFocusSeeking = true;
            int retry = 0;

            do {
                result = moveFocusByStep(direction, amount);

                switch (result) {
                    case 40972:
                        again = false;
                        break;
                    case 8193:
                        again = false;
                        break;
                    case 8217:
                        // try last command again
                        again = true;
                        break;
                    case 40974:
                        if (retry > 0) {
                            again = false;
                        } else {
                            again = true;
                            retry++;
                        }
                        break;
                    default: // other error, cancel task
                        again = false;
                        break;
                }
            } while (again);
            mFocusSeeking = false;
        } else {
            result = 8217;
        }
        return result;
    }

    @Override
    protected void vendorMoveFocus(int direction, int speed) {
        // Live view is started first, and both AF modes are set to manual (4) for the drive and
        // then put back.
        this.vendorStartLiveView();
        Object liveViewAfMode = null;
        Object afMode = null;

        PtpProperty prop = getPtpProperty(53601);
        if (prop != null) {
            afMode = prop.getValue();
            // set Manual mode
            this.setDevicePropValue(prop.getPropertyCode(), 4, true);
        }
        PtpProperty lvAfProp = getPtpProperty(53345);
        if (lvAfProp != null) {
            liveViewAfMode = lvAfProp.getValue();
            // set Manual mode
            setDevicePropValue(53345, 4, true);
        }

        seekFocus(direction, speed);

        // Each AF mode is written back only if it was read before the drive, so a property missing
        // at the start is never written.
        if (prop != null && afMode != null) {
            // set old AF mode for lense
            this.setDevicePropValue(prop.getPropertyCode(), afMode, true);
        }

        if (lvAfProp != null && liveViewAfMode != null) {
            // set old AF mode for liveview
            this.setDevicePropValue(lvAfProp.getPropertyCode(), liveViewAfMode, true);
        }
    }

    /**
     * Repeats the largest focus step (32767) in direction 1 while each seek returns 8193; the
     * first other code, such as the camera refusing to move further, ends the loop.
     * vendorSeekFocusMax does the same in direction 2.
     */
    @Override
    protected void vendorSeekFocusMin() {
        int result;
        boolean again = true;
        while (again) {
            result = seekFocus(1, 32767);
            switch (result) {
                case 8193:
                    again = true;
                    break;
                default:
                    again = false;
                    break;
            }
        }
    }

    @Override
    protected void vendorSeekFocusMax() {
        int result;
        boolean again = true;
        while (again) {
            result = seekFocus(2, 32767);
            switch (result) {
                case 8193:
                    again = true;
                    break;
                default:
                    again = false;
                    break;
            }
        }
    }

    /**
     * Deferred busy tasks run first, then one event query is sent and its payload decoded.
     */
    @Override
    protected void vendorGetEvents() {
        this.executeBusyTasks();
        PtpCommand cmd = getEventCommand().execute();


        if (cmd.getIsExecuteSuccess()) {
            if (cmd.isDataOk()) {
                cmd.incomingData().parse();
                // Payload layout: a u16 event count followed by that many entries of u16 code and
                // s32 parameter, 6 bytes each; e.g. a count of 2 needs 2 + 12 = 14 bytes. The
                // first check requires more than the 2 count bytes.
                if (cmd.incomingData().offset()+2 < cmd.incomingData().length()) {
                    int numEvents = cmd.incomingData().nextU16();

                    if (numEvents < 1) {
                        Log.e(TAG, "Event num is < 1");
                        return;
                    }

                    for (int i = 1; i <= numEvents; i++) {
                        // A truncated entry is logged instead of read; the loop keeps going, but
                        // every later entry fails the same length check.
                        if (cmd.incomingData().offset() + 6 <= cmd.incomingData().length()) {
                            int eventCode = cmd.incomingData().nextU16();
                            int eventParam = cmd.incomingData().nextS32();

                            processEvent(eventCode, eventParam);
                        } else {
                            Log.e(TAG,"Event Array offset " + cmd.incomingData().offset() + " length " + cmd.incomingData().length());
                        }
                    }
                }
            } else {
                Log.e(TAG, "Failed to send getEvent command: " + cmd.getResponseCode());
            }
        }
    }

    /**
     * Dispatches one event code and parameter, from either the event query or an interrupt packet.
     * Most codes only log; the rest refresh storage, refresh a property, finish a capture or fetch
     * an image.
     */
    private void processEvent(int eventCode, int eventParam) {
        switch (eventCode) {
            case 16385:
                Log.d(TAG, "CancelTransaction: " + String.format("%#x", eventParam));
                break;
            case 16386:
                Log.d(TAG, "ObjectAdded: " + String.format("%#x", eventParam));
                PtpObjectInfo objectInfo = getObjectInfo(eventParam);
                imageObjectAdded(objectInfo);
                break;
            case 16388:
                Log.d(TAG, "StoreAdded: " + String.format("%#x", eventParam));
                this.getStorageInfo(eventParam);
                // The UI gets the upper 16 bits of the storage id; e.g. 0x00010001 becomes 1.
                this.sendPtpDeviceEvent(PtpDeviceEvent.SdCardInserted, eventParam >> 16);
                break;
            case 16389:
                Log.d(TAG, "StoreRemoved: " + String.format("%#x", eventParam));
                sdCardRemoved(eventParam);
                this.sendPtpDeviceEvent(PtpDeviceEvent.SdCardRemoved, eventParam >> 16);
                break;
            case 16390:
                Log.d(TAG, "DevicePropChanged: " + String.format("%#04x", eventParam));
                // A property change event carries the property code, which is re-queried so the
                // cache and vendorProcessPtpProperty see the new value.
                this.updateDevicePropDescCommand(eventParam);
                break;
            case 16392:
                Log.d(TAG, "DeviceInfoChanged: " + String.format("%#04x", eventParam));
                break;
            case 16393:
                Log.d(TAG, "RequestObjectTransfer: " + String.format("%#x", eventParam));
                break;
            case 16394:
                Log.d(TAG, "StoreFull: " + String.format("%#x", eventParam));
                break;
            case 16396:
                Log.d(TAG, "StorageInfoChanged: " + String.format("%#x", eventParam));
                getStorageInfo(eventParam);
                break;
            case 16397:
                Log.d(TAG, "CaptureComplete: " + String.format("%#x", eventParam));
                mIsInCapture = false;
                sendPtpDeviceEvent(PtpDeviceEvent.CaptureComplete, null);
                // Both capture-complete events clear mIsInCapture and then call captureComplete,
                // so card and SDRAM captures end the same way.
                captureComplete();
                break;
            case 49411:
                Log.d(TAG, "PreviewImageAdded: " + String.format("%#x", eventParam));
                break;
            case 49409:
                Log.d(TAG, "ObjectAddedInSdram: " + String.format("%#x", eventParam));
                addBusyStatus(5);
                sendPtpDeviceEvent(PtpDeviceEvent.ObjectAddedInSdram, null);
                // Product 0x0412 reads the image through the fixed handle 0xffff0001 instead of
                // the handle in the event.
                if (getProductId() == 0x0412) {
                    getPictureFromSdram(0xffff0001, true);
                } else {
                    getPictureFromSdram(eventParam, true);
                }
                break;
            case 49410:
                Log.d(TAG, "CaptureCompleteRecInSdram: " + String.format("%#x", eventParam));
                mIsInCapture = false;
                sendPtpDeviceEvent(PtpDeviceEvent.CaptureCompleteInSdram, null);
                captureComplete();
                break;
            case 49413:
                Log.d(TAG, "Recording interrupted");
                break;
            default:
                Log.i(TAG, String.format("Unknown event: %#04x", eventCode));
                break;
        }
    }

    /**
     * Fetches an SDRAM image in stages, object info, then thumbnail, then the full object, each
     * only if the previous one returned data; progress and stage events go to the UI. Busy status
     * 4 is held for the whole call and released in the finally block even on failure or exception.
     */
    protected void getPictureFromSdram(int handle, boolean doSaveFile) {
        addBusyStatus(4);
        try {
            ImageObjectHelper helper = new ImageObjectHelper();
            helper.galleryItemType = 1;
            PtpCommand cmd = getObjectInfoCommand(handle).execute();
            if (cmd.getIsExecuteSuccess() && cmd.isDataOk()) {
                helper.objectInfo = new PtpObjectInfo(handle, cmd.incomingData());
                helper.file = getObjectSaveFile(helper.objectInfo.filename, false, helper.objectInfo.objectFormatCode);
                sendPtpDeviceEvent(PtpDeviceEvent.GetObjectFromSdramInfo, helper);
                //get thumb
                cmd = getThumbCommand(handle).execute();
                if (cmd.getIsExecuteSuccess() && cmd.isDataOk()) {
                    helper.saveThumb(cmd.incomingData(), doSaveFile);

                    sendPtpDeviceEvent(PtpDeviceEvent.GetObjectFromSdramThumb, helper);
                    Log.d(TAG, "starting image download from sdram");

                    // The transfer size is the object size capped at 1 MiB: a 300000-byte object
                    // uses 300000, a 5 MB object uses 1048576.
                    int maxPacket = 1048576;
                    if (helper.objectInfo.objectCompressedSize <= 1048576) {
                        maxPacket = helper.objectInfo.objectCompressedSize;
                    }
                    cmd = getPartialObjectCommand(helper.objectInfo, maxPacket, helper.file, new PtpPartialObjectProcessor.PtpPartialObjectProgressListener() {
                        @Override
                        public void onProgress(int progress) {
                            PtpDeviceNikon.this.sendPtpDeviceEvent(PtpDeviceEvent.GetObjectFromSdramProgress, progress);
                        }
                    }, true).execute();
                    if (cmd.getIsExecuteSuccess() && cmd.isDataOk()) {
                        getObjectFromSdramFinished(PtpDeviceEvent.GetObjectFromSdramFinished, helper);
                    }
                }
            }
        } finally {
            removeBusyStatus(4);
        }
    }

    /**
     * Accepts only packets of at least 12 bytes; the event parameter is read only when the packet
     * is longer than that, otherwise 0 is passed. Returns true in every case.
     */
    @Override
    protected boolean vendorGetInterruptEvents(byte[] data) {
        if (data.length >= 12) {
            PtpBuffer buf = new PtpBuffer(data);
            int eventCode = buf.getPacketCode();
            buf.parse();

            int eventParam = 0;
            if (buf.length() > 12) {
                eventParam = buf.nextS32();
            }


            Log.d(TAG, "++=====++ New interrupt packet: " + buf.getPacketLength() + " type: " + buf.getPacketType() + " code:" + String.format("%#x", buf.getPacketCode()));
            processEvent(eventCode, eventParam);
        }
        return true;
    }

    /**
     * A dedicated event thread is created only when command 37063 is supported; otherwise null is
     * returned.
     */
    @Override
    protected ThreadBase vendorInitializeEventThread() {
        return getIsCommandSupported(37063) ? new EventThread() : null;
    }

    /**
     * Returns the camera's response code, or 0 when no set command could be built or the command
     * was not executed. The cached property is re-queried only after an OK response and only when
     * updateProperty is true; callers compare the result against 8193 or 8207.
     */
    @Override
    public int setDevicePropValue(int propertyCode, Object value, boolean updateProperty) {
        int result = 0;

        PtpCommand cmd = getSetDevicePropValueCommand(propertyCode, value);

        if (cmd != null) {

            cmd.execute();

            if (cmd.getIsExecuteSuccess()) {
                result = cmd.getResponseCode();
                if (cmd.isResponseOk()) {
                    if (updateProperty)
                        updateDevicePropDescCommand(propertyCode);
                } else {
                    Log.d(TAG,String.format("setDevicePropValue %#04x result: %#04x",propertyCode, cmd.getResponseCode()));
                }
            }
        }

        return result;
    }

    private PtpCommand getAfDriveCommand() {
        return newPtpCommand(37057);
    }

    /**
     * Returns 40962 when the AF command is not accepted, otherwise the waitDeviceReady code.
     * mAfRunning is true only while waiting, which is what lets vendorChangeAfAreaCommand cancel a
     * drive in progress; the call blocks until the camera is ready.
     */
    private int tryAfDrive() {
        int response = 40962;
        PtpCommand cmd = getAfDriveCommand().execute();
        if (cmd.getIsExecuteSuccess() && cmd.isResponseOk()) {
            // now wait for device ready
            mAfRunning = true;
            sendPtpDeviceEvent(PtpDeviceEvent.AfDriveStart);

            response = waitDeviceReady();

            mAfRunning = false;
            sendPtpDeviceEvent(PtpDeviceEvent.AfDriveEnd);
        }
        return response;
    }

    @Override
    protected void vendorStartAfDrive() {
        tryAfDrive();
    }

    @Override
    protected void vendorStopAfDrive() {
        // AfDriveEnd is sent whenever the cancel command executes, whatever the response code.
        PtpCommand cmd = newPtpCommand(37382).execute();
        if (cmd.getIsExecuteSuccess()) {
            sendPtpDeviceEvent(PtpDeviceEvent.AfDriveEnd);
            Log.d(TAG,String.format("AFDriveCancel response: %#04x",cmd.getResponseCode()));
        }
    }

    @Override
    public int getEvPropertyCode() {
        return 20496;
    }

    @Override
    public int getEvStepPropertyCode() {
        return 53334;
    }

    @Override
    protected PtpCommand vendorGetLiveViewCommand() {
        // The command is executed before it is returned, so callers read its data directly.
        return newPtpCommand(37379).execute();
    }

    /**
     * Only properties present in the cache are written to the JSON object, so a camera without
     * some codes gives a smaller profile; flash commander values are always appended.
     */
    @Override
    protected void vendorSaveCameraProfile(JSONObject jsonObject) {
        for (int i = 0; i < mProfileProperties.length; i++) {
            PtpProperty prop = getPtpProperty(mProfileProperties[i]);
            if (prop != null) {
                prop.saveToJson(jsonObject);
            }
        }

        saveFlashCommandProperties(jsonObject);
    }

    private void saveFlashCommandProperties(JSONObject jsonObject) {
        for (int i = 0; i < mFlashCommandProperties.length; i++) {
            PtpProperty prop = getPtpProperty(mFlashCommandProperties[i]);
            if (prop != null) {
                prop.saveToJson(jsonObject);
            }
        }
    }

    @Override
    protected void vendorLoadCameraProfile(JSONObject jsonObject) {
        Log.d(TAG, "vendorLoadCameraProfile");
        // Profile keys are formatted with %#04x, e.g. 20494 becomes "0x500e"; only keys in that
        // form are applied. Properties are written in the order of mProfileProperties, then the
        // flash commander set.
        for (int i = 0; i < mProfileProperties.length; i++) {
            String propStr = String.format("%#04x", mProfileProperties[i]);

            if (jsonObject.has(propStr)) {
                PtpProperty prop = getPtpProperty(mProfileProperties[i]);

                if (prop != null) {

                    Object val = getJsonPropertyValue(jsonObject, prop, propStr);


                    if (val != null) {
                        switch (prop.getPropertyCode()) {
                            // If property 20494 must change but is read-only right now, the camera
                            // mode is switched first so the following write can be accepted.
                            case 20494:
                                if (!prop.getValue().toString().equals(val.toString()))
                                    // need to change camera mode
                                    if (!prop.getIsWritable()) {
                                        vendorChangeCameraMode(false, true);
                                    }
                                break;
                        }

                        setDevicePropValue(mProfileProperties[i], val, true);
                    }
                }
            }
        }

        loadFlashCommanderProperties(jsonObject);
    }

    /**
     * Applies stored flash commander values in array order; keys missing from the JSON object or
     * properties unknown to the cache are skipped.
     */
    private void loadFlashCommanderProperties(JSONObject jsonObject) {
        for (int i = 0; i < mFlashCommandProperties.length; i++) {
            String propStr = String.format("%#04x", mFlashCommandProperties[i]);

            if (jsonObject.has(propStr)) {
                PtpProperty prop = getPtpProperty(mFlashCommandProperties[i]);

                if (prop != null) {

                    Object val = getJsonPropertyValue(jsonObject, prop, propStr);


                    if (val != null) {

                        setDevicePropValue(mFlashCommandProperties[i], val, true);
                    }
                }
            }
        }
    }

    @Override
    protected void vendorSaveFlashCommanderProperties(JSONObject jsonObject) {
        saveFlashCommandProperties(jsonObject);
    }

    @Override
    protected void vendorLoadFlashCommanderProperties(JSONObject jsonObject) {
        loadFlashCommanderProperties(jsonObject);
    }

    /**
     * Fills the helper with the selectable values of one property, each with a numeric value for
     * comparison and a display text. Shutter bracketing prefers property 53504 and falls back to
     * 20493; exposure bracketing uses 20496. currentIndex is -1 when the current value is not in
     * the enumeration, and then helper.current is left unset.
     */
    @Override
    protected void vendorInitCustomBracketing(CustomBracketingHelper helper) {
        Log.d(TAG, "vendorInitCustomBracketing");
        if (helper.isShutterSpeed) {
            // let's try first ShutterSpeedBulb
            PtpProperty prop = getPtpProperty(53504);
            if (prop != null) {
                helper.propertyCode = prop.getPropertyCode();
                helper.currentValue = prop.getValue();
                Vector<?> enabledEnumValues = prop.getEnumeration();

                helper.currentIndex = enabledEnumValues.indexOf(helper.currentValue);
                helper.values = new ArrayList<>();
                for (int i = 0; i < enabledEnumValues.size(); i++) {
                    CustomBracketingHelper.PtpPropertyHelper ptpHelper = helper.new PtpPropertyHelper();
                    helper.values.add(i, ptpHelper);
                    ptpHelper.mPropertyValue = enabledEnumValues.get(i);


                    long sSpeed = (long) enabledEnumValues.get(i);
                    // These three codes are treated as bulb and get Double.MAX_VALUE, so they rank
                    // above every timed speed.
                    if (sSpeed == 0xFFFFFFFFL
                            || sSpeed == 0xFFFFFFFEL
                            || sSpeed == 0xFFFFFFFDL) {
                        ptpHelper.mValue = Double.MAX_VALUE;
                        ptpHelper.mDisplayValue = "Bulb";
                    } else {
                        // upper 16 bits numerator, lower 16 bits denominator
                        int numerator = (int) (sSpeed >> 16);
                        int denominator = (int) (sSpeed & 0xFFFF);
                        ptpHelper.mValue = (double) numerator / denominator;

                        // Examples: 0x000A0001 is 10/1, shown as 10.0 "; 0x000A0019 is 10/25 =
                        // 0.4, shown as 1/2.5; 0x00010064 is 1/100, shown as 1/100 because a
                        // numerator of 1 uses the plain fraction form.
                        if (numerator >= denominator) {
                            ptpHelper.mDisplayValue = String.format("%.1f \"", (float) numerator / denominator);
                        } else {
                            if (numerator > 1) {
                                ptpHelper.mDisplayValue = String.format("1/%.1f", (float) denominator / numerator);
                            } else {
                                ptpHelper.mDisplayValue = String.format("%d/%d", numerator, denominator);
                            }
                        }
                    }
                    if (i == helper.currentIndex) {
                        helper.current = helper.values.get(i).mValue;
                    }
                }
            } else {
                Log.d(TAG, "use exposure time");
                prop = getPtpProperty(20493);
                if (prop != null) {
                    helper.propertyCode = prop.getPropertyCode();
                    helper.currentValue = prop.getValue();
                    Vector<?> enabledEnumValues = prop.getEnumeration();

                    helper.currentIndex = enabledEnumValues.indexOf(helper.currentValue);
                    helper.values = new ArrayList<>();
                    for (int i = 0; i < enabledEnumValues.size(); i++) {
                        CustomBracketingHelper.PtpPropertyHelper ptpHelper = helper.new PtpPropertyHelper();
                        helper.values.add(i, ptpHelper);
                        ptpHelper.mPropertyValue = enabledEnumValues.get(i);
                        long sSpeed = (long) enabledEnumValues.get(i);
                        if (sSpeed == 0xFFFFFFFFL) { // BULB

                            ptpHelper.mValue = Double.MAX_VALUE;
                            ptpHelper.mDisplayValue = "Bulb";
                        } else {
                            // Property 20493 is read in units of 1/10000 s: 40 gives 0.004 s,
                            // shown as 1/250.0 ", and 20000 gives 2.0 s, shown as 2.0 ".
                            ptpHelper.mValue = (double) sSpeed / 10000.0d;
                            if (ptpHelper.mValue >= 1)
                                    ptpHelper.mDisplayValue = String.format("%.1f \"", ptpHelper.mValue);
                            else
                                    ptpHelper.mDisplayValue = String.format("1/%.1f \"", 1.0d / ptpHelper.mValue);

                            Log.d(TAG, String.format("shutter speed: %s", ptpHelper.mDisplayValue));
                        }
                        if (i == helper.currentIndex) {
                            helper.current = helper.values.get(i).mValue;
                        }
                    }
                }
            }

            // Fixed ISO and aperture values are set whenever shutter bracketing is chosen, even if
            // neither shutter property was found.
            helper.iso = 100.0;
            helper.aperture = 8.0;
        } else {
            //Enumeration data
            PtpProperty prop = getPtpProperty(20496);
            if (prop != null) {
                helper.propertyCode = prop.getPropertyCode();
                helper.currentValue = prop.getValue();
                Vector<?> enabledEnumValues = prop.getEnumeration();

                helper.currentIndex = enabledEnumValues.indexOf(helper.currentValue);
                helper.values = new ArrayList<>();
                for (int i = 0; i < enabledEnumValues.size(); i++) {
                    CustomBracketingHelper.PtpPropertyHelper ptpHelper = helper.new PtpPropertyHelper();
                    helper.values.add(i, ptpHelper);
                    ptpHelper.mPropertyValue = enabledEnumValues.get(i);
                    // Values of property 20496 are treated as thousandths of an EV: -1300 is shown
                    // as -1.3 EV while mValue keeps the raw -1300.
                    int ev = (int) ptpHelper.mPropertyValue;

                    ptpHelper.mValue = ev;
                    ptpHelper.mDisplayValue = String.format("%+.1f EV", (double)ev / 1000);
                    if (i == helper.currentIndex) {
                        helper.current = helper.values.get(i).mValue;
                    }
                }
            }

        }

    }

    /**
     * Takes a snapshot of four exposure values into the base class fields; missing properties
     * leave their previous snapshot values in place.
     */
    @Override
    protected void vendorSaveBrightLiveView() {
        PtpProperty prop = getPtpProperty(20487);
        if (prop != null) {
            mBlvAperture = prop.getValue();
        }

        prop = getPtpProperty(20493);
        if (prop != null) {
            mBlvShutterSpeed = prop.getValue();
        }

        prop = getPtpProperty(20495);

        if (prop != null) {
            mBlvIso = prop.getValue();
        }

        prop = getPtpProperty(20496);

        if (prop != null) {
            mBlvExposureCompensation = prop.getValue();
        }
    }

    /**
     * Swaps rather than simply restores: the old snapshot is kept in locals, the current values
     * become the new snapshot, and then the old values are written, so calling it twice returns to
     * the starting settings.
     */
    @Override
    protected void vendorRestoreBrightLiveView() {
        Object aperture = mBlvAperture;
        Object shutterSpeed = mBlvShutterSpeed;
        Object iso = mBlvIso;
        Object exposureCompensation = mBlvExposureCompensation;

        this.vendorSaveBrightLiveView();

        if (aperture != null)
            setDevicePropValue(20487, aperture, true);
        if (shutterSpeed != null)
            setDevicePropValue(20493, shutterSpeed, true);
        if (iso != null)
            setDevicePropValue(20495, iso, true);
        if (exposureCompensation != null)
            setDevicePropValue(20496, exposureCompensation, true);
    }

    /**
     * Zoom is changed only after initialization and while property 53666 reads 1; each call moves
     * property 53667 by one step within 0 to 5, so zooming in at 5 or out at 0 does nothing.
     */
    @Override
    protected void vendorZoomLiveView(int zoomDirection) {
        if (getIsPtpDeviceInitialized()) {
            PtpProperty prop = getPtpProperty(53296);
            if (prop != null) {
                Log.d(TAG, "Capture area crop: " + prop.getValue().toString());
            }
            prop = getPtpProperty(53666);
            if (prop != null) {
                if ((int)prop.getValue() == 1) {
                    // in live view
                    prop = getPtpProperty(53667);
                    if (prop != null) {
                        int currentZoom = (int) prop.getValue();
                        if (zoomDirection > 0) { // zoom in
                            if (currentZoom < 5) {
                                currentZoom++;
                                setDevicePropValueCmd(53667, currentZoom);
                            }
                        } else { //zoom out
                            if (currentZoom > 0) {
                                currentZoom--;
                                setDevicePropValueCmd(53667, currentZoom);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected boolean vendorGetIsLiveviewZoomed() {
        boolean result = false;
        PtpProperty prop = getPtpProperty(53667);
        if (prop != null) {
            result = ((int)prop.getValue()) > 0;
        }
        return result;
    }

    @Override
    protected Object vendorGetLiveviewZoomValue() {
        Object value = null;
        PtpProperty ptpProp = getPtpProperty(53667);
        if (ptpProp != null) {
            value = ptpProp.getValue();
        }
        return value;
    }

    @Override
    protected void vendorSetLiveviewZoomValue(Object value) {
        if (value != null)
            this.setDevicePropValue(53667, value, true);
    }

    @Override
    protected void vendorResetLiveviewZoom() {
        setDevicePropValue(53667, 0, true);
    }

    /**
     * Offers the fast transfer command 37888 only when the camera supports it and doSaveFile is
     * false, with the object id, chunk size and 0 as parameters; otherwise null is returned.
     * getPictureFromSdram passes true, so its downloads do not take this path.
     */
    @Override
    protected PtpCommand vendorGetPartialObjectCommand(PtpObjectInfo objectInfo, int maxSize, File objectSaveFile, PtpPartialObjectProcessor.PtpPartialObjectProgressListener progressListener, boolean doSaveFile) {
        PtpCommand resCmd = null;
        if (getIsCommandSupported(37888) && !doSaveFile) {
            Log.d(TAG, "High speed download supported");
            PtpHighspeedPartialObjectProcessor hsProcessor = new PtpHighspeedPartialObjectProcessor(objectInfo, objectSaveFile);
            hsProcessor.setProgressListener(progressListener);
            resCmd = newPtpCommand(37888)
                    .addParam(objectInfo.objectId)
                    .addParam(maxSize)
                    .addParam(0)
                    .setFinalProcessor(hsProcessor);
        }
        return resCmd;
    }

    @Override
    public boolean getIsHostModeSupported() {
        return getIsCommandSupported(37058);
    }

    /**
     * Host mode is inferred from writability: true only when properties 20499 and 20494 are both
     * cached and both writable.
     */
    @Override
    public boolean getIsHostMode() {
        boolean isHost = false;

        PtpProperty captureMode = getPtpProperty(20499);
        PtpProperty exposureProgram = getPtpProperty(20494);

        if (captureMode != null && exposureProgram != null) {
            isHost = (captureMode.getIsWritable() & exposureProgram.getIsWritable());
        }


        return isHost;
    }

    /**
     * Sends command 37058 with 0 for camera mode and 1 otherwise; nothing is sent before the
     * device is initialized.
     */
    @Override
    protected void vendorChangeCameraMode(boolean cameraMode, boolean updateProperties) {
        if (mIsPtpDeviceInitialized) {
            int param = cameraMode ? 0 : 1;
            PtpCommand cmd = newPtpCommand(37058).addParam(param).execute();

            if (cmd.getIsExecuteSuccess() && cmd.isResponseOk()) {
                // After a successful switch, property 20494 is rewritten with its cached value
                // without a refresh, then the three properties that depend on the mode are
                // re-queried when asked.
                PtpProperty prop = getPtpProperty(20494);
                if (prop != null)
                    setDevicePropValue(20494, prop.getValue(), false);

                if (updateProperties) {
                    processLoadedProperty(getDevicePropDescCommand(20494).execute());
                    processLoadedProperty(getDevicePropDescCommand(20499).execute());
                    processLoadedProperty(getDevicePropDescCommand(53670).execute());
                }
                sendPtpDeviceEvent(PtpDeviceEvent.CameraModeChanged, null);
            }
        }
    }

    /**
     * Returns the vendor storage list command 37385 only when property 53744 reads 1; null tells
     * the caller to use the standard storage id request.
     */
    @Override
    protected PtpCommand getVendorStorageIdsCommand() {
        PtpProperty prop = getPtpProperty(53744);
        if (prop != null) {
            Log.d(TAG, "Using GetVendorStorageIds");
            if ((int)prop.getValue() == 1)
                return newPtpCommand(37385);
        }
        Log.d(TAG, "Using GettorageIds");
        //just use normal storage ids
        return null;
    }

    @Override
    protected boolean vendorGetIsLiveViewStarted() {
        // Asks the camera directly, one round trip per call, instead of trusting the cached 53666.
        return getIsInLiveView();
    }

    @Override
    protected void vendorStartContinuous(boolean checkNeedReturnToLv, boolean sdram, boolean doAF) {
    }

    @Override
    protected void vendorStopContinuous() {
    }

    @Override
    protected long vendorGetShutterSpeed() {
        // Shutter, f-stop and ISO getters return 0 when the property is not cached.
        PtpProperty prop = getPtpProperty(53504);
        return prop != null ? (long)prop.getValue() : 0;
    }

    @Override
    protected int vendorGetFStop() {
        PtpProperty prop = getPtpProperty(20487);
        return prop != null ? (int)prop.getValue() : 0;
    }

    @Override
    protected int vendorGetIso() {
        PtpProperty prop = getPtpProperty(20495);
        return prop != null ? (int)prop.getValue() : 0;
    }

    @Override
    protected void vendorSetShutterSpeed(long shutterValue) {
        this.setDevicePropValue(53504, shutterValue, true);
    }

    @Override
    protected void vendorSetFStop(int fStopValue) {
        this.setDevicePropValue(20487, fStopValue, true);
    }

    @Override
    protected void vendorSetIso(int isoValue) {
        this.setDevicePropValue(20495, isoValue, true);
    }


    /**
     * Exposure ramping step that works on enumeration indexes of shutter (53504) and ISO (20495);
     * evProp is only checked for presence. evDiff is the trigger threshold in EV: e.g. 3 steps x
     * 0.333 EV per step gives 9.99, rounded to 10, so 1.0 EV.
     */
    @Override
    protected void vendorProcessLrtEc() {
        PtpProperty evProp = getPtpProperty(53681);
        PtpProperty shutterProp = getPtpProperty(53504);
        PtpProperty isoProp = getPtpProperty(20495);

        if (evProp != null) {
            if (shutterProp != null) {
                if (isoProp != null) {
                    // get current values
                    float evStep = getEvStep();
                    double evDiff = (double) Math.round((mLrtEcEvDifference * evStep * 10.0)) / 10;

                    // These are positions in each property's enumeration, not camera values, so
                    // all arithmetic below is in enumeration steps.
                    int shutterValue = shutterProp.getEnumeration().indexOf(shutterProp.getValue());
                    int newShutterValue = shutterValue;
                    int newShutterMin = this.mLrtEcShutterMin;

                    int isoValue = isoProp.getEnumeration().indexOf(isoProp.getValue());
                    int newIsoValue = isoValue;
                    int newIsoMax = isoProp.getEnumeration().size() - 1;

                    double diff = getLrtEcEvAverage() - this.mLrtEcStarEv;
                    Log.d(TAG, String.format("Current EV: %+.1f  diff: %+.1f  start: %+.1f", getLrtEcEvAverage(), diff, mLrtEcStarEv));

                    // Nothing changes until the averaged EV has moved at least evDiff from the
                    // start EV; the average is reset only when a correction is made.
                    if (Math.abs(diff) >= evDiff) {
                        Log.d(TAG, "EV difference reached");
                        // need to correct exposure
                        if (diff < 0 && (mLrtEcDirection == 0 || mLrtEcDirection == 2)) {
                            Log.d(TAG, "Under exposure correction");
                            // under exposure mode
                            resetLrtEcEvAverage();
                            // A negative diff with direction 0 or 2 moves the shutter index up by
                            // the step count; once it reaches mLrtEcShutterMin the excess moves to
                            // ISO. Example: index 20, limit 22, 3 steps gives 23, so shutter
                            // becomes 22 and ISO goes up 1, capped at the last ISO entry.
                            newShutterValue += mLrtEcEvDifference;

                            if (newShutterValue >= mLrtEcShutterMin) {
                                int sDiff = newShutterValue - this.mLrtEcShutterMin;
                                newShutterValue = this.mLrtEcShutterMin;
                                newIsoValue += sDiff;
                                //check if maxIso was not reached
                                if (newIsoValue > newIsoMax) {
                                    newIsoValue = newIsoMax;
                                }
                            }
                        } else if (diff > 0 && (mLrtEcDirection == 1 || mLrtEcDirection == 2)) {
                            Log.d(TAG, "Over exposure correction");
                            // over exposure
                            resetLrtEcEvAverage();
                            // A positive diff with direction 1 or 2 lowers the ISO index first; a
                            // negative remainder is taken off the shutter index. Example: ISO
                            // index 1 and 3 steps gives -2, so ISO becomes 0 and shutter drops 2,
                            // clamped at 0.
                            newIsoValue -= mLrtEcEvDifference;

                            if (newIsoValue < 0) {
                                newShutterValue += newIsoValue;
                                newIsoValue = 0;
                                if (newShutterValue < 0) {
                                    newShutterValue = 0;
                                }
                            }
                        }
                    }


                    // Only indexes that changed are written, each by looking its value up in the
                    // property's enumeration.
                    if (shutterValue != newShutterValue) {
                        this.setDevicePropValue(53504, shutterProp.getEnumeration().get(newShutterValue), true);
                    }

                    if (isoValue != newIsoValue) {
                        this.setDevicePropValue(20495, isoProp.getEnumeration().get(newIsoValue), true);
                    }

                }
            }
        }
    }

    /**
     * Property 53681 holds the reading in sixths of an EV: 9 gives 1.5, -3 gives -0.5; 0 when
     * unknown.
     */
    @Override
    protected double vendorGetCameraEvReading() {
        PtpProperty prop = getPtpProperty(53681);
        double val = 0;
        if (prop != null) {
            int sixths = (int) prop.getValue();
            val = (double) sixths / 6;
        }
        return val;
    }

    /**
     * Ramping step based on an averaged reading compared with a reference; writes that the camera
     * does not answer with 8193 are kept as target indexes for vendorSetTargetShutterAndIso to
     * retry. Both targets start at -1, meaning nothing pending.
     */
    @Override
    protected void vendorDoHcAnalysis() {
        mLrtHcTargetShutter = -1;
        mLrtHcTargetIso = -1;

        PtpProperty shutter = getPtpProperty(53504);
        PtpProperty iso = getPtpProperty(20495);
        if (shutter != null && iso != null) {
            int shutterValue = shutter.getEnumeration().indexOf(shutter.getValue());
            int isoValue = iso.getEnumeration().indexOf(iso.getValue());
            int newShutterValue = shutterValue;
            int newIsoValue = isoValue;
            int newIsoMax = iso.getEnumeration().size() - 1;

            // Direction 0 only moves toward more exposure, and only when the average is below the
            // reference: the shutter index goes up by |mLrtHcEvStep| and any excess over
            // mLrTimelapseHcMinShutter moves to ISO. Example: index 10, step -2, limit 11 gives
            // 12, so shutter 11 and ISO +1, capped by mLrTimelapseHcMaxIso and the list size.
            if (mLrTimelapseHcDirection == 0) {
                if (getLrTimelapseHcAverage() < mLrtHcReferenceAverage) {
                    newShutterValue += Math.abs(mLrtHcEvStep);
                    if (newShutterValue> mLrTimelapseHcMinShutter) {
                        int diff = newShutterValue - mLrTimelapseHcMinShutter;
                        newShutterValue -= diff;
                        newIsoValue += diff;

                        if (newIsoValue > mLrTimelapseHcMaxIso) {
                            newIsoValue = mLrTimelapseHcMaxIso;
                        }
                        if (newIsoValue > newIsoMax) {
                            newIsoValue = newIsoMax;
                        }
                    }
                    resetLrtHcAverage();
                }
            } else {
                // Any other direction lowers the ISO index by |mLrtHcEvStep| when the average is
                // at or above the reference; a negative ISO index spills into the shutter index,
                // clamped at 0.
                if (getLrTimelapseHcAverage() >= mLrtHcReferenceAverage) {
                    newIsoValue -= Math.abs(mLrtHcEvStep);
                    if (newIsoValue < 0) {
                        int diff = Math.abs(newIsoValue);
                        newIsoValue = 0;
                        newShutterValue -= diff;
                        if (newShutterValue < 0) {
                            newShutterValue = 0;
                        }
                    }

                    resetLrtHcAverage();
                }
            }

            if (newShutterValue != shutterValue) {
                if (setDevicePropValue(53504, shutter.getEnumeration().get(newShutterValue), true) != 8193) {
                    mLrtHcTargetShutter = newShutterValue;
                }
            }

            if (newIsoValue != isoValue) {
                if (setDevicePropValue(20495, iso.getEnumeration().get(newIsoValue), true) != 8193) {
                    mLrtHcTargetIso = newIsoValue;
                }
            }
        }
    }

    /**
     * Single readiness poll with no retry; returns 8192 when the command cannot be executed, which
     * every caller's check for 8193 treats as not ready.
     */
    private int getDeviceReadyResponse() {
        PtpCommand cmd = newPtpCommand(37064).execute();
        if (cmd.getIsExecuteSuccess()) {
            return cmd.getResponseCode();
        } else {
            return 8192;
        }
    }

    /**
     * Pending tasks run only when the camera answers ready; the queue is drained under
     * mBusyTaskSync, and each task gets its own thread, so tasks may run at the same time and in
     * any order.
     */
    @Override
    protected void vendorExecuteBusyTasks() {
        if (getDeviceReadyResponse() == 8193) {
            synchronized (mBusyTaskSync) {
                while (mBusyTasks.size() > 0) {
                    final BusyTaskExecutor task = mBusyTasks.poll();
                    if (task != null) {
                        Log.i(TAG, "Executing busy task");
                        new Thread(new Runnable() {
                            public void run () {
                                task.onExecuteBusyTask();
                            }
                        }).start();
                    }
                }
            }
        }
    }

    /**
     * Applies the target indexes left by vendorDoHcAnalysis: at once when the camera is ready,
     * otherwise as busy tasks. The value is looked up from the enumeration now, and each target is
     * reset to -1 either way; returns true if any write was made or queued.
     */
    @Override
    protected boolean vendorSetTargetShutterAndIso() {
        boolean result = false;
        if (mLrtHcTargetShutter != -1) {
            final PtpProperty shutter = getPtpProperty(53504);
            if (shutter != null) {
                final Object shutterValue = shutter.getEnumeration().get(mLrtHcTargetShutter);
                if (getDeviceReadyResponse() == 8193) {
                    setDevicePropValue(53504, shutterValue, true);
                } else {
                    addBusyTask(new BusyTaskExecutor() {
                        @Override
                        public void onExecuteBusyTask() {
                            PtpDeviceNikon.this.setDevicePropValue(53504, shutterValue, true);
                        }
                    });
                }
                result = true;
            }
            mLrtHcTargetShutter = -1;
        }
        if (mLrtHcTargetIso != -1) {
            final PtpProperty iso = getPtpProperty(20495);
            if (iso != null) {
                final Object isoValue = iso.getEnumeration().get(mLrtHcTargetIso);
                if (getDeviceReadyResponse() == 8193) {
                    setDevicePropValue(20495, isoValue, true);
                } else {
                    addBusyTask(new BusyTaskExecutor() {
                        @Override
                        public void onExecuteBusyTask() {
                            PtpDeviceNikon.this.setDevicePropValue(20495, isoValue, true);
                        }
                    });
                }
                result = true;
            }
            mLrtHcTargetIso = -1;
        }
        return result;
    }

    /**
     * Writes property 20484 as 5 when toJpg is true (skipped if it already reads 5) or as 4
     * otherwise. When the camera is busy the write is queued and 8193 is returned as if it had
     * succeeded; 0 is returned when the property is unknown.
     */
    @Override
    protected int vendorToggleRawJpgCapture(boolean toJpg) {
        int result = 0;
        final PtpProperty prop = getPtpProperty(20484);

        if (prop != null) {
            if (toJpg) {
                if ((int)prop.getValue() != 5) {
                    if (getDeviceReadyResponse() == 8193) {
                        result = setDevicePropValue(20484, 5, true);
                    } else {
                        addBusyTask(new BusyTaskExecutor() {
                            @Override
                            public void onExecuteBusyTask() {
                                PtpDeviceNikon.this.setDevicePropValue(20484, 5, true);
                            }
                        });
                        result = 8193;
                    }
                } else {
                    result = 8193;
                }
            } else {
                if (getDeviceReadyResponse() == 8193) {
                    result = setDevicePropValue(20484, 4, true);
                } else {
                    addBusyTask(new BusyTaskExecutor() {
                        @Override
                        public void onExecuteBusyTask() {
                            PtpDeviceNikon.this.setDevicePropValue(20484, 4, true);
                        }
                    });
                    result = 8193;
                }
            }
        }

        return result;
    }

    /**
     * An image counts as a backup only when property 53576 reads 1 and the upper 16 bits of the
     * object's storage id are 2; e.g. storage id 0x00020001 qualifies and 0x00010001 does not.
     */
    @Override
    protected boolean vendorIsBackupImage(PtpObjectInfo info) {
        boolean result = false;

        PtpProperty prop = getPtpProperty(53576);

        if (prop != null) {
            if ((int)prop.getValue() == 0x00000001) {
                // we are in BackUp mode
                if ((info.storageId >> 16) == 0x0002) {
                    // this is backup image
                    Log.d(TAG, "This is a backup image");
                    result = true;
                }
            }
        }
        return result;
    }


}
