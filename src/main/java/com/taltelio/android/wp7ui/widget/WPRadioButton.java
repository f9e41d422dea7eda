package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import app.drawable.DrawableFactory;

/**
 * <code>WPRadioButton</code> gives the Android <code>RadioButton</code> the round Windows Phone 7
 * look, as <code>WPCheckBox</code> does for the check box.
 */
public class WPRadioButton extends RadioButton {

	public static final String TAG = WPRadioButton.class.getSimpleName();

	/**
	 * Set by the first instance so the density is applied once rather than compounded by every
	 * button.
	 */
	private static boolean scaled = false;
	/** Shared by every instance, scaled once by the first instance's density. */
	public static int iconSize = 26;

	public WPRadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public WPRadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WPRadioButton(Context context) {
		super(context);
		init();
	}

	private void init() {
		if (!scaled) {
			// The compound assignment truncates to int: 26 at density 1.5 gives 39, at 1.33 gives
			// 34.
			iconSize *= getContext().getResources().getDisplayMetrics().density;
			scaled = true;
		}
		setButtonDrawable(DrawableFactory.createRadioDrawable());
	}
}
