/*
 * Draws a battery glyph in one color: an outlined body, a fill proportional to the charge level
 * and a small tip on the right. A battery monitor obtained on attach pushes BatteryState updates
 * into onChanged. onChanged stores the level and charging flag, recomputes geometry and requests a
 * redraw. While charging with the screen on, each onDraw reposts animateTask, which raises
 * animLevel by 5 and invalidates, so drawing and the task form a loop that sweeps the fill upward.
 * A hidden state set through setVisibility2 blocks ordinary visibility changes and survives
 * instance-state restore.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

public final class BatteryView extends View
	implements ColorTarget, LiveAware,
		IndexHolder, ScreenAware, StatusNotifier.StatusListener<BatteryState> {

	public static final String TAG = BatteryView.class.getSimpleName();

	private Resources resources;
	private DisplayMetrics displayMetrics;

	/**
	 * Delay in milliseconds between animation steps. Each step adds 5 to animLevel, so a sweep
	 * from 0 to 100 takes 20 steps, which is 5 seconds at the default 250.
	 */
	private int incrementDuration = 250;
	/**
	 * level is the last reported charge in percent. animLevel is the value drawn while charging
	 * and cycles independently of level.
	 */
	private int color = 0xFFFFFFFF, level = 100, animLevel = 100, index;
	private boolean hidden = false, live = true,
					charging = false, animating = false,
					screenOn = true;
	private BatteryStateMonitor monitor;

	private float width, height, borderWidth, fillWidth, innerHeight;
	private final Paint
		outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG),
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
		tipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BatteryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) setAttrs(attrs);
		initPaints();
	}
    public BatteryView(Context context) { this(context, null); }
    public BatteryView(Context context, AttributeSet attrs) { this(context, attrs, -1); }

	private final void setAttrs(AttributeSet attrs) {
		if (attrs != null) {
			setLive(attrs.getAttributeBooleanValue("http://schema.statusbar.example/wp7ui", "live", live));
			setIndex(attrs.getAttributeIntValue("http://schema.statusbar.example/wp7ui", "index", index));
			setColor(attrs.getAttributeIntValue("http://schema.statusbar.example/wp7ui", "color", color));
		}
	}

	private final void initPaints() {
		fillPaint.setAntiAlias(true); fillPaint.setStyle(Paint.Style.FILL);
		outlinePaint.setAntiAlias(true); outlinePaint.setStyle(Paint.Style.STROKE);
		tipPaint.setAntiAlias(true); tipPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Any screen change cancels a pending step, so no animation runs while the screen is off.
	 * Turning the screen back on while charging restarts the sweep from the real level, not from
	 * where it stopped.
	 */
	@Override public void setScreen(boolean screenOn) {
		if (this.screenOn != screenOn) {
			this.screenOn = screenOn;
			removeCallbacks(animateTask);
			if (this.screenOn && charging) {
				animLevel = level;
				animating = true;
				postDelayed(animateTask, incrementDuration);
			}
		}
	}

	/**
	 * While hidden is set, visibility requests from other code are dropped; only setVisibility2
	 * can change it.
	 */
	@Override public void setVisibility(int visibility) {
		if (! hidden) super.setVisibility(visibility);
	}

	public void setVisibility2(int visibility) {
		hidden = (visibility != VISIBLE);
		super.setVisibility(visibility);
	}

	public final void setIncrementDuration(int incrementDuration) {
		this.incrementDuration = incrementDuration;
	}

	/**
	 * A level of 99 or more clears the charging flag, so a full battery is drawn as a static fill.
	 * When charging, the sweep restarts at the current level.
	 */
	@Override public void onChanged(BatteryState info) {
		level = info.getLevel();
		charging = info.getCharging();
		if (level >= 99) charging = false;
		if (charging) {
			animLevel = level;
			animating = true;
		}
		updateGeometry();
		postInvalidate();
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // With integer division, heightSize / widthSize is nonzero only when the height is at
        // least the width, so a wider-than-tall spec passes through unchanged. Otherwise the box
        // is forced to 30:13. For example, 30 by 40 gives height 30 * 13 / 30 = 13, and 20 by 20
        // gives width 20 * 30 / 13 = 46.
        if (widthSize != 0 && heightSize != 0 &&
			(widthSize + heightSize) != 0 && heightSize / widthSize != 0) {
        	if (heightSize > widthSize) {
        		heightSize = Math.round((((widthSize * 13) / 30)));
        	} else {
        		widthSize = Math.round(((heightSize * 30) / 13));
        	}
        }
        setMeasuredDimension(widthSize, heightSize);
    }

	@Override public void onDraw(Canvas canvas) {
		if (getVisibility() == VISIBLE) {
			// The outline stroke is borderWidth * 2 wide and is centred on the rectangle edges.
			canvas.drawRect(0, 0, toPixels(fillWidth), height, outlinePaint);
			// The fill's right edge scales the level over the inner span. With width 60,
			// borderWidth is 2 and fillWidth 52, so level 50 runs from x = 4 to 50 * (52 - 4) /
			// 100 = 24. Negative levels clamp to 0.
			canvas.drawRect(borderWidth * 2,
							borderWidth * 2,
							(Math.max(charging ? animLevel : level, 0)
										* (fillWidth - (borderWidth * 2))) / 100,
							height - (borderWidth * 2),
							fillPaint);
			// The tip spans from just past the body to the full width and covers the middle half
			// of the height.
			canvas.drawRect(fillWidth + borderWidth, height / 4, width,
							(height * 3) / 4, tipPaint);
			// Removing before reposting keeps at most one step pending, even when several redraws
			// happen within one delay.
			removeCallbacks(animateTask);
			if (charging && screenOn) postDelayed(animateTask, incrementDuration);
			animating = false;
		}
	}

	/**
	 * Uses the measured size, so all values stay zero until the view has been measured. Only
	 * onChanged and setColor call it, and it does nothing while the view is not visible.
	 * borderWidth is width / 30 rounded, but at least 1.
	 */
	private final void updateGeometry() {
		if (getVisibility() == VISIBLE) {
			width = toPixels(getMeasuredWidth());
			height = toPixels(getMeasuredHeight());

			borderWidth = toPixels(Math.max(1, Math.round(width / 30)));
			fillWidth = toPixels(Math.round((width * 26) / 30));
			innerHeight = toPixels(height - borderWidth);

			outlinePaint.setColor(color);
			outlinePaint.setStrokeWidth(borderWidth * 2);

			fillPaint.setColor(color);
			tipPaint.setColor(color);
		}
	}

	// Advances the charging animation by 5% and wraps around after full.
	private final Runnable animateTask = new Runnable() { public void run() {
		animLevel += 5;
		// For example, 95 becomes 100 and is drawn full; the next step gives 105, which wraps to 0
		// and starts the sweep again.
		if (animLevel > 100) animLevel = 0;
		invalidate();
	}};

	/**
	 * COMPLEX_UNIT_PX applies no scaling, so the value comes back unchanged. Resources and metrics
	 * are fetched lazily and cached.
	 */
	private float toPixels(float dip) {
		if (resources == null)
			resources = getContext().getResources();
		if (displayMetrics == null)
			displayMetrics = resources.getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, dip, displayMetrics);
	}

	/**
	 * The monitor is enabled according to live before this view registers. It is held only while
	 * attached, so calling setLive before attachment just stores the flag.
	 */
	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		monitor = BatteryStateMonitor.getInstance(getContext());
		if (monitor != null) {
			monitor.setEnabled(live);
			monitor.addListener(this);
		}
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
		updateGeometry();
		postInvalidate();
	}

	public int getColor() { return this.color; }

	/**
	 * Saves the flags, color and index under fixed keys in a Bundle; onRestoreInstanceState casts
	 * back to Bundle and reads the same keys.
	 */
	@Override public Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", super.onSaveInstanceState());
        bundle.putBoolean("live", live);
        bundle.putBoolean("hidden", hidden);
        bundle.putBoolean("screen", screenOn);
        bundle.putInt("color", color);
        bundle.putInt("index", index);
        return bundle;
    }

    @Override public void onRestoreInstanceState(Parcelable parcelable) {
    	final Bundle bundle = (Bundle) parcelable;
        super.onRestoreInstanceState(bundle.getParcelable("superstate"));
        hidden = bundle.getBoolean("hidden");
        screenOn = bundle.getBoolean("screen");
        // hidden is restored first, and GONE is applied through the superclass because the
        // overridden setVisibility ignores calls once hidden is true.
        if (hidden) super.setVisibility(View.GONE);
        setLive(bundle.getBoolean("live"));
        setColor(bundle.getInt("color"));
        setIndex(bundle.getInt("index"));
    }

}
