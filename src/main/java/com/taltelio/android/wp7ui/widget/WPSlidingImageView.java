package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Scroller;

import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 
 * @description Custom View class for scrolling images, as seen in Windows Phone's
 * tile view. 
 *
 */
public class WPSlidingImageView extends View implements Runnable {
	
	/**
	 * @description Interface called which notifies image slide start/finish.
	 */
	public interface SlideListener {
		
		/**
		 * Called when slide transition started.
		 */
		public void onSlideStarted();
		
		/**
		 * Called when slide transition completed.
		 */
		public void onSlideFinished();
		
	}
	
	/**
	 * @description ImageAdapater interface which provides the view with a Bitmap, making
	 * no assumptions about its location or women's athletic accessories.
	 *
	 */
	public interface ImageAdapter {
		
		/**
		 * 
		 * @return Bitmap object to be returned to the view at the requested position.
		 */
		public Bitmap getBitmap(int position);
		
		/**
		 * 
		 * @return The total count of Bitmaps to be rendered.
		 */
		public int getCount();
	}
	
	/**
	 * Provides a way to easily handle savedInstance of this/extending classes.
	 */
	public static final class SavedSlidingState extends BaseSavedState {
		
		int savedIndex;
		int savedDuration;
		
		private SavedSlidingState(Parcel parcel) {
			super(parcel);
			// Restore the current index so when Activity re-inflates,
			// View shows the same image.
			savedIndex = parcel.readInt();
			savedDuration = parcel.readInt();
		}
		@Override
		public void writeToParcel(Parcel parcel, int flags) {
			super.writeToParcel(parcel, flags);
			parcel.writeInt(savedIndex);
			parcel.writeInt(savedDuration);
		}
		public static final Creator<SavedSlidingState> CREATOR = new Creator<SavedSlidingState>() {
			public SavedSlidingState createFromParcel(Parcel in) {
				return new SavedSlidingState(in);
			}
			public SavedSlidingState[] newArray(int size) {
				return new SavedSlidingState[size];
			}
		};
		
	}

	private static final String logTag = WPSlidingImageView.class.getSimpleName();
	
	// Duration between image transition.
	private int imageInterval = 10000; // 10 seconds
	// Duration for animation.
	private int animationDuration = 600; // 0.6 seconds
	
	private int direction;
	private int index = 0; // Hold the current position index
	private int currentX = 0; // Current bitmap's x offset.
	private int currentY = 0; // Current bitmap's y offset.
	private int nextX = 0; // Next bitmap's x offset.
	private int nextY = 0; // Next bitmap's y offset.
	private boolean endless = true;
	private boolean animating = false;

	private Bitmap currentBitmap;
	private Bitmap nextBitmap;
	
	private int viewWidth; // Cached width of this view.
	private int viewHeight; // Cached height of this view.
	
	private final Random random = new Random();
	private final Paint paint = new Paint(); // Reusable for onDraw method.
	
	private ScheduledExecutorService scheduler; // Used internally for setting the view's duration.
	private final Handler handler = new Handler();
	// Each timer tick hands run() to the UI thread, which owns the scroller and the slide state.
	private final Runnable tick = new Runnable() {
		public void run() {
			handler.post(WPSlidingImageView.this);
		}
	};
    private ImageAdapter adapter;
    private SlideListener listener;
	

    private Scroller scroller;
    private boolean locked = false;
    
