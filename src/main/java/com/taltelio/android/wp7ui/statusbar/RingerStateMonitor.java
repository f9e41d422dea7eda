/*
 * Publishes the audio ringer mode to status listeners as RingerState snapshots. A receiver for
 * ringer-mode and vibrate-setting broadcasts, registered on the application context by update(),
 * schedules a notify when enabled. notifyListeners then reads AudioManager.getRingerMode() into a
 * new state. getInstance returns a shared instance, and removing the last listener unregisters the
 * receiver.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public class RingerStateMonitor extends StatusNotifier<RingerState> {
    
    protected static String TAG = RingerStateMonitor.class.getSimpleName();

    private static RingerStateMonitor instance = null;
    
    private static boolean initialized = false;
    
    private static final IntentFilter STATE_FILTER = new IntentFilter();
    
    private final Context appContext;
    
    private final AudioManager audioManager;
    
    private boolean started = true;
    
    public RingerStateMonitor(final Context context) {
        super();
        appContext = context.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Registers the receiver immediately, so monitoring starts with construction.
        update();
    }
    static {
        STATE_FILTER.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        STATE_FILTER.addAction(AudioManager.VIBRATE_SETTING_CHANGED_ACTION);
        STATE_FILTER.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    }
    
    /**
     * Synchronized lazy singleton; the context is used only by the first call.
     */
    public static final synchronized RingerStateMonitor getInstance(final Context context) {
        if (instance == null)
            instance = new RingerStateMonitor(context);
        RingerStateMonitor.initialized = true;
        return RingerStateMonitor.instance;
    }
    
    public static final boolean isInitialized() { return RingerStateMonitor.initialized; }
    
    @Override
    protected synchronized void update() {
        // The pending guard keeps the same receiver from being registered twice.
        if (!pending)
            getContext().registerReceiver(ringerReceiver, STATE_FILTER);
        pending = true;
    }
    
    private final BroadcastReceiver ringerReceiver = new BroadcastReceiver() {               
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The intent is not read; the mode is fetched fresh in notifyListeners.
            if (enabled) scheduleNotify();
        }
    };
    
    @Override
    protected void notifyListeners() {
        this.state = new RingerState(audioManager.getRingerMode());
        super.notifyListeners(); 
    }

    public Context getContext() {
        return appContext;
    }
    
    @Override
    public synchronized void removeListener(final StatusListener<RingerState> listener) {
        // Other listeners still need the registrations, so only the last removal releases them.
        removeListenerEntry(listener);
        if (!listeners.isEmpty()) return;
        // A second unregistration is ignored.
        try {
            getContext().unregisterReceiver(ringerReceiver);
        } catch (IllegalArgumentException ignored) { }
        super.removeListener(listener);
    }
}
