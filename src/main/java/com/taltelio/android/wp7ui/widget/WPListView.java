/*
 * Extends ListView so that a pressed row is drawn slightly scaled and, after an over-scroll, every
 * row is drawn enlarged in proportion to how far the list was pulled. onOverScrolled records the
 * pull distance and forces a redraw. drawChild then reads that distance for each child and scales
 * the canvas about the child's left edge at its vertical center.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import com.taltelio.android.wp7ui.Theme;

public class WPListView extends ListView {
	
	public static final String TAG = WPListView.class.getSimpleName();
	
	private float overScrollOffset;
	private int overScrollDrawCount;
	
	public WPListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public WPListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	private void init() {}

	@Override
    protected void onOverScrolled (
    	int scrollX, int scrollY, boolean clampedX, boolean clampedY) {

		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		
		// The offset is the pull distance modulo the view height, made positive. It stays set
		// until the next onOverScrolled call.
		overScrollOffset = Math.abs(scrollY % getHeight());
		overScrollDrawCount = 0;
		
		invalidate();
		
	}
	
	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
	    
		final int left, top;
		boolean wasInvalidated;
		
	    // A pressed child gets the pressed scale even during an over-scroll.
	    if (child.isPressed()) {

	    	canvas.save();
	    	
	    	left = child.getLeft();
	    	top = child.getTop() + child.getHeight()/2;
	    	
	    	// Translating to the pivot, scaling, and translating back scales about that point;
	    	// save and restore keep the change from reaching later children.
	    	canvas.translate(left, top);
			canvas.scale(Theme.getPressedScale(), Theme.getPressedScale());
			canvas.translate(-left, -top);
	
			wasInvalidated = super.drawChild(canvas, child, drawingTime);
			
			// Requests another redraw so the child keeps being drawn scaled on later frames.
			child.postInvalidate();
			
	    	canvas.restore();
	    	
	    } else {
	
	    	if (overScrollOffset > 0) {
	
	    		float factor = 0.4f;
	    		// For example, height 1000 and offset 250 give 1 + 0.4 * 0.25 = 1.1, which is then
	    		// capped at Theme.getMaxScale().
	    		float scale = 1 + factor * (overScrollOffset / getHeight());
	    		
	    		if (scale > Theme.getMaxScale())
	    			scale = Theme.getMaxScale();
	    		
	    		canvas.save();
	            
	            left = child.getLeft();
	            top = child.getTop() + child.getHeight()/2;
	            
	            canvas.translate(left, top);
		        canvas.scale(scale, scale);
		        canvas.translate(-left, -top);
		        
		        wasInvalidated = super.drawChild(canvas, child, drawingTime);
		     
		        child.postInvalidate();
		        
		        canvas.restore();
		        
		        overScrollDrawCount++;
		        
	    	}
	    	
	    	else {
	    	
	    		wasInvalidated = super.drawChild(canvas, child, drawingTime);
	    		
	    	}
	    	
	    }
	    
	    return wasInvalidated;
	    
	}
	
}
