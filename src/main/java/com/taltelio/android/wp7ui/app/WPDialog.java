/*
 * Builds a dialog whose window has no title bar and whose content is a themed layout, made in
 * code, of a title, one replaceable message view and up to two buttons. The constructor builds the
 * views, and the button setters create each button once and size the pair by weight. The first
 * show() attaches the button row and sets the content, so full height and buttons must be set
 * before that call. On start, on stop and on each focus change it broadcasts whether it is active,
 * with the theme background color and the package name.
 */
package com.taltelio.android.wp7ui.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.taltelio.android.wp7ui.Theme;
import com.taltelio.android.wp7ui.widget.WPButtonView;
import com.taltelio.android.wp7ui.widget.WPTextView;

/**
 * <p>This {@link Dialog} is a simple extension of Android's {@link Dialog}
 * class, restyled for Windows Phone 7.
 */
public class WPDialog extends Dialog {
	/**
	 * This represents the logging tag
	 * for all debug messages brought from
	 * this Class.
	 */
	public static final String TAG = WPDialog.class.getSimpleName();
	
	// Root container view.
	private RelativeLayout contentLayout;
	private LinearLayout bodyLayout;
	
	// Title TextView.
	private WPTextView titleView;
	
	// Message container view.
	private LinearLayout messageContainer;
	
	// Button containers and buttons.
	private LinearLayout buttonContainer;
	/**
	 * Template copied into fresh params for each button, so no button ever changes this shared
	 * instance.
	 */
	private final LinearLayout.LayoutParams buttonParams 
		= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
	private WPButtonView positiveButton;
	private WPButtonView negativeButton;
	
	// Background.
	private final ColorDrawable background = new ColorDrawable(Color.WHITE);
	
	// Extra data.
	private int buttonCount = 0;
	/**
	 * Read only during the first show(); changing it afterwards does not change the layout.
	 */
	private boolean fullHeight = false;
	/**
	 * Guards the window setup so requestFeature runs once.
	 */
	private boolean windowConfigured = false;
	/**
	 * Becomes true after the first show(); later calls skip the layout steps and only show the
	 * window again.
	 */
	private boolean shown = false;

	public WPDialog(final Context context) {
		super(context, -1);
		// Built here, before any setter can run, because the title, message and button setters all
		// write into views this call creates.
		buildLayout();
	}	
	
	/**
	 * @param hasFocus
	 * @see android.app.Dialog#onWindowFocusChanged(boolean)
	 */
	@Override
	public void onWindowFocusChanged(final boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Reports activity on every focus change, not only on start and stop, so receivers see
		// false while another window holds focus.
		sendDialogBroadcast(hasFocus);
	}
	
	/**
	 * @see android.app.Dialog#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		sendDialogBroadcast(false);
	}
	
	/**
	 * @see android.app.Dialog#onStart()
	 */
	@Override
	protected void onStart() {
		super.onStart();
		sendDialogBroadcast(true);
	}
	
	/**
	 * Sends an Intent to all receivers of this Dialog
	 * that this has started or is exiting.
	 * 
	 * @param active
	 */
	private final void sendDialogBroadcast(final boolean active) {
		// All dialogs use the same action, so receivers tell them apart by the package extra; the
		// background extra uses the same theme color as the layout.
		final Intent i = new Intent("com.example.android.wp7ui.action.DIALOG");
		i.putExtra("active",active);
		i.putExtra("background",
			Theme.isDarkTheme() ? Theme.darkBackgroundColor : Theme.lightBackgroundColor);
		i.putExtra("package",getContext().getPackageName());
		getContext().sendBroadcast(i);
	}
	
	/**
	 * Configures the window and builds the title, message and button containers.
	 */
	private void buildLayout() {
		// requestFeature has to come before content is set; setContentView happens only in show(),
		// so the constructor is early enough.
		if(!this.windowConfigured) {
			final Window window = getWindow();
			window.requestFeature(Window.FEATURE_NO_TITLE);
			// The window drawable is white, but the content layout paints the theme color over it.
			window.setBackgroundDrawable(this.background);
			window.setGravity(Gravity.TOP);
			this.windowConfigured = true;
		}
		
		this.contentLayout = new RelativeLayout(getContext().
			getApplicationContext());
		// One params instance is shared by the content layout and the message container.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		this.contentLayout.setLayoutParams(params);
		this.contentLayout.setBackgroundColor(Theme.isDarkTheme() ? Theme.darkBackgroundColor : Theme.lightBackgroundColor);
		this.contentLayout.setPadding(24,20,24,20);
		
		this.bodyLayout = new LinearLayout(getContext().getApplicationContext());
		this.bodyLayout.setOrientation(LinearLayout.VERTICAL);
		this.bodyLayout.setLayoutParams(new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT));
		
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
		// Space between the title and the message.
		p.bottomMargin = 18;
		
