package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.CheckBox;

import app.drawable.DrawableFactory;

/**
 * <code>WPCheckBox</code> is a class which changes the look of the Android 
 * version of <code>CheckBox</code> to look a bit more like Windows Phone 7's 
 * version of the widget.
 */

public class WPCheckBox extends CheckBox {

	public static final String TAG = WPCheckBox.class.getSimpleName();

    private static boolean scaled = false;
	/**
	 * A shared static, scaled once by the first instance's density; later instances reuse that
	 * value even on a different display.
	 */
	public static int iconSize = 26;

	private Resources resources;
	private DisplayMetrics displayMetrics;
	
	public WPCheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public WPCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public WPCheckBox(Context context) {
		super(context);
		init();
	}
	
	private void init()
	{
	    if (!scaled) {
	        // The float product is truncated back into an int, for example 26 × 1.5 gives 39.
	        iconSize *= getDensity();
	        scaled = true;
	    }
		
		setButtonDrawable(DrawableFactory.createCheckBoxDrawable());
	}
	
	private float getDensity(){
		if (resources == null) resources = getContext().getResources();
		if (displayMetrics == null) displayMetrics = resources.getDisplayMetrics();
		return displayMetrics.density;
	}

}
