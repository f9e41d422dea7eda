/*
 * Shows a label above a tappable value field and lets the user pick that value from a popup list
 * of suggestions. An AutoCompleteTextView added with zero height takes no room; its drop-down
 * supplies the popup, and its adapter is built from the suggestions array. Tapping the value field
 * toggles the drop-down. Picking an item copies suggestions[position] into the value field and
 * forwards the pick to the OnItemSelectedListener. currentText holds the shown value, and the
 * saved state keeps it.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import adapter.Adapters;
import com.taltelio.android.wp7ui.FontManager;
import com.taltelio.android.wp7ui.Theme;
import app.drawable.DrawableFactory;

/** A selectable list widget similar to a <a href="http://developer.android.com/reference/android/widget/ListView.html">ListView</a>,
 * but with drawing just as in the Windows Phone 7 UI. This is shown with a <a href="http://developer.android.com/guide/topics/ui/controls/button.html">button</a>-like widget, upon clicking,
 * the list would pop up as with a <a href="http://developer.android.com/reference/android/widget/Spinner.html">Spinner</a>. 
 * 
 * @see <a href="http://developer.android.com/reference/android/widget/Spinner.html">android.widget.Spinner</a>
 * @see <a href="http://developer.android.com/reference/android/widget/Button.html">android.widget.Button</a>
 * @see <a href="http://developer.android.com/reference/android/widget/ListView.html">android.widget.ListView</a>
 * @see WPTextView
 */