		this.titleView = new WPTextView(getContext().getApplicationContext());
		this.titleView.setLayoutParams(p);
		this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PT,10);
		this.titleView.setTextColor(Theme.isDarkTheme() ? Color.WHITE : Color.BLACK);
		this.bodyLayout.addView(this.titleView);
		
		this.messageContainer = new LinearLayout(getContext()
				.getApplicationContext());
		this.messageContainer.setLayoutParams(params);
		this.messageContainer.setPadding(0,0,0,24);
		this.bodyLayout.addView(this.messageContainer);
		this.contentLayout.addView(this.bodyLayout);
		
		// The button row is built here but attached in show(), and only if at least one button
		// exists by then.
		this.buttonContainer = new LinearLayout(getContext().getApplicationContext());
		this.buttonContainer.setLayoutParams(new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT));
		this.buttonContainer.setOrientation(LinearLayout.HORIZONTAL);
		this.buttonContainer.setPadding(0,12,0,0);
		this.buttonContainer.setBackgroundColor(Theme.isDarkTheme()
				? Theme.darkBackgroundColor
				: Theme.lightBackgroundColor);
		// Weights are out of 100: a single button at 100 fills the row, and two at 50 split it
		// evenly.
		this.buttonContainer.setWeightSum(100.0f);
	}
	
	/**
	 * Creates the positive button once and adds it to the button container.
	 */
	private void addPositiveButton() {
		// The null check makes this idempotent, so buttonCount counts distinct buttons and stays
		// between 0 and 2.
		if(this.positiveButton == null) {
			this.buttonCount += 1;
			
			this.positiveButton = new WPButtonView(getContext()
				.getApplicationContext());
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(buttonParams);
			// The first button was created at weight 100, so both are reset to 50 here. For
			// example, negative first, then positive: count becomes 2, and the positive, added
			// last and so placed on the right, gets a left margin of 12 while the negative gets a
			// right margin of 12.
			if(this.buttonCount == 2) {
				LinearLayout.LayoutParams n = new LinearLayout.LayoutParams(buttonParams);
				n.weight = 50;
				p.weight = 50;
				p.leftMargin = 12;
				n.rightMargin = 12;
				this.negativeButton.setLayoutParams(n);
				this.positiveButton.setLayoutParams(p);
			} else {
				p.weight = 100;
			}
			this.positiveButton.setIsGray(true);
			this.positiveButton.setDialog(this);
			this.positiveButton.setLayoutParams(p);
			this.buttonContainer.addView(this.positiveButton);
		}
	}
	
	/**
	 * Creates the negative button once and adds it to the button container.
	 */
	private void addNegativeButton() {
		if(this.negativeButton == null) {
			this.buttonCount += 1;
			
			this.negativeButton = new WPButtonView(getContext()
				.getApplicationContext());
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(buttonParams);
			// Mirror of the positive case: the negative is added second here, so it sits on the
			// right and takes the left margin, and the positive takes the right margin.
			if(this.buttonCount == 2) {
				LinearLayout.LayoutParams n = new LinearLayout.LayoutParams(buttonParams);
				n.weight = 50;
				p.weight = 50;
				p.leftMargin = 12;
				n.rightMargin = 12;
				this.negativeButton.setLayoutParams(p);
				this.positiveButton.setLayoutParams(n);
			} else {
				p.weight = 100;
			}
			this.negativeButton.setIsGray(true);
			this.negativeButton.setDialog(this);
			this.negativeButton.setLayoutParams(p);
			this.buttonContainer.addView(this.negativeButton);
		}
	}
	
	@Override
	public void show() {
		if(!this.shown) {
			// The width always fills the screen; the height fills it only in full-height mode,
			// otherwise it wraps the content.
			getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, 
					this.fullHeight ? ViewGroup.LayoutParams.MATCH_PARENT : 
						ViewGroup.LayoutParams.WRAP_CONTENT);
			
			if(this.buttonCount > 0) {
				// In full height, the row is pinned to the bottom of the RelativeLayout, and the
				// body gets a bottom margin of 65 so its content stops above the row. Otherwise
				// the row simply follows the message inside the body column.
				if(this.fullHeight) {
					RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams)
						this.buttonContainer.getLayoutParams();
					p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					this.contentLayout.addView(this.buttonContainer,p);
					
					RelativeLayout.LayoutParams m = (RelativeLayout.LayoutParams)
						this.bodyLayout.getLayoutParams();
					m.bottomMargin = 65;
					this.bodyLayout.setLayoutParams(m);
				} else {
					this.bodyLayout.addView(this.buttonContainer);
				}
			}
			
			// Content is set once, after the window feature was requested in the constructor.
			super.setContentView(this.contentLayout);
			this.shown = true;			
		}
		// Runs on every call, so a dismissed dialog can be shown again with the layout it already
		// built.
		super.show();
	}
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		super.onSaveInstanceState();
	}
	
	/**
	 * @param fullHeight
	 */
	public void setFullHeight(final boolean fullHeight) {
		this.fullHeight = fullHeight;
	}
	
	/**
	 * @param message
	 */
	public void setMessage(final CharSequence message) {
		// The message is drawn at 8pt, smaller than the 10pt title, in the color that contrasts
		// with the theme.
		final WPTextView tv = new WPTextView(getContext().getApplicationContext());
		tv.setText(message);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PT,8);
		tv.setTextColor(Theme.isDarkTheme() ? Color.WHITE : Color.BLACK);
		setMessageView(tv);
	}
	
	/**
	 * @param messageView
	 */
	public void setMessageView(final View messageView) {
		// Clearing first keeps at most one message view, so each call replaces the previous
		// message.
		this.messageContainer.removeAllViews();
		this.messageContainer.addView(messageView);
	}
	
	/**
	 * @param title
	 */
	@Override
	public void setTitle(final CharSequence title) {
		// The custom title view is what appears, since the window's title bar is turned off; the
		// super call keeps the dialog's own title in step.
		this.titleView.setText(title);
		super.setTitle(title);
	}
	
	/**
	 * @param resid
	 */
	@Override
	public void setTitle(final int resid) {
		this.titleView.setText(resid);
		super.setTitle(resid);
	}

	/**
	 * @param text
	 * @param listener
	 */
	public WPDialog setNegativeButton(final String text, 
			final DialogInterface.OnClickListener listener) {		
		// The text and listener setters each call addNegativeButton again; the null check makes
		// that harmless, and it also lets them be called alone.
		addNegativeButton();
		setNegativeText(text);
		setNegativeListener(listener);
		return this;
	}
	
	/**
	 * @param resId
	 * @param listener
	 */
	public WPDialog setNegativeButton(final int resId, 
			final DialogInterface.OnClickListener listener) {		
		// Resolves the string resource and delegates to the String overload.
		return setNegativeButton(
				getContext().getResources().getString(resId), listener);
	}
	
	/**
	 * @param text
	 * @param listener
	 */
	public WPDialog setPositiveButton(final String text, 
			final DialogInterface.OnClickListener listener) {
		addPositiveButton();
		setPositiveText(text);
		setPositiveListener(listener);
		return this;
	}
	
	/**
	 * @param resId
	 * @param listener
	 */
	public WPDialog setPositiveButton(final int resId, 
			final DialogInterface.OnClickListener listener) {
		return setPositiveButton(
			getContext().getResources().getString(resId), listener);
	}
	
	/**
	 * @param listener
	 */
	public void setNegativeListener(final DialogInterface
			.OnClickListener listener) {
		// Calling this first creates the button with no text yet, and it counts toward the
		// two-button layout.
		addNegativeButton();
		this.negativeButton.setDialogClickListener(listener, -2445);
	}
	
	/**
	 * @param listener
	 */
	public void setPositiveListener(final DialogInterface
			.OnClickListener listener) {
		// Same as the negative listener: the button is created if needed before the listener is
		// attached.
		addPositiveButton();
		this.positiveButton.setDialogClickListener(listener, -1984);
	}
	
	/**
	 * @param text
	 */
	public void setNegativeText(final CharSequence text) {
		addNegativeButton();
		this.negativeButton.setText(text);
	}
	
	/**
	 * @param text
	 */
	public void setPositiveText(final CharSequence text) {
		addPositiveButton();
		this.positiveButton.setText(text);
	}
}
