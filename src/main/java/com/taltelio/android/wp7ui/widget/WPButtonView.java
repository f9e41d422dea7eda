package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import app.drawable.DrawableFactory;

import com.taltelio.android.wp7ui.FontManager;
import com.taltelio.android.wp7ui.Theme;
import com.taltelio.android.wp7ui.app.WPDialog;

public class WPButtonView
	extends Button
	implements View.OnClickListener
{
	
	public static final String TAG = WPButtonView.class.getSimpleName();

	// Standard layout variables.
	private int padding;
	/**
	 * In this class it decides between two background styles, 4/8 or 1/5, for the normal state; it
	 * is set through setIsGray.
	 */
	private boolean inDialog = false;

    /**
     * Starts at 0, which matches no state constant, so the first setState(BUTTON_NORMAL) always
     * applies a style.
     */
    protected int state;
	
	// The dialog to hold if a dialog is attached.
	private DialogHolder dialogHolder = new DialogHolder();

	public WPButtonView(Context context) {
		this(context, null);
	}

	public WPButtonView(Context context, AttributeSet attrs) {
		// A defStyle of -1 is passed on to Button unchanged.
		this(context, attrs, -1);
	}
	
	public WPButtonView(
        final Context context,
		final AttributeSet attrs,
        final int defStyle)
    {
		super(context, attrs, defStyle);
		// The null check is repeated in setAttrs, so calling it directly with null is harmless.
		if (attrs != null) setAttrs(attrs);
		initialize();
    }

	private final void setAttrs(AttributeSet attributeSet)
    {
        if (attributeSet != null) {
            setIsGray(attributeSet.getAttributeBooleanValue("http://schema.wp7ui.example/wp7ui", "inDialog", inDialog));
        }
    }

	private final void initialize()
	{
		// Runs before setTypeface, which reads the FontManager instance.
		FontManager.init(getContext().getAssets());
		
		// The XML top padding, or 18 if none is set, is reused on all four sides of the background
		// drawable.
		padding = getPaddingTop() > 0 ? getPaddingTop() : 18;
        
		setFocusable(true);
		setTypeface(FontManager.getInstance().getTypeface());
        setGravity(Gravity.CENTER);
        setOnClickListener(this);
        
        setState(BUTTON_NORMAL);
	}
	
	/** Constant for the normal background/text. */
    public static final int BUTTON_NORMAL = -2763;
	/** Constant for the touched background/text. */
    public static final int BUTTON_TOUCHED = -3671;
	/** Constant for the clicked background/text. */
    public static final int BUTTON_CLICKED = -4562;
	/** Constant for the disabled background/text. */
    public static final int BUTTON_DISABLED = -5923;

    /**
     * Change the styling of the button, giving it a style ranging from 
     * <code>BUTTON_NORMAL</code>, <code>BUTTON_TOUCHED</code>, 
     * <code>BUTTON_CLICKED</code>, or <code>BUTTON_DISABLED</code>.
     * Drawable styles 1-4 are used for the dark theme, 5-8 for the light one.
     */
    private void setState(final int state)
    {
        switch (state) // Which state to animate the button to.
        {
            /* The button is normal. */
            case BUTTON_NORMAL:
                // NORMAL on a disabled button is redirected to DISABLED, so setEnabled(false)
                // followed by a NORMAL request shows the disabled style.
                if (!isEnabled())
                {
                    setState(BUTTON_DISABLED);
                    return;
                }
                // Repeat requests return early, so neither the style nor refresh runs again;
                // callers that need a restyle must first change state to something else.
                if (this.state == BUTTON_NORMAL) return;
                
                if (inDialog) setBackgroundDrawable(DrawableFactory.createPaddedShape(Theme.isDarkTheme() ? 4 : 8, padding, padding));
                else          setBackgroundDrawable(DrawableFactory.createPaddedShape(Theme.isDarkTheme() ? 1 : 5, padding, padding));

                setTextColor(Theme.isDarkTheme() ? Color.WHITE : Color.BLACK);
                break;
            /* The button has been touched. */
            case BUTTON_TOUCHED:
                if (this.state == BUTTON_TOUCHED) return;

                setBackgroundDrawable(DrawableFactory.createPaddedShape(Theme.isDarkTheme() ? 2 : 6, padding, padding));
                setTextColor(Theme.isDarkTheme() ? Color.BLACK : Color.WHITE);
                break;
            /* The button has been clicked. */
            case BUTTON_CLICKED:
                if (this.state == BUTTON_CLICKED) return;
                // CLICKED is never stored; it just falls back to NORMAL, which records NORMAL
                // itself. The assignment after the switch then overwrites it with CLICKED, so the
                // next CLICKED request returns early.
                setState(BUTTON_NORMAL);
                break;
            /* The button is disabled. */
            case BUTTON_DISABLED:
                /* Don't repeat if we already set it like this. */
                if (this.state == BUTTON_DISABLED) return;
                /* Set the style for the disabled button. */

                setBackgroundDrawable(DrawableFactory.createPaddedShape(Theme.isDarkTheme() ? 3 : 7, padding, padding));
                setTextColor(Theme.isDarkTheme() ? Theme.disabledTextColor : Color.BLACK);

                break;
        }

        /* Declare the state so it's in a variable somwehere. */
        this.state = state;
        /* Refresh the view. */
        refresh();
    }
	
	/** Refresh the view after a state change; subclasses with extra state override this. */
	protected void refresh() { }
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
        // Re-evaluates the style; when disabling, this lands on DISABLED through the isEnabled
        // check.
        setState(BUTTON_NORMAL);
	}
	
	public final int getState() { return this.state; }
	
	public void setIsGray(boolean isGray)
    {
        inDialog = isGray;
        // The detour through DISABLED changes this.state so the NORMAL request is not skipped and
        // the new background style is applied.
        setState(BUTTON_DISABLED);
        setState(BUTTON_NORMAL);
    }
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
		/* The preferred event if this button isn't enabled, it will be ignored. */
		if (!isEnabled()) return super.onTouchEvent(event);
        // Only the style changes here; the event still goes to Button, so clicks and listeners
        // work as usual.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                setState(WPButtonView.BUTTON_TOUCHED);
                break;
            case MotionEvent.ACTION_UP:
                setState(WPButtonView.BUTTON_CLICKED);
                break;
            case MotionEvent.ACTION_CANCEL:
                setState(WPButtonView.BUTTON_CLICKED);
                break;
        }
		
		/* Now return the original event. */
		return super.onTouchEvent(event);
	}
	
	@Override
    protected void onFocusChanged(
        final boolean focused,
        final int direction,
        final Rect previouslyFocusedRect)
    {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) setState(BUTTON_TOUCHED);
        else         setState(BUTTON_CLICKED);
    }
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
	    super.onWindowFocusChanged(hasWindowFocus);
	    // A fake state value gets past the repeat check, so NORMAL is re-applied, for example
	    // after a theme change.
	    state = BUTTON_TOUCHED; // Reset the state so it does get set.
        setState(WPButtonView.BUTTON_NORMAL);
	}
	
	@Override
    protected void onWindowVisibilityChanged(int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        state = BUTTON_TOUCHED; // Reset the state so it does get set.
        setState(WPButtonView.BUTTON_NORMAL);
	}
	
	/** Set the {@link DialogInterface.OnClickListener} to use with the 
     * attached dialog and set the <code>which</code> parameter.
     *
     *  <p>Must be called using or along with 
     * {@link #setDialog(WPDialog)}.
     * @see #setDialog(WPDialog)
     */
	public void setDialogClickListener(DialogInterface.OnClickListener listener, int which) {
	    // The DialogHolder default is a no-op listener, so passing null here turns clicks into
	    // nothing.
	    dialogHolder.listener = listener;
	    dialogHolder.which = which;
	}
	
	/** Set the {@link WPDialog} this button is holding.
	 * @see #setDialogClickListener(DialogInterface.OnClickListener, int)
	 */
	public void setDialog(final WPDialog dialog) {
	    dialogHolder.dialog = dialog;
	}

	@Override
	public void onClick(View view) {
	    // The dialog is required; without setDialog, clicks are ignored even when a listener is
	    // set.
	    if (dialogHolder != null && 
	        dialogHolder.dialog != null && 
	        dialogHolder.listener != null) dialogHolder.listener.onClick(dialogHolder.dialog, dialogHolder.which);
	}
	
	/**
	 * A holder class to reference the <code>WPDialog</code>, the 
	 * <code>OnClickListener</code>, and the <code>which</code> parameter.
	 *
	 */
	private static final class DialogHolder
	{
	    public int which;
	    public WPDialog dialog;
	    /**
	     * The default listener does nothing, so the field is never null until it is replaced.
	     */
	    public DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
	    };
	}

}
