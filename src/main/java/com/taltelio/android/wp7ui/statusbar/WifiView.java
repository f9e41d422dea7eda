/*
 * Listens to the shared WifiStatusMonitor while attached to a window and repaints from each
 * WifiState. onChanged copies the state, sets visibility and calls updateLayout, which builds the
 * bounds and paint colors that onDraw then reads. onSizeChanged, setBars, setColor and
 * setVisibility2 rebuild the same geometry. In an active supplicant state, onDraw reposts a
 * runnable every 500 ms that advances animFrame to step a highlighted bar. Live, color and index
 * come from layout attributes or setters, and they survive instance-state saves together with the
 * screen and hidden flags.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

/**
 * Status-bar Wi-Fi icon: draws either concentric bars that fill with the signal level, or a
 * four-arc shape while the phone serves as a Wi-Fi hotspot.
 */
public final class WifiView extends View implements ColorTarget, LiveAware, IndexHolder, ScreenAware, StatusNotifier.StatusListener<WifiState> {

	public static final String TAG = WifiView.class.getSimpleName();
	
	private int color = Color.WHITE;
	
	/**
	 * One oval per bar, index 0 the largest; rebuilt in updateLayout.
	 */
	private RectF[] barBounds;
	
	private float width;
	private float height;
	private float strokeWidth;
	private float radius;
	
	private Paint[] barPaints;
	/**
	 * barCount / 3 in updateLayout is integer division, so 3 to 5 bars share one stroke width and
	 * 6 bars halve it.
	 */
	private int barCount = 3;
	/**
	 * Percent; activeBars = level * barCount / 100 in integer math, so 70 on 3 bars lights 2.
	 */
	private int level = 100;
	private int activeBars;
	
	/**
	 * Cycles 1 to barCount and then 0; frame k lights bar barCount - k, so with 3 bars frames 1,
	 * 2, 3 light bars 2, 1, 0, innermost first, and frame 0 lights none.
	 */
	private int animFrame = 0;
	
	private DisplayMetrics displayMetrics;
	private Resources resources;
	private WifiStatusMonitor wifiMonitor;
	
	private boolean arcMode = false;
	private boolean screenOn = true;
	private boolean live = true;
	private boolean hidden = false;
	private boolean enabled = false;
	/**
	 * Active value at the previous bar draw; its changes trigger pullChildIn and dropChild on a
	 * StatusBarView parent.
	 */
	private boolean wasActive = false;
	private boolean redrawPending = false;
	private int index;
	
	private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private RectF[] arcBounds;
	private float[] arcStartAngles;
	private int inactiveColor;
	private RectF bounds;
	private int supplicantState;
	
	private final Runnable animator = new Runnable() {
		@Override public final void run() {
			if (++animFrame > barCount) animFrame = 0;
			invalidate();
		}
	};
	
	public WifiView(Context context) {
		this(context, null);
	}
	
	public WifiView(Context context, AttributeSet attrs) {
		this(context, attrs, 0 /* No default style attribute. */);
	}
	
