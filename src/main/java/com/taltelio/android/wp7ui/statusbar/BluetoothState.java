package com.taltelio.android.wp7ui.statusbar;

/**
 * The Bluetooth state the status bar shows: the rune is visible while the adapter is on, active
 * while a device is connected, and paired while audio is routed to a device.
 */
public final class BluetoothState {

	private final boolean adapterOn, connected, audioConnected;

	/**
	 * The flags are kept as given; nothing ties connected or audio to the adapter being on.
	 */
	public BluetoothState(boolean adapterOn, boolean connected, boolean audioConnected) {
		this.adapterOn = adapterOn;
		this.connected = connected;
		this.audioConnected = audioConnected;
	}

	public boolean isVisible() { return adapterOn; }

	public boolean isActive() { return connected; }

	public boolean isPaired() { return audioConnected; }
}
