/*
 * A calculator key that shows its pressed and focused state by inverting colors and may vibrate on
 * touch. setAttrs reads color, text color, font and a function code from XML attributes, and init
 * then attaches the touch listener and reads the vibration preference. onTouch and onFocusChanged
 * paint the inverted look, and setColor restores the resting look. Window focus and visibility
 * changes call refreshColors, which re-resolves the colors against the current theme and reloads
 * the vibration setting.
 */
package com.taltelio.android.wp7calculator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.taltelio.android.wp7ui.Theme;
import com.taltelio.android.wp7ui.widget.WPTextView;

public final class CalcButton extends WPTextView implements View.OnTouchListener {

    public static final String TAG = CalcButton.class.getSimpleName();

    /**
     * color holds either a palette code 1 to 4 or a literal ARGB value; function defaults to 1,
     * which setAttrs uses as the fallback.
     */
    private int color,
                textColor,
                textColorDown,
                function = 1;

    /**
     * setAttrs clears touchEnabled when no color attribute is set, and init reads it to decide
     * whether to attach the touch listener.
     */
    private boolean touchEnabled = true,
                    vibrate = false;

    private final SharedPreferences preferences;
    private final int buttonInteger;

    /**
     * Built from code, this constructor skips setAttrs, so touch stays enabled and the field
     * defaults apply.
     */
    public CalcButton(Context context){
        super(context);

        buttonInteger = context.getResources().getInteger(R.integer.button_integer);

        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        init();
    } // Instantiation constructor.

    public CalcButton(Context context, AttributeSet attrs){
        super(context, attrs);

        buttonInteger = context.getResources().getInteger(R.integer.button_integer);

        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        // setAttrs must run before init, because init checks touchEnabled, which setAttrs may
        // clear.
        setAttrs(attrs);
        init();
    } // Instantiation constructor.

    public CalcButton(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);

        buttonInteger = context.getResources().getInteger(R.integer.button_integer);

        preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

        setAttrs(attrs);
        init();
    } // Instantiation constructor.

    private void setAttrs(AttributeSet attrs){

        final TypedArray TA = getContext().obtainStyledAttributes(attrs, R.styleable.Calc);
        try {

            setFunction((TA.getInt(R.styleable.Calc_function, function)));
            // A missing color attribute falls back to 3, which setColor maps to the primary shade.
            // A resolved ARGB color goes to the default branch unless it equals 1 to 4.
            setColor((TA.getColor(R.styleable.Calc_color, 3)));
            setTextColorDown(TA.getColor(R.styleable.Calc_textColorDown, (Theme.isDarkTheme() ? Color.BLACK : Color.WHITE)));
            setFont(TA.getInt(R.styleable.Calc_font, 0));
            // textColor is stored before it is applied. setColor above reapplied the still unset
            // textColor, so this call sets the real text color.
            setTextColor((textColor = TA.getColor(R.styleable.Calc_textColor, (Theme.isDarkTheme() ? Color.WHITE : Color.BLACK))));

            // Without any color attributes the button does not react to touches.
            if ((TA.getColor(R.styleable.Calc_color, Integer.MAX_VALUE)
                   == Integer.MAX_VALUE)
                && (TA.getColor(R.styleable.Calc_textColor, Integer.MAX_VALUE)
                   == Integer.MAX_VALUE)
                && (TA.getColor(R.styleable.Calc_textColorDown, Integer.MAX_VALUE)
                   == Integer.MAX_VALUE))
                touchEnabled = false;


        } finally {
            // Recycling in finally returns the TypedArray even if reading an attribute throws.
            TA.recycle();
        }
    } // setAttrs() method.

    private void init() {
        setHapticFeedbackEnabled(true);

        // The current value, false, is the default when "Should_Vibrate" is absent.
        vibrate = preferences.getBoolean("Should_Vibrate", vibrate);

        if (touchEnabled)
            setOnTouchListener(this);
    } // init() method.

    /**
     * Codes 1 to 4 resolve to the accent color or to a dark or light shade chosen by the theme.
     * For example, setColor(2) in the light theme paints 0xFFDEDEDE and keeps 2, so a later
     * refresh re-resolves the code. Any other value is painted as ARGB.
     */
    public void setColor(int color) {

        final boolean dark = Theme.isDarkTheme();

        switch(color){

            case 1:
                setBackgroundColor(Theme.getAccentColor());
                this.color = 1;
                break;

            case 2:
                setBackgroundColor((dark ? Theme.darkSecondaryColor : 0xFFDEDEDE));
                this.color = 2;
                break;

            case 3:
                setBackgroundColor((dark ? Theme.darkPrimaryColor : 0xFFEDEDED));
                this.color = 3;
                break;

            case 4:
                setBackgroundColor((dark ? Theme.darkTertiaryColor : 0xFFEDEDED));
                this.color = 4;
                break;

            default:
                this.color = color;
                setBackgroundColor(this.color);
                break;

        } // switch "color" number choice.

        // This reapplies the resting text color, undoing the inverted text set by a press or by
        // focus.
        setTextColor(textColor);

    } //setColor() with a specific int color argument.

    public int getColor(){
        return color;
    } // getColor() method.

    public void setTextColorDown(int color){
        textColorDown = color;
    } // setTextColorDown() method.

    public int getTextColorDown(){
        return textColorDown;
    } // getTextColorDown() method.

    @Override
    public void onWindowFocusChanged(boolean b){

        super.onWindowFocusChanged(b);
        refreshColors();

    } // onWindowFocusChanged() method.

    @Override
    protected void onWindowVisibilityChanged (int visibility){

        super.onWindowVisibilityChanged(visibility);
        refreshColors();

    } // onWindowVisibilityChanged() method.

    /**
     * Text colors are reset to theme defaults, which replaces any XML text colors. The vibration
     * preference is reread so a setting changed elsewhere takes effect here.
     */
    private final void refreshColors(){
        setColor(getColor());
        setTextColorDown((Theme.isDarkTheme() ? Color.BLACK : Color.WHITE));
        setTextColor((textColor = (Theme.isDarkTheme() ? Color.WHITE : Color.BLACK)));

        vibrate = preferences.getBoolean("Should_Vibrate", vibrate);
    } // refreshColors() method.

    @Override
    public boolean onTouch (View v, MotionEvent e){

        // Actions other than down, up and cancel, such as move, leave the colors unchanged.
        switch(e.getAction()){

            case MotionEvent.ACTION_DOWN:
                setTextColor(textColorDown);
                setBackgroundColor((Theme.isDarkTheme() ? Color.WHITE : Color.BLACK));
                if (vibrate)
                    performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                                          HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING + HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
                break;

            case MotionEvent.ACTION_UP:
                setColor(color);
                break;

            case MotionEvent.ACTION_CANCEL:
                setColor(color);
                break;

        } // switch (event.getAction())

        // Returning false lets the view's own touch handling, such as click handling, still
        // receive the event.
        return(false);
    } // onTouch() method.

    public void setFunction(int function){
        this.function = function;
    } // setFunction() method.

    public int getFunction(){
        return(function);
    } // getFunction() method.

    @Override
    protected void onFocusChanged(boolean isFocused, int direction, Rect rect){

        super.onFocusChanged(isFocused, direction, rect);
        // A focused key gets the same inverted look as a pressed one.
        if (isFocused){
            setTextColor((Theme.isDarkTheme() ? Color.BLACK : Color.WHITE));
            setBackgroundColor((Theme.isDarkTheme() ? Color.WHITE : Color.BLACK));
        } else {
            setColor(color);
        } // if button is in focus.

    } // onFocusChanged() method.

} // CalcButton class.
