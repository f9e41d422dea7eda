/*
 * Reports Wi-Fi status as WifiState: a receiver for Wi-Fi, network, RSSI and access-point
 * broadcasts posts a notification pass, and that pass reads WifiManager to build the state. Two
 * hidden WifiManager methods are looked up once by reflection for access-point status. The
 * constructor registers the receiver but posts no pass, so listeners first hear from the pass
 * addListener posts. As in TimeStatusMonitor, only the last removeListener releases the
 * registration.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiStatusMonitor extends StatusNotifier<WifiState> {
    
    protected static String TAG = WifiStatusMonitor.class.getSimpleName();
    
    
    private static WifiStatusMonitor instance = null;
    private static boolean initialized = false;
    
    /**
     * getMethod finds only public methods; when a lookup fails the field stays null, and
     * isWifiApEnabled then relies on the broadcast flag alone.
     */
    private static Method isWifiApEnabledMethod = null;
    private static Method getWifiApConfigMethod = null;
    
    static {
        try {
            isWifiApEnabledMethod =
                WifiManager.class.getMethod("isWifiApEnabled");
            if (isWifiApEnabledMethod != null)
                isWifiApEnabledMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {
        }
        try {
            getWifiApConfigMethod =
                WifiManager.class.getMethod("getWifiApConfiguration");
            if (getWifiApConfigMethod != null)
                getWifiApConfigMethod.setAccessible(true);
        } catch (NoSuchMethodException ignored) {
        }
    }

    private static final IntentFilter wifiFilter = new IntentFilter();
    static {
        wifiFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
        wifiFilter.addAction("android.net.wifi.STATE_CHANGE");
        wifiFilter.addAction("android.net.wifi.RSSI_CHANGED");
        wifiFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        wifiFilter.addAction("com.motorola.mynet.AP_LINK_STATE_CHANGE");
        wifiFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    }

    private final BroadcastReceiver wifiReceiver =
            new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                final String action = intent.getAction();
                if (action != null) {
                    if (action
                            .equals("com.motorola.mynet.AP_LINK_STATE_CHANGE")) {
                        // A wifi_state extra of 1 sets the flag; any other value or a missing
                        // extra (default 0) clears it, and it keeps that value until the next such
                        // broadcast.
                        wifiApEnabled = (intent.getIntExtra(
                                "wifi_state", 0) == 1);
                    }
                    // The flag above is updated even while disabled; only the notification is
                    // gated.
                    if (enabled) scheduleNotify();
                }
            }
        }

    };
    
    private WifiManager wifiManager;
    
    private boolean wifiApEnabled = false;

    private final Context appContext;

    public static final synchronized WifiStatusMonitor getInstance(Context ctx) {
        if (instance == null) instance = new WifiStatusMonitor(ctx);
        initialized = true;
        return instance;
    }
    
    public static final boolean isInitialized() {
        return initialized;
    }

    public WifiStatusMonitor(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        // Asks the passed context for the service, not the application context stored above.
        this.wifiManager = (WifiManager)
            appContext.getSystemService(Context.WIFI_SERVICE);
        this.update();
    }

    @Override
    protected synchronized void update() {
        if (this.pending) return;
        getContext().registerReceiver(wifiReceiver, wifiFilter);
        this.pending = true;
    }
    
    public final boolean isWifiApEnabled() {
        // A true broadcast flag wins; otherwise the reflective call decides, and any exception it
        // throws, including unboxing a null result, gives false.
        if (wifiApEnabled) return true;
        if (isWifiApEnabledMethod == null) return false;
        try {
            return (Boolean) isWifiApEnabledMethod.invoke(wifiManager);
        } catch (Exception ignored) {
            return false;
        }
    }
    
    @Override
    protected synchronized void notifyListeners() {
        final boolean wifiEnabled = this.wifiManager.isWifiEnabled();
        final WifiInfo connectionInfo =
            this.wifiManager.getConnectionInfo();
        final SupplicantState supplicantState =
            connectionInfo.getSupplicantState();

        // -1 means no signal.
        int signalLevel = -1;
        // Stays -1 while Wi-Fi is off, or if the level calculation throws ArithmeticException.
        if (wifiEnabled) {
            try {
                // calculateSignalLevel with 45 levels returns 0 to 44, and adding 1 gives 1 to 45
                // so a connected radio never reads as 0.
                signalLevel = WifiManager.calculateSignalLevel(
                    connectionInfo.getRssi(), 45) + 1;
            }
            catch (ArithmeticException ex) {
                signalLevel = -1;
            }
        }

        // Scales to a percentage with integer division: level 45 gives 4500 / 45 = 100, level 22
        // gives 2200 / 45 = 48, and level 1 gives 2.
        if (signalLevel != -1)
            signalLevel = Math.round((signalLevel * 100) /
                45);

        state = new WifiState(signalLevel, wifiEnabled,
            getSupplicantStateCode(supplicantState),
            isWifiApEnabled());
        super.notifyListeners();
    }

    /**
     * Maps supplicant states to fixed codes 0 to 11; 7 is never produced, and UNINITIALIZED, null
     * and any state not listed all give 11.
     */
    public final int getSupplicantStateCode(
            SupplicantState supplicantState) {
        int supplicantStateCode;
        if (supplicantState == SupplicantState.ASSOCIATED)
            supplicantStateCode = 0;
        else if (supplicantState == SupplicantState.ASSOCIATING)
            supplicantStateCode = 1;
        else if (supplicantState == SupplicantState.COMPLETED)
            supplicantStateCode = 2;
        else if (supplicantState == SupplicantState.DISCONNECTED)
            supplicantStateCode = 3;
        else if (supplicantState == SupplicantState.DORMANT)
            supplicantStateCode = 4;
        else if (supplicantState == SupplicantState.FOUR_WAY_HANDSHAKE)
            supplicantStateCode = 5;
        else if (supplicantState == SupplicantState.GROUP_HANDSHAKE)
            supplicantStateCode = 6;
        else if (supplicantState == SupplicantState.INACTIVE)
            supplicantStateCode = 8;
        else if (supplicantState == SupplicantState.INVALID)
            supplicantStateCode = 9;
        else if (supplicantState == SupplicantState.SCANNING)
            supplicantStateCode = 10;
        else if (supplicantState == SupplicantState.UNINITIALIZED)
            supplicantStateCode = 11;
        else
            supplicantStateCode = 11;
        return supplicantStateCode;
    }

    public Context getContext() {
        return this.appContext;
    }

    @Override
    public synchronized void removeListener(StatusListener<WifiState> listener) {
        // Other listeners still need the registrations, so only the last removal releases them.
        removeListenerEntry(listener);
        // Other listeners still need the receiver, so it is unregistered only when the list is
        // empty; an unregistered receiver throws IllegalArgumentException, which is ignored.
        if (!listeners.isEmpty()) return;
        try {
            getContext().unregisterReceiver(wifiReceiver);
        } catch (IllegalArgumentException ignored) { }
        super.removeListener(listener);
    }

}
