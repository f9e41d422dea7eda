/*
 * Shows the carrier name as text, fed by CarrierState updates from a monitor registered while
 * attached. onChanged upper-cases and trims the label. When trim is on, it also shortens the label
 * to at most four characters and blanks labels that signal no service, roaming or searching. An
 * empty result hides the view. The last state is kept so that changing trim reapplies the rules.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;

import com.taltelio.android.wp7ui.widget.WPTextView;

public final class CarrierView extends WPTextView implements
		LiveAware, IndexHolder, StatusNotifier.StatusListener<CarrierState> {

	public static final String TAG = CarrierView.class.getSimpleName();

	private int index;
	/**
	 * overridden makes onChanged ignore updates; it changes only when saved state is restored.
	 */
	private boolean overridden = false, hidden = false, live = true, trim = true;
	private CarrierState lastState;
	private CarrierNameMonitor monitor;

	public CarrierView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (attrs != null) setAttrs(attrs);
		initFonts();
	}
    public CarrierView(Context context) { this(context, null); }
    public CarrierView(Context context, AttributeSet attrs) { this(context, attrs, -1); }

	private final void setAttrs(AttributeSet attrs) {
		if (attrs != null) {
			setLive(attrs.getAttributeBooleanValue("http://schema.statusbar.example/wp7ui", "live", live));
			setIndex(attrs.getAttributeIntValue("http://schema.statusbar.example/wp7ui", "index", index));
			setTrim(attrs.getAttributeBooleanValue("http://schema.statusbar.example/wp7ui", "trim", trim));
		}
	}

	private final void initFonts() {}

	@Override public void onChanged(CarrierState info) {
		if (!overridden) {
			String newText = info.getLabel();
			if (newText != null) {
				try {
					newText = newText.toUpperCase().trim();
					// The prefix checks run in order after upper-casing, and each is guarded by a
					// length test so substring cannot run past the end. For example, "SEARCHING"
					// becomes empty and the view goes GONE, while an unmatched "ABCDEFG" is cut to
					// "ABCD".
					if (trim) {
						final int l = newText.length();
						     if (l > 6 && newText.substring(0, 7).equalsIgnoreCase("VERIZON")) newText = "VZW";
						else if (l > 2 && newText.substring(0, 3).equalsIgnoreCase("T-M")) newText = "T-MO";
						else if (l > 2 && newText.substring(0, 3).equalsIgnoreCase("(NO")) newText = "";
						else if (l > 3 && newText.substring(0, 4).equalsIgnoreCase("ROAM")) newText = "";
						else if (l > 5 && newText.substring(0, 6).equalsIgnoreCase("SEARCH")) newText = "";
						if (newText.length() > 4) newText = newText.substring(0, 4);
					}
				} catch (Throwable t) { Log.e(TAG, "A carrier label was not properly parsed.", t); }
				setText(newText);
				setVisibility("".equals(newText) ? GONE : VISIBLE);
				lastState = info;
			}
		}
	}

	/**
	 * Reapplies the rules to the last label at once; before any update has arrived it only stores
	 * the flag.
	 */
	public final void setTrim(boolean trim) {
		this.trim = trim;
		if (lastState != null) onChanged(lastState);
	}

	@Override public void setVisibility(int visibility) {
		if (! hidden) super.setVisibility(visibility);
	}

	public void setVisibility2(int visibility) {
		hidden = (visibility != VISIBLE);
		// Clearing the text means a later setVisibility2(VISIBLE) shows an empty label until the
		// next update arrives.
		if (hidden) setText("");
		super.setVisibility(visibility);
	}

	/**
	 * The monitor is enabled according to live before this view is added as a listener.
	 */
	@Override protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		monitor = CarrierNameMonitor.getInstance(getContext());
		monitor.setEnabled(live);
		monitor.addListener(this);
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

	@Override public Parcelable onSaveInstanceState() {
        final Bundle bundle = new Bundle();
        bundle.putParcelable("superstate", super.onSaveInstanceState());
        bundle.putBoolean("live", live);
        bundle.putBoolean("hide", hidden);
        bundle.putBoolean("override", overridden);
        bundle.putInt("index", index);
        return bundle;
    }

    @Override public void onRestoreInstanceState(Parcelable parcelable) {
    	final Bundle bundle = (Bundle) parcelable;
        super.onRestoreInstanceState(bundle.getParcelable("superstate"));
        hidden = bundle.getBoolean("hide");
        overridden = bundle.getBoolean("override");
        // hidden is restored first, and GONE is applied through the superclass since the override
        // ignores calls while hidden.
        if (hidden) super.setVisibility(GONE);
        setLive(bundle.getBoolean("live"));
        setIndex(bundle.getInt("index"));
    }

}
