/*
 * Tracks cellular and WiMAX radio state and publishes it to status listeners as PhoneState
 * snapshots. A telephony listener and a broadcast receiver, both registered in update(), store the
 * latest service state, signal strength, call state and WiMAX readings in instance fields, then
 * either recompute the signal or call scheduleNotify when enabled. notifyListeners reads the
 * TelephonyManager and those fields into a new PhoneState. updateSignalStrength turns the raw
 * reading into a percentage in signalLevel through a chain of fallbacks chosen by radio
 * technology. Capability checks find optional network-type constants on the TelephonyManager by
 * reflection, and framework config flags are read once in a static block.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.taltelio.android.wp7ui.util.SystemPropertiesProxy;

import java.lang.reflect.Field;

/**
* @category StatusBar
*/
public class PhoneStateMonitor extends StatusNotifier<PhoneState> {
	
	protected static String TAG = PhoneStateMonitor.class.getSimpleName();
	
	/**
	 * Shared instance created lazily by getInstance; only that method assigns it.
	 */
	private static PhoneStateMonitor instance = null;
	/**
	 * Set true by getInstance once the instance exists; nothing here resets it.
	 */
	private static boolean initialized = false;
	
	// Config.
	private static final int HSPA_DATA_DISTINGUISHABLE_ID;
	/**
	 * Framework bool resource ids looked up by name in the static block at the end; an id of 0
	 * means the running platform has no such resource, and the matching flag then stays false.
	 */
	private static final int ALWAYS_USE_CDMA_RSSI_ID;
	private static final int SHOW_MIN_3G_ID;
	private static final int SHOW_PHONE_RSSI_FOR_DATA_ID;
	/**
	 * Flag values are read once per process; alwaysUseCdmaRssi stops the CDMA branch of
	 * updateSignalStrength from preferring EV-DO readings.
	 */
	private static final boolean hspaDataDistinguishable;
	private static final boolean alwaysUseCdmaRssi;
	private static final boolean showMin3G;
	private static final boolean showPhoneRssiForData;
	
	/**
	 * Latest values delivered by phoneListener; both stay null until the first callback, and
	 * updateSignalStrength does nothing while signalStrength is null.
	 */
	private ServiceState serviceState;
	private SignalStrength signalStrength;
	/**
	 * Created lazily by updateSignalStrength and dropped when the last listener is removed.
	 */
	private SystemUiSignalReader systemUiSignalReader;
	
	private ConnectivityManager connectivityManager;
	private TelephonyManager telephonyManager;
	
