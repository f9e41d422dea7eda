package com.taltelio.android.wp7ui.statusbar;

/**
 * Defines an Object which updates the clock display live.
 */
public interface ClockDisplay {
	/**
	 * Sets whether the Clock is to be updated live.
	 * @param live Whether the Clock is to be updated live.
	 */
	public void setLive(boolean live);
}
