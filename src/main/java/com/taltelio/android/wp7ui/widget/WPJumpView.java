/*
 * Shows a grid of 27 letter tiles, '#' then 'a' to 'z', and reports the chosen letter to an
 * OnLetterSelectListener, whether it is picked by tapping a tile or by pressing a letter key. The
 * constructors read attributes, create the listener that removes the view when hiding ends, and
 * add one WPTextView per letter. onLayout places the tiles in a 4x7 or 7x4 grid by orientation
 * and, when animate is set, gives each tile a flip-in rotation. A tap, a letter key or Back all
 * end in hide(), which reports whether a letter was picked and gives every tile a flip-out
 * rotation. Through HideAnimationListener, the view is removed from the WindowManager when the
 * first tile's animation ends, and dispatchKeyEvent swallows keys while that animation runs.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import com.taltelio.android.wp7calculator.RotationAnimation;
import com.taltelio.android.wp7ui.Theme;

import java.util.Random;

/**
 * Displays a collection of letters in a grid.
 * The calling class should implement the
 * {@link OnLetterSelectListener} interface, which notifies the
 * calling class of the selected letter via the provided call-
 * back: {@link OnLetterSelectListener#onLetterSelected(Character)}.
 */
public class WPJumpView extends android.view.ViewGroup {

	public static final String TAG = WPJumpView.class.getSimpleName();
	public static final String PACKAGE_NAME = WPJumpView.class.getPackage().getName();
	
	private static final Random random = new Random();
	
	private static final AccelerateInterpolator accelerateInterpolator =
			new AccelerateInterpolator(0.7f);
	
	private static final DecelerateInterpolator decelerateInterpolator =
			new DecelerateInterpolator(0.7f);
	
	private static final boolean DEBUG = Log.isLoggable(TAG, Log.VERBOSE);
	private static final int GRID = 0;

	private static final int THEME_COLOR =
		Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? 0x014C0162 : 0x004C0162;
	
	/**
	 * Index 0 holds '#', so letter n of the alphabet sits at index n; dispatchKeyEvent relies on
	 * this offset to map key codes to letters.
	 */
	private static final String[] LETTERS = new String[] {"#", "a", "b", "c", "d", "e",
																"f", "g", "h", "i", "j",
																"k", "l", "m", "n", "o",
																"p", "q", "r", "s", "t",
																"u", "v", "w", "x", "y",
																"z"};
	
	/**
	 * onLetterSelected fires before hide(), and onSelectionChanged fires from inside hide() with
	 * whether a letter was picked, so Back also produces an onSelectionChanged call.
	 */
	public interface OnLetterSelectListener {
		public void onLetterSelected(Character letter);
		public void onSelectionChanged(boolean changed);
	}
	
	private OnLetterSelectListener letterSelectListener;
	public final void setOnLetterSelectListener(OnLetterSelectListener listener) {
		this.letterSelectListener = listener;
	}
		
	private int color = Theme.getDefaultColor();
	private int emptyColor = 0;
	
	private int type = 0;
	private boolean animate = true;
	private boolean animating = false;
	private boolean showing = false;
	private boolean lettersEnabled = true;
	/**
	 * Set to true just before a letter is reported; hide() hands its value to onSelectionChanged.
	 */
	private boolean letterSelected = false;
	
	/**
	 * Milliseconds, used for both the flip-in and the flip-out rotation; setAnimationDuration
	 * ignores values of zero or less.
	 */
	private int animationDuration = 200; // Animation time.
	
	public WPJumpView(Context context, AttributeSet attrs) { 
		super(context, attrs);
		
		// Attributes are read before createLetters, so a color given in layout XML becomes the
		// tile background; a later setColor call only stores the color and does not recolor tiles
		// already created.
		setAttrs(attrs);
		
		// Created before the tiles exist, because hide() and the Back key use it without a null
		// check.
		animationListener = new HideAnimationListener(getContext(), this);
		
		createLetters();
	}
	
	public WPJumpView(Context context, AttributeSet attrs, int defStyle) { 
		super(context, attrs);
		
		setAttrs(attrs);
		
		animationListener = new HideAnimationListener(getContext(), this);
	
		createLetters();
	}
		
	/**
	 * attrs must not be null. Each lookup falls back to the current field value, so a missing
	 * attribute keeps the default set in the field declaration.
	 */
	private void setAttrs(AttributeSet attrs) {

		setAnimate(attrs.getAttributeBooleanValue("http://schema.wp7ui.example/wp7ui","animate",animate));
		setColor(attrs.getAttributeIntValue("http://schema.wp7ui.example/wp7ui", "color", color));
		setEmptyColor(attrs.getAttributeIntValue("http://schema.wp7ui.example/wp7ui", "emptyColor", emptyColor));
		
	}
	
