package com.telnonex.dashboard.lib;

/**
 * The library's own resources: the service's notification icons, with the ids the app's R gives
 * them.
 */
public final class R {
	public static final class drawable {
		public static final int dslrlauncher = 0x7f02004e;
		public static final int dslrnotification = 0x7f02004f;
	}
}
