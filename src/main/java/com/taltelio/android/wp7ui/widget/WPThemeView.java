/*
 * Builds one clickable row per Theme.ACCENTS entry, each a square swatch beside its name, and
 * reports choices through the listener. dismiss reports 0 instead: at once, or, when animate is
 * set, after a 250 ms turn to -90° around the view's vertical middle.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.taltelio.android.wp7calculator.RotationAnimation;
import com.taltelio.android.wp7ui.Theme;

/**
 * Lists the accents, each name beside its colour. A tap reports that colour; dismiss reports 0,
 * after a turnstile exit when animated.
 */
public class WPThemeView extends LinearLayout {

	public interface OnAccentSelectedListener {
		public void onAccentSelected(int accent);
	}

	private OnAccentSelectedListener listener;
	private boolean animate = true;

	public WPThemeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		final String[] names = Theme.getThemeNames();
		final float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < Theme.ACCENTS.length; i++) {
			final int accent = Theme.ACCENTS[i];
			final LinearLayout row = new LinearLayout(context);
			final View swatch = new View(context);
			swatch.setBackgroundColor(accent);
			// A 40 dp square, which is 80 × 80 pixels at density 2.
			row.addView(swatch, new LayoutParams((int) (40 * density), (int) (40 * density)));
			final WPTextView name = new WPTextView(context);
			// There may be fewer theme names than accents, and the names default to an empty
			// array, so a row without a name is left blank.
			name.setText(i < names.length ? names[i] : "");
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
			name.setTextColor(Theme.isDarkTheme() ? 0xFFFFFFFF : 0xFF000000);
			name.setPadding((int) (12 * density), 0, 0, 0);
			row.addView(name);
			row.setPadding(0, (int) (6 * density), 0, (int) (6 * density));
			row.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read on each tap, so one set after construction still
					// receives it; with none set, a tap does nothing.
					if (listener != null) listener.onAccentSelected(accent);
				}
			});
			addView(row);
		}
	}

	public void setOnAccentSelectedListener(OnAccentSelectedListener listener) {
		this.listener = listener;
	}

	public void setAnimate(boolean animate) {
		this.animate = animate;
	}

	/** Closes the screen through onAccentSelected(0). */
	public void dismiss() {
		if (!animate) {
			if (listener != null) listener.onAccentSelected(0);
			return;
		}
		final Animation exit = new RotationAnimation(0f, -90f, 0f, getHeight() / 2f);
		exit.setDuration(250);
		exit.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) { }
			@Override public void onAnimationRepeat(Animation animation) { }
			@Override public void onAnimationEnd(Animation animation) {
				// Reported only when the exit animation ends, so the caller closes after the turn
				// finishes.
				if (listener != null) listener.onAccentSelected(0);
			}
		});
		startAnimation(exit);
	}
}
