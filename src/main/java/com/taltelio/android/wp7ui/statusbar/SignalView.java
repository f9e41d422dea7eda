/*
 * Draws a cellular signal icon in one of three forms: a no-service glyph with a dot, a circle
 * crossed by a diagonal when the level is zero or below, or a row of bars rising left to right
 * with those above the level faded. While the view is attached, a shared phone-state monitor feeds
 * onChanged, which stores service, data roaming and level and rebuilds geometry when any of them
 * changed. When the network type changes, it posts a task that removes the view from, or returns
 * it to, a StatusBarView parent. updateGeometry turns the measured size and bar count into bar
 * positions, paint colours and the no-service path, and setBars must allocate the per-bar arrays
 * before it runs.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

public final class SignalView extends View implements ColorTarget, LiveAware, IndexHolder,
	StatusNotifier.StatusListener<PhoneState> {

	public static final String TAG = SignalView.class.getSimpleName();

	/**
	 * lastType starts as unknown, so the first known network type reported counts as a change.
	 */
	private int lastType = TelephonyManager.NETWORK_TYPE_UNKNOWN,
			color = Color.WHITE, bars = 5, index; // The number of bars to draw

	/**
	 * roaming holds the data-roaming value and is used only to detect changes; pathDirty forces
	 * the no-service path to be rebuilt after a resize.
	 */
	private boolean live = true, // Whether to receive live phone state updates
			noService = false, pathDirty = false, roaming = false, hidden = false;

	private PhoneStateMonitor monitor;

	/**
	 * Geometry cached by updateGeometry for onDraw; barX and barY hold one entry per bar.
	 */
	private float iconWidth, iconHeight, barWidth,
			barGap, iconSize, radius, barSlotHeight, barY[], barX[];

	private Path signalPath;

	private Resources resources;

	private DisplayMetrics displayMetrics;

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * One paint per bar, reallocated whenever setBars runs.
	 */
	private Paint[] barPaints;

	/**
	 * Read by updateGeometry as a percentage of bars to paint; zero or below selects the
	 * crossed-circle icon.
	 */
	private int signalLevel = 100;

	// Drops this view from the status bar when the network type is unknown,
	// otherwise pulls it back in.
	private final Runnable statusBarNotifier = new Runnable() {

		public void run() {
			// Any throwable from the parent calls is caught and ignored.
			try {
				if (lastType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
					final ViewParent p = getParent();
					if (p != null && p instanceof StatusBarView)
						((StatusBarView) p).dropChild(SignalView.this);
				} else {
					final ViewParent p = getParent();
					if (p != null && p instanceof StatusBarView)
						((StatusBarView) p).pullChildIn(SignalView.this);
				}
			} catch (Throwable npe) {
			}
		}

	};

	public SignalView(final Context c, final AttributeSet attrs, final int defStyle) {
		super(c, attrs, defStyle);
		initPaints();
		// Without attributes the default bar count still needs its arrays.
		if (attrs != null) setAttrs(attrs);
		else setBars(bars);
	}

	public SignalView(final Context c) {
		this(c, null);
	}

	public SignalView(final Context c, final AttributeSet attrs) {
		this(c, attrs, 0);
	}

	@Override
	public void setVisibility(final int vis) {
		// Requests are ignored while hidden.
		if (!hidden) super.setVisibility(vis);
	}

	public void setVisibility2(final int visibility) {
		hidden = (visibility != View.VISIBLE);
		super.setVisibility(visibility);
		// A state that arrived while hidden built no geometry.
		updateGeometry();
	}

	private final void initPaints() {
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	private final void setAttrs(final AttributeSet attrs) {
		if (attrs != null) {
			setLive(attrs.getAttributeBooleanValue(
					"http://schema.wp7ui.example/wp7ui", "live", live));
			// setBars runs before setColor so that the arrays exist when setColor triggers
			// updateGeometry.
			setBars(attrs.getAttributeIntValue(
					"http://schema.wp7ui.example/wp7ui", "bars", bars));
			setColor(attrs.getAttributeIntValue(
					"http://schema.wp7ui.example/wp7ui", "color", color));
			setIndex(attrs.getAttributeIntValue(
					"http://schema.wp7ui.example/wp7ui", "index", index));
		}
	}

	@Override
	public final void onChanged(final PhoneState state) {
		// Null states and updates arriving before attachment are ignored.
		if (state == null || monitor == null) return;
		// Compared before the fields are overwritten below; the network type is tracked separately
		// because it only drives status bar membership.
		boolean changed = (noService != state.hasNoService() ||
					roaming != state.isDataRoaming() ||
					signalLevel != state.getSignalLevel());
		boolean networkChanged = (state.getNetworkType() != lastType);
		lastType = state.getNetworkType();
		if (networkChanged)
			post(statusBarNotifier);
		noService = state.hasNoService();
		roaming = state.isDataRoaming();
		signalLevel = state.getSignalLevel();
		if (changed) updateGeometry();
		postInvalidate(); // Update the visuals.
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int hmode = MeasureSpec.getMode(heightMeasureSpec);
		final int wmode = MeasureSpec.getMode(widthMeasureSpec);
		// Takes the spec sizes as given, with no aspect correction.
		final int minw = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(minw, MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	public void onDraw(final Canvas canvas) {
		if (getVisibility() != View.VISIBLE || hidden) return;
		// No service takes precedence over the level; a level at or below zero draws the crossed
		// circle; otherwise each bar is a rectangle from its top down to the bottom edge.
		if (noService && signalPath != null) {
			canvas.drawPath(signalPath, fillPaint);
			canvas.drawCircle(iconWidth * 0.45f, iconHeight * 0.5f,
					iconHeight * 0.05f, fillPaint);
		} else if (signalLevel <= 0) {
			// Draw the "x" in a circle.
			canvas.drawCircle(radius, radius,
					radius - barGap, strokePaint);
			canvas.drawLine(iconSize * 0.85f, iconSize * 0.15f,
					iconSize * 0.15f, iconSize * 0.85f, strokePaint);
		} else if (barX != null && barY != null) {
			for (int i = 0; i < bars; i++)
				canvas.drawRect(barX[i], barY[i], barX[i] + barWidth,
						iconHeight, barPaints[i]);
		}
	}

	@SuppressWarnings("unused")
	private final void updateGeometry() {
		if (getVisibility() != View.VISIBLE || hidden) return;

		// The icon width is twice the measured width; toPixels with the pixel unit returns its
		// input unchanged.
		iconWidth = toPixels(getMeasuredWidth()) * 2;
		iconHeight = toPixels(getMeasuredHeight());

		barGap = iconWidth / toPixels(30);

		// For example, a 30 px measured width gives iconWidth 60 and barGap 2; with 5 bars,
		// barWidth is 60/5 - 4*2 = 4, and the bars start at x = 0, 6, 12, 18 and 24.
		barWidth = (iconWidth / bars) - ((bars - 1) * barGap);

		// Vertical step between the tops of consecutive bars.
		barSlotHeight = iconHeight / bars;

		// This uses integer math. With 5 bars at level 50, 250/100 gives 2 full bars. The rest use
		// fadedColor, which is the same color at alpha 102.
		int barsToPaint = bars * signalLevel / 100;

		final int fadedColor = Color.argb(102, Color.red(color),
				Color.green(color), Color.blue(color));

		if (noService) {
			if (fillPaint != null) fillPaint.setColor(color);
			// The outline depends only on size, so it is rebuilt only when missing or after
			// onSizeChanged marks it dirty; it stays within the left 45% of iconWidth.
			if (signalPath == null || pathDirty) {
				signalPath = new Path();
				signalPath.moveTo(iconWidth * 0.10f, iconHeight * 0.30f);
				signalPath.lineTo(0.0f, iconHeight * 0.30f);
				signalPath.lineTo(iconWidth * 0.03f, iconHeight * 0.50f);
				signalPath.lineTo(0.0f, iconHeight * 0.70f);
				signalPath.lineTo(iconWidth * 0.03f, iconHeight * 0.70f);
				signalPath.lineTo(iconWidth * 0.10f, iconHeight * 0.60f);
				signalPath.lineTo(iconWidth * 0.20f, iconHeight * 0.60f);
				signalPath.lineTo(iconWidth * 0.15f, iconHeight);
				signalPath.lineTo(iconWidth * 0.20f, iconHeight);
				signalPath.lineTo(iconWidth * 0.30f, iconHeight * 0.60f);
				signalPath.lineTo(iconWidth * 0.45f, iconHeight * 0.60f);
				signalPath.lineTo(iconWidth * 0.45f, iconHeight * 0.40f);
				signalPath.lineTo(iconWidth * 0.30f, iconHeight * 0.40f);
				signalPath.lineTo(iconWidth * 0.20f, 0.0f);
				signalPath.lineTo(iconWidth * 0.15f, 0.0f);
				signalPath.lineTo(iconWidth * 0.20f, iconHeight * 0.40f);
				signalPath.lineTo(iconWidth * 0.10f, iconHeight * 0.40f);
				signalPath.lineTo(iconWidth * 0.05f, iconHeight * 0.30f);
				pathDirty = false;
			}
		}
		if (strokePaint != null) {
			strokePaint.setColor(color);
			// The stroke for the crossed circle is twice the bar gap.
			strokePaint.setStrokeWidth(2 * barGap);
		}
		// How large to draw the "x" in the no signal icon
		iconSize = Math.min(iconHeight, iconWidth / 2);
		radius = iconSize / 2;
		for (int i = 0; i < bars; i++) {
			if (barPaints != null && barPaints[i] != null) {
				barPaints[i].setAntiAlias(true);
				// Bars from index barsToPaint upward are faded, so the short left bars keep full
				// colour first; level 75 with 5 bars gives 375/100 = 3, so bars 0-2 are coloured
				// and bars 3-4 are faded.
				barPaints[i].setColor(i >= barsToPaint ? fadedColor : color);
				barPaints[i].setStyle(Paint.Style.FILL);
			}
			// Written without a null check, so setBars must have allocated barX and barY
			// beforehand.
			barX[i] = (i) * (barWidth + barGap);
			// With a height of 20 px and 5 bars the step is 4, giving barY values of 16, 12, 8, 4
			// and 0, so bar 0 is the shortest.
			barY[i] = barSlotHeight * (bars - (i + 1));
		}
	}

	private float toPixels(final float px) {
		if (resources == null) resources = getContext().getResources();
		if (displayMetrics == null) displayMetrics = resources.getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				px, displayMetrics);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Marks the no-service path stale before the geometry is rebuilt for the new size.
		pathDirty = true;
		updateGeometry();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		monitor = PhoneStateMonitor.getInstance(
				getContext());
		// Registers only if a monitor instance was returned.
		if (monitor != null) {
			monitor.setEnabled(live);
			monitor.addListener(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (monitor != null) monitor.removeListenerEntry(this);
		monitor = null;
	}

	public void setIndex(final int i) {
		index = i;
	}

	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void setLive(final boolean live) {
		this.live = live;
		if (monitor != null)
			monitor.setEnabled(live);
	}

	public int getBars() {
		return bars;
	}

	/**
	 * Replaces the paint and position arrays to match the new count, then rebuilds the geometry
	 * and schedules a redraw.
	 */
	public synchronized void setBars(final int bars) {
		this.bars = bars;
		barPaints = new Paint[bars];
		for (int i = 0; i < bars; i++)
			barPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
		barX = new float[bars];
		barY = new float[bars];
		updateGeometry();
		this.postInvalidate();
	}

	@Override
	public void setColor(final int color) {
		// Colour reaches the paints only through updateGeometry, which returns early while the
		// view is gone or hidden.
		this.color = color;
		updateGeometry();
		postInvalidate();
	}

	public int getColor() {
		return color;
	}

	public Parcelable onSaveInstanceState() {

		final Bundle b = new Bundle();
		b.putParcelable("superstate",
				super.onSaveInstanceState());
		b.putBoolean("live", live);
		b.putInt("color", color);
		b.putInt("bars", bars);
		b.putInt("index", index);
		b.putBoolean("hidden", hidden);
		return b;

	}

	public void onRestoreInstanceState(final Parcelable p) {

		// Assumes p is the Bundle built by onSaveInstanceState. bars is restored after colour, so
		// setBars rebuilds the arrays and geometry with the restored colour; hidden is restored
		// last, so the updates these setters run see the earlier hidden value.
		final Bundle b = (Bundle) p;
		super.onRestoreInstanceState(
				b.getParcelable("superstate"));
		setLive(b.getBoolean("live"));
		setColor(b.getInt("color"));
		setBars(b.getInt("bars"));
		setIndex(b.getInt("index"));
		hidden = b.getBoolean("hidden");

	}

}
