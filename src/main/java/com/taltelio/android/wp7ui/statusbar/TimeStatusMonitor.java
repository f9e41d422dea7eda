/*
 * Feeds TimeState values to listeners: it registers for minute ticks, time-set and time-zone
 * broadcasts and for changes under Settings.System, and each event posts a notification pass. The
 * pass sets the shared calendar to the current time and wraps it with the 24-hour flag in a new
 * TimeState. The constructor reads the time and format, registers and posts the first pass; the
 * last removeListener releases the registrations and clears pending so a later update() registers
 * again.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.util.Calendar;

public class TimeStatusMonitor extends StatusNotifier<TimeState> {

    private static final IntentFilter timeFilter = new IntentFilter();

    protected static String TAG = TimeStatusMonitor.class.getSimpleName();

    private static TimeStatusMonitor instance = null;
    private static boolean initialized = false;

    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only time-set and time-zone changes rebuild the calendar and re-read the format; a
            // plain minute tick just posts a pass, which moves the calendar to now.
            if (enabled) {
                if ((intent.getAction()
                                .equals(Intent.ACTION_TIMEZONE_CHANGED) ||
                        intent.getAction()
                                .equals("android.intent.action.TIME_SET"))) {
                    refreshTime();
                }
            }
            if (enabled) scheduleNotify();
        }

    };

    private final ContentObserver settingsObserver;

    static {
        timeFilter.addAction("android.intent.action.TIME_TICK");
        timeFilter.addAction("android.intent.action.TIME_SET");
        timeFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        timeFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    }

    private boolean is24Hour;
    private Calendar calendar;

    private final Context appContext;

    /**
     * The first caller's context builds the instance and later arguments are ignored; initialized
     * becomes true after any call.
     */
    public static final synchronized TimeStatusMonitor getInstance(Context ctx) {
        if (instance == null) instance = new TimeStatusMonitor(ctx);
        initialized = true;
        return instance;
    }
    
    public static final boolean isInitialized() {
        return initialized;
    }

    public TimeStatusMonitor(Context appContext) {
        // The application context keeps the registrations independent of any single activity.
        this.appContext = appContext.getApplicationContext();
        this.settingsObserver = new TimeSettingsObserver();

        // calendar must be set before the posted pass runs, since notifyListeners does nothing
        // while calendar is null.
        this.refreshTime();
        this.update();
        this.scheduleNotify();
    }

    @Override
    protected synchronized void update() {
        // addListener calls update() each time, and the pending flag keeps a second call from
        // registering the receiver and observer again.
        if (this.pending) return;
        getContext().registerReceiver(timeReceiver, timeFilter);
        getContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, settingsObserver);
        this.pending = true;
    }

    @Override
    public synchronized void removeListener(StatusListener<TimeState> listener) {
        // Other listeners still need the registrations, so only the last removal releases them.
        removeListenerEntry(listener);
        if (!listeners.isEmpty()) return;
        // Unregistering something that isn't registered throws IllegalArgumentException, which is
        // ignored.
        try {
            getContext().unregisterReceiver(timeReceiver);
            getContext().getContentResolver().unregisterContentObserver(settingsObserver);
        } catch (IllegalArgumentException ignored) {
        }
        // The base method clears pending, so the next addListener registers again.
        super.removeListener(listener);
    }

    @Override
    protected void notifyListeners() {
        if (calendar != null) {
            // The same Calendar object is reused for every state, so all TimeState values handed
            // out move to the newest time together.
            calendar.setTimeInMillis(System.currentTimeMillis());
            this.state = new TimeState(this.calendar, this.is24Hour);
            super.notifyListeners();
        }
    }

    private final class TimeSettingsObserver extends ContentObserver {
        public TimeSettingsObserver() {
            // The Handler given here delivers onChange on the notifier's thread.
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Fires for any change under Settings.System, including the 24-hour setting; calendar
            // is also rebuilt, picking up the current default time zone.
            refreshTime();
            scheduleNotify();
        }
    }

    private void refreshTime() {
        calendar = Calendar.getInstance();
        is24Hour = DateFormat
                .is24HourFormat(getContext());
    }

    public Context getContext() {
        return this.appContext;
    }

}
