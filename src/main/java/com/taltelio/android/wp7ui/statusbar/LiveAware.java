package com.taltelio.android.wp7ui.statusbar;

/**
 * Defines an Object whose display is updated live.
 */
public interface LiveAware {
	/**
	 * Sets whether the display is to be updated live.
	 * @param live Whether the display is to be updated live.
	 */
	public void setLive(boolean live);
}
