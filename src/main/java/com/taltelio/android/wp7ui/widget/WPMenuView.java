/*
 * Builds a bar of menu icons whose layout follows the display rotation: an inner LinearLayout
 * holds the icons in a row at 0 and 180 degrees and in a column at 90 and 270. Each Icon is a text
 * view with a compound drawable placed on the side matching the rotation, swapped for a pressed
 * image while touched. onDraw paints three small dots whose position also depends on rotation.
 * Key-down events are swallowed while the view is both blocked and disabled.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.taltelio.android.wp7ui.Theme;

public class WPMenuView extends LinearLayout {

	public final static String TAG = WPMenuView.class.getSimpleName();
	
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private boolean blocked = false;

	private boolean expanded = false;
	
	private int pendingIndex = -1;
	
	private final int dotGap, shortDelay,
						smallOffset, mediumOffset,
						largeOffset, longDelay;

	private OnExpandListener expandListener;
	private final Handler handler = new Handler();
	private final Rect bounds = new Rect(),
					   clipBounds = new Rect();

	private Resources resources;
	private DisplayMetrics displayMetrics;
	
	private LinearLayout iconContainer;
	
	/**
	 * srcResId and srcDownResId use -1 for no image; orientation is the display rotation read in
	 * init, and it decides which side the image sits on.
	 */
	public static final class Icon extends WPTextView {
		
		private int srcResId = -1, srcDownResId = -1, orientation;
		
		public Icon(Context context) {
			
			super(context);
			init();
			
		}
		
		public Icon(Context context, AttributeSet attrs) {
			
			super(context, attrs);
			setAttrs(attrs);
			init();
			
		}
		
		public Icon(Context context, AttributeSet attrs, int defStyle) {

			super(context, attrs, defStyle);
			setAttrs(attrs);
			init();
			
		}
		
		private void setAttrs(AttributeSet attrs) {
		
			setSrc(attrs.getAttributeResourceValue("http://schema.wp7ui.example/wp7ui", "src", -1));
			setSrcDown(attrs.getAttributeResourceValue("http://schema.wp7ui.example/wp7ui", "srcDown", -1));
			
		}
		
		private void init() {
			
			// Rotation is read once, so an icon keeps this placement until it is created again.
			orientation = getDisplayRotation(getContext());
			
			setCompoundDrawablePadding(12);
			setPadding(2,2,2,2);
			setTextColor(Theme.isDarkTheme() ? Color.WHITE : Color.BLACK);
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6f);
			setClickable(true);
			
			// At 270 degrees text aligns right, at 90 it aligns left, and upright rotations center
			// it, matching the image sides chosen in setDrawable: right, left and top.
			switch(orientation) {
			
			case Surface.ROTATION_270:
				setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				break;
			case Surface.ROTATION_90:
				setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				break;
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				setGravity(Gravity.CENTER);
				break;
			
			}
			
		}
		
		public final void setSrcDown(int resId) {
			
			srcDownResId = resId;
			
		}
		
		public final void setSrc(int resId) {
			
			srcResId = resId; 
			setDrawable(srcResId);

		}
		
		/**
		 * Returns the first non-null compound drawable's intrinsic width or height, checked in the
		 * order left, top, right, bottom; returns -1 when the icon has no image.
		 */
		public final int getDrawableSize(boolean width) {
			
			final Drawable[] drawables = getCompoundDrawables();
			
			for(Drawable drawable : drawables) {
				if(drawable != null) {
					return (width ? drawable.getIntrinsicWidth() : drawable.getIntrinsicHeight());
				}
			}
			
			return -1;
			
		}
		
		private final void setDrawable(int resId) {
			
			// -1 means no image here, and 0 clears it.
			if (resId == -1)
				resId = 0;
			
			switch(orientation) {

			case Surface.ROTATION_270:
				setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
				break;
			case Surface.ROTATION_90:
				setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
				break;
			case Surface.ROTATION_0:
			case Surface.ROTATION_180:
				setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
				break;
			
			}

		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			
			// A disabled icon keeps its normal image and gets only the default touch handling.
			if (!isEnabled())
				return super.onTouchEvent(event);
				
			switch(event.getAction()) {
			
			// Press shows the pressed image if one is set. Release or cancel always restores the
			// normal image, which clears the image when src is -1.
			case MotionEvent.ACTION_DOWN:
				if (srcDownResId != -1)
					setDrawable(srcDownResId);
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				setDrawable(srcResId);
				break;
			
			}
			
			// The default handling still runs and its result is returned, so clicks keep working.
			return super.onTouchEvent(event);
			
		}
	
	}
	
	public interface OnExpandListener {
	}
	
	public final void setOnExpandListener(OnExpandListener listener) {
		
		expandListener = listener;
		
	}
	
	/**
	 * The chained constructor calls init().
	 */
	public WPMenuView(Context context) {

		this(context, null);
		
	}
	
	public WPMenuView(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
		final Resources resources = context.getResources();
		
		// Each value is its base number times the display density, plus 0.5 and truncated to
		// round; at density 1.5, dotGap is 9 and smallOffset is 150.
		dotGap = (int) (6 * resources.getDisplayMetrics().density + 0.5f);
		
		smallOffset = (int) (100 * resources.getDisplayMetrics().density + 0.5f);
		mediumOffset = (int) (150 * resources.getDisplayMetrics().density + 0.5f);
		largeOffset = (int) (200 * resources.getDisplayMetrics().density + 0.5f);
		
		longDelay = (int) (2000 * resources.getDisplayMetrics().density + 0.5f);
		shortDelay = (int) (1000 * resources.getDisplayMetrics().density + 0.5f);
		
		// setAttrs has an empty body, so the null attrs passed by the one-argument constructor is
		// accepted.
		setAttrs(attrs);
		init();
		
	}
	
	private void setAttrs(AttributeSet attrs) {
		
	}
	
	private final void init() {
		
		setBackgroundColor(Theme.isDarkTheme() ? Theme.DARK_BACKGROUND : Theme.LIGHT_BACKGROUND);
		
		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		iconContainer = new LinearLayout(getContext());
		
		// Row for upright rotations, column for sideways ones; init runs only from the
		// constructor, so a later rotation change is not applied here.
		switch(getDisplayRotation(getContext())) {
		
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			iconContainer.setOrientation(LinearLayout.HORIZONTAL);
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			iconContainer.setOrientation(LinearLayout.VERTICAL);
			break;
		
		}
		
		setGravity(Gravity.CENTER);
		iconContainer.setGravity(Gravity.CENTER);
		iconContainer.setFocusable(true);
		iconContainer.setFocusableInTouchMode(true);
		iconContainer.setClickable(true);
		
		addView(iconContainer);
		
	}
	
	/**
	 * Icons go into the inner container rather than this view, so they follow its row or column
	 * orientation.
	 */
	public final void addIcon(Icon icon) {
		iconContainer.addView(icon); 
	}
	 
	public final void setExpanded(boolean isExpanded) {
		
		if (expanded != isExpanded) {
			
			expanded = isExpanded;
			
		}
		
	}
	 
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Dot color is the opposite of the theme background: white on dark and black on light.
		paint.setColor(Theme.isDarkTheme() ? Color.WHITE : Color.BLACK);
		paint.setAntiAlias(true);
		paint.setDither(true);
		
		paint.setStyle(Paint.Style.FILL);
		
		final int orientation = getDisplayRotation(getContext());
		
		// Draw three dots, placed according to the display rotation.
		switch (orientation) {

		// Portrait
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:

			// toPixels with COMPLEX_UNIT_PX returns its input unchanged, so these are raw pixels.
			// Portrait dots start at 85% of the width, 16 pixels from the top, spaced 16 apart
			// with radius 4; at width 480 they sit at x 408, 424 and 440.
			final float top = toPixels(16);
			final float left = toPixels(getWidth() * 0.85f);
			
			for (int i = 0; i < 3; i++) {

				canvas.drawCircle(left + (i * 16), top, 4, paint);
				
			}

			break;
		
		// Landscape
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			
			// At 270 degrees the dots run down from 85% of the height, 16 pixels in from the right
			// edge; at 90 degrees they run down from 15% of the height, 16 pixels from the left.
			final float gravityLeft = toPixels(orientation == Surface.ROTATION_270 ?
											getWidth() - 16 : 16);
			final float gravityTop = orientation == Surface.ROTATION_270 ?
										toPixels(getHeight() * 0.85f) :
										toPixels(getHeight() * 0.15f);
			
			for (int i = 0; i < 3; i++) {

				canvas.drawCircle(gravityLeft, gravityTop + (i * 16), 4, paint);
				
			}
			
			break;

		}
		
	}
	
	/**
	 * Looks up the resources and display metrics on first use and keeps them in fields for later
	 * calls.
	 */
	private float toPixels(float i) {
		
		if (resources == null)
			resources = getContext().getResources();
		
		if (displayMetrics == null)
			displayMetrics = resources.getDisplayMetrics();
		
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, i, displayMetrics);
		
	}
	
	/**
	 * Returns the display's Surface.ROTATION_* value; Display.getOrientation() is the older name of
	 * getRotation().
	 */
	public final static int getDisplayRotation(Context context) {
        return ((WindowManager)context.
        		getSystemService(Context.WINDOW_SERVICE))
            .getDefaultDisplay().getOrientation();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// Only a key-down while blocked and disabled is consumed; every other event, key-ups
		// included, takes the normal dispatch.
		boolean isDown = (event.getAction() == KeyEvent.ACTION_DOWN);
		
		return (isDown && blocked) && !isEnabled() ?
				true : super.dispatchKeyEvent(event);
	
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
	}
	
}
