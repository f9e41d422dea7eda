/*
 * Reads the secure "wimax_on" setting and maps an RSSI to a signal level from 0 to 4. A shared
 * static flag stops setting lookups after the first miss, so later calls return 0.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.provider.Settings;

public class NetworkHelper {
	
	//
	// WiMax control.
	//
	private static boolean wimaxSettingSupported = true;
	
	public static final int getWimaxSetting(final Context context) {
		if(wimaxSettingSupported) {
			try {
				return Settings.Secure.getInt(context.getContentResolver(), "wimax_on");
			} catch(final Settings.SettingNotFoundException e) {
				wimaxSettingSupported = false;
			}
		}
		
		return 0;
	}
	
	public static final boolean isWimaxOn(final Context context) {
		return 1 == getWimaxSetting(context);
	}
	
	public static final int getSignalLevelFromRssi(final int rssi) {
		// Integer division truncates toward zero: an rssi of -8550 gives -85, which yields level
		// 1.
		final int dbm = rssi / 100;
		int level = 0;
		
		if(dbm >= -93) {
			if(dbm < -80) {
				level = 1;
			} else if(dbm < -70) {
				level = 2;
			} else if(dbm < -60) {
				level = 3;
			} else if(-60 <= dbm && dbm <= 0) {
				level = 4;
			}
		}
		
		return level;
	}
	
}
