package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Method;

public class ViewGroup extends android.view.ViewGroup {

    @SuppressWarnings("unused")
	public static final String TAG = ViewGroup.class.getSimpleName();
	
	/**
	 * These stay null if the lookup in the static block fails, and the detach helpers then return
	 * false.
	 */
	private static Method startDetachMethod;
	private static Method finishDetachMethod;
	
	protected int overScrollMode;
	protected int unusedM;
	protected int unusedN;
	protected int unusedO;
	protected int unusedP;
	// Some variables we reset.
	protected int scrollX;
	protected int scrollY;

	public ViewGroup(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewGroup(Context context) {
		super(context);
	}
	
	public void offsetChildrenTopAndBottom(int offset)
	{
        final int count = getChildCount();

        /* Loop through each view in the group and offset it. */
        for (int i=0; i < count; i++)
        {
            View v = getChildAt(i);
            v.offsetTopAndBottom(offset);
        }
    }
	
	/**
	 * Empty layout: children are never positioned by this class, so subclasses must lay them out.
	 */
	@Override
    @SuppressWarnings("unused")
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{}

    /**
     * Like {@link View#scrollBy}, but scroll as far as possible, clamping
     * to the overscroll bounds. The vertical overscroll distance is 30% of
     * the height (200 if that is not positive).
     * 
     * @return True if the scroll position was clamped.
     */
    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent)
    {
        // The mode comes from the field set by setOverScrollMode, not from the platform's own
        // value.
        final int overScrollMode = this.overScrollMode;
        final int computedHorizontalRange = this.computeHorizontalScrollRange();
        final int computedHorizontalExtent = this.computeHorizontalScrollExtent();
        final boolean canScrollHorizontal =
                computedHorizontalRange > computedHorizontalExtent;
        final int computedVerticalRange = this.computeVerticalScrollRange();
        final int computedVerticalExtent = this.computeVerticalScrollExtent();
        final boolean canScrollVertical =
            computedVerticalRange > computedVerticalExtent;
        final boolean overScrollHorizontal;
        final boolean overScrollVertical;
        if ((overScrollMode == OVER_SCROLL_ALWAYS ||
              (overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && canScrollHorizontal))) {
            overScrollHorizontal = true;
        } else {
            overScrollHorizontal = false;
        }
        if ((overScrollMode == OVER_SCROLL_ALWAYS ||
                (overScrollMode == OVER_SCROLL_IF_CONTENT_SCROLLS && canScrollVertical))) {
              overScrollVertical = true;
          } else {
              overScrollVertical = false;
          }
        final int height = this.getHeight();
        final float percent = .3f;
        // The maxOverScrollY argument is ignored; the vertical limit comes from height instead. A
        // height of 500 gives 150, and a height of 0 falls back to 200.
        int verticalOverScroll = (int) (height * percent);
        if (verticalOverScroll <= 0) verticalOverScroll = 200;

        int newScrollX = scrollX + deltaX;
        if (!overScrollHorizontal) {
            // With overscroll off for an axis, that axis is clamped to 0..scrollRange.
            maxOverScrollX = 0;
        }

        int newScrollY = scrollY + deltaY;
        if (!overScrollVertical) {
            verticalOverScroll = 0;
        }

        // Clamp values if at the limits and record
        final int left = -maxOverScrollX;
        final int right = maxOverScrollX + scrollRangeX;
        final int top = -verticalOverScroll;
        final int bottom = verticalOverScroll + scrollRangeY;

        boolean clampedX = false;
        if (newScrollX > right) {
            newScrollX = right;
            clampedX = true;
        } else if (newScrollX < left) {
            newScrollX = left;
            clampedX = true;
        }

        boolean clampedY = false;
        if (newScrollY > bottom) {
            newScrollY = bottom;
            clampedY = true;
        } else if (newScrollY < top) {
            newScrollY = top;
            clampedY = true;
        }

        // Always called, clamped or not, so the scroll is applied on every call.
        onOverScrolled(newScrollX, newScrollY, clampedX, clampedY);

        return clampedX || clampedY;
    }

    /**
     * Like onScrollChanged, but called when the view is overscrolling.
     * 
     * @param scrollX Current horizontal scroll origin.
     * @param scrollY Current vertical scroll origin.
     * @param clampedX True if the horizontal scroll position was adjusted to an overscroll bound.
     * @param clampedY True if the vertical scroll position was adjusted to an overscroll bound.
     */
    @Override
    protected void onOverScrolled(int scrollX, int scrollY,
            boolean clampedX, boolean clampedY) {
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        
        // Calls super.scrollTo directly, so overrides of scrollTo in subclasses are bypassed.
        super.scrollTo(scrollX, scrollY);
        awakenScrollBars();
    }
    
    @Override
    public int getOverScrollMode() {
        return overScrollMode;
    }

    @Override
    public void setOverScrollMode(int mode) throws IllegalArgumentException {
        // Rejects any value outside the three platform modes, so the overScrollBy checks only ever
        // see a known mode.
        if (mode != OVER_SCROLL_ALWAYS &&
                mode != OVER_SCROLL_IF_CONTENT_SCROLLS &&
                mode != OVER_SCROLL_NEVER) {
            throw new IllegalArgumentException("Invalid overscroll mode: " + mode);
        }
        this.overScrollMode = mode;
    }

    /**
     * Start detaching the View via reflection.
     * @param view The view to detach.
     * @return True if the method was invoked successfully.
     */
    public static final boolean startTemporaryDetach(View view) {
        // True only when the reflective call ran without throwing.
        boolean invoked = false;
        if (startDetachMethod != null) {
            try {
                // Any exception from the call, including one thrown inside the method, is
                // swallowed and reported as false.
                startDetachMethod.invoke(view);
                invoked = true;
            } catch (Exception e) {}
        }
        return invoked;
    }

    /**
     * Finish detaching the View via reflection.
     * @param view The view to detach.
     * @return True if the method was invoked successfully.
     */
    public static final boolean finishTemporaryDetach(View view) {
        boolean invoked = false;
        if (finishDetachMethod != null) {
            try {
                finishDetachMethod.invoke(view);
                invoked = true;
            } catch (Exception e) {}
        }
        return invoked;
    }

    static {
        try {
            // If either method is missing, both calls return false, since the second lookup only
            // runs when the first succeeds.
            startDetachMethod = View.class.getMethod("dispatchStartTemporaryDetach");
            finishDetachMethod = View.class.getMethod("dispatchFinishTemporaryDetach");
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "Could not retreive dispatch detach methods.", e);
        }
    }

}
