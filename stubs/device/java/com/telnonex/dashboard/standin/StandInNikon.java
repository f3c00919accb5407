package com.telnonex.dashboard.standin;

/**
 * Stand-in camera (a device), not the app: a Nikon body (USB vendor 0x04B0, PTP vendor
 * extension 0x0A).
 */
public class StandInNikon extends StandInCamera {

	public StandInNikon() {
		super(1200, 0x0421, "Nikon", "Stand-in Nikon DSLR", 0x0A);
	}
}
