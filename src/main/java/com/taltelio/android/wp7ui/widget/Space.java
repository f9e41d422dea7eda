package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Redefinition of the <code>android.widget.Space</code> class: an invisible
 * view that only takes up room in a layout.
 */

public final class Space
extends View
{

	/**
	 * Drawing is skipped entirely, so this view never paints anything even if made visible.
	 */
	@Override
	public void draw(Canvas canvas) {}

	public Space(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// A space starts invisible unless the layout already asked for INVISIBLE or GONE, which
		// are kept as given.
		if (getVisibility() == VISIBLE) setVisibility(INVISIBLE);
	}

	public Space(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	/**
	 * Turns a measure spec into a size. For example, a suggested 40 with AT_MOST 25 gives 25,
	 * EXACTLY 25 gives 25, and UNSPECIFIED gives 40.
	 */
	private static int measureDimension(int suggestedDimension, int measureSpec) {
	    int result = suggestedDimension;
		
		int specMode = MeasureSpec.getMode(measureSpec);
	    int specSize = MeasureSpec.getSize(measureSpec);
	    
	    switch (specMode) {
		    case MeasureSpec.AT_MOST:
		        // This space can be at most as large as parent allows.
		    	// Calculate and return the smallest dimension of either the parent or the size.
			    result = Math.min(suggestedDimension, specSize);
		        break;
		    case MeasureSpec.EXACTLY:
		        // This space was set to a specific size, set it to that size.
		        result = specSize;
		        break;
		    case MeasureSpec.UNSPECIFIED:
		    default:
		        // Keep the suggested dimension.
		    	break;
	    }
	    
	    return result;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Determine the width.
		int width  = measureDimension(getSuggestedMinimumWidth(), widthMeasureSpec);
		// Determine the height.
		int height = measureDimension(getSuggestedMinimumHeight(), heightMeasureSpec);
		
		// Required by the measure contract; onMeasure must record a size before returning.
		setMeasuredDimension(width, height);
	}

}
