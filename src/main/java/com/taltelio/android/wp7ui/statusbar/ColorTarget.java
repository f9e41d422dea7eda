package com.taltelio.android.wp7ui.statusbar;

/**
 * Receives a color to apply.
 */
public interface ColorTarget {
	/**
	 * newColor is an int color; implementations decide how to apply it.
	 */
	public void setColor(int newColor);
}
