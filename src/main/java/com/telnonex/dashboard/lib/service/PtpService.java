/*
 * Runs an Android service that owns every connected PTP camera in a table keyed by UUID and marks
 * one of them as the active device. Cameras arrive over USB (a per-device permission request, then
 * a worker thread builds a device object by vendor ID), from client phones on a local TCP server,
 * over PTP/IP, or through a relay server found by a multicast search. A USB serial device sends
 * framed button packets, which a small parser turns into listener calls, and it receives framed
 * command packets. State changes go to weakly held listeners through sendPtpServiceEvent. Clients
 * bind through LocalBinder, and stopPtpService chooses between running in the background with a
 * notification and a wake lock, or stopping.
 */
package com.telnonex.dashboard.lib.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.widget.Toast;

import com.telnonex.dashboard.lib.R;
import com.telnonex.dashboard.lib.helper.GpsLocationHelper;
import com.telnonex.dashboard.lib.helper.PreferencesHelper;
import com.telnonex.dashboard.lib.helper.ProfilesHelper;
import com.telnonex.dashboard.lib.helper.TimedIntervalHelper;
import com.telnonex.dashboard.lib.helper.TimedIntervalTask;
import com.telnonex.dashboard.lib.helper.TimelapseInterval;
import com.telnonex.dashboard.lib.ptp.PtpBuffer;
import com.telnonex.dashboard.lib.ptp.PtpSession;
import com.telnonex.dashboard.lib.ptp.communicator.NetworkClientThread;
import com.telnonex.dashboard.lib.ptp.communicator.OpenWrtUsbDeviceItem;
import com.telnonex.dashboard.lib.ptp.communicator.PtpCommunicatorBase;
import com.telnonex.dashboard.lib.ptp.communicator.PtpIpCommunicator;
import com.telnonex.dashboard.lib.ptp.communicator.PtpNetworkCommunicator;
import com.telnonex.dashboard.lib.ptp.communicator.PtpNetworkCommunicatorNew;
import com.telnonex.dashboard.lib.ptp.communicator.PtpUsbCommunicator;
import com.telnonex.dashboard.lib.ptp.communicator.ServerCommunicator;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceCanon;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceNikon;
import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Started as sticky and also bound; the device table, the serial parser state and the listener map
 * are shared by the main thread, the USB and network worker threads and the serial executor
 * thread.
 */
public class PtpService extends Service {
	
	private static final String TAG = "PtpService";
	
	// Service variables
	private static int mId = 1;
	/**
	 * Target of the notification's content intent; while null, createNotification posts nothing.
	 */
	private Class<?> mMainActivityClass = null;	
	/**
	 * Partial wake lock acquired by stopPtpService when cameras or the server must keep running
	 * with no UI; released by setMainActivityClass, by stopPtpService when nothing is left, and by
	 * onDestroy.
	 */
	private PowerManager.WakeLock mWakeLock;
	private PreferencesHelper mPrefs = null;
	private ProfilesHelper mProfilesHelper = null;
	private GpsLocationHelper mGpsHelper = null;
	
	// Ptp device variables
	private Hashtable<UUID, PtpDeviceBase> mPtpDevices;
	/**
	 * Key into mPtpDevices, or null when no device is active. It can outlive its entry, in which
	 * case getPtpDevice returns null.
	 */
	private UUID mActivePtpDevice = null;
	/**
	 * Only stored and returned here; nothing in this service reads it when shooting.
	 */
	private boolean mIsSyncShooting = false;

	
	/**
	 * Registering the activity class also drops the background wake lock, so a UI that binds again
	 * ends the background mode that stopPtpService set up.
	 */
	public void setMainActivityClass(Class<?> mainActivityClass)
	{
		mMainActivityClass = mainActivityClass;
		if(mWakeLock.isHeld())
			mWakeLock.release();			
	}
	
	public boolean getIsSyncShooting(){
		return mIsSyncShooting;
	}
	
	public void setIsSyncShooting(boolean value)
	{
		mIsSyncShooting = value;
	}
	
	/**
	 * Resolves the key on each call, so it returns null both when no key is set and when the keyed
	 * device has already been removed from the table.
	 */
	public PtpDeviceBase getPtpDevice() {
		return mActivePtpDevice == null ? null : mPtpDevices.get(mActivePtpDevice);
	}	
	
	public GpsLocationHelper getGpsLocationHelper() {
		return mGpsHelper;
	}
	
	// USB device permission 
	private static final String ACTION_USB_PERMISSION = "com.telnonex.dashboard.USB_PERMISSION";
	/**
	 * Stays null when the USB service lookup in onCreate throws; searchForUsbCamera and
	 * searchForSerialUsb test it before any USB work.
	 */
	private UsbManager mUsbManager;
	
	// Binder variables
	private final IBinder mBinder = new LocalBinder();
	
	// Class for clients to access. Because we know this service always runs in the 
	// same process as its clients, we don't need to deal with IPC.
	public class LocalBinder extends Binder {
	        /**
	         * Returns the live service object, so bound clients call its public methods directly
	         * and on their own threads.
	         */
	        public PtpService getService() {
	        // Return this instance of LocalService so clients can call public methods
	            return PtpService.this;
	        }
	    }
	
	/**
	 * Returns the same binder on every bind; unbinding does not stop the service, because
	 * stopPtpService decides that.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		 Log.d(TAG, "onBind");
		 return mBinder;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		return super.onUnbind(intent);
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "onRebind");
		super.onRebind(intent);
	}	

	/**
	 * Builds everything the other methods assume exists: wake lock, device table, preferences and
	 * their listener, the profile and GPS helpers, and the receivers for USB detach and serial
	 * permission. PreferencesHelper is created first because GpsLocationHelper is given it.
	 */
	@Override
	public void onCreate() {
		Log.d(TAG, "onCreate");
		super.onCreate();
        PowerManager mgr = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
        // Partial lock: the CPU keeps running for camera and network threads while the screen may
        // turn off.
        mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dslrdashboard");
        mPtpDevices = new Hashtable<UUID, PtpDeviceBase>();
        
        mPrefs = new PreferencesHelper(this);
        // SharedPreferences holds its change listeners weakly, so keeping mPrefChangedListener in
        // a field keeps it registered for the service's lifetime.
        mPrefs.getPreferences().registerOnSharedPreferenceChangeListener(mPrefChangedListener);
        
        mProfilesHelper = new ProfilesHelper(this);
        mGpsHelper = new GpsLocationHelper(this, mPrefs);
        
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // Registered here and unregistered in onDestroy; a camera unplugged while the service
        // lives is always seen.
        registerReceiver(mUsbDeviceDetached, filter);
        
        // get USB serial permission for ardruino serial
        mUsbSerialPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(PtpService.ACTION_USB_SERIAL_PERMISSION), 0);
		// Unlike the per-device camera permission actions, serial permission uses one fixed action
		// and one receiver that stays registered until onDestroy.
		filter = new IntentFilter(PtpService.ACTION_USB_SERIAL_PERMISSION);
		registerReceiver(mUsbSerialPermissionReceiver, filter);
		
