/*
 * Wires each button of the connection layout to a call on the shared PtpService, and keeps the
 * camera count, device spinner, sync and master checkboxes and server buttons in step with the
 * service's state. updateDevices reads that state afresh. It runs on resume, after every service
 * event and after the master checkbox changes, so the screen shows what the service holds rather
 * than what was clicked. Device events and property changes are ignored here, and every key
 * handler returns false. Handlers use mPtpService, which the base class takes from the activity on
 * attach.
 */
package com.telnonex.dashboard.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telnonex.dashboard.MainActivity;
import com.telnonex.dashboard.R;
import com.telnonex.dashboard.helper.DslrFragmentBase;
import com.telnonex.dashboard.lib.ptp.PtpProperty;
import com.telnonex.dashboard.lib.ptp.communicator.OpenWrtUsbDeviceItem;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceBase;
import com.telnonex.dashboard.lib.ptp.device.PtpDeviceEvent;
import com.telnonex.dashboard.lib.service.PtpServiceEvent;

import java.io.File;
import java.util.ArrayList;

/**
 * The connection screen: cameras on USB, a Wi-Fi camera, the bridge servers, the phone server and
 * client, the cameras connected, and the way to the other screens.
 */
public class ConnectionFragment extends DslrFragmentBase {
	private TextView mDeviceCount;
	private Spinner mDeviceSelector;
	private CheckBox mSyncShooting;
	private CheckBox mMasterDevice;
	private View mStartServer;
	private View mStopServer;
	/**
	 * The last address typed in the Wi-Fi dialog, shown again the next time the dialog opens; it
	 * starts empty.
	 */
	private String mWifiCameraAddress = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without attaching to the container, because the fragment returns the view for
		// the framework to add.
		View view = inflater.inflate(R.layout.fragment_connection, container, false);
		mDeviceCount = (TextView) view.findViewById(R.id.txt_device_count);
		mDeviceSelector = (Spinner) view.findViewById(R.id.spinner_device_selector);
		mSyncShooting = (CheckBox) view.findViewById(R.id.syncshooting);
		mMasterDevice = (CheckBox) view.findViewById(R.id.master_device);
		mStartServer = view.findViewById(R.id.btn_connection_start_server);
		mStopServer = view.findViewById(R.id.btn_connection_stop_server);
		// Each onClick call looks its id up in this inflated view, so every id used here must
		// exist in fragment_connection.
		onClick(view, R.id.btn_connection_search_usb, new Runnable() {
			public void run() {
				// searchForUsbCamera returns false when no camera is found, and only then is the
				// toast shown.
				if (!mPtpService.searchForUsbCamera())
					toast("No USB camera found");
			}
		});
		onClick(view, R.id.btn_connection_close_usb, new Runnable() {
			public void run() {
				PtpDeviceBase device = mPtpService.getPtpDevice();
				// Only a camera on USB is closed by this button; when the active device is a
				// network device, or there is none, nothing happens.
				if (device != null && !device.getIsNetworkDevice())
					mPtpService.stopActivePtpDevice();
			}
		});
		onClick(view, R.id.btn_connection_close_network, new Runnable() {
			public void run() {
				mPtpService.stopNetworkClient();
			}
		});
		onClick(view, R.id.btn_connection_start_server, new Runnable() {
			public void run() {
				mPtpService.startNetworkServer();
			}
		});
		onClick(view, R.id.btn_connection_stop_server, new Runnable() {
			public void run() {
				mPtpService.stopNetworkServer();
			}
		});
		onClick(view, R.id.btn_connection_connect_server, new Runnable() {
			public void run() {
				String serverIp = mPtpService.getPreferences().getNetServerIp().trim();
				// trim makes an address of only spaces count as empty. The address is checked
				// before the active camera, so when both are missing the address message is the
				// one shown.
				if (serverIp.length() == 0)
					toast("Set the server phone's address in the settings");
				else if (mPtpService.getPtpDevice() == null)
					toast("Connect a camera to lend first");
				else
					mPtpService.startNetworkClient(serverIp);
			}
		});
		onClick(view, R.id.btn_connection_connect_openwrt, new Runnable() {
			public void run() {
				// The toast appears before the search starts; a list of bridge cameras is shown
				// when an OpenWrtUsbDeviceList event reaches onPtpServiceEvent.
				toast("Searching for bridge servers");
				mPtpService.searchForOpenWrt();
			}
		});
		onClick(view, R.id.btn_connection_connect_wu1a, new Runnable() {
			public void run() {
				askWifiCameraAddress();
			}
		});
		onClick(view, R.id.btn_connection_clear_thumbs, new Runnable() {
			public void run() {
				// listFiles returns null when the .dslrthumbs folder is missing or is not a
				// folder, and the loop's null check turns that into no deletions.
				File[] thumbs = new File(mPtpService.getPreferences().getSdramSavingLocation(), ".dslrthumbs").listFiles();
				for (int i = 0; thumbs != null && i < thumbs.length; i++)
					thumbs[i].delete();
				toast("Thumbnails cleared");
			}
		});
		onClick(view, R.id.btn_connection_image_viewer, new Runnable() {
			public void run() {
				mMainActivity.switchToScreen(MainActivity.SCREEN_IMAGE_VIEWER);
			}
		});
		onClick(view, R.id.btn_connection_settings, new Runnable() {
			public void run() {
				mMainActivity.switchToScreen(MainActivity.SCREEN_SETTINGS);
			}
		});
		onClick(view, R.id.btn_connection_exit, new Runnable() {
			public void run() {
				// The server is stopped first. The loop then stops the active device until
				// getPtpDevice returns null, so the activity finishes only once no camera is left
				// active.
				mPtpService.stopNetworkServer();
				while (mPtpService.getPtpDevice() != null)
					mPtpService.stopActivePtpDevice();
				mMainActivity.finish();
			}
		});
		mSyncShooting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The service's flag takes the checkbox's new state right after the click.
				mPtpService.setIsSyncShooting(mSyncShooting.isChecked());
			}
		});
		mMasterDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checking makes the currently active device the master. updateDevices then sets
				// the box from the service, so the box stays unchecked if the service did not keep
				// the active device as master.
				if (mMasterDevice.isChecked())
					mPtpService.setAsMasterDevice(mPtpService.getPtpDevice());
				else
					mPtpService.removeMasterDevice();
				updateDevices();
			}
		});
		mDeviceSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// updateDevices calls setSelection on the active device, which fires this
				// listener; the comparison with the active device keeps that from switching
				// devices again.
				PtpDeviceBase device = (PtpDeviceBase) parent.getItemAtPosition(position);
				// no item (no active camera to select yet) switches nothing
				if (device != null && device != mPtpService.getPtpDevice())
					mPtpService.switchToPtpDevice(device);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				// With nothing selected, the master box stays disabled until the next
				// updateDevices sets it again from the camera count.
				mMasterDevice.setEnabled(false);
			}
		});
		return view;
	}

	/**
	 * Wraps a Runnable as the click listener of the view with that id. An id missing from the view
	 * makes findViewById return null, and the call then throws.
	 */
	private void onClick(View view, int id, final Runnable action) {
		view.findViewById(id).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				action.run();
			}
		});
	}

	private void toast(String message) {
		// Every message on this screen is shown as a long toast on the hosting activity.
		Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
	}

	/** The Wi-Fi camera's address is asked for; an empty one starts nothing. */
	private void askWifiCameraAddress() {
		// The box is prefilled with the last address, and the hint shows the form an address
		// takes.
		final EditText address = new EditText(getActivity());
		address.setHint("192.168.1.1");
		address.setText(mWifiCameraAddress);
		new AlertDialog.Builder(getActivity())
				.setTitle("Wi-Fi camera address")
				.setView(address)
				.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The trimmed text is stored before it is checked, so an empty entry also
						// clears the remembered address for the next dialog.
						mWifiCameraAddress = address.getText().toString().trim();
						if (mWifiCameraAddress.length() == 0) {
							toast("Enter the camera's address");
						} else {
							toast("Connecting to " + mWifiCameraAddress);
							mPtpService.connectPtpIpServer(mWifiCameraAddress);
						}
					}
				})
				.setNegativeButton("Cancel", null)
				.show();
	}

	/** The bridge servers' cameras to pick one from. */
	private void showBridgeCameras(final ArrayList<OpenWrtUsbDeviceItem> items) {
		// Names come from each item's toString in list order, so the position picked is also the
		// item's index in items.
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++)
			names[i] = items.get(i).toString();
		new AlertDialog.Builder(getActivity())
				.setTitle("Cameras on the bridge servers")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mPtpService.connectOpenWrtServer(items.get(which));
					}
				})
				.show();
	}

	private void updateDevices() {
		// The adapter is rebuilt from the service's current list each time, so the spinner shows
		// the list as it is now.
		ArrayList<PtpDeviceBase> devices = mPtpService.getPtpDevices();
		PtpDeviceBase active = mPtpService.getPtpDevice();
		mDeviceCount.setText(String.format("Cameras: %d", devices.size()));
		ArrayAdapter<PtpDeviceBase> adapter = new ArrayAdapter<PtpDeviceBase>(getActivity(), android.R.layout.simple_spinner_item, devices);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mDeviceSelector.setAdapter(adapter);
		// When there is an active device, its row is selected. With no active device, the spinner
		// keeps the adapter's default selection.
		if (active != null)
			mDeviceSelector.setSelection(devices.indexOf(active));
		// The spinner is hidden when no camera is connected.
		mDeviceSelector.setVisibility(devices.isEmpty() ? View.GONE : View.VISIBLE);
		mSyncShooting.setChecked(mPtpService.getIsSyncShooting());
		// The master box is enabled only with two or more cameras: with one camera it is disabled,
		// and with two it is enabled.
		mMasterDevice.setEnabled(devices.size() > 1);
		// Checked only when the service's master device is the active one; with no active device
		// it is unchecked.
		mMasterDevice.setChecked(active != null && mPtpService.getMasterDevice() == active);
		// The start and stop buttons are set from the one running flag, so exactly one of them is
		// enabled.
		mStartServer.setEnabled(!mPtpService.getIsNetworkServerRunning());
		mStopServer.setEnabled(mPtpService.getIsNetworkServerRunning());
	}

	@Override
	public void onResume() {
		super.onResume();
		// mPtpService comes from the activity on attach and can be null, in which case the screen
		// is not refreshed.
		if (mPtpService != null)
			updateDevices();
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onPtpServiceEvent(PtpServiceEvent event, Object data) {
		switch (event) {
			case OpenWrtUsbDeviceList:
				// The data of this event is cast unchecked to a list of bridge items; any other
				// type throws ClassCastException here.
				showBridgeCameras((ArrayList<OpenWrtUsbDeviceItem>) data);
				break;
			case OpenWrtConnectionError:
				// For a connection error, the data is the message itself.
				toast((String) data);
				break;
			case PtpIpConnectionFailed:
				toast("The Wi-Fi camera's connection failed or ended");
				break;
			default:
				break;
		}
		// Every service event, whether handled above or not, ends with a refresh of the device
		// views.
		updateDevices();
	}

	@Override
	protected void onPtpDeviceEvent(PtpDeviceEvent event, Object data) {
		// the device list follows the service events
	}

	@Override
	protected void onPtpPropertyChanged(PtpProperty property) {
		// no property is shown here
	}

	@Override
	public boolean handleKeyUpEvent(int keyCode, KeyEvent event) {
		// Returning false leaves each key to the activity.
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
