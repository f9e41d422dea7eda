package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

import com.taltelio.android.wp7ui.Theme;

/** Helpers of the status bar. */
public final class Helpers {

	private Helpers() { }

	/** Tracks touch velocity, as a VelocityTracker does. */
	public static final class VelocityHelper {

		private final VelocityTracker tracker = VelocityTracker.obtain();

		public static VelocityHelper obtain() { return new VelocityHelper(); }

		public void addMovement(MotionEvent event) { tracker.addMovement(event); }

		public void computeCurrentVelocity(int units, float maxVelocity) {
			tracker.computeCurrentVelocity(units, maxVelocity);
		}

		public float getYVelocity(int pointerId) { return tracker.getYVelocity(pointerId); }
	}

	/** The bar's theme: the accent colour, full opacity, and the fling velocity cap as its size. */
	public static final class ThemeSettings {

		private final int size;

		private ThemeSettings(Context context) {
			size = ViewConfiguration.get(context).getScaledMaximumFlingVelocity();
		}

		public static ThemeSettings get(Context context) { return new ThemeSettings(context); }

		public int getColor() { return Theme.getAccentColor(); }

		public int getAlpha() { return 255; }

		public int getSize() { return size; }
	}
}
