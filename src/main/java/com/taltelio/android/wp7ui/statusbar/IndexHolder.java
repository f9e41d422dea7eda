package com.taltelio.android.wp7ui.statusbar;

/**
 * Defines an object that has an index.
 */
public interface IndexHolder {
	/**
	 * Gets the index specified by this object.
	 * @return The index specified by this object.
	 */
	public int getIndex();
}