	private void createLetters() {
		
		// At construction type is still 0, which is GRID, and lettersEnabled is true, so both
		// constructors build the tiles.
		if (!lettersEnabled
				|| type != GRID)
			return;
		
		LayoutParams layoutParams =
				new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		
		final int NUM_LETTERS = LETTERS.length;
		for (int i = 0; i < NUM_LETTERS; i++) {
			
			final WPTextView view = new WPTextView(getContext());
			
			view.setBackgroundColor(color);
			view.setText(LETTERS[i]);
			// The tag carries the letter as a Character, and the click listener reads it back
			// through toString().charAt(0).
			view.setTag(LETTERS[i].charAt(0));
			
			// Every tile shares this one listener, which tells the tiles apart only by their tag.
			view.setOnClickListener(letterClickListener);
			
			view.setTextColor(Color.WHITE);
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
			
			view.setGravity(Gravity.BOTTOM | Gravity.LEFT);
			view.setSingleLine();
	
			view.setPadding(3,0,3,3);
			
			addView(view, layoutParams);

		}

	}

	private final View.OnClickListener letterClickListener =
			new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			
			// Without a listener a tap still closes the grid, but nothing is reported and
			// letterSelected is left unchanged.
			if (letterSelectListener != null) {
				letterSelected = true;
				Character letter = view.getTag().toString().charAt(0);
				letterSelectListener.onLetterSelected(letter);
			}
			
