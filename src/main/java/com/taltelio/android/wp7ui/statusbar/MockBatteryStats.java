/*
 * Answers battery-statistics binder calls without recording anything: each note and set method
 * here has an empty body, and the three query methods return an empty byte array or zero. Because
 * the class extends the generated IBatteryStats.Stub, an instance is a Binder that can be handed
 * wherever that interface is expected.
 */
package com.taltelio.android.wp7ui.statusbar;

import com.android.internal.app.IBatteryStats;

@SuppressWarnings("unused")
public final class MockBatteryStats extends IBatteryStats.Stub {

	public final void noteStartWakelock(int uid, String name, int pid) { }

	public final void noteStopWakelock(int uid, String name, int pid) { }

	public final void noteStartSensor(int uid, int sensor) { }

	public final void noteStopSensor(int uid, int sensor) { }

	public final void noteStartGps(int uid) { }

	public final void noteStopGps(int uid) { }

	public final void noteScreenOn() { }

	public final void noteScreenBrightness(int brightness) { }

	public final void noteScreenOff() { }

	public final void noteInputEvent() { }

	public final void noteUserActivity(int uid, int event) { }

	public final void notePhoneOn() { }

	public final void notePhoneOff() { }

	public final void notePhoneDataConnectionState(int dataType, boolean hasData) { }

	public final void notePhoneState(int phoneState) { }

	public final void noteWifiOn(int uid) { }

	public final void noteWifiOff(int uid) { }

	public final void noteWifiRunning() { }

	public final void noteWifiStopped() { }

	public final void noteBluetoothOn() { }

	public final void noteBluetoothOff() { }

	public final void noteFullWifiLockAcquired(int uid) { }

	public final void noteFullWifiLockReleased(int uid) { }

	public final void noteScanWifiLockAcquired(int uid) { }

	public final void noteScanWifiLockReleased(int uid) { }

	public final void noteWifiMulticastEnabled(int uid) { }

	public final void noteWifiMulticastDisabled(int uid) { }

	public final void setOnBattery(boolean onBattery, int level) { }

	public final void recordCurrentLevel(int level) { }

	/**
	 * Returns a new zero-length array on each call rather than null, so callers always get an
	 * empty result they can read the length of.
	 */
	public final byte[] getStatistics() { return new byte[0]; }

	/**
	 * Both awake-time queries report zero whatever has been noted before, since no note method
	 * keeps any state.
	 */
	public final long getAwakeTimeBattery() { return 0L; }

	public final long getAwakeTimePlugged() { return 0L; }


}