	public WPSlidingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttrs(attrs);
		initView();
	}
	
	/**
	 * Initialize attributes with custom AttributeSet.
	 * @param Attributes to initialize.
	 */
	private void setAttrs(AttributeSet attrs) {
		// An attribute that is absent gives -1, which the setter rejects, so the default value is
		// kept. The setter still restarts the scheduler only when the value is accepted.
		setImageInterval(attrs.getAttributeIntValue("http://schema.taltelio.com/wp7ui", "imageInterval", -1));
		setEndless(attrs.getAttributeBooleanValue("http://schema.taltelio.com/wp7ui", "endless", true));
		setAnimationDuration(attrs.getAttributeIntValue("http://schema.taltelio.com/wp7ui", "animationDuration", -1));
		return;
	}
	
	/**
	 * Initialize view to start up the scheduler.
	 */
    private void initView() {
    	paint.setAntiAlias(true);
    	paint.setFilterBitmap(true);
    	scroller = new Scroller(getContext());
    	setFocusable(true);
    	setFocusableInTouchMode(true);
    	restartScheduler();
    	return;
    }
    
    @Override
    protected void onDetachedFromWindow() {
    	super.onDetachedFromWindow();
    	lock();
    }
    
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
    	super.onWindowVisibilityChanged(visibility);
    	// Start up the timer again if the view is visible.
    	if ( visibility == View.VISIBLE ) {
    		unlock();
    	}
    }
	
	/**
	 * Scheduler re-initialization due to view settings
	 * changed by public methods.
	 */
    private void restartScheduler() {
    	if ( scheduler != null ) {
    		// shutdownNow stops the old timer so that two schedulers never run this view at the
    		// same time.
    		scheduler.shutdownNow();
    	}
    	scheduler = Executors.newSingleThreadScheduledExecutor();
    	// The first tick waits one full cycle, so with the defaults the first slide starts 10600
    	// ms after start-up (10000 interval + 600 animation). Each cycle covers both the pause and
    	// the animation.
    	scheduler.scheduleAtFixedRate(tick, imageInterval + animationDuration,
    			imageInterval + animationDuration, TimeUnit.MILLISECONDS);
    	return;
    }

    
	/**
	 * Run method executed after the time interval set for this View.
	 */
	@Override
	public void run() {
		// Stop if view is locked (view is not on-screen).
		if ( locked ) {
			if ( scheduler != null ) {
				scheduler.shutdownNow();
    			// The timer only starts again when unlock or one of the interval/duration setters
    			// calls restartScheduler.
    			scheduler = null;
			}
		} else {
			// If next index is below the adapter's size.
			if ( index + 1 < adapter.getCount() ) {
				// The timer posts this to the UI thread, so the slide state is only touched there.
				startSlide(-1);
			} else {
				// End of image set. Only continue if endless.
				if ( endless ) {
					startSlide(-1);
				} else {
					// Not endless, so no need for the run method anymore.
					if ( !endless ) {
						lock();
					}
				}
			}
		}
		return;
	}
	
	/**
	 * Called on every frame. 
	 */
	@Override
	public void computeScroll() {
		super.computeScroll();
        if ( scroller.computeScrollOffset() && animating) {
            // The slide ends only once the scroller reaches its final position. The offsets are
            // reset in finishSlide instead of being set to the final frame.
            if ( scroller.getCurrX() == scroller.getFinalX() && scroller.getCurrY() == scroller.getFinalY() ) {
            	finishSlide();
            } else {
            	// Take current scroller position and update the two bitmap offset.
	    		switch ( direction ) {
	    		
	    		case 0:
	    			currentX = scroller.getCurrX();
	    			// The next bitmap trails the current one by one view size. For example, with a
	    			// width of 480 and currX at 200, the current image sits at x=200 and the next
	    			// at -280.
	    			nextX = scroller.getCurrX() - viewWidth;
	    			break;
	    			
	    		case 1:
	    			currentX = scroller.getCurrX();
	    			nextX = scroller.getCurrX() + viewWidth;
	    			break;
	    			
	    		case 2:
	    			currentY = scroller.getCurrY();
	    			nextY = scroller.getCurrY() - viewHeight;
	    			break;
	    			
	    		case 3:
	    			currentY = scroller.getCurrY();
	    			nextY = scroller.getCurrY() + viewHeight;
	    			break;
	    		}
	    		postInvalidate();
            }
        }
	}
	
	/**
	 * Begins the slide transition in the given direction.
	 * @param direction When -1, view gets random direction.
	 */
    private void startSlide(int direction) {
    	animating = true;
    	if ( listener != null ) {
    		listener.onSlideStarted();
    	}
    	final int offsetX, offsetY;
    	// If we have a custom direction, use it. But use random if the caller uses -1 as a direction.
    	this.direction = direction == -1 ? random.nextInt(4) : direction;
    	// The size is read when each slide starts, so a change in layout between slides is picked
    	// up.
    	viewWidth = getMeasuredWidth();
    	viewHeight = getMeasuredHeight();
    	switch ( this.direction ) {
    	
    	// Moving left to right.
    	case 0:
    		offsetX = viewWidth;
    		offsetY = 0;
    		break;
    	
    	// Moving right to left.
    	case 1:
    		offsetX = -viewWidth;
    		offsetY = 0;
    		break;
    	
    	// Moving top to bottom.
    	case 2:
    		offsetX = 0;
    		offsetY = viewHeight;
    		break;
    		
    	// Moving bottom to top.
    	case 3:
    		offsetX = 0;
    		offsetY = -viewHeight;
    		break;

    	// No movement.
    	default:
    	case 4:
    		offsetX = 0;
    		offsetY = 0;
    		break;	
    	}
    	// The scroll always starts from (0,0). computeScroll turns its position directly into the
    	// two bitmap offsets.
    	scroller.startScroll(0, 0, offsetX, offsetY, animationDuration);
    	postInvalidate();
    	return;
    }
    
    /**
     * Called internally when trying to access the views if the image index is different 
     * than the previous index they are working with. Wraps or steps back the index to avoid
     * out of bounds exception.
     */
    private int resolveIndex(int point) {
    	// The && binds before ||. An index past the end wraps to 0 only when endless, and any
    	// negative index also becomes 0.
    	if ( point >= adapter.getCount() && endless || point < 0 ) {
    		point = 0;
    	} else if ( point >= adapter.getCount() ) {
    		// When not endless, an index past the end steps back by one, so the slide shows the
    		// last image again.
    		point--;
    	}
    	// This guards against an empty adapter, where stepping back from 0 would give -1.
    	return point >= 0 ? point : 0;
    }
    
    /**
     * Cleanup animation scope variables and notify listener (if existing.)
     */
    private void finishSlide() {
    	// Clean up animation scope variables...
    	currentX = currentY = nextY = nextX = 0;
    	animating = false;
    	// Shift our position up by 1...
    	// But don't shift if at end of image set.
		if ( index + 1 < adapter.getCount() ) {
			index++;
		} else {
			if ( endless ) {
				index = 0;
			}
		}
    	if ( listener != null ) {
    		listener.onSlideFinished();
    	}
    	return;
    }
    
    /**
     * 
     * @param position Position of desired image.
     * @return Bitmap at position.
     * @see resolveIndex
     */
    private Bitmap getBitmapAt(int position) {
    	return adapter.getBitmap(resolveIndex(position));
    }
    
    /**
     * onDraw method called by the view.
     * @param canvas Canvas drawn by system.
     */
    @Override
    public void onDraw(Canvas canvas) {
    	super.onDraw(canvas);
    	// Locks on the canvas passed in for this draw, not on any field of this view.
    	synchronized (canvas) {
    		canvas.drawColor(Color.BLACK);
    		canvas.drawPaint(paint);
    		try {
    			if ( animating ) {
    				// Cache current bitmap, since it's likely that next bitmap will change.
    				if ( currentBitmap == null ) {
    					currentBitmap = getBitmapAt(index);
    				} 
    				if ( nextBitmap == null ) {
    					nextBitmap = getBitmapAt(index + 1);
    				}
    			} else {
    				// They are cleared when idle, so the next slide fetches fresh bitmaps from the
    				// adapter.
    				nextBitmap = null;
    				currentBitmap = null;
    			}
    			// Display a slide transition if currently scrolling,
    			// otherwise don't bother with nextBitmap.
    			canvas.drawBitmap(currentBitmap == null ? getBitmapAt(index) : currentBitmap, currentX, currentY, paint);
    			if ( animating ) {
	    			canvas.drawBitmap(nextBitmap == null ? getBitmapAt(index + 1) : nextBitmap, nextX, nextY, paint);
	    		}
    		} catch ( NullPointerException e ) {
    			Log.e(logTag, "Bitmap @ index (" + index + "1) was null.");
    		}
    	}
    }
    
	@Override
	protected Parcelable onSaveInstanceState() {
		// Initialize savedInstance with any required classes.
		Bundle savedState = new Bundle();
		savedState.putParcelable("superstate", super.onSaveInstanceState());
		savedState.putInt("index", index);
		savedState.putBoolean("locked", locked);
		// Saving state also locks the view. The transitions resume only when the window becomes
		// visible again or unlock is called.
		lock(); // Unsubscribe from scheduler for now.
		return savedState;
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable savedState) {
		// Initialize restoredInstance with any required classes.
		Bundle restoredState = (Bundle) savedState;
		super.onRestoreInstanceState(restoredState.getParcelable("superstate"));
		// setSelection ignores an out-of-range index, but it reads adapter.getCount(), so the
		// adapter has to be set before restore.
		if ( restoredState.getInt("index") > 0 ) { // Don't bother if index is already 0.
			setSelection(restoredState.getInt("index"));
		}
		if ( restoredState.getBoolean("locked") ) {
			lock();
		}
	}
	
	/**
	 * 
	 * @return <b>index</b> The current index being displayed by the view.
	 * @see setSelection
	 */
	public int getCurrentIndex() {
		return index;
	}
	
	/**
	 * Overrides the current index.
	 * @param index Desired new index. 
	 */
	public void setSelection(int index) {
		if ( index < 0 || index >= adapter.getCount() ) {
			Log.e(logTag, "Cannot set selection " + index + " out of bound (0, " + adapter.getCount() + ")");
			return;
		}
		this.index = index;
		return;
	}
	
	
	/**
	 * Sets the internal adapter reference.
	 * @param adapter ImageAdapter implementation.
	 */
	public void setAdapter(ImageAdapter adapter) {
		this.adapter = adapter;
	}
	
	/**
	 * Animation duration setter, restarts scheduler with new time setting.
	 * @param animationDuration Desired duration (>= 0)
	 */
	public void setAnimationDuration(int animationDuration) {
		if ( animationDuration >= 0 ) {
			this.animationDuration = animationDuration;
			restartScheduler();
		}
		return;
	}
	
	
	/**
	 * @param imageInterval The interval between image slide transition.
	 */
	public void setImageInterval(int imageInterval) {
		if ( imageInterval >= 0 ) {
			this.imageInterval = imageInterval;
			restartScheduler();
		}
	}
	
	/**
	 * Set if the view should transition endlessly.
	 * @param endless true if view should loop back to the first bitmap, false to end on the last bitmap.
	 */
	public void setEndless(boolean endless) {
		// Only a real change does anything. Turning endless on unlocks the view, restarting the
		// timer that a non-endless run had stopped.
		if ( this.endless != endless ) {
			this.endless = endless;
			if ( this.endless ) { // So we start the timer again.
				unlock();
			}
		}
		return;
	}
	
	/**
	 * Lock the view from transitioning. (view should be off-screen)
	 */
	public void lock() {
		// Locking only sets the flag. The scheduler is shut down on its next tick in run.
		if ( !locked ) {
			locked = true;
		}
		return;
	}
	/**
	 * Unlocks the view and begins the view transition.
	 */
	public void unlock() {
		if ( locked ) {
			locked = false;
			restartScheduler();
		}
		return;
	}
    
}
