/*
 * Draws a Bluetooth rune as five stroked lines, over a filled rounded rectangle when the
 * connection is active. BluetoothState updates from a monitor obtained on attach set the visible,
 * active and paired flags, toggle visibility and rebuild the line geometry in updatePaths.
 * updatePaths also runs on size, color and hidden changes. When the parent is a StatusBarView, it
 * reports its background color, which becomes the stroke color drawn on top of the active fill.
 * Drawing happens only when both the View visibility and the reported visible flag are true.
 */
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
import android.view.ViewParent;

public final class BluetoothView extends View implements StatusBarView.OnBackgroundColorListener,
		ColorTarget, LiveAware, IndexHolder, StatusNotifier.StatusListener<BluetoothState> {

	public static final String TAG = BluetoothView.class.getSimpleName();

	private Resources resources;
	private DisplayMetrics displayMetrics;

	/**
	 * color strokes the rune and fills the active background; activeColor strokes the rune over
	 * that fill.
	 */
	private int color = 0xFFFFFFFF, activeColor = 0xFF000000, index;
	private boolean live = true, hidden = false, visible = false, active = false, paired = false;
	private BluetoothStateMonitor monitor;

	/**
	 * Each row holds one segment as startX, startY, endX, endY, rebuilt by updatePaths.
	 */
	private float[][] linePoints;
	private RectF bounds;
	private final Paint
		linePaint = new Paint(Paint.ANTI_ALIAS_FLAG),
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BluetoothView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) setAttrs(attrs);
	}
    public BluetoothView(Context context) { this(context, null); }
    public BluetoothView(Context context, AttributeSet attrs) { this(context, attrs, -1); }

	private final void setAttrs(final AttributeSet attrs) {
		if (attrs != null) {
			setLive(attrs.getAttributeBooleanValue("http://schema.statusbar.example/wp7ui", "live", live));
			setColor(attrs.getAttributeIntValue("http://schema.statusbar.example/wp7ui", "color", color));
			setIndex(attrs.getAttributeIntValue("http://schema.statusbar.example/wp7ui", "index", index));
		}
	}

	@Override public void setVisibility(int visibility) {
		if (! hidden) super.setVisibility(visibility);
	}

	public void setVisibility2(int visibility) {
		hidden = (visibility != VISIBLE);
		super.setVisibility(visibility);
		updatePaths();
	}

	@Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updatePaths();
	}

	/**
	 * A zero background, or one equal to color, would leave the rune invisible on the active fill,
	 * so opaque black is used instead.
	 */
	@Override public void onBackgroundColorChanged(int color) {
		activeColor = color;
		if (activeColor == 0 || activeColor == this.color)
			activeColor = 0xFF000000;
		updatePaths();
		postInvalidate();
	}

	@Override public void onChanged(BluetoothState info) {
		visible = info.isVisible();
		active = info.isActive();
		paired = info.isPaired();
		// Goes through the overridden setVisibility, so a view hidden by setVisibility2 stays
		// hidden whatever the state reports.
		setVisibility(visible ? VISIBLE : GONE);
		updatePaths();
		postInvalidate();
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // The target shape is a height twice the width (19 to 9.5). Integer division lets near
        // matches through: 10 by 25 gives 25 / 10 = 2 and is kept. 10 by 30 gives 3, and since the
        // height exceeds the width, the height becomes 20. A wider spec such as 40 by 20 instead
        // gets width 20 * 9.5 / 19 = 10.
        if (widthSize != 0 && heightSize != 0 &&
    			(widthSize + heightSize) != 0 && heightSize / widthSize != 2) {
        	if (heightSize > widthSize) {
        		heightSize = Math.round((((widthSize * 19f) / (9.5f))));
        	} else {
        		widthSize = Math.round(((heightSize * (9.5f)) / 19f));
        	}
        }
        setMeasuredDimension(widthSize, heightSize);
    }

	@Override public void onDraw(final Canvas canvas) {
		if (getVisibility() == VISIBLE && visible) {
			// bounds stays null until updatePaths has run with the view visible, hence the null
			// check.
			if (active && bounds != null) {
				canvas.drawRoundRect(bounds, 6f, 7.5f, fillPaint);
			}

			// The stroke color is picked on each frame from active, overriding the color set in
			// updatePaths.
			linePaint.setColor(active ? activeColor : color);

			if (linePoints != null && linePoints.length > 0) {
	            for (int i = 0, l = linePoints.length; i < l; i++)
	            	canvas.drawLine(linePoints[i][0], linePoints[i][1],
	            			linePoints[i][2], linePoints[i][3], linePaint);
			}
		}
	}

	/**
	 * Rebuilds the geometry only while it can be shown. The measured size is zero before layout,
	 * so each size change refreshes it.
	 */
	private final void updatePaths() {
		if (getVisibility() == VISIBLE && visible) {
			// Four pixels are taken off the height, so the rune and the fill end short of the
			// bottom edge.
			final float width = toPixels(getMeasuredWidth());
			final float height = toPixels(getMeasuredHeight()) - toPixels(4);

			// The stroke scales with width over 9.5. For width 19 this gives 2 * 1.66 = 3.32 when
			// inactive, or 2 * 1.33 = 2.66 when active.
			final float lineWidth = (active ? 1.33f : 1.66f) * (width / toPixels(9.5f));
			final float midX = width / 2.0f;
			final float topY1st = (height / 4f),
				bottomY1st = (topY1st * 3);
			final float leftX1st = 0f, rightX1st = width,
				topY2nd = 0f, bottomY2nd = height,
				leftX2nd = 0f, rightX2nd = width;
			// When active, the line ends are pulled in by 1.25 stroke widths, away from the edges
			// of the filled rectangle; a stroke of 2.66 gives about 3.3.
			final float svgOverlapOffset = active ? (lineWidth * 1.25f) : 0f;

			linePaint.setAntiAlias(true);
			linePaint.setColor(color);
			linePaint.setStyle(Paint.Style.STROKE);
			linePaint.setStrokeWidth(lineWidth);

			fillPaint.setAntiAlias(true);
			fillPaint.setColor(color);
			fillPaint.setStyle(Paint.Style.FILL);

			bounds = new RectF(0f, 0f, width, height);

			// Apart from the commented segments, the two full-width diagonals run between the
			// quarter and three-quarter heights and cross at the centre. The final pair joins the
			// ends of the vertical line to the right-hand ends of those diagonals.
			linePoints = new float[][] {

					// Vertical line through the middle.
					new float[] { midX, topY2nd + svgOverlapOffset, midX, bottomY2nd - svgOverlapOffset },

					new float[] { leftX1st + svgOverlapOffset, topY1st, rightX1st - svgOverlapOffset, bottomY1st },
					new float[] { leftX1st + svgOverlapOffset, bottomY1st, rightX1st - svgOverlapOffset, topY1st },

					// Last sloped slash.
					new float[] { midX, topY2nd + svgOverlapOffset, rightX2nd - svgOverlapOffset, topY1st },
					new float[] { midX, bottomY2nd - svgOverlapOffset, rightX2nd - svgOverlapOffset, bottomY1st }

			};
		}
	}

	private float toPixels(float dip) {
		if (resources == null)
			resources = getContext().getResources();
		if (displayMetrics == null)
			displayMetrics = resources.getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dip, displayMetrics);
	}

	/**
	 * The monitor is enabled according to live before registration. The background listener is
	 * added only when the direct parent is a StatusBarView; otherwise activeColor keeps its black
	 * default.
	 */
	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		monitor = BluetoothStateMonitor.getInstance(getContext());
		if (monitor != null) {
			monitor.setEnabled(live);
			monitor.addListener(this);
		}

		final ViewParent parent = getParent();
		if (parent != null && parent instanceof StatusBarView)
			((StatusBarView) parent).addBackgroundColorListener(this);
	}

	@Override protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (monitor != null) monitor.removeListenerEntry(this);
		monitor = null;
	}

	public void setIndex(int index) { this.index = index; }

	@Override public int getIndex() { return index; }

	@Override public void setLive(boolean live) {
		this.live = live;
		if (monitor != null) monitor.setEnabled(live);
	}

	@Override public void setColor(int color) {
		this.color = color;
		updatePaths();
		postInvalidate();
	}

	public int getColor() { return this.color; }

	@Override public Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", super.onSaveInstanceState());
        bundle.putBoolean("live", live);
        bundle.putBoolean("hidden", hidden);
        bundle.putInt("color", color);
        bundle.putInt("index", index);
        return bundle;
    }

    @Override public void onRestoreInstanceState(Parcelable parcelable) {
    	final Bundle bundle = (Bundle) parcelable;
        super.onRestoreInstanceState(bundle.getParcelable("superstate"));
        hidden = bundle.getBoolean("hidden");
        // GONE goes through the superclass because the override drops calls once hidden is set.
        if (hidden) super.setVisibility(View.GONE);
        setLive(bundle.getBoolean("live"));
        setColor(bundle.getInt("color"));
        setIndex(bundle.getInt("index"));
    }

}
