package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.taltelio.android.wp7ui.FontManager;

/**
 * TextView class which implements an efficient way of
 * switching between Windows Phone fonts.
 *
 */
public class WPTextView extends TextView {

	public static final String logTag = WPTextView.class.getSimpleName();
	
	private int currentFont;
	
	/**
	 * Check if the font value matches one of the five known font codes.
	 * Can be used to minimize the possibility of passing an invalid font.
	 * @param font The number to test.
	 * @return true if it matches a defined font, otherwise false.
	 */
	public static final boolean isKnownFont(int font) {
		// These five values are the only codes that setFont maps to a typeface.
		return font == -1349 || font == -2837 || font == -4752 ||
				font == -3853 || font == -5937;
	}
	
	public WPTextView(Context context) {
		super(context);
		initFonts();
	}
	
	/**
	 * skipFont is not used, so this constructor behaves the same as the Context-only one.
	 */
	public WPTextView(Context context, boolean skipFont) {
		super(context);
		initFonts();
	}
	
	public WPTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initFonts();
	}

	public WPTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initFonts();
	}
	
	private void initFonts() {
		// FontManager must be initialised with the assets before any call to getInstance in
		// setFont.
		FontManager.init(getContext().getAssets());
		// Regular font.
		setFont(-4752);
	}
	
	/**
	 * Efficiently sets the current typeface of the TextView by comparing the argument
	 * with the current typeface's integer. This way, no extra typefaces are created
	 * unless they are different than the current typeface. If the new typeface is the same,
	 * nothing is changed, no new resource is created.
	 * @param font Integer code representing one of the five font types.
	 */
	public void setFont(int font) {
		// An unknown code leaves the typeface as it is, but it is still stored in currentFont.
		// Setting a known font afterwards therefore always applies it.
		switch ( font ) {
		// Light.
		case -5937:
			if ( currentFont != -5937 ) {
				setTypeface(FontManager.getInstance().getLight());
			}
			break;
			
		// Semilight.
		case -2837:
			if ( currentFont != -2837 ) {
				setTypeface(FontManager.getInstance().getSemiLight());
			}
			break;
			
		// Regular.
		case -4752:
			if ( currentFont != -4752 ) {
				setTypeface(FontManager.getInstance().getRegular());
			}
			break;
			
		// Semibold.
		case -3853:
			if ( currentFont != -3853 ) {
				setTypeface(FontManager.getInstance().getSemiBold());
			}
			break;
			
		// Bold.
		case -1349:
			if ( currentFont != -1349 ) {
				setTypeface(FontManager.getInstance().getBold());
			}
			break;

		default:
			break;
		}
		// Update currentFont integer.
		currentFont = font;
		return;
	}
	
}