			hide();
			
		}
		
	};
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		final int NUM_CHILDREN = getChildCount();
		final int WIDTH = getWidth();
		final int HEIGHT = getHeight();
		final boolean LANDSCAPE = isLandscape();
		
		if (type == GRID) {

			View child;

			// Seven columns by four rows in landscape and four by seven in portrait; either way
			// the 28 cells hold the 27 letters.
			final int GRID_COLUMNS = LANDSCAPE ? 7 : 4;
			final int GRID_ROWS = LANDSCAPE ? 4 : 7;
			
			final int MARGIN = 9;
			// Each cell is an equal share of the view minus 12 pixels, stepped by the cell plus a
			// 9-pixel margin. For example, portrait 480x800 gives items of 108x102 and steps of
			// 117 across and 111 down, so tile 0 spans (9,9) to (117,111), tile 1 starts at x=126,
			// and tile 4 starts a new row at y=120.
			final int ITEM_WIDTH = (WIDTH / GRID_COLUMNS) - 12;
			final int ITEM_HEIGHT = (HEIGHT / GRID_ROWS) - 12;
			final int VIEW_WIDTH = MARGIN + ITEM_WIDTH;
			final int VIEW_HEIGHT = MARGIN + ITEM_HEIGHT;
			final int ITEM_DEGREES = 90;
			
			int moveLeft = MARGIN;
			int moveTop = MARGIN;
			
			RotationAnimation animation;
			
			for (int i = 0; i < NUM_CHILDREN; i++) {
				
				child = getChildAt(i);
				
				if (child.getVisibility() == View.GONE)
					continue;
				
				if (i > 0
						&& i%GRID_COLUMNS == 0) {
					moveTop += (VIEW_HEIGHT);
					moveLeft = MARGIN;
				}
				
				child.layout(moveLeft, moveTop, moveLeft+ITEM_WIDTH, moveTop+ITEM_HEIGHT);
				
				moveLeft += (VIEW_WIDTH);

		
				// A new RotationAnimation from ITEM_DEGREES to 0 is attached to each tile on every
				// layout pass while animate is set, so each relayout replays the flip-in.
				if (animate) {
					
					animation = new RotationAnimation(
							ITEM_DEGREES, 0f,
							0.0f, 0.5f);
					animation.setDuration(animationDuration);
					animation.setInterpolator(decelerateInterpolator);
					child.setAnimation(animation);
				
				}
				
			}
			
		}
		
	}
	
	@Override
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public final boolean isLandscape() {
		return getContext().getResources().getConfiguration().orientation
				== Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * nextInt(0xff) returns 0 to 254, so no channel reaches 255; alpha is always fully opaque.
	 */
	public static final int getRandomColor() {
		return Color.argb(0xff,
				random.nextInt(0xff),
				random.nextInt(0xff),
				random.nextInt(0xff));
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Swallow key events while animating.
		if (animating)
			return true;

		boolean handled = false;
		// Only the first key-down counts; auto-repeats and key-ups fall through to the default
		// dispatch below.
		if (event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			
			final int keyCode = event.getKeyCode();
			
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				
				hide();
				handled = true;
				
			}
			
			else if (keyCode >= KeyEvent.KEYCODE_A
					&& keyCode <= KeyEvent.KEYCODE_Z) {
			
				if (letterSelectListener != null) {
				
					letterSelected = true;
					// Key codes A to Z are consecutive, and adding one skips '#': KEYCODE_C gives
					// (C - A) + 1 = 3, which is "c".
					final Character letter = LETTERS[(keyCode - KeyEvent.KEYCODE_A) + 1].charAt(0);
					letterSelectListener.onLetterSelected(letter);
					
				}
				
				hide();
				handled = true;
				
			}
			
		}
		
		// Anything other than a first press of Back or a letter goes to the normal ViewGroup
		// dispatch.
		if (!handled) {
			handled = super.dispatchKeyEvent(event);
		}
		
		return handled;
	}
		
	final HideAnimationListener animationListener;
	
	/**
	 * Its start marks the jump view as animating, so key events are swallowed. Its end clears the
	 * animating and showing flags and takes the view out of the window through the WindowManager
	 * looked up from the view's context.
	 */
	private static final class HideAnimationListener
						implements Animation.AnimationListener {
		
		private final Context context;
		private final WPJumpView jumpView;
		private final WindowManager windowManager;

		private boolean finished = false;
		
		private HideAnimationListener(Context context, WPJumpView view) {
			this.context = context;
			this.jumpView = view;
			
			windowManager =
				(WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			
			jumpView.setAnimating(false);
			jumpView.setShowing(false);
			
			removeFromWindow();
			
		}

		public final void removeFromWindow() {
			
			// WindowManager.removeView expects the view to have been added through a
			// WindowManager. It is reached from the end of the first tile's flip-out, or directly
			// from hide() when animate is off.
			windowManager.removeView(jumpView);
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		/**
		 * Sets the animating flag, so key events are swallowed during the hide animation.
		 */
		@Override
		public void onAnimationStart(Animation animation) {
			jumpView.setAnimating(true);
			
		}
		
	}
	
	/**
	 * Reports the selection state first, then gives every tile a rotation from 0 to -90 with an
	 * accelerating interpolator. Only tile 0 carries animationListener, so removal happens once,
	 * when that tile finishes; all tiles share one duration, so they finish together. With animate
	 * off, the view is removed at once.
	 */
	public final void hide() {
		
		final int NUM_BUTTONS = getChildCount();
		final int WIDTH = getWidth();
		final int WIDTH_CENTER = WIDTH / 2;
		
		if (letterSelectListener != null)
			letterSelectListener.onSelectionChanged(letterSelected);
		
		if (!animate)
			animationListener.removeFromWindow();
		
		for (int i = 0; i < NUM_BUTTONS; i++) {
			
			final View child = getChildAt(i);
			
			final float moveX = (WIDTH_CENTER - (child.getLeft() + child.getMeasuredWidth()/2))
					/ WIDTH;
			
			final Animation animation = new RotationAnimation(
				0.0f,	-90.0f,
				0.0f,
				0.5f);
			animation.setDuration(animationDuration);
			animation.setInterpolator(accelerateInterpolator);
		
			if (i == 0)
				animation.setAnimationListener(animationListener);
			
			child.setAnimation(animation);
			
		}
		
		// Redraws so the newly attached animations begin on the next frame.
		invalidate();
		
	}
	
	public final void setShowing(boolean s) {
		
		showing = s;
		
	}
	
	/**
	 * Only GRID (0) is accepted; any other value leaves the type unchanged.
	 */
	public final void setType(int typeInt) {
		
		if (typeInt == GRID)
			type = typeInt;
		
	}
	
	public final int getType() {
		
		return type;
		
	}
	
	public final void setAnimating(boolean isAnimating) {
		
		animating = isAnimating;
		
	}

	public final void setAnimate(boolean animate) {
		
		this.animate = animate;
		
	}
	
	public final int getAnimationDuration() {
		
		return this.animationDuration;
		
	}
	
	public final void setAnimationDuration(int duration) {
		
		if (duration > 0)
			this.animationDuration = duration;
		
	}
	
	public final void setEmptyColor(int emptyColor) {
		
		this.emptyColor = emptyColor;
		
		postInvalidate();
		
	}
	
	public final int getEmptyColor() {
		
		return emptyColor;
		
	}
	
	public final void setColor(int color) {
		
		this.color = color;
				
		postInvalidate();
		
	}
	
	public final int getColor() {
		
		return this.color;
		
	}
	
	/**
	 * Keeps only animate and color; emptyColor and the selection flags are not saved.
	 */
	@Override
	public Parcelable onSaveInstanceState() {
		
		Bundle state = new Bundle();
		state.putParcelable("superstate", super.onSaveInstanceState());
		
		state.putBoolean("animate", animate);
		state.putInt("color", color);
		
		return state;
		
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
		
		// The cast requires the Bundle built by onSaveInstanceState above. The restored color goes
		// through setColor, which does not recolor existing tiles.
		Bundle bundle = (Bundle)state;
		
		super.onRestoreInstanceState(bundle.getParcelable("superstate"));
		
		setAnimate(bundle.getBoolean("animate"));
		setColor(bundle.getInt("color")); 
		
	}
	
}
