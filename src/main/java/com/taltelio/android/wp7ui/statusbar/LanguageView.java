package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

import com.taltelio.android.wp7ui.Theme;
import com.taltelio.android.wp7ui.widget.WPTextView;

import java.util.Locale;

/*************************************************
 * LanguageView
 * ------------------------
 * This class displays the current language of the phone,
 * or a GPS indicator while GPS is enabled.
 * Supports both live and non-live mode.
 ************************************************/
@SuppressWarnings("unused")
public final class LanguageView extends WPTextView implements StatusBarView.OnBackgroundColorListener, ColorTarget, LiveAware, IndexHolder, StatusNotifier.StatusListener<LanguageState> {

	// Logging tag.
	public static final String TAG = LanguageView.class.getSimpleName();
	
	// Paint for drawing.
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); // Pre-allocated because we don't want to waste gc.
	
	// Resources, used for density calculations.
	private Resources resources;
	private DisplayMetrics displayMetrics;
	
	// Color and index.
	private int index;
	private int color = Color.WHITE;
	private int indicatorColor = Color.BLACK;
	
	// It's either Live or Not.
	private boolean live = true;
	
	// Hidden, in the case that the language is not accessible at all.
	private boolean hidden = false;
	
	// Used to cache the layout.
	private boolean gpsEnabled = false;
	private float radius, padding;
	private float viewWidth, viewHeight;
	private Path path;
	
	// Used to remember the language.
	private String language;
	
	// The language and location monitors.
	private LanguageMonitor languageMonitor;
	private LocationMonitor locationMonitor;
	
	/**
	 * GPS listener. It relayouts and redraws only when the enabled flag actually flips, so
	 * repeated reports of the same state cost nothing.
	 */
	private final StatusNotifier.StatusListener<LocationState> locationListener = new StatusNotifier.StatusListener<LocationState>() {
		
		@Override
		public void onChanged(LocationState newState) {
		
			if (gpsEnabled != newState.isEnabled()) { // was a state change.
				
				gpsEnabled = newState.isEnabled();
				
				updateLayout();
				postInvalidate();
			
			}	
		
		}
	
	};
	
	/**
	 * Constructor required for Inflation from XML.
	 */
    public LanguageView(final Context context) {
    	this(context, null);
    }
    
    public LanguageView(final Context context, final AttributeSet attrs) {
    	this(context, attrs, 0);
    }
	
    /**
     * Fonts and the initial locale text are set before the XML attributes, so setColor and setLive
     * run on an initialised view.
     */
    public LanguageView(final Context context, final AttributeSet attrs, final int defStyle) {
    	
    	super(context, attrs, defStyle);

    	// Initialize fonts.
    	initFonts();
    	
    	// Initialize attributes.
    	if (attrs != null) {
    		
    		setAttrs(attrs);
    	
    	}
    	
    }
    
    private void setAttrs(final AttributeSet attrs) {
		
    	if (attrs != null) {
    	
    		// Attributes missing from XML keep the current field values: live true, white, index
    		// 0.
    		setLive(attrs.getAttributeBooleanValue("http://schemas.statusbar.example/wp7ui", "live", live));
    		setColor(attrs.getAttributeIntValue("http://schemas.statusbar.example/wp7ui", "color", color));
    		setIndex(attrs.getAttributeIntValue("http://schemas.statusbar.example/wp7ui", "index", index));
    	
    	}
		
	}
    
	/**
	 * Does the pre-initialization of the fonts, colors, etc.
	 */
	private final void initFonts() {
		
		setFont(-1349);
		
		this.setText(Locale.getDefault().getLanguage().toUpperCase());
		
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);
		
	}
	
	/**
	 * Overrides the visibility because this is hideable.
	 */
    @Override
    public void setVisibility(final int visibility) {
    	
    	// While hidden is set, outside callers cannot bring the view back. Only setVisibility2
    	// changes the flag.
    	if (!hidden) { // only allow change of visibility state if not hidden
    		
    		super.setVisibility(visibility);
    	
    	}
    	
    }
    
    /**
     * Sets the visibility and whether this view stays hidden.
     * Hiding also clears the text.
     */
    public void setVisibility2(final int visibility) {

    	// This assigns inside the condition. Any value other than 0 (VISIBLE) sets hidden and
    	// clears the text, and VISIBLE clears hidden.
    	if (this.hidden = visibility != 0) {
    		
    		setText("");
    		
    	}
    	
    	super.setVisibility(visibility);
    	
    }
    
	/**
	 * Shows the new language, or hides this view when there is none.
	 */
	@Override
	public void onChanged(final LanguageState newState) {
		
		// The language is stored before the check. A null or empty value hides the view with GONE,
		// and a real one shows it again; neither path sets hidden.
		if ((language = newState.getLanguage()) == null || language.equals("")) {
			
			setVisibility(View.GONE);
			
		}
		else {

			setVisibility(View.VISIBLE);
			setText(language);
			
		}
		

	}
	
	/**
	 * Changes background color to match the background automatically (for GPS).
	 */
	@Override
	public void onBackgroundColorChanged(final int color) {
		
		this.indicatorColor = color;
		
		// A transparent background, or one equal to the symbol colour, would hide the indicator
		// dot, so it falls back to black.
		if (this.indicatorColor == Color.TRANSPARENT || this.indicatorColor == this.color) {
			
			this.indicatorColor = Color.BLACK;
			
		}
		
		// Invalidate layout.
		updateLayout();
		postInvalidate();
		
	}
	
	/**
	 * Sets up whenever this View is attached to the hierarchy.
	 * Sets up background color listener.
	 */
	@Override
	protected void onAttachedToWindow() {
		
		super.onAttachedToWindow();
	
		// Cache whether GPS is enabled.
		final LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
		// Seeded from LocationManager so the first draw is correct before any monitor callback
		// arrives.
		gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		// Both monitors get the application context. The listeners added below are removed in
		// onDetachedFromWindow.
		locationMonitor = LocationMonitor.getInstance(getContext().getApplicationContext());
		languageMonitor = LanguageMonitor.getInstance(getContext().getApplicationContext());

		// The GPS monitor always refreshes on change. The language monitor follows the live flag.
		locationMonitor.setRefreshOnChange(true);
		languageMonitor.setRefreshOnChange(live);
		locationMonitor.addListener(locationListener);
		languageMonitor.addListener(this);

		// Set parent listener.
		final ViewParent parent = getParent();
		
		// Only a StatusBarView parent reports background colour changes.
		if (parent != null && parent instanceof StatusBarView) {
			
			((StatusBarView) parent).addBackgroundColorListener(this);
			
		}
		
		invalidate();
		
	}
	
	@Override
	protected void onDetachedFromWindow() {

		super.onDetachedFromWindow();

		if (languageMonitor != null) {
			languageMonitor.removeListener(this);
		}
		languageMonitor = null;

		if (locationMonitor != null) {
			locationMonitor.removeListener(locationListener);
		}
		locationMonitor = null;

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
    	
    	// Before attachment there is no monitor yet; onAttachedToWindow applies live then.
    	if (languageMonitor != null) {
    		
    		languageMonitor.setRefreshOnChange(live);
    	
    	}
    	
    }
	
    @Override
    public void onDraw(final Canvas canvas) {
    	
    	// Only draw if we are visible.
    	if (getVisibility() == View.VISIBLE) {
    		
    		if (gpsEnabled) {

    			// If the view is not laid out yet (size or radius at most 1 px, or no path),
    			// compute the layout and redraw next frame instead of drawing a degenerate shape.
    			if (viewWidth <= 1 || viewHeight <= 1 || path == null || radius <= 1) {
    				
    				updateLayout();
    				postInvalidate();
    				
    				return;
    				
    			}
    			
    			// The text stays laid out but is made invisible, so only the diamond and dot show.
    			setTextColor(Color.TRANSPARENT);

    			// Draw the base symbol.
    			paint.setColor(color);
    			canvas.drawPath(path, paint);

    			// Now draw the indicator.
    			if (indicatorColor == Color.TRANSPARENT || indicatorColor == color) {

    				// Unlike onBackgroundColorChanged, this fallback depends on the theme.
    				indicatorColor = Theme.isLightTheme() ? Color.BLACK : Color.WHITE;

    			}

    			paint.setColor(indicatorColor);
    			// Example: a 40x20 px view with padding 4 gives radius 6 and a dot centred at (8,
    			// 10) with radius 2.4. That is the centre of the shifted diamond.
    			canvas.drawCircle(radius + (padding / 2f), radius + (padding), radius / 2.5f, paint);
    			
    		}
    		else {
    			
    			setTextColor(color);
    			
    		}
    		
    		super.onDraw(canvas);
    	
    	}
    	
    }
    
    /**
     * Recalculates the position, etc. of the GPS icon (if drawn).
     */
    private final void updateLayout() {
    	
    	// When the view is not visible the cached values stay as they were. onDraw recomputes them
    	// on demand.
    	if (getVisibility() == View.VISIBLE) {
    		
    		viewWidth = toPixels(getMeasuredWidth());
    		viewHeight = toPixels(getMeasuredHeight());
    		
    		if (gpsEnabled) {
    			
    			// Pre-cache values.
    			padding = toPixels(4f);
    			// Example: 40x20 px with padding 4 gives min(20, 10) - 4 = 6.
    			radius = Math.min(viewWidth/2f, viewHeight/2f) - padding;
    			
    			// Draw the GPS icon in the very beginning
    			path = new Path();
    			
    			path.moveTo(radius + padding/2f, padding/2f); // top

    			path.lineTo(radius*2f + padding/2f, radius + padding/2f); // right
    			path.lineTo(radius + padding/2f, radius*2f + padding/2f); // bottom
    			path.lineTo(padding/2f, radius + padding/2f); // left
    			path.lineTo(radius + padding/2f, padding/2f); // top

    			// The half-padding downward shift puts the diamond centre at y = radius + padding,
    			// where onDraw places the dot. With radius 6 and padding 4 the points become
    			// (8,4), (14,10), (8,16), (2,10).
    			path.offset(0f, padding/2f);
    			
    			final ViewParent parent = getParent();
    		
    			if (parent != null && parent instanceof StatusBarView) {
    				
    				// Takes the parent background. onDraw swaps it out again if it matches the
    				// symbol colour or is transparent.
    				indicatorColor = ((StatusBarView) parent).getBackgroundColor();
    			
    			}

    			// Second, set transparency.
    			setTextColor(Color.TRANSPARENT);
    			
    		}
    		else {
    			
    			setTextColor(color);
    			
    		}
    		
    		paint.setColor(color);
    		
    	}
    	
    }

    /**
     * Converts a size in pixels using the display metrics.
     */
    private final float toPixels(float wp7Pixels) {
    	
    	// Get resources.
    	if (resources == null) {
    		
    		resources = getContext().getResources();
    	
    	}
    	
    	// Initialize the display metrics, if at all.
    	if (displayMetrics == null) {
    		
    		displayMetrics = resources.getDisplayMetrics();
    	
    	}
    	
    	// With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so the result is in
    	// raw pixels.
    	return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, wp7Pixels, displayMetrics);
    
    }
    
	@Override
	public void setColor(final int color) {
		
		this.color = color;
		
		// Invalidate layout.
		updateLayout();
		postInvalidate();
		
	}
	
	public int getColor() {
		
		return color;
		
	}
	
	@Override
	public Parcelable onSaveInstanceState() {

		final Bundle bundle = new Bundle();

		bundle.putParcelable("superstate", super.onSaveInstanceState());
		bundle.putBoolean("hidden", hidden);
		bundle.putBoolean("gps", gpsEnabled);
		bundle.putString("lang", language);
		bundle.putBoolean("live", live);
		bundle.putInt("color", color);
		bundle.putInt("index", index);
		
		return bundle;

	}

	@Override
	public void onRestoreInstanceState(final Parcelable state) {

		final Bundle bundle = (Bundle) state;

		super.onRestoreInstanceState(bundle.getParcelable("superstate"));

		hidden = bundle.getBoolean("hidden");
		gpsEnabled = bundle.getBoolean("gps");
		language = bundle.getString("lang");
		
		// super is needed here: with hidden already true, this class's setVisibility would ignore
		// the call.
		if (hidden) super.setVisibility(View.GONE);
		
		// These setters run after gpsEnabled is restored, so setColor's relayout sees the restored
		// GPS flag.
		setLive(bundle.getBoolean("live"));
		setColor(bundle.getInt("color"));
		setIndex(bundle.getInt("index"));
		
	}
	
}
