package utils;

import data.Data;

/**
 * Tells whether hibernate, standby, shutdown and reboot may be offered.
 */
public class WinPower {
	
	public static boolean isPowerStateChangeEnabled() {
		// Enabled unless the setting is exactly "false". A missing setting counts as enabled.
		return !Data.getProperty("powerStateChange", "true").equals("false");
	}
}
