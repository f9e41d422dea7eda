/*
 * Draws a filled triangle, with its apex at the top centre and its base along the bottom edge,
 * while the phone reports roaming, and is gone otherwise. While the view is attached, a shared
 * phone-state monitor calls onChanged, which requests visibility on every update but rebuilds the
 * path only when the roaming value flips. updatePath builds the triangle and sets the fill paint
 * from the measured size, and onDraw only draws the result. A hidden flag set through
 * setVisibility2 blocks ordinary visibility requests, and it is saved and restored with live mode,
 * colour and index.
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
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public final class RoamingView extends View implements ColorTarget, LiveAware, IndexHolder,
	StatusNotifier.StatusListener<PhoneState> {

	public static final String TAG = RoamingView.class.getSimpleName();

	private int color = Color.WHITE;

	private Path path;

	private boolean visible, // Are we currently drawing?
			hidden = false, // Are we programmatically hiding?
			live = true;

	private int index;

	private Resources resources;

	private DisplayMetrics displayMetrics;

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private PhoneStateMonitor monitor;

	public RoamingView(final Context c, final AttributeSet attrs, final int defStyle) {
		super(c, attrs, defStyle);
		if (attrs != null) setAttrs(attrs);
	}

	public RoamingView(final Context c) {
		this(c, null);
	}

	public RoamingView(final Context c, final AttributeSet attrs) {
		this(c, attrs, 0);
	}

	@Override
	public void setVisibility(final int vis) {
		// Requests are ignored while hidden, so roaming updates cannot show a view that was hidden
		// on purpose.
		if (!hidden) super.setVisibility(vis);
	}
	
	public void setVisibility2(final int visibility) {
		// Applies the visibility through the superclass and records whether it hides the view.
		hidden = (visibility != View.VISIBLE);
		super.setVisibility(visibility);
		// Roaming that started while hidden built no path.
		updatePath();
	}

	private final void setAttrs(final AttributeSet attrs) {
		if (attrs != null) {
			// Each attribute falls back to the current field value when absent.
			setLive(attrs.getAttributeBooleanValue("http://schema.wp7ui.example/wp7ui", "live", live));
			setColor(attrs.getAttributeIntValue("http://schema.wp7ui.example/wp7ui", "color", color));
			setIndex(attrs.getAttributeIntValue("http://schema.wp7ui.example/wp7ui", "index", index));
		}
	}

	@Override
	public void onChanged(final PhoneState state) {
		final boolean roaming = state.isRoaming();
		// Visibility is requested on every update, but the path is rebuilt and a redraw posted
		// only when roaming changes.
		setVisibility(roaming ? View.VISIBLE : View.GONE);
		if (visible != roaming) {
			visible = roaming;
			updatePath();
			postInvalidate();
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int hmode = MeasureSpec.getMode(heightMeasureSpec);
		final int wmode = MeasureSpec.getMode(widthMeasureSpec);
		int minw, minh;
		minw = MeasureSpec.getSize(widthMeasureSpec); minh = MeasureSpec.getSize(heightMeasureSpec);
		// Shrinks the longer side to make a square unless integer height/width is 1. For example,
		// 10x30 gives 3 and becomes 10x10, 30x10 gives 0 and becomes 10x10, and 20x30 gives 1 and
		// stays as it is.
		if (minh != 0 && minw != 0 && minh + minw != 0 && (minh / minw) != 1) {
			if (minh > minw) minh = minw;
			else minw = minh;
		}
		setMeasuredDimension(minw, minh);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updatePath();
	}

	@Override
	public void onDraw(final Canvas canvas) {
		// Draws only when shown, roaming, and after a path has been built.
		if (getVisibility() == View.VISIBLE && visible && path != null)
			canvas.drawPath(path, fillPaint);
	}

	private final void updatePath() {
		// Skipped unless the view is shown and roaming, so both the path and the paint colour wait
		// until a later call.
		if (getVisibility() != View.VISIBLE || visible == false) return;
		// toPixels with the pixel unit returns its input unchanged, so these are the measured
		// size.
		final float
		width = toPixels(getMeasuredWidth()),
		height = toPixels(getMeasuredHeight());
		path = new Path();
		path.moveTo(width/2, 0);
		path.lineTo(width, height);
		path.lineTo(0, height);
		path.close();

		// The paint colour is set here, which is why setColor rebuilds the path.
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(color);
		fillPaint.setStyle(Paint.Style.FILL);
	}

	private float toPixels(final float px) {
		// Resources and display metrics are looked up on first use and then reused.
		if (resources == null) resources = getContext().getResources();
		if (displayMetrics == null) displayMetrics = resources.getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				px, displayMetrics);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attaching joins the shared monitor and applies the stored live flag to it.
		monitor = PhoneStateMonitor.getInstance(
				getContext());
		monitor.setEnabled(live);
		monitor.addListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Unregisters and drops the reference, so setLive afterwards changes only the field.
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
		// The flag is forwarded only while attached; otherwise onAttachedToWindow applies it
		// later.
		if (monitor != null)
			monitor.setEnabled(live);
	}

	@Override
	public void setColor(final int color) {
		this.color = color;
		updatePath();
		invalidate();
	}

	public int getColor() {
		return color;
	}

	public Parcelable onSaveInstanceState() {

		final Bundle b = new Bundle();
		b.putParcelable("superstate",
				super.onSaveInstanceState());
		b.putBoolean("hidden", hidden);
		b.putBoolean("live", live);
		b.putInt("color", color);
		b.putInt("index", index);
		return b;

	}

	public void onRestoreInstanceState(final Parcelable p) {

		// Assumes p is the Bundle built by onSaveInstanceState. hidden is restored first so that
		// later visibility requests are blocked, and a hidden view is made GONE directly through
		// the superclass.
		final Bundle b = (Bundle) p;
		super.onRestoreInstanceState(
				b.getParcelable("superstate"));
		hidden = b.getBoolean("hidden");
		if (hidden) super.setVisibility(View.GONE);
		setLive(b.getBoolean("live"));
		setColor(b.getInt("color"));
		setIndex(b.getInt("index"));

	}

}