		try
		{
			// A failure is logged and leaves mUsbManager null, which the USB methods treat as no
			// USB support.
			mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
		}
		catch(Exception ex){
			// No UsbManager available
			Log.d(TAG, "UsbManager not available: " + ex.getMessage());
		}
	}
	
	/**
	 * START_STICKY asks the system to recreate the service after it is killed. Each start
	 * refreshes the GPS position only while the GPS preference is on.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		if(mPrefs.getIsGpsInfoEnabled()) {
			mGpsHelper.updateGpsLocation();
        }
		return START_STICKY;
	}
	

	/**
	 * Tears down in dependency order: wake lock and GPS first, then the server so no new clients
	 * arrive, then each device, the network client, the serial reader and its executor, the serial
	 * port, and last the receivers and the preference listener.
	 */
	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		if(mWakeLock.isHeld())
			mWakeLock.release();
		if(mGpsHelper != null){
			mGpsHelper.stopGpsLocator();
			mGpsHelper = null;
		}
        // Acts only when the server reported itself started; otherwise a no-op.
        stopNetworkServer();   
        // Every device is stopped as unplugged before the network client and the serial io manager
        // are stopped. A snapshot is walked, as a device whose link drops meanwhile is removed on
        // another thread.
        if(mPtpDevices.size() > 0){
        	for (PtpDeviceBase ptpDevice : getPtpDevices()) {
        		ptpDevice.stop(true);
        	} 
        }
        // With isUsbUnplugged true; it only acts on the device still active, if any remains after
        // the loop above.
        stopNetworkClient();
        
        stopIoManager();
        // The io manager is stopped first, so the single executor thread is asked to end its loop
        // before the executor is shut down.
        mExecutor.shutdown();
        if(mSerialDevice != null) {
        	try {
        		mSerialDevice.close();
        	} catch (IOException e) {
        		Log.e(TAG, "Error closing serial device: " + e.getMessage());
        	}
        }
        unregisterReceiver(mUsbSerialPermissionReceiver);
        
        // Unregisters each timed helper's receiver before the table is cleared.
        removeTimedIntervalHelpers();
        
        unregisterReceiver(mUsbDeviceDetached);
        
		mPrefs.getPreferences().unregisterOnSharedPreferenceChangeListener(mPrefChangedListener);	
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory() {
		Log.d(TAG, "onLowMemory");
		super.onLowMemory();
	}
	
	/**
	 * Called when the UI goes away. If the network server is running or any camera is held, the
	 * service keeps running with a notification and the wake lock; otherwise it releases the lock
	 * and stops itself.
	 */
	public void stopPtpService(boolean keepAliveIfUsbConnected)
	{
		Log.d(TAG, "stopPtpService");
		// Cancelled first so that the background case reposts a fresh notification under the same
		// id, and the stop case leaves none behind.
		cancelNotification();
		if(mIsNetworkServerRunning || mPtpDevices.size() > 0){
				Log.d(TAG, "Need to Create notification");
				createNotification();
				Log.d(TAG, "WakeLock acquire");
				if(!mWakeLock.isHeld())
					mWakeLock.acquire();
		}
		else
		{
			if(mWakeLock.isHeld())
			{
				Log.d(TAG, "WakeLock release");
				mWakeLock.release();
			}
			stopSelf();			
		}
	}
	
	/**
	 * Cancels by the shared id mId, the same id createNotification posts under.
	 */
	public void cancelNotification()
	{
		NotificationManager mNotificationManager =
				(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		
		mNotificationManager.cancel(mId);
	}
	
	/**
	 * Posts an ongoing notification that reopens mMainActivityClass with its parent back stack;
	 * nothing is posted before setMainActivityClass has been called.
	 */
	private void createNotification()
	{
		
		if(mMainActivityClass != null){		
			Log.d(TAG, "Create notification");
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(this)
			        .setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.dslrlauncher))
			        .setSmallIcon(R.drawable.dslrnotification)
			        .setContentTitle("DslrDashboard")
			        .setContentText("Running in background");
			
			Intent resultIntent = new Intent(this, mMainActivityClass);
			// The stack builder object will contain an artificial back stack for the
			// started Activity.
			TaskStackBuilder stackBuilder = TaskStackBuilder.from(this);
			// Adds the back stack for the Intent (but not the Intent itself)
			stackBuilder.addParentStack(mMainActivityClass);
			// Adds the Intent that starts the Activity to the top of the stack
			stackBuilder.addNextIntent(resultIntent);
			// FLAG_UPDATE_CURRENT lets a repeated post reuse the pending intent while refreshing
			// its extras.
			PendingIntent resultPendingIntent =
			        stackBuilder.getPendingIntent(
			            0,
			            PendingIntent.FLAG_UPDATE_CURRENT
			        );
			mBuilder.setContentIntent(resultPendingIntent);
			
			NotificationManager mNotificationManager =
			    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// mId allows you to update the notification later on.
			Notification note = mBuilder.getNotification();
			// FLAG_NO_CLEAR keeps the notification from being swiped away while background work
			// runs; only cancelNotification removes it.
			note.flags |= Notification.FLAG_NO_CLEAR;
			// Reusing mId replaces the earlier notification rather than stacking a second one.
			mNotificationManager.notify(mId, note);
		}
	}
	
	
	/*
	 * USB device support 
	 */
	
	// Close the PTP device whose USB device was detached
	private final BroadcastReceiver mUsbDeviceDetached = new BroadcastReceiver() {
		// Runs on the main thread. Only a camera whose USB communicator holds this exact device is
		// stopped, and it is stopped as unplugged; detached devices that are not cameras are
		// ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				Log.d(TAG, "DSLR USB device detached");
				PtpDeviceBase ptpDevice = findPtpDeviceByUsbDevice(device);
				if (ptpDevice != null) {
					Log.d(TAG, "PTP USB device found, closing");
					stopAndRemovePtpDevice(ptpDevice.getCommunicator(), true);
				}
			}
		}
	};
	
	// Find PTP device by USB device object
	public PtpDeviceBase findPtpDeviceByUsbDevice(UsbDevice usbDevice){
		// Linear scan of the live table that skips network devices and casts every other
		// communicator to the USB type; it returns the first match or null when no device holds
		// that USB device.
		PtpDeviceBase result = null;
		PtpUsbCommunicator communicator = null;
		
		for (PtpDeviceBase ptpDevice : mPtpDevices.values()) {
			if(!ptpDevice.getIsNetworkDevice()){
				communicator = (PtpUsbCommunicator)ptpDevice.getCommunicator();
				if(communicator != null && communicator.getUsbDevice().equals(usbDevice)){
					result = ptpDevice;
					break;
				}
			}
		}
		return result;
	}
	
	// Search for USB cameras and if found initiate we need permission to access for each found USB device 
	// Returns true if at least one Ptp USB device is found
	public boolean searchForUsbCamera() {
		// Returns true when at least one still-image interface belongs to a device not yet held,
		// even though permission may be refused later. Every call also runs the serial search,
		// camera or not.
		boolean result = false;
        if (mUsbManager != null) {
          ArrayList<UsbDevice> ptpDevices = new ArrayList<UsbDevice>();
          HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
          Object[] list = deviceList.keySet().toArray();
          
          for (int i = 0; i < list.length; i++) {
        	Log.d(TAG, "Device name: " + list[i]);
          }            
          Log.d(TAG, "Found USB devices count: " + deviceList.size());
          Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
          while (deviceIterator.hasNext()) {
        	  UsbDevice device = deviceIterator.next();
        	  Log.d(TAG, "USB Device: " + device.getDeviceName() + " Product ID: " + device.getProductId() + " Vendor ID: "
        			  + device.getVendorId() + " Protocol: " + device.getDeviceProtocol() +" Interface count: " + device.getInterfaceCount());
              
        	  // The first still-image-class interface marks the device as a camera, and the break
        	  // stops checking its other interfaces. Devices already held are skipped, so a
        	  // repeated search does not request permission twice; the endpoints of other
        	  // interfaces are only logged.
        	  for (int a = 0; a < device.getInterfaceCount(); a++) {
        		  UsbInterface iface = device.getInterface(a);
        		  Log.d(TAG, "Interface class: " + iface.getInterfaceClass() + " Protocol: " + iface.getInterfaceProtocol());
            	  
        		  if(iface.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE){
        			  Log.d(TAG, "Ptp Service imaging usb device found requesting permission");
        			  if(findPtpDeviceByUsbDevice(device) == null)
        				 ptpDevices.add(device);
        			  break;
        		  }
        		  else {
        			  for (int e = 0; e < iface.getEndpointCount(); e++) {
        				  UsbEndpoint ep = iface.getEndpoint(e);
        				  Log.d(TAG, "Adr: " + ep.getAddress() + "ep no: " + ep.getEndpointNumber() + " direction: " + ep.getDirection()+
        						  "Attributes: " + ep.getAttributes()+"Max packet: " + ep.getMaxPacketSize());
        			  }
        		  }
        	  }
          }
          Log.d(TAG, "found USB PTP devices size: " + ptpDevices.size());
          if(ptpDevices.size() > 0)
          {
              result = true;
          }
          // One asynchronous permission request per new camera; initialization happens later in
          // the receiver that requestPermission registers.
          for( int c = 0; c < ptpDevices.size(); c++)
          {
        	  UsbDevice device = ptpDevices.get(c);
        	  requestPermission(device);
          }  
          // Runs after the camera requests, and returns at once when a serial device is already
          // set or its permission request is pending.
          searchForSerialUsb();
        }
        return result;
	}
	
	// Request permission for PTP USB device and initialize device if permission granted 
	private void requestPermission(UsbDevice device){
		// The device ID is appended to the action so that each request has its own broadcast and
		// receiver. For a device with ID 1003, the action is ACTION_USB_PERMISSION followed by
		// 1003.
		String PERMISSION = ACTION_USB_PERMISSION + device.getDeviceId();
		PendingIntent permissionIntent = PendingIntent.getBroadcast(this,	0, new Intent(PERMISSION), 0);
        IntentFilter filter = new IntentFilter(PERMISSION);
        // One-shot receiver: it unregisters itself after the first matching broadcast, whether
        // permission was granted or refused.
        BroadcastReceiver usbPermissionReceiver =  new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
              String action = intent.getAction();
              Log.d(TAG, "Intent received " + action);
              // A prefix match accepts any per-device action; the filter already limits this
              // receiver to its own action.
              if (action.startsWith(ACTION_USB_PERMISSION)) {
                synchronized (this) {
                  UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                  if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                      Log.d(TAG, "USB device permission granted");
                      // Check if device already is initialized
                      PtpDeviceBase ptpDevice = findPtpDeviceByUsbDevice(device);
                      // A refusal is dropped silently; the device can be requested again only by a
                      // new search.
                      if(ptpDevice == null)
                    	  initUsbPtpCamera(device);
                  }
                }
              }
              PtpService.this.unregisterReceiver(this);              
            }
          }; 
        registerReceiver(usbPermissionReceiver, filter);  
        mUsbManager.requestPermission(device, permissionIntent);
	}
	
	private void addPtpDevice(PtpDeviceBase ptpDevice){
		// Keyed by the device's UUID, so a device with an ID already present replaces the earlier
		// entry. stopAndRemovePtpDevice later looks devices up by communicator ID in this table,
		// so a device is found there only when the two IDs agree.
		mPtpDevices.put(ptpDevice.getPtpDeviceId(), ptpDevice);
	}
	
	private void removePtpDevice(UUID deviceId){
		mPtpDevices.remove(deviceId);
	}
	private void removePtpDevice(PtpDeviceBase ptpDevice){
		removePtpDevice(ptpDevice.getPtpDeviceId());
	}
	
	/**
	 * Runs on a worker thread from initUsbPtpCamera. The communicator is opened before the vendor
	 * is known; a vendor with no device class closes it, and a device whose initialization fails
	 * is stopped and never enters the table.
	 */
	private void startUsbDevice(UsbDevice usbDevice){
		PtpUsbCommunicator communicator = new PtpUsbCommunicator(new PtpSession());
		communicator.initUsbCommunicator(mUsbManager, usbDevice);
        sendPtpServiceEvent(PtpServiceEvent.UsbDeviceInitialized, null);
        
        PtpDeviceBase ptpDevice = null;
		// Only two vendor IDs have a device class; any other leaves ptpDevice null and takes the
		// close branch.
		switch(usbDevice.getVendorId()){
			case 1193: // Canon
				ptpDevice = new PtpDeviceCanon(this, communicator);
				break;
			case 1200: // Nikon
				ptpDevice = new PtpDeviceNikon(this, communicator);
				break;
			default:
				break;
		}
		if(ptpDevice != null){
			communicator.startCommunicator();
			if(ptpDevice.initializePtpDevice()){
		        addPtpDevice(ptpDevice);
		        
		        // A new USB camera becomes the active device at once, before PtpDeviceCreated is
		        // sent; the network path switches too but sends no PtpDeviceCreated.
		        switchToPtpDevice(ptpDevice);
		        
		        sendPtpServiceEvent(PtpServiceEvent.PtpDeviceCreated, ptpDevice);
			}else{
				ptpDevice.stop(true);
			}
		}
		else {
			communicator.closeCommunicator();
		}
	}

	/**
	 * A new thread per camera keeps the blocking USB setup off the main thread, where the
	 * permission receiver runs.
	 */
	private void initUsbPtpCamera(final UsbDevice usbDevice){
		new Thread(new Runnable() { 
			public void run() 
	        {							
				startUsbDevice(usbDevice);	
			}}).start();
	}
	
	public PreferencesHelper getPreferences(){
		return mPrefs;
	}
	
	public ProfilesHelper getProfilesHelper(){
		return mProfilesHelper;
	}
	
	public TimedIntervalHelper addTimedIntervalTask(TimedIntervalTask task) {
		// Each helper is stored by its own id until removeTimedIntervalHelper or onDestroy; the
		// caller keeps the returned helper to read that id.
		TimedIntervalHelper timedIntervalTask = new TimedIntervalHelper(this, task);
		mTimedIntervalTasks.put(timedIntervalTask.getId(), timedIntervalTask);
		return timedIntervalTask;
	}
	
	public void removeTimedIntervalHelper(UUID id){
		// Only the table entry is dropped here; the helper itself is not touched.
		mTimedIntervalTasks.remove(id);
	}
	
	private void removeTimedIntervalHelpers(){
		// Used from onDestroy: every helper unregisters its receiver before the table is emptied.
		for (TimedIntervalHelper timedIntervalTask : mTimedIntervalTasks.values()) {
			timedIntervalTask.unregisterReceiver();
		}
		mTimedIntervalTasks.clear();
	}
	
	private SharedPreferences.OnSharedPreferenceChangeListener mPrefChangedListener = new SharedPreferences.OnSharedPreferenceChangeListener(){

		// Runs on the main thread for every preference change. The key goes to listeners as
		// SharedPrefsChanged first, then the two keys tested below act on GPS and the active
		// camera.
		@Override
		public void onSharedPreferenceChanged(
				SharedPreferences sharedPreferences, String key) {
			Log.d(TAG, "Preference changed: " + key);
			sendPtpServiceEvent(PtpServiceEvent.SharedPrefsChanged, key);
			// Turning the GPS key off stops location updates, and turning it on starts a new
			// position request.
			if(key.equals("pref_key_gps_enabled")) {
				if(!mPrefs.getIsGpsInfoEnabled()){
					if(mGpsHelper != null)
						mGpsHelper.disableGpsLocation();
				}
				else {
					if(mGpsHelper != null)
						mGpsHelper.updateGpsLocation();
				}
			}
			else if(key.equals("pref_key_shooting_sdram")) {
				// Only the active camera gets the new SDRAM capture setting; other held devices
				// keep theirs.
				if(getPtpDevice() != null)
					getPtpDevice().setCaptureToSdram(mPrefs.getCaptureToSdram());	
			}
		}	
	};	
	
	/**
	 * Hashtable, so single puts and removes are synchronized; walking values() while another
	 * thread changes the table is not covered by that.
	 */
	private Hashtable<UUID, TimedIntervalHelper> mTimedIntervalTasks = new Hashtable<UUID, TimedIntervalHelper>();
	
	
	/*
	 * Serial communication support methods
	 */
	
	private ButtonStateChangeListener mButtonStateListener = null;
	
    /**
     * One thread that runs the SerialInputOutputManager read loop. Once onDestroy shuts it down,
     * submit would no longer accept a new loop.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	
	/**
	 * Set when a serial permission request is sent and cleared when the reply arrives; meanwhile
	 * searchForSerialUsb sends no second request.
	 */
	private boolean mIsInUsbSerialSearch = false;  
	
	/**
	 * Built once in onCreate with the fixed serial action that mUsbSerialPermissionReceiver
	 * listens for.
	 */
	PendingIntent mUsbSerialPermissionIntent;
	private static final String ACTION_USB_SERIAL_PERMISSION = "com.telnonex.dashboard.USB_SERIAL_PERMISSION";
	// Check for arduino
    private final BroadcastReceiver mUsbSerialPermissionReceiver =  new BroadcastReceiver() {
        // Clears the pending flag for either answer. Only a granted device with vendor ID 9025 is
        // kept in mUsbSerialDevice and started; a refused one can be requested again by the next
        // search.
        public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          Log.d(TAG, "USB Serial permission Intent received " + action);
          if (ACTION_USB_SERIAL_PERMISSION.equals(action)) {
        	  mIsInUsbSerialSearch = false;
        	  synchronized (this) {
                  UsbDevice device = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                  if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                      Log.d(TAG, "USB device permission granted");
                      if(device.getVendorId() == 9025){
                    	  mUsbSerialDevice = device;
                    	  startUsbSerialDevice();
                      }
                  }
        	  }
          }
        }
	};
		
	/**
	 * The USB device granted for serial use; while set, searchForSerialUsb does nothing.
	 * stopIoManager clears it, but only when a reader was running.
	 */
	private UsbDevice mUsbSerialDevice;
	/**
	 * Driver from UsbSerialProber.acquire on the manager, not one derived from mUsbSerialDevice;
	 * null when no supported device is found or opening it failed.
	 */
	private UsbSerialDriver mSerialDevice;
	/**
	 * The read loop running on mExecutor, or null; at most one exists because startIoManager is
	 * reached only through onDeviceStateChange.
	 */
	private SerialInputOutputManager mSerialIoManager;
		
	/**
	 * Sends one permission request for the first listed device with vendor ID 9025, then stops
	 * looking. Nothing happens while a serial device is set or a request is pending, and other
	 * devices are only logged.
	 */
	public void searchForSerialUsb(){
		if(mUsbSerialDevice == null && !mIsInUsbSerialSearch) // Serial usb device is not yet initialized search for a arduino
    	{
    		Log.d(TAG, "Ptp Serial USB device not initialized, search for one");
	        if (mUsbManager != null) {
		          HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		          
		          Log.d(TAG, "Found USB devices count: " + deviceList.size());
		          Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
		          while (deviceIterator.hasNext()) {
		        	  UsbDevice device = deviceIterator.next();
		        	  Log.d(TAG, "USB Device: " + device.getDeviceName() + " Product ID: " + device.getProductId() + " Vendor ID: "
		        			  + device.getVendorId() +" Interface count: " + device.getInterfaceCount());
		              
		        	  for (int a = 0; a < device.getInterfaceCount(); a++) {
		        		  UsbInterface iface = device.getInterface(a);
		        		  Log.d(TAG, "Interface: " + a + " Class: " + iface.getInterfaceClass());
		        		  Log.d(TAG, "EP count: " + iface.getEndpointCount());
		        	  }
		        	  // Arduino vendor ID
		        	  if(device.getVendorId() == 9025)
		        	  {
		        		  Log.d(TAG, "Found Arduino");
		        		  mIsInUsbSerialSearch = true;
		        		  mUsbManager.requestPermission(device, mUsbSerialPermissionIntent);
		        		break;
		        	  }
		          }
	        }
	        else {
	        	Log.d(TAG, "USB Manager is unavailable");
	        }
    	}
	}
	
    /**
     * Acquires and opens the driver. On an open failure it closes it, clears it and returns
     * without starting a reader. When no driver is found it still calls onDeviceStateChange, which
     * stops any running reader and starts none.
     */
    private void startUsbSerialDevice() {

        Log.d(TAG, "Starting USB Serial device");
        mSerialDevice = UsbSerialProber.acquire(mUsbManager);
        Log.d(TAG, "Resumed, mSerialDevice=" + mSerialDevice);
        if (mSerialDevice == null) {
        	Log.d(TAG, "No serial device.");
        } else {
            try {
                mSerialDevice.open();
            } catch (IOException e) {
            	Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                try {
                    mSerialDevice.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                mSerialDevice = null;
                return;
            }
            Log.d(TAG, "Serial device: " + mSerialDevice);
        }
        onDeviceStateChange();

    }

    /**
     * Stop then start, so a new reader never runs beside an old one on the same port.
     */
    private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }    
    
    /**
     * A failure to raise DTR is only logged; the reader is started anyway. The reader then runs on
     * the executor thread, and its callbacks arrive there.
     */
    private void startIoManager() {
        if (mSerialDevice != null) {
        	Log.i(TAG, "Starting io manager ..");
            
            try {
				mSerialDevice.setDTR(true); // Set DTR signal active needed by some usb serial CDC devices.
			} catch (IOException e) {
				Log.e(TAG, "Error: " + e.getMessage());
			}            
            mSerialIoManager = new SerialInputOutputManager(mSerialDevice, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Besides signalling the loop to end, it forgets mUsbSerialDevice, so a later
     * searchForSerialUsb looks for a serial device again.
     */
    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
            mUsbSerialDevice = null;
        }
    }    
    
    /**
     * Both callbacks run on the executor thread, so updateReceivedData and the button listener run
     * there and never on the main thread.
     */
    private final SerialInputOutputManager.Listener mListener =
            new SerialInputOutputManager.Listener() {

        // Only logged: the reader is not restarted, and mSerialIoManager keeps its reference until
        // stopIoManager runs.
        @Override
		public void onRunError(Exception e) {
        	Log.d(TAG, "Runner stopped.");
        }

        @Override
		public void onNewData(final byte[] data) {
        	updateReceivedData(data);
        }
    }; 
	
	private static final int PACKET_BUFFER_SIZE = 512;
	
	/**
	 * True while a sync pair has been seen but the whole packet has not arrived, or while a lone
	 * 0xAA is waiting for its second byte.
	 */
	private boolean mNeedMoreBytes = false;
	/**
	 * BUFFERSIZE is static, so it is set when the class loads and this array gets 1024 bytes even
	 * though the constant is declared further down.
	 */
	private byte[] mData = new byte[BUFFERSIZE];
	/**
	 * Number of valid bytes in mData. It is reset to 0 when a packet is complete, while the
	 * packet's bytes stay readable for dispatch.
	 */
	private int mOffset = 0;
	private boolean mSyncFound = false;
	/**
	 * After a sync pair, the index just past 0x55, where the packet's 2-byte length starts; -1
	 * when none.
	 */
	private int mSyncPos = -1;
	
	// Collects serial data and handles packets starting with the 0xAA 0x55 sync bytes
	private void updateReceivedData(byte[] data) {

    	// Chunks larger than the buffer are fed through in BUFFERSIZE slices, so 2500 bytes are
    	// parsed as 1024, 1024 and 452.
    	if(data.length > BUFFERSIZE)
    	{
    		for(int start = 0; start < data.length; start += BUFFERSIZE)
    			updateReceivedData(Arrays.copyOfRange(data, start, Math.min(data.length, start + BUFFERSIZE)));
    		return;
    	}
    	// If the chunk would not fit after the bytes already held, the bytes from the sync
    	// position on are moved to the front and writing goes on after them; when they would
    	// not fit either, writing restarts at offset 0 with a new sync search.
    	if((mOffset + data.length) > BUFFERSIZE)
    	{
    		// For example, with mOffset 1000, mSyncPos 900 and 200 new bytes: 100 + 200 fits in
    		// 1024, so the 100 bytes from the sync position move to the front, mOffset becomes 100
    		// and mSyncPos 0, and the new data lands at 100.
    		if(mSyncPos >= 0 && mSyncPos <= mOffset && (mOffset - mSyncPos + data.length) <= BUFFERSIZE)
    		{
    			System.arraycopy(mData, mSyncPos, mData, 0, mOffset-mSyncPos);
    			mOffset -= mSyncPos;
    			mSyncPos = 0;
    		}
    		else
    		{
    			// Otherwise every held byte is dropped and the sync search starts over on the new
    			// data alone.
    			mOffset = 0;
    			mSyncPos = -1;
    			mSyncFound = false;
    		}
    	}
    	System.arraycopy(data, 0, mData, mOffset, data.length);
    	mOffset += data.length;
    	
    	if(!mSyncFound)
    	{
    		// Scans all held bytes from index 0 for 0xAA followed by 0x55. With held bytes 12 AA
    		// 55 06 00, the pair is at 1 and mSyncPos becomes 3. An 0xAA as the last held byte
    		// sets mNeedMoreBytes so the search can finish on the next chunk.
    		for(int i = 0; i < mOffset; i++)
    		{
    			if((mData[i] & 0xff) == 0xaa)
    			{
    				mSyncPos = i;
    				if((i+1) < mOffset)
    				{
    					if((mData[i+1] & 0xff) == 0x55)
    					{
    						mSyncFound = true;
    						mSyncPos = i+2;
    						mNeedMoreBytes = false;
    						break;
    					}
    					else
    						mSyncPos = -1;
    				}
    				else
    					mNeedMoreBytes = true;
    			}
    		}
    	}
    	// The length is little-endian at mSyncPos and counts from the length field itself. For 06
    	// 00 at mSyncPos 3, the packet is complete once mOffset reaches 9.
    	if(mSyncFound)
    	{
    		if(mNeedMoreBytes)
    		{
    			// A packet waiting for bytes is finished only when the held bytes end exactly at
    			// mSyncPos plus the length; any other count keeps waiting.
    			if((mSyncPos + 1) < mData.length)
    			{
		    		int len = (255 & mData[mSyncPos]) + ((mData[mSyncPos+1] & 0xff) << 8);
		    		if((mSyncPos + len) == mOffset)
		    		{
		    			mNeedMoreBytes = false;
		    			mOffset = 0;
		    		}
    			}
    			else
    			{
    				// A sync position at the very end of the array cannot hold a length, so all
    				// parser state is reset.
    				mSyncFound = false;
    				mSyncPos = -1;
    				mNeedMoreBytes = false;
    				mOffset = 0;
    			}
    		}
    		else {
    			// Fewer than two bytes after the sync pair means the length is not yet known, so
    			// the parser waits. A complete packet sets mOffset to 0 while its bytes stay in
    			// mData for the dispatch below.
    			if((mSyncPos+1)<mOffset)
    			{
    				int len = (255 & mData[mSyncPos]) + ((mData[mSyncPos+1] & 0xff) << 8);
    				if((mSyncPos + len) > mOffset)
    					mNeedMoreBytes = true;
    				else
    					mOffset = 0;
    			}
    			else
    				mNeedMoreBytes = true;
    		}
    	}
    	
    	// The command is the 16-bit little-endian value two bytes after the length. Command 1
    	// carries a 16-bit button mask, so bytes 01 00 05 00 report the mask 5; other commands are
    	// ignored. The sync state is then cleared, so the next chunk starts a new search.
    	if(!mNeedMoreBytes && mSyncFound)
    	{
    		if((mSyncPos + 3) < mData.length)
    		{
	    		int command = ((mData[mSyncPos+3] & 0xff) << 8) + (mData[mSyncPos+2] & 0xff);
	    		switch(command) {
		    		case 1: // Button press info
		    			if((mSyncPos + 5) < mData.length)
		    			{
		    				int buttons = ((mData[mSyncPos+5] & 0xff) << 8) + (mData[mSyncPos+4] & 0xff);
		    				if(mButtonStateListener != null)
		    					mButtonStateListener.onButtonStateChanged(buttons);
		    			}
		    		break;
		    		
		    		default:
		    			break;
	    		}
    		}
			mSyncFound = false;
			mSyncPos = -1;    		
    	}
    }
	
	
	
	
	
	/**
	 * Server for other phones; created anew by each startNetworkServer and stopped by
	 * stopNetworkServer.
	 */
	private ServerCommunicator mNetServer = null;
	/**
	 * Link from this phone, acting as a client, to a server phone; set by startNetworkClient.
	 */
	private NetworkClientThread mNetClient = null;
	/**
	 * Set by the server's start callback and cleared by stopNetworkServer; stopPtpService treats a
	 * running server as a reason to stay alive.
	 */
	private boolean mIsNetworkServerRunning = false;
	
	public boolean getIsNetworkServerRunning(){
		return mIsNetworkServerRunning;
	}
		
	private ServerCommunicator.ServerCommunicatorConnectionListener mNetServerListener = new ServerCommunicator.ServerCommunicatorConnectionListener(){

		@Override
		public void onNewClientConnection(Socket client) {
			// Each accepted socket gets its own communicator and, once that is initialized, its
			// own device.
			initNetworkCommunicator(client);
		}
		
		@Override
		public void onServerStarted() {
			// UI needs to be notified when server is ready to receive connections
			mIsNetworkServerRunning = true;
			// The flag is set only here, after the server reports it is ready, not when
			// StartServer is called.
			sendPtpServiceEvent(PtpServiceEvent.NetworkServerStarted, null);
		}		
	};	
	
	/**
	 * No device exists until the communicator reports it is initialized; a close before then
	 * reaches stopAndRemovePtpDevice, which finds no device and just closes the communicator.
	 */
	private void initNetworkCommunicator(Socket client){
		Log.d(TAG, "New socket client connected");
		// Create PTP communicator for the connected client, ptp device is created once it is initialized
		final PtpNetworkCommunicator ptpClientCommunicator = new PtpNetworkCommunicator(client, new PtpSession());
        ptpClientCommunicator.setPtpNetCommunicatorListener(new PtpNetworkCommunicator.PtpNetCommunicatorListener(){

			@Override
			public void onPtpNetCommunicatorInitialized() {
				startNetworkPtpDevice(ptpClientCommunicator);
			}

			@Override
			public void onPtpNetCommunicatorClosed(PtpCommunicatorBase communicator) {
				stopAndRemovePtpDevice(communicator, true);
			}});
        ptpClientCommunicator.startCommunicator();
	}
	
	/**
	 * Unknown communicators are only closed. A known device drops its master role and is stopped;
	 * if it was active, a neighbour from the table's values array takes over, so removing B from
	 * [A, B, C] gives C and removing C gives B. Hashtable order is unspecified, so the neighbour
	 * is not the order the devices were added in.
	 */
	private void stopAndRemovePtpDevice(PtpCommunicatorBase communicator, boolean isUsbUnplugged){
		// Handle camera disconnected
		PtpDeviceBase ptpDevice = mPtpDevices.get(communicator.getCommunicatorId());
		
		if(ptpDevice != null) {
			// Remove MasterDevice
			if(ptpDevice == mMasterDevice)
				mMasterDevice = null;
			ptpDevice.stop(isUsbUnplugged);
			// After camera disconnect set to next ptpdevice if exists
			PtpDeviceBase newPtpDevice = null;
			// Check if we are removing the active PTP device
			if(this.mActivePtpDevice == communicator.getCommunicatorId()){
				Log.d(TAG, "mPtpDevices size: " + mPtpDevices.size());
				for (UUID key : mPtpDevices.keySet()) {
					if(key != null)
						Log.d(TAG, "Device uuid: " + key.toString());
				}
				
				if(mPtpDevices.size() > 1){
					// The neighbour is chosen before the removal below, while the leaving device
					// still has a position in the array.
					PtpDeviceBase ptpDevices[] = mPtpDevices.values().toArray(new PtpDeviceBase[mPtpDevices.values().size()]);
					int pos = 0;
					for(pos=0; pos<ptpDevices.length;pos++){
						if(ptpDevices[pos].getPtpDeviceId().equals(communicator.getCommunicatorId()))
							break;
					}
					if(pos + 1 < ptpDevices.length)
						newPtpDevice = ptpDevices[pos + 1];
					else if(pos - 1 >= 0)
						newPtpDevice = ptpDevices[pos - 1];
				}
				else
					mMasterDevice = null; // Possible master device removed when last ptp device is removed
				// Remove ptp device after get new ptp device
				removePtpDevice(communicator.getCommunicatorId());
				// Switch to next ptp device if any exists 
				switchToPtpDevice(newPtpDevice);
				
			}
			else
				removePtpDevice(communicator.getCommunicatorId());
			
			// Sent for every removal of a known device, whether or not it was active.
			sendPtpServiceEvent(PtpServiceEvent.PtpDevicesChanged, null);
		}
		else {
			communicator.closeCommunicator();
		}
	}  
	
	/**
	 * Runs on a new thread because initialization blocks on the link. The vendor reported by the
	 * communicator picks the device class; a device that fails initialization is stopped and never
	 * enters the table.
	 */
	private void startNetworkPtpDevice(final PtpCommunicatorBase communicator){
		new Thread(new Runnable() { 
			public void run() 
	        {
				Log.d(TAG, "startNetworkPtpDevice");
				PtpDeviceBase ptpDevice = null;
				switch(communicator.getVendorId()){
					case 1193: // Canon
						ptpDevice = new PtpDeviceCanon(PtpService.this, communicator);
						break;
					case 1200: // Nikon
						ptpDevice = new PtpDeviceNikon(PtpService.this, communicator);
						break;
					default:
						break;
				}
				if(ptpDevice != null) {
					if(ptpDevice.initializePtpDevice()){
						Log.d(TAG, "startNetworkPtpDevice, ptpDevice initialized");
            			addPtpDevice(ptpDevice);
            			// A new network camera becomes active at once, like a USB one, but no
            			// PtpDeviceCreated event is sent on this path.
            			switchToPtpDevice(ptpDevice);
					} else {
						Log.d(TAG, "startNetworkPtpDevice, ptpDevice initialization failed");
						ptpDevice.stop(true);
					}
				} else {
					Log.d(TAG, "startNetworkPtpDevice, no ptpDevice");
					// An unknown vendor gets no device, so its link is closed as on the USB path.
					communicator.closeCommunicator();
				}
			}}).start();				
	}
	
	/**
	 * Starts the server only when none is running and the Wi-Fi state is one of the two tested.
	 * The toast shows the address before the server is ready; mIsNetworkServerRunning turns true
	 * only in the start callback.
	 */
	public void startNetworkServer()
	{
		if(!mIsNetworkServerRunning)
		{
		    WifiManager wm = ((WifiManager)getSystemService(Context.WIFI_SERVICE));
		    Log.d(TAG, "Wifi state: " + wm.getWifiState());
		    if (wm.getWifiState() == WifiManager.WIFI_STATE_ENABLED || wm.getWifiState() == WifiManager.WIFI_STATE_DISABLED)
		    {
			    WifiInfo wi = wm.getConnectionInfo();
			    if (wi != null)
			    {
			    	int ipadr = wi.getIpAddress();
			    	// WifiInfo gives the IPv4 address with its first octet in the low byte, so
			    	// 0x0501A8C0 becomes 192.168.1.5.
			    	String serverIp = String.format("%d.%d.%d.%d", (ipadr & 0xff), (ipadr >>> 8 & 0xff), (ipadr >>> 16 & 0xff), (ipadr >>> 24 & 0xff));
			    	
			    	Toast.makeText(this, String.format("Server listening on: %s : %d",serverIp, SERVERPORT), Toast.LENGTH_LONG).show();
					Log.d(TAG, "Starting Network server");
					mNetServer = new ServerCommunicator();
					mNetServer.setServerCommunicatorConnectionListener(mNetServerListener);
					mNetServer.StartServer(serverIp, SERVERPORT);			    	
			    }	
		    }
		}
	}
	public void stopNetworkServer()
	{
		// Requires the running flag, so a server whose start callback never arrived is not stopped
		// here.
		if(mIsNetworkServerRunning && mNetServer != null)
		{
			Log.d(TAG, "Stoping network server");
			mNetServer.StopServer();
			mIsNetworkServerRunning = false;
			Toast.makeText(this, "Server stoped", Toast.LENGTH_LONG).show();
			sendPtpServiceEvent(PtpServiceEvent.NetworkServerStoped, null);
		}
	}
	
	/**
	 * Size of the serial receive buffer and of the slices that updateReceivedData splits large
	 * chunks into.
	 */
	private static int BUFFERSIZE = 1024;
	/**
	 * One port for the local server, the client link, the relay connections and the device-list
	 * fetch; the multicast search declares its own constant for its port.
	 */
	private static int SERVERPORT = 4757;
	
	
	/**
	 * Works only when the active camera is initialized: it gives that camera a client link to the
	 * server phone at serverIp. With no active or uninitialized camera, nothing happens.
	 */
	public void startNetworkClient(String serverIp)
	{
		if(getPtpDevice() != null && getPtpDevice().getIsPtpDeviceInitialized())
		{
			Log.d(TAG, "Starting Network client");
			// Captured once, so the close callback always hands back the camera that was active at
			// the start, even if another camera has become active since.
			final PtpDeviceBase ptpDevice = getPtpDevice();
			mNetClient = new NetworkClientThread(serverIp, SERVERPORT);
			// A link that fails or ends gives the camera back to this phone, as stopNetworkClient does.
			mNetClient.setNetworkClientListener(new NetworkClientThread.NetworkClientListener() {
				@Override
				public void onNetworkClientClosed(NetworkClientThread client) {
					ptpDevice.stopNetworkClient();
					// Posted to the main looper so the toast is shown from the main thread,
					// whatever thread reports the close.
					new Handler(getMainLooper()).post(new Runnable() {
						public void run() {
							Toast.makeText(PtpService.this, "Connection to the server phone failed or ended", Toast.LENGTH_LONG).show();
						}
					});
				}
			});
			ptpDevice.setNetworkClientCommunicator(mNetClient);
		}
	}
	
	public void connectPtpIpServer(String serverIp){
		// 15740 is the standard PTP/IP port. Every close of this link reports
		// PtpIpConnectionFailed, including the end of a session that had been working.
		final PtpIpCommunicator ptpClientCommunicator = new PtpIpCommunicator(serverIp, 15740, new PtpSession());
        ptpClientCommunicator.setPtpNetCommunicatorListener(new PtpNetworkCommunicator.PtpNetCommunicatorListener(){

			@Override
			public void onPtpNetCommunicatorInitialized() {
				startNetworkPtpDevice(ptpClientCommunicator);
			}

			@Override
			public void onPtpNetCommunicatorClosed(PtpCommunicatorBase communicator) {
				// Notify the UI that the PTP IP connection failed
				sendPtpServiceEvent(PtpServiceEvent.PtpIpConnectionFailed, null);
				stopAndRemovePtpDevice(communicator, true);
			}});        
        ptpClientCommunicator.startCommunicator();
	}
	
	/*
	 * OpenWrt search & connect server
	 */
	private boolean mSearching = false;
	
	/**
	 * Sends one multicast probe and collects replies on a worker thread, fetching the device list
	 * once from each new server address. The multicast lock is acquired on the calling thread and
	 * released by the worker, and mSearching keeps a second search from starting once the socket
	 * exists.
	 */
	public void searchForOpenWrt(){
		if(!mSearching)
		{
			WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			
			final WifiManager.MulticastLock lock = wm.createMulticastLock("ddclient");
			lock.acquire();
			new Thread(new Runnable() {
				public void run()
				{	
					final String MCAST_ADDR = "224.1.2.3";
					final int MCAST_PORT = 4757;
					final int PACKET_BUFFER_SIZE = 512;
					final int MCAST_RECEIVE_TIMEOUT = 10000;
					
					
				   byte[] sendData = "DslrDashboardClient".getBytes();
				   MulticastSocket socket = null;
				   byte[] recvBuf = new byte[PACKET_BUFFER_SIZE];
				try {
					// Binding to the group's port and joining the group lets replies sent to the
					// group reach this socket.
					socket = new MulticastSocket(MCAST_PORT);
				   InetAddress mcastaddr = InetAddress.getByName(MCAST_ADDR);
				   socket.joinGroup(mcastaddr);
				   socket.setTimeToLive(3);
				   // The argument means disable, so true asks that this socket's own probe not be
				   // looped back to it.
				   socket.setLoopbackMode(true);
				   InetSocketAddress iAddress = new InetSocketAddress(MCAST_ADDR, MCAST_PORT);
				   DatagramPacket packet = new DatagramPacket(sendData, sendData.length,
				         iAddress);
				   Log.i(TAG, "search() Send Datagram packet 3 times.");
				   socket.send(packet);
				   
				} catch (SocketException e) {
					Log.e(TAG, "search() DatagramSocket error:", e);
				} catch (IOException e) {
					Log.e(TAG, "search() IOException:", e);
				}
				   
				// When socket setup failed, no reception happens and mSearching is never set; the
				// lock is still released below.
				if(socket != null){
				   mSearching = true;
				   long startTime = System.currentTimeMillis();
				   
				   List<String> foundDevices = new ArrayList<String>();
				   
				   DatagramPacket receivePacket = new DatagramPacket(recvBuf, recvBuf.length);
				   String senderIp;
				   String mcastReplyMessage;
				   while(mSearching){
				      try {
				         // Each receive waits at most 10 s, and the elapsed-time check below also
				         // ends the loop after 10 s from the start, tested only after a packet is
				         // handled.
				         socket.setSoTimeout(MCAST_RECEIVE_TIMEOUT);
				         // setData resets the packet length to the whole 512-byte buffer;
				         // otherwise each receive would be limited to the length of the previous
				         // reply.
				         receivePacket.setData(recvBuf);
				         socket.receive(receivePacket);
				         mcastReplyMessage = new String(receivePacket.getData(), 0, receivePacket.getLength());
				         
				         if(mcastReplyMessage.startsWith("DslrDashboardServer"))
				         {
				        	 Log.d(TAG, "Got DD server response");
				        	 senderIp = receivePacket.getAddress().getHostAddress();
				        	 // The fetch runs on this search thread, so its connect timeout of up
				        	 // to 2 s delays the next receive and counts against the 10 s search.
				        	 if(!foundDevices.contains(senderIp)){
				        		 foundDevices.add(receivePacket.getAddress().getHostAddress());
				        		 fetchWrtDeviceList(senderIp);
				        	 }				        	 
				        	 
				            Log.d(TAG, "Mcast packet from: " + senderIp + " msg: " + mcastReplyMessage + " len: " + receivePacket.getLength());
				        }
				     }catch(InterruptedIOException e){  // Receive timeout (no incoming packet), 
				    	 // we just break the reception loop
				    	Log.d(TAG, "search() Timeout.");
				    	break;
				     }
				     catch(IOException e){
				    	 Log.d(TAG, "search() IOException.");
				    	 // Ends the search like a timeout, so mSearching is cleared and the socket closed.
				    	 break;
				     }				     
				     if(MCAST_RECEIVE_TIMEOUT < System.currentTimeMillis() - startTime)
				    	 break;
				   }
					mSearching = false;
				   if(socket != null && !socket.isClosed())
					   socket.close();
				}
				// The lock is counted, so each search releases the one it acquired.
				lock.release();
			}}).start();
		}
	}
	
	// The device list of a server that answered the search goes to the listeners when not empty.
	private void fetchWrtDeviceList(String serverIp){
		// The list is sent only when the server returned at least one item; connection failures
		// are sent as OpenWrtConnectionError with the host in the text.
		ArrayList<OpenWrtUsbDeviceItem> items = new ArrayList<OpenWrtUsbDeviceItem>();
		try {
			InetSocketAddress serverAddr = new InetSocketAddress(serverIp, SERVERPORT);
			Socket socket = new Socket();
			// Fails with an IOException after 2 s, which reaches listeners as a connection error.
			socket.connect(serverAddr, 2000); // 2000 = 2 sec timeout
			socket.setKeepAlive(true);
			
			PtpNetworkCommunicatorNew cn = new PtpNetworkCommunicatorNew(socket, new PtpSession());
			cn.readOpenwrtDeviceList(items);
			cn.closeCommunicator();
			if(items.size() > 0)
				sendPtpServiceEvent(PtpServiceEvent.OpenWrtUsbDeviceList, items);
			
		} catch (UnknownHostException e) {
			Log.d(TAG, "Unknown Host Exception");
			sendPtpServiceEvent(PtpServiceEvent.OpenWrtConnectionError, String.format("Unable to connect (Unknown host) Host: %s",serverIp));
		} catch (IOException e) {
				sendPtpServiceEvent(PtpServiceEvent.OpenWrtConnectionError, String.format("Unable to connect (IO exception) Host: %s",serverIp));
				Log.d(TAG, "IO Exception");
		}		
	}	
	
	public void connectOpenWrtServer(OpenWrtUsbDeviceItem item) {
		connectOpenWrtServer(item.getHostIp(), item.getVendorId(), item.getProductId());
	}
	
	/**
	 * Connects on a new thread with a 2 s timeout and then sets up a communicator for the chosen
	 * vendor and product IDs; failures reach listeners as OpenWrtConnectionError events.
	 */
	public void connectOpenWrtServer(String serverIp, int vendorId, int productId)  {
	     new Thread(new Runnable() {
	     	public void run()
	     	{
	     		try {
	     			InetSocketAddress serverAddr = new InetSocketAddress(serverIp, SERVERPORT);
					Socket socket = new Socket();
					socket.connect(serverAddr, 2000); // 2000 = 2 sec timeout
					socket.setKeepAlive(true);
					
					initNetworkCommunicatorNew(socket, vendorId, productId);
				} catch (UnknownHostException e) {
					Log.d(TAG, "Unknown Host Exception");
					sendPtpServiceEvent(PtpServiceEvent.OpenWrtConnectionError,
							String.format("Unable to connect (Unknown host) Host: %s",serverIp));
				} catch (IOException e) {
					sendPtpServiceEvent(PtpServiceEvent.OpenWrtConnectionError,
							String.format("Unable to connect (IO exception) Host: %s",serverIp));
					Log.d(TAG, "IO Exception");
				}
	     	}
	     }).start();
	}

	/**
	 * The communicator is started before connectToDevice sends the vendor and product IDs; the
	 * device object is created only after the communicator reports it is initialized.
	 */
	private void initNetworkCommunicatorNew(Socket client, final int vendorId, final int productId){
		Log.d(TAG, "New socket client connected");
		// Create PTP communicator for the connected server, ptp device is created once it is initialized
		final PtpNetworkCommunicatorNew ptpClientCommunicator = new PtpNetworkCommunicatorNew(client, new PtpSession());
        ptpClientCommunicator.setPtpNetCommunicatorListener(new PtpNetworkCommunicator.PtpNetCommunicatorListener(){

			@Override
			public void onPtpNetCommunicatorInitialized() {
				startNetworkPtpDevice(ptpClientCommunicator);
			}

			@Override
			public void onPtpNetCommunicatorClosed(PtpCommunicatorBase communicator) {
				stopAndRemovePtpDevice(communicator, true);
			}});
        ptpClientCommunicator.startCommunicator();
        ptpClientCommunicator.connectToDevice(vendorId, productId);
	}
	
	
	/**
	 * A camera lent to a server phone stays in the table and only its client link is stopped. Any
	 * other active camera is removed with isUsbUnplugged false.
	 */
	public void stopActivePtpDevice(){
		if(getPtpDevice() != null){
			if(getPtpDevice().getIsNetworkClient()){
				getPtpDevice().stopNetworkClient();
				if(mNetClient != null)
					mNetClient.stopClientCommunicator();
			}
			else {
				// This removes USB and network devices alike, with isUsbUnplugged false.
				// stopNetworkClient removes only network devices.
				stopAndRemovePtpDevice(getPtpDevice().getCommunicator(), false);
			}
		}		
	}
	
	public void stopNetworkClient() {
		// The no-argument form treats the device as unplugged.
		stopNetworkClient(true);
	}
	
	/**
	 * Acts on the active camera only: a camera lent over a client link gets that link stopped and
	 * stays held, and a camera reached over the network is removed. A plain USB camera is left
	 * alone.
	 */
	public void stopNetworkClient(final boolean isUsbUnplugged)
	{
		// The device is read once: another thread may remove it meanwhile.
		PtpDeviceBase ptpDevice = getPtpDevice();
		if(ptpDevice != null){
			if(ptpDevice.getIsNetworkClient()){
				ptpDevice.stopNetworkClient();
				if(mNetClient != null)
					mNetClient.stopClientCommunicator();
			}
			else if(ptpDevice.getIsNetworkDevice()){
				stopAndRemovePtpDevice(ptpDevice.getCommunicator(), isUsbUnplugged);
			}
		}
	}		
	
	public void ptpDeviceInitialized(PtpDeviceBase ptpDevice)
	{
		// Holds the service monitor while PtpDeviceInitialized is sent; the dispatch itself is
		// also serialized by mEventSync.
		synchronized (this) {
			sendPtpServiceEvent(PtpServiceEvent.PtpDeviceInitialized, ptpDevice);
		}
	}
	

	public ArrayList<PtpDeviceBase> getPtpDevices(){
		// Returns a new list, so callers can iterate it while devices are added or removed on
		// other threads.
		return new ArrayList<PtpDeviceBase>(mPtpDevices.values());
	}
	
	public int getPtpDevicesCount(){
		// Counts devices held now, including ones not yet initialized.
		return mPtpDevices.size();
	}
	
	/**
	 * Switching to the active device again sends nothing. Otherwise ActivePtpDeviceChanging
	 * carries the old device, which may be null, and ActivePtpDeviceChanged carries the new one.
	 * With null, the key is left unchanged and Changed is sent with null, preceded by Changing
	 * only if a device is still reachable.
	 */
	public void switchToPtpDevice(PtpDeviceBase ptpDevice){
		if( ptpDevice != null) {
			Log.d(TAG, "Switch to Device " + ptpDevice.getPtpDeviceId().toString());
			if(!ptpDevice.getPtpDeviceId().equals(mActivePtpDevice)) // Only switch if it is not already the active device
			{
	            sendPtpServiceEvent(PtpServiceEvent.ActivePtpDeviceChanging, getPtpDevice());
			
				mActivePtpDevice = ptpDevice.getPtpDeviceId();
				Log.d(TAG, "Starting selected PtpDevice");
	
				sendPtpServiceEvent(PtpServiceEvent.ActivePtpDeviceChanged, ptpDevice);
			}
		}
		else { // ptpDevice == null call ActivePtpDeviceChanged event
            if(getPtpDevice() != null)
                sendPtpServiceEvent(PtpServiceEvent.ActivePtpDeviceChanging, getPtpDevice());
            sendPtpServiceEvent(PtpServiceEvent.ActivePtpDeviceChanged, ptpDevice);
		}
	}
	
	public void performSyncShooting(){
		// Triggers capture on every held device one after another on the calling thread, in the
		// table's unspecified order.
		for (PtpDeviceBase ptpDevice : mPtpDevices.values()) {
			ptpDevice.initiateCaptureCmd(true);
		} 
	}	
	
	
	public void sendArduinoCommand(int command, int param){
		// Builds an 8-byte frame: the 0xAA55 sync, a length of 4, then the command and the
		// parameter as 16-bit values written from offset 4.
		PtpBuffer buf = prepareSerialBuffer(4);
		buf.setOffset(4);
		buf.put16(command);
		buf.put16(param);
		sendSerialCommand(buf.data());
	}
	
	/**
	 * Packs every command of the key frame into one buffer and sends it as one write. The buffer
	 * holds the reported data length plus 4 header bytes per command, and each command has its own
	 * sync word and length.
	 */
	public void sendArduinoCommands(TimelapseInterval keyFrame){
		// Send commands to arduino
		int size = keyFrame.getArduinoCommandDataLength();
		if(size > 0){
			Log.d(TAG, "Send Arduino commands, count: " + keyFrame.ArduinoCommands.size());
			PtpBuffer buf = new PtpBuffer(new byte[size+keyFrame.ArduinoCommands.size()*4]);
			for (int i = 0; i < keyFrame.ArduinoCommands.size(); i++) {
				buf.put16(0xaa55);
				buf.put16(keyFrame.ArduinoCommands.get(i).data.length);
				buf.putArray(keyFrame.ArduinoCommands.get(i).data);
			}   
			sendSerialCommand(buf.data());
		}
	}
	
	private void sendSerialCommand(byte[] data){
        try {
        	// With no open serial driver the data is dropped without an error; a write that fails
        	// within the 100 ms timeout is only logged.
        	if(mSerialDevice != null)
        		mSerialDevice.write(data, 100);
        } catch (IOException e) {
        	Log.d(TAG, "Serial send failed: " + e.getMessage()); 
        }		
	}
	
	
	private PtpBuffer prepareSerialBuffer(int dataSize){
		// The length field holds only the payload size, so the buffer is dataSize plus the 4
		// header bytes.
		PtpBuffer buf = new PtpBuffer(new byte[dataSize + 4]);
		// Simple sync command packet
		buf.put16(0xAA55);
		buf.put16(dataSize);
		return buf;
	}
	
	/**
	 * One shared value for every map entry, since mListeners is used only as a set of weakly held
	 * listeners.
	 */
	private static final Object mContent = new Object(); 
	
	public void registerPtpServiceListener(PtpServiceEventListener listener){
		synchronized (mListeners) {
			// A listener registered twice keeps one entry. Keys are weak, so a listener nobody
			// else references drops out without unregistering, and callers must keep a reference
			// to stay registered.
			mListeners.put(listener, mContent);
		}
	}
	
	public void unregisterPtpServiceListener(PtpServiceEventListener listener){
		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}
	
	/**
	 * Serializes dispatch: events raised on different threads reach listeners one at a time, never
	 * at the same time.
	 */
	private Object mEventSync = new Object();
	private WeakHashMap<PtpServiceEventListener, Object> mListeners = new WeakHashMap<PtpServiceEventListener, Object>();
	public interface PtpServiceEventListener {
		public void ServiceEvent(PtpServiceEvent event, Object data);
	}
	
	/**
	 * Listeners run on the caller's thread, which may be a USB or network worker, the serial
	 * thread or the main thread, so they must move UI work to the main thread themselves.
	 */
	private void sendPtpServiceEvent(PtpServiceEvent event, Object data){
		synchronized (mEventSync) {
			// Listeners are iterated over a copy, so a listener may register or unregister during
			// dispatch without a ConcurrentModificationException; the copy is taken under the
			// lock that registering takes on another thread.
			Set<PtpServiceEventListener> listeners;
			synchronized (mListeners) {
				listeners = new HashSet<PtpServiceEventListener>(mListeners.keySet());
			}
			if(listeners.size() > 0)
			{
				for (Iterator<PtpServiceEventListener> iterator = listeners.iterator(); iterator.hasNext();)
				{
					PtpServiceEventListener listener =  iterator.next();
					if(listener != null)
						listener.ServiceEvent(event, data);
					else
						mListeners.remove(listener);
				}
			}
		}		
	}
	
	/**
	 * Cleared when the master device is removed or when the last device leaves.
	 */
	private PtpDeviceBase mMasterDevice = null;
	
	/**
	 * A master is kept only while more than one device is held; with one or none, any earlier
	 * master is cleared. A new master then updates its slaves.
	 */
	public void setAsMasterDevice(PtpDeviceBase ptpDevice){
		// A master device is only set when more than one ptp device is connected
		if(mPtpDevices.size() > 1)
		{
			mMasterDevice = ptpDevice;
			mMasterDevice.updatePtpSlaves();
		}
		else
			mMasterDevice = null;
	}
	
	public void removeMasterDevice(){
		mMasterDevice = null;
	}
	
	public PtpDeviceBase getMasterDevice(){
		return mMasterDevice;
	}
	
	
	// Button state change
	public interface ButtonStateChangeListener {
		/**
		 * state is the 16-bit mask taken from bytes 4 and 5 after the serial length field.
		 */
		public void onButtonStateChanged(int state);
	}
	
	public void setButtonStateChangeListener(ButtonStateChangeListener listener){
		// Holds a single listener that a new call replaces, and null stops the reports. It is
		// called on the serial executor thread.
		mButtonStateListener = listener;
	}	
	
}
