package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.taltelio.android.wp7ui.statusbar.LiveAware;
import com.taltelio.android.wp7ui.statusbar.IndexHolder;
import com.taltelio.android.wp7ui.statusbar.StatusNotifier;
import com.taltelio.android.wp7ui.statusbar.TimeStatusMonitor;
import com.taltelio.android.wp7ui.statusbar.TimeState;

public final class WPDigitalClock
    extends WPTextView
    implements IndexHolder, LiveAware, StatusNotifier.StatusListener<TimeState>
{

	public static final String TAG = WPDigitalClock.class.getSimpleName();
	
	// If the clock is live.
	private boolean live = true;
	
	// The index and clock for the TimeStatusMonitor.
	private int index;
	/**
	 * Non-null only while attached; setLive passes changes on only during that time.
	 */
	private TimeStatusMonitor ticker;

    // Whether the clock was hidden through setVisibility2.
    private boolean hidden = false;

    // The layout width and margins that setVisibility2 collapsed; null while nothing is collapsed.
    private int shownWidth;
    private Rect shownMargins;
	
	public WPDigitalClock(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		// The live attribute defaults to true when absent, keeping the field's starting value.
		setAttrs(attrs);
	}

	public WPDigitalClock(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setAttrs(attrs);
	}

	public WPDigitalClock(Context context)
	{
		super(context);
	}
    
	/** Read the live attribute. */
	private void setAttrs(AttributeSet attributeSet)
    {
        // attributeSet must be non-null here, because the method is called on it without a check.
        setLive(        attributeSet.getAttributeBooleanValue("http://schema.wp7ui.example/wp7ui", "live", live));
    }
	
	@Override
    @SuppressWarnings("synthetic-access")
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		/* Get the ticker. */
		ticker = TimeStatusMonitor.getInstance(getContext());
		/* Make sure the live calls are set properly. */
		ticker.setEnabled(live);
		/* Register the listener so we can listen for updates. */
		ticker.addListener(this);
	}
	
	@Override
	protected void onDetachedFromWindow()
	{
	    super.onDetachedFromWindow();
	    
	    /* Unregister the listener. */
	    if (ticker != null) ticker.removeListener(this);
	    /* Let go of the ticker. */
	    ticker = null;
	}
	
	public void setIndex(int index) { this.index = index; }

	@Override
	public int getIndex() { return index; }

	@Override
	public void setLive(boolean live) {
	    this.live = live;
	    /* Make sure the live calls are set properly. */
	    if (ticker != null) ticker.setEnabled(this.live);
	}

	@Override
	public void setVisibility(int visibility)
	{
	    // While hidden through setVisibility2, ordinary visibility changes are ignored.
	    if (!hidden)
	    {
	        super.setVisibility(visibility);
	        invalidate();
	    }
	}
	
	public void setVisibility2(int visibility)
	{
		/* Sets the hidden property. */
		hidden = !(visibility == View.VISIBLE);
		
        if (hidden) {
            // Hiding empties the text and collapses the width and margins instead of changing
            // visibility, so the view still takes part in layout.
            setText("");
            setMinWidth(0);
            setWidth(0);
            // getLayoutParams is null before the view is added to a parent, and lp.width would
            // then throw NullPointerException.
            final android.view.ViewGroup.LayoutParams lp = getLayoutParams();
            if (shownMargins == null) {
                shownWidth = lp.width;
                shownMargins = new Rect();
                if (lp instanceof android.view.ViewGroup.MarginLayoutParams) {
                    final android.view.ViewGroup.MarginLayoutParams m = (android.view.ViewGroup.MarginLayoutParams)lp;
                    shownMargins.set(m.leftMargin, m.topMargin, m.rightMargin, m.bottomMargin);
                }
            }
            lp.width = 0;
            try {
            	if (lp instanceof android.view.ViewGroup.MarginLayoutParams)
                ((android.view.ViewGroup.MarginLayoutParams)lp).setMargins(0, 0, 0, 0);
            } catch (Throwable e) {}

            setLayoutParams(lp);
        }
        else {
            // Showing again gives back the width and margins that hiding collapsed; the text
            // returns with the next tick.
            if (shownMargins != null) {
                setMaxWidth(Integer.MAX_VALUE);
                final android.view.ViewGroup.LayoutParams lp = getLayoutParams();
                lp.width = shownWidth;
                if (lp instanceof android.view.ViewGroup.MarginLayoutParams)
                    ((android.view.ViewGroup.MarginLayoutParams)lp).setMargins(shownMargins.left, shownMargins.top, shownMargins.right, shownMargins.bottom);
                setLayoutParams(lp);
                shownMargins = null;
            }
            super.setVisibility(visibility);
        }
        invalidate();
	}
	
	@Override
	public void onChanged(TimeState value) {
	    // The format(1, false) arguments are passed as they stand.
	    setText(value.format(1, false));
	}
	
	@Override
	protected void onDraw (Canvas canvas)
	{
	    // A hidden clock still draws; its text is empty and its width is zero.
	    if (getVisibility() == VISIBLE ||
	        hidden)
	    {
	        super.onDraw(canvas);
	    }
	}
	
	@Override
	public Parcelable onSaveInstanceState()
    {
        /* Get the extended bundle. */
        Bundle bundle = new Bundle();
        /* Don't forget the super's default instance state! */
        bundle.putParcelable("superstate", super.onSaveInstanceState());
        /* Add in the clock state. */
        bundle.putBoolean("hidden", hidden);
        bundle.putBoolean("live", live);
        bundle.putInt("index", index);
        /* Return our created bundle. */
        return bundle;
    }
	
	@Override
    public void onRestoreInstanceState(Parcelable state)
    {
        /* Retreive the extended bundle. */
        Bundle bundle = (Bundle) state;
        /* Let the super set all of the default stuff. */
        super.onRestoreInstanceState(bundle.getParcelable("superstate"));
        /* Restore the clock state to what it was before. */
        hidden = bundle.getBoolean("hidden");
        // Applies GONE through super, because this class's own setVisibility ignores changes while
        // hidden is set.
        if (hidden) super.setVisibility(View.GONE);
        // Uses setLive so an attached ticker receives the restored value too.
        setLive (bundle.getBoolean("live"));
        setIndex(bundle.getInt("index"));
    }

}
