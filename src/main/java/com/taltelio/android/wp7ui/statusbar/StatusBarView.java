package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltelio.android.wp7ui.widget.WPDigitalClock;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * The bar at the top of the screen that drops in.
 */
public class StatusBarView extends RelativeLayout implements ScreenAware {

	public static final String TAG = StatusBarView.class.getSimpleName();

	/**
	 * Filled once by the static block; stays null when the platform field can't be read, and
	 * getServiceName then falls back to "statusbar".
	 */
	private static Field statusBarServiceField;

	static {
		try {
			statusBarServiceField = Context.class
					.getDeclaredField("STATUS_BAR_SERVICE");
			if (statusBarServiceField != null)
				statusBarServiceField.setAccessible(true);
		} catch (Throwable t) {
		}
	}

	/** The status bar service. */
	private final Object statusBarService;

	/** StatusBarManager class. */
	private static Class<?> statusBarManagerClass = null;

	/** Methods of StatusBarManager* */
	private static Method expandMethod = null;
	private static Method collapseMethod = null;
	private static Method disableMethod = null;

	/**
	 * Resolves the system service name for the status bar, preferring the platform constant over
	 * the literal. Any reflection failure is swallowed and the literal is returned.
	 */
	public static final String getServiceName(Context context) {
		String name = "statusbar";
		if (statusBarServiceField != null) {
			try {
				Object value = statusBarServiceField.get(context);
				if (value != null)
					name = value.toString();
			} catch (Throwable t) {
			}
		}
		return name;
	}

	/** Perform touch events. */
	private boolean touchSink = false;

	/** Tracks the touch velocity. */
	private VelocityTracker velocityTracker;
	/**
	 * Looked up at class load from the system resources. statusBarHeight stays -1 when the id is 0
	 * or the dimension is not found.
	 */
	private static final int statusBarHeightResId;
	private static int statusBarHeight;
	
	static {
		statusBarHeightResId = Resources.getSystem().getIdentifier(
				"status_bar_height", "dimen", "android");
		statusBarHeight = -1;
		try {
			if (statusBarHeightResId != 0)
				statusBarHeight = Resources.getSystem()
						.getDimensionPixelSize(statusBarHeightResId);
		} catch (Resources.NotFoundException nfe) {
		}
	}

	/**
	 * Seconds, not milliseconds: scheduleAutoCollapse multiplies by 1000, so the default 8 waits
	 * 8000 ms.
	 */
	private int dropDuration = 8;
	/**
	 * 255 is only a placeholder until the first ACTION_DOWN stores a real pointer id.
	 */
	private int activePointerId = 255;
	private float touchStartX;
	private float touchStartY;
	private int backgroundColor = 0;
	/** The color attribute, kept until inflation has added the children. */
	private int xmlColor = Integer.MAX_VALUE;

	/** Theme attributes... */
	private int themeColor;
	private int themeAlpha;
	private int themeSize;

	private boolean expanded = false;
	private boolean dropAllowed = true;
	private boolean expandInvoked = false;
	private boolean expandAllowed = true;
	private boolean laidOut = false;
	private boolean animating = false;
	private boolean collapsePending = false;
	private boolean indexable = false;
	private boolean lockMode = false;
	private boolean pullClock = false;
	private boolean screenOn = true;

	public static interface OnBackgroundColorListener {
		/**
		 * Called after a color is changed.
		 * 
		 * @param color
		 *            new color.
		 */
		public abstract void onBackgroundColorChanged(int color);

	}

	/**
	 * Listeners are held weakly so this view does not keep them alive; cleared entries are pruned
	 * lazily in setBackgroundColor.
	 */
	private final ArrayList<WeakReference<OnBackgroundColorListener>> colorListeners = new ArrayList<WeakReference<OnBackgroundColorListener>>();

	/**
	 * Add a background color listener.
	 * 
	 * @param colorListener
	 *            the color listener.
	 */
	public final void addBackgroundColorListener(
			OnBackgroundColorListener colorListener) {
		if (colorListener != null)
			colorListeners.add(new WeakReference<OnBackgroundColorListener>(
					colorListener));
	}