public class WPListPicker extends LinearLayout
		implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String TAG = WPListPicker.class.getSimpleName();
		
	private String label;
	private WPTextView labelView;
	private WPTextView valueView;
	
	private AutoCompleteTextView autoCompleteView;

	private AdapterView.OnItemSelectedListener itemSelectedListener;
	
	private boolean dropDownShowing = false;
	
	private String emptyText = "None";
	/**
	 * Starts equal to emptyText, so the field shows the empty text until a value is picked.
	 */
	private String currentText = emptyText;
	
	private String[] suggestions;
	
	public WPListPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// init() must run first, because setAttrs calls setLabel and setSuggestionSource, which
		// use labelView and autoCompleteView created there.
		init();
		setAttrs(attrs);
		
	}
	
	public WPListPicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		
		init();
		setAttrs(attrs);
		
	}
	
	private void setAttrs(AttributeSet attrs) {

		setLabel(Theme.resolveString(getContext().getResources(),
				getContext().getPackageName(), attrs.getAttributeValue("http://schema.wp7ui.example/wp7ui", "label")));
		// A missing entries attribute yields 0, which setSuggestionSource(int) ignores, so the
		// picker starts without an adapter.
		setSuggestionSource(attrs.getAttributeResourceValue("http://schema.wp7ui.example/wp7ui", "entries", 0));
		
	}
	
	private final void init() {
		
		FontManager.init(getContext().getAssets());
		
		setOrientation(VERTICAL);

		labelView = new WPTextView(getContext());
		addView(labelView, new LayoutParams(LayoutParams.FILL_PARENT,
												LayoutParams.WRAP_CONTENT));
		
		valueView = new WPTextView(getContext());
		valueView.setOnClickListener(this);
		valueView.setBackgroundDrawable(DrawableFactory.createIconShape(1));
		// Passing null makes setText show currentText, which at this point is still emptyText.
		setText(null);
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 9);
		addView(valueView, new LayoutParams(
				LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		autoCompleteView = new AutoCompleteTextView(getContext());
		autoCompleteView.setTypeface(FontManager.getInstance().getTypeface());
		autoCompleteView.setVerticalScrollBarEnabled(false);
		autoCompleteView.setHorizontalScrollBarEnabled(false); 
		autoCompleteView.setBackgroundColor(Color.WHITE);
		autoCompleteView.setBackgroundDrawable(DrawableFactory.createIconShape(1));
		autoCompleteView.setTextColor(Color.BLACK);
		autoCompleteView.setSingleLine();
		autoCompleteView.setOnItemClickListener(this);

		// A height of 0 in the vertical layout keeps the text field itself out of sight, while its
		// drop-down can still be shown.
		addView(autoCompleteView, new LayoutParams(
				LayoutParams.FILL_PARENT,
				0));
		
		setState(false);
		
	}

	private void setText(String text) {
		
		// Null or empty text keeps the last value and only shows it again, so this method never
		// sets currentText to null or empty.
		if (text != null
				&& !"".equals(text)) {
			valueView.setText(text);
			currentText = text;
		} else {
			valueView.setText(currentText);
		}
		
	}
	
	private void setState(boolean pressed) {
		
		// While enabled, the pressed look uses icon shape 1 and the idle look uses the inactive
		// background color; when disabled, the field gets icon shape 4.
		if (autoCompleteView.isEnabled()) {
			
			if (pressed) {
				valueView.setBackgroundDrawable(
						DrawableFactory.createIconShape(1));
			} else {
			
				valueView.setBackgroundColor(Theme.INACTIVE_BACKGROUND);
		
			}
			
			valueView.setTextColor(Color.BLACK);
			
		} else {
			
			valueView.setBackgroundDrawable(
					DrawableFactory.createIconShape(4));
			
		}
		
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		
		Bundle state = new Bundle();
		state.putParcelable("superstate", super.onSaveInstanceState());
		// The shown text is saved under the key "index". Restoring it through setText means a
		// saved null or empty value leaves the current text in place.
		state.putString("index", currentText);
		
		return state;
		
	}
	
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		
		// The cast requires the Bundle built by onSaveInstanceState.
		Bundle bundle = (Bundle)state;
		
		super.onRestoreInstanceState(bundle.getParcelable("superstate"));
		
		setText(bundle.getString("index"));
		
	}

	public void setEmptyText(String text) {
		
		// A null text is ignored, so the empty text is never null.
		if (text != null) {
			
			// Check if the emptyText is in current use.
			boolean active = emptyText.equals(valueView.getText());
			this.emptyText = text;
			
			if (active) {
				valueView.setText(this.emptyText);
				currentText = this.emptyText;
			}			
			
		}
		
	}
	
	@Override
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		// A disabled valueView no longer performs clicks, so the drop-down cannot be toggled.
		// setState reads autoCompleteView's enabled state to choose the disabled look on its next
		// call.
		autoCompleteView.setEnabled(isEnabled);
		valueView.setEnabled(isEnabled);
	}
	
	public void setSuggestionSource(String[] source) {
		
		suggestions = source;
		
		// Each call replaces the adapter. onItemClick indexes this same array, so a list position
		// is taken to match the array index.
		autoCompleteView.setAdapter(
				new Adapters.SuggestionAdapter(getContext(), suggestions));
		
	}
	
	public void setSuggestionSource(int resId) {
		
		if (resId != 0)
			setSuggestionSource(getContext().
					getResources().getStringArray(resId));
		
	}
	
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		
		itemSelectedListener = listener;
		
	}
	
	public void setLabel(String label) {
		
		this.label = label;
		labelView.setText(this.label);
		
	}
	
	public String getLabel() {
		
		return label;
		
	}
	
	public String getText() {
		
		// Reads the hidden auto-complete field's own text, not currentText shown in the value
		// field.
		return autoCompleteView.getText().toString();
		
	}
	
	/**
	 * The real popup is asked whether it shows, since it may have been dismissed another way, for
	 * example by touching outside it.
	 */
	public void toggleDropDown() {
		
		if (autoCompleteView.isPopupShowing()) {
			autoCompleteView.dismissDropDown();
			dropDownShowing = false;
			setState(false);
		}
		
		else {
			autoCompleteView.showDropDown();
			dropDownShowing = true;
			setState(true);
		}
		
	}

	@Override
	public void onClick(View v) {

		toggleDropDown();
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// Shows the picked string, returns the field to its idle look, then passes the same
		// arguments to the listener if one is set.
		setText(suggestions[position]);
		dropDownShowing = false;
		setState(false);
		
		if (itemSelectedListener != null)
			itemSelectedListener.onItemSelected(parent, view, position, id);
		
	}
	
}