	public WifiView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Paints come first because setAttrs reaches updateLayout through setBars and setColor.
		initPaints();
		// Without attributes the default bar count still needs its paints.
		if (null != attrs) setAttrs(attrs);
		else setBars(barCount);
	}
	
	private final void initPaints() {
		arcPaints = new Paint[4];
		for (int i=0;i<arcPaints.length;i++) {
			arcPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
			arcPaints[i].setStyle(Paint.Style.STROKE);
			arcPaints[i].setAntiAlias(true);
		}
		fillPaint.setStyle(Paint.Style.FILL);
		centerPaint.setAntiAlias(true);
		centerPaint.setStyle(Paint.Style.FILL);
	}
	
	private final void setAttrs(AttributeSet attrs) {
		if (null != attrs) {
			// Missing attributes keep the current field values as defaults.
			setLive(attrs.getAttributeBooleanValue("http://schema.statusbar.example/wp7ui", "live", live));
			setBars(attrs.getAttributeIntValue("http://schema.statusbar.example/wp7ui", "bars", barCount));
			setColor(attrs.getAttributeIntValue("http://schema.statusbar.example/wp7ui", "color", color));
			setIndex(attrs.getAttributeIntValue("http://schema.statusbar.example/wp7ui", "index", index));
		}
	}
	
	/**
	 * While hidden through setVisibility2, outside visibility changes, including the one from
	 * onChanged, are ignored.
	 */
	@Override
	public void setVisibility(final int visibility) {
		if (!hidden) super.setVisibility(visibility);
	}
	
	/**
	 * Sets hidden together with the visibility; only VISIBLE clears it, so onChanged can show or
	 * hide the view again.
	 */
	public void setVisibility2(final int visibility) {
		hidden = visibility != View.VISIBLE;
		super.setVisibility(visibility);
		// A state that arrived while hidden built no geometry.
		updateLayout();
	}

	@Override
	public void onChanged(final WifiState state) {
		this.level = state.getLevel();
		this.enabled = state.isEnabled();
		this.supplicantState = state.getSupplicantState();
		this.arcMode = state.isWifiApEnabled();
		
		// Supplicant states 1 (associating) and 10 (scanning) count as "active" and start the bar
		// animation; every other state draws the static level.
		final boolean active = (this.supplicantState == 1)
				|| (this.supplicantState == 10);

		// Visibility is set before updateLayout because updateLayout does nothing unless the view
		// is VISIBLE; while hidden, this call has no effect.
		setVisibility(enabled ? View.VISIBLE : View.GONE);
		
		if (active) redrawPending = true;
		
		updateLayout();
		postInvalidate();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
	    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
	    int heightMode = MeasureSpec.getMode(heightMeasureSpec);
	    int heightSize = MeasureSpec.getSize(heightMeasureSpec);

	    // Spec sizes are used whatever the mode, and a zero side leaves both as given. Example: 60
	    // by 40 becomes 40 by 40.
	    int width = widthSize;
	    int height = heightSize;
	    int proportionWidth = 21;
	    int proportionHeight = 21;

	    // Shrink the larger side to the 21:21 proportion of the smaller one.
	    if (height != 0 && width != 0 && height + width != 0
	            && height != width) {
	        if (height > width) {
	            height = Math.round(width * proportionWidth / proportionHeight);
	        } else {
	            width = Math.round(height * proportionWidth / proportionHeight);
	        }
	    }
	    setMeasuredDimension(width, height);
	}
	
	@Override
	public void onDraw(final Canvas canvas) {
		if (getVisibility() == View.VISIBLE) {
			final boolean active = (this.supplicantState == 1)
					|| (this.supplicantState == 10);
			
			if (enabled || arcMode) {
				// A switch into an active state restarts the animation at frame 0 and asks a
				// StatusBarView parent to pull this view in; the reverse switch drops it.
				if (!wasActive && active) {
					animFrame = 0;
					final ViewParent parent = getParent();
					if (null != parent) {
						if (parent instanceof StatusBarView) ((StatusBarView) parent).pullChildIn(this);
					}
				} else if (!active && wasActive) {
					final ViewParent parent = getParent();
					if (null != parent) {
						if (parent instanceof StatusBarView) ((StatusBarView) parent).dropChild(this);
					}
				}
				if (arcMode) {
					canvas.drawRect(bounds, fillPaint);
					for (int i=0;i<arcPaints.length;i++) {
						canvas.drawArc(arcBounds[i], arcStartAngles[i], -90, false, arcPaints[i]);
					}
				} else {
					for (int i=0;i<barPaints.length;i++) {
						// While active, only the bar matching animFrame takes the full color;
						// otherwise the inner activeBars bars do.
						if (active) barPaints[i].setColor((barCount - i) == animFrame ? this.color : inactiveColor);
						else barPaints[i].setColor((barCount - i) <= activeBars ? this.color : inactiveColor);
						// Each oval is drawn whole, and only the part inside the view's bounds
						// shows.
						canvas.drawArc(barBounds[i], 270.0f, 360.0f, false, barPaints[i]);
					}
					canvas.drawCircle(width - radius, height - radius, radius, centerPaint);
					// Any pending frame is dropped before one is reposted, so a single chain of
					// frames runs, every 500 ms while the screen is on and the state active.
					removeCallbacks(animator);
					if (screenOn & active) postDelayed(animator, 500);
					wasActive = active;
					redrawPending = false;
				}
			}
		}
	}
	
	@Override
	public void setScreen(final boolean screen) {
		// Turning the screen off stops the animation; turning it on resumes it only in an active
		// supplicant state.
		if (screenOn != screen) {
			screenOn = screen;
			removeCallbacks(animator);
			final boolean active = (supplicantState == 1)
					|| (supplicantState == 10);
			if (screenOn && active) postDelayed(animator, 500);
		}
	}
	
	private Paint[] arcPaints;
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateLayout();
	}
	
	private final void updateLayout() {
		if (getVisibility() == View.VISIBLE) {
			final boolean active = (supplicantState == 1)
					|| (supplicantState == 10);
			
			// The full measured width and height. COMPLEX_UNIT_PX returns the value unchanged, so
			// nothing is scaled here.
			width = toPixels(getMeasuredWidth());
			height = toPixels(getMeasuredHeight());
			
			// Example: a 42-pixel width with 3 bars gives (84 / 21) / 1 = 4 px, and radius 4.8.
			strokeWidth = ((width * 2) / toPixels(21.0f)) / (barCount / 3);
			radius = strokeWidth * 1.2f;
			
			activeBars = enabled ? (level * barCount / 100) : 0;
			// Same color at alpha 102 of 255, that is 40% opacity, for unlit parts.
			inactiveColor = Color.argb(102, Color.red(color), Color.green(color), Color.blue(color));
			
			if (arcMode) {
				fillPaint.setColor(color);
				// A centered vertical stem two strokes wide, from a third of the height to the
				// bottom.
				bounds = new RectF(width / 2 - strokeWidth, height / 3, width / 2 + strokeWidth, height);
				arcBounds = new RectF[arcPaints.length];
				arcStartAngles = new float[arcPaints.length];
				
				for (int i=0;i<arcPaints.length;i++) {
					arcPaints[i].setColor(color);
					arcPaints[i].setStrokeWidth(strokeWidth);
					arcStartAngles[i] = 0.0f;
					arcBounds[i] = new RectF(0.0f, 0.0f, 0.0f, 0.0f);
					// Angles run clockwise from 3 o'clock and each arc sweeps -90 degrees: arcs 0
					// and 1 go from 225 to 135 on the left, arcs 2 and 3 from 45 to -45 on the
					// right; 0 and 3 fill the view inset by one stroke, 1 and 2 its middle half.
					switch (i) {
					case 0:
					case 1:
						arcStartAngles[i] = 225.0f;
						switch (i) {
						case 0:
							arcBounds[i] = new RectF(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth);
						break;
						case 1:
							arcBounds[i] = new RectF((width / 4), (height / 4), (width * 3 / 4), (height * 3 / 4));
						break;
						}
					break;
					case 2:
					case 3:
						arcStartAngles[i] = 45.0f;
						switch (i) {
						case 3:
							arcBounds[i] = new RectF(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth);
						break;
						case 2:
							arcBounds[i] = new RectF((width / 4), (height / 4), (width * 3 / 4), (height * 3 / 4));
						break;
						}
					break;
					}
				}
			} else {
				barBounds = new RectF[barPaints.length];
				for (int i=0;i<barPaints.length;i++) {
					barPaints[i].setStrokeWidth(strokeWidth);
					barPaints[i].setColor((barCount - i) <= activeBars ? color : inactiveColor);
					// Each bar starts two strokes further in, and each oval reaches to twice the
					// view's size, so its centre lies just past the bottom-right corner. Example
					// with stroke 4: offsets 5, 13, 21.
					final float offset = 1.0f + strokeWidth + ((strokeWidth * 2) * i);
					barBounds[i] = new RectF(offset, offset, width * 2, height * 2);
				}
				centerPaint.setColor(activeBars > 0 ? color : inactiveColor);
			}
		}
	}
	
	private float toPixels(final float px) {
		if (null == resources) resources = getContext().getResources();
		if (null == displayMetrics) displayMetrics = resources.getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, px, displayMetrics);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Applies the live flag to the shared monitor before listening.
		wifiMonitor = WifiStatusMonitor.getInstance(getContext());
		wifiMonitor.setEnabled(live);
		wifiMonitor.addListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// removeListenerEntry is called directly, so no removeListener override runs here.
		if (null != wifiMonitor) wifiMonitor.removeListenerEntry(this);
		wifiMonitor = null;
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
		if (null != wifiMonitor) wifiMonitor.setEnabled(live);
	}

	public int getBars() {
		return barCount;
	}
	
	public synchronized void setBars(final int count) {
		this.barCount = count;
		// New paints carry no color until updateLayout runs while the view is visible.
		barPaints = new Paint[count];
		for (int i=0;i<count;i++) {
			barPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
			barPaints[i].setAntiAlias(true);
			barPaints[i].setStyle(Paint.Style.STROKE);
		}
		updateLayout();
		invalidate();
	}
	
	@Override
	public void setColor(final int color) {
		this.color = color;
		updateLayout();
		invalidate();
	}

	public int getColor() {
		return color;
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		// The bar count is not saved; it comes back from layout attributes.
		bundle.putParcelable("superstate", super.onSaveInstanceState());
		bundle.putBoolean("live", this.live);
		bundle.putBoolean("hidden", this.hidden);
		bundle.putBoolean("screen", screenOn);
		bundle.putInt("color", this.color);
		bundle.putInt("index", this.index);
		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		final Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable("superstate"));
		this.hidden = bundle.getBoolean("hidden");
		this.screenOn = bundle.getBoolean("screen");
		// super.setVisibility is used because the override ignores calls while hidden.
		if (this.hidden) super.setVisibility(View.GONE);
		// Restored through the setters so the monitor and the geometry pick up the values.
		setLive(bundle.getBoolean("live"));
		setColor(bundle.getInt("color"));
		setIndex(bundle.getInt("index"));
	}
}
