package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;

import com.taltelio.android.wp7ui.widget.WPTextView;

/**
 * <p> 
 * This is the battery level percent for 
 * displaying on the status bar. Extends 
 * {@link WPTextView}.
 * 
 */
public final class BatteryPercent extends WPTextView implements LiveAware, IndexHolder, StatusNotifier.StatusListener<BatteryState> {
	
	private BatteryStateMonitor provider;
	
	public static final String TAG = 
			BatteryPercent.class
				.getSimpleName();
	
	private int index;
	
	private int batteryLevel = 100;
	
	private boolean hidden = false, live = true, charging = false;
	
	private void setAttrs(final AttributeSet attrs) {
		if (attrs == null) return;
		setLive(attrs.getAttributeBooleanValue(
				"http://schema.widgets.example/wp7ui", "live", live));
		setIndex(attrs.getAttributeIntValue(
				"http://schema.widgets.example/wp7ui", "index", index));
	}
	
	private final void initFonts() {
		// Passed as given to the WPTextView font setter.
		setFont(-4752);
	}
	
	/**
	 * Constructor taking a {@link Context} not for use 
	 * in an XML layout.
	 * 
	 * @param c
	 * The {@link Context} to create this view in.
	 */
	public BatteryPercent(Context c) {
		this(c, null);
	}
	
	/**
	 * Constructor taking a {@link Context} 
	 * and an attribute set for use in an XML layout.
	 * 
	 * @param c
	 * The {@link Context} to create this view in.
	 * 
	 * @param attrs
	 * The attribute set that holds attribute information.
	 */
	public BatteryPercent(Context c, AttributeSet attrs) {
		this(c, attrs, -1);
	}
	
	/**
	 * Constructor taking a {@link Context} 
	 * and an attribute set for use in an XML layout.
	 * 
	 * @param c
	 * The {@link Context} to create this view in.
	 * 
	 * @param attrs
	 * The attribute set that holds attribute information.
	 * 
	 * @param defStyles
	 * The default styles for this view,
	 *    -1 for using default args.
	 */
	public BatteryPercent(Context c, AttributeSet attrs, int defStyles) {
		super(c, attrs, defStyles);
		
		if (attrs != null) setAttrs(attrs);
		
		initFonts();
	}
	
	@Override
	public void setVisibility(final int visibility) {
		if (!hidden) super.setVisibility(visibility);
	}
	
	public void setVisibility2(final int visibility) {
		hidden = visibility != VISIBLE;
		if (hidden)
			setText("");
		super.setVisibility(visibility);
	}

	@Override
	public void onChanged(BatteryState state) {
		batteryLevel = state.getLevel();
		charging = state.getCharging();
		// The state's level is shown directly with a percent sign; charging is stored but not
		// displayed.
		setText(batteryLevel + "%");
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		provider = BatteryStateMonitor.getInstance(getContext());
		// getInstance is assumed to return non-null here; no null check is made, unlike in
		// AlarmView.
		provider.setEnabled(live);
		provider.addListener(this);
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
	public Parcelable onSaveInstanceState() {
		//begin boilerplate code so parent classes can save state
		Parcelable superState = super.onSaveInstanceState();
		Bundle state = new Bundle();
		state.putParcelable("superstate", superState);
		
		// batteryLevel is not saved; the text comes back from the superclass state or the next
		// monitor update.
		state.putBoolean("hidden", hidden);
		state.putBoolean("live", live);
		state.putInt("index", index);
		
		return state;
   }
	
	@Override
	public void onRestoreInstanceState(Parcelable ss) {
		//begin boilerplate code that allows parent classes to restore state
		Bundle bState = (Bundle) ss;
		super.onRestoreInstanceState(bState.getParcelable("superstate"));
		
		hidden = bState.getBoolean("hidden");
		// super.setVisibility avoids the override, which would ignore the call once hidden is set.
		if (hidden) super.setVisibility(GONE);
		setLive(bState.getBoolean("live"));
		setIndex(bState.getInt("index"));
	}
}
