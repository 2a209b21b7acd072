package com.nokia.mid.ui;

/**
 * Stand-in for Nokia's DeviceControl, which is not served here. The vibrator is a device: this
 * stand-in does nothing.
 */
public class DeviceControl {
	/**
	 * Empty here; Nokia's startVibra runs the vibrator.
	 */
	public static void startVibra(int frequency, long duration) {
	}
}
