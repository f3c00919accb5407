/*
 * Drives PtpNetworkCommunicatorNew over a plain socket against a StandInBridge that holds a
 * StandInNikon and a StandInCanon, on the port read back from getPort. A first link only lists the
 * bridge's devices and is closed; a second link is started, attached to one device and then
 * carries PTP commands whose replies the test reads. Listener callbacks land in mEvents, so each
 * test checks whether initialized or closed happened.
 */
package com.telnonex.dashboard.lib.ptp.communicator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.telnonex.dashboard.lib.ptp.PtpBuffer;
import com.telnonex.dashboard.lib.ptp.PtpSession;
import com.telnonex.dashboard.lib.ptp.command.PtpCommand;
import com.telnonex.dashboard.standin.StandInBridge;
import com.telnonex.dashboard.standin.StandInCamera;
import com.telnonex.dashboard.standin.StandInCanon;
import com.telnonex.dashboard.standin.StandInNikon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;

/** The bridge link of PtpNetworkCommunicatorNew against the stand-in bridge. */
@RunWith(RobolectricTestRunner.class)
public class BridgeLinkTest {
	private StandInBridge mBridge;
	/**
	 * Shared by the listener of every communicator that connect makes in a test, in the order the
	 * callbacks arrive.
	 */
	private final ArrayList<String> mEvents = new ArrayList<String>();

	@Before
	public void startBridge() throws Exception {
		mBridge = new StandInBridge(Arrays.<StandInCamera>asList(new StandInNikon(), new StandInCanon()), 0);
	}

	@After
	public void stopBridge() throws Exception {
		mBridge.close();
	}

	private PtpNetworkCommunicatorNew connect() throws Exception {
		// Each link gets its own PtpSession and its own socket to the bridge.
		PtpNetworkCommunicatorNew comm = new PtpNetworkCommunicatorNew(new Socket("127.0.0.1", mBridge.getPort()), new PtpSession());
		comm.setPtpNetCommunicatorListener(new PtpNetworkCommunicator.PtpNetCommunicatorListener() {
			@Override
			public void onPtpNetCommunicatorInitialized() {
				mEvents.add("initialized");
			}

			@Override
			public void onPtpNetCommunicatorClosed(PtpCommunicatorBase communicator) {
				mEvents.add("closed");
			}
		});
		return comm;
	}

	@Test
	public void listsOpensAndRunsPtpOperations() throws Exception {
		ArrayList<OpenWrtUsbDeviceItem> items = new ArrayList<OpenWrtUsbDeviceItem>();
		PtpNetworkCommunicatorNew lister = connect();
		lister.readOpenwrtDeviceList(items);
		lister.closeCommunicator();
		// The items come in the order the cameras were given to the bridge, which the two vendor
		// ids confirm.
		assertEquals(2, items.size());
		assertEquals(1200, items.get(0).getVendorId());
		assertEquals(1193, items.get(1).getVendorId());
		assertEquals("127.0.0.1", items.get(1).getHostIp());
		assertTrue(items.get(1).toString().contains("Stand-in Canon EOS"));

		PtpNetworkCommunicatorNew comm = connect();
		// startCommunicator comes before connectToDevice; a successful attach then reports only
		// initialized, as the next assertion checks.
		comm.startCommunicator();
		comm.connectToDevice(items.get(1));
		assertEquals(Arrays.asList("initialized"), mEvents);
		assertEquals(1193, comm.getVendorId());

		PtpCommand info = new PtpCommand(0x1001);
		assertTrue(comm.executeCommand(info));
		assertTrue(info.isDataOk());
		// The reply is read field by field in order; the unchecked reads only move past fields,
		// and each must stay so the later reads line up.
		PtpBuffer buf = info.incomingData();
		buf.parse();
		assertEquals(100, buf.nextU16());
		assertEquals(0x0B, buf.nextU32());
		buf.nextU16();
		buf.nextString();
		buf.nextU16();
		// The operations list must hold the operation that the next command sends.
		assertTrue(Arrays.stream(buf.nextU16Array()).anyMatch(op -> op == 0x1002));
		buf.nextU16Array();
		buf.nextU16Array();
		buf.nextU16Array();
		buf.nextU16Array();
		assertEquals("Canon", buf.nextString());
		assertEquals("Stand-in Canon EOS", buf.nextString());

		PtpCommand open = new PtpCommand(0x1002).addParam(1);
		assertTrue(comm.executeCommand(open));
		assertTrue(open.isResponseOk());
		// A second open on the same link gets a different response code with one parameter, the 1
		// sent with it.
		PtpCommand again = new PtpCommand(0x1002).addParam(1);
		assertTrue(comm.executeCommand(again));
		assertEquals(0x201E, again.getResponseCode());
		assertTrue(again.hasResponseParam());
		assertEquals(1, again.getResponseParam());
		comm.closeCommunicator();
	}

	@Test
	public void openingACameraTheBridgeDoesNotHoldClosesTheLink() throws Exception {
		PtpNetworkCommunicatorNew comm = connect();
		comm.startCommunicator();
		// The vendor is one the bridge lists but the product is not, so the link is closed and
		// only closed is reported.
		comm.connectToDevice(1200, 0x9999);
		assertEquals(Arrays.asList("closed"), mEvents);
		assertFalse(comm.getIsUsbDeviceSelected());
		comm.closeCommunicator();
	}

	@Test
	public void openingWithoutIdsLearnsThemFromTheReply() throws Exception {
		PtpNetworkCommunicatorNew comm = connect();
		comm.startCommunicator();
		// With both ids zero, the communicator takes the vendor and product from the bridge's
		// reply, here those of the Nikon.
		comm.connectToDevice(0, 0);
		assertEquals(1200, comm.getVendorId());
		assertEquals(0x0421, comm.getProductId());
		comm.closeCommunicator();
	}
}
