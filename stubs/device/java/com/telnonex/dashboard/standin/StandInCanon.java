package com.telnonex.dashboard.standin;

/**
 * Stand-in camera (a device), not the app: a Canon EOS body (USB vendor 0x04A9, PTP vendor
 * extension 0x0B).
 */
public class StandInCanon extends StandInCamera {

	public StandInCanon() {
		super(1193, 0x3250, "Canon", "Stand-in Canon EOS", 0x0B);
	}
}