	public static interface OnDropListener {
		public abstract void onDrop();
	}

	private OnDropListener dropListener;

	public final void setOnDropListener(OnDropListener dropListener) {
		this.dropListener = dropListener;
	}

	private final Handler handler = new Handler();
	private final BounceInterpolator bounceInterpolator = new BounceInterpolator();
	private final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();
	private final Runnable autoCollapser = new Runnable() {
		public void run() {
			collapseIfExpanded();
		}
	};

	/** Whether each child has been pulled down. */
	private boolean[] childHidden;

	public StatusBarView(Context context) {
		this(context, null);
	}

	public StatusBarView(Context context, boolean pullClock) {
		this(context, null);
		this.pullClock = pullClock;
	}

	public StatusBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.statusBarService = context.getSystemService(getServiceName(context));
		if (attrs != null)
			setAttrs(attrs);
		loadSettings();
	}
		
	private void setAttrs(AttributeSet att) {
		if ( att != null ) {
			final String NAMESPACE = "http://schema.taltelio.com/wp7ui";
			setExpand(
					att.getAttributeBooleanValue(NAMESPACE, "expand", expandAllowed));
			dropAllowed = 
					att.getAttributeBooleanValue(NAMESPACE, "drop", dropAllowed);
			setIndexable(
					att.getAttributeBooleanValue(NAMESPACE, "indexable", indexable));
			// Integer.MAX_VALUE marks "attribute absent", so a color of exactly that value can
			// never be applied from XML. onFinishInflate applies it once the children exist.
			xmlColor = att.getAttributeIntValue(NAMESPACE, "color", Integer.MAX_VALUE);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if ( xmlColor != Integer.MAX_VALUE ) setAllColors(xmlColor);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Set returning 'true' for {@link View#onTouchEvent(MotionEvent)}.
	 * 
	 * @param touchSink
	 *            set to true for touchevents to stop.
	 */
	public final void setTouchSink(boolean touchSink) {
		this.touchSink = touchSink;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// In lock mode the bar is already dropped by setLockMode, so gestures are neither tracked
		// nor acted on.
		if (lockMode)
			return super.onTouchEvent(event);

		// invalidate to start dropping the children.
		if (dropAllowed)
			invalidate();

		synchronized (event) {
			// initiate the velocity tracker.
			if (velocityTracker == null)
				velocityTracker = VelocityTracker.obtain();
			// track the velocity.
			velocityTracker.addMovement(event);

			switch (event.getAction() & MotionEvent.ACTION_MASK) {

			case MotionEvent.ACTION_DOWN:
				// Takes the last pointer of the event as the active one; the catch falls back to
				// pointer 0 and the primary coordinates when the index lookup throws.
				activePointerId = event.getPointerId(Math.max(0,
						event.getPointerCount() - 1));
				try {
					final int index = event.findPointerIndex(activePointerId);
					final float x = event.getX(index);
					final float y = event.getY(index);
					// store the starting positions.
					touchStartX = x;
					touchStartY = y;
				} catch (Throwable e) {
					activePointerId = 0;
					final float x = event.getX();
					final float y = event.getY();
					// store the starting positions.
					touchStartX = x;
					touchStartY = y;
				}
				break;

			case MotionEvent.ACTION_UP:
				// Units of 1000 give pixels per second, capped at themeSize. The 350 thresholds
				// below are in those units.
				velocityTracker.computeCurrentVelocity(1000, themeSize);

				final int velocity = (int) velocityTracker
						.getYVelocity(activePointerId);

				int index = event.findPointerIndex(activePointerId);
				float localY;
				try {
					localY = event.getY(index);
				} catch (Throwable t) {
					localY = event.getY();
				}

				// A drag only counts when the finger travels farther than the bar's own height.
				// Example: with a 38 px bar, moving from y=5 to y=60 is a drag.
				final boolean drag = (Math.abs(touchStartY - localY) > getHeight());
				// A fast long downward swipe opens the system notification shade; a slow short
				// touch drops this bar instead. Velocity of exactly 350 does neither.
				if (velocity > 350 && drag && expandAllowed)
					expandStatusBar();
				else if (velocity < 350 && !drag && dropAllowed)
					drop();

				break;
			}
		}
		// With touchSink set the event is always reported as consumed, whatever the superclass
		// would return.
		return (!touchSink) ? super.onTouchEvent(event) : true;
	}

	/**
	 * android.app.StatusBarManager.expand()
	 */
	public final boolean expandStatusBar() {
		// Returns false when expand could not be looked up or invoking it threw.
		boolean expand = false;
		if (expandMethod != null) {
			try {
				expandMethod.invoke(statusBarService); // set expand.
				expandInvoked = true;
				expand = true;
			} catch (Throwable t) {
			}
		}
		return expand;
	}

	/**
	 * Get a child with an index when it is considered indexable.
	 * 
	 * @param index
	 *            index of the child (only if it is indexable).
	 * @return the child.
	 */
	public final View getIndexedChildAt(final int index) {
		// When indexable, children are matched by IndexHolder.getIndex(), not by position, and
		// null is returned if no child carries that index.
		if (indexable) {
			View child;
			IndexHolder indexHolder;
			for (int c = 0, count = getChildCount(); c < count; c++) {
				child = getChildAt(c);
				if (child != null && child instanceof IndexHolder) {
					indexHolder = (IndexHolder) child;
					if (indexHolder.getIndex() == index)
						return child;
				}
			}
		} else {
			return getChildAt(index);
		}
		return null;
	}

	/**
	 * Get the number of indexable children, if indexable.
	 * 
	 * @return the number of indexable items.
	 */
	public final int getIndexedChildCount() {
		if (!indexable)
			return getChildCount();
		else {
			int indexableCount = 0;
			View child;
			final int childCount = getChildCount();
			for (int i = 0; i < childCount; i++) {
				child = getChildAt(i);
				if (child != null && child instanceof IndexHolder)
					indexableCount++;
			}
			return indexableCount;
		}
	}

	/**
	 * Set indexable.
	 * 
	 * @param indexable
	 *            set indexable listener (requires all items to implement
	 *            {@link IndexHolder}).
	 */
	public final void setIndexable(final boolean indexable) {
		this.indexable = indexable;
	}

	/**
	 * Grab a obj of each method in the StatusBarManager.
	 */
	private final void getMethods() {
		// The lookups are cached in static fields, so they run once per process; each lookup
		// failing leaves its field null and the related call becomes a no-op.
		if (statusBarService != null) {

			if (statusBarManagerClass == null)
				statusBarManagerClass = statusBarService.getClass();

			if (expandMethod == null)
				try {
					expandMethod = statusBarManagerClass
							.getDeclaredMethod("expand");
					if (expandMethod != null)
						expandMethod.setAccessible(true);
				} catch (Throwable t) {
				}

			if (collapseMethod == null)
				try {
					collapseMethod = statusBarManagerClass
							.getDeclaredMethod("collapse");
					if (collapseMethod != null)
						collapseMethod.setAccessible(true);
				} catch (Throwable t) {
				}

			if (disableMethod == null)
				try {
					disableMethod = statusBarManagerClass.getDeclaredMethod(
							"disable", int.class);
					if (disableMethod != null)
						disableMethod.setAccessible(true);
				} catch (Throwable t) {
				}

		}
	}

	/**
	 * Set lock mode.
	 * 
	 * @param lockMode
	 *            whether lock mode.
	 */
	public final void setLockMode(boolean lockMode) {
		// Entering lock mode drops the bar at once without scheduling an auto-collapse; leaving it
		// collapses the bar.
		if (lockMode != this.lockMode) {
			this.lockMode = lockMode;
			if (dropAllowed)
				if (this.lockMode) {
					// drop in right away.
					dropImmediately();
				} else {
					// collapse if expanded.
					collapseIfExpanded();
				}
		}
	}

	@Override
	public void setScreen(boolean screen) {
		// Only visible children that also implement ScreenAware are told, and only when the
		// screen state actually changes.
		if (screenOn != screen) {
			screenOn = screen;
			View child;
			for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
				child = getChildAt(i);
				if (child != null && child.getVisibility() == View.VISIBLE
						&& child instanceof ScreenAware)
					((ScreenAware) child).setScreen(screenOn);
			}
		}
	}

	/**
	 * Automatically differentiate wp7ui text, battery, and clock views to apply color correctly.
	 */
	public void setAllColors(final int color) {
		applyColorRecursive(this, color);
	}

	private final void applyColorRecursive(final ViewGroup parentGroup, final int color) {
		View child;
		for (int i = 0, childCount = parentGroup.getChildCount(); i < childCount; i++) {
			child = parentGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				// recur into the child.
				applyColorRecursive((ViewGroup) child, color);
			} 
			// apply the color in the ViewGroup itself as well.
			if (child instanceof ColorTarget) {
				((ColorTarget) child).setColor(color);
			} 
			// A view can be both a ColorTarget and a TextView, in which case it receives both
			// color calls.
			if ( child instanceof TextView ) {
				((TextView) child).setTextColor(color);
			}
		}
	}

	/**
	 * Set all the children to be live.
	 * 
	 * @param live
	 *            whether everything should be live.
	 */
	public void setAllLive(boolean live) {
		applyLiveRecursive(this, live);
	}
	
	public void setPullClock(boolean pullClock) {
		if (this.pullClock != pullClock) {
			this.pullClock = pullClock;
			// Nothing is moved before the first layout has created childHidden. The zero-length
			// fill-after animation moves the clock out of view (pulled) or back to rest.
			if (childHidden != null && dropAllowed) {
				final int height = getMeasuredHeight();
				TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f,
						this.pullClock ? -height : 0.0f);
				translateAnimation.setDuration(0);
				translateAnimation.setFillEnabled(true);
				translateAnimation.setFillAfter(true);
				
				View child;
				final int childCount = getChildCount();
				for (int i = 0; i < childCount; i++) {
					child = getChildAt(i);
					if (child != null && child.getVisibility() == VISIBLE && child instanceof WPDigitalClock) {
						childHidden[i] = !this.pullClock;
						child.startAnimation(translateAnimation);
					}
				}
			}
		}
	}

	private final void applyLiveRecursive(ViewGroup parentGroup, boolean live) {
		View child;
		for (int i = 0, childCount = parentGroup.getChildCount(); i < childCount; i++) {
			child = parentGroup.getChildAt(i);
			if (child instanceof ViewGroup) {
				// recur into the child.
				applyLiveRecursive((ViewGroup) child, live);
			} else if (child instanceof LiveAware) {
				((LiveAware) child).setLive(live);
			}
		}
	}

	@Override
	public void setBackgroundColor(int color) {
		// Setting the same color again does nothing and notifies no one.
		if (color != backgroundColor) {
			backgroundColor = color;
			super.setBackgroundColor(backgroundColor);
			// notify children that need to know when the background color
			// changes.
			WeakReference<OnBackgroundColorListener> weakReference;
			for (int i = 0, size = colorListeners.size(); i < size; i++) {
				weakReference = colorListeners.get(i);
				if (weakReference != null && weakReference.get() != null)
					weakReference.get().onBackgroundColorChanged(
							backgroundColor);
				else if (weakReference != null && weakReference.get() == null) {
					// Removal shifts later entries left, so i and size are stepped back to visit
					// the entry that moved into slot i.
					int weakReferenceIndex = colorListeners
							.indexOf(weakReference);
					if (weakReferenceIndex >= 0) {
						colorListeners.remove(weakReferenceIndex);
						// stay on the same index after the removal.
						i--;
						size--;
					}
				}
			}
		}
	}

	public final int getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Get time to wait before auto-collapse of the {@link StatusBarView}.
	 * 
	 * @return time to wait before collapse.
	 */
	public final int getDropDuration() {
		return dropDuration;
	}

	/**
	 * Set the time to wait before automatically collapsing the
	 * {@link StatusBarView} after dropping it.
	 * 
	 * @param dropDuration
	 *            time to wait before automatically collapsing
	 *            {@link StatusBarView} after dropping it.
	 */
	public final void setDropDuration(int dropDuration) {
		this.dropDuration = dropDuration;
	}

	/**
	 * Set whether the expanded notification window can be expanded.
	 * 
	 * @param expand
	 *            set whether the expanded notification window can be expanded.
	 */
	public final void setExpand(boolean expand) {
		this.expandAllowed = expand;
	}

	/**
	 * Load the settings and look up the status bar methods.
	 */
	private void loadSettings() {
		final Helpers.ThemeSettings settings = Helpers.ThemeSettings.get(getContext());
		themeColor = settings.getColor();
		themeAlpha = settings.getAlpha();
		themeSize = settings.getSize();

		// get methods so we can close down the expanded notification window.
		getMethods();

		setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);
	}
	
	public final void setBatteryIncrementDuration(int duration) {
		for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
			View child = getChildAt(i);
			if (child instanceof BatteryView) {
				((BatteryView) child).setIncrementDuration(duration);
			}
		}
	}

	/**
	 * @param visibility
	 *            visibility of the clock in the parent {@link StatusBarView} container.
	 */
	public final void setClockVisibility(int visibility) {
		for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
			View child = getChildAt(i);
			if (child instanceof WPDigitalClock) {
				((WPDigitalClock) child).setVisibility(visibility);
			}
		}
	}

	/**
	 * Set whether the status bar can drop.
	 * 
	 * @param dropAllowed
	 *            set whether the status bar can be dropped.
	 */
	public final void setDropAllowed(boolean dropAllowed) {
		if (this.dropAllowed != dropAllowed) {
			if (childHidden != null) {
				final int height = getMeasuredHeight();
				TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f,
						this.dropAllowed ? 0.0f : -height);
				translateAnimation.setDuration(0);
				translateAnimation.setFillEnabled(true);
				translateAnimation.setFillAfter(true);

				View child;
				int childCount = getChildCount();
				for (int i = 0; i < childCount; i++) {
					child = getChildAt(i);
					if (child != null && child.getVisibility() == VISIBLE) {
						child.startAnimation(translateAnimation);
						if (this.dropAllowed && !childHidden[i])
							childHidden[i] = true;
						else if (!this.dropAllowed && childHidden[i])
							childHidden[i] = false;
					}
				}
			}
			this.dropAllowed = dropAllowed;
		}
	}

	@Override
	public void removeView(View view) {
		if (view != null) {
			final int childCount = getChildCount();
			if (childHidden == null)
				childHidden = new boolean[childCount];
			final boolean[] oldChildHidden = childHidden;
			// The array is rebuilt one shorter with the removed view's flag left out. Example:
			// flags [a,b,c] with the middle view removed become [a,c].
			childHidden = new boolean[childCount - 1];
			for (int i = 0, curIndex = 0; i < childCount; i++)
				if (!view.equals(getChildAt(i)) && curIndex < childCount - 1)
					childHidden[curIndex++] = oldChildHidden[i];
			super.removeView(view);
		}
	}

	/**
	 * Default drop method. Drop this [StatusBarView] one child at a time and
	 * schedule the auto-collapse, or restart the auto-collapse if it is
	 * already dropped or animating.
	 */
	public void drop() {

		// A second drop while shown or animating only restarts the auto-collapse timer.
		if (expanded || animating) {
			cancelAutoCollapse();
			scheduleAutoCollapse();
			return; // restart the auto-collapse timer.
		}

		animating = true;

		// drop down the views one-by-one.
		animateChildrenStaggered(true);
		scheduleAutoCollapse();
	}

	/**
	 * Drops immediately.
	 */
	private final void dropImmediately() {
		if (expanded || animating) {
			cancelAutoCollapse();
			return; // already dropped or animating.
		}

		animating = true;

		// drop down all the views at once.
		animateChildrenNow(true);
	}

	/**
	 * The Now and Staggered variants differ only in whether child messages are sent at once or
	 * delayed.
	 */
	private final synchronized void animateChildrenNow(boolean expand) {
		animateChildren(expand, true);
	}

	private final synchronized void animateChildrenStaggered(boolean expand) {
		animateChildren(expand, false);
	}

	private final synchronized void animateChildren(final boolean expand,
			final boolean now) {
		View child;
		final int childCount = getChildCount();

		// Created lazily here when no layout has happened yet.
		if (childHidden == null)
			childHidden = new boolean[childCount];

		final AnimationHandler handler = new AnimationHandler();

		for (int i = 0; i < childCount; i++) {
			child = getIndexedChildAt(i);
			scheduleChildAnimation(i, child, childCount, handler, expand, now);
			// The clock child is scheduled a second time by position, since in indexable mode
			// getIndexedChildAt may return a different view.
			if (getChildAt(i) instanceof WPDigitalClock) {
				child = getChildAt(i);
				scheduleChildAnimation(i, child, childCount, handler, expand,
						now);
			}
		}
	}

	private final void scheduleChildAnimation(int i, View child,
			int childCount, AnimationHandler handler, boolean expand, boolean now) {
		// Skips hidden views, an unpulled clock and children already marked in childHidden, except
		// that a BatteryView is always animated. A skipped child 0 still sends its message, with
		// no view, because that message schedules the end-of-animation bookkeeping.
		final boolean animate = child != null
				&& child.getVisibility() == View.VISIBLE
				&& (!(child instanceof WPDigitalClock) || pullClock)
				&& (!childHidden[i] || child instanceof BatteryView);
		if (animate || i == 0) {

			// stagger values from each index.
			int duration = (50)
					* ((expand) ? childCount - i : i);

			// send up a new msg to animate the child.
			Message msg = new Message();
			msg.obj = animate ? child : null;
			msg.arg1 = (expand) ? 1 : 0;
			// Only child 0's message carries the flag that schedules the end-of-animation
			// bookkeeping.
			msg.arg2 = (i == 0) ? 1 : 0;

			// now or later?
			if (now)
				handler.sendMessage(msg);
			else
				handler.sendMessageDelayed(msg, duration);

		}
	}

	/**
	 * Collapse this if expanded.
	 */
	private void collapseIfExpanded() {
		if (expanded) {
			collapsePending = true;
			animateChildrenStaggered(false);
		}
	}

	private final class AnimationHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			// Messages still queued when dropping is disabled are discarded.
			if (!dropAllowed)
				return;

			View view = (View) msg.obj;
			final boolean drop = (msg.arg1 == 1);
			final boolean firstChild = (msg.arg2 == 1);

			if (view != null && (!(view instanceof WPDigitalClock) || pullClock)) {
				// animate the views to drop down.
				final int height = getMeasuredHeight();
				final TranslateAnimation translateAnimation = new TranslateAnimation(
						0.0f, 0.0f, (drop) ? -height : 0.0f, (drop) ? 0.0f
								: -height);
				translateAnimation
						.setInterpolator((drop) ? bounceInterpolator : decelerateInterpolator);
				translateAnimation.setDuration((drop) ? 375 : 250);
				translateAnimation.setFillEnabled(true);
				translateAnimation.setFillAfter(true);
				
				view.startAnimation(translateAnimation);
				
			}
			
			if (firstChild) {
				final AnimationEndHandler handler = new AnimationEndHandler();
				final Message animationEndMsg = new Message();
				animationEndMsg.arg1 = msg.arg1;
				// 375 ms matches the longer drop animation, so the end handler fires after either
				// a drop or a 250 ms collapse. For a staggered drop child 0 is the last sent, so
				// its end marks the whole sequence done.
				handler.sendMessageDelayed(animationEndMsg, 375);
			}

		}
	}

	private final class AnimationEndHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {

			// Commits expanded state and clears animating and collapsePending only after the
			// animation time has passed; drop and collapse refuse to restart while animating.
			final boolean expanding = (msg.arg1 == 1);

			if (expanding) {
				expanded = true;
				if (dropListener != null)
					dropListener.onDrop();
			} else if (!expanding) {
				expanded = false;
			}
			animating = false;

			// signal the end of the pending collapse to show
			// the status bar.
			collapsePending = false;
			
			// redraw finally.
			postInvalidate();
		}
	}

	/**
	 * Cancel the auto-collapser.
	 */
	private void cancelAutoCollapse() {
		handler.removeCallbacks(autoCollapser);
	}

	/**
	 * Schedule the auto-collapser.
	 */
	private void scheduleAutoCollapse() {
		handler.postDelayed(autoCollapser, dropDuration * 1000);
	}
	
	/**
	 * Whether the first draw has been done.
	 */
	private boolean firstDrawDone = false;

	/**
	 * Pull in a child at an index instantly.
	 * 
	 * @param childIndex
	 *            index of the child.
	 */
	public final boolean pullChildInAt(final int childIndex) {
		// Rejected while the bar is shown or animating so an instant pull does not fight a running
		// animation.
		if (!dropAllowed || expanded || animating)
			return false; // do nothing.

		View child;
		final int childCount = getChildCount();

		if (childIndex >= childCount || childIndex < 0)
			return false; // not a child.

		if (childHidden == null)
			childHidden = new boolean[childCount];

		if (childHidden[childIndex])
			return false; // don't animate already pulled items.

		child = getChildAt(childIndex);

		// animate the views to pull in instantly.
		final TranslateAnimation translateAnimation = new TranslateAnimation(
				0.0f, 0.0f, 0.0f, 0.0f);
		translateAnimation.setDuration(0);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setFillAfter(true);
		if (child != null) {
			child.startAnimation(translateAnimation);
			// mark the child as pulled.
			childHidden[childIndex] = true;
			return true; // whether it worked.
		} else {
			return false; // whether it worked.
		}
	}

	/**
	 * Pull in a child instantly.
	 * 
	 * @param child
	 *            theChild.
	 */
	public final boolean pullChildIn(View child) {
		if (!dropAllowed || child == null || expanded || animating)
			return false; // do nothing.

		final int childCount = getChildCount();
		if (childHidden == null)
			childHidden = new boolean[childCount];

		View ourChild;
		for (int i = 0; i < childCount; i++) {
			ourChild = getChildAt(i);
			if (child != null && child.equals(ourChild)) {
				if (!childHidden[i]) {
					// we found the child.
					return pullChildInAt(i);
				}
			}
		}

		return false; // did not find the child or the child is already pulled.
	}

	/**
	 * Move a pulled child at an index back up out of view.
	 * 
	 * @param childIndex
	 *            index of the child to move back (instantly).
	 */
	public final boolean dropChildAt(int childIndex) {
		final int height = getHeight();
		final int childCount = getChildCount();

		if (childIndex >= childCount || childIndex < 0)
			return false; // not a child.

		if (childHidden == null)
			childHidden = new boolean[childCount];
		
		if ( !dropAllowed )
			return false;

		// While a collapse is in progress the child is only marked, not moved; the staggered
		// collapse moves it.
		if ( collapsePending ) {
			childHidden[childIndex] = false;
			return false;
		}

		if (!childHidden[childIndex])
			return false; // not pulled in.

		View child;
		child = getChildAt(childIndex);

		// move the view back up.
		final TranslateAnimation translateAnimation = new TranslateAnimation(
				0.0f, 0.0f, 0.0f, -height);
		translateAnimation.setDuration(0);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setFillAfter(true);

		if (child != null) {
			child.startAnimation(translateAnimation);
			// mark the child as no longer pulled.
			childHidden[childIndex] = false;
			return true; // whether it worked.
		} else {
			return false; // whether it worked.
		}
	}

	/**
	 * Move a pulled child back up out of view.
	 * 
	 * @param child
	 *            the child to move back.
	 */
	public final boolean dropChild(View child) {
		if (!dropAllowed || child == null || collapsePending)
			return false; // do nothing.

		final int childCount = getChildCount();

		if (childHidden == null)
			childHidden = new boolean[childCount];

		View ourChild;
		for (int i = 0; i < childCount; i++) {
			ourChild = getChildAt(i);
			if (child != null && child.equals(ourChild)) {
				if (childHidden[i]) {
					// we found the child.
					return dropChildAt(i);
				}
			}
		}

		return false;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs once after attach; onAttachedToWindow clears laidOut to hide the children again.
		if (laidOut || !dropAllowed)
			return; // don't lay out twice.
		View child;
		final int childCount = getChildCount();
		// initiate.
		childHidden = new boolean[childCount];
		// hide everything.
		final int height = getMeasuredHeight();
		final TranslateAnimation translateAnimation = new TranslateAnimation(
				0.0f, 0.0f, 0.0f, -height);
		translateAnimation.setDuration(0);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setFillAfter(true);
		for (int i = 0; i < childCount; i++) {
			child = getChildAt(i);
			applyAnimation(translateAnimation, child, i);
		}
		// laid out.
		laidOut = true;
		// refresh the canvas for visibility.
		invalidate();
	}

	private final void applyAnimation(final Animation a, final View child,
			final int i) {
		if (child != null && child.getVisibility() == View.VISIBLE) {
			// When the clock is not pulled it stays in place and is flagged so drop animations
			// skip it.
			if (child instanceof WPDigitalClock && !pullClock) {
				// leave the clock in place when it is not pulled.
				childHidden[i] = true;
			} else {
				child.startAnimation(a); // start the animation.
				childHidden[i] = false;
			}
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		if (getVisibility() == View.VISIBLE)
			super.onDraw(canvas);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (getVisibility() == View.VISIBLE) {
			if (!dropAllowed)
				super.dispatchDraw(canvas);
			else {
				final long dt = getDrawingTime();
				View child;
				for (int i = 0, childCount = getChildCount(); i < childCount; i++) {
					child = getChildAt(i);
					// on the first draw only a clock that is not pulled is
					// drawn.
					if ((child instanceof WPDigitalClock && !pullClock) || firstDrawDone)
						if (child.getVisibility() == View.VISIBLE) {
							drawChild(canvas, child, dt);
						}
				}
				firstDrawDone = true;
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Reattaching outside lock mode forces a new layout, which re-hides every child.
		if (!lockMode && dropAllowed) {
			laidOut = false;
			requestLayout();
			invalidate();
		}
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	/**
	 * The state of the {@link StatusBarView}.
	 * 
	 * @see {@link View#onSaveInstanceState()}
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		// Restore expects this exact Bundle with these keys; any other Parcelable would fail the
		// cast in onRestoreInstanceState.
		Bundle bundle = new Bundle();
		bundle.putParcelable("superstate", super.onSaveInstanceState());
		bundle.putBoolean("lock", lockMode);
		bundle.putBoolean("indexable", indexable);
		bundle.putBoolean("drop_allowed", dropAllowed);
		bundle.putBoolean("expand_allowed", expandAllowed);
		bundle.putBoolean("pull_clock", pullClock);
		bundle.putBoolean("screen", screenOn);
		return bundle;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;
		Parcelable superState =bundle.getParcelable("superstate");
		super.onRestoreInstanceState(superState);
		lockMode = bundle.getBoolean("lock");
		indexable = bundle.getBoolean("indexable");
		dropAllowed = bundle.getBoolean("drop_allowed");
		expandAllowed = bundle.getBoolean("expand_allowed");
		pullClock = bundle.getBoolean("pull_clock");
		screenOn = bundle.getBoolean("screen");
	}
	
}
