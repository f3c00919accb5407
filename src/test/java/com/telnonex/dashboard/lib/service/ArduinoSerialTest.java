/*
 * Tests the USB serial path to the Arduino button box, with the Android USB classes shadowed by
 * StandInUsbDevice. start builds a PtpService, hooks its button listener to mButtons, attaches the
 * StandInArduino and runs the USB camera search, which finds no camera but opens the serial line;
 * tests begin only after DTR is raised. One test checks incoming packets reach the listener and
 * the other checks the bytes of an outgoing command.
 */
package com.telnonex.dashboard.lib.service;

import static com.telnonex.dashboard.TestSupport.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telnonex.dashboard.standin.StandInArduino;
import com.telnonex.dashboard.standin.StandInUsbDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Arduino button box on USB serial, found by the camera search. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInUsbDevice.Connection.class, StandInUsbDevice.Manager.class, StandInUsbDevice.Device.class})
public class ArduinoSerialTest {
	private final StandInArduino mArduino = new StandInArduino();
	// A CopyOnWriteArrayList lets the test poll and compare the list while the listener is
	// appending to it.
	private final List<Integer> mButtons = new CopyOnWriteArrayList<Integer>();
	private PtpService mService;

	@Before
	public void start() {
		mService = Robolectric.setupService(PtpService.class);
		mService.setButtonStateChangeListener(state -> mButtons.add(state));
		mArduino.attach();
		// The search must report no camera, yet it still opens the serial line to the Arduino.
		assertFalse(mService.searchForUsbCamera());
		await("the serial line (DTR)", mArduino::isDtr);
	}

	@After
	public void stop() {
		mService.onDestroy();
	}

	@Test
	public void buttonPacketsReachTheListenerWholeOrSplit() {
		// Each call sends one button packet, and the listener gets the first of its two values.
		mArduino.pressButtons(5, 0);
		mArduino.pressButtons(2, 4);
		// a long packet of another command (length 0x0104) holding what looks like a button packet
		byte[] longPacket = new byte[262];
		longPacket[0] = (byte) 0xAA;
		longPacket[1] = 0x55;
		longPacket[2] = 0x04;
		longPacket[3] = 0x01;
		longPacket[4] = 0x02;
		System.arraycopy(new byte[] {(byte) 0xAA, 0x55, 6, 0, 1, 0, 9, 0}, 0, longPacket, 100, 8);
		// Sent in two pieces split at byte 16, so the reader has to join the packet across reads
		// before using it.
		mArduino.send(Arrays.copyOf(longPacket, 16));
		mArduino.send(Arrays.copyOfRange(longPacket, 16, longPacket.length));
		mArduino.pressButtons(1, 0);
		await("three button states", () -> mButtons.size() >= 3);
		// The exact list catches both a lost state and an extra one, such as the bytes hidden
		// inside the long packet.
		assertEquals(Arrays.asList(5, 2, 1), mButtons);
	}

	@Test
	public void aCommandGoesOutAsItsPacket() {
		mService.sendArduinoCommand(4, 5);
		// received() must match this eight-byte packet exactly, with the command and its argument
		// in their places.
		assertArrayEquals(new byte[] {0x55, (byte) 0xAA, 4, 0, 4, 0, 5, 0}, mArduino.received());
	}
}
