/*
 * Tracks whether an alarm is set and the next alarm's formatted text, and passes both to listeners
 * as AlarmState. An alarm-changed broadcast receiver and a content observer on the system settings
 * both lead to scheduleNotify. notifyListeners then reads the settings string, builds the state
 * and hands it to the base class. The constructor registers both sources through update,
 * getInstance shares one monitor, and the registrations stay until the last listener is removed.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import java.lang.reflect.Field;

public class AlarmStateMonitor extends StatusNotifier<AlarmState> {

	private static AlarmStateMonitor instance;
	
	protected static String TAG = AlarmStateMonitor.class.getSimpleName();
	
	private static final String alarmAction;
	
	private static boolean initialized = false;
	
	/**
	 * Created on the constructing thread, so that thread needs a Looper; the settings observer
	 * delivers onChange through it.
	 */
	private final Handler handler = new Handler();
	
	private final AlarmObserver observer;
	
	private boolean pendingUpdate = true;
	
	private boolean alarmSet = false;
	
	static {
		// The hidden Intent constant is read by reflection; this literal stays if the field is
		// absent, yields null or any step throws.
		String resolvedAlarmAction = "android.intent.action.ALARM_CHANGED";
		try {
			final Field field = Intent.class.getDeclaredField("ACTION_ALARM_CHANGED");
			if (null != field) {
				field.setAccessible(true);
				resolvedAlarmAction = (String) field.get(null);
				if (null == resolvedAlarmAction) resolvedAlarmAction = "android.intent.action.ALARM_CHANGED";
			} else {
				resolvedAlarmAction = "android.intent.action.ALARM_CHANGED";
			}
		} catch (Throwable t) {
		}
		alarmAction = resolvedAlarmAction;
	}
	
	/**
	 * Declared after the static block because static initializers run in source order and
	 * alarmAction is assigned only there; priority 1000 ranks this receiver early for ordered
	 * broadcasts.
	 */
	private static final IntentFilter alarmFilter = new IntentFilter(alarmAction); static { alarmFilter.setPriority(1000); }
	
	private final Context context;
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A disabled monitor still takes broadcasts until the first notification clears
			// pendingUpdate, so an initial state gets through.
			if (enabled || (!enabled && pendingUpdate)) {
				if (null != intent) {
					final Bundle extras = intent.getExtras();
					if (null != extras && extras.containsKey("alarmSet")) {
						alarmSet = extras.getBoolean("alarmSet");
						scheduleNotify();
					}
				}
			}
		}
	};
	
	public AlarmStateMonitor(Context context) {
		// The static instance holds this context along with its registrations, so the application
		// context is kept rather than the caller's.
		this.context = context.getApplicationContext();
		this.observer = new AlarmObserver(handler);
		update();
	}
	
	public static final synchronized AlarmStateMonitor getInstance(Context context) {
		if (null == instance) instance = new AlarmStateMonitor(context);
		initialized = true;
		return instance;
	}
	
	@Override
	protected synchronized void update() {
		// The receiver is registered only while pending is still false; pending then records that
		// it is in place.
		if (!pending) {
			getContext().registerReceiver(receiver, alarmFilter);
		}
		// Descendants are included, so a change to any system setting, the next-alarm text among
		// them, triggers the observer.
		getContext().getContentResolver().registerContentObserver(
				Settings.System.CONTENT_URI, true, observer);
		pending = true;
	}

	public final String getNextAlarm() {
		return Settings.System.getString(getContext().getContentResolver(),
				Settings.System.NEXT_ALARM_FORMATTED);
	}
	
	@Override
	protected synchronized void notifyListeners() {
		final String data = getNextAlarm();
		// Derived again from the settings string: null or empty means no alarm, whatever the
		// broadcast extra said.
		alarmSet = data != null && !"".equals(data);
		state = new AlarmState(alarmSet, data);
		super.notifyListeners();
		pendingUpdate = false;
	}

	public Context getContext() {
		return context;
	}
	
	private final class AlarmObserver extends ContentObserver {
        public AlarmObserver(final Handler handler) {
            super(handler);
        }
        /**
         * Changes written through this process's own resolver also reach onChange.
         */
        @Override
        public boolean deliverSelfNotifications() { return true; }
        @Override
        public void onChange(final boolean selfChange) {
            super.onChange(selfChange);
            scheduleNotify();
        }
    }

	@Override
	public void removeListener(StatusListener<AlarmState> listener) {
		// Other listeners still need the registrations, so only the last removal releases them.
		removeListenerEntry(listener);
		if (!listeners.isEmpty()) return;
		// Unregistering a second time is ignored.
		try { getContext().unregisterReceiver(receiver); } catch (IllegalArgumentException ignore) { }
		try { getContext().getContentResolver().unregisterContentObserver(observer); } catch (Throwable ignore) { }
		super.removeListener(listener);
	}

}
