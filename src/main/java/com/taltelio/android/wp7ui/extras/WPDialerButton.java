package com.taltelio.android.wp7ui.extras;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;

import com.taltelio.android.wp7ui.FontManager;
import com.taltelio.android.wp7ui.Theme;

/**
 * A dialer button showing a large text
 *   followed by a smaller text.
 * 
 */
public class WPDialerButton extends Button {
	
	public static final String TAG = WPDialerButton.class.getSimpleName();
	
	// Button states.
	private static final int STATE_NORMAL = -2763;
	private static final int STATE_RELEASED = -4562;
	private static final int STATE_PRESSED = -3671;
	private static final int STATE_DISABLED = -5923;
	
	protected int state;
	private String largeText;
	private String smallText;
	
	private static final Spannable.Factory spannableFactory = 
			Spannable.Factory.getInstance();
	
	/**
	 * One span instance is shared by every button and every rebuilt Spannable.
	 */
	private static final RelativeSizeSpan smallSizeSpan = 
			new RelativeSizeSpan(0.5f);
	
	public WPDialerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attributes are read before init(), so updateText() runs again in init() once the font
		// and gravity are set.
		setAttrs(attrs);
		init();
	}
	
	public WPDialerButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttrs(attrs);
		init();
	}
	
	/**
	 * attrs is used without a null check, so these constructors need a non-null AttributeSet.
	 */
	private void setAttrs(final AttributeSet attrs) {
		final Resources res = getContext().getResources();
		final String pkgName = getContext().getPackageName();
		
		setLargeText(Theme.resolveString(res, pkgName,  
					attrs.getAttributeValue(
							"http://schema.widgets.example/wp7ui", 
							"largeText")));
		
		setSmallText(Theme.resolveString(res, pkgName,  
					attrs.getAttributeValue(
							"http://schema.widgets.example/wp7ui", 
							"smallText")));
	}
	
	protected void updateText() {
		// The lengths.
		final int smallLength = 
				smallText == null ? 0 : smallText.length();
		
		final int largeLength = 
				largeText == null ? 0 : largeText.length();
		
		// Nothing is shown unless both parts are non-empty; clearing either one leaves the
		// previous text on the button.
		if (smallLength == 0 || largeLength == 0) return;
		
		//set the View content
		final Spannable span = spannableFactory.newSpannable(
				largeText + " " + smallText);
		
		// The small span starts one past the large text to skip the joining space. Example: "1"
		// and "ABC" give "1 ABC", and the span covers indices 2 to 5.
		span.setSpan(
				smallSizeSpan, // Span to attach.
				largeLength + 1, // Start at.
				span.length(), // End at.
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Span flag.
		
		super.setText(span);
	}
	
	private void init() {
		FontManager.init(getContext().getAssets());
		setGravity(Gravity.CENTER);
		
		setLineSpacing(0f, 1.1f);
		setTypeface(FontManager.getInstance().getTypeface());
		
		updateText();
		setState(STATE_NORMAL);
	}
	
	public void setLargeText(final String txt) {
		largeText = txt;
		updateText();
	}
	
	public void setSmallText(final String txt) {
		smallText = txt;
		updateText();
	}
	
	/**
	 * Sets a new state 
	 *    and updates appearance. 
	 * 
	 * @param newState
	 * The new state. Can be
	 *    one of {@link #STATE_NORMAL},
	 *      {@link #STATE_RELEASED},
	 *      {@link #STATE_DISABLED},
	 *      or {@link #STATE_PRESSED}.
	 */
	private void setState(final int newState) {
		// Each case returns early when the button is already in that state, which skips the
		// repaint and the updateText() call.
		switch (newState) {
		
			case STATE_DISABLED: {
				if (state == STATE_DISABLED)
					return;
				
				setBackgroundColor(Theme.DISABLED_BACKGROUND);
				setTextColor(Theme.DISABLED_TEXT);
				break;
			}
			
			case STATE_RELEASED: {
				if (state == STATE_RELEASED)
					return;
				
				// The recursive call stores STATE_NORMAL (or STATE_DISABLED) first. Then the assignment
				// below overwrites it with STATE_RELEASED, so a later RELEASED returns early.
				setState(STATE_NORMAL);
				break;
			}
			
			case STATE_PRESSED: {
				if (state == STATE_PRESSED) 
					return;
				
				// A disabled button keeps the disabled look.
				if (!isEnabled()) {
					setState(STATE_DISABLED);
					return;
				}
				
				setBackgroundColor(Color.WHITE);
				setTextColor(Color.BLACK);
				break;
			}
			
			case STATE_NORMAL: {
				// A disabled button
				//   shows the disabled state.
				if (!isEnabled()) {
					setState(STATE_DISABLED);
					return;
				}
				
				if (state == STATE_NORMAL)
					return;
				
				setBackgroundColor(Theme.BUTTON_BACKGROUND);
				setTextColor(Color.WHITE);
				break;
			}
			
			// Unknown values skip the color change but are still stored in state.
			default: {
				break;
			}
		} 
		state = newState;
		updateText();
	}
		
	@Override
	public boolean onTouchEvent(MotionEvent me) {
		switch (me.getAction()) {
			case MotionEvent.ACTION_CANCEL: 
			case MotionEvent.ACTION_UP: {
				setState(STATE_RELEASED);
				break;
			} 
			
			case MotionEvent.ACTION_DOWN: {
				setState(STATE_PRESSED);	
				break;
			}
		}
		// The state is changed before the superclass sees the event, so the colors update even if
		// the superclass consumes it.
		return super.onTouchEvent(me);
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, 
			Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		// Focus shows the pressed colors and losing it the released ones.
		if (gainFocus) 
			setState(STATE_PRESSED);
		else 
			setState(STATE_RELEASED);
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		//begin boilerplate code so parent classes can save state
		Parcelable superState = super.onSaveInstanceState();
		Bundle state = new Bundle();
		state.putParcelable("superstate", superState);
		
		// These keys must match the ones read in onRestoreInstanceState.
		state.putString("secondary", largeText);
		state.putString("SMALLER", smallText);
		
		return state;
   }
	
	@Override
   public void onRestoreInstanceState(Parcelable ss) {
		//begin boilerplate code that allows parent classes to restore state
		Bundle bState = (Bundle) ss;
		// The cast assumes the Parcelable came from onSaveInstanceState above.
		super.onRestoreInstanceState(bState.getParcelable("superstate"));
		
		setLargeText(bState.getString("secondary"));
		setSmallText(bState.getString("SMALLER"));
   }
}
