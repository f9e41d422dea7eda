package com.taltelio.android.wp7ui.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;

import com.taltelio.android.wp7ui.Theme;
import com.taltelio.android.wp7ui.statusbar.BatteryStateMonitor;
import com.taltelio.android.wp7ui.statusbar.BluetoothStateMonitor;
import com.taltelio.android.wp7ui.statusbar.LanguageMonitor;
import com.taltelio.android.wp7ui.statusbar.LocationMonitor;
import com.taltelio.android.wp7ui.statusbar.PhoneStateMonitor;
import com.taltelio.android.wp7ui.statusbar.RingerStateMonitor;
import com.taltelio.android.wp7ui.statusbar.StatusNotifier;
import com.taltelio.android.wp7ui.statusbar.TimeStatusMonitor;
import com.taltelio.android.wp7ui.statusbar.WifiStatusMonitor;

import components.CollapsibleSurface;
import components.MenuDialog;
import com.taltelio.android.wp7ui.statusbar.ColorTarget;

import java.util.ArrayList;

/**
 * Base Activity that can defer starting and finishing until an exit animation on the content view
 * ends. It shows a MenuDialog in place of the options menu, closes the open surfaces on
 * back, and broadcasts whether it is active.
 */
public class WPActivity extends Activity implements 
	GestureDetector.OnGestureListener, Animation.AnimationListener,
	CollapsibleSurface.Listener, MenuDialog.Callback {
	/**
	 * This represents the logging tag
	 * for all debug messages brought from
	 * this Class.
	 */
	public static final String TAG = WPActivity.class.getSimpleName();
	
	/**
	 * Represents a simple static inner-class
	 * to hold various data and objects about the
	 * current state of the Activity.
	 * This is used for restoration of the state
	 * when the screen is rotated for example.
	 */
	public static final class SavedState {
		/**
		 * These fields are filled by createSavedState and applied in restoreSavedState once the
		 * window is attached.
		 */
		boolean dialogOpen;
		boolean surfaceEnabled;
		float surfaceLevel;
	}
	
	private MenuDialog dialog;
	private CollapsibleSurface surface;
	private VolumePopupHandler volumePopupHandler;
	
	private final Handler handler = new Handler();
	
	/** This is the retained state, used for keeping state during screen rotation. */
	private SavedState savedState;
	
	/** Animations. */
	private View contentView;
	private Animation enterAnimation;
	private Animation exitAnimation;
	private Intent pendingIntent;
	private int pendingRequestCode;
	
	// Results.
	private int lastResultCode = -1;
	private int lastRequestCode = -1;
	
	/** These are boolean attributes for the current state of the Activity. */
	private boolean transitioning = false;
	/**
	 * Stays true until the enter animation starts or a deferred start runs. onAnimationEnd reads
	 * it to decide whether to launch pendingIntent.
	 */
	private boolean startPending = true;
	/**
	 * Tells an exit animation run for finish() apart from one run for starting another Activity.
	 */
	private boolean finishing = false;
	private boolean animationsSet = false;
	/**
	 * When false, key dispatch and menu preparation go straight to the platform.
	 */
	private boolean interceptKeys = true;
	private boolean restoreStatusBar = true;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.volumePopupHandler = new VolumePopupHandler(this);
		Theme.init();
		this.dialog = new MenuDialog(this);
		this.dialog.setCallback(this);
		this.surface = new CollapsibleSurface(this);
		this.surface.setListener(this);
	}
	
	/**
	 * Sets whether the status bars are restored when this Activity finishes.
	 * 
	 * @param b
	 */
	protected void setRestoreStatusBar(final boolean b) {
		this.restoreStatusBar = b;
	}
	
	/**
	 * Shortcut to activate the fullscreen
	 * flags for this Activity.
	 */
	public void setFullscreen() {
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	/**
	 * @param event
	 * @return
	 * @see android.app.Activity#dispatchKeyEvent(
	 *  		android.view.KeyEvent)
	 */
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		if(!interceptKeys) return super.dispatchKeyEvent(event);
		boolean handled = false;
		
		// On button actions... 
		if(event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
			// Only the first down event of a press counts, so holding back does not collapse the
			// surfaces again on every repeat.
			switch(event.getKeyCode()) {
				// Back button; collapse all the surfaces.
				case KeyEvent.KEYCODE_BACK: {
					// Both checks run, so one back press can collapse the monitor and dismiss the
					// dialog together. If neither was open, the key goes to super, which ends in
					// onKeyDown.
					if(surface.isExpanded()) {
						surface.collapse();
						handled = true;
					}
					if(dialog.isShowing()) {
						dialog.dismiss();
						handled = true;
					}
					break;
				}
				// Volume keys show the volume popup; the key still goes on to change the volume.
				case KeyEvent.KEYCODE_VOLUME_UP:
				case KeyEvent.KEYCODE_VOLUME_DOWN:
					this.volumePopupHandler.show();
					break;
			}
		}
		
		// Allow the Activity to dispatch the key if not handled.
        if(!handled) return super.dispatchKeyEvent(event);
        
		return true;
	}	

	/**
	 * @param menu
	 * @return
	 * @see android.app.Activity#onPrepareOptionsMenu(
	 *  		android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Returning false keeps the platform options menu from showing. The MenuDialog
		// is shown in its place each time the menu is prepared.
		if(!interceptKeys) return super.onPrepareOptionsMenu(menu);
		this.dialog.show();
		return false;
	}

	@Override
	public void onTargetOpened(final ColorTarget target) { }

	@Override
	public void onTargetClosed(final ColorTarget target) { }
	
	/** Override this to be notified when a long press occurs */
	@Override
	public void onLongPress(final MotionEvent e) { }

	/**
	 * <p>Shows this Activity's {@link MenuDialog}.
	 */
	public void showMenuDialog() {
		this.dialog.show();
	}
	
    /**
     * @param e
     * @return
     * @see android.view.GestureDetector.OnGestureListener
     */
	@Override
	public boolean onDown(final MotionEvent e) {
    	return false;
    }

	/**
	 * @param e1
	 * @param e2
	 * @param velocityX
	 * @param velocityY
	 * @return
	 * @see android.view.GestureDetector.OnGestureListener
	 */
	@Override
	public boolean onFling(
			final MotionEvent e1, 
			final MotionEvent e2, 
			final float velocityX, 
			final float velocityY) {
    	return false;
    }

	/**
	 * @param e
	 * @see android.view.GestureDetector.OnGestureListener
	 */
	@Override
	public void onShowPress(final MotionEvent e) { }

	/**
	 * @param e1
	 * @param e2
	 * @param distanceX
	 * @param distanceY
	 * @return
	 * @see android.view.GestureDetector.OnGestureListener
	 */
	@Override
	public boolean onScroll(
			final MotionEvent e1, 
			final MotionEvent e2, 
			final float distanceX, 
			final float distanceY) {
    	return false;
    }

	/**
	 * @param e
	 * @return
	 * @see android.view.GestureDetector.OnGestureListener
	 */
	@Override
	public boolean onSingleTapUp(final MotionEvent e) {
    	return false;
    }
	
	/**
	 * <p>This just lazily initializes
	 * the content view and returns it.
	 * 
	 * @return
	 */
	public View getContentView() {
		// The lookup is cached. clearAnimations resets it to null, so the next call looks it up
		// again.
		if(this.contentView == null) {
			this.contentView = getWindow().getDecorView()
				.findViewById(android.R.id.content);
		}
		return this.contentView;
	}
	
	/**
	 * Sets the transition animations and enables them.
	 * 
	 * @param enterAnimation
	 * @param exitAnimation
	 */
	public void setAnimations(
			final Animation enterAnimation, 
			final Animation exitAnimation) {
		// Makes sure contentView is non-null before start and finish animate it.
		getContentView();
		this.enterAnimation = enterAnimation;
		this.exitAnimation = exitAnimation;
		this.animationsSet = true;
		attachAnimationListeners();
	}
	
	/**
	 * Drops the transition animations and disables them.
	 */
	public void clearAnimations() {
		this.contentView = null;
		this.enterAnimation = null;
		this.exitAnimation = null;
		this.animationsSet = false;
	}
	
	/**
	 * Registers this Activity as listener of both transition animations.
	 */
	protected void attachAnimationListeners() {
		if(this.exitAnimation != null)
			this.exitAnimation.setAnimationListener(this);
		if(this.enterAnimation != null)
			this.enterAnimation.setAnimationListener(this);
	}
	
	/**
     * @param intent 
	 * @see android.app.Activity#startActivity(android.content.Intent)
	 */
	@Override
	public void startActivity(final Intent intent) {
		// Android treats a negative request code as "no result wanted", so plain starts take the
		// same animated path.
		this.startActivityForResult(intent,-1);
	}
	
	/**
     * @param intent 
	 * @param requestCode 
	 * @see android.app.Activity#startActivityForResult(android.content.Intent, int)
	 */
	@Override
	public void startActivityForResult(
			final Intent intent,
			final int requestCode) {
		// Ignored while an animation runs or the Activity is finishing, so a double tap does not
		// queue a second start.
		if(this.transitioning || isFinishing()) return;
		this.finishing = false;
		this.startPending = true;
		
		// With animations on, the real launch waits for onAnimationEnd, which uses the stored
		// intent and request code.
		if(this.animationsSet) {
			this.pendingIntent = intent;
			this.pendingRequestCode = requestCode;
			this.contentView.startAnimation(this.exitAnimation);
		} else {
			super.startActivityForResult(intent,requestCode);
		}
	}
	
	/**
     * @param keyCode 
     * @param event
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Back is routed to finish() so the animated exit applies. Repeats are ignored but
                // still reported as handled.
                if (event.getRepeatCount() == 0) finish();
                break;
            }
            default: {
                handled = super.onKeyDown(keyCode, event);
                break;
            }
        }
        return handled;
    }
	
    /**
     * Actually finish the activity, don't animate
     * as usual.
     */
    public void finishActivity() {
	    // Goes around the animation and the transitioning guard.
	    super.finish();
    }
    
	/**
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		// Repeated finish calls during an exit animation are ignored.
		if(this.transitioning || isFinishing()) return;
		this.finishing = true;
		if(!this.animationsSet) super.finish();
		else this.contentView.startAnimation(this.exitAnimation);
	}
	
	/**
	 * Override this to save extra information beyond this Activity's default 
	 * implementation.
	 * 
	 * @return
	 */
	protected Object createSavedState() {
		final SavedState state = new SavedState();
		
		// Dialog related states.
		state.dialogOpen = this.dialog.hide();
		
		// Surface related states.
		state.surfaceLevel = this.surface.getLevel();
		// The value returned by disable() is stored as whether the monitor was enabled. The
		// monitor stays disabled for the outgoing instance.
		state.surfaceEnabled = this.surface.disable();
		
		return state;
	}

	/**
	 * Returns the state to keep across a configuration change.
	 * 
	 * @see android.app.Activity#onRetainNonConfigurationInstance()
	 * @see #getLastNonConfigurationInstance()
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return createSavedState();
	}
	
	/**
	 * @see android.app.Activity#onStart
	 */
	@Override
	protected void onStart() {
		this.sendActivityBroadcast(true);
		
		// The following is used for transition animations.
		final Object savedState = getLastNonConfigurationInstance();
		final boolean newInstance = (savedState == null);
		if(this.animationsSet && newInstance && this.enterAnimation != null) {
			this.startPending = false;
			this.contentView.startAnimation(this.enterAnimation);
		}
		
		// Retrieve the saved instance, if it's valid.
		if(savedState instanceof SavedState) {
			setSavedState((SavedState)savedState);
		}
		
		super.onStart();
	}
	
	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
		this.sendActivityBroadcast(false);
		
		// Teardown runs only when the Activity is really leaving, not on an ordinary pause.
		if(isFinishing()) {
			this.dialog.hide();
			this.surface.disable();

			if(this.restoreStatusBar) {
				restoreStatusBars(getApplicationContext());
			}		
		}
	}
	
	/**
	 * Clears the pending state of every initialized status bar monitor.
	 * 
	 * @param c
	 */
	public static final void restoreStatusBars(final Context c) {
		// Only monitors that are already initialized are collected, so none is created just to be
		// cleared. Null instances are skipped.
		final ArrayList<StatusNotifier> list = new ArrayList<StatusNotifier>();
		if(BatteryStateMonitor.isInitialized()) {
			list.add(BatteryStateMonitor.getInstance(c));
		}
		if(BluetoothStateMonitor.isInitialized()) {
			list.add(BluetoothStateMonitor.getInstance(c));
		}
		if(PhoneStateMonitor.isInitialized()) {
			list.add(PhoneStateMonitor.getInstance(c));
		}
		if(RingerStateMonitor.isInitialized()) {
			list.add(RingerStateMonitor.getInstance(c));
		}
		if(TimeStatusMonitor.isInitialized()) {
			list.add(TimeStatusMonitor.getInstance(c));
		}
		if(WifiStatusMonitor.isInitialized()) {
			list.add(WifiStatusMonitor.getInstance(c));
		}
		if(LanguageMonitor.isInitialized()) {
			list.add(LanguageMonitor.getInstance(c));
		}
		if(LocationMonitor.isInitialized()) {
			list.add(LocationMonitor.getInstance(c));
		}
		for(final StatusNotifier notifier : list) {
			if(notifier == null) continue;
			notifier.clearPending();
		}
	}
	
	/**
	 * @param savedState
	 */
	public void setSavedState(final SavedState savedState) {
		this.savedState = savedState;
	}
	
	/**
	 * Applies the retained state, if any, and then drops it.
	 */
	protected void restoreSavedState() {
		// The monitor is always disabled first. It is enabled again, at its level, only if it was
		// enabled before the change.
		this.surface.setEnabled(false);
		if(this.savedState != null
				&& this.savedState.surfaceEnabled) {
			// Surface related states.
			this.surface.setEnabled(true);
			this.surface.setLevel(this.savedState.surfaceLevel);
		}
		
		// Reopen the dialog if it was open.
		if(this.savedState != null
				&& this.savedState.dialogOpen) {
			this.dialog.restore();
		}
		
		// We no longer need our SavedState.
		if(this.savedState != null) {
			this.savedState = null;
		}
	}
	
	/**
	 * Sends an Intent to receivers that this Activity
	 * has started or is exiting.
	 * 
	 * @param active
	 */
	private final void sendActivityBroadcast(final boolean active) {
		// Sent with true from onStart and false from onPause. It carries the current accent colour
		// and this package name.
		final Intent i = new Intent("com.example.android.wp7ui.action.ACTIVITY");
		i.putExtra("active",active);
		i.putExtra("accent",Theme.getAccentColor());
		i.putExtra("package",getPackageName());
		sendBroadcast(i);
	}

	/**
	 * @see android.app.Activity#onAttachedToWindow()
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Runs after onStart, which stored any retained state through setSavedState.
		restoreSavedState();
	}
	
	/**
	 * <p>Sets whether transition animations are used.
	 * 
	 * @param animating
	 */
	public void setAnimating(final boolean animating) {
		// Turning this on needs setAnimations to have supplied the animations and content view,
		// since start and finish then animate contentView.
		this.animationsSet = animating;
	}
	
	/**
	 * @see android.app.Activity#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
    	clearAnimations();
		this.animationsSet = false;
		super.onLowMemory();
	}
	
    /**
     * @param animation 
     * @see android.view.animation.Animation.AnimationListener#onAnimationEnd(android.view.animation.Animation)
     */
    @Override
	public void onAnimationEnd(final Animation animation) {
		// The exit animation that ends here was started by finish().
		if(this.finishing) {
			this.finishing = false;
			this.transitioning = false;
			
			super.finish();
			// (0, 0) suppresses the window transition, so only the view animation is seen.
			overridePendingTransition(0, 0);
		} else {
			// startPending is false after the enter animation, so the end of an enter animation
			// launches nothing.
			if(this.startPending) {
				this.pendingIntent.addFlags(
					Intent.FLAG_ACTIVITY_NO_ANIMATION);
				super.startActivityForResult(
					this.pendingIntent,this.pendingRequestCode);
				overridePendingTransition(0, 0);
			}
			this.startPending = false;
			this.finishing = false;
			this.transitioning = false;
		}
	}

    /**
     * @param animation 
     * @see android.view.animation.Animation.AnimationListener#onAnimationRepeat(android.view.animation.Animation)
     */
    @Override
	public void onAnimationRepeat(final Animation animation) {

	}
	
    /**
     * @param animation
     * @see android.view.animation.Animation.AnimationListener#onAnimationStart(android.view.animation.Animation)
     */
    @Override
	public void onAnimationStart(final Animation animation) {
		// While true, start and finish requests are ignored until the animation ends.
		this.transitioning = true;
	}

}
