package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

/**
 * Publishes the carrier name as a CarrierState, rebuilt from each SPN_STRINGS_UPDATED broadcast.
 */
public class CarrierNameMonitor extends StatusNotifier<CarrierState> {
	
	protected static String TAG = CarrierNameMonitor.class.getSimpleName();
	
	private static boolean sInitialized = false;
	
	private static final IntentFilter spnFilter =
			new IntentFilter("android.provider.Telephony.SPN_STRINGS_UPDATED");
	
	private static final int defaultNameResId;
	
	private final Context appContext;
	private final TelephonyManager telephony;
	private String carrierName;
	
	private static CarrierNameMonitor instance;
	
	static {
		// Priority 1000 asks for this receiver to run ahead of lower-priority ones when the
		// broadcast is delivered in order.
		spnFilter.setPriority(1000);
		
		// Look up the system's default carrier string by name.
		defaultNameResId =
				Resources.getSystem().getIdentifier(
						"lockscreen_carrier_default", "string", "android");
	}
	
	/**
	 * carrierName stays null until the first SPN broadcast arrives, so the first scheduled state
	 * can carry null.
	 */
	public CarrierNameMonitor(Context context) {
		appContext = context.getApplicationContext();
		telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		// Load and notify.
		update();
		scheduleNotify();
	}
	
	/**
	 * Only the first call's context is used; later calls return the same instance.
	 */
	public static final synchronized CarrierNameMonitor getInstance(Context context) {
		if (instance == null)
			instance = new CarrierNameMonitor(context);
		sInitialized = true;
		
		return instance;
	}
	
	@Override
	protected synchronized void update() {
		// pending marks the receiver as registered, so repeated update calls register it only
		// once.
		if(!pending)
			getContext().registerReceiver(spnReceiver, spnFilter);
		pending = true;
	}
	
	@Override
	public synchronized void removeListener(StatusListener<CarrierState> listener) {
		// Other listeners still need the registrations, so only the last removal releases them.
		removeListenerEntry(listener);
		if (!listeners.isEmpty()) return;
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException;
			// ignoring it lets removal run more than once.
			getContext().unregisterReceiver(spnReceiver);
		} catch (IllegalArgumentException e) {
			// Ignore.
		}
		super.removeListener(listener);
	}
	
	@Override
	protected void notifyListeners() {
		// Update our current state to the new Carrier Name.
		state = new CarrierState(carrierName);
		super.notifyListeners();
	}
	
	//region Implementation
	/**
	 * Gets the application Context for this Monitor.
	 * @return The application Context for this Monitor.
	 */
	public Context getContext() {
		return appContext;
	}
	
	/**
	 * PLMN comes first, then SPN on a new line when both are shown, e.g. "A" and "B" give "A\nB".
	 */
	private final void updateCarrierName(boolean showSpn, String spn, boolean showPlmn, String plmn) {
		boolean unset = true;
		StringBuilder data = new StringBuilder();
		if(showPlmn && plmn != null) {
			data.append(plmn);
			unset = false;
		}
		if(showSpn && spn != null) {
			if (!unset)
				data.append('\n');
			
			data.append(spn);
			unset = false;
		}
		
		if (!unset)
			// This has carrier info, so use that.
			carrierName = data.toString();
		else
			// There is no carrier info, so fall back to the default carrier string.
			try  {
				carrierName = Resources.getSystem().getString(defaultNameResId);
			} catch(Resources.NotFoundException e) {
				// getIdentifier returns 0 when the name is missing, and getString(0) throws, so
				// this path also covers a failed lookup.
				carrierName = telephony.getNetworkOperatorName();
			}
		
		// Verify that the carrier name is there.
		if (carrierName == null)
			carrierName = telephony.getNetworkOperatorName();
	}
	//endregion Implementation
	
	//region Receiver
	private final BroadcastReceiver spnReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("android.provider.Telephony.SPN_STRINGS_UPDATED".equals(intent.getAction())) {
				// Update the current carrier name.
				updateCarrierName(
					intent.getBooleanExtra("showSpn", false),
					intent.getStringExtra("spn"),
					intent.getBooleanExtra("showPlmn", false),
					intent.getStringExtra("plmn"));
			}
			
			// The name is refreshed even while disabled; only the notification waits for enabled.
			if (enabled)
				scheduleNotify();
		}
	};
	//endregion Receiver
}
