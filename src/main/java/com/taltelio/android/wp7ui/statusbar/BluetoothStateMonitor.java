/*
 * Keeps three Bluetooth flags (adapter on, any link connected, audio connected) and publishes them
 * as BluetoothState. The receiver updates per-profile fields from each broadcast, recomputes
 * audioConnected from the headset, A2DP and PBAP values plus AudioManager, and calls
 * scheduleNotify when enabled. notifyListeners re-reads the adapter's enabled flag and builds the
 * state. The constructor registers the receiver through update and requests a first notification,
 * and the registration is released when the last listener is removed.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class BluetoothStateMonitor extends StatusNotifier<BluetoothState> {

	private boolean adapterOn = false;
	private boolean connected = false;
	private boolean audioConnected = false;
	
	private static BluetoothStateMonitor instance;
	
	private static boolean initialized = false;
	
	private boolean a2dpSinkConnected = false;
	private int headsetState;
	private int pbapState;

	protected static String TAG = BluetoothStateMonitor.class.getSimpleName();


	private static final IntentFilter filter = new IntentFilter();
	static {
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction("android.bluetooth.headset.action.STATE_CHANGED");
		filter.addAction("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED");
		filter.addAction("android.bluetooth.a2dp.profile.action.PLAYING_STATE_CHANGED");
		filter.addAction("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
		filter.addAction("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
		filter.addAction("android.bluetooth.pbap.intent.action.PBAP_STATE_CHANGED");
		filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
		filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
		filter.addAction("android.bluetooth.device.action.ACL_DISCONNECT_REQUESTED");
		filter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
		filter.setPriority(1000);
	}
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {				
			// Actions without a branch below still fall through to the audioConnected
			// recomputation and the notification.
			final String action = intent.getAction();
			if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// A missing extra reads as ERROR and so counts as off.
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
				adapterOn = state == BluetoothAdapter.STATE_ON;
			} else if (action.equals("android.bluetooth.headset.action.STATE_CHANGED")) {
				// The MIN_VALUE default never equals STATE_CONNECTED, so a missing extra counts as
				// not connected.
				headsetState = intent.getIntExtra("android.bluetooth.headset.extra.STATE",
						Integer.MIN_VALUE);
			} else if (action.equals("android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED")) {
				// This action's extras are not read; the sink list is queried instead.
				a2dpSinkConnected = isA2dpConnected();
			} else if (action.equals("android.bluetooth.pbap.intent.action.PBAP_STATE_CHANGED")) {
				// Defaults to 0, which equals BluetoothProfile.STATE_DISCONNECTED.
				pbapState = intent.getIntExtra("android.bluetooth.pbap.intent.PBAP_STATE", 0);
			} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				connected = true;
			} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				connected = false;
			}
			
			// Recomputed on every broadcast from all stored sources, so a profile's last known
			// state counts until its next broadcast changes it.
			audioConnected = headsetState == BluetoothProfile.STATE_CONNECTED ||
					a2dpSinkConnected ||
					pbapState == BluetoothProfile.STATE_CONNECTED ||
					audioManager.isBluetoothA2dpOn();
					
			// Audio implies a link, but connected goes false only on an ACL disconnect.
			if (audioConnected) connected = true;
			// A disabled monitor still updates its fields but publishes nothing.
			if (enabled) scheduleNotify();
		}
		
		// Asks the hidden BluetoothA2dp API whether any sink is connected.
		private final boolean isA2dpConnected() {
			// Any failure along the reflective chain, such as a missing class, constructor or
			// method, leaves this false. size must be declared on the result's own class, and
			// context here is the monitor's application context.
			boolean connected = false;
			try {
				final Class<?> a2dpClass = Class.forName(
						"android.bluetooth.BluetoothA2dp", true, ClassLoader.getSystemClassLoader());
				if (null != a2dpClass) {
					final Constructor<?> ctorA2dp = a2dpClass.getConstructor(Context.class);
					if (null != ctorA2dp) {
						ctorA2dp.setAccessible(true);
						final Object instanceA2dp = ctorA2dp.newInstance(context);
						if (null != instanceA2dp) {
							final Method getConnectedSinks = 
									a2dpClass.getDeclaredMethod("getConnectedSinks");
							if (null != getConnectedSinks) {
								getConnectedSinks.setAccessible(true);
								final Object result = getConnectedSinks.invoke(instanceA2dp);
								if (null != result) {
									final Method getSize = result.getClass().getDeclaredMethod("size");
									if (null != getSize) {
										connected = ((Integer)getSize.invoke(result)).intValue() != 0;
									}
								}
							}
						}
					}
				}
			} catch (Throwable ignore) { }
			return connected;
		}
	};
	
	private final Context context;
	private final BluetoothAdapter adapter;
	private final AudioManager audioManager;
	
	public BluetoothStateMonitor(Context context) {
		this.context = context.getApplicationContext();
		// Null on devices without Bluetooth; notifyListeners then reports everything off.
		adapter = BluetoothAdapter.getDefaultAdapter();
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		update();
		// Publishes a first state without waiting for a broadcast; fields no broadcast has set yet
		// hold their defaults.
		scheduleNotify();
	}
	
	public static final synchronized BluetoothStateMonitor getInstance(Context context) {
		// The first caller's context builds the monitor and later contexts are ignored;
		// initialized turns true on any call, as isInitialized reports.
		if (null == instance) {
			instance = new BluetoothStateMonitor(context);
		}
		initialized = true;
		return instance;
	}
	
	public static final boolean isInitialized() {
		return initialized;
	}

	@Override
	protected synchronized void update() {
		// Registered only once; pending records that the receiver is in place.
		if (!pending) {
			getContext().registerReceiver(receiver, filter);
		}
		pending = true;
	}

	@Override
	protected void notifyListeners() {
		// The adapter's own flag replaces whatever the state-changed broadcast stored.
		adapterOn = adapter == null ? false : adapter.isEnabled();
		if (null == adapter) {
			connected = false;
			audioConnected = false;
		}
		state = new BluetoothState(adapterOn, connected, audioConnected);
		super.notifyListeners();
	}
	
	public Context getContext() {
		return context;
	}

	@Override
	public synchronized void removeListener(StatusListener<BluetoothState> listener) {
		// Other listeners still need the registrations, so only the last removal releases them.
		removeListenerEntry(listener);
		if (!listeners.isEmpty()) return;
		// Swallows the IllegalArgumentException that a repeated unregistration throws.
		try { getContext().unregisterReceiver(receiver); } catch (IllegalArgumentException ignore) { }
		super.removeListener(listener);
	}
}
