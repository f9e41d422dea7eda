/*
 * Draws a ringer-mode indicator that is gone in normal mode, shows a bell with a broken diagonal
 * slash in silent mode, and shows three offset zigzag strokes in vibrate mode. While the view is
 * attached, a shared ringer monitor pushes each new mode to onChanged, which requests visibility,
 * rebuilds the geometry and schedules a redraw. updateGeometry computes paths, bounds and paint
 * settings from the measured size and caches them in fields that onDraw only reads. A hidden flag
 * set through setVisibility2 overrides the visibility that mode changes request, and it is saved
 * and restored with colour, live mode and index.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public final class RingerView extends View implements ColorTarget, LiveAware, IndexHolder,
	StatusNotifier.StatusListener<RingerState> {

	public static final String TAG = RingerView.class.getSimpleName();

	/**
	 * Applied to both paints only inside updateGeometry, so a new colour shows only after that
	 * method runs.
	 */
	private int color = Color.WHITE;

	private Path path;

	/**
	 * Three copies of the vibrate stroke, rebuilt on every vibrate geometry pass.
	 */
	private Path[] arcPaths;

	private RectF arcBounds;

	/**
	 * AudioManager ringer mode. It starts as normal, so nothing is drawn until the monitor reports
	 * another mode.
	 */
	private int state = AudioManager.RINGER_MODE_NORMAL;

	private float width, height, strokeWidth;

	private int index, maxLevel = 100;

	private RingerStateMonitor monitor;

	/**
	 * live decides whether the shared monitor is enabled, hidden turns setVisibility into a no-op,
	 * and pathDirty forces the bell path to be rebuilt after a size change.
	 */
	private boolean live = true,
			hidden = false,
			pending = false,
			pathDirty;

	private Resources resources;

	private DisplayMetrics displayMetrics;

	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Attributes are read before the paints are styled; the setColor call inside does no drawing
	 * work yet because updateGeometry returns early while the mode is still normal.
	 */
	public RingerView(final Context c, final AttributeSet attrs, final int defStyle) {
		super(c, attrs, defStyle);
		if (attrs != null) setAttrs(attrs);
		initPaints();
	}

	public RingerView(final Context c) {
		this(c, null);
		initPaints();
	}

	public RingerView(final Context c, final AttributeSet attrs) {
		this(c, attrs, 0);
	}

	/**
	 * Reads live, colour and index from the view's own XML namespace, falling back to the current
	 * field values when an attribute is absent.
	 */
	private final void setAttrs(final AttributeSet attrs) {
		if (attrs != null) {
			setLive(attrs.getAttributeBooleanValue(
					"http://schema.wp7ui.example/wp7ui", "live", live));
			setColor(attrs.getAttributeIntValue(
					"http://schema.wp7ui.example/wp7ui", "color", color));
			setIndex(attrs.getAttributeIntValue(
					"http://schema.wp7ui.example/wp7ui", "index", index));
		}
	}

	private final void initPaints() {
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
	}

	 @Override
	public void setVisibility(final int visibility) {
		// Requests are dropped while hidden, so a mode change arriving through onChanged cannot
		// show a view that was hidden on purpose.
		if (!hidden) super.setVisibility(visibility);
	}
	 
	 /**
	  * Records whether this call hides the view and applies it through the superclass, bypassing
	  * the override above.
	  */
	 public void setVisibility2(final int visibility) {
		 hidden = (visibility != View.VISIBLE);
		 super.setVisibility(visibility);
		 // A mode that changed while hidden built no geometry.
		 updateGeometry();
	 }

	@Override
	public void onChanged(final RingerState state) {
		// Normal mode requests GONE, while silent or vibrate request VISIBLE; postInvalidate,
		// unlike invalidate, may be called off the UI thread.
		this.state = state.getRingerMode();
		setVisibility(this.state == AudioManager.RINGER_MODE_NORMAL ?
				View.GONE : View.VISIBLE);
		updateGeometry();
		postInvalidate();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		final int hmode = MeasureSpec.getMode(heightMeasureSpec);
		final int wmode = MeasureSpec.getMode(widthMeasureSpec);
		int minw = MeasureSpec.getSize(widthMeasureSpec);
		int minh = MeasureSpec.getSize(heightMeasureSpec);
		// Reshapes to a 12:20 width-to-height ratio unless integer height/width is exactly 1. For
		// example, 12 wide by 30 high gives 30/12 = 2, so height becomes 12*20/12 = 20; 24 wide by
		// 10 high gives 0, so width becomes 10*12/20 = 6; a 12x20 spec gives 1 and is kept.
		if (minh != 0 && minw != 0 && minh + minw != 0 && (minh / minw) != 1) {
			if (minh > minw) minh = Math.round((minw * 20) / 12);
			else minw = Math.round((minh * 12) / 20);
		}
		setMeasuredDimension(minw, minh);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		// Nothing is drawn while gone or in normal mode; everything read below comes from the last
		// updateGeometry pass.
		if (getVisibility() != View.VISIBLE ||
				state == AudioManager.RINGER_MODE_NORMAL) return;
		switch (state) {
		case AudioManager.RINGER_MODE_NORMAL:
		case AudioManager.RINGER_MODE_SILENT:
			if (path != null) canvas.drawPath(path, fillPaint);
			// Sweeping -180 degrees from -180 fills the lower half of the oval as a wedge, forming
			// the clapper under the bell.
			if (arcBounds != null) canvas.drawArc(arcBounds, -180f, -180f, true, fillPaint);
			// Silent mode draws only the two end segments of a top-left to bottom-right diagonal,
			// covering 0-20% and 85-100% of each axis, so the line does not cross the bell.
			if (state == AudioManager.RINGER_MODE_SILENT) {
				// Draw the slash
				canvas.drawLine(0f, 0f, width * 0.2f, height * 0.2f, strokePaint);
				canvas.drawLine(width * 0.85f, height * 0.85f, width, height, strokePaint);
			}
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			// Vibrate mode uses only the stroke paint; the bell and clapper are not drawn.
			if (arcPaths != null)
				for (int i = 0; i < arcPaths.length; i++)
					canvas.drawPath(arcPaths[i], strokePaint);
			break;
		}
	}

	@SuppressWarnings("unused")
	private final void updateGeometry() {
		// Skipped while gone or in normal mode; size, colour, mode and visibility changes each
		// call it again.
		if (getVisibility() != View.VISIBLE || state == AudioManager.RINGER_MODE_NORMAL) return;
		// toPixels with the pixel unit returns its input unchanged, so these are the measured
		// size.
		width = toPixels(getMeasuredWidth());
		height = toPixels(getMeasuredHeight());
		// The stroke is a twelfth of the width, rounded, with a floor of 3: a width of 36 px gives
		// 3, and 60 px gives 5.
		strokeWidth = toPixels(
				Math.max(3, Math.round(width / 12)));

		strokePaint.setColor(color);
		fillPaint.setColor(color);
		strokePaint.setStrokeWidth(strokeWidth);

		switch (state) {
		case AudioManager.RINGER_MODE_NORMAL:
		case AudioManager.RINGER_MODE_SILENT:
			// The bell outline depends only on size, so it is rebuilt only when missing or after
			// onSizeChanged marks it dirty. Six quadratic curves trace the dome from the left base
			// up to a peak at 2.5% of the height and back down, and lineTo closes the base at 75%
			// of the height.
			if (path == null || pathDirty) {
				path = new Path();
				path.moveTo(0.0f, height * 0.75f);
				path.quadTo(width * 0.10f, height * 0.70f,  width * 0.20f, height * 0.60f );
				path.quadTo(width * 0.25f, height * 0.45f,  width * 0.3f , height * 0.20f );
				path.quadTo(width * 0.40f, height * 0.10f,  width * 0.50f, height * 0.025f);
				path.quadTo(width * 0.60f, height * 0.10f,  width * 0.70f, height * 0.20f );
				path.quadTo(width * 0.75f, height * 0.45f,  width * 0.80f, height * 0.60f );
				path.quadTo(width * 0.90f, height * 0.70f,  width        , height * 0.75f );
				path.lineTo(0.0f,          height * 0.75f);
				pathDirty = false;
			}
			arcBounds = new RectF(width * 0.325f, height * 0.65f, width * 0.675f, height * 0.95f);
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			// A single zigzag runs from the left edge at 60% of the height up to the top edge at
			// 55% of the width.
			Path line = new Path();
			line.moveTo(0.0f, height * 0.60f);
			line.lineTo(width * 0.15f, height * 0.375f);
			line.lineTo(width * 0.4f, height * 0.325f);
			line.lineTo(width * 0.55f, 0.0f);
			// Vibrate lines
			arcPaths = new Path[3];
			// Each copy is taken before the shift, so copy i sits i*1.25 stroke widths down and
			// right; a 4 px stroke gives offsets of 0, 5 and 10 px.
			for (int i = 0; i < 3; i++) {
				arcPaths[i] = new Path(line);
				line.offset(strokeWidth * 1.25f, strokeWidth * 1.25f);
			}
			break;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Marks the cached bell path stale before the geometry is rebuilt for the new size.
		pathDirty = true;
		updateGeometry();
	}

	/**
	 * Resources and display metrics are looked up on first use and then reused.
	 */
	private float toPixels(final float px) {
		if (resources == null) resources = getContext().getResources();
		if (displayMetrics == null) displayMetrics = resources.getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
				px, displayMetrics);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Attaching joins the shared monitor and applies the stored live flag to it.
		monitor = RingerStateMonitor.getInstance(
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
		// Colour reaches the paints only through updateGeometry, which does nothing while the view
		// is gone or in normal mode.
		updateGeometry();
		invalidate();
	}

	public int getColor() {
		return color;
	}

	/**
	 * The ringer mode itself is not stored in the bundle.
	 */
	public Parcelable onSaveInstanceState() {

		final Bundle b = new Bundle();
		b.putParcelable("superstate",
				super.onSaveInstanceState());
		b.putBoolean("live", live);
		b.putBoolean("hidden", hidden);
		b.putInt("color", color);
		b.putInt("index", index);
		return b;

	}

	public void onRestoreInstanceState(final Parcelable p) {

		// Assumes p is the Bundle built by onSaveInstanceState. hidden is restored first so that
		// the setters below cannot change visibility, and a hidden view is made GONE directly
		// through the superclass.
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
