/*
 * Loads five typefaces from the font assets once and shares them through a single static instance.
 * getInstance returns null until init has run, and later init calls keep the first set.
 */
package com.taltelio.android.wp7ui;

import android.content.res.AssetManager;
import android.graphics.Typeface;

/** Loads the five Windows Phone font weights from the assets once and hands them out. */
public final class FontManager {

	private static FontManager instance;

	/**
	 * Fixed at construction; getTypeface and getRegular return the same face.
	 */
	private final Typeface light, semiLight, regular, semiBold, bold;

	private FontManager(AssetManager assets) {
		light = Typeface.createFromAsset(assets, "fonts/wp_light.ttf");
		semiLight = Typeface.createFromAsset(assets, "fonts/wp_semilight.ttf");
		regular = Typeface.createFromAsset(assets, "fonts/wp_regular.ttf");
		semiBold = Typeface.createFromAsset(assets, "fonts/wp_semibold.ttf");
		bold = Typeface.createFromAsset(assets, "fonts/wp_bold.ttf");
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance; the asset manager
	 * passed to later calls is ignored.
	 */
	public static synchronized void init(AssetManager assets) {
		if (instance == null) instance = new FontManager(assets);
	}

	public static FontManager getInstance() { return instance; }

	/** The default face for buttons and edit fields. */
	public Typeface getTypeface() { return regular; }

	public Typeface getLight() { return light; }

	public Typeface getSemiLight() { return semiLight; }

	public Typeface getRegular() { return regular; }

	public Typeface getSemiBold() { return semiBold; }

	public Typeface getBold() { return bold; }
}
