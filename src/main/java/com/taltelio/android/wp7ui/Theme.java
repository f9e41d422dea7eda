package com.taltelio.android.wp7ui;

import android.content.res.Resources;

/**
 * The Windows Phone 7 look: dark or light theme, the accent colour and the shared colours of the
 * widgets.
 */
public final class Theme {

	/** The Windows Phone 7 accents, in the order of the accent names. */
	public static final int[] ACCENTS = {
		0xFFFF0097, 0xFFA200FF, 0xFF00ABA9, 0xFF8CBF26, 0xFFA05000,
		0xFFE671B8, 0xFFF09609, 0xFF1BA1E2, 0xFFE51400, 0xFF339933
	};

	public static int darkBackgroundColor = 0xFF000000,
			lightBackgroundColor = 0xFFFFFFFF,
			DARK_BACKGROUND = 0xFF000000,
			LIGHT_BACKGROUND = 0xFFFFFFFF,
			darkPrimaryColor = 0xFF262626,
			darkSecondaryColor = 0xFF404040,
			darkTertiaryColor = 0xFF171717,
			disabledColor = 0xFF666666,
			disabledTextColor = 0xFF8C8C8C,
			controlColor = 0xFFBFBFBF,
			controlDisabledColor = 0xFF595959,
			outlineColor = 0xFF808080,
			highlightColor = 0xFF333333,
			buttonColor = 0xFFDEDEDE,
			pressedColor = 0xFF999999,
			iconColor = 0xFF8C8C8C,
			progressBackgroundColor = 0xFF4D4D4D,
			commandTextColor = 0xFF999999,
			pressedCommandTextColor = 0xFFFFFFFF,
			INACTIVE_BACKGROUND = 0xFFBFBFBF,
			BUTTON_BACKGROUND = 0xFF333333,
			DISABLED_BACKGROUND = 0xFF1A1A1A,
			DISABLED_TEXT = 0xFF666666;

	private static boolean darkTheme = true;
	/**
	 * 0 means unset; init puts in the default on the next read.
	 */
	private static int accentColor;
	/**
	 * Empty until setThemeNames is called; WPThemeView then leaves its names blank.
	 */
	private static String[] themeNames = new String[0];

	private Theme() { }

	/** Sets the default accent unless one is already set. */
	public static void init() {
		// So setting the accent to 0 also falls back to the default on the next read.
		if (accentColor == 0) accentColor = getDefaultColor();
	}

	public static boolean isDarkTheme() { return darkTheme; }

	public static boolean isLightTheme() { return !darkTheme; }

	public static int getAccentColor() {
		// Reading fills in the default first, so callers never get 0.
		init();
		return accentColor;
	}

	public static void setAccentColor(int color) { accentColor = color; }

	/** The default accent, blue. */
	public static int getDefaultColor() { return ACCENTS[7]; }

	public static void setThemeNames(String[] names) { themeNames = names; }

	public static String[] getThemeNames() { return themeNames; }

	public static float getPressedScale() { return 0.95f; }

	public static float getMaxScale() { return 1.2f; }

	/**
	 * Turns a raw layout attribute value into text: "@string/name" and "@id" become the string,
	 * null stays null and anything else is returned as it is.
	 */
	public static String resolveString(Resources res, String pkg, String raw) {
		if (raw == null || !raw.startsWith("@")) return raw;
		// "@string/name" is looked up by name among pkg's strings ("@string/" is 8 characters);
		// any other "@" value must be a decimal resource id, or parseInt throws
		// NumberFormatException.
		final int id = raw.startsWith("@string/")
				? res.getIdentifier(raw.substring(8), "string", pkg)
				: Integer.parseInt(raw.substring(1));
		// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		// Resources.NotFoundException.
		return res.getString(id);
	}
}
