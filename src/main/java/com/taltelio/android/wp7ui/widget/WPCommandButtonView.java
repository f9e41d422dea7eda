package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.Gravity;

import com.taltelio.android.wp7ui.Theme;

/**
 * <code>WPButtonView</code> which displays an extra line of text under 
 * the actual text.
 * <p>Can also set the command text by calling {@link #setCommandText(String)}.
 *
 */

public class WPCommandButtonView
	extends WPButtonView
{

	public static final String TAG = WPCommandButtonView.class.getSimpleName();

	/**
	 * The spans are shared by every instance, so their colours are fixed from Theme when the class
	 * loads.
	 */
	private static final ForegroundColorSpan primarySpan;
	private static final ForegroundColorSpan secondarySpan;
    private static final RelativeSizeSpan sizeSpan;
	private static final Spannable.Factory spannableFactory;
	
    static {
    	primarySpan = new ForegroundColorSpan(Theme.pressedCommandTextColor);
    	secondarySpan = new ForegroundColorSpan(Theme.commandTextColor);
        sizeSpan = new RelativeSizeSpan(0.7f);
        spannableFactory = Spannable.Factory.getInstance();
    }

	private String primaryText;
    /**
     * The secondary text that will go on another row because it's
     * preceded with a carraige return.
     */
	private String commandText;

	public WPCommandButtonView(Context context) {
		super(context);
		initialize();
	}

	public WPCommandButtonView(
		Context context,
		AttributeSet attrs,
		int defStyle)
	{
		super(context, attrs, defStyle);
        // Each setter runs refresh; before both texts are set, refresh returns early and leaves
        // the button's own text untouched.
        setAttrs(attrs);
		initialize();
	}

	public WPCommandButtonView(
		Context context,
		AttributeSet attrs)
	{
		super(context, attrs);
        setAttrs(attrs);
		initialize();
	}
    
    /** Read the command and primary text attributes. */
    private void setAttrs(AttributeSet attrs)
    {
        final Resources resources = getContext().getResources();
        final String packageName = getContext().getPackageName();
        // Set the secondary text to be the second text in the button.
        setCommandText (Theme.resolveString(resources, packageName, attrs.getAttributeValue("http://schema.wp7ui.example/wp7ui", "commandText")));
        // Set the primary text from the primaryText attribute.
        setPrimaryText (Theme.resolveString(resources, packageName, attrs.getAttributeValue("http://schema.wp7ui.example/wp7ui", "primaryText")));
    }

    /**
     * Since this is technically two different widgets combined, refresh is
     * used to make sure that the state is changed properly.
     */
    @Override
    @SuppressWarnings("synthetic-access")
    protected void refresh()
    {
        // If either text is null or empty, refresh changes nothing and the button keeps its old
        // text.
        final int primaryLength = primaryText == null ? 0 : primaryText.length();
        final int commandLength = commandText == null ? 0 : commandText.length();
        /* Both texts must be non-empty. */
        if (primaryLength == 0 || commandLength == 0) return;

        /*
         * Make a string which is basically [primaryText]\n[commandText].
         */
        final Spannable spannable = spannableFactory.newSpannable(primaryText + "\n" + commandText);
        /* The text's length. */
        final int textLength = spannable.length();
        /** Color the command text according to the state. */
        spannable.setSpan(
        	// Clicked or normal buttons use the secondary color.
            state == BUTTON_CLICKED || state == BUTTON_NORMAL ? secondarySpan : primarySpan, 
            primaryLength + 1, // Start at the size of the text (+whitespace).
            textLength,        // End at the total text length.
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        /** Set the span to be a relative size to make the font-size smaller. */
        spannable.setSpan(sizeSpan, primaryLength + 1, textLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        /* Go ahead and use the super.setText(Spannble) method just to be safe. */
        super.setText(spannable);
    }
    
    /**
     * Set up the layout of the text.
     */
    @SuppressWarnings("synthetic-access")
    private void initialize()
    {
        /* The text needs to be left-aligned. */
        setGravity(Gravity.LEFT);
        /* Command text needs line spacing so it's readable. */
        setLineSpacing(0, 1.1f);

        /* Refresh view on creation. */
        refresh();
    }

    /**
     * Set the text shown after the <code>\n</code>
     * carriage return in your text.
     */
    public void setCommandText(String text)
    {
        commandText = text; refresh();
    }
    
    public void setPrimaryText(String text)
    {
        primaryText = text; refresh();
    }

    @Override
    public Parcelable onSaveInstanceState()
    {
        /* Get the extended bundle. */
        Bundle bundle = new Bundle();
        /* Don't forget the super's default instance state! */
        bundle.putParcelable("superstate", super.onSaveInstanceState());
        /* Add in the command text. */
        bundle.putString("secondary", commandText);
        // Saved as a Bundle, so onRestoreInstanceState casts it back; any other Parcelable there
        // would throw ClassCastException.
        bundle.putString("primary", primaryText);
        /* Return our created bundle. */
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state)
    {
        /* Retreive the extended bundle. */
        Bundle bundle = (Bundle) state;
        /* Let the button's super set all of the default stuff. */
        super.onRestoreInstanceState(bundle.getParcelable("superstate"));
        /* Set the command text to what it was before. */
        setCommandText (bundle.getString("secondary"));
        // Restored in the order command text, then primary text; each setter runs refresh, and
        // only the second can succeed.
        setPrimaryText (bundle.getString("primary"));
    }

}
