package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;

/**
 * Publishes whether GPS is enabled as a LocationState, driven by broadcasts and GPS status events.
 */
public class LocationMonitor extends StatusNotifier<LocationState> {
	
	protected static String TAG = LocationMonitor.class.getSimpleName();
	
	private static boolean sInitialized = false;
	
	private boolean refreshOnChange = true;

	public void setRefreshOnChange(boolean refreshOnChange) {
		this.refreshOnChange = refreshOnChange;
	}
	
	private boolean gpsEnabled;
	
	/**
	 * elapsedRealtime keeps counting through deep sleep, so fix ages stay comparable after the
	 * device wakes.
	 */
	private long lastFixTime;
	
	private Location lastLocation;
	private LocationManager locationManager;
	private boolean gpsListenerAdded = false, gpsStale = false;
	
	private static final IntentFilter providerFilter = new IntentFilter();
	static {
		providerFilter.addAction("android.location.GPS_ENABLED_CHANGE");
		providerFilter.addAction("android.location.GPS_FIX_CHANGE");
		providerFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
	}
	
	private final Context appContext;
	
	private static LocationMonitor instance;
	
	public LocationMonitor(Context context) {
		appContext = context.getApplicationContext();
		
		// Register for changes.
		update();
	}
	
	public static final synchronized LocationMonitor getInstance(Context context) {
		if (instance == null)
			instance = new LocationMonitor(context);
		sInitialized = true;
		
		return instance;
	}
	
	public static final boolean isInitialized() {
		return sInitialized;
	}
	
	@Override
	protected synchronized void update() {
		if(!pending) {
			getContext().registerReceiver(providerReceiver, providerFilter);
			
			// Update state of GPS.
			locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
			
			// Add the GPS listener if necessary, only once.
			if (!gpsListenerAdded)
				try {
					// The flag below is set even if adding fails, so no retry happens until
					// removeListener clears it.
					locationManager.addGpsStatusListener(gpsStatusListener);
				} catch (IllegalArgumentException e) {
					// Ignore.
				} catch (Throwable e) {
					Log.e(TAG, "An error occurred monitoring the GPS.", e);
				}
			gpsListenerAdded = true;
		}
		pending = true;
	}
	
	@Override
	protected synchronized void notifyListeners() {
		final LocationState newState = new LocationState(gpsEnabled);
		// Nothing is published while state is null; addListener sets the first state.
		if (state != null && !newState.equals(state)) {
			// Update state and notify listeners.
			state = newState;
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
	public synchronized void addListener(StatusListener<LocationState> listener) {
		// Every added listener triggers a fresh query and a notify to all listeners, even if the
		// value is unchanged.
		super.addListener(listener);
		
		// Refresh the GPS state and notify every time a listener is added.
		queryGpsEnabled();
		state = new LocationState(gpsEnabled);
		super.notifyListeners();
	}
	
	private final void queryGpsEnabled() {
		try {
			// IllegalArgumentException means no GPS provider; any other failure keeps the previous
			// value.
			gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (IllegalArgumentException e) {
			// This means GPS is not available on this device.
			gpsEnabled = false;
		} catch (Throwable e) {
			Log.e(TAG, "An error occurred checking GPS.", e);
		}
	}
	
	@Override
	public void removeListener(StatusListener<LocationState> listener) {
		// Other listeners still need the registrations, so only the last removal releases them.
		removeListenerEntry(listener);
		if (!listeners.isEmpty()) return;
		try {
			if (locationManager != null && gpsListenerAdded)
				locationManager.removeGpsStatusListener(gpsStatusListener);
		} catch (Throwable e) {
			// Ignore.
		}
		try {
			getContext().unregisterReceiver(providerReceiver);
		} catch (IllegalArgumentException e) {
			// Ignore.
		}
		
		// Once it is removed, allow it to be added again.
		gpsListenerAdded = false;
		super.removeListener(listener);
	}
	
	//region Receivers
	private final BroadcastReceiver providerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				// The "enabled" extra is used when present, except on a fix change, where it tells
				// whether there is a fix; otherwise the provider is queried directly.
				if ("android.location.GPS_ENABLED_CHANGE".equals(action) ||
					"android.location.GPS_FIX_CHANGE".equals(action) ||
					LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
					// Update the GPS state.
					if (intent.hasExtra("enabled") && !"android.location.GPS_FIX_CHANGE".equals(action))
						gpsEnabled = intent.getBooleanExtra("enabled", true);
					else
						queryGpsEnabled();
					
					// Update the data.
					if (enabled || (!enabled && refreshOnChange))
						scheduleNotify();
				}
			}
		}
	};
	
	private final LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Someone changed the location, so we have stored a new
			// Time for the last fix time.
			lastFixTime = SystemClock.elapsedRealtime();
			lastLocation = location;
		}
		
		// Don't care about these changes.
		@Override public void onProviderDisabled(String provider) { }
		@Override public void onProviderEnabled(String provider) { }
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (locationManager.getProvider(provider).getAccuracy() == Criteria.ACCURACY_FINE)
				gpsEnabled = extras.getBoolean("providerEnabled");
			
			// Update the data.
			switch(status) {
			// The status code overrides the providerEnabled extra read above, except
			// TEMPORARILY_UNAVAILABLE, which keeps it.
			case LocationProvider.OUT_OF_SERVICE:
				gpsEnabled = false;
				break;
			case LocationProvider.AVAILABLE:
				gpsEnabled = true;
				break;
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				// Ignore.
				break;
			}
			
			if (enabled || (!enabled && refreshOnChange))
				scheduleNotify();
		}
	};
	
	/**
	 * Only GPS_EVENT_STOPPED clears gpsEnabled; every other handled event sets it.
	 */
	private final GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		@Override
		public void onGpsStatusChanged(int event) {
			// Update the data.
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				gpsEnabled = true;
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				gpsEnabled = false;
				gpsStale = false;
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				gpsEnabled = true;
				gpsStale = false;
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				gpsEnabled = true;
				gpsStale =	
						(SystemClock.elapsedRealtime() - lastFixTime <
						(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
						10 * DateUtils.SECOND_IN_MILLIS :
						3 * DateUtils.SECOND_IN_MILLIS));
				break;
			}
			
			// While disabled, notifies are still scheduled until refreshOnChange is cleared after
			// the first delivered change.
			if (enabled || (!enabled && refreshOnChange))
				scheduleNotify();
		}
	};
	//endregion Receivers
}
