package com.telnonex.dashboard.lib.helper;

import java.util.ArrayList;

/**
 * One timelapse setting: the time between frames, how many frames, and the commands sent to the
 * Arduino box at each frame.
 */
public class TimelapseInterval {
	/** One command packet's payload for the Arduino. */
	public static class ArduinoCommand {
		public byte[] data;

		public ArduinoCommand(byte[] data) {
			this.data = data;
		}
	}

	public long interval;
	public int frameCount;
	public ArrayList<ArduinoCommand> ArduinoCommands = new ArrayList<ArduinoCommand>();

	public TimelapseInterval(long interval, int frameCount) {
		this.interval = interval;
		this.frameCount = frameCount;
	}

	/** The bytes of all command payloads together. */
	public int getArduinoCommandDataLength() {
		int length = 0;
		for (ArduinoCommand command : ArduinoCommands)
			length += command.data.length;
		return length;
	}
}
