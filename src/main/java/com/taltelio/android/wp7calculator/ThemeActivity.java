/*
 * Hosts a WPThemeView for choosing an accent color. Display preferences (status bar, animation,
 * dark theme, crash reporting) are read from the default shared preferences in onCreate, and all
 * but crash reporting are read again in onStart. They drive the background colors, the status bar
 * and the fullscreen window flags. While themeView exists, the back key, onBackPressed and finish
 * go to themeView.dismiss instead of closing the activity. onAccentSelected saves a nonzero accent
 * under "Accent_Color", updates Theme and ends with finishActivity.
 */
package com.taltelio.android.wp7calculator;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;

import com.flurry.android.FlurryAgent;
import com.taltelio.android.wp7ui.Theme;
import com.taltelio.android.wp7ui.app.WPActivity;
import com.taltelio.android.wp7ui.widget.WPThemeView;

public final class ThemeActivity extends WPActivity
	implements WPThemeView.OnAccentSelectedListener {

	public static final String TAG = ThemeActivity.class.getSimpleName();
	
	private WPThemeView themeView;
	
	/**
	 * These are the defaults used when a preference key is absent.
	 */
	private boolean showStatusBar = false;
	private boolean animate = true;
	private boolean keepScreenOn = false;
	private boolean darkTheme = true;
	private boolean crashReportingEnabled = true;
	
    @Override public void onCreate(Bundle savedInstanceState) {
    	
        // This helper and setRestoreStatusBar(false) run before super.onCreate, so both are in
        // place when the base class's onCreate runs.
        compat.ActivitySetup.apply(this);
        
        super.setRestoreStatusBar(false);
        
        super.onCreate(savedInstanceState);
        
        Theme.setThemeNames(getResources().getStringArray(R.array.themes));
        
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        showStatusBar = prefs.getBoolean("Status_Show", showStatusBar);
        animate = prefs.getBoolean("Animation_Mode", animate);
        keepScreenOn = prefs.getBoolean("App_Keep_Screen_On", keepScreenOn);
        darkTheme = prefs.getBoolean("Theme_Dark", darkTheme);
        crashReportingEnabled = prefs.getBoolean("acra.enable", crashReportingEnabled);
        
        // The flags are combined with +, which gives the same result as | because they are
        // different single bits.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
        		+ WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        
        // The stored accent replaces Theme's current accent; the current accent serves as the
        // default when none is stored.
        Theme.setAccentColor(prefs.getInt("Accent_Color", Theme.getAccentColor()));
        
        // Runs before setContentView, so the window flags are set before the layout exists;
        // onStart, onResume and focus gain run it again once the views are there.
        updateStatusBar();
        
        setContentView(R.layout.windowed_layout);
        
        // Drawing-cache setup is best-effort: any Throwable is swallowed so onCreate carries on.
        try {
            ((ViewGroup)getWindow().getDecorView()).setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
            getWindow().getDecorView().setDrawingCacheEnabled(true);
        } catch(Throwable t) {
        	
        }
        
        applyThemeColors();
        
        View statusView = findViewById(R.id.wp_statusbar_stub);
        // instanceof is false for null, so a stub that is missing, or already inflated by
        // updateStatusBar, is not inflated again.
        if(showStatusBar && statusView != null && statusView instanceof ViewStub)
        	((ViewStub)statusView).inflate();
        
        // windowed_layout must contain theme_view, or the next line throws NullPointerException.
        themeView = (WPThemeView) findViewById(R.id.theme_view);
        
        themeView.setOnAccentSelectedListener(this);
        
        themeView.setAnimate(animate);
        
    }
    
    private final void applyThemeColors() {
    	
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		// Reads Theme_Dark again here. Dark gives white status-bar colors and
		// Theme.darkBackgroundColor as the root background; light gives black on white.
		darkTheme = prefs.getBoolean("Theme_Dark", darkTheme);
		
    	View statusView = findViewById(R.id.wp_statusbar);
    	
		if(statusView != null && statusView instanceof com.taltelio.android.wp7ui.statusbar.StatusBarView)
			((com.taltelio.android.wp7ui.statusbar.StatusBarView)statusView)
				.setAllColors(darkTheme ? 0xFFFFFFFF : 0xFF000000);
		
		// When called from onCreate, themeView is not assigned yet and the background is skipped;
		// the call in onStart sets it.
		if(themeView != null) {
			View viewRoot = themeView.getRootView();
			if(viewRoot != null) {
				
				if(darkTheme) viewRoot.setBackgroundColor(Theme.darkBackgroundColor);
				else viewRoot.setBackgroundColor(0xFFFFFFFF);
				
			}
		}
    }
    
    /**
     * Called from onCreate, onStart, onResume and on focus gain, so each step has to give the same
     * result when run repeatedly.
     */
    private final void updateStatusBar() {
    	
        View statusView = findViewById(R.id.wp_statusbar);
        if(statusView != null)
            statusView.setVisibility(showStatusBar ? View.VISIBLE : View.GONE);
        
        compat.StatusBarHelper statusBarHelper = new compat.StatusBarHelper(getApplicationContext());
        
        // When the system helper is available and the bar is shown, the in-app status view is made
        // INVISIBLE, so it still takes its space, and the helper is given the theme instead.
        if(statusBarHelper.isAvailable() && showStatusBar) {
        	
        	if(statusView != null)
        		statusView.setVisibility(View.INVISIBLE);
        	
        	statusBarHelper.applyTheme(darkTheme);
        }
        
        // Showing the app's own status bar means hiding the system one: the window goes fullscreen
        // and the stub is inflated. Otherwise fullscreen is cleared and forced off.
        if(showStatusBar) {
        	
            View decorView = getWindow().getDecorView();
        	boolean setNormalFlags = true;
        	
        	// Only Jelly Bean and above can hide the system bar through the UI visibility flags alone.
			if(decorView != null) {
	        	// Only API 11 to 13 and API 16 and above set UI visibility flags; on 14 and 15
	        	// only the window flags below apply.
	        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        		setNormalFlags = true;
	        		// API 11 to 13 know only STATUS_BAR_HIDDEN, the value that later became
	        		// SYSTEM_UI_FLAG_LOW_PROFILE.
	        		decorView.setSystemUiVisibility(View.STATUS_BAR_HIDDEN);
	        	} else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        		decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
           				 View.SYSTEM_UI_FLAG_FULLSCREEN);
	        		// On API 16 and above, the UI flags alone hide the bar, so setFullscreen is
	        		// skipped.
	        		setNormalFlags = false;
	        	}
			}
			
        	// Cleared because the else branch may have set it on an earlier call.
        	getWindow().clearFlags(
        			WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        	
            if(setNormalFlags)
            	setFullscreen();
            
            View stubView = findViewById(R.id.wp_statusbar_stub);
            if(stubView != null && stubView instanceof ViewStub)
            	((ViewStub)stubView).inflate();
            
        } else {
        	
        	getWindow().clearFlags(
        			WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	
        	// Passing the same value as flags and mask turns this bit on and leaves the other bits
        	// unchanged.
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, 
        			WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        	
        }
    }
    
    @Override protected void onResume() {
    	
    	super.onResume();
    	
    	updateStatusBar();
    }
    
    @Override public void onWindowFocusChanged(boolean hasFocus) {
    	
    	if(hasFocus) updateStatusBar();
    	
    	super.onWindowFocusChanged(hasFocus);
    }
    
    @Override protected void onStop() {
		
		super.onStop();
		
		// The Flurry session is ended under the same flag that started it; crashReportingEnabled
		// is read only in onCreate, so start and end agree for the activity's whole life.
		if(crashReportingEnabled)
			FlurryAgent.onEndSession(this);
	}
	
	@Override protected void onStart() {
		
		// The session starts before super.onStart. Preferences are read again so that changes made
		// on other screens apply when returning here.
		if(crashReportingEnabled)
			FlurryAgent.onStartSession(this, HomeActivity.FLURRY_API_KEY);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if(prefs != null) {
			
			showStatusBar = prefs.getBoolean("Status_Show", showStatusBar);
			
			darkTheme = prefs.getBoolean("Theme_Dark", darkTheme);
			keepScreenOn = prefs.getBoolean("App_Keep_Screen_On", keepScreenOn);
			
			animate = prefs.getBoolean("Animation_Mode", animate);
			
			applyThemeColors();
			updateStatusBar();
			
			if(themeView != null)
				themeView.setAnimate(animate);
		}
		
		super.onStart();
	}
    
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
		
    	boolean success = false;
    	
		if(themeView == null)
			success = super.dispatchKeyEvent(event);
		else {

			// Only the first down event of Back, with no repeat, is sent to dismiss and consumed;
			// repeats, up events and other keys go to the default dispatch.
			if(event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
				switch(event.getKeyCode()) {
				default: break;
				case KeyEvent.KEYCODE_BACK:
					themeView.dismiss();
					return true;
				}
			}

			success = super.dispatchKeyEvent(event);
		}	
		
		return success;
	}
    
    @Override public void onBackPressed() {
    	
    	// onBackPressed and finish both go to dismiss while themeView exists; super is reached
    	// only when it is null.
    	if(themeView != null)
    		themeView.dismiss();
    	else super.onBackPressed();
    }
    
    @Override public void finish() {
    	
    	if(themeView != null)
    		themeView.dismiss();
    	else super.finish();
    }
    
    @Override public void finishActivity() {
    	
    	super.finishActivity();
    	
    	// The zero arguments remove the exit animation.
    	overridePendingTransition(0,0);
    }

	@Override public void onAccentSelected(final int accent) {
		
		// Zero means nothing was chosen: nothing is stored, and the activity still closes. A
		// nonzero accent is committed synchronously under the key onCreate reads, then Theme is
		// updated.
		if(accent != 0) {
    		
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    		SharedPreferences.Editor editor = prefs.edit();
    		editor.putInt("Accent_Color", accent);
    		editor.commit();
    		
			Theme.setAccentColor(accent);
		}
    	
		finishActivity();
		
	}
}
