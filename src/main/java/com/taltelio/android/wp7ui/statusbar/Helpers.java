package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.view.ViewConfiguration;

import com.taltelio.android.wp7ui.Theme;

/** Helpers of the status bar. */
public final class Helpers {

	private Helpers() { }

	/** The bar's theme: the accent colour, full opacity, and the fling velocity cap as its size. */
	public static final class ThemeSettings {

		private final int size;

		private ThemeSettings(Context context) {
			// Read when built; get builds a new object on every call, so each caller gets a fresh
			// value.
			size = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
		}

		public static ThemeSettings get(Context context) { return new ThemeSettings(context); }

		/**
		 * Read on each call, so an accent change shows without a new ThemeSettings.
		 */
		public int getColor() { return Theme.getAccentColor(); }

		public int getAlpha() { return 255; }

		public int getSize() { return size; }
	}
}
