/*
 * Turns battery broadcasts into a BatteryState of level percent, plugged flag and battery-ok flag.
 * The receiver only keeps the latest intent and calls scheduleNotify. notifyListeners later
 * decodes that intent, may replace the level with a sysfs charge counter, probes a power-saving
 * setting and publishes through publishState. update, run from the constructor, registers the
 * receiver once, removing the last listener releases it, and getInstance shares one monitor.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class BatteryStateMonitor extends StatusNotifier<BatteryState> {
	
	protected static String TAG = BatteryStateMonitor.class.getSimpleName();
	
	private static BatteryStateMonitor instance;
	private static boolean initialized = false;
	
	private boolean pendingUpdate = true;
	/**
	 * Only the newest broadcast is kept; one arriving before notifyListeners runs replaces the
	 * previous one.
	 */
	private Intent lastIntent;
	
	private final Context context;
	
	private boolean plugged;
	private boolean batteryOk = true;
	
	private int level;
	
	private boolean psmAvailable = true;
	
	private final boolean chargeCounterAvailable; 
	private boolean useChargeCounter = false;
	private static File chargeFile; 
	
	private static final IntentFilter filter = new IntentFilter();
	static {
		filter.addAction(Intent.ACTION_BATTERY_CHANGED);
		filter.addAction(Intent.ACTION_POWER_CONNECTED);
		filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
		filter.addAction(Intent.ACTION_BATTERY_LOW);
		filter.addAction(Intent.ACTION_BATTERY_OKAY);
		filter.addAction("android.intent.action.BATTERY_TEMP_COOLDOWN_MODE");
		filter.addAction("android.intent.action.BATTERY_TEMP_ALERT");
		filter.addAction("android.intent.action.BATTERY_TEMP_HIGH");
		filter.addAction("android.intent.action.BATTERY_TEMP_NORMAL");
		filter.addAction("com.samsung.intent.action.WIRELESSCHARGING");
		filter.addAction("com.bn.test.BATTERY_LOW_WARNING");
		filter.addAction("com.htc.content.intent.action.BATTERY_WARNING_INFO");
		filter.setPriority(1000);
	}
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// While disabled, intents are still taken until the first publish clears
			// pendingUpdate.
			if (enabled || (!enabled && pendingUpdate)) {
				lastIntent = intent;
				scheduleNotify();
			}
		}
	};
	
	/**
	 * Reads one line as a base-10 int. An empty file returns Integer.MAX_VALUE without logging; a
	 * missing file or unparsable text is logged and returns the same value.
	 */
	private static final int readIntFromFile(final String path) {
		int returnValue = Integer.MAX_VALUE;
		String dataString = null;
		try {
			final BufferedReader reader = new BufferedReader(new FileReader(path));
			if (null != reader) {
				dataString = reader.readLine();
				reader.close();
			}
			if (null != dataString) {
				returnValue = Integer.parseInt(dataString, 10);
			}
		} catch (Throwable t) {
			Log.e(TAG, "Battery integer parsing failed.", t);
		}
		return returnValue;
	}
	
	public static final boolean hasChargeCounter() {
		if (null == chargeFile)
			chargeFile = new File("/sys/devices/platform/cpcap_battery/power_supply/battery/charge_counter");
		return null != chargeFile && chargeFile.exists();
	}
	
	public static final int readChargeCounter() {
		return readIntFromFile("/sys/devices/platform/cpcap_battery/power_supply/battery/charge_counter");
	}
	
	/**
	 * chargeCounterAvailable is fixed here, so a counter file that appears later is not used.
	 */
	public BatteryStateMonitor(Context context) {
		this.context = context.getApplicationContext();
		// Check whether the charge_counter file exists.
		chargeCounterAvailable = hasChargeCounter();
		update();
	}
	
	public static final synchronized BatteryStateMonitor getInstance(Context context) {
		if (null == instance) instance = new BatteryStateMonitor(context);
		initialized = true;
		return instance;
	}
	
	public static final boolean isInitialized() {
		return initialized;
	}
	
	@Override
	protected synchronized void update() {
		if (!pending) {
			getContext().registerReceiver(receiver, filter);
		}
		pending = true;
	}
	
	/**
	 * Rounds to the nearest ten, half up: 45 gives 50, 44 gives 40.
	 */
	public static final int roundToTens(final int decimal) {
		return decimal == 0 ? 0 : roundToPlaces(decimal, 1);
	}
	
	/**
	 * mask becomes 10 to the power roundAt, and roundAt of zero or less returns the input
	 * unchanged. Java's remainder keeps the sign, so -46 gives -40.
	 */
	public static final int roundToPlaces(int decimal, int roundAt) {
		if (roundAt > 0) {
			int remainder, mask = 1;
			while (--roundAt > -1) mask *= 10;
			remainder = decimal % mask;
			if (remainder < (mask / 2)) decimal -= remainder;
			else decimal = (decimal - remainder) + mask;
		}
		return decimal;
	}
	
	@Override
	protected synchronized void notifyListeners() {
		if (null != lastIntent) {
			final String action = lastIntent.getAction();
			// Only the low and okay actions set the flag here, and the low-warning action on the
			// next line clears it; other intents leave it as it was.
			if (action.equals(Intent.ACTION_BATTERY_LOW) || action.equals(Intent.ACTION_BATTERY_OKAY))
				batteryOk = action.equals(Intent.ACTION_BATTERY_OKAY);
			if (action.equals("com.bn.test.BATTERY_LOW_WARNING")) batteryOk = false;
			final int rawLevel = lastIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -2);
			int scale = lastIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -2);
			final int plugType = lastIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -2);
			
			// -2 marks a missing extra. Intents without a level publish nothing and leave
			// pendingUpdate set; a batteryOk change they carry shows up with the next intent that
			// has a level.
			if (rawLevel != -2) {
				// A missing or non-positive scale is treated as 100. Example: level 37 on scale 50
				// gives round(3700 / 50) = 74.
				scale = scale > 0 ? scale : 100;
				
				level =	rawLevel == -2 ? -2 : scale == -2 ? -2 :
						Math.round(rawLevel * 100f / scale);
				
				plugged = false;
				// Only AC and USB count as plugged; any other plug value, including -2, gives
				// false.
				if (plugType == BatteryManager.BATTERY_PLUGGED_AC) plugged = true;
				else if (plugType == BatteryManager.BATTERY_PLUGGED_USB) plugged = true;
				
				final int chargeCounterLevel = chargeCounterAvailable ? readChargeCounter() : -1;
				
				// Accepted only from 1 to 100, so -1 when the file is absent and Integer.MAX_VALUE
				// after a failed read both keep the intent's level.
				if ((chargeCounterLevel > 0) && chargeCounterLevel <= 100) {
					level = chargeCounterLevel;
				}
				
				// Probe the power saving mode battery level setting.
				int psmLevel = level;
				// A missing setting turns this probe off for the rest of the monitor's life.
				if (psmAvailable) try {
					psmLevel = Settings.System.getInt(context.getContentResolver(), "psm_battery_level");
					psmAvailable = true;
					Log.v(TAG, "PSM: " + Integer.toString(psmLevel) + ", level: " + 
							Integer.toString(level) + ".");
				} catch (Settings.SettingNotFoundException e) {
					psmAvailable = false;
				}
				
				publishState();
				// Cleared only after a publish, so a disabled monitor then ignores further
				// broadcasts.
				pendingUpdate = false;
			}
		}
	}
	
	/**
	 * The rounding branch is taken only when useChargeCounter is true; otherwise the exact
	 * percentage is published.
	 */
	private final void publishState() {
		// Round to the nearest 10% to ignore details.
		state = new BatteryState(!useChargeCounter ? level : roundToTens(level), plugged, batteryOk);
		super.notifyListeners();
	}

	public Context getContext() {
		return context;
	}

	@Override
	public void removeListener(StatusListener<BatteryState> listener) {
		// Other listeners still need the registrations, so only the last removal releases them.
		removeListenerEntry(listener);
		if (!listeners.isEmpty()) return;
		try { getContext().unregisterReceiver(receiver); } catch (IllegalArgumentException ignore) { }
		super.removeListener(listener);
	}
	
}
