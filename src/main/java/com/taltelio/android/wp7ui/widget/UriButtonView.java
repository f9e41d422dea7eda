package com.taltelio.android.wp7ui.widget;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;

import com.taltelio.android.wp7ui.Theme;

/**
 * <code>WPButtonView</code> which takes a URI as an attribute and opens
 * it in an intent on click.
 */

public class UriButtonView
    extends WPButtonView
    implements View.OnClickListener
{
	
	public static final String TAG = UriButtonView.class.getSimpleName();

    /* The URI to open. */
    private String uri;

	public UriButtonView(Context context) {
		super(context);
		// No attribute set here, so uri stays null until setUri is called.
		initialize();
	}

	public UriButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setAttrs(attrs);
		initialize();
	}

	public UriButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setAttrs(attrs);
		initialize();
	}
	
    /** Get the uri attribute from the XML file. */
	public void setAttrs(AttributeSet attributeSet)
    {
        // A missing uri attribute passes null to resolveString, and onClick then does nothing
        // unless setUri is called later.
        this.uri = Theme.resolveString(getContext().getResources(), getContext().getPackageName(), 
                           attributeSet.getAttributeValue("http://schema.wp7ui.example/wp7ui", "uri"));
    }

	@Override
	public void onClick(View view)
	{
		// A null uri makes clicks a no-op, and so does a uri that no activity can handle.
		if (uri != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
			// startActivity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, which is not
			// set here.
			try {
				getContext().startActivity(intent);
			} catch (ActivityNotFoundException e) { }
		}
	}
	
	/** Set the uri to start an intent on. */
	public void setUri(String uri) { this.uri = uri; }
	
	/** Return the uri to start an intent on. */
	public String getUri() { return uri; }
	
	/** Initialize variables. */
	private void initialize() { setOnClickListener(this); }

}
