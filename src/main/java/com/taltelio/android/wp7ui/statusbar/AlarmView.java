package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * <p> 
 * This is the view for the alarm icon 
 * of the status bar. Extends {@link View}.
 * 
 */
public final class AlarmView extends View implements ColorTarget, LiveAware, 
	IndexHolder, StatusNotifier.StatusListener<AlarmState> {
	
	private AlarmStateMonitor provider;
	
	public static final String TAG = AlarmView.class.getSimpleName();
	
	private int color = -1, index;
	
	private boolean hidden = false, live = true, on = false;
	
	private final Paint fillPaint = 
			new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private final Paint strokePaint = 
			new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private final Paint barPaint = 
			new Paint(Paint.ANTI_ALIAS_FLAG);
	
	/**
	 * {@link Resources} is used to resolve
	 *   metrics.
	 */
	private Resources res;
	
	private DisplayMetrics dm;
	
	private float width,
	height,
	strokeWidth,
	radius,
	centerX,
	centerY;
	
	private RectF topBar;
	private RectF middleBar;
	private RectF leftArc;
	private RectF rightArc;
	
	private void setAttrs(final AttributeSet attrs) {
		if (attrs == null) return;
		setLive(attrs.getAttributeBooleanValue(
				"http://schema.widgets.example/wp7ui", "live", live));
		setIndex(attrs.getAttributeIntValue(
				"http://schema.widgets.example/wp7ui", "index", index));
		setColor(attrs.getAttributeIntValue(
				"http://schema.widgets.example/wp7ui", "color", color));
	}
	
	private final void initPaints() {
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		
		barPaint.setAntiAlias(true);
		barPaint.setStyle(Paint.Style.FILL);
	}
	
	/**
	 * Constructor taking a {@link Context} not for use 
	 * in an XML layout.
	 * 
	 * @param c
	 * The {@link Context} to create this {@link View} in.
	 */
	public AlarmView(Context c) {
		this(c, null);
	}
	
	/**
	 * Constructor taking a {@link Context} 
	 * and an attribute set for use in an XML layout.
	 * 
	 * @param c
	 * The {@link Context} to create this {@link View} in.
	 * 
	 * @param attrs
	 * The attribute set that holds attribute information.
	 */
	public AlarmView(Context c, AttributeSet attrs) {
		this(c, attrs, -1);
	}
	
	/**
	 * Constructor taking a {@link Context} 
	 * and an attribute set for use in an XML layout.
	 * 
	 * @param c
	 * The {@link Context} to create this {@link View} in.
	 * 
	 * @param attrs
	 * The attribute set that holds attribute information.
	 * 
	 * @param defStyles
	 * The default styles for this {@link View},
	 *    -1 for using default args.
	 */
	public AlarmView(Context c, AttributeSet attrs, int defStyles) {
		super(c, attrs, defStyles);
		
		// The listener and monitor are not linked until onAttachedToWindow, so setLive() here only
		// stores the flag.
		if (attrs != null) setAttrs(attrs);
		
		initPaints();
	}
	
	@Override
	public void setVisibility(final int visibility) {
		// While hidden is set by setVisibility2, the ordinary setVisibility calls (including the
		// one in onChanged) are ignored.
		if (!hidden) super.setVisibility(visibility);
	}
	
	public void setVisibility2(final int visibility) {
		// Anything other than VISIBLE marks the view hidden until setVisibility2(VISIBLE) is
		// called.
		hidden = visibility != View.VISIBLE;
		super.setVisibility(visibility);
		// A state that arrived while hidden built no geometry.
		updateGeometry();
	}

	@Override
	public void onChanged(AlarmState state) {
		on = state.getEnabled();
		setVisibility(on ? VISIBLE : GONE);
		// The geometry depends on the measured size and is skipped while the view is hidden or the
		// alarm is off; showing the view and each size change build it again.
		updateGeometry();
		postInvalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // A zero size, or a height up to twice the width (integer division gives 1), keeps the
        // given size unchanged.
        if (height == 0 || width == 0 || (height + width) == 0 ||
        		(height / width == 1)) {
        } else if (height > width) {
        	// (x * 20) / 20 equals x, so the larger side is set equal to the smaller one and the
        	// view becomes square. Example: 30x50 gives 30x30.
        	height = Math.round((width * 20) / 20);
        } else {
        	width = Math.round((height * 20) / 20);
        }

        setMeasuredDimension(width, height);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateGeometry();
	}
	
	@Override
	public void onDraw(Canvas cs) {
		// The RectF fields stay null until updateGeometry() runs while visible and on; this check
		// stops drawing before that.
		if (getVisibility() != VISIBLE || !on) return;
		
		// Fill the rectangles
		//  to look like the image.
		cs.drawCircle(centerX, centerY, radius, strokePaint);
		cs.drawRoundRect(topBar, 1f, 1f, barPaint);
		cs.drawRoundRect(middleBar, 1f, 1f, barPaint);
		
		// Canvas, oval, startAngle, sweepAngle, useCenter, paint
        cs.drawArc(leftArc, 130, 195, true, fillPaint);
        cs.drawArc(rightArc, 210, 195, true, fillPaint);
	}
	
	/**
	 * Updates {@link Paint} colors
	 * and dimensions of this {@link View}.
	 */
	private final void updateGeometry() {
		if (getVisibility() != VISIBLE || !on) return;
		
		// COMPLEX_UNIT_PX returns its input unchanged, so measured pixels pass through as-is.
		width = toPixels(getMeasuredWidth());
		height = toPixels(getMeasuredHeight());
		
		// Integer division floors width/20 before rounding. Example: a width of 30 gives max(2.2,
		// 1) = 2.2.
		strokeWidth = 
				toPixels(Math.max(
						2.2f, 
						Math.round(width / 20)));
		
		centerX = width / 2f;
		centerY = height / 2f;
		// The circle is inset by two stroke widths so the stroke stays inside the view. Example:
		// width 30 gives a radius of 15 - 4.4 = 10.6.
		radius = centerX - (2 * strokeWidth);
		
		topBar = new RectF(
				centerX * .9f, 
				3.8f * strokeWidth, 
				centerX * 1.1f, 
				centerY);
		
		middleBar = new RectF(
				centerX * .9f, 
				centerY * .9f, 
				width - (3.8f * strokeWidth), 
				centerY * 1.1f);
		
		// The two 4-stroke squares in the top corners hold the bell arcs drawn in onDraw().
		leftArc = new RectF(
				0, 
				0, 
				4 * strokeWidth, 
				4 * strokeWidth);
		
		rightArc = new RectF(
				width - (4 * strokeWidth), 
				0, 
				width, 
				4 * strokeWidth);
		
        strokePaint.setColor(color);
        fillPaint.setColor(color);
        barPaint.setColor(color);
        
        strokePaint.setStrokeWidth(strokeWidth);
	}
	
	/**
	 * Resolves a pixel value against
	 * the display metrics.
	 * 
	 * @param px
	 * The pixel value to resolve.
	 * 
	 * @return 
	 * The resolved pixel value.
	 */
	private float toPixels(float px) {
		if (res == null) 
			res = getContext().getResources();
		
		if (dm == null) 
			dm = res.getDisplayMetrics();
		
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX, px, dm);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A null monitor is tolerated here, unlike in BatteryPercent.
		provider = AlarmStateMonitor.getInstance(getContext());
		if (provider != null) {
			provider.setEnabled(live);
			provider.addListener(this);
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (provider != null)
			provider.removeListenerEntry(this);
		provider = null;
	}
	
	public void setIndex(final int index) {
		this.index = index;
	}
	
	@Override
	public int getIndex() {
		return index;
	}

	@Override
	public void setLive(final boolean live) {
		this.live = live;
		if (provider != null)
			provider.setEnabled(live);
	}
	
	@Override
	public void setColor(final int color) {
		this.color = color;
		// The paint colors are applied only inside updateGeometry(), so a color set while hidden
		// or off takes effect at the next state change.
		updateGeometry();
		postInvalidate();
	}
	
	public int getColor() {
		return color;
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		//begin boilerplate code so parent classes can save state
		Parcelable superState = super.onSaveInstanceState();
		Bundle state = new Bundle();
		state.putParcelable("superstate", superState);
		
		state.putBoolean("live", live);
		state.putBoolean("hidden", hidden);
		state.putInt("color", color);
		state.putInt("index", index);
		
		return state;
   }
	
	@Override
	public void onRestoreInstanceState(Parcelable ss) {
		//begin boilerplate code that allows parent classes to restore state
		Bundle bState = (Bundle) ss;
		super.onRestoreInstanceState(bState.getParcelable("superstate"));
		
		hidden = bState.getBoolean("hidden");
		// super.setVisibility is used because the overridden setVisibility would be blocked once
		// hidden is true.
		if (hidden) super.setVisibility(View.GONE);
		setLive(bState.getBoolean("live"));
		setColor(bState.getInt("color"));
		setIndex(bState.getInt("index"));
	}
}