	/**
	 * Tri-state caches for the capability checks: 0 not yet checked, 1 supported, -1 not
	 * supported, so each reflection lookup runs at most once per instance.
	 */
	private int hspapCache = 0;
	private int wimaxCache = 0;
	private int lteCache = 0;
	private int hspaPlusCache = 0;
	private static final String[] SIGNAL_LABELS = new String[]{"none","poor","moderate","good","great"};
	private static final IntentFilter STATE_FILTER;
	/**
	 * Starts from the configured WiMAX setting and is then overwritten by enable and status
	 * broadcasts; when true, notifyListeners publishes wimaxSignalLevel in place of the cellular
	 * level.
	 */
	private boolean wimaxEnabled = WimaxHelper.isWimaxConfigured();
	private boolean wimaxConnected = false;
	/**
	 * Percentage set by the WiMAX signal broadcasts in handleWimaxIntent.
	 */
	private int wimaxSignalLevel = 0;
	private int pendingSignal = -1;
	private int wimaxState = 0;
	private int wimaxStateDetail = 0;
	/**
	 * Last dBm value from the dBm broadcast; dbmValid turns true once any valid value arrives.
	 */
	private int dbmSignal = 0;
	private boolean dbmValid = false;
	private boolean callForwarding = false;
	/**
	 * signalLevel is the percentage placed in PhoneState; setSignalLevel writes it and
	 * notifyListeners may replace it with the WiMAX level.
	 */
	private int signalLevel, hsdpaCategoryCache;
	/**
	 * Refreshed from TelephonyManager in notifyListeners, so signal computations between
	 * notifications see the type from the last notify.
	 */
	private int networkType = PhoneState.NETWORK_TYPE_UNKNOWN;
	private WimaxHelper wimaxHelper;
	private final Context appContext;
	/**
	 * Receives every action in STATE_FILTER; only the WiMAX and dBm actions change stored fields,
	 * while the rest, such as connectivity or airplane mode changes, only trigger a notify.
	 */
	private final BroadcastReceiver wimaxReceiver = new BroadcastReceiver() {			
		@Override
		public void onReceive(final Context context, final Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (action != null) {
					if (action.equals("android.net.wimax.WIMAX_STATUS_CHANGED")
							|| action.equals("android.net.wimax.SIGNAL_LEVEL_CHANGED")
							|| action.equals("android.net.wimax.WIMAX_STATE_CHANGE")
							|| action.equals("android.intent.action.WIMAX_SIGNAL_CHANGED")
							|| action.equals("com.htc.net.wimax.RSSI_CHANGED")
							|| action.equals("com.htc.net.wimax.WIMAX_ENABLED_CHANGED")
							|| action.equals("com.htc.net.wimax.SCAN_RESULTS_AVAILABLE")
							|| action.equals("com.htc.net.wimax.STATE_CHANGE")) {
						handleWimaxIntent(intent);
					}
					else if (action.equals("com.cyanogenmod.intent.action.DBM_SIGNAL_CHANGED")) {
						handleDbmIntent(intent);
					}
				}
				// Runs for any non-null intent, including actions the branches above ignore.
				if (enabled) scheduleNotify();
			}
		}
	};
	
	private boolean voiceMailWaiting = false;
	/**
	 * Read by the CDMA branch of updateSignalStrength, which uses EV-DO readings only while no
	 * call is in progress.
	 */
	private int callState = TelephonyManager.CALL_STATE_IDLE;
		
	/**
	 * Registered for the events listed in update(); each callback stores its value and then either
	 * recomputes the signal or schedules a notify when enabled.
	 */
	private final PhoneStateListener phoneListener = new PhoneStateListener() {
		@Override
		public void onCallForwardingIndicatorChanged(final boolean cf) {
			callForwarding = cf;
			if (enabled) scheduleNotify();
		}
		@Override
		public void onServiceStateChanged(final ServiceState serviceState) {
			// Stored before recomputing because the reader path passes serviceState along with
			// signalStrength.
			PhoneStateMonitor.this.serviceState = serviceState;
			updateSignalStrength();
		}
		@Override
		public void onMessageWaitingIndicatorChanged(final boolean mwi) {
			voiceMailWaiting = mwi;
			if (enabled) scheduleNotify();
		}
		@Override
		public void onCellLocationChanged(final CellLocation location) {
			if (enabled) scheduleNotify();
		}
		@Override
		public void onCallStateChanged(final int state, final String incomingNumber) {
			callState = state;			
			// A call state change matters to the signal only for CDMA, where callState decides
			// between EV-DO and CDMA readings; otherwise listeners are just refreshed.
			if (isCdmaSignal()) {
				updateSignalStrength();
			}
			else if (enabled) scheduleNotify();
		}
		@Override
		public void onDataActivity(final int direction) {
			if (enabled) scheduleNotify();
		}
		@Override
		public void onDataConnectionStateChanged(final int state, final int networkType) {
			if (enabled) scheduleNotify();
		}
		@Override
		public void onSignalStrengthsChanged(final SignalStrength signalStrength) {
			PhoneStateMonitor.this.signalStrength = signalStrength;
			updateSignalStrength();
		}
	};
	
	/**
	 * True when the runtime TelephonyManager class declares a NETWORK_TYPE_WIMAX constant; it does
	 * not look at the current network.
	 */
	public static final boolean hasWimax(final TelephonyManager tm) { return (getWimaxNetworkType(tm) != PhoneState.NETWORK_TYPE_UNKNOWN); }
	
	/**
	 * When true, updateSignalStrength tries the SystemUiSignalReader first even without active
	 * WiMAX.
	 */
	private boolean useCalculator = false;
	
	static {
		// Broadcasts delivered to wimaxReceiver; the high priority only affects ordering among
		// receivers of ordered broadcasts.
		STATE_FILTER = new IntentFilter();
        STATE_FILTER.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        STATE_FILTER.addAction(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED);
		STATE_FILTER.addAction("android.net.wimax.SIGNAL_LEVEL_CHANGED");
		STATE_FILTER.addAction("android.net.wimax.WIMAX_STATE_CHANGE");
		STATE_FILTER.addAction("android.net.wimax.WIMAX_STATUS_CHANGED");
		STATE_FILTER.addAction("android.intent.action.WIMAX_SIGNAL_CHANGED");
		STATE_FILTER.addAction("com.htc.net.wimax.STATE_CHANGE");
		STATE_FILTER.addAction("com.htc.net.wimax.SCAN_RESULTS_AVAILABLE");
		STATE_FILTER.addAction("com.htc.net.wimax.WIMAX_ENABLED_CHANGED");
		STATE_FILTER.addAction("com.htc.net.FourG.NETWORK_IDS_CHANGED");
		STATE_FILTER.addAction("com.htc.net.wimax.RSSI_CHANGED");
		STATE_FILTER.addAction("com.htc.net.FourG.RSSI_CHANGED");
		STATE_FILTER.addAction("com.htc.net.wimax.WIMAX_4G_AVAILABLE");
		STATE_FILTER.addAction("com.htc.net.wimax.ON_BACKOFF_STATE_ACTION");
		STATE_FILTER.addAction("com.htc.net.wimax.ERROR_CODE_RETURN");
		STATE_FILTER.addAction("com.cyanogenmod.intent.action.DBM_SIGNAL_CHANGED");
		STATE_FILTER.addAction("android.intent.action.AIRPLANE_MODE");
		STATE_FILTER.addAction("android.intent.action.SERVICE_STATE");
		STATE_FILTER.addAction("android.intent.action.SIG_STR");
		STATE_FILTER.addAction("com.motorola.android.net.conn.CONNECTIVITY_CHANGE");
		STATE_FILTER.addAction("com.lge.ims.action.AIRPLANE_MODE_ON");
		STATE_FILTER.addAction("com.lge.ims.action.MOBILE_NETWORK_DISABLE");
		STATE_FILTER.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	}
	
	/**
	 * After the first call the answer comes from hspaPlusCache without reflection; isLte, isHspap
	 * and isWimax follow the same pattern with their own caches.
	 */
	public final boolean isHspaPlus() {
		if (hspaPlusCache == 1) return true;
		if (hspaPlusCache == -1) return false;
		final boolean val = PhoneStateMonitor.hasHspaPlus(telephonyManager);
		hspaPlusCache = val ? 1 : -1;
		return val;
	}
	
	public final boolean isLte() {
		if (lteCache == 1) return true;
		if (lteCache == -1) return false;
		final boolean val = PhoneStateMonitor.hasLte(telephonyManager);
		lteCache = val ? 1 : -1;
		return val;
	}	
	
	public final boolean isHspap() {
		if (hspapCache == 1) return true;
		if (hspapCache == -1) return false;
		final boolean val = PhoneStateMonitor.hasHspap(telephonyManager);
		hspapCache = val ? 1 : -1;
		return val;
	}
	
	public static final boolean hasHspaPlus(final TelephonyManager tm) { return (getHspaPlusNetworkType(tm) != PhoneState.NETWORK_TYPE_UNKNOWN); }	
	public static final boolean hasLte(final TelephonyManager tm) { return (getLteNetworkType(tm) != PhoneState.NETWORK_TYPE_UNKNOWN); }
	public static final boolean hasHspap(final TelephonyManager tm) { return (getHspapNetworkType(tm) != PhoneState.NETWORK_TYPE_UNKNOWN); }
	
	/**
	 * Lookups and receiver registration use the application context, so they are not bound to the
	 * lifetime of the context passed in; update() starts monitoring at once.
	 */
	public PhoneStateMonitor(final Context context) {
		super();
		appContext = context.getApplicationContext();
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		wimaxHelper = new WimaxHelper(context);
		update();
	}
	
	public final boolean isWimax() {
		if (wimaxCache == 1) return true;
		if (wimaxCache == -1) return false;
		final boolean val = PhoneStateMonitor.hasWimax(telephonyManager);
		wimaxCache = val ? 1 : -1;
		return val;
	}
	
	public static final int getLteNetworkType(final TelephonyManager tm) {
		return getNetworkTypeConstant(tm, "NETWORK_TYPE_LTE");
	}
	
	public static final int getHspapNetworkType(final TelephonyManager tm) {
		return getNetworkTypeConstant(tm, "NETWORK_TYPE_HSPAP");
	}
	
	public static final int getWimaxNetworkType(final TelephonyManager tm) {
		return getNetworkTypeConstant(tm, "NETWORK_TYPE_WIMAX");
	}
	
	public static final int getHspaPlusNetworkType(final TelephonyManager tm) {
		return getNetworkTypeConstant(tm, "NETWORK_TYPE_HSPAPLUS");
	}
		
	/**
	 * Reads an int constant by name from the TelephonyManager runtime class. getDeclaredField
	 * searches only that exact class, not its superclasses, and a missing field or any other
	 * failure yields NETWORK_TYPE_UNKNOWN; for example, getLteNetworkType gives the declared LTE
	 * value or unknown.
	 */
	private static final int getNetworkTypeConstant(final TelephonyManager tm, 
			final String constantName) {
		if (tm == null) return PhoneState.NETWORK_TYPE_UNKNOWN;
		try {	
			final Class<?> telephonyManagerClass = tm.getClass();
			final Field field = telephonyManagerClass.getDeclaredField(constantName);
			if (field == null) return PhoneState.NETWORK_TYPE_UNKNOWN;			
			// The unboxing cast throws for a field that is not an int, and the catch-all below
			// turns that into unknown.
			return (Integer) field.get(tm);
		}
		catch (NoSuchFieldException ignored) { }
		catch (NoSuchFieldError ignored) { }
		catch (Throwable ignored) { }		
		return PhoneState.NETWORK_TYPE_UNKNOWN;
	}
        
        /**
         * Framework config flag read in the static block; false when the resource is absent.
         */
        public static final boolean isShowMin3G() { return showMin3G; }

	/**
	 * True when the current network type equals the WiMAX constant, or when NetworkHelper reports
	 * WiMAX on. Once wimaxConnected is true the helper is not called again; only notifyListeners
	 * can clear it, from ConnectivityManager.
	 */
	public final boolean isWimaxActive() {	
		if (hasWimax(telephonyManager)) {
			if (networkType == getWimaxNetworkType(telephonyManager)) {
				return true;
			}
		}
		if (!wimaxConnected) {
			wimaxConnected = NetworkHelper.isWimaxOn(appContext);
		}
		return wimaxConnected;
	}	

	/**
	 * Not cached, since it depends on networkType, which changes at each notify.
	 */
	public final boolean isLteActive() {
		return hasLte(telephonyManager) && (networkType == getLteNetworkType(telephonyManager));
	}

	/**
	 * False when ConnectivityManager is missing or reports no Wi-Fi network info.
	 */
	public final boolean isWifiConnected() {
		final NetworkInfo info = (connectivityManager != null)
				? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				: null;
		return (info != null) && info.isConnected();
	}

        /**
         * Reads the airplane mode setting with default 0, so a missing setting counts as off; a
         * null context also gives false.
         */
        public static final boolean isAirplaneModeOn(final Context context) {
                return (context != null) && (Settings.System.getInt(
                        context.getContentResolver(), 
                        Settings.System.AIRPLANE_MODE_ON, 0) != 0);
        }

	public final boolean isAirplaneMode() {
                return PhoneStateMonitor.isAirplaneModeOn(appContext);
	}
	
	/**
	 * Synchronized so concurrent first calls build only one instance; the context is used only by
	 * the first call and ignored afterwards.
	 */
	public static final synchronized PhoneStateMonitor getInstance(final Context context) {
		if (instance == null) {
			instance = new PhoneStateMonitor(context);
		}
		PhoneStateMonitor.initialized = true;
		return PhoneStateMonitor.instance;
	}
	
	public static final boolean isInitialized() { return PhoneStateMonitor.initialized; }

	/**
	 * Registration happens only while pending is false, after which pending is set, so repeated
	 * calls do not register the listener and receiver twice. The constructor calls this, so a new
	 * instance starts monitoring at once.
	 */
	@Override
	protected synchronized void update() {
		if (!pending) {
			telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR
					| PhoneStateListener.LISTEN_CALL_STATE
					| PhoneStateListener.LISTEN_CELL_LOCATION
					| PhoneStateListener.LISTEN_DATA_ACTIVITY
					| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
					| PhoneStateListener.LISTEN_SERVICE_STATE
					| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
			getContext().registerReceiver(wimaxReceiver, STATE_FILTER);
		}
		pending = true;
	}
	
	@Override
	protected void notifyListeners() {
		// Without a TelephonyManager no state is built and listeners are not called.
		if (telephonyManager == null) return;
		final NetworkInfo info = (connectivityManager != null)
				? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
				: null;
		final boolean mobileDataConnected = (info != null) && info.isConnected();
		final NetworkInfo wimaxInfo = (connectivityManager != null)
				? connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX)
				: null;
		// Only a non-null WiMAX NetworkInfo overwrites wimaxConnected, so a connection found
		// earlier by isWimaxActive survives when the platform reports no WiMAX network.
		if (wimaxInfo != null) wimaxConnected = wimaxInfo.isConnected();
		// When WiMAX is enabled, its broadcast level replaces the cellular percentage in the
		// snapshot.
		if (wimaxEnabled) signalLevel = wimaxSignalLevel;
		// networkType is refreshed here and then read by the signal checks until the next notify.
		networkType = telephonyManager.getNetworkType();
		final int phoneType = telephonyManager.getPhoneType();
		// A missing service state is reported as in service, the network type is passed for both
		// network arguments, and the CDMA and GSM flags come from the phone type.
		this.state = new PhoneState(telephonyManager.getDataState(),
				(serviceState != null) ? serviceState.getState() : ServiceState.STATE_IN_SERVICE,
				networkType,
				networkType,
				signalLevel,
				phoneType,
				telephonyManager.getSimState(),
				phoneType == TelephonyManager.PHONE_TYPE_CDMA,
				telephonyManager.isNetworkRoaming(),
				phoneType == TelephonyManager.PHONE_TYPE_GSM,
                isAirplaneMode());
		super.notifyListeners();
	}	
	
	@Override
	public void removeListener(final StatusListener<PhoneState> listener) {
		// Other listeners still need the registrations, so only the last removal releases them.
		removeListenerEntry(listener);
		if (!listeners.isEmpty()) return;
		// The last removal stops all telephony and broadcast monitoring.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// which is ignored here.
		try {
			getContext().unregisterReceiver(wimaxReceiver);
		} catch (IllegalArgumentException ignored) { }
		try {
			// The reader is discarded, so a later signal update creates a fresh one.
			if (systemUiSignalReader != null) {
				systemUiSignalReader.unregisterListeners();
			}
			systemUiSignalReader = null;
		} catch (Throwable ignored) { }
		super.removeListener(listener);
	}
	
	public Context getContext() {
		return appContext;
	}
	
	private final void handleDbmIntent(final Intent intent) {
		// The Integer.MAX_VALUE default marks a missing extra; then the previous dBm value and
		// validity flag stay unchanged.
		final int dbmInt = intent.getIntExtra("dbm", Integer.MAX_VALUE);
		if (dbmInt != Integer.MAX_VALUE) {
			dbmSignal = dbmInt;
			dbmValid = true;
		}
	}
	
	/**
	 * <p>
	 * Handles WiMAX broadcasts and updates the WiMAX state and signal level.
	 * </p>
	 */
	private final void handleWimaxIntent(final Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		if (action == null) return;
		// Status 3 sets enabled, 1 (also the default for a missing extra) clears it, and any other
		// value asks WimaxHelper.
		if ("android.net.wimax.WIMAX_STATUS_CHANGED".equals(action)) {
			switch (intent.getIntExtra("wimax_status", 1)) {
				case 3:
					wimaxEnabled = true;
					break;
				case 1:
					wimaxEnabled = false;
					break;
				default:
					wimaxEnabled = wimaxHelper.isWimaxEnabled();
					break;				
			}
		}
		else if ("com.htc.net.wimax.WIMAX_ENABLED_CHANGED".equals(action)) {
			// 2 and 3 count as enabled, 0 and 1 (the default) as disabled, and other values ask
			// WimaxHelper.
			final int newState = intent.getIntExtra("curWimaxEnabledState", 1);
			switch (newState) {
				case 2:
				case 3:
					wimaxEnabled = true;
					break;
				case 0:
				case 1:
					wimaxEnabled = false;
					break;
				default:
					wimaxEnabled = wimaxHelper.isWimaxEnabled();
					break;
			}	
		}
		else if ("android.net.wimax.SIGNAL_LEVEL_CHANGED".equals(action)) {
			// The level is scaled by 25, so level 3 gives 75; a missing extra gives 0.
			wimaxSignalLevel = intent.getIntExtra("newSignalLevel", 0) * 25;		
		}
		else if ("android.net.wimax.WIMAX_STATE_CHANGE".equals(action)) {
			wimaxState = intent.getIntExtra("WimaxState", 0);
			wimaxStateDetail = intent.getIntExtra("WimaxStateDetail", 8);
		}
		else if ("com.htc.net.wimax.STATE_CHANGE".equals(action)) {
			this.wimaxState = intent.getIntExtra("newState", 0);
		}
		else if ("com.htc.net.wimax.RSSI_CHANGED".equals(action)) {
			// A missing extra gives -200, which maps to 0; levels of 3 or more give 100, while 1
			// and 2 give 20 and 40.
			int newRssiLevel = intent.getIntExtra("newRssiLevel", -200);
			if (newRssiLevel >= 3) {
				wimaxSignalLevel = 100;
			}
			else if (newRssiLevel <= 0) {
				wimaxSignalLevel = 0;
			}
			else {
				wimaxSignalLevel = newRssiLevel * 20;
			}
			// A zero result is recomputed by WimaxHelper.getSignalLevel with 5 as the second
			// argument and scaled by 20, so a helper result of 4 gives 80.
			if (wimaxSignalLevel == 0) {
				newRssiLevel = wimaxHelper.getSignalLevel(newRssiLevel, 5);
				wimaxSignalLevel = (newRssiLevel * 20);
			}
		}
		// Returns at once while no SignalStrength has arrived, so early WiMAX readings reach
		// listeners only through notifyListeners.
		updateSignalStrength();
	}

	/**
	 * Computes the signal level as a percentage from the current signal strength.
	 */
	private final void updateSignalStrength() {
		// With no cellular reading yet, signalLevel keeps its previous value.
		if (signalStrength == null) return;
		int eventualSignal = 0;
		try {
			// Reader path: its level times 25, capped at 100, so 3 gives 75 and 5 gives 100. A
			// non-positive or MAX_VALUE result, or any exception, falls through to the helper
			// chain below.
			if ((useCalculator) || isWimaxActive()) {
				if (systemUiSignalReader == null) {
					systemUiSignalReader = new SystemUiSignalReader(appContext);
				}
				eventualSignal = systemUiSignalReader.getSignalLevel(signalStrength, serviceState);
				if ((eventualSignal != Integer.MAX_VALUE) && (eventualSignal > 0)) {
					eventualSignal = eventualSignal * 25;
					eventualSignal = Math.min(eventualSignal, 100);
					setSignalLevel(false, eventualSignal); 
					return;
				}
			}
		} catch (Throwable ex) { }
		// The helper level is scaled from 0..4 to 0..5 by integer math: 4 gives 5 (100%), 3 gives
		// 3 (60%), 1 gives 1 (20%). Any level of 0 or more is used; only a negative one, such as
		// -1, which stays -1, continues to the branches below.
		final int levelInt = SignalLevelHelper.getLevel(signalStrength);
		int currLevelInt = (levelInt * 5) / 4;
		if (currLevelInt >= 0)
			setSignalLevel(true, currLevelInt);
		else if (signalStrength.isGsm() && SignalLevelHelper.hasGsmSignalBarMethod()) {
			// Same 5/4 scaling on the bars; if that yields 0, the GSM level is used instead.
			currLevelInt = SignalLevelHelper.getGsmSignalBars(signalStrength);
			currLevelInt = (currLevelInt * 5) / 4;
			setSignalLevel(true, 
					(currLevelInt > 0) ? currLevelInt : SignalLevelHelper.getGsmSignalLevel(signalStrength));
		} else {
                    // Technology branches are tried in order, each chosen by the signal type or by
                    // networkType.
                    if (signalStrength.isGsm() && (SignalLevelHelper.getGsmSignalLevel(signalStrength) > 0)) {
                            setSignalLevel(true, SignalLevelHelper.getGsmSignalLevel(signalStrength));
                    } else if (SignalLevelHelper.isCdma(signalStrength) && !isHighSpeedNetwork() && SignalLevelHelper.getCdmaSignalLevel(signalStrength) > 0) {
                            setSignalLevel(true, SignalLevelHelper.getCdmaSignalLevel(signalStrength));
                    } else if (SignalLevelHelper.hasLte(signalStrength) || (isLte() && (networkType == PhoneState.NETWORK_TYPE_LTE))) {
                            currLevelInt = SignalLevelHelper.getLteSignalLevel(signalStrength);
                            setSignalLevel(true, 
                                            (currLevelInt <= 0) ? SignalLevelHelper.getGsmSignalLevel(signalStrength) 
                                                            : currLevelInt);
                    } else if (isHighSpeedNetwork()) {
                            // EV-DO level first; if it is not positive, bars out of 6 become a
                            // percentage (4 bars give 66), and with no bars the CDMA level is
                            // used.
                            final int evdoSignal = SignalLevelHelper.getEvdoSignalLevel(signalStrength);
                            if (evdoSignal <= 0) {
                                    currLevelInt = (SignalLevelHelper.getEvdoSignalBars(signalStrength));
                                    if (currLevelInt > 0) {
                                        currLevelInt = (currLevelInt * 100 / 6);
                                        setSignalLevel(false, currLevelInt);
                                        return;
                                    }
                            }
                            setSignalLevel(true,
                                            (evdoSignal <= 0) ? SignalLevelHelper.getCdmaSignalLevel(signalStrength) 
                                                            : evdoSignal);
                    } else if (SignalLevelHelper.isCdma(signalStrength)) {
                            // EV-DO readings are used only when the framework does not force CDMA
                            // RSSI, the network is EV-DO and the phone is idle. Otherwise the dBm
                            // level gated by the ro.ril system property, then the CDMA level, then
                            // the EV-DO level are tried until one is positive.
                            boolean isEvdo = (!alwaysUseCdmaRssi && isHighSpeedNetwork() 
                                            && (callState == TelephonyManager.CALL_STATE_IDLE));
                            int cdmaSignal = (isEvdo) ? SignalLevelHelper.getEvdoSignalLevel(signalStrength)
                                            : ((isSamsungCdma())
                                                            ? SignalLevelHelper.getCdmaDbmLevel(signalStrength)
                                                            : 0);
                            if (!isEvdo && (cdmaSignal <= 0))
                                    cdmaSignal = SignalLevelHelper.getCdmaSignalLevel(signalStrength);
                            if (!isEvdo && (cdmaSignal <= 0))
                                    cdmaSignal = SignalLevelHelper.getEvdoSignalLevel(signalStrength);
                            setSignalLevel(true, cdmaSignal);
                    } else if (isNetworkTypeOther()) {
                            // Bars out of 6 become a percentage, so 3 bars give 50; with none the
                            // GSM level is used.
                            currLevelInt = SignalLevelHelper.getSignalBarsForType(signalStrength, 6);
                            if (currLevelInt > 0) {
                                    currLevelInt = (currLevelInt * 100 / 6);
                                    setSignalLevel(false, currLevelInt);
                            } else {
                                    currLevelInt = SignalLevelHelper.getGsmSignalLevel(signalStrength);
                                    setSignalLevel(true, currLevelInt);
                            }
                    } else {		
                            // When WiMAX is active and notifications are enabled, signalLevel is
                            // left unchanged and only a notify is scheduled, which publishes
                            // wimaxSignalLevel if WiMAX is enabled.
                            currLevelInt = SignalLevelHelper.getGsmSignalLevel(signalStrength);
                            if (isWimaxActive()) {
                                if (enabled) scheduleNotify();
                                else if (eventualSignal != Integer.MAX_VALUE && eventualSignal > (currLevelInt * 20))
                                    setSignalLevel(false, eventualSignal);
                                else setSignalLevel(true, currLevelInt);
                            } else setSignalLevel(true, currLevelInt);
                    }
                }
	}
	
	/**
	 * With isLevel true the value is a 0 to 5 level and is multiplied by 20; otherwise it is
	 * already a percentage.
	 */
	private final void setSignalLevel(final boolean isLevel, 
			final int newSignalLevel) {
		// Level 3 stores 60, while a percentage such as 66 is stored unchanged.
		if (!isLevel) {
			signalLevel = newSignalLevel;
		}
		else {
			signalLevel = newSignalLevel * 20;
		}
		if (enabled) scheduleNotify();
	}
	
	public final boolean hasNetworkConnection() {
		return SignalLevelHelper.isMobileDataConnected(connectivityManager);
	}

	/**
	 * Reads the ro.ril system property first as a string equal to "true", then through getBoolean
	 * if that gave false or failed; any exception leaves false. It is read again on every call.
	 */
	public final boolean isSamsungCdma() {
		boolean isSamsungCdma = false;
		try {
			isSamsungCdma = SystemPropertiesProxy.get(appContext,
					"ro.ril.samsung_cdma", "false").equals("true");
		}
		catch (Throwable ignored) { }
		if (!isSamsungCdma) {
			try {
				isSamsungCdma = SystemPropertiesProxy.getBoolean(appContext,
						"ro.ril.samsung_cdma", false);
			}
			catch (Throwable ignored) { }
		}
		return isSamsungCdma;
	}
        
        private final boolean isCdmaSignal() {
            // Uses the latest SignalStrength, which is null until the first callback.
            return SignalLevelHelper.isCdma(signalStrength);
        }
        
        public final boolean isNetworkTypeOther() {
            return (networkType == PhoneState.NETWORK_TYPE_OTHER);
        }
        
        public final boolean isHsdpaCategoryHigh() {
            // 0 = not read yet, 1 = high category, -1 = other or unreadable.
            if (hsdpaCategoryCache == 0) {
                try {
                    // A missing property defaults to 8, which is cached as -1; only categories 10
                    // and 14 count as high. The property is read at most once per instance.
                    final int category = SystemPropertiesProxy.getInt(appContext,
                        "ro.ril.hsdpa.category", 8);
                    hsdpaCategoryCache = category == 10
                        || category == 14
                            ? 1 
                            : -1;
                    return hsdpaCategoryCache == 1;
                }
                catch (Throwable ignored) { // Error reading category.
                    hsdpaCategoryCache = -1;
                    return false;
                }
            }
            return hsdpaCategoryCache == 1;
	}
        
        public final boolean isHighSpeedNetwork() {
            // Only the three EV-DO types count, so LTE or HSPA types return false.
            return ((networkType == PhoneState.NETWORK_TYPE_EVDO_0)
                || (networkType == PhoneState.NETWORK_TYPE_EVDO_A)
                || (networkType == PhoneState.NETWORK_TYPE_EVDO_B));
        }

	static {
		// Runs once when the class loads; an id of 0 or a NotFoundException leaves the matching
		// flag false.
		HSPA_DATA_DISTINGUISHABLE_ID = Resources.getSystem().getIdentifier("config_hspa_data_distinguishable", "bool", "android");
		ALWAYS_USE_CDMA_RSSI_ID = Resources.getSystem().getIdentifier("config_alwaysUseCdmaRssi", "bool", "android");
		SHOW_MIN_3G_ID = Resources.getSystem().getIdentifier("config_showMin3G", "bool", "android");
		SHOW_PHONE_RSSI_FOR_DATA_ID = Resources.getSystem().getIdentifier("config_showPhoneRSSIForData", "bool", "android");
		boolean value = false;
		if (HSPA_DATA_DISTINGUISHABLE_ID != 0) {
			try {
				value = Resources.getSystem().getBoolean(HSPA_DATA_DISTINGUISHABLE_ID);
			} catch (Resources.NotFoundException ignored) { }
		}
		hspaDataDistinguishable = value;
		value = false;
		if (ALWAYS_USE_CDMA_RSSI_ID != 0) {
			try {
				value = Resources.getSystem().getBoolean(ALWAYS_USE_CDMA_RSSI_ID);
			} catch (Resources.NotFoundException ignored) { }
		}
		alwaysUseCdmaRssi = value;
		value = false;
		if (SHOW_MIN_3G_ID != 0) {
			try {
				value = Resources.getSystem().getBoolean(SHOW_MIN_3G_ID);
			} catch (Resources.NotFoundException ignored) { }
		}
		showMin3G = value;
		value = false;
		if (SHOW_PHONE_RSSI_FOR_DATA_ID != 0) {
			try {
				value = Resources.getSystem().getBoolean(SHOW_PHONE_RSSI_FOR_DATA_ID);
			} catch (Resources.NotFoundException ignored) { }
		}
		showPhoneRssiForData = value;
	}
}
