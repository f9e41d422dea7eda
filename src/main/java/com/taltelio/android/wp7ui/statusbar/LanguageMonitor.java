/*
 * Tracks the device's default locale language and passes it, upper-cased, as a LanguageState to
 * the listeners held by StatusNotifier. update registers one broadcast receiver for locale,
 * configuration and two vendor actions, and each broadcast it gets schedules a notify.
 * notifyListeners then reads the current default locale and notifies only when the language
 * differs from the stored one. The receiver is unregistered only when the last listener is
 * removed.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Locale;

public class LanguageMonitor extends StatusNotifier<LanguageState> {
	
	protected static String TAG = LanguageMonitor.class.getSimpleName();
	
	private static boolean sInitialized = false;
	
	/**
	 * Lets a broadcast schedule a notify even while the monitor is not enabled; it is cleared
	 * after the first language change is delivered.
	 */
	private boolean refreshOnChange = true;

	public void setRefreshOnChange(boolean refreshOnChange) {
		this.refreshOnChange = refreshOnChange;
	}
	
	private Intent lastIntent;
	
	private boolean fnActive = false, capsActive = false;
	
	private String language;
	
	private static final IntentFilter languageFilter = new IntentFilter();
	static {
		languageFilter.addAction(Intent.ACTION_LOCALE_CHANGED);
		languageFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
		languageFilter.addAction("com.lge.ims.action.CONFIG_UPDATE");
		languageFilter.addAction("com.htc.content.Intent.ACTION_HW_META_UPDATE");
		languageFilter.setPriority(1000);
	}
	
	private final Context appContext;
	
	private static LanguageMonitor instance;
	
	public LanguageMonitor(Context context) {
		appContext = context.getApplicationContext();
		
		// Register for changes.
		update();
	}
	
	public static final synchronized LanguageMonitor getInstance(Context context) {
		if (instance == null)
			instance = new LanguageMonitor(context);
		sInitialized = true;
		
		return instance;
	}
	
	public static final boolean isInitialized() {
		return sInitialized;
	}
	
	@Override
	protected synchronized void update() {
		// The pending flag stops the same receiver from being registered twice when update runs
		// again.
		if(!pending)
			getContext().registerReceiver(localeReceiver, languageFilter);
		pending = true;
	}
	
	@Override
	protected synchronized void notifyListeners() {
		final String newLanguage = Locale.getDefault().getLanguage();
		// The stored language is upper-case, so the new value is upper-cased before comparing,
		// e.g. "en" becomes "EN"; while language is still null the comparison fails, so the first
		// call always notifies.
		if (!newLanguage.toUpperCase().equals(language)) {
			// Store the new Language.
			language = newLanguage.toUpperCase();
			
			// Update state and notify listeners.
			state = new LanguageState(language);
			super.notifyListeners();
			refreshOnChange = false;
		}
	}
	
	//region Implementation
	/**
	 * Gets the application Context for this Monitor.
	 * @return The application Context for this Monitor.
	 */
	public Context getContext() {
		return appContext;
	}
	//endregion Implementation
	
	@Override
	public void removeListener(StatusListener<LanguageState> listener) {
		// Other listeners still need the registrations, so only the last removal releases them.
		removeListenerEntry(listener);
		if (!listeners.isEmpty()) return;
		try {
			// unregisterReceiver throws IllegalArgumentException for a receiver that is not
			// registered; that case is swallowed.
			getContext().unregisterReceiver(localeReceiver);
		} catch (IllegalArgumentException e) {
			// Ignore.
		}
		
		super.removeListener(listener);
	}
	
	//region Receiver
	private final BroadcastReceiver localeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				lastIntent = intent;
				if("com.htc.content.Intent.ACTION_HW_META_UPDATE".equals(lastIntent.getAction())) {
					final int fnStatus = 
							lastIntent.getIntExtra("meta_status_fn", 0);
					final int capsStatus = 
							lastIntent.getIntExtra("meta_status_caps", 0);
					
					// A status of 1 means the key is active; a missing extra defaults to 0, which
					// reads as inactive.
					fnActive = (fnStatus == 1);
					capsActive = (capsStatus == 1);
				}
				// Notifies when enabled, or when disabled but a refresh is still wanted.
				if (enabled || (!enabled && refreshOnChange))
					scheduleNotify();
			}
		}
	};
	//endregion Receiver
}
