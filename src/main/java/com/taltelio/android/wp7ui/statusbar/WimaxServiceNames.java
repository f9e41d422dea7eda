package com.taltelio.android.wp7ui.statusbar;

/**
 * <code>WimaxServiceNames</code>
 *  
 * A helper to store the potential names of the WiMax service interface.
 *
 */
public class WimaxServiceNames {
	
	/**
	 * Tried in this order by WimaxHelper, and the first name that returns a service wins.
	 */
	public static final String[] serviceNames =
		new String[] {
			"WiMax",
			"wimax",
			"WIMAX",
			"WiMAX",
			"WiMAXService",
			"fourG_wimax"
		};
	
}
